package de.garderel.cordova.plugin.background;

import static android.media.session.PlaybackState.*;
import static host.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import api.ApiStandIn;
import app.media.stream.core.util.WebViewBridge;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
  private ApiStandIn api;
  private static final int LOGO = 0xFFFF8C00, BUNDLED = 0xFF6EA2E8;
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> scripts = new ArrayList<>();
  private ServiceController<ForegroundService> controller;

  @Before
  public void setUp() throws Exception {
    api = new ApiStandIn();
    lastPlayer = null;
    streams();
  }

  @After
  public void tearDown() {
    api.close();
  }

  private ForegroundService start() {
    controller = Robolectric.buildService(ForegroundService.class, new Intent());
    return controller.create().startCommand(0, 1).get();
  }

  private android.app.Notification shown(ForegroundService service) {
    return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(-574543954);
  }

  /** Started with the page's saved state restored, nothing playing. */
  private ForegroundService ready(JSONObject state) throws Exception {
    save(context, "backgroundStateToResume.json", state);
    ForegroundService service = start();
    service.restoreState();
    return service;
  }

  /** Started and playing station 102's stream with the given state, as the page asks. */
  private ForegroundService playing(JSONObject state) {
    ForegroundService service = start();
    service.playUrl(stream("102"), state, true);
    idle();
    return service;
  }

  private String stream(String name) {
    return api.base + "/streams/" + name + ".mp3";
  }

  private boolean isPlaying(String url) {
    return lastPlayer != null && shadowOf(lastPlayer).getDataSource().equals(DataSource.toDataSource(context, Uri.parse(url)))
        && lastPlayer.isPlaying();
  }

  private String titled(ForegroundService service) {
    return title(shown(service));
  }

  /** The large icon's colour: the stand-in's logo is orange, the bundled notification_logo blue. */
  private int icon(ForegroundService service) {
    android.graphics.drawable.Icon icon = shown(service).getLargeIcon();
    return icon == null ? 0 : icon.getBitmap().getPixel(0, 0);
  }

  /** Binds a page whose WebView keeps every script it is given. */
  private void page(ForegroundService service) {
    bindable(service);
    new WebViewBridge(context, recording(context, scripts));
    idle();
  }

  /** Sends the intent of the shown notification's action, as the system delivers it. */
  private void tap(ForegroundService service, int action) {
    service.onStartCommand(delivered(shadowOf(shown(service).actions[action].actionIntent).getSavedIntent()), 0, 2);
    idle();
  }

  @Test
  public void startPostsTheForegroundNotification() {
    ForegroundService service = start();
    assertEquals(List.of("Previous", "Pause", "Next", "Stop"), actions(shadowOf(service).getLastForegroundNotification()));
    PowerManager.WakeLock first = service.wakeLock;
    service.onStartCommand(new Intent(), 0, 2);
    assertTrue(!first.isHeld() && service.wakeLock.isHeld());
  }

  @Test
  public void stationPlayedByMediaIdIsShownAndPlays() throws Exception {
    save(context, "backgroundStateToResume.json", state(api));
    ForegroundService service = start();
    assertEquals("101", playFirstListed(service));
    await(() -> "Alpha Radio".equals(title(shown(service))) && lastPlayer != null && lastPlayer.isPlaying());
  }

  @Test
  public void notificationPlayPauseTogglesOrStopsInPauseMode1() throws Exception {
    ForegroundService service = playing(state(api));
    tap(service, 1);
    assertTrue(service.isPaused() && !lastPlayer.isPlaying());
    tap(service, 1);
    assertTrue(isPlaying(stream("102")));
    callback(service.mediaSession).onStop();
    tap(service, 1);
    assertTrue(isPlaying(stream("102")) && service.foreground && service.wakeLock.isHeld());
    service.playUrl(stream("102"), state(api).put("pauseMode", 1), true);
    idle();
    assertEquals("Stop", actions(shown(service)).get(1));
    tap(service, 1);
    assertTrue(stopped());
  }

  @Test
  public void notificationSkipGoesToThePageOrLoadsTheNeighbour() throws Exception {
    ForegroundService service = ready(state(api));
    page(service);
    tap(service, 2);
    tap(service, 0);
    assertEquals(List.of("MRP._skipRadioBackwardGesture(true);", "MRP._skipRadioForwardGesture(true);"), scripts);
    service.setInBackground(true);
    tap(service, 2);
    await(() -> "Gamma Live".equals(titled(service)));
    assertEquals("2", service.getListIndex());
    tap(service, 0);
    await(() -> "Beta FM".equals(titled(service)) && isPlaying(stream("102")));
    assertEquals("1", service.getListIndex());
  }

  @Test
  public void notificationStopEndsTheService() throws Exception {
    ForegroundService service = playing(state(api));
    tap(service, 3);
    assertTrue(shadowOf(service).isStoppedBySelf() && stopped());
    assertNull(shown(service));
    assertTrue(new File(context.getFilesDir(), "backgroundState.json").exists());
  }

  @Test
  public void sessionCallbacksAndKeyDownButtonsReachThePlayer() throws Exception {
    ForegroundService service = start();
    service.playUrl(stream("102"), state(api), false);
    idle();
    MediaSession.Callback session = callback(service.mediaSession);
    session.onPlay();
    idle();
    assertTrue(isPlaying(stream("102")));
    session.onPause();
    assertFalse(lastPlayer.isPlaying());
    key(session, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
    assertFalse(lastPlayer.isPlaying());
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
    assertTrue(lastPlayer.isPlaying());
    key(session, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
    assertTrue(lastPlayer.isPlaying());
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
    assertFalse(lastPlayer.isPlaying());
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
    assertTrue(lastPlayer.isPlaying());
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertFalse(lastPlayer.isPlaying());
    page(service);
    key(session, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
    key(session, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    key(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    assertEquals(List.of("MRP._skipRadioBackwardGesture(true);", "MRP._skipRadioForwardGesture(true);"), scripts);
    session.onStop();
    assertTrue(stopped());
  }

  @Test
  public void browserOffersThePlaceholderOrTheSavedRadiosAndPlaysThem() throws Exception {
    ForegroundService service = start();
    assertNull(service.onGetRoot("com.example.other", 0, null));
    assertEquals(List.of("0"), browse(service, "index"));
    save(context, "backgroundStateToResume.json", state(api).put("streamingurl", stream("101")));
    assertEquals(List.of("101", "102", "103"), browse(service, "index"));
    idle();
    assertTrue(service.inBackground && isPlaying(stream("101")));
    assertEquals(List.of("101", "102", "103"), browse(service, "playlist"));
    assertEquals(List.of(), browse(service, "homepage"));
    assertNull(browse(service, "other"));
    callback(service.mediaSession).onPlayFromMediaId("0", null);
    idle();
    assertTrue(isPlaying("https://media.example/assets/audio/blank.mp3"));
  }

  @Test
  public void loadingAStationPlaysItsHqStreamCountsItsDataShowsItAndReports() throws Exception {
    ForegroundService service = ready(state(api).put("alwaysHQStream", 1).put("logoSize", "4x").put("hlSync", "1").put("syncRadio", "&s=1"));
    callback(service.mediaSession).onPlayFromMediaId("101", null);
    await(() -> "Alpha Radio".equals(titled(service)) && isPlaying(stream("101-hq")));
    assertEquals(512 + 40960 * 7, service.backgroundState.getInt("totalDataUsage"));
    await(() -> api.requests("/images/101/s4x.png?v=3").size() == 1
        && api.requests("a=SRU&id=101&name=Alpha%20Radio&s=1 | hl=hl-radio").size() == 1);
    pass(1000);
    await(() -> api.requests("a=RNO&idradio=101").size() == 1);
  }

  @Test
  public void nowPlayingFillsTheTextAndBacksOffOnEmptyAnswers() throws Exception {
    ForegroundService service = ready(state(api));
    MediaSession.Callback session = callback(service.mediaSession);
    session.onPlayFromMediaId("101", null);
    await(() -> "Alpha Radio".equals(titled(service)));
    pass(1000);
    await(() -> "Morning Song - The Band".equals(shown(service).extras.getString(Notification.EXTRA_TEXT)));
    session.onPlayFromMediaId("102", null);
    await(() -> "Beta FM".equals(titled(service)));
    long[] gaps = {1, 76, 76, 76, 120, 120, 120, 240, 240, 3600};
    for (int i = 0; i < gaps.length; i++) {
      pass(gaps[i] * 1000);
      int polls = Math.min(i + 1, 9);
      await(() -> service.emptyTitleCount == polls);
      assertEquals(polls, api.requests("idradio=102").size());
    }
    session.onPlayFromMediaId("101", null);
    await(() -> "Alpha Radio".equals(titled(service)));
    assertEquals(9, api.requests("idradio=102").size());
  }

  @Test
  public void stationLogoIsDownloadedOnceThenReadFromTheCache() throws Exception {
    ForegroundService service = ready(state(api));
    MediaSession.Callback session = callback(service.mediaSession);
    session.onPlayFromMediaId("101", null);
    await(() -> "Alpha Radio".equals(titled(service)) && icon(service) == LOGO);
    assertTrue(new File(context.getCacheDir(), "SquareLogos/101-v3-s.png").exists());
    MediaPlayer first = lastPlayer;
    session.onPlayFromMediaId("101", null);
    await(() -> lastPlayer != first && isPlaying(stream("101")));
    assertEquals(LOGO, icon(service));
    assertEquals(1, api.requests("/images/").size());
  }

  @Test
  public void playerEventsReachTheAttachedPage() throws Exception {
    ForegroundService service = start();
    page(service);
    service.playUrl(stream("102"), state(api), true);
    idle();
    callback(service.mediaSession).onPause();
    failing(stream("bad"));
    service.playUrl(stream("bad"), null, true);
    idle();
    assertEquals(List.of("MRP._exoPlayerReady();", "MediaEvents._exoPlayerBuffering();", "MediaEvents._playing();",
        "MediaEvents._paused();", "MediaEvents._exoPlayerBuffering();", "MediaEvents._error();"), scripts);
  }

  @Test
  public void playerEventsInTheBackgroundFollowInTheNotificationAndReportErrors() throws Exception {
    ForegroundService service = start();
    page(service);
    service.setInBackground(true);
    service.playUrl(stream("102"), state(api), true);
    idle();
    assertEquals("Pause", actions(shown(service)).get(1));
    shadowOf(lastPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
    assertEquals("Play", actions(shown(service)).get(1));
    failing(stream("bad"));
    service.playUrl(stream("bad"), null, true);
    idle();
    assertTrue(stopped());
    await(() -> api.requests("a=RPR&cc=DE&mode=auto&id=102 | hl=hl-radio").size() == 1);
    assertEquals(List.of("MRP._exoPlayerReady();"), scripts);
  }

  @Test
  public void networkChangesApplyTheirDataProfile() throws Exception {
    ForegroundService service = ready(state(api).put("alwaysHQStream", 1).put("pauseMode", 1)
        .put("dataProfileSettings.LTE.neverHQMobileData", 1).put("dataProfileSettings.LTE.pauseMode", 2)
        .put("dataProfileSettings.LTE.showRadioLogos", 1).put("dataProfileSettings.local.pauseMode", 1));
    callback(service.mediaSession).onPlayFromMediaId("101", null);
    await(() -> isPlaying(stream("101-hq")) && icon(service) == LOGO);
    connect(context, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
    assertTrue(isPlaying(stream("101")));
    assertEquals(2, service.getRadioState().getInt("pauseMode"));
    assertEquals(LOGO, icon(service));
    connect(context, ConnectivityManager.TYPE_WIFI, 0);
    assertTrue(isPlaying(stream("101-hq")));
    assertEquals(1, service.getRadioState().getInt("pauseMode"));
    assertEquals(BUNDLED, icon(service));
    callback(service.mediaSession).onStop();
    connect(context, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
    assertTrue(stream("101").equals(service.currentUrl) && !lastPlayer.isPlaying());
    service.onNetworkChanged(new String("wifi"));
    assertEquals(stream("101-hq"), service.currentUrl);
  }

  @Test
  public void listeningSecondsAndDataTickOnlyWhilePlaying() throws Exception {
    ForegroundService service = playing(state(api).put("bitrate", 128));
    JSONObject first = new JSONObject();
    service.setBackgroundState(first);
    pass(3000);
    assertSame(first, service.stopSecondsCounter());
    pass(2000);
    MediaSession.Callback session = callback(service.mediaSession);
    session.onPause();
    JSONObject second = new JSONObject();
    service.setBackgroundState(second);
    pass(2000);
    assertFalse(second.has("seconds"));
    session.onPlay();
    pass(1000);
    assertEquals(3, first.getInt("seconds"));
    assertEquals(3 * 16384, first.getInt("totalDataUsage"));
    assertEquals(1, second.getInt("seconds"));
  }

  @Test
  public void sleepTimerCountsDownFadesAndEndsTheService() throws Exception {
    ForegroundService service = playing(state(api));
    service.startSleepTimer(0.5f);
    pass(1000);
    assertEquals(29050, service.backgroundState.getInt("sleepTimer"));
    pass(17000);
    float faded = shadowOf(lastPlayer).getLeftVolume();
    assertTrue(faded < 1f);
    service.cancelSleepTimer();
    pass(60000);
    assertEquals(0, service.backgroundState.getInt("sleepTimer"));
    assertTrue(shadowOf(lastPlayer).getLeftVolume() == 1f && lastPlayer.isPlaying());
    service.startSleepTimer(0.5f);
    pass(31000);
    assertTrue(shadowOf(service).isStoppedBySelf() && stopped());
  }

  @Test
  public void stateIsSavedOnDestroyAndRestoredFromValidFilesOnly() throws Exception {
    ForegroundService service = ready(state(api));
    save(context, "backgroundStateToResumeNotification.json", new JSONObject().put("title", "Saved"));
    service.restoreState();
    save(context, "backgroundStateToResume.json", "{broken");
    save(context, "backgroundStateToResumeNotification.json", "");
    service.restoreState();
    assertEquals("102", service.getRadioState().getString("currentRadioId"));
    assertEquals("Saved", service.notificationData.getString("title"));
    service.setInBackground(true);
    controller.destroy();
    String saved = Files.readString(new File(context.getFilesDir(), "backgroundState.json").toPath());
    assertTrue(new JSONObject(saved).getBoolean("inBackground"));
  }

  @Test
  public void boundClientCallsReachThePlayerAndAnswerFromTheLiveState() throws Exception {
    ForegroundService service = start();
    page(service);
    ForegroundService client = ((ForegroundService.LocalBinder) service.onBind(new Intent())).getService();
    client.playUrl(stream("102"), state(api), false);
    idle();
    assertEquals("MediaEvents._paused();", scripts.get(scripts.size() - 1));
    assertTrue(client.getRadioState().getBoolean("isPaused"));
    assertEquals("1", client.getListIndex());
    client.setStreamType(AudioManager.STREAM_ALARM);
    client.setPlayerVolume(0.5f);
    assertEquals(0.5f, shadowOf(lastPlayer).getLeftVolume(), 0f);
    client.setPlayerMuted(true);
    assertEquals(0f, shadowOf(lastPlayer).getLeftVolume(), 0f);
    assertEquals(AudioManager.STREAM_ALARM, shadowOf(lastPlayer).getTheAudioStreamType());
    callback(service.mediaSession).onPlay();
    pass(5000);
    assertEquals(5000, client.getPosition());
    assertFalse(client.getRadioState().getBoolean("isPaused"));
  }

  @Test
  public void noisyAudioAndPermanentFocusLossPause() throws Exception {
    ForegroundService service = playing(state(api).put("multitaskAudio", "false"));
    context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idle();
    assertTrue(service.isPaused() && !lastPlayer.isPlaying());
    callback(service.mediaSession).onPlay();
    idle();
    assertTrue(lastPlayer.isPlaying());
    shadowOf(context.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
        .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    idle();
    assertTrue(service.isPaused() && !lastPlayer.isPlaying());
  }

  // Station loading: standard stream without an HQ url, logo size fallbacks, a blocked station
  @Test
  public void stationWithoutHqPlaysItsStandardStreamAndABlockedOneStops() throws Exception {
    ForegroundService service = ready(state(api).put("alwaysHQStream", 1).put("logoSize", "4x"));
    MediaSession.Callback session = callback(service.mediaSession);
    session.onPlayFromMediaId("102", null);
    await(() -> "Beta FM".equals(titled(service)) && isPlaying(stream("102")));
    assertEquals(512 + 8192 * 7, service.backgroundState.getInt("totalDataUsage"));
    session.onPlayFromMediaId("103", null);
    await(() -> "Gamma Live".equals(titled(service)));
    assertTrue(stopped());
    await(() -> api.requests("/images/102/s2x.png?v=1").size() == 1 && api.requests("/images/103/s1x.png?v=7").size() == 1);
  }

  @Test
  public void urlEncodeGivesPercentEncodingWithMarksLeftLiteral() {
    assertEquals("Rock%20%26%20Roll%20(Live)!'~%2B*", start().urlEncode("Rock & Roll (Live)!'~+*"));
  }

  @Test
  public void notificationColorTakesSixHexDigitsOnly() throws Exception {
    ForegroundService service = start();
    assertEquals(0xFF6EA2E8, shadowOf(service).getLastForegroundNotification().color);
    assertEquals(Notification.COLOR_DEFAULT, service.buildNotification(new JSONObject().put("color", "ff6ea2e8")).color);
    assertEquals(Notification.COLOR_DEFAULT, service.buildNotification(new JSONObject()).color);
  }

  @Test
  public void playbackActionsFollowTheShownStateAndTheSession() throws Exception {
    ForegroundService service = start();
    long base = ACTION_PLAY_PAUSE | ACTION_PLAY_FROM_MEDIA_ID | ACTION_PLAY_FROM_SEARCH;
    long skips = ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_NEXT;
    assertEquals(base | ACTION_PAUSE | skips, service.getPlaybackActions());
    service.updateNotification(new JSONObject().put("playStatus", "play"), false);
    assertEquals(base | ACTION_PLAY | skips, service.getPlaybackActions());
    service.releaseResources();
    assertEquals(base, service.getPlaybackActions());
  }

  @Test
  public void skipStopsAtBothEndsOfTheList() throws Exception {
    ForegroundService service = ready(state(api).put("currentRadioId", "103").put("listIndex", 2));
    service.setInBackground(true);
    MediaSession.Callback session = callback(service.mediaSession);
    session.onSkipToNext();
    assertEquals("2", service.getListIndex());
    session.onSkipToPrevious();
    await(() -> "Beta FM".equals(titled(service)));
    session.onSkipToPrevious();
    await(() -> "Alpha Radio".equals(titled(service)));
    session.onSkipToPrevious();
    assertEquals("0", service.getListIndex());
    session.onSkipToNext();
    await(() -> "Beta FM".equals(titled(service)));
    assertEquals("1", service.getListIndex());
    assertEquals(3, api.requests("a=R&").size());
  }
}
