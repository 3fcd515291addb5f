// Stand-in for the player library's player type of this name, which can't be had here. It holds
// only the listener interface that the net.melsabex service implements; nothing here plays audio.
package unnamed;

public interface yc0 {
  /** The player's event listener; each callback does nothing unless overridden. */
  interface d {
    default void P(tc0 error) {}
    default void T(boolean playWhenReady, int state) {}
    default void V(boolean isPlaying) {}
    default void N(boolean enabled) {}
    default void e0(int value) {}
    default void i0(wp0 timeline, int reason) {}
    default void o(wc0 parameters) {}
  }
}
