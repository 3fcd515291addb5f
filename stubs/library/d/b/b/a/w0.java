// Stand-in for the player library's playback error of this name, which can't be had here. It
// carries the error's type only; nothing here plays audio.
package d.b.b.a;

public class w0 {
    /** The error's type: 0 when the stream itself could not be loaded or played. */
    public final int d_4;

    public w0(int type) {
        this.d_4 = type;
    }
}
