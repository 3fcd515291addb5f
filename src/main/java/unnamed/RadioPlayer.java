package unnamed;

import android.content.Context;
import android.net.Uri;

import app.media.stream.core.util.StreamPlayer;

import d.b.b.a.s1;
import d.b.b.a.w0;

/**
 * The net.melsabex service's player: StreamPlayer under this service's names, its listener
 * hearing T(playWhenReady, state), V(isPlaying) and P(error).
 */
public class RadioPlayer extends StreamPlayer {
  /**
   * @param muted whether the player starts muted
   */
  public RadioPlayer(Context context, boolean muted) {
    super(context);
    setMuted(muted);
  }

  public void load(Uri uri, boolean autoplay) {
    prepare(uri, autoplay);
  }

  public void addListener(final yc0.d listener) {
    addListener(new s1.e_2() {
      @Override
      public void g(boolean playWhenReady, int playbackState) {
        listener.T(playWhenReady, playbackState);
      }

      @Override
      public void l0(boolean isPlaying) {
        listener.V(isPlaying);
      }

      @Override
      public void t(w0 error) {
        listener.P(new tc0(error.d_4));
      }
    });
  }
}
