// Stand-in for the player library's playback error of this name, which can't be had here. It
// carries the error's type only; nothing here plays audio.
package unnamed;

public class tc0 {
  /** The error's type: 0 when the stream itself could not be loaded or played. */
  public final int a_4;

  public tc0(int type) {
    this.a_4 = type;
  }
}
