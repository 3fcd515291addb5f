package net.melsabex.android.cordova;

import android.content.Context;
import android.net.Uri;

import app.media.stream.core.util.StreamPlayer;

/**
 * The net.melsabex service's player: StreamPlayer under this service's names.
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
}
