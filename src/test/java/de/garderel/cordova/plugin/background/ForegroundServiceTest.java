package de.garderel.cordova.plugin.background;

import static host.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import api.ApiStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
  private ApiStandIn api;
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    api = new ApiStandIn();
    streams();
  }

  @After
  public void tearDown() {
    api.close();
  }

  private ForegroundService start() {
    return Robolectric.buildService(ForegroundService.class, new Intent()).create().startCommand(0, 1).get();
  }

  private android.app.Notification shown(ForegroundService service) {
    return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(-574543954);
  }

  @Test
  public void startPostsTheForegroundNotification() {
    ForegroundService service = start();
    assertEquals(List.of("Previous", "Pause", "Next", "Stop"), actions(shadowOf(service).getLastForegroundNotification()));
  }

  @Test
  public void stationPlayedByMediaIdIsShownAndPlays() throws Exception {
    save(context, "backgroundStateToResume.json", state(api));
    ForegroundService service = start();
    assertEquals("index", service.onGetRoot("com.google.android.projection.gearhead", 0, null).getRootId());
    assertEquals(List.of("101", "102", "103"), browse(service, "index"));
    callback(service.mediaSession).onPlayFromMediaId("101", null);
    await(() -> "Alpha Radio".equals(title(shown(service))) && lastPlayer != null && lastPlayer.isPlaying());
  }
}
