/*
 * Runs radio playback as an Android media browser service. It owns a RadioPlayer, a MediaSession
 * and one media-style notification with id 1, and keeps itself in the foreground with a partial
 * wake lock while playing. Commands arrive from four places: notification buttons through
 * onStartCommand, media keys and transport controls through the session callback, a browsing
 * client through onLoadChildren, and the app's web layer through the LocalBinder and
 * WebViewBridge. When the web layer is in front, player events and skips are sent to it as
 * scripts; otherwise the service updates the notification and calls the API itself with
 * HttpClient. The JSON objects radioData, notificationData and backgroundState are shared across
 * these paths and saved to or read from files, while main-looper handlers drive now-playing
 * polling, usage counting, the sleep timer and the volume fade.
 */
package net.melsabex.android.cordova;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is held in public fields that the callbacks below read and change. A null handler field
 * means its timer is not running, and most stop paths null the handler after removing its
 * runnable.
 */
public class ForegroundService extends MediaBrowserService {
  /**
   * Static, so other classes can check it without a bound instance; set true at the end of
   * onCreate and false in onDestroy.
   */
  public static boolean running;
  /**
   * Static flag raised when a logo download starts while an earlier logoLoader is still set, and
   * lowered in onLogoDecoded.
   */
  public static boolean logoPending;
  public final IBinder binder = new LocalBinder();
  /**
   * Partial wake lock held while the service counts as foregrounded; the foreground start and stop
   * methods replace or release it.
   */
  public PowerManager.WakeLock wakeLock = null;
  /**
   * Recomputed from radioData's showRadioLogos on every buildNotification, so a direct write lasts
   * only until the next build.
   */
  public boolean showLogos = true;
  /**
   * Usage and resume data passed to and from the web layer. Keys written here include sleepTimer,
   * seconds, totalDataUsage, inBackground, savedradioid and savedradioname.
   */
  public JSONObject backgroundState = new JSONObject();
  /**
   * Settings and current radio from the app, or from the resume file. It is null until one of
   * those sets it, and many paths check for null before using it.
   */
  public JSONObject radioData = null;
  /**
   * Notification options such as title, text, playStatus, id, logo, color and hidden.
   * buildNotification stores here whatever object it was last given.
   */
  public JSONObject notificationData;
  /**
   * Id of the notification built last. It is set at the end of buildNotification, so during a
   * build it still names the previous radio.
   */
  public String currentNotificationId = "";
  /**
   * Stream URL last passed to playStream. Empty means nothing has been loaded, and onLoadChildren
   * uses that to decide whether to restore saved state.
   */
  public String currentStreamUrl = "";
  /**
   * While false and a bridge is set, player events go to the web layer as scripts; while true,
   * they update the notification instead.
   */
  public boolean inBackground = false;
  /**
   * Set the first time the player reports STATE_READY and never cleared, so errors before the
   * first ready state are ignored.
   */
  public boolean playOnLoad = false;
  /**
   * Count of now-playing replies in a row that had no artist; it drives the polling back-off in
   * onTrackInfoReceived.
   */
  public int consecutiveEmptyTracks = 0;
  public WebViewBridge webBridge;
  public RadioPlayer player;
  public MediaSession mediaSession;
  /**
   * PlaybackState constant chosen in buildNotification from playStatus and pushed to the media
   * session by updatePlaybackState.
   */
  public int playbackState;
  public AudioManager audioManager;
  public AudioFocusRequest focusRequest;
  /**
   * Set while a logo download runs and cleared in onLogoDecoded. A non-null value tells
   * buildNotification that an earlier download is still pending.
   */
  public HttpClient logoLoader = null;
  /**
   * True once the logo for the current id was read from the cache folder. updateNotification with
   * obtainNewLogo clears it, so the next build looks again.
   */
  public boolean logoCached = false;
  public Bitmap logoBitmap = null;
  public BecomingNoisyReceiver noisyReceiver = null;

  /**
   * Milliseconds between now-playing requests. songCheckInterval starts from this value and the
   * back-off raises it.
   */
  public final int defaultSongCheckInterval = 61000;
  public int songCheckInterval = 61000;
  public final String notificationChannelId = "mrp-player-notification";
  /**
   * Now-playing poll. The runnable re-posts itself after each run, so removing it from
   * songCheckHandler is what stops it.
   */
  public Runnable songCheckRunnable = null;
  public Handler songCheckHandler = null;
  /**
   * Usage counter that ticks every second; see startUsageTimer.
   */
  public Handler usageHandler = null;
  public Runnable usageRunnable = null;
  public NetworkMonitor networkMonitor;

  /**
   * sleepRunnable ends playback once. sleepCountdownRunnable ticks each second and hands over to
   * the fade near the end.
   */
  public Handler sleepHandler = null;
  public Runnable sleepRunnable = null;
  public Handler sleepCountdownHandler = null;
  public Runnable sleepCountdownRunnable = null;

  /**
   * Current level during a fade. volumeBeforeFade keeps the level the fade started from, so
   * cancelSleepTimer can put it back.
   */
  public float volume;
  public float volumeBeforeFade;
  public Handler fadeHandler = null;
  public Runnable fadeRunnable = null;

  /**
   * True between a foreground start and releaseForeground or stopForegroundNotification; guards
   * against starting or releasing twice.
   */
  public boolean foregrounded = false;

  /**
   * Milliseconds left on the sleep timer. The countdown runnable lowers it and copies it into
   * backgroundState.
   */
  public int sleepTimerRemaining;

  /**
   * Browse root ids. onGetRoot hands out only the index root, while onLoadChildren also answers
   * the playlist and homepage ids.
   */
  public final String indexRootId = "index";
  public final String playlistRootId = "playlist";
  public final String homepageRootId = "homepage";

  // Intentionally empty
  public void onForegroundChanged(boolean isForeground) {
  }

