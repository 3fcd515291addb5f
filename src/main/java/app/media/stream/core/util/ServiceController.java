package app.media.stream.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import de.garderel.cordova.plugin.background.ForegroundService;

import java.util.function.Consumer;

/**
 * Watches connectivity and tells the service of each new kind of connection, on the main thread,
 * as one of "wifi", "ethernet", "2g", "3g", "4g" or "5g".
 */
public class ServiceController {

    private final ConnectivityManager connectivityManager;

    private final Consumer<String> listener;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String connectionType = null;

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            report();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            report();
        }

        @Override
        public void onLost(Network network) {
            handler.post(() -> connectionType = null);
        }
    };

    public ServiceController(Context context, ForegroundService service) {
        this(context, service::onNetworkChanged);
    }

    protected ServiceController(Context context, Consumer<String> listener) {
        this.listener = listener;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    public void release() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    private void report() {
        String type = getConnectionType(connectivityManager.getActiveNetworkInfo());
        handler.post(() -> {
            if (type != null && !type.equals(connectionType)) {
                connectionType = type;
                listener.accept(type);
            }
        });
    }

    /**
     * The name the services compare with, or null for a connection they don't know.
     */
    private static String getConnectionType(NetworkInfo info) {
        if (info == null) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return "ethernet";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return null;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            default:
                return null;
        }
    }
}
