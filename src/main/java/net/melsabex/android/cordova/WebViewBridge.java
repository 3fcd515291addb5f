package net.melsabex.android.cordova;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.webkit.WebView;

/**
 * The net.melsabex service's channel to the page: the same work as the de.garderel bridge, handed
 * in with setWebBridge.
 */
public class WebViewBridge extends app.media.stream.core.util.WebViewBridge {
  public WebViewBridge(Context context, WebView webView) {
    super(context, webView, ForegroundService.class);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    ((ForegroundService.LocalBinder) binder).getService().setWebBridge(this);
  }

  public void executeScript(String script) {
    sendJavascript(script);
  }

  /**
   * Tells the page that the player is ready.
   */
  public void notifyReady() {
    sendJavascript("MRP._exoPlayerReady();");
  }

  public void release() {
    destroy();
  }
}