  /**
   * Start the sleep timer
   * @param minutes
   */
  public void startSleepTimer(float minutes) {
    // Example: minutes 0.5 gives (int) 30 seconds, so 30 * 1000 + 50 = 30050 ms. Any fraction of a
    // second left after multiplying by 60 is dropped by the cast.
    int milliseconds = 50;
    sleepTimerRemaining = ((int) (minutes * 60)) * 1000 + milliseconds;

    // Cancelling first clears any earlier timer and any fade in progress. It also writes 0 to
    // sleepTimer, which is why the new value is stored after it.
    this.cancelSleepTimer();

    // Store the remaining time in the background state
    try {
      if (backgroundState != null) backgroundState.put("sleepTimer", sleepTimerRemaining);
    } catch (JSONException e) {}

    // Stop playback and the service when the timer runs out
    sleepHandler = new Handler(Looper.getMainLooper());
    // At the deadline playback stops and onDestroy runs directly, which saves state, releases
    // everything and stops the service. Exceptions are swallowed.
    sleepRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          player.stop();
          ForegroundService.this.onDestroy();
        } catch(Exception e) {}
      }
    };
    // The full delay is posted once, apart from the countdown, so the stop time does not drift
    // with the one-second ticks.
    sleepHandler.postDelayed(sleepRunnable, sleepTimerRemaining);

    // Update the timer every second
    sleepCountdownHandler = new Handler(Looper.getMainLooper());
    // Each tick takes 1000 ms off and re-posts itself until 15000 ms or less remain, then stops
    // ticking and starts the fade. From 30050, the 15th tick leaves 15050 and the 16th leaves
    // 14050, which starts the fade.
    sleepCountdownRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          // Decrease the remaining time by 1000 milliseconds
          sleepTimerRemaining = sleepTimerRemaining - 1000;

          try {
            if (backgroundState != null) backgroundState.put("sleepTimer", sleepTimerRemaining);
          } catch (JSONException e) {}

          if (sleepTimerRemaining <= 15000) {
            // Gradually decrease the volume
            if (sleepCountdownHandler != null && sleepCountdownRunnable != null) {
              sleepCountdownHandler.removeCallbacks(sleepCountdownRunnable);
              sleepCountdownHandler = null;
            }
            // The fade starts from the player's current level and saves that level in
            // volumeBeforeFade for cancelSleepTimer.
            volume = player.getVolume();
            volumeBeforeFade = volume;
            fadeHandler = new Handler(Looper.getMainLooper());
            fadeRunnable = new Runnable() {
              @Override
              public void run() {
                try {
                  // Every 140 ms the level drops by 0.01. From 1.0 that takes about 100 steps,
                  // about 14 seconds, close to the 14050 ms left in the example above.
                  volume = volume - 0.01f;
                  if (volume > 0.0f) {
                    player.setVolume(volume);
                  } else {
                    // At zero or below, the fade handler is removed and nulled and the final level
                    // is set. The sleep runnable still ends playback on its own schedule.
                    if (fadeHandler != null && fadeRunnable != null) {
                      fadeHandler.removeCallbacks(fadeRunnable);
                      fadeHandler = null;
                    }
                    player.setVolume(volume);
                  }

                  fadeHandler.postDelayed(fadeRunnable, 140);
                } catch(Exception e) {}
              }
            };
            fadeHandler.postDelayed(fadeRunnable, 140);
          } else {
            sleepCountdownHandler.postDelayed(sleepCountdownRunnable, 1000);
          }
        } catch(Exception e) {}
      }
    };
    sleepCountdownHandler.postDelayed(sleepCountdownRunnable, 1000);
  }

  /**
   * Cancel sleep timer
   */
  public void cancelSleepTimer() {
    try {
      // Writes 0 first, so the web layer reads no timer even when none was running.
      if (backgroundState != null) backgroundState.put("sleepTimer", 0);
    } catch (JSONException e) {}

    if (sleepHandler != null && sleepRunnable != null) {
      sleepHandler.removeCallbacks(sleepRunnable);
      sleepHandler = null;
    }
    if (sleepCountdownHandler != null && sleepCountdownRunnable != null) {
      sleepCountdownHandler.removeCallbacks(sleepCountdownRunnable);
      sleepCountdownHandler = null;
    }
    // Only a fade in progress leads to the volume being restored; cancelling before the fade
    // leaves the volume as it is.
    if (fadeHandler != null && fadeRunnable != null) {
      fadeHandler.removeCallbacks(fadeRunnable);
      fadeHandler = null;
      // A fade cut short gives back the volume it started from.
      setVolume(volumeBeforeFade);
    }
  }

  /**
   * Binder returned to local clients of the service
   */
  public class LocalBinder extends Binder {
    /**
     * Lets a client bound in the same process call the service's public methods directly.
     */
    public ForegroundService getService() {
      return ForegroundService.this;
    }
  }

  /**
   * Pauses playback when headphones are unplugged or Bluetooth disconnects
   */
  public class BecomingNoisyReceiver extends BroadcastReceiver {
    public BecomingNoisyReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      // Goes through pausePlayback, so with pauseMode 1 unplugging turns into a full stop rather
      // than a pause.
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
        pausePlayback();
    }
  }

  /**
   * Focus gain resumes, and both permanent and transient loss pause. Any other change, such as a
   * loss that allows ducking, is ignored.
   */
  public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
      if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        resumePlayback();
      else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
        pausePlayback();
      else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        pausePlayback();
    }
  };

  // Functions to communicate with javascript through WebViewBridge
  public void setWebBridge(WebViewBridge bridge) {
    webBridge = bridge;
  }
  public JSONObject getRadioState() {
    // Writes the current paused flag into radioData and returns that same object, so callers see
    // the live state. It returns null when no radio data was set.
    try {
      if (radioData != null && player != null) {
        radioData.put("isPaused", player.isPaused());
      }
    } catch (JSONException e) {}
    return radioData;
  }
  public void setInBackground(boolean value) {
    inBackground = value;
  }
  /**
   * Handing the state out stops the usage timer, and setBackgroundState starts it again, so
   * seconds and data usage do not advance between the two calls.
   */
  public JSONObject getBackgroundState() {
    // stop timer
    if (usageHandler != null && usageRunnable != null) {
      usageHandler.removeCallbacks(usageRunnable);
      usageHandler = null;
    }

    return backgroundState;
  }
  /**
   * Replaces the whole state object and restarts the usage timer, which then counts into the new
   * object.
   */
  public void setBackgroundState(JSONObject state) {
    backgroundState = state;

    // start timer
    startUsageTimer();
  }

  /**
   * Indicates whether the current player state is paused or not
   * @return true if player is paused
   */
  public boolean isPaused() {
    // Needs a live player; releaseResources sets player to null.
    return player.isPaused();
  }

  /**
   * Set the player volume
   * @param level
   */
  public void setVolume(float level) {
    if (player != null) {
      player.setVolume(level);
    }
  }

  /**
   * Play or resume a stream
   * @param streamUrl
   */
  public void playStream(String streamUrl, JSONObject radio, boolean forceStream) {
    // Does nothing once the player is released. Otherwise it moves to the foreground without
    // starting timers, records the URL that resumePlayback and onNetworkChanged compare against,
    // and keeps radioData unless a new object is passed.
    if (player != null) {
      startForegroundPlayback(false);

      currentStreamUrl = streamUrl;
      if (radio != null) radioData = radio;

      Uri uri = Uri.parse(streamUrl); // parse url
      player.load(uri, forceStream);

      // When forceStream is false and the web layer is in front, the web layer is told the player
      // is paused.
      if (!forceStream && !inBackground && webBridge != null) {
        webBridge.executeScript("MediaEvents._paused();");
      }

      // The old poll is cancelled before startSongCheck so only one now-playing runnable runs.
      // startSongCheck creates a new one only when hasRNO is "1".
      if (songCheckHandler != null && songCheckRunnable != null) {
        songCheckHandler.removeCallbacks(songCheckRunnable);
        songCheckHandler = null;
      }
      startSongCheck();
    }
  }

  /**
   * Release the receiver, audio focus, media session and player
   */
  public void releaseResources() {
    // Each step checks its field for null and then nulls it, so a second call does nothing;
    // onDestroy can be reached directly as well as from the system.
    if (noisyReceiver != null) {
      unregisterReceiver(noisyReceiver);
      noisyReceiver = null;
    }
    if (audioManager != null) {
      // On O and up, focus is given back through the stored request when one was built. Otherwise,
      // including on O+ before any request, the listener form is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
        audioManager.abandonAudioFocusRequest(focusRequest);
      } else {
        audioManager.abandonAudioFocus(audioFocusListener);
      }

      audioManager = null;
    }
    if (mediaSession != null) {
      mediaSession.release();
      mediaSession = null;
    }
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /**
   * Let the android system know that our app is playing audio now
   */
  public final void requestAudioFocus() {
    // Focus is requested only when radioData is null or its multitaskAudio is missing or "false"
    // in any case. Any other value lets playback run alongside other audio without taking focus.
    if (radioData == null || radioData != null && radioData.optString("multitaskAudio", "false").equalsIgnoreCase("false")) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (focusRequest == null) {
          AudioAttributes playbackAttributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build();
          // The request is built once and reused, and releaseResources abandons this same object.
          // With delayed gain accepted, focus granted later arrives as AUDIOFOCUS_GAIN, which
          // resumes playback.
          focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(playbackAttributes)
          .setAcceptsDelayedFocusGain(true)
          .setOnAudioFocusChangeListener(audioFocusListener)
          .build();
        }
        // Needs audioManager, which onCreate sets and releaseResources clears.
        audioManager.requestAudioFocus(focusRequest);
      } else {
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      }
    }
  }

  /**
   * Stops all timers, saves the state and releases the player, the media session
   * and the foreground notification
   */
  @Override
  public void onDestroy() {
    // Also called directly by the sleep timer and by the stopApp action, not only by the system.
    super.onDestroy();

    // Stop song check handler
    if (songCheckHandler != null && songCheckRunnable != null) {
      songCheckHandler.removeCallbacks(songCheckRunnable);
      songCheckHandler = null;
    }

    // Stop usage handler
    if (usageHandler != null && usageRunnable != null) {
      usageHandler.removeCallbacks(usageRunnable);
      usageHandler = null;
    }

    // The sleep, countdown and fade runnables are removed here without restoring the volume,
    // unlike cancelSleepTimer.
    if (sleepHandler != null && sleepRunnable != null) {
      sleepHandler.removeCallbacks(sleepRunnable);
      sleepHandler = null;
    }

    if (sleepCountdownHandler != null && sleepCountdownRunnable != null) {
      sleepCountdownHandler.removeCallbacks(sleepCountdownRunnable);
      sleepCountdownHandler = null;
    }

    if (fadeHandler != null && fadeRunnable != null) {
      fadeHandler.removeCallbacks(fadeRunnable);
      fadeHandler = null;
    }

    // store state
    try { saveState(); } catch(Exception e) {}

    // release network listeners
    try { networkMonitor.release(); networkMonitor = null; } catch(Exception e) {}

    // State has already been saved by this point; saveState writes only backgroundState and the
    // inBackground flag, so it does not need the bridge or player released here.
    if (webBridge != null) {
      webBridge.release();
      webBridge = null;
    }

    // Unregisters the receiver, gives up audio focus, and releases the session and the player.
    releaseResources();

    // Remove the app task as well
    try {
      final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      // Finishes the first task in this app's task list. Any failure, such as an empty list, is
      // ignored.
      am.getAppTasks().get(0).finishAndRemoveTask();
    } catch(Exception e) {}

    // Cleared before the notification is removed and the service is stopped.
    running = false;

    stopForegroundNotification();
    stopSelf();
  }

  @Override
  public MediaBrowserService.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
    // Only the one client package named here gets a root; returning null refuses browsing to every
    // other caller.
    if (clientPackageName.equals("com.google.android.projection.gearhead"))
      return new BrowserRoot(indexRootId, null);
    else
      return null;
  }

  @Override
  public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
    // The index root may restore saved state and start playback before listing radios, and the
    // playlist root only lists them. The homepage root gets an empty list, and any other id gets
    // null.
    List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();

    if (indexRootId.equals(parentId)) {
      // if no stream has been loaded, restore the saved state
      if (currentStreamUrl.equals("")) {
        // Nothing is loaded yet, so the saved radio and notification are read from disk. If the
        // saved data has a stream URL, the service marks itself in the background, shows the
        // notification and starts that stream.
        restoreState();

        if (radioData != null && !radioData.optString("streamingurl", "").equalsIgnoreCase("")) {
          inBackground = true;
          startForegroundNotification();
          updateNotification(notificationData, true);
          playStream(radioData.optString("streamingurl", ""), null, true);
        }
      }

      if (radioData != null) {
        try {
          // Each entry needs id, n and lv. A missing key throws JSONException, and the catch keeps
          // only the items added before it. The icon URI is built from id and lv.
          JSONArray radios = radioData.getJSONArray("radios");
          for (int i = 0; i < radios.length(); i++) {
            JSONObject radio = radios.getJSONObject(i);

            MediaDescription.Builder descBuilder = new MediaDescription.Builder();
            descBuilder.setMediaId(radio.get("id").toString());
            descBuilder.setTitle(radio.get("n").toString());
            descBuilder.setIconUri(Uri.parse("https://www.streamhost.example/assets/images/radio/" + radio.get("id").toString() + "/s1x.png?v=" + radio.get("lv")));
            mediaItems.add(new MediaBrowser.MediaItem(descBuilder.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
          }
        } catch(JSONException e) {}
      } else {
        // With no radio data, a single playable placeholder with media id "0" is listed;
        // onPlayFromMediaId plays a fixed blank clip for that id.
        MediaDescription.Builder descBuilder = new MediaDescription.Builder();
        descBuilder.setMediaId("0");
        descBuilder.setTitle("Please open a radio in the app first.");
        mediaItems.add( new MediaBrowser.MediaItem(descBuilder.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE) );
      }
    } else if (playlistRootId.equals(parentId)) {
      if (radioData != null) {
        try {
          JSONArray radios = radioData.getJSONArray("radios");
          for (int i = 0; i < radios.length(); i++) {
            JSONObject radio = radios.getJSONObject(i);

            MediaDescription.Builder descBuilder = new MediaDescription.Builder();
            descBuilder.setMediaId(radio.get("id").toString());
            descBuilder.setTitle(radio.get("n").toString());
            descBuilder.setIconUri(Uri.parse("https://www.streamhost.example/assets/images/radio/" + radio.get("id").toString() + "/s1x.png?v=" + radio.get("lv")));
            mediaItems.add(new MediaBrowser.MediaItem(descBuilder.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
          }
        } catch(JSONException e) {}
      } else {
        // The playlist root sends a null list when there is no data.
        mediaItems = null;
      }
    } else if (!homepageRootId.equals(parentId)) {
      mediaItems = null;
    }

    result.sendResult(mediaItems);
  }

  // Restore the radio and notification state from the files saved on disk
  public final void restoreState() {
    // Reads two files from the app's files folder: the resume radio data goes into radioData and
    // the resume notification into notificationData. A missing file, or text that fails to parse,
    // leaves the field as it was.
    String jsonString = "";

    // read the json string from backgroundStateToResume.json and set it in memory
    File file = new File(this.getFilesDir() + "/backgroundStateToResume.json");
    if (file.exists()) {
      try {
        FileInputStream stream = new FileInputStream(file);
        // The buffer is sized from available(), one read fills it, and the bytes are decoded as
        // UTF-8.
        byte[] buffer = new byte[stream.available()];
        stream.read(buffer);
        stream.close();
        jsonString = new String(buffer, "UTF-8");
      } catch (IOException e) {
        e.printStackTrace();
      }

      try {
        radioData = new JSONObject(jsonString);
      } catch (JSONException e) {}
    }

    // read the json string from backgroundStateToResumeNotification.json and set it in memory
    File file2 = new File(this.getFilesDir() + "/backgroundStateToResumeNotification.json");
    if (file2.exists()) {
      try {
        FileInputStream stream = new FileInputStream(file2);
        byte[] buffer = new byte[stream.available()];
        stream.read(buffer);
        stream.close();
        jsonString = new String(buffer, "UTF-8");
      } catch (IOException e) {
        e.printStackTrace();
      }

      try {
        notificationData = new JSONObject(jsonString);
      } catch (JSONException e) {}
    }
  }

  // Write the background state to backgroundState.json
  public void saveState() {
    // Adds the current inBackground flag, then replaces backgroundState.json with the JSON text. A
    // null state writes nothing, and write errors are only printed.
    Context context = getApplicationContext();

    if (backgroundState != null) {
      try { backgroundState.put("inBackground", inBackground); } catch(JSONException e) {}

      // convert json object to into string and store it on a file in disk
      File file = new File(context.getFilesDir() + "/backgroundState.json");
      if (file.exists()) file.delete();
      try {
        file.createNewFile();
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        bw.write(backgroundState.toString());
        bw.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Notification buttons arrive here as intents with the action playPause, nextRadio,
    // previousRadio or stopApp. A start with no action clears inBackground and moves to the
    // foreground. A null intent does nothing, and START_STICKY is returned in every case.
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action == "playPause") {
          // With pauseMode 1, the notification's playStatus picks the command: "pause" means the
          // stream is playing, so it is stopped, and anything else resumes. Otherwise the player
          // is toggled. A missing pauseMode counts as 2.
          if (radioData != null && radioData.optInt("pauseMode",2) == 1) {
            if (notificationData.optString("playStatus").equalsIgnoreCase("pause")) {
              pausePlayback();
            } else {
              resumePlayback();
            }
          } else {
            togglePlayPause();
          }
        } else if (action == "nextRadio") {
          // While the web layer is in front, the skip is handed to it as the script named here,
          // and the service does not skip by itself.
          if (!inBackground && webBridge != null) {
            webBridge.executeScript("MRP._skipRadioBackwardGesture(true);");
            return START_STICKY;
          }
          skipRadio(1);
        } else if (action == "previousRadio") {
          if (!inBackground && webBridge != null) {
            webBridge.executeScript("MRP._skipRadioForwardGesture(true);");
            return START_STICKY;
          }
          skipRadio(0);
        } else if (action == "stopApp") {
          // Calls onDestroy directly, which saves state and stops the service.
          this.onDestroy();
        }
      } else {
        // Started without an action
        inBackground = false;

        startForegroundNotification();

        // If the player is paused, the foreground is released again at once, which leaves the
        // notification shown by the call above.
        if (radioData != null && player != null && player.isPaused()) {
          releaseForeground();
        }
      }
    }

    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Media browser clients get the framework's binder; any other bind intent gets the
    // LocalBinder.
    String intentAction = intent.getAction();
    if (MediaBrowserService.SERVICE_INTERFACE.equals(intentAction)) {
      return super.onBind(intent);
    }

    // Return the communication channel to the WebViewBridge, for listening to service changes
    return binder;
  }

  @Override
  public void onCreate() {
    // The session is created first so its token is set for browser clients and ready for
    // notifications. The player is created after the receiver and gets playerListener, and running
    // is set last.
    super.onCreate();

    // Create the MediaSession
    createMediaSession(this);

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    // Pause when the audio output becomes noisy
    IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    noisyReceiver = new BecomingNoisyReceiver();
    registerReceiver(noisyReceiver, noisyFilter);

    player = new RadioPlayer(this, false);
    player.addListener(playerListener);

    // Measure network changes
    networkMonitor = new NetworkMonitor(this, this);

    running = true;
  }

  // RadioPlayer Listeners
  public Player.EventListener playerListener = new Player.EventListener() {
    @Override
    public void onPlayerError(ExoPlaybackException error) {
      // Errors are handled only after onPlayerStateChanged has set playOnLoad, and only for a
      // source error.
      if (playOnLoad && error.type == ExoPlaybackException.TYPE_SOURCE) {
        // When the web layer is in front it is told of the error. Otherwise, if radio data exists,
        // the error is reported with a POST and the reply is ignored. In both cases playback stops
        // and the notification is rebuilt.
        if (!inBackground && webBridge != null) {
          webBridge.executeScript("MediaEvents._error();");
        } else {
          if (radioData != null) {
            // Report the playback error to the API
            String apiEntrance = radioData.optString("apiEntrance");
            String apiVersion = radioData.optString("apiVersion");
            String currentOS = radioData.optString("currentOS");
            String audioProfile = "mode=auto&id=";
            String country = urlEncode(radioData.optString("cachedCountry"));
            String id = radioData.optString("currentRadioId");
            // Example body: v=<apiVersion>&o=<currentOS>&a=RPR&cc=<encoded
            // country>&mode=auto&id=<currentRadioId>.
            String postParams = "v="+apiVersion+"&o="+currentOS+"&a=RPR&cc="+country+"&"+audioProfile+id;
            new HttpClient().execute(new HttpRequest("POST", apiEntrance, postParams, radioData.optString("userAgent"), radioData.optString("hlRadio")), response -> onResponse(response));
          }
        }

        stopPlayback();
        updateNotification(notificationData, false);
      }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
      // playOnLoad is set once, the first time STATE_READY arrives, and is not cleared here.
      // notifyReady is wrapped because webBridge may be null.
      if (state == Player.STATE_READY && !playOnLoad) {
        playOnLoad = true;
        try { webBridge.notifyReady(); } catch(Exception e) {}
      }

      // Unless the web layer is in front, buffering sets the button to play, meaning the stream is
      // not yet playing.
      if (state == Player.STATE_BUFFERING) {
        if (!inBackground && webBridge != null) {
          webBridge.executeScript("MediaEvents._exoPlayerBuffering();");
        } else {
          if (notificationData != null) {
            try { notificationData.put("playStatus", "play"); } catch(JSONException e) {}
            updateNotification(notificationData, false);
          }
        }
      }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
      // Starting to play sets the button to pause and asks for audio focus each time; stopping
      // sets the button to play.
      if (isPlaying) {
        if (!inBackground && webBridge != null) {
          webBridge.executeScript("MediaEvents._playing();");
        } else {
          if (notificationData != null) {
            try { notificationData.put("playStatus", "pause"); } catch(JSONException e) {}
            updateNotification(notificationData, false);
          }
        }

        requestAudioFocus();
      } else {
        // The script is sent only when the player reports paused. If playback stopped for another
        // reason while the web layer is in front, the notification is updated instead.
        if (!inBackground && webBridge != null && player.isPaused()) {
          webBridge.executeScript("MediaEvents._paused();");
        } else {
          if (notificationData != null) {
            try { notificationData.put("playStatus", "play"); } catch(JSONException e) {}
            updateNotification(notificationData, false);
          }
        }
      }
    }

    // The remaining callbacks are overridden to do nothing.
    @Override
    public void onShuffleModeEnabledChanged(boolean enabled) {}

    @Override
    public void onRepeatModeChanged(int value) {}

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {}

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {}
  };

  /**
   * Fetch latest song periodically while in background
   */
  public final void startSongCheck() {
    // Polling is set up only when hasRNO is "1". It resets the interval and the empty-reply count,
    // then fires first after one full interval.
    if (radioData != null && radioData.optString("hasRNO").equalsIgnoreCase("1")) {
      songCheckInterval = defaultSongCheckInterval;
      consecutiveEmptyTracks = 0;

      songCheckHandler = new Handler(Looper.getMainLooper());
      songCheckRunnable = new Runnable() {
        @Override
        public void run() {
          try {
            // Each run requests the track only while in the background and playing, but the
            // runnable keeps re-posting either way.
            if (inBackground && !isPaused()) {
              requestNowPlaying();
            }
            // The interval may change between runs
            songCheckHandler.postDelayed(this, songCheckInterval);
          } catch (Exception e) {}
        }
      };
      songCheckHandler.postDelayed(songCheckRunnable, songCheckInterval);
    }
  }

  /**
   * Fetch latest song logic and UI update
   * @param response
  */
  private void onTrackInfoReceived(String response) {
    try {
      // A reply counts as a track when field a is non-empty and not "0"; song and artist are
      // saved, and the text becomes s + " - " + a, e.g. "Song - Band". Anything else clears the
      // text and counts one more empty reply.
      JSONObject body = new JSONObject(response);
      if (!body.optString("a").equalsIgnoreCase("0") && body.optString("a").length() > 0) {
        radioData.put("song", body.optString("s"));
        radioData.put("artist", body.optString("a"));
        notificationData.put("text", body.optString("s") + " - " + body.optString("a"));
        consecutiveEmptyTracks = 0;
      } else {
        // Reset Song Text
        notificationData.put("text", "");
        consecutiveEmptyTracks++;
      }
      updateNotification(notificationData, false);

      // Slow down track polling after repeated empty responses and stop it after nine
      if (consecutiveEmptyTracks == 3) {
        // Exact counts change the rate: the 3rd empty reply in a row sets 120000 ms, the 6th
        // 240000 ms, and the 9th stops polling and resets the interval. Counts in between keep the
        // last rate, and a track resets the count to 0 without restoring the interval.
        songCheckInterval = 120000;
      } else if (consecutiveEmptyTracks == 6) {
        songCheckInterval = 240000;
      } else if (consecutiveEmptyTracks == 9) {
        songCheckInterval = defaultSongCheckInterval;
        if (songCheckHandler != null && songCheckRunnable != null) {
          songCheckHandler.removeCallbacks(songCheckRunnable);
          songCheckHandler = null;
        }
      }
    } catch(JSONException e) {}
  }

  /**
   * Play the radio returned by the API and update the notification
   * @param response
   */
  private void onRadioInfoReceived(String response) {
    // Handles the reply to playRadio. It picks the stream, fills radioData, backgroundState and
    // notificationData, plays, rebuilds the notification with a fresh logo, may report the choice,
    // and restarts now-playing polling.
    try {
      JSONObject body = new JSONObject(response);
      // use the 'shq' stream if alwaysHQStream is enabled
      String streamingURL="";
      // The HQ stream is used only when alwaysHQStream is 1 and shq is longer than 6 characters,
      // and the matching bitrate is stored. streamingurl always keeps the standard s URL.
      if (radioData.optInt("alwaysHQStream") == 1 && body.optString("shq").length() > 6) {
        streamingURL = body.optString("shq");
        radioData.put("bitrate", body.optInt("brHQ"));
      } else {
        streamingURL = body.optString("s");
        radioData.put("bitrate", body.optInt("br"));
      }

      radioData.put("streamingurl", body.optString("s"));
      radioData.put("streamingurlhq", body.optString("shq"));
      backgroundState.put("seconds", 0);
      // hasRNO gets the integer rno; startSongCheck later reads it back as a string and compares
      // it with "1".
      radioData.put("hasRNO", body.optInt("rno"));

      try {
        // Charges a fixed amount for starting a stream: 512 plus seven ticks at the usage timer's
        // rate. Example: bitrate 128 gives 128 / 8 * 1024 * 7 = 114688, plus 512, so 115200 is
        // added.
        int totalDataUsage = backgroundState.optInt("totalDataUsage") + 512 + (radioData.optInt("bitrate") / 8 * 1024 * 7);
        backgroundState.put("totalDataUsage", totalDataUsage);
      } catch (JSONException e) {}

      // Restarts the usage timer, whose first tick comes one second later.
      startUsageTimer();

      // The stream plays only when u is empty and the URL is longer than 6 characters, contains
      // http and does not contain .asf. Otherwise the player is stopped.
      if ( body.optString("u").trim().equalsIgnoreCase("") &&  streamingURL.length() > 6 && (streamingURL.indexOf("https") > -1 || streamingURL.indexOf("http") > -1) && streamingURL.indexOf(".asf") == -1) {
        playStream(streamingURL, null, true);
      } else {
        if (player != null) player.stop();
      }

      notificationData.put("title", body.optString("n"));
      notificationData.put("text", "");
      notificationData.put("playStatus", "play");
      notificationData.put("id", body.optString("i"));
      radioData.put("logoVersion", body.optString("lv"));

      backgroundState.put("savedradioid", body.optString("i"));
      backgroundState.put("savedradioname", body.optString("n"));

      // Pick the logo size
      if ( radioData.optString("logoSize").equalsIgnoreCase("4x") && body.optInt("sl4x") == 1 ) {
        // The 4x logo is used only when logoSize is 4x and sl4x is 1. The 2x logo is used when
        // logoSize is 2x or 4x and sl2x is 1, and 1x otherwise. The ?v= part later names the cache
        // file.
        notificationData.put("logo", radioData.optString("imagesServer") + body.optString("i") + "/s4x.png?v=" + radioData.optString("logoVersion") );
      } else if ( (   radioData.optString("logoSize").equalsIgnoreCase("2x") || radioData.optString("logoSize").equalsIgnoreCase("4x") ) && body.optInt("sl2x") == 1 ) {
        notificationData.put("logo", radioData.optString("imagesServer") + body.optString("i") + "/s2x.png?v=" + radioData.optString("logoVersion") );
      } else { // Default to 1x logos
        notificationData.put("logo", radioData.optString("imagesServer") + body.optString("i") + "/s1x.png?v=" + radioData.optString("logoVersion") );
      }

      // Passing true drops the cached logo, so the new radio's logo is looked up or downloaded.
      updateNotification(notificationData, true);

      // Stop the previous song check handler
      if (songCheckHandler != null && songCheckRunnable != null) {
        songCheckHandler.removeCallbacks(songCheckRunnable);
        songCheckHandler = null;
      }

      // The choice is reported only when hlSync is non-empty; syncRadio is appended as is after
      // the URL-encoded name.
      if (radioData.optString("hlSync").length() > 0) {
        // Report the selected radio to the API
        String RadioInteractionUrl = radioData.optString("apiEntrance");
        String profileName = "v="+radioData.optString("apiVersion")+"&o="+radioData.optString("currentOS");
        String advActions = "&a=SRU";
        String radioId = "&id="+body.optString("i");
        String radioName = "&name="+urlEncode(body.optString("n"));
        String androidAuto = radioData.optString("syncRadio");
        String spec = profileName+advActions+radioId+radioName+androidAuto;
        new HttpClient().execute(new HttpRequest("POST", RadioInteractionUrl, spec, radioData.optString("userAgent"), radioData.optString("hlRadio")), response2 -> onResponse(response2));
      }

      // This poll starts when rno parses as an integer and fires first after one second. Unlike
      // startSongCheck, it requests every time without checking the background or pause state.
      if (isNumeric(body.optString("rno"))) {
        songCheckInterval = defaultSongCheckInterval;
        consecutiveEmptyTracks = 0;
        songCheckHandler = new Handler(Looper.getMainLooper());
        songCheckRunnable = new Runnable() {
          @Override
          public void run() {
            try {
              requestNowPlaying();
              songCheckHandler.postDelayed(this, songCheckInterval);
            } catch (Exception e) {}
          }
        };
        songCheckHandler.postDelayed(songCheckRunnable, 1000);
      }

    } catch(JSONException e) {}
  }

  /**
   * Request the currently playing track
   */
  public final void requestNowPlaying() {
    // GET with action RNO for currentRadioId, answered in onTrackInfoReceived. Needs radioData to
    // be set.
    String url = radioData.optString("apiEntrance") + "?v=" + radioData.optString("apiVersion") + "&o=" + radioData.optString("currentOS") + "&a=RNO&idradio=" + radioData.optString("currentRadioId") + "&art=false&artSize=1x";
    new HttpClient().execute(new HttpRequest("GET", url, "", radioData.optString("userAgent"), radioData.optString("hlRNO")), response -> onTrackInfoReceived(response));
  }

  /**
   * Request the radio with the given id from the API and play it
   * @param id
   */
  public final void playRadio(String id) {
    try {
      // currentRadioId is stored before the request, so now-playing requests and error reports use
      // the new id before the reply arrives.
      radioData.put("currentRadioId", id);
    } catch(JSONException e) {}

    String RadioInteractionUrl = radioData.optString("apiEntrance") + "?v=" + radioData.optString("apiVersion") + "&o=" + radioData.optString("currentOS");
    String advActions = "&a=R";
    String radioId = "&id=" + id;
    String demoMode = "&demoMode=" + 0;
    // Example: <apiEntrance>?v=<apiVersion>&o=<currentOS>&a=R&id=<id>&demoMode=0.
    String spec = RadioInteractionUrl+advActions+radioId+demoMode;

    String userAgent = radioData.optString("userAgent");
    String hlRadio = radioData.optString("hlRadio");

    if ( !spec.equals("") ) {
      new HttpClient().execute(new HttpRequest("GET", spec, "", userAgent, hlRadio), response -> onRadioInfoReceived(response));
    }
  }

  /**
   * Promote the service to the foreground and acquire the wake lock
   */
  public final void startForegroundNotification() {
    // Unlike startForegroundPlayback, this runs even when already foregrounded. startForeground is
    // called only on M and up, with the media playback type on Q and up. A null notificationData
    // gets the default notification, which also fills it in.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (notificationData != null) {
          startForeground(1, buildNotification(notificationData), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
          startForeground(1, buildDefaultNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
      } else {
        if (notificationData != null) {
          startForeground(1, buildNotification(notificationData));
        } else {
          startForeground(1, buildDefaultNotification());
        }
      }
    }

    foregrounded = true;

    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // A lock still held from an earlier start is released before it is replaced.
    if (wakeLock != null) wakeLock.release();
    // Both foreground start methods use this tag. The lock is taken with no timeout and held until
    // a release path runs.
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melsabex:wakelock");
    wakeLock.acquire();
  }

  /**
   * Releases the foreground notification and wake locks
   */
  public final void stopForegroundNotification() {
    // Passing true removes the notification along with the foreground state; cancel(1) also
    // removes it when the service was not in the foreground.
    stopForeground(true);
    foregrounded = false;

    // Cancel notification
    getNotificationManager().cancel(1);

    // Release the wake lock
    if (wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
    }
  }

  /**
   * Build a minimal placeholder notification
   * @return built notification
   */
  public final Notification buildDefaultNotification() {
    JSONObject data = new JSONObject();
    try {
      // The literal uses unquoted keys, which org.json accepts. It becomes notificationData, so
      // later builds start from these values: playStatus pause (shown as playing), not hidden,
      // color 6ea2e8.
      data = new JSONObject("{ title: \"Mini Radio Player\", mode: \"\", text: \"\", color: \"6ea2e8\", hidden: false, playStatus: \"pause\", id: 0 }");
    } catch(JSONException e) {}
    notificationData = data;
    return buildNotification(data);
  }

  /**
   * Builds the player notification
   * @param notificationOptions JSON of the current radio.
   * @return built notification
   */
  public final Notification buildNotification(JSONObject notificationOptions) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is created only when missing, so its importance comes from the hidden flag of
      // that first build, and later builds cannot change it. A missing hidden reads as true, which
      // gives IMPORTANCE_NONE.
      boolean isHidden = notificationOptions.optBoolean("hidden", true);
      int importance = isHidden ? NotificationManager.IMPORTANCE_NONE : NotificationManager.IMPORTANCE_LOW;

      if (getNotificationManager().getNotificationChannel(notificationChannelId) == null) {
        NotificationChannel channel = new NotificationChannel(notificationChannelId, "Player Notification", importance);
        channel.setDescription("Lets you control media outside of the app. If you hide this notification, audio playback may stop at any time.");

        // Lights
        channel.enableLights(false);

        // Vibrations
        channel.enableVibration(false);
        channel.setShowBadge(false);
        getNotificationManager().createNotificationChannel(channel);
      }

      // Remove previous foreground/background notification channels
      if (getNotificationManager().getNotificationChannel("mrp-background-mode-id") != null)
        getNotificationManager().deleteNotificationChannel("mrp-background-mode-id");
      if (getNotificationManager().getNotificationChannel("mrp-background-mode") != null)
        getNotificationManager().deleteNotificationChannel("mrp-background-mode");
    }

    // Get notification text and title
    String notificationTitle = notificationOptions.optString("title", "");
    String notificationText = notificationOptions.optString("text", "");
    String packageName = getPackageName();
    // Launch intent of this app. When it is null, the tap and dismiss intents are not set.
    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);

    Intent pause = new Intent(this, ForegroundService.class);
    pause.setAction("playPause");
    PendingIntent pausePendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // All service pending intents use request code 0; they stay distinct because their actions
      // differ.
      pausePendingIntent = PendingIntent.getService(this, 0, pause, PendingIntent.FLAG_IMMUTABLE);
    } else {
      pausePendingIntent = PendingIntent.getService(this, 0, pause, 0);
    }

    Intent previousRadio = new Intent(this, ForegroundService.class);
    previousRadio.setAction("previousRadio");
    PendingIntent previousRadioPendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      previousRadioPendingIntent = PendingIntent.getService(this, 0, previousRadio, PendingIntent.FLAG_IMMUTABLE);
    } else {
      previousRadioPendingIntent = PendingIntent.getService(this, 0, previousRadio, 0);
    }

    Intent nextRadio = new Intent(this, ForegroundService.class);
    nextRadio.setAction("nextRadio");
    PendingIntent nextRadioPendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      nextRadioPendingIntent = PendingIntent.getService(this, 0, nextRadio, PendingIntent.FLAG_IMMUTABLE);
    } else {
      nextRadioPendingIntent = PendingIntent.getService(this, 0, nextRadio, 0);
    }

    Intent stopApp = new Intent(this, ForegroundService.class);
    stopApp.setAction("stopApp");
    PendingIntent stopAppPendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      stopAppPendingIntent = PendingIntent.getService(this, 0, stopApp, PendingIntent.FLAG_IMMUTABLE);
    } else {
      stopAppPendingIntent = PendingIntent.getService(this, 0, stopApp, 0);
    }

    // A showRadioLogos of 0 turns logos off. A missing key also reads as 0, so logos are on only
    // when radioData is null or the key is non-zero.
    if (radioData != null && radioData.optInt("showRadioLogos") == 0) {
      showLogos = false;
    } else {
      showLogos = true;
    }

    if (showLogos) {
      // Clear the cached logo file of the previous notification id
      if (!logoCached && logoLoader != null && !notificationOptions.optString("logo", "").isEmpty()) {
        // Runs only while an earlier download is still set in logoLoader. The file name uses
        // currentNotificationId, still the previous build's id here, with the version taken from
        // the new logo URL.
        try {
          int versionIndex = notificationOptions.optString("logo").indexOf("?v=");
          String logoVersion = notificationOptions.optString("logo").substring(versionIndex + 3);
          String squareLogosDir = getCacheDir() + "/SquareLogos/";
          String filename = currentNotificationId + "-" + "v" + logoVersion + "-s" + ".png";
          File file = new File(squareLogosDir, filename);
          if (file.exists())
            file.delete();
        } catch(Exception e) { e.printStackTrace(); }
      }

      // Generate large app logo
      if (!logoCached && !notificationOptions.optString("logo").isEmpty()) {
        // The cache name is <id>-v<version>-s.png in SquareLogos under the cache folder, where the
        // version is everything after ?v=. Example: a logo ending s1x.png?v=7 with id 42 gives
        // 42-v7-s.png.
        int versionIndex = notificationOptions.optString("logo").indexOf("?v=");
        String logoVersion = notificationOptions.optString("logo").substring(versionIndex + 3);

        // Check if the logo was previously cached
        try {
          String squareLogosDir = getCacheDir() + "/SquareLogos/";
          String filename = notificationOptions.optString("id") + "-" + "v" + logoVersion + "-s" + ".png";
          File file = new File(squareLogosDir, filename);

          // A cache hit decodes the bitmap once and sets logoCached, so later builds skip the
          // lookup until updateNotification asks for a new logo.
          if (file.exists()) {
            logoCached = true;

            // Read the logo from cache
            String localPath = getCacheDir() + "/SquareLogos/" + notificationOptions.optString("id") + "-" + "v" + logoVersion + "-s" + ".png";
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            logoBitmap = BitmapFactory.decodeFile(localPath, options);
          } else {
            // On a miss, logoBitmap stays as it was, null after a new-logo update. onLogoDecoded
            // rebuilds the notification when a bitmap arrives, and that build looks up the cache
            // file again.
            if (logoLoader != null) {
              ForegroundService.logoPending = true;
            }

            // Download the logo and update the notification when it arrives
            loadLogo(notificationOptions.optString("logo"), notificationOptions.optString("id"));
          }

        } catch(Exception e) { e.printStackTrace(); }
      }
    }

    // Recorded after the logo steps, so the delete step above always sees the previous id.
    currentNotificationId = notificationOptions.optString("id", "");

    // Create the MediaSession if it doesn't exist
    if (mediaSession == null) {
      // Recreates the session if releaseResources has nulled it.
      createMediaSession(this);
    }

    // Each icon falls back to the icon resource when its own name is missing.
    int mrpPlayIconId = getResourceId("mrp_play", "mipmap");
    int mrpPauseIconId = getResourceId("mrp_pause", "mipmap");
    int mrpStopIconId = getResourceId("mrp_stop", "mipmap");
    int mrpPrevIconId = getResourceId("mrp_prev", "mipmap");
    int mrpSkipIconId = getResourceId("mrp_skip", "mipmap");
    int mrpCloseIconId = getResourceId("mrp_close", "mipmap");

    Notification.Action previousAction = new Notification.Action.Builder(mrpPrevIconId, "Previous", previousRadioPendingIntent).build();
    // Play is the default action; it is replaced below when playStatus is pause.
    Notification.Action playPauseAction = new Notification.Action.Builder(mrpPlayIconId, "Play", pausePendingIntent).build();

    // Set handler pause and play
    if (notificationOptions.optString("playStatus","play") != "") {
      // A missing playStatus counts as play. A non-empty value other than play or pause leaves
      // playbackState unchanged and shows Play.
      if (notificationOptions.optString("playStatus","play").equals("pause")) {
        // In playStatus, "pause" names the button to show, so it means the stream is playing. The
        // player listener writes "pause" when playback starts and "play" when it stops.
        this.playbackState = PlaybackState.STATE_PLAYING;

        // in case pausemode is set to stop play instead of pause
        if (radioData != null && radioData.optInt("pauseMode",2) == 1) {
          // With pauseMode 1 the button shows Stop, matching pausePlayback, which stops the stream
          // in that mode.
          playPauseAction = new Notification.Action.Builder(mrpStopIconId, "Stop", pausePendingIntent).build();
        } else {
          playPauseAction = new Notification.Action.Builder(mrpPauseIconId, "Pause", pausePendingIntent).build();
        }
      } else if (notificationOptions.optString("playStatus","play").equals("play")) {
        this.playbackState = PlaybackState.STATE_PAUSED;
        playPauseAction = new Notification.Action.Builder(mrpPlayIconId, "Play", pausePendingIntent).build();
      }
    } else {
      this.playbackState = PlaybackState.STATE_PLAYING;
    }

    Notification.Action nextAction = new Notification.Action.Builder(mrpSkipIconId, "Next", nextRadioPendingIntent).build();
    Notification.Action exitAction = new Notification.Action.Builder(mrpCloseIconId, "Stop", stopAppPendingIntent).build();

    // The compact view shows actions 0, 1 and 2 (previous, play/pause and next); the close action
    // appears only in the expanded view.
    Notification.Builder builder = new Notification.Builder(this)
    .setVisibility(Notification.VISIBILITY_PUBLIC)
    .setContentTitle(notificationTitle)
    .setContentText(notificationText)
    .setOngoing(true)
    .addAction(previousAction) // Previous
    .addAction(playPauseAction) // Play/Pause
    .addAction(nextAction) // Next
    .addAction(exitAction) // Stop
    .setStyle(new Notification.MediaStyle()
    .setShowActionsInCompactView(0, 1, 2)
    .setMediaSession(mediaSession.getSessionToken()));

    builder.setSmallIcon(getSmallIconResId(notificationOptions));
    builder.setCategory(Notification.CATEGORY_TRANSPORT);
    builder.setShowWhen(false);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Show the notification immediately
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    // Set notification logo
    if (showLogos && !notificationOptions.optString("logo").isEmpty()) {
      // The session metadata uses the title as artist and the text as title. logoBitmap may be
      // null while the logo is still loading.
      if (mediaSession != null) {
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
          .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, logoBitmap)
          .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, logoBitmap)
          .putString(MediaMetadata.METADATA_KEY_ARTIST, notificationTitle)
          .putString(MediaMetadata.METADATA_KEY_TITLE, notificationText);
        mediaSession.setMetadata(metadataBuilder.build());
      }
      builder.setLargeIcon(logoBitmap);
    } else {
      // Set largeIcon
      Bitmap icon = BitmapFactory.decodeResource(this.getResources(), getResourceId("notification_logo", "mipmap"));
      // Without logos, the app's notification_logo mipmap, or the icon fallback, is decoded and
      // used for both the session and the large icon.
      if (mediaSession != null) {
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
          .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, icon)
          .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, icon)
          .putString(MediaMetadata.METADATA_KEY_ARTIST, notificationTitle)
          .putString(MediaMetadata.METADATA_KEY_TITLE, notificationText);
        mediaSession.setMetadata(metadataBuilder.build());
      }
      builder.setLargeIcon(icon);
    }

    // The options passed in become the current notificationData, so later updates can reuse them.
    this.notificationData = notificationOptions;

    // Channels on Android O and up, priorities on older versions
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setChannelId(notificationChannelId);
    } else {
      // Before O there are no channels: priority is LOW, lowered to MIN when hidden is true or
      // missing.
      builder.setPriority(Notification.PRIORITY_LOW);
      if (notificationOptions.optBoolean("hidden", true)) {
        builder.setPriority(Notification.PRIORITY_MIN);
      }
    }

    // A missing color leaves the builder's default.
    applyNotificationColor(builder, notificationOptions);

    // Open the app on tap and stop the service on dismiss
    if (intent != null) {
      // A tap brings back the launch activity with SINGLE_TOP and CLEAR_TOP. Dismissing the
      // notification sends stopApp, which destroys the service.
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      Intent notificationIntent = new Intent(this, ForegroundService.class);
      notificationIntent.setAction("stopApp");

      PendingIntent pendingIntentMainActivity;
      PendingIntent pendingIntentStopService;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        pendingIntentMainActivity = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        pendingIntentStopService = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
      } else {
        // Before S, these pending intents use FLAG_UPDATE_CURRENT instead of FLAG_IMMUTABLE.
        pendingIntentMainActivity = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntentStopService = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      }
      builder.setContentIntent(pendingIntentMainActivity);
      builder.setDeleteIntent(pendingIntentStopService);
    }

    // Pushes the playbackState chosen above to the session, which was ensured earlier in this
    // method.
    updatePlaybackState();

    // A paused player makes the notification dismissible, and dismissing it stops the service
    // through the delete intent.
    if (player != null && player.isPaused()) {
      builder.setOngoing(false);
    }

    return builder.build();
  }

  /**
   * Show the notification in the notification bar
   * @param data JSON object of the new radio
   */
  public void updateNotification(JSONObject data, boolean obtainNewLogo) {
    // Passing true clears the cache flag and bitmap, so the build looks up or downloads the logo
    // for the new id. Posting under id 1, the id given to startForeground, replaces the foreground
    // notification.
    if (obtainNewLogo) {
      logoCached = false;
      logoBitmap = null;
    }
    Notification notification = buildNotification(data);
    getNotificationManager().notify(1, notification);
  }

  /**
   * Toggle between play and pause
   */
  public void togglePlayPause() {
    // Before resuming, the service moves to the foreground; before pausing, it gives the
    // foreground up; then the player flips. A released player makes this do nothing.
    if (player != null) {
      if (player.isPaused()) {
        startForegroundPlayback(true);
      } else {
        releaseForeground();
      }
      player.togglePlayPause();
    }
  }

  /**
   * Pause the player
   */
  public final void pausePlayback() {
    if (player != null) {
      // pauseMode 1 turns pause into a full stop through stopPlayback; otherwise the foreground is
      // released and the player pauses. A missing pauseMode counts as 2.
      if (radioData != null && radioData.optInt("pauseMode",2) == 1) {
        stopPlayback();
      } else {
        releaseForeground();
        player.pause();
      }
    }
  }

  /**
   * Resume playback when pausing or stopping
   */
  public final void resumePlayback() {
    if (player != null) {
      // In stop mode, the current stream URL is loaded again with forceStream true, which also
      // restarts polling. Otherwise the service moves to the foreground with timers and the player
      // resumes.
      if (radioData != null && radioData.optInt("pauseMode",2) == 1) {
        playStream(currentStreamUrl, null, true);
      } else {
        startForegroundPlayback(true);
        player.play();
      }
    }
  }

  /**
   * Stop the player
   */
  public void stopPlayback() {
    // The foreground is released even when the player is null.
    releaseForeground();
    if (player != null) {
      player.stop();
    }
  }

  /**
   * Skip to previous, or next radio
   * @param direction
   */
  public final void skipRadio(int direction) {
    try {
      // The running poll is cancelled first; playRadio's reply starts a new one when the radio
      // supports it.
      if (songCheckHandler != null && songCheckRunnable != null) {
        songCheckHandler.removeCallbacks(songCheckRunnable);
        songCheckHandler = null;
      }

      if (radioData != null) {
        String currentRadioId = radioData.optString("currentRadioId");
        // listIndex must point at the entry whose id equals currentRadioId, or nothing plays.
        // Example: listIndex 2 with direction 1 plays entry 3 and stores 3. Stepping past either
        // end makes getJSONObject throw, and the catch swallows it, so nothing happens.
        int currentIndex = radioData.optInt("listIndex");
        JSONArray radios = radioData.getJSONArray("radios");
        String nextId = "0";
        if (radios.getJSONObject(currentIndex).get("id").toString().equalsIgnoreCase(currentRadioId)) {

          JSONObject nextRadio = null;
          if (direction == 0) { // previous
            nextRadio = radios.getJSONObject(currentIndex-1);
          } else if (direction == 1) { // next
            nextRadio = radios.getJSONObject(currentIndex+1);
          } else {
            // Any other direction plays the same entry again without changing listIndex.
            nextRadio = radios.getJSONObject(currentIndex);
          }

          if (nextRadio != null) {
            nextId = nextRadio.optString("id");

            // update listIndex for this radio
            if (direction == 0) {
              radioData.put("listIndex", currentIndex-1);
            } else if (direction == 1) {
              radioData.put("listIndex", currentIndex+1);
            }
          }
        }

        if (nextId != "0") playRadio(nextId);
      }
    } catch(JSONException e) {}
  }

  /**
   * Release the wake lock and the foreground state
   */
  public final void releaseForeground() {
    // Does nothing unless foregrounded. removeCallbacksAndMessages(null) drops every pending post
    // on the song and usage handlers, which stops both loops but keeps the handler objects.
    if (foregrounded) {
      // Release wakelock
      wakeLock.release();
      wakeLock = null;

      if (songCheckHandler != null) {
        songCheckHandler.removeCallbacksAndMessages(null);
      }
      if (usageHandler != null) {
        usageHandler.removeCallbacksAndMessages(null);
      }

      // Remove the service from the foreground without removing the notification
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        // stopForeground(false) keeps the notification. It is called only from M up to S, so on S
        // and up the service is not taken out of the foreground, though foregrounded is still
        // cleared.
        stopForeground(false);
      }

      foregrounded = false;
    }
  }

  /**
   * Promote the service to the foreground and optionally start the timers
   * @param startTimers whether to start the song check and usage timers
   */
  public final void startForegroundPlayback(boolean startTimers) {
    // Guarded by foregrounded, so repeated calls during playback do nothing. wakeLock is null
    // whenever foregrounded is false, since every path that clears the flag also releases the
    // lock.
    if (!foregrounded) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          if (notificationData != null) {
            startForeground(1, buildNotification(notificationData), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
          } else {
            startForeground(1, buildDefaultNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
          }
        } else {
          if (notificationData != null) {
            startForeground(1, buildNotification(notificationData));
          } else {
            startForeground(1, buildDefaultNotification());
          }
        }
      }

      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melsabex:wakelock");
      wakeLock.acquire();

      // With startTimers true, polling starts only if hasRNO is "1", and the usage timer restarts.
      // playStream passes false and restarts polling itself.
      if (startTimers) {
        startSongCheck();
        startUsageTimer();
      }

      foregrounded = true;
    }
  }

  /**
   * Count played seconds and data usage every second
   */
  public final void startUsageTimer() {
    // Stop usage handler
    if (usageHandler != null && usageRunnable != null) {
      usageHandler.removeCallbacks(usageRunnable);
      usageHandler = null;
    }

    // Restarting replaces the old loop, so only one counter runs.
    usageHandler = new Handler(Looper.getMainLooper());
    usageRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          try {
            if (!isPaused()) {
              // Each second while playing adds 1 to seconds and bitrate / 8 * 1024 to
              // totalDataUsage, dividing first. Example: bitrate 128 adds 16384 per second, and
              // bitrate 100 adds 12 * 1024 = 12288.
              int seconds = backgroundState.optInt("seconds") + 1;
              backgroundState.put("seconds", seconds);
              int totalDataUsage = backgroundState.optInt("totalDataUsage") + (radioData.optInt("bitrate") / 8 * 1024);
              backgroundState.put("totalDataUsage", totalDataUsage);
            }
          } catch(JSONException e) {}

          // The runnable keeps re-posting while paused, so counting goes on once playback resumes.
          usageHandler.postDelayed(this, 1000);
        } catch (Exception e) {}
      }
    };
    usageHandler.postDelayed(usageRunnable, 1000);
  }

  /**
   * Start the MediaSession instance
   * @param context who calls this method
   */
  public final void createMediaSession(Context context) {
    // The browser token is set only from the first session. A session created later by
    // buildNotification gets the same callback and flags but is not the one handed to browser
    // clients.
    mediaSession = new MediaSession(context, ForegroundService.class.getSimpleName());

    if (getSessionToken() == null) {
      setSessionToken(mediaSession.getSessionToken());
    }

    mediaSession.setCallback(new MediaSession.Callback() {
      @Override
      public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        try {
          String intentAction = mediaButtonEvent.getAction();
          if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            final KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down is handled, so each press acts once. This always returns true, so keys
            // not matched here get no default handling.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
              if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                resumePlayback();
              } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                pausePlayback();
              } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                // A headset's single button acts as the play or the pause key.
                if (isPaused()) {
                  resumePlayback();
                } else {
                  pausePlayback();
                }
              } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                // Previous and next follow the same rule as the notification buttons: the web
                // layer gets the script while in front, otherwise the service skips by itself.
                if (!inBackground && webBridge != null) {
                  webBridge.executeScript("MRP._skipRadioForwardGesture(true);");
                } else {
                  skipRadio(0);
                }
              } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                if (!inBackground && webBridge != null) {
                  webBridge.executeScript("MRP._skipRadioBackwardGesture(true);");
                } else {
                  skipRadio(1);
                }
              }
            }
          }
        } catch (Exception e) {}
        return true;
      }

      /**
       * When you press a radio item in AA
       * @param mediaId
       * @param extras
       */
      @Override
      public void onPlayFromMediaId(String mediaId, Bundle extras) {
          // Id "0" is the placeholder listed when there is no radio data, and it plays a fixed
          // blank clip. Any other id is requested from the API.
          if (mediaId.equals("0")) {
            playStream("https://www.streamhost.example/assets/audio/blank.mp3", null, true);
          } else {
            playRadio(mediaId);
          }
      }

      /**
       * Next button on a radio
       */
      @Override
      public void onSkipToNext() {
        try {
          if (!inBackground && webBridge != null) {
            webBridge.executeScript("MRP._skipRadioBackwardGesture(true);");
          } else {
            skipRadio(1);
          }
        } catch (Exception e) {}
      }

      /**
       * Previous button on a radio
       */
      @Override
      public void onSkipToPrevious() {
        try {
          if (!inBackground && webBridge != null) {
            webBridge.executeScript("MRP._skipRadioForwardGesture(true);");
          } else {
            skipRadio(0);
          }
        } catch (Exception e) {}
      }

      @Override
      public void onPause() {
        try { pausePlayback(); } catch (Exception e) {}
      }

      @Override
      public void onPlay() {
        try { resumePlayback(); } catch (Exception e) {}
      }

      @Override
      public void onStop() {
        try { stopPlayback(); } catch (Exception e) {}
      }
    });

    // These flags ask for media buttons and transport controls, and activating the session lets it
    // receive them.
    mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setActive(true);
  }

  /**
   * Update play state of the MediaSession instance
   */
  public final void updatePlaybackState() {
    PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
      .setActions(getAvailableActions());

    // Position is reported as unknown with speed 1; the actions come from getAvailableActions for
    // the same playbackState.
    stateBuilder.setState(playbackState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
    mediaSession.setPlaybackState(stateBuilder.build());
  }

  /**
   * Actions available for the current playback state
   */
  public final long getAvailableActions() {
    // The base actions are play/pause, play from media id and play from search. With a session,
    // playing adds pause and any other state adds play, and both skips are always added.
    if (mediaSession == null) return PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH;
    long actions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH;
    if (playbackState == PlaybackState.STATE_PLAYING) {
      actions |= PlaybackState.ACTION_PAUSE;
    } else {
      actions |= PlaybackState.ACTION_PLAY;
    }
    actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
    actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
    return actions;
  }

  /**
   * Return the resource ID of a named resource, falling back to "icon"
   * @param name name of the resource
   * @param type resource type
   * @return
   */
  public final int getResourceId(String name, String type) {
    Resources resources = this.getResources();
    String packageName = this.getPackageName();
    // getIdentifier returns 0 for a missing name; the fallback to icon of the same type can also
    // return 0.
    int imageResId = resources.getIdentifier(name, type, packageName);

    if (imageResId == 0) { // not found
      return resources.getIdentifier("icon", type, packageName);
    } else {
      return imageResId;
    }
  }

  /**
   * Return the small notification icon
   * @param data current radio
   * @return
   */
  public final int getSmallIconResId(JSONObject data) {
    // The notification key names the icon, defaulting to notification. Mipmap is tried first with
    // the icon fallback, then drawable with the same fallback.
    String notificationLogo = data.optString("notification", "notification");

    int imageResId = getResourceId(notificationLogo, "mipmap");
    if (imageResId == 0) { // not found
      imageResId = getResourceId(notificationLogo, "drawable");
    }
    return imageResId;
  }

  /**
   * Apply the data profile settings for a new network type
   * @param newProfile string with network profile
   */
  public void onNetworkChanged(String newProfile) {
    boolean forceStream = false;
    if (this.radioData != null) {
      // forceStream is passed as true only when something is playing.
      if (!this.isPaused()) forceStream = true;

      try {
        if ("5g".equals(newProfile)) {
          // Keys with dots are plain top-level keys of radioData, not nested paths. A
          // neverHQMobileData of 1 switches back to the standard URL and 0 switches to HQ, only
          // when alwaysHQStream is 1, the HQ URL is over 6 characters and the target is not
          // already current. A missing flag reads as 0 and picks HQ.
          if (radioData.optInt("dataProfileSettings.NR.neverHQMobileData") == 1 && radioData.optInt("alwaysHQStream") == 1 && radioData.optString("streamingurlhq").length() > 6 && !radioData.optString("streamingurl").equalsIgnoreCase(this.currentStreamUrl)) {
            this.playStream(radioData.optString("streamingurl"), null, forceStream);
          } else if (radioData.optInt("dataProfileSettings.NR.neverHQMobileData") == 0 && radioData.optInt("alwaysHQStream") == 1 && radioData.optString("streamingurlhq").length() > 6 && !radioData.optString("streamingurlhq").equalsIgnoreCase(this.currentStreamUrl)) {
            this.playStream(radioData.optString("streamingurlhq"), null, forceStream);
          }

          // pauseMode is overwritten only by a profile value of 1 or 2; any other value keeps the
          // current mode.
          if (radioData.optInt("dataProfileSettings.NR.pauseMode") == 1 && radioData.optInt("pauseMode") != 1) {
            this.radioData.put("pauseMode", 1);
          } else if (radioData.optInt("dataProfileSettings.NR.pauseMode") == 2 && radioData.optInt("pauseMode") != 2) {
            this.radioData.put("pauseMode", 2);
          }

          // The 5g profile leaves showLogos and showRadioLogos unchanged, unlike the other
          // profiles.
          this.updateNotification(this.notificationData, false);
        } else if ("4g".equals(newProfile)) {
          // Handle UI logo update
          if ( radioData.optInt("dataProfileSettings.LTE.showRadioLogos") == 0 ) {
            this.showLogos = false;
          } else {
            this.showLogos = true;
          }
          // Kept in the state too, since every notification build resets showLogos from it.
          this.radioData.put("showRadioLogos", this.showLogos ? 1 : 0);

          if (radioData.optInt("dataProfileSettings.LTE.neverHQMobileData") == 1 && radioData.optInt("alwaysHQStream") == 1 && radioData.optString("streamingurlhq").length() > 6 && !radioData.optString("streamingurl").equalsIgnoreCase(this.currentStreamUrl)) {
            this.playStream(radioData.optString("streamingurl"), null, forceStream);
          } else if (radioData.optInt("dataProfileSettings.LTE.neverHQMobileData") == 0 && radioData.optInt("alwaysHQStream") == 1 && radioData.optString("streamingurlhq").length() > 6 && !radioData.optString("streamingurlhq").equalsIgnoreCase(this.currentStreamUrl)) {
            this.playStream(radioData.optString("streamingurlhq"), null, forceStream);
          }

          if (radioData.optInt("dataProfileSettings.LTE.pauseMode") == 1 && radioData.optInt("pauseMode") != 1) {
            this.radioData.put("pauseMode", 1);
          } else if (radioData.optInt("dataProfileSettings.LTE.pauseMode") == 2 && radioData.optInt("pauseMode") != 2) {
            this.radioData.put("pauseMode", 2);
          }

          this.updateNotification(this.notificationData, false);
        } else if ("3g".equals(newProfile)) {
          // Handle UI logo update
          if ( radioData.optInt("dataProfileSettings.HSPA.showRadioLogos") == 0 ) {
            this.showLogos = false;
          } else {
            this.showLogos = true;
          }
          this.radioData.put("showRadioLogos", this.showLogos ? 1 : 0);

          if (radioData.optInt("dataProfileSettings.HSPA.neverHQMobileData") == 1 && radioData.optInt("alwaysHQStream") == 1 && radioData.optString("streamingurlhq").length() > 6 && !radioData.optString("streamingurl").equalsIgnoreCase(this.currentStreamUrl)) {
            this.playStream(radioData.optString("streamingurl"), null, forceStream);
          } else if (radioData.optInt("dataProfileSettings.HSPA.neverHQMobileData") == 0 && radioData.optInt("alwaysHQStream") == 1 && radioData.optString("streamingurlhq").length() > 6 && !radioData.optString("streamingurlhq").equalsIgnoreCase(this.currentStreamUrl)) {
            this.playStream(radioData.optString("streamingurlhq"), null, forceStream);
          }

          if (radioData.optInt("dataProfileSettings.HSPA.pauseMode") == 1 && radioData.optInt("pauseMode") != 1) {
            this.radioData.put("pauseMode", 1);
          } else if (radioData.optInt("dataProfileSettings.HSPA.pauseMode") == 2 && radioData.optInt("pauseMode") != 2) {
            this.radioData.put("pauseMode", 2);
          }

          this.updateNotification(this.notificationData, false);
        } else if ("2g".equals(newProfile)) {
          // Handle UI logo update
          if ( radioData.optInt("dataProfileSettings.EDGE.showRadioLogos") == 0 ) {
            this.showLogos = false;
          } else {
            this.showLogos = true;
          }
          this.radioData.put("showRadioLogos", this.showLogos ? 1 : 0);

          if (radioData.optInt("dataProfileSettings.EDGE.neverHQMobileData") == 1 && radioData.optInt("alwaysHQStream") == 1 && radioData.optString("streamingurlhq").length() > 6 && !radioData.optString("streamingurl").equalsIgnoreCase(this.currentStreamUrl)) {
            this.playStream(radioData.optString("streamingurl"), null, forceStream);
          } else if (radioData.optInt("dataProfileSettings.EDGE.neverHQMobileData") == 0 && radioData.optInt("alwaysHQStream") == 1 && radioData.optString("streamingurlhq").length() > 6 && !radioData.optString("streamingurlhq").equalsIgnoreCase(this.currentStreamUrl)) {
            this.playStream(radioData.optString("streamingurlhq"), null, forceStream);
          }

          if (radioData.optInt("dataProfileSettings.EDGE.pauseMode") == 1 && radioData.optInt("pauseMode") != 1) {
            this.radioData.put("pauseMode", 1);
          } else if (radioData.optInt("dataProfileSettings.EDGE.pauseMode") == 2 && radioData.optInt("pauseMode") != 2) {
            this.radioData.put("pauseMode", 2);
          }

          this.updateNotification(this.notificationData, false);
        } else if ("wifi".equals(newProfile) || "eth".equals(newProfile) || "ethernet".equals(newProfile)) {
          // Handle UI logo update
          if ( radioData.optInt("dataProfileSettings.local.showRadioLogos") == 0 ) {
            this.showLogos = false;
          } else {
            this.showLogos = true;
          }
          this.radioData.put("showRadioLogos", this.showLogos ? 1 : 0);

          // Wifi and the two ethernet names use the local settings; a profile string not matched
          // by any branch changes nothing.
          if (radioData.optInt("dataProfileSettings.local.neverHQMobileData") == 1 && radioData.optInt("alwaysHQStream") == 1 && radioData.optString("streamingurlhq").length() > 6 && !radioData.optString("streamingurl").equalsIgnoreCase(this.currentStreamUrl)) {
            this.playStream(radioData.optString("streamingurl"), null, forceStream);
          } else if (radioData.optInt("dataProfileSettings.local.neverHQMobileData") == 0 && radioData.optInt("alwaysHQStream") == 1 && radioData.optString("streamingurlhq").length() > 6 && !radioData.optString("streamingurlhq").equalsIgnoreCase(this.currentStreamUrl)) {
            this.playStream(radioData.optString("streamingurlhq"), null, forceStream);
          }

          if (radioData.optInt("dataProfileSettings.local.pauseMode") == 1 && radioData.optInt("pauseMode") != 1) {
            this.radioData.put("pauseMode", 1);
          } else if (radioData.optInt("dataProfileSettings.local.pauseMode") == 2 && radioData.optInt("pauseMode") != 2) {
            this.radioData.put("pauseMode", 2);
          }

          this.updateNotification(this.notificationData, false);
        }
      } catch(JSONException e) {}
    }

  }

  /**
   * Download the radio logo
   * @param logoURL
   * @param currentNotificationId
   */
  public final void loadLogo(final String logoURL, final String currentNotificationId) {
    // Each call puts a new client in logoLoader. The currentNotificationId parameter hides the
    // field of the same name, so the field is not changed here.
    logoLoader = new HttpClient();
    logoLoader.execute(new LogoRequest(logoURL, currentNotificationId, ForegroundService.this), bitmap -> onLogoDecoded(bitmap));
  }

  /**
   * When the logo is decoded, update the current notification
   * @param bitmap
   */
  private void onLogoDecoded(Bitmap bitmap) {
    // The loader is cleared first so the rebuild does not see a pending download and skips the
    // delete step. A null bitmap skips the rebuild.
    logoLoader = null;
    if (bitmap != null) {
      updateNotification(notificationData, false);
    }
    ForegroundService.logoPending = false;
  }

  /**
   * Responses to these requests are ignored
   * @param result
   */
  public static void onResponse(String result) {}

  public final NotificationManager getNotificationManager() {
    return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * URL-encode a string, keeping the characters that encodeURIComponent keeps
   * @param str
   * @return
   */
  public final String urlEncode(final String str) {
    String output;
    try {
      // URLEncoder writes spaces as + and escapes ! ' ( ) ~, and the replacements turn these back.
      // Example: "a b!" becomes "a+b%21" and then "a%20b!". If UTF-8 were unsupported, the input
      // is returned unchanged.
      output = URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
    } catch (UnsupportedEncodingException e) {
      output = str;
    }
    return output;
  }

  /**
   * Apply the notification accent color
   * @param builder target builder
   * @param options notification options holding the hex color
   */
  public final void applyNotificationColor(Notification.Builder builder, JSONObject options) {
    final String colorStr = options.optString("color", null);
    if (colorStr == null) return;
    try {
      // Example: "6ea2e8" parses to 0x6ea2e8, and subtracting 0x1000000 gives the int 0xFF6ea2e8,
      // an opaque color. A missing key returns early, and a value that does not parse as hex is
      // caught, so no color is set.
      final int rgb = Integer.parseInt(colorStr, 16);
      builder.setColor(rgb - 16777216); // add the opaque alpha channel
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Whether a string is numeric or not
   * @param str
   * @return
   */
  public final boolean isNumeric(String str) {
    // Examples: "12" and "-3" are numeric; null, "", "1.5" and values beyond int range are not.
    if (str == null) return false;
    try {
      Integer.parseInt(str);
    } catch (NumberFormatException nfe) {
      return false;
    }
    return true;
  }
}
