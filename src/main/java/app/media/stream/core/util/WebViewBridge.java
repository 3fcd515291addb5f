package app.media.stream.core.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import de.garderel.cordova.plugin.background.ForegroundService;

/**
 * The service's channel to the page. It binds to the service, whose onBind returns the
 * LocalBinder, hands itself in with setWebView, and runs each script in its WebView on that
 * view's thread. The app's plugin side creates it with its WebView.
 */
public class WebViewBridge implements ServiceConnection {

    private final Context context;

    private final WebView webView;

    private final Handler handler;

    public WebViewBridge(Context context, WebView webView) {
        this(context, webView, ForegroundService.class);
    }

    protected WebViewBridge(Context context, WebView webView, Class<? extends Service> serviceClass) {
        this.context = context;
        this.webView = webView;
        // Before Android P a WebView can't name its looper; apps make their WebViews on the main one.
        this.handler = new Handler(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? webView.getWebViewLooper() : Looper.getMainLooper());
        context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ((ForegroundService.LocalBinder) binder).getService().setWebView(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public void sendJavascript(final String script) {
        handler.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Unbinds from the service.
     */
    public void destroy() {
        context.unbindService(this);
    }
}
