package net.melsabex.android.cordova;

import app.media.stream.core.util.LogoDownload;

/**
 * The net.melsabex service's logo download: the same work as LogoDownload, leaving the bitmap to
 * the service, whose rebuild reads the cached file.
 */
public class LogoRequest extends LogoDownload {
  public LogoRequest(String url, String id, ForegroundService service) {
    super(url, id, service);
  }
}
