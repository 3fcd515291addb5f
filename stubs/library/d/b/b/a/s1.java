// Stand-in for the player library's player type of this name, which can't be had here. It holds
// only the listener interface that the de.garderel service implements; nothing here plays audio.
package d.b.b.a;

import d.b.b.a.t2.t0;
import d.b.b.a.v2.l;

public interface s1 {
    /** The player's event listener; each callback does nothing unless overridden. */
    interface e_2 {
        default void J(h2 timeline, int reason) {}
        default void t(w0 error) {}
        default void U(t0 trackGroups, l trackSelections) {}
        default void g(boolean playWhenReady, int playbackState) {}
        default void i(boolean isLoading) {}
        default void d(r1 playbackParameters) {}
        default void l0(boolean isPlaying) {}
        default void j(int playbackState) {}
    }
}
