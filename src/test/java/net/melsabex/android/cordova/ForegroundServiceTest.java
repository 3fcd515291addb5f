/*
 * Robolectric tests that drive ForegroundService the way Android, a car's media browser,
 * notification buttons and the page do, and check what each path leaves behind. The service is
 * started through Robolectric's controller and is fed state that the page saved as files. It is
 * then driven through its MediaSession callback, parcelled start intents, a bound client and
 * network callbacks. Results are read from notification 1, from the shadow of the last MediaPlayer
 * that Host recorded, from scripts the recording WebView collected and from requests the
 * ApiStandIn logged. Time moves only when the main looper is idled or advanced, and await() polls
 * because API answers come back on other threads.
 */
package net.melsabex.android.cordova;

import static android.media.session.PlaybackState.*;
import static host.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import api.ApiStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
  /**
   * The two scripts the service evaluates in the page for skip gestures; tests compare the
   * recorded list against them in order.
   */
  private static final String BACK = "MRP._skipRadioBackwardGesture(true);", FORTH = "MRP._skipRadioForwardGesture(true);";
  private ApiStandIn api;
  /**
   * The Robolectric application, whose files dir holds the saved state files and whose cache dir
   * holds downloaded logos.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Filled by the WebView from page(); it keeps growing across every page() call in one test until
   * cleared.
   */
  private final List<String> scripts = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    api = new ApiStandIn();
    // Must run before any MediaPlayer is made, so that lastPlayer is captured and every stream
    // loads with a day-long duration.
    streams();
  }

  @After
  public void tearDown() {
    api.close();
  }

  private ForegroundService start() {
    // flags 0 and startId 1; tests that start the service again pass startId 2 by hand.
    return Robolectric.buildService(ForegroundService.class, new Intent()).create().startCommand(0, 1).get();
  }

  private android.app.Notification shown(ForegroundService service) {
    // The service posts its notification with id 1; this returns null once that notification is
    // cancelled, as the stop tests expect.
    return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
  }

  /** The service after a car's browser opened "index" with this state saved by the page. */
  private ForegroundService restored(JSONObject state) throws Exception {
    // The file has to exist before the browse of "index", and idle() then runs the work that the
    // browse posted to the main looper.
    save(context, "backgroundStateToResume.json", state);
    ForegroundService service = start();
    browse(service, "index");
    idle();
    return service;
  }

  /** The page: a WebView bound to the service through the bridge, keeping every script it is given. */
  private void page(ForegroundService service) {
    // Registers the service's binder first, so the bridge's bindService reaches this instance.
    bindable(service);
    // Built only for its binding side effect; the recorded scripts are read through the shared
    // list.
    new WebViewBridge(context, recording(context, scripts));
    idle();
  }

  /** A notification button's start intent as the system delivers it: parcelled and read back. */
  private void press(ForegroundService service, String action) {
    // Parcelling drops anything that would not survive a real PendingIntent, so only the action
    // and extras reach onStartCommand.
    service.onStartCommand(delivered(new Intent(context, ForegroundService.class).setAction(action)), 0, 2);
    idle();
  }

  private String stream(String id) {
    return api.base + "/streams/" + id + ".mp3";
  }

  private static boolean playing() {
    // Guards against null because no player exists until the first stream is loaded.
    return lastPlayer != null && shadowOf(lastPlayer).getState() == ShadowMediaPlayer.State.STARTED;
  }

  @Test
  public void startPostsTheForegroundNotification() {
    ForegroundService service = start();
    // The fresh service counts as playing, so the second action reads Pause.
    assertEquals(List.of("Previous", "Pause", "Next", "Stop"), actions(shadowOf(service).getLastForegroundNotification()));
    PowerManager.WakeLock first = service.wakeLock;
    // A second start command replaces the wake lock: the old one is released and the new one is
    // held.
    service.onStartCommand(new Intent(), 0, 2);
    assertTrue(!first.isHeld() && service.wakeLock.isHeld());
  }

  @Test
  public void stationPlayedByMediaIdIsShownAndPlays() throws Exception {
    save(context, "backgroundStateToResume.json", state(api));
    ForegroundService service = start();
    // "101" comes first because the saved radios list is in that order, and await covers the API
    // round trip before the title and playback appear.
    assertEquals("101", playFirstListed(service));
    await(() -> "Alpha Radio".equals(title(shown(service))) && lastPlayer != null && lastPlayer.isPlaying());
  }

  @Test
  public void parcelledStopButtonEndsTheServiceAndSavesTheState() {
    ForegroundService service = start();
    // The stop action ends the service, removes notification 1 and writes backgroundState.json.
    press(service, "stopApp");
    assertFalse(ForegroundService.running);
    assertNull(shown(service));
    assertTrue(new File(context.getFilesDir(), "backgroundState.json").exists());
  }

  @Test
  public void playPauseButtonTogglesOrStopsByPauseMode() throws Exception {
    ForegroundService service = start();
    JSONObject radio = state(api);
    // true starts playback; the same radio object is kept by the service, which is why the later
    // put("pauseMode", 1) affects it.
    service.playStream(stream("102"), radio, true);
    idle();
    press(service, "playPause");
    assertTrue(service.isPaused() && !playing());
    press(service, "playPause");
    assertTrue(playing());
    // After a session stop, playPause starts again and puts the service back in the foreground
    // with a held wake lock.
    callback(service.mediaSession).onStop();
    press(service, "playPause");
    assertTrue(playing() && service.foregrounded && service.wakeLock.isHeld());
    radio.put("pauseMode", 1);
    // With pauseMode 1 the press releases the player, leaving it in END, instead of pausing it.
    press(service, "playPause");
    assertTrue(service.isPaused() && stopped());
  }

  @Test
  public void skipButtonsGoToThePageInFrontAndToTheApiInBackground() throws Exception {
    ForegroundService service = restored(state(api));
    page(service);
    press(service, "nextRadio");
    press(service, "previousRadio");
    // In front, the skips only send gesture scripts to the page and make no API call.
    assertEquals(List.of(BACK, FORTH), scripts);
    service.setInBackground(true);
    press(service, "nextRadio");
    // In background, skips go to the API from listIndex 1 (station 102): next asks for 103, then
    // previous asks for 102 again, leaving listIndex at 1.
    await(() -> api.requests("a=R&id=103").size() == 1);
    press(service, "previousRadio");
    await(() -> api.requests("a=R&id=102").size() == 1);
    assertEquals(1, service.radioData.getInt("listIndex"));
  }

  @Test
  public void sessionCallbacksAndKeyDownMediaButtonsReachThePlayer() throws Exception {
    ForegroundService service = start();
    service.playStream(stream("102"), state(api), true);
    idle();
    MediaSession.Callback session = callback(service.mediaSession);
    session.onPause();
    assertTrue(service.isPaused() && !playing());
    session.onPlay();
    assertTrue(playing());
    // Only ACTION_DOWN events act, so this release leaves playback running.
    key(session, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
    assertTrue(playing());
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
    assertFalse(playing());
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
    assertTrue(playing());
    // HEADSETHOOK toggles like PLAY_PAUSE: here it pauses, and the next key resumes.
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
    assertFalse(playing());
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue(playing());
    session.onStop();
    assertTrue(service.isPaused() && stopped());
    page(service);
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
    // The ACTION_UP of NEXT is ignored, so only two scripts are recorded.
    key(session, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    assertEquals(List.of(BACK, FORTH), scripts);
  }

  @Test
  public void browserWithoutStateOffersThePlaceholderThatPlaysTheBlankStream() {
    ForegroundService service = start();
    // The root is refused for any package but the one used in playFirstListed.
    assertNull(service.onGetRoot("com.example.other", 0, null));
    // Without saved state, "index" offers only the placeholder "0", "playlist" and unknown ids
    // send null, and "homepage" sends an empty list.
    assertEquals(List.of("0"), browse(service, "index"));
    assertNull(browse(service, "playlist"));
    assertEquals(List.of(), browse(service, "homepage"));
    assertNull(browse(service, "unknown"));
    callback(service.mediaSession).onPlayFromMediaId("0", null);
    idle();
    assertTrue(service.currentStreamUrl.endsWith("/blank.mp3") && playing());
  }

  @Test
  public void browsingIndexPlaysTheSavedStreamInBackground() throws Exception {
    // A saved streamingurl makes the browse of "index" start that stream in background.
    ForegroundService service = restored(state(api).put("streamingurl", stream("102")));
    assertTrue(service.inBackground && playing());
    assertEquals(stream("102"), service.currentStreamUrl);
    assertEquals(List.of("101", "102", "103"), browse(service, "playlist"));
  }

  @Test
  public void loadingAStationPicksStreamUsageLogoReportsAndPolls() throws Exception {
    // alwaysHQStream selects station 101's "-hq" stream; hlSync is set here, where the RNO poll is
    // awaited.
    ForegroundService service = restored(state(api).put("alwaysHQStream", 1).put("logoSize", "4x").put("hlSync", "1"));
    MediaSession.Callback session = callback(service.mediaSession);
    session.onPlayFromMediaId("101", null);
    await(() -> "Alpha Radio".equals(title(shown(service))) && playing());
    assertEquals(stream("101-hq"), service.currentStreamUrl);
    // Data usage charges 512 plus seven seconds at the stream's bitrate with integer division: 320
    // / 8 * 1024 * 7 = 286720, plus 512 gives 287232.
    assertEquals(512 + 320 / 8 * 1024 * 7, service.backgroundState.getInt("totalDataUsage"));
    // The v parameter matches the saved lv of each station: 3 for 101 and 1 for 102.
    assertEquals(api.imagesServer() + "101/s4x.png?v=3", service.notificationData.getString("logo"));
    // Loading reports the station with its name URL-encoded, and the RNO poll follows after one
    // second.
    await(() -> api.requests("a=SRU&id=101&name=Alpha%20Radio").size() == 1);
    pass(1000);
    await(() -> api.requests("a=RNO&idradio=101").size() == 1);
    int usage = service.backgroundState.getInt("totalDataUsage");
    session.onPlayFromMediaId("102", null);
    await(() -> "Beta FM".equals(title(shown(service))));
    assertEquals(stream("102"), service.currentStreamUrl);
    // Station 102 streams at 64: 64 / 8 * 1024 * 7 = 57344, plus 512 gives 57856, added to the
    // earlier total.
    assertEquals(usage + 512 + 64 / 8 * 1024 * 7, service.backgroundState.getInt("totalDataUsage"));
    assertEquals(api.imagesServer() + "102/s2x.png?v=1", service.notificationData.getString("logo"));
    session.onPlayFromMediaId("103", null);
    await(() -> "Gamma Live".equals(title(shown(service))));
    // Station 103 is shown, yet nothing is playing after it loads.
    assertFalse(playing());
  }

  @Test
  public void nowPlayingShowsSongAndArtistAndBacksOffOnEmptyAnswers() throws Exception {
    ForegroundService service = restored(state(api));
    MediaSession.Callback session = callback(service.mediaSession);
    session.onPlayFromMediaId("101", null);
    await(() -> "Alpha Radio".equals(title(shown(service))));
    pass(1000);
    // Station 101's answer becomes the notification text as "song - artist".
    await(() -> "Morning Song - The Band".equals(shown(service).extras.getString(Notification.EXTRA_TEXT)));
    session.onPlayFromMediaId("102", null);
    await(() -> "Beta FM".equals(title(shown(service))));
    // Each poll's interval is set when it runs: 61 s, then 120 s after the 3rd empty answer, 240 s after the 6th.
    int[] waits = {1, 61, 61, 120, 120, 120, 240, 240, 240};
    // Each pass matches the interval scheduled by the previous poll; polls copies i + 1 because
    // the lambda needs an effectively final value.
    for (int i = 0; i < waits.length; i++) {
      pass(waits[i] * 1000L);
      int polls = i + 1;
      await(() -> api.requests("idradio=102").size() == polls && service.consecutiveEmptyTracks == polls);
    }
    // After nine consecutive empty answers the handler is dropped, so no further polls are
    // scheduled.
    assertNull(service.songCheckHandler);
  }

  @Test
  public void stationLogoIsDownloadedOnceCachedAndShown() throws Exception {
    ForegroundService service = restored(state(api));
    page(service);
    MediaSession.Callback session = callback(service.mediaSession);
    session.onPlayFromMediaId("101", null);
    await(() -> "Alpha Radio".equals(title(shown(service))) && shown(service).getLargeIcon() != null);
    // The logo is cached under the station id and its lv version.
    assertTrue(new File(context.getCacheDir(), "SquareLogos/101-v3-s.png").exists());
    session.onPlayFromMediaId("101", null);
    // Waiting for both loads to be charged at 128: 2 * (512 + 114688) = 230400. The single
    // /images/ request then shows that the second load reused the cached file.
    await(() -> service.backgroundState.optInt("totalDataUsage") == 2 * (512 + 128 / 8 * 1024 * 7));
    assertNotNull(shown(service).getLargeIcon());
    assertEquals(1, api.requests("/images/").size());
  }

  @Test
  public void playerEventsReachThePageInFront() throws Exception {
    ForegroundService service = start();
    page(service);
    service.playStream(stream("102"), state(api), true);
    idle();
    callback(service.mediaSession).onPause();
    failing(stream("bad"));
    // null radio data is allowed here; the failing URL yields buffering followed by an error
    // event.
    service.playStream(stream("bad"), null, true);
    idle();
    assertEquals(List.of("MediaEvents._exoPlayerBuffering();", "MRP._exoPlayerReady();", "MediaEvents._playing();",
        "MediaEvents._paused();", "MediaEvents._exoPlayerBuffering();", "MediaEvents._error();"), scripts);
    // Playing in front requests audio focus.
    assertNotNull(shadowOf(service.audioManager).getLastAudioFocusRequest());
  }

  @Test
  public void playerEventsDriveTheNotificationInBackgroundAndErrorsAreReported() throws Exception {
    ForegroundService service = restored(state(api).put("multitaskAudio", "true"));
    // In background, player events change the notification's middle action instead of being sent
    // as page scripts.
    service.setInBackground(true);
    service.playStream(stream("102"), null, true);
    idle();
    assertEquals("Pause", actions(shown(service)).get(1));
    callback(service.mediaSession).onPause();
    assertEquals("Play", actions(shown(service)).get(1));
    failing(stream("bad"));
    service.playStream(stream("bad"), null, true);
    // The failure is reported with the saved country, auto mode and the current station id 102.
    await(() -> api.requests("a=RPR&cc=DE&mode=auto&id=102").size() == 1);
    assertFalse(playing());
    // With multitaskAudio set, no audio focus request is made.
    assertNull(shadowOf(service.audioManager).getLastAudioFocusRequest());
  }

  @Test
  public void networkChangesApplyTheirDataProfile() throws Exception {
    // The dotted keys are flat names in the saved state, one set per network profile.
    ForegroundService service = restored(state(api).put("alwaysHQStream", 1).put("streamingurl", stream("101"))
        .put("streamingurlhq", stream("101-hq")).put("dataProfileSettings.local.pauseMode", 1)
        .put("dataProfileSettings.LTE.neverHQMobileData", 1).put("dataProfileSettings.LTE.pauseMode", 2)
        .put("dataProfileSettings.LTE.showRadioLogos", 1));
    // Wi-Fi applies the local profile: HQ stream, pauseMode 1 and no logos.
    connect(context, ConnectivityManager.TYPE_WIFI, 0);
    assertEquals(stream("101-hq"), service.currentStreamUrl);
    assertEquals(1, service.radioData.getInt("pauseMode"));
    assertFalse(service.showLogos);
    // LTE applies neverHQMobileData, which switches to the normal stream, along with pauseMode 2
    // and logos.
    connect(context, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
    assertEquals(stream("101"), service.currentStreamUrl);
    assertEquals(2, service.radioData.getInt("pauseMode"));
    assertTrue(service.showLogos);
    // Ethernet applies the same local profile as Wi-Fi.
    connect(context, ConnectivityManager.TYPE_ETHERNET, 0);
    assertEquals(stream("101-hq"), service.currentStreamUrl);
    assertEquals(1, service.radioData.getInt("pauseMode"));
    callback(service.mediaSession).onStop();
    connect(context, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
    // While stopped, a network change swaps the URL but does not start playback.
    assertTrue(stream("101").equals(service.currentStreamUrl) && !playing());
    // A distinct String instance makes sure the service compares the network name by equals, not
    // by identity.
    service.onNetworkChanged(new String("wifi"));
    assertEquals(stream("101-hq"), service.currentStreamUrl);
  }

  @Test
  public void listeningSecondsAndDataUsageTickUntilThePageTakesTheState() throws Exception {
    ForegroundService service = start();
    service.playStream(stream("101"), state(api).put("bitrate", 128), true);
    idle();
    service.setBackgroundState(new JSONObject());
    pass(3000);
    JSONObject state = service.getBackgroundState();
    assertEquals(3, state.getInt("seconds"));
    // Bitrate 128 gives 128 / 8 * 1024 = 16384 bytes per second.
    assertEquals(3 * 16384, state.getInt("totalDataUsage"));
    pass(3000);
    // Once getBackgroundState hands the state out, ticking into it stops until setBackgroundState
    // gives it back.
    assertEquals(3, state.getInt("seconds"));
    service.setBackgroundState(state);
    pass(2000);
    // Ticking resumes on the returned object: 3 earlier seconds plus 2 more make 5.
    assertEquals(5, service.getBackgroundState().getInt("seconds"));
  }

  @Test
  public void sleepTimerCountsDownFadesAndEndsTheService() throws Exception {
    ForegroundService service = start();
    service.playStream(stream("102"), state(api), true);
    idle();
    service.startSleepTimer(1);
    pass(2000);
    assertEquals(58050, service.backgroundState.getInt("sleepTimer"));
    // Cancelling sets the remaining time to 0 and leaves the service running and playing.
    service.cancelSleepTimer();
    pass(120000);
    assertEquals(0, service.backgroundState.getInt("sleepTimer"));
    assertTrue(ForegroundService.running && playing());
    service.startSleepTimer(0.5f);
    pass(20000);
    float volume = shadowOf(lastPlayer).getLeftVolume();
    // Partway through the shorter timer the volume is fading but not yet silent.
    assertTrue(volume > 0.5f && volume < 1);
    pass(11000);
    // By 31 s the half timer has ended the service, stopped playback and removed the notification.
    assertFalse(ForegroundService.running || playing());
    assertNull(shown(service));
  }

  @Test
  public void stateIsRestoredFileByFileAndSavedOnDestroy() throws Exception {
    save(context, "backgroundStateToResumeNotification.json", new JSONObject().put("title", "Saved"));
    ForegroundService service = restored(state(api));
    // Corrupting both files after the restore shows the data was already loaded, one file at a
    // time.
    save(context, "backgroundStateToResume.json", "{");
    save(context, "backgroundStateToResumeNotification.json", "not json");
    assertEquals(List.of("101", "102", "103"), browse(service, "index"));
    assertEquals("Saved", service.notificationData.getString("title"));
    service.setInBackground(true);
    // onDestroy writes the current state, including the inBackground flag, to
    // backgroundState.json.
    service.onDestroy();
    File saved = new File(context.getFilesDir(), "backgroundState.json");
    assertTrue(new JSONObject(Files.readString(saved.toPath())).getBoolean("inBackground"));
  }

  @Test
  public void boundClientLoadsSetsVolumeReadsStateAndMovesEvents() throws Exception {
    ForegroundService service = start();
    page(service);
    // LocalBinder returns the same service instance that is running.
    ForegroundService client = ((ForegroundService.LocalBinder) service.onBind(new Intent())).getService();
    // false loads the stream without starting it, so the page receives a paused event.
    client.playStream(stream("102"), state(api), false);
    idle();
    assertTrue(scripts.contains("MediaEvents._paused();"));
    assertTrue(client.getRadioState().getBoolean("isPaused"));
    client.setVolume(0.4f);
    assertEquals(0.4f, shadowOf(lastPlayer).getLeftVolume(), 0);
    client.setInBackground(true);
    scripts.clear();
    callback(service.mediaSession).onPlay();
    idle();
    assertFalse(client.getRadioState().getBoolean("isPaused"));
    // Once the client sets the service in background, resuming sends no scripts to the page.
    assertEquals(List.of(), scripts);
  }

  @Test
  public void noisyOutputAndFocusLossPauseAndRegainedFocusResumes() throws Exception {
    ForegroundService service = start();
    service.playStream(stream("102"), state(api), true);
    idle();
    // A noisy-output broadcast pauses the player.
    context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idle();
    assertTrue(service.isPaused() && !playing());
    // The listener registered with the last focus request, which playStream made.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(service.audioManager).getLastAudioFocusRequest().listener;
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(playing());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(playing());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    // A transient loss pauses too, just as a full loss does.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertFalse(playing());
  }

  @Test
  public void urlEncodeKeepsWhatEncodeUriComponentKeeps() {
    ForegroundService service = start();
    assertEquals("Rock%20%26%20Roll!", service.urlEncode("Rock & Roll!"));
    // Like encodeURIComponent, ! ' ( ) ~ stay as they are, while space, &, + and non-ASCII are
    // percent-encoded (é as the UTF-8 %C3%A9).
    assertEquals("(it's)~%C3%A9%2B", service.urlEncode("(it's)~\u00e9+"));
  }

  @Test
  public void notificationColorIsSixDigitHexMadeOpaqueOrNone() throws Exception {
    ForegroundService service = start();
    // The color without options is 0xFF6EA2E8; six hex digits get an opaque alpha added, and eight
    // digits or no color fall back to COLOR_DEFAULT.
    assertEquals(0xFF6EA2E8, shadowOf(service).getLastForegroundNotification().color);
    assertEquals(0xFF000000, colored(service, new JSONObject().put("color", "000000")));
    assertEquals(Notification.COLOR_DEFAULT, colored(service, new JSONObject().put("color", "ffffffff")));
    assertEquals(Notification.COLOR_DEFAULT, colored(service, new JSONObject()));
  }

  private int colored(ForegroundService service, JSONObject options) {
    // The channel id only lets the builder build; it is not posted.
    Notification.Builder builder = new Notification.Builder(context, "c");
    service.applyNotificationColor(builder, options);
    return builder.build().color;
  }

  @Test
  public void sessionActionsFollowThePlaybackStateAndNeedASession() {
    ForegroundService service = start();
    long base = ACTION_PLAY_PAUSE | ACTION_PLAY_FROM_MEDIA_ID | ACTION_PLAY_FROM_SEARCH;
    long skips = ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_NEXT;
    // A fresh service counts as playing, so it offers PAUSE along with both skips.
    assertEquals(base | ACTION_PAUSE | skips, service.getAvailableActions());
    service.playbackState = STATE_PAUSED;
    assertEquals(base | ACTION_PLAY | skips, service.getAvailableActions());
    service.releaseResources();
    // Once resources are released, only the base actions remain.
    assertEquals(base, service.getAvailableActions());
  }

  @Test
  public void skipStopsAtTheEndsOfTheListAndOnAStaleIndex() throws Exception {
    ForegroundService service = restored(state(api).put("currentRadioId", "101").put("listIndex", 0));
    // Skipping back from index 0 or forward from the last index leaves listIndex unchanged.
    service.skipRadio(0);
    assertEquals(0, service.radioData.getInt("listIndex"));
    service.radioData.put("currentRadioId", "103").put("listIndex", 2);
    service.skipRadio(1);
    assertEquals(2, service.radioData.getInt("listIndex"));
    service.radioData.put("listIndex", 1);
    // A listIndex that does not match currentRadioId (1 against 103) blocks the skip.
    service.skipRadio(1);
    assertEquals(1, service.radioData.getInt("listIndex"));
    service.radioData.put("listIndex", 2);
    service.skipRadio(0);
    await(() -> "Beta FM".equals(title(shown(service))));
    // Only the last skip, back from 103, loads a station, so exactly one R request is logged.
    assertEquals(1, api.requests("a=R&").size());
  }
}
