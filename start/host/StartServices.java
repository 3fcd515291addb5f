package host;

import static host.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.media.MediaBrowserService;

import api.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs each service in the Robolectric host as Android does, against the API stand-in,
 * and prints what its notification shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartServices {
  @Test
  public void deGarderel() throws Exception {
    run(de.garderel.cordova.plugin.background.ForegroundService.class);
  }

  @Test
  public void netMelsabex() throws Exception {
    run(net.melsabex.android.cordova.ForegroundService.class);
  }

  private void run(Class<? extends MediaBrowserService> type) throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    try (ApiStandIn api = new ApiStandIn()) {
      streams();
      // Saved before the service is built, so the file already exists when the service starts.
      save(context, "backgroundStateToResume.json", state(api));
      MediaBrowserService service = Robolectric.buildService(type, new Intent()).create().startCommand(0, 1).get();
      String station = playFirstListed(service);
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      await(() -> lastPlayer != null && lastPlayer.isPlaying() && api.requests("/images/").size() > 0);
      Notification notification = shadowOf(manager).getAllNotifications().get(0);
      System.out.println(type.getName() + ": played station " + station
          + "\n  title:   " + title(notification)
          + "\n  text:    " + notification.extras.getString(Notification.EXTRA_TEXT)
          + "\n  actions: " + actions(notification)
          + "\n  playing: " + lastPlayer.isPlaying());
    }
  }
}
