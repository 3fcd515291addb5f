package net.melsabex.android.cordova;

import android.content.Context;

import app.media.stream.core.util.ServiceController;

/**
 * The net.melsabex service's connectivity watch: the same work as ServiceController.
 */
public class NetworkMonitor extends ServiceController {
  public NetworkMonitor(Context context, ForegroundService service) {
    super(context, service::onNetworkChanged);
  }
}
