/*
 * Runs radio stream playback as an Android media browser service that keeps playing while the
 * app's web view is hidden. Calls from the app, notification buttons, media keys and media browser
 * clients all lead into the same play, pause, skip and load methods. While the page is visible
 * (inBackground false with a web view set), player events go to it as JavaScript calls; otherwise
 * the service rebuilds its own notification and fetches station data from the API itself.
 * radioJson holds the station list, current station and settings, notificationData the content of
 * the single notification, and backgroundState the counters written to disk on destroy.
 * enterForeground and exitForeground pair the foreground notification with a partial wake lock and
 * the polling timers, and every notification build also refreshes the media session's metadata and
 * playback state.
 */
package de.garderel.cordova.plugin.background;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import app.media.stream.core.util.ApiRequest;
import app.media.stream.core.util.AsyncRunner;
import app.media.stream.core.util.LogoDownload;
import app.media.stream.core.util.ServiceController;
import app.media.stream.core.util.StreamPlayer;
import app.media.stream.core.util.WebViewBridge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForegroundService extends MediaBrowserService {

    /**
     * Returned by onBind for any bind that is not a media browser bind, so the app can reach this
     * instance directly through getService.
     */
    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    /**
     * Created in onCreate with this service passed for both arguments, and released in onDestroy,
     * where any exception during release is swallowed.
     */
    public ServiceController controller;

    /**
     * Set by setWebView. While it is non-null and inBackground is false, player events and skip
     * requests go to the page as JavaScript calls instead of being handled here; onDestroy
     * destroys it.
     */
    public WebViewBridge webView = null;

    /**
     * Station state and settings, read by flat key names such as currentRadioId, radios,
     * streamingurl, pauseMode and the dotted dataProfileSettings keys. It stays null until playUrl
     * is given a JSON object or restoreState reads one, and several methods below read it without
     * a null check, so it must be set before they run.
     */
    public JSONObject radioJson = null;

    /**
     * Settings of the one notification: title, text, playStatus, id, logo, color, hidden and
     * resume. buildNotification stores whatever it was given here, so this always holds the
     * settings of the last build.
     */
    public JSONObject notificationData;

    /**
     * True while the page is not handling events; the service then drives the notification, skips
     * and now-playing polling itself.
     */
    public boolean inBackground = false;

    /**
     * Remaining sleep time in milliseconds. The fade runnable lowers it by 1000 each second and
     * mirrors it into backgroundState under sleepTimer.
     */
    public int sleepTimerMillis;

    public float volumeLevel;

    /**
     * Player volume at the moment the fade began; cancelSleepTimer restores it if the fade is cut
     * short.
     */
    public float volumeBeforeFade;

    /**
     * Counters such as seconds, totalDataUsage, sleepTimer and the saved station id and name.
     * setBackgroundState replaces it and saveState writes it to disk.
     */
    public JSONObject backgroundState = new JSONObject();

    /**
     * A PlaybackState constant set by buildNotification from playStatus and read by
     * getPlaybackActions and updatePlaybackState.
     */
    public int playbackState;

    /**
     * Last URL passed to playUrl. Empty means nothing has played in this service instance, which
     * onLoadChildren uses to decide whether to restore saved state; startPlayback in pause mode 1
     * replays this URL.
     */
    public String currentUrl = "";

    public void setInBackground(boolean background)
    {
        this.inBackground = background;
    }

    /**
     * Becomes true on the first error or state change from the player, after which the page is
     * told once that the player is ready.
     */
    public boolean playerReady = false;

    public PowerManager.WakeLock wakeLock = null;

    /**
     * Used for startForeground, notify and cancel so each build replaces the same notification,
     * and as the request code of the launch PendingIntent.
     */
    private static final int NOTIFICATION_ID = -574543954;

    /**
     * Main-thread handler for now-playing polling. Polling is cancelled by removing rnoRunnable
     * and setting this to null; the runnable reschedules itself through this field.
     */
    public Handler rnoHandler = null;

    public Runnable rnoRunnable = null;
    /**
     * Consecutive now-playing answers without an artist; runOnResponse uses it to slow down and
     * finally stop polling.
     */
    public int emptyTitleCount = 0;

    /**
     * Polling interval in milliseconds (76 s) that each newly started poll timer begins with.
     */
    public final int defaultDelay = 76000;

    /**
     * Current polling interval, read each time a poll runnable reschedules itself.
     */
    public int delay = defaultDelay;

    public final String channelId = "mrp-background-mode-id";

    /**
     * Station id of the previous notification build. It is read before buildNotification
     * overwrites it, so a cached logo file of that station can be deleted.
     */
    public String notificationId = "";

    /**
     * Media browser ids: onGetRoot returns rootId, and onLoadChildren answers rootId and
     * playlistId with the station list and homepageId with an empty list.
     */
    public final String rootId = "index";

    public final String playlistId = "playlist";

    public final String homepageId = "homepage";

    public Handler secondsHandler = null;

    public Runnable secondsRunnable = null;

    /**
     * Stops the per-second counter and returns the backgroundState object itself, so the caller
     * sees the final seconds and totalDataUsage. The runnable is kept; startSecondsTimer creates a
     * fresh handler when counting resumes.
     */
    public JSONObject stopSecondsCounter()
    {
        if (this.secondsHandler != null && this.secondsRunnable != null) {
            this.secondsHandler.removeCallbacks(this.secondsRunnable);
            this.secondsHandler = null;
        }
        return this.backgroundState;
    }

    public Handler sleepHandler = null;

    public Runnable sleepRunnable = null;

    public Handler fadeHandler = null;

    public Runnable fadeRunnable = null;

    public Handler volumeHandler = null;

    public Runnable volumeRunnable = null;

    /**
     * Logo used as large icon and album art. It survives between builds and is cleared only by
     * updateNotification with newLogo true.
     */
    public Bitmap logoBitmap = null;

    /**
     * Non-null while a logo download runs; onLogoLoaded clears it. buildNotification uses it to
     * decide whether to delete a stale cached logo.
     */
    public AsyncRunner logoTask = null;

    public static boolean logoLoading;

    /**
     * False means the next notification build should load the logo named in its settings; that
     * build sets it back to true so later builds reuse logoBitmap. runOnRadioResponse and
     * updateNotification with newLogo true clear it.
     */
    public boolean freshStream = true;

    /**
     * Recomputed from radioJson's showRadioLogos at the start of each logo step in
     * buildNotification.
     */
    public boolean showLogos = true;

    public NoisyReceiver noisyReceiver = null;

    public MediaSession mediaSession;

    public StreamPlayer player = null;

    public AudioManager audioManager;

    public boolean foreground = false;

    /**
     * Static flag set true at the end of onCreate and false near the end of onDestroy.
     */
    public static boolean running;

    /**
     * Writes the player's pause state into radioJson before returning it, so the caller gets
     * up-to-date isPaused in the same object. Returns null when no station state exists; the
     * returned object is the field itself.
     */
    public JSONObject getRadioState()
    {
        try {
            if(radioJson != null && player != null) {
                radioJson.put("isPaused", player.isPaused());
            }
        } catch (JSONException ignored) {
        }
        return radioJson;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Media browser clients bind with SERVICE_INTERFACE and get the framework's browser
        // binder; every other bind, such as from the app, gets LocalBinder.
        if (MediaBrowserService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The media session is created first so its token becomes the service's session token
        // before any browser client connects.
        initMediaSession(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        noisyReceiver = new NoisyReceiver();
        // The noisy broadcast fires when audio output is about to switch to the speaker, such as
        // on headphone removal; NoisyReceiver pauses then.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        player = new StreamPlayer(this);
        player.addListener(playerListener);
        this.controller = new ServiceController(this, this);
        running = true;
    }

    /**
     * Looks up a resource by name in this package and falls back to a resource named icon of the
     * same type; the result is 0 only when neither exists.
     */
    public final int getResourceId(String name, String type) {
        Resources res = this.getResources();
        String pkgName = this.getPackageName();
        int resId = res.getIdentifier(name, type, pkgName);

        if (resId == 0) {
            resId = res.getIdentifier("icon", type, pkgName);
        }

        return resId;
    }

    /**
     * Small icon named by the notification option, defaulting to notification. Since getResourceId
     * already falls back to icon in mipmap, the drawable lookup runs only when neither the named
     * mipmap nor a mipmap icon exists.
     */
    public final int getIconResId(JSONObject options) {
        String icon = options.optString("notification", "notification");
        int resId   = this.getResourceId(icon, "mipmap");

        if (resId == 0) {
            resId = this.getResourceId(icon, "drawable");
        }

        return resId;
    }

    /**
     * Needs radioJson to be set; a missing listIndex key gives an empty string.
     */
    public String getListIndex() {
            return radioJson.optString("listIndex");
    }

    public final NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Of these callbacks only errors, state changes and playing changes act; the others are empty.
     */
    public Player.EventListener playerListener = new Player.EventListener() {

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The first callback of any kind marks the player ready and tells the page once. If
            // the call fails, for example with no web view, it is still marked ready so the
            // message is not retried.
            if (!playerReady) {
                try {
                    webView.sendJavascript("MRP._exoPlayerReady();");
                    playerReady = true;
                } catch (Exception ignored) {
                    playerReady = true;
                }
            } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                // After readiness only source errors act. A visible page is told; in background,
                // with station state, a POST with a=RPR and mode=auto reports the current station
                // id and cached country to the API, and the response is ignored.
                if (!inBackground && webView != null) {
                    webView.sendJavascript("MediaEvents._error();");
                } else if (radioJson != null) {
                    String u = radioJson.optString("apiEntrance");
                    String p = "v=" + radioJson.optString("apiVersion") + "&o=" + radioJson.optString("currentOS") + "&a=RPR&cc=" + urlEncode(radioJson.optString("cachedCountry")) + "&mode=auto&id=" + radioJson.optString("currentRadioId");
                    String ua = radioJson.optString("userAgent");
                    String hl = radioJson.optString("hlRadio");
                    new AsyncRunner().executeAsync(new ApiRequest("POST", u, p, ua, hl), response -> {});
                }
                // Runs for each source error after readiness, so the foreground state and wake
                // lock are dropped even when the page handles the error.
                stopPlayback();
                updateNotification(notificationData, false);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (!playerReady) {
                playerReady = true;
                try {
                    webView.sendJavascript("MRP._exoPlayerReady();");
                } catch (Exception ignored) {
                }
            }
            // Only buffering is handled. A visible page is told; otherwise the notification shows
            // a play button (playStatus play) while the stream loads.
            if (playbackState == Player.STATE_BUFFERING) {
                if (!inBackground && webView != null) {
                    webView.sendJavascript("MediaEvents._exoPlayerBuffering();");
                } else {
                    if(notificationData != null) {
                        try {
                            notificationData.put("playStatus", "play");
                        } catch (JSONException ignored) {
                        }
                        updateNotification(notificationData, false);
                    }
                }
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // playStatus names the button to show, so playing sets pause; buildNotification turns
            // pause into STATE_PLAYING with a pause or stop button.
            if (isPlaying) {
                if (!inBackground && webView != null) {
                    webView.sendJavascript("MediaEvents._playing();");
                } else {
                    if(notificationData != null) {
                        try {
                            notificationData.put("playStatus", "pause");
                        } catch (JSONException ignored) {
                        }
                        updateNotification(notificationData, false);
                    }
                }
                // Audio focus is requested only when the station settings hold multitaskAudio as
                // the string false.
                if (radioJson != null) {
                    if (radioJson.optString("multitaskAudio").equalsIgnoreCase("false")) {
                        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    }
                }
            } else {
                // The page hears _paused only when the player reports itself paused; a stop or
                // stall while the page is visible falls to the notification branch. Focus is
                // abandoned on each change to not playing.
                if (!inBackground && webView != null && player.isPaused()) {
                    webView.sendJavascript("MediaEvents._paused();");
                } else {
                    if(notificationData != null) {
                        try {
                            notificationData.put("playStatus", "play");
                        } catch (JSONException ignored) {
                        }
                        updateNotification(notificationData, false);
                    }
                }
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(focusListener);
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
        }
    };

    /**
     * Only permanent loss of focus pauses playback; transient losses and regaining focus are
     * ignored, and nothing resumes playback on regain.
     */
    public AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case (AudioManager.AUDIOFOCUS_LOSS):
                        {
                            pausePlayback();
                        }
                    }
                }
            };

    /**
     * True only for strings Integer.parseInt accepts: "007" and "-3" pass, while "", "3.5", null
     * and numbers beyond the int range fail.
     */
    public final boolean isNumeric(String str) {
        try
        {
            Integer.parseInt(str);
            return true;
        }
        catch(NumberFormatException | NullPointerException e)
        {
            return false;
        }
    }

    /**
     * Handles a now-playing answer where a is the artist and s the song. A non-empty artist other
     * than 0 updates radioJson and sets the text to song - artist, resetting emptyTitleCount;
     * otherwise the text is cleared and the count rises. The notification is rebuilt in both
     * cases, so an empty answer also blanks the shown text.
     */
    private void runOnResponse(String r) {
        try {
            JSONObject resp = new JSONObject(r);
            if (!resp.optString("a").equalsIgnoreCase("0") && (resp.optString("a").length() > 0)) {
                radioJson.put("song", resp.optString("s"));
                radioJson.put("artist", resp.optString("a"));
                notificationData.put("text", resp.optString("s") + " - " + resp.optString("a"));
                emptyTitleCount = 0;
            } else {
                notificationData.put("text", "");
                emptyTitleCount++;
            }
            updateNotification(notificationData, false);
            // The interval grows to 120 s at the 3rd empty answer in a row and 240 s at the 6th;
            // the 9th removes the pending poll and resets delay. The poll runnable reschedules
            // right after starting its request, so a new delay applies from the reschedule after
            // this answer.
            if(emptyTitleCount == 3) {
                delay = 120000;
            } else if(emptyTitleCount == 6) {
                delay = 240000;
            } else if(emptyTitleCount == 9) {
                delay = defaultDelay;
                if (rnoHandler != null && rnoRunnable != null) {
                    rnoHandler.removeCallbacks(rnoRunnable);
                    rnoHandler = null;
                }
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Handles a station answer: picks the stream, resets and charges usage counters, plays or
     * stops, fills the notification with station name, id and logo URL, cancels old polling,
     * optionally reports the station to the API and starts new polling. Needs radioJson and
     * notificationData to be set; a parse error ends it silently.
     */
    private void runOnRadioResponse(String r) {
        try {
            JSONObject resp = new JSONObject(r);
            String url;
            // HQ is used only when alwaysHQStream is 1 and shq is longer than 6 characters, and
            // bitrate is stored for whichever URL is chosen. Both URLs are kept so
            // onNetworkChanged can switch between them.
            if (radioJson.optInt("alwaysHQStream") == 1 && resp.optString("shq").length() > 6) {
                url = resp.optString("shq");
                radioJson.put("bitrate", resp.optInt("brHQ"));
            } else {
                url = resp.optString("s");
                radioJson.put("bitrate", resp.optInt("br"));
            }
            radioJson.put("streamingurl", resp.optString("s"));
            radioJson.put("streamingurlhq", resp.optString("shq"));
            // A new station resets seconds and adds a fixed amount: 512 plus seven seconds' worth
            // of bitrate/8*1024. Bitrate 128 adds 512 + 16384 * 7 = 115200; integer division makes
            // bitrate 100 count as 12 * 1024 per second.
            backgroundState.put("seconds",0);
            // hasRNO has to be stored before playUrl below, since playUrl calls startRnoTimer,
            // which reads it.
            radioJson.put("hasRNO",resp.optInt("rno"));
            try {
                backgroundState.put("totalDataUsage", backgroundState.optInt("totalDataUsage") + 512 + ((radioJson.optInt("bitrate") / 8) * 1024) * 7);
            } catch(JSONException ignored ){}
            startSecondsTimer();
            // Plays only when u is blank and the URL is longer than 6 characters, contains http
            // (which also covers https) and has no .asf; otherwise the player is stopped while the
            // notification still shows the station.
            if (resp.optString("u").trim().equalsIgnoreCase("")  && (url.length() > 6) && (url.indexOf("https") > -1 || url.indexOf("http") > -1) && (url.indexOf(".asf") == -1)) {
                playUrl(url, null, true);
            } else {
                player.stop();
            }
            // Load logo in notification
            freshStream = false;

            // freshStream was just cleared, so the update below loads the logo for this station
            // id; text stays empty until now-playing data arrives.
            notificationData.put("title", resp.optString("n"));

            notificationData.put("text", "");

            notificationData.put("playStatus", "play");

            notificationData.put("id", resp.optString("i"));

            radioJson.put("logoVersion", resp.optString("lv"));

            backgroundState.put("savedradioid", resp.optString("i"));
            backgroundState.put("savedradioname", resp.optString("n"));

            // Picks the largest logo the server offers, by flags sl4x and sl2x, within the
            // logoSize setting: 4x with sl4x 1 gives s4x, 4x or 2x with sl2x 1 gives s2x, anything
            // else s1x. buildNotification takes the part after ?v= as the version in the cached
            // file name.
            if (radioJson.optString("logoSize").equalsIgnoreCase("4x") && resp.optInt("sl4x") == 1) {
                notificationData.put("logo", radioJson.optString("imagesServer") + resp.optString("i") + "/s4x.png?v=" + radioJson.optString("logoVersion"));
            } else if ((radioJson.optString("logoSize").equalsIgnoreCase("2x") || (radioJson.optString("logoSize").equalsIgnoreCase("4x"))) && resp.optInt("sl2x") == 1) {
                notificationData.put("logo", radioJson.optString("imagesServer") + resp.optString("i") + "/s2x.png?v=" + radioJson.optString("logoVersion"));
            } else {
                notificationData.put("logo", radioJson.optString("imagesServer") + resp.optString("i") + "/s1x.png?v=" + radioJson.optString("logoVersion"));
            }

            updateNotification(notificationData, false);

            // Drops the poll that playUrl started through startRnoTimer, so at most the one
            // created below runs.
            if (rnoHandler != null && rnoRunnable != null) {
                rnoHandler.removeCallbacks(rnoRunnable);
                rnoHandler = null;
            }

            // Sync
            if(radioJson.optString("hlSync").length() > 0) {
                // Runs only when hlSync is set; it POSTs a=SRU with the station id, the encoded
                // name and syncRadio appended as given, and ignores the response.
                String u = radioJson.optString("apiEntrance");
                String p = "v=" + radioJson.optString("apiVersion") + "&o=" + radioJson.optString("currentOS") + "&a=SRU&id=" + resp.optString("i") + "&name=" + urlEncode(resp.optString("n")) + radioJson.optString("syncRadio");
                String ua = radioJson.optString("userAgent");
                String hl = radioJson.optString("hlRadio");
                new AsyncRunner().executeAsync(new ApiRequest("POST", u, p, ua, hl), response -> {});
            }
            // When rno is an integer string the first poll runs after 1 s and then every delay.
            // Unlike startRnoTimer this runnable polls whether or not the service is in
            // background.
            if (isNumeric((resp.optString("rno")))) {
                delay = defaultDelay;
                emptyTitleCount = 0;
                rnoHandler = new Handler(Looper.getMainLooper());
                rnoRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fetchNowPlaying();
                            rnoHandler.postDelayed(this, delay);
                        } catch (Exception ignored) {
                        }
                    }

                };
                rnoHandler.postDelayed(rnoRunnable, 1000);
            }
        } catch (JSONException ignored) {}
    }

    public boolean isPaused()
    {
        // Needs the player, which releaseResources sets to null.
        return player.isPaused();
    }

    /**
     * Returns -1 once the player has been released.
     */
    public long getPosition() {
        if (player != null) {
            return player.getPosition();
        }
        return -1L;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification buttons arrive as service intents with an action; a start without action
        // comes from the app. START_STICKY lets the system restart the service with a null intent,
        // which is ignored here.
        if(intent != null) {
            if (intent.getAction() != null) {
                if ("playPause".equals(intent.getAction())) {
                    // With pauseMode 1 the button follows the status shown in the notification,
                    // where pause means playing; with any other mode it toggles the player.
                    if (radioJson != null && radioJson.optInt("pauseMode",2) == 1) {
                        if (notificationData.optString("playStatus").equalsIgnoreCase("pause")) {
                            pausePlayback();
                        } else {
                            startPlayback();
                        }
                    } else {
                        togglePlayPause();
                    }
                } else if("nextRadio".equals(intent.getAction())) {
                    // Next goes to the page's backward gesture or skipRadio(1), and previous to
                    // the forward gesture or skipRadio(0), the same mapping the media session
                    // uses.
                    if (!inBackground && webView != null) {
                        webView.sendJavascript("MRP._skipRadioBackwardGesture(true);");
                    } else {
                        skipRadio(1);
                    }
                } else if("previousRadio".equals(intent.getAction())) {
                    if (!inBackground && webView != null) {
                        webView.sendJavascript("MRP._skipRadioForwardGesture(true);");
                    } else {
                        skipRadio(0);
                    }
                } else if("stopApp".equals(intent.getAction()))  {
                    // Runs the full teardown directly, including saving state and finishing the
                    // app task.
                    onDestroy();
                }
            } else {
                // A plain start marks the page as active and posts the notification with a wake
                // lock; if a station is loaded but paused, exitForeground drops foreground status
                // and the lock again while stopForeground(false) keeps the notification.
                inBackground = false;
                startForegroundNotification();
                if (radioJson != null) {
                    if(player != null && player.isPaused()) {
                        exitForeground();
                    }
                }
            }
        }

        return START_STICKY;
    }

    @SuppressLint("WakelockTimeout")
    public final void startForegroundNotification() {
        Notification notification = notificationData != null
                ? buildNotification(notificationData)
                : buildDefaultNotification();

        // Unlike enterForeground this calls startForeground on any version and sets foreground, so
        // a later enterForeground does nothing.
        startForeground(NOTIFICATION_ID, notification);
        foreground = true;

        PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
        // The wake lock has no timeout; clearNotification or exitForeground releases it. A lock
        // still held from an earlier start is released before it is replaced.
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melsabex:wakelock");
        wakeLock.acquire();

    }

    /**
     * Placeholder settings used when no notificationData exists: hidden, id 0, resume true so
     * tapping opens the app, and playStatus pause, which buildNotification shows as playing with a
     * pause button. They become notificationData, so later updates start from them.
     */
    public final Notification buildDefaultNotification() {
        final JSONObject settings =
                new JSONObject();

        try {
            settings.put("title", "Mini Radio Player");
            settings.put("mode", "");
            settings.put("text", "");
            settings.put("color", "6ea2e8");
            settings.put("hidden", true);
            settings.put("playStatus", "pause");
            settings.put("id", 0);
            settings.put("resume",true);
        } catch (JSONException ignored) {
        }
        notificationData = settings;
        return buildNotification(settings);
    }

    /**
     * Applies the data profile of a new connection type, reading flat keys
     * dataProfileSettings.<profile>.*: NR for 5g, LTE for 4g, HSPA for 3g, EDGE for 2g and local
     * for wifi or ethernet. showRadioLogos sets logos (not in the 5g branch), neverHQMobileData
     * picks the stream, and a profile pauseMode of 1 or 2 overrides pauseMode. Unknown types
     * return before the notification is rebuilt.
     */
    public void onNetworkChanged(String connectionType) {
        if (radioJson != null) {
            // Taken before any switch, so a paused player stays paused on the new URL.
            boolean autoplay = !isPaused();
            try {
                if ("5g".equals(connectionType)) {
                    String url = "";

                    // A switch needs alwaysHQStream 1 and an HQ URL longer than 6 characters.
                    // neverHQMobileData 1 moves to the standard URL unless it is already playing,
                    // 0 moves to the HQ URL; for example, playing shq on wifi then changing to 4g
                    // with LTE value 1 plays streamingurl.
                    if(radioJson.optInt("dataProfileSettings.NR.neverHQMobileData") == 1  && radioJson.optInt("alwaysHQStream") == 1 && radioJson.optString("streamingurlhq").length() > 6 && (!radioJson.optString("streamingurl").equalsIgnoreCase(currentUrl))) {
                        url = radioJson.optString("streamingurl");
                        playUrl(url, null, autoplay);
                    } else if (radioJson.optInt("dataProfileSettings.NR.neverHQMobileData") == 0 && radioJson.optInt("alwaysHQStream") == 1 && radioJson.optString("streamingurlhq").length() > 6 && (!radioJson.optString("streamingurlhq").equalsIgnoreCase(currentUrl))) {
                        url = radioJson.optString("streamingurlhq");
                        playUrl(url, null, autoplay);
                    }
                    if (radioJson.optInt("dataProfileSettings.NR.pauseMode") == 1 && radioJson.optInt("pauseMode") != 1) {
                        radioJson.put("pauseMode", 1);
                    } else if (radioJson.optInt("dataProfileSettings.NR.pauseMode") == 2 && radioJson.optInt("pauseMode") != 2) {
                        radioJson.put("pauseMode", 2);
                    }
                } else if ("4g".equals(connectionType)) {
                    if (radioJson.optInt("dataProfileSettings.LTE.showRadioLogos") == 0) {
                        showLogos = false;
                    } else {
                        showLogos = true;
                    }
                    // Kept in the state too, since every notification build resets showLogos from it.
                    radioJson.put("showRadioLogos", showLogos ? 1 : 0);

                    String url = "";

                    if(radioJson.optInt("dataProfileSettings.LTE.neverHQMobileData") == 1  && radioJson.optInt("alwaysHQStream") == 1 && radioJson.optString("streamingurlhq").length() > 6 && (!radioJson.optString("streamingurl").equalsIgnoreCase(currentUrl))) {
                        url = radioJson.optString("streamingurl");
                        playUrl(url, null, autoplay);
                    } else if (radioJson.optInt("dataProfileSettings.LTE.neverHQMobileData") == 0 && radioJson.optInt("alwaysHQStream") == 1 && radioJson.optString("streamingurlhq").length() > 6 && (!radioJson.optString("streamingurlhq").equalsIgnoreCase(currentUrl))) {
                        url = radioJson.optString("streamingurlhq");
                        playUrl(url, null, autoplay);
                    }
                    if (radioJson.optInt("dataProfileSettings.LTE.pauseMode") == 1 && radioJson.optInt("pauseMode") != 1) {
                        radioJson.put("pauseMode", 1);
                    } else if (radioJson.optInt("dataProfileSettings.LTE.pauseMode") == 2 && radioJson.optInt("pauseMode") != 2) {
                        radioJson.put("pauseMode", 2);
                    }
                } else if ("3g".equals(connectionType)) {
                    if (radioJson.optInt("dataProfileSettings.HSPA.showRadioLogos") == 0) {
                        showLogos = false;
                    } else {
                        showLogos = true;
                    }
                    radioJson.put("showRadioLogos", showLogos ? 1 : 0);

                    String url = "";

                    if(radioJson.optInt("dataProfileSettings.HSPA.neverHQMobileData") == 1  && radioJson.optInt("alwaysHQStream") == 1 && radioJson.optString("streamingurlhq").length() > 6 && (!radioJson.optString("streamingurl").equalsIgnoreCase(currentUrl))) {
                        url = radioJson.optString("streamingurl");
                        playUrl(url, null, autoplay);
                    } else if (radioJson.optInt("dataProfileSettings.HSPA.neverHQMobileData") == 0 && radioJson.optInt("alwaysHQStream") == 1 && radioJson.optString("streamingurlhq").length() > 6 && (!radioJson.optString("streamingurlhq").equalsIgnoreCase(currentUrl))) {
                        url = radioJson.optString("streamingurlhq");
                        playUrl(url, null, autoplay);
                    }
                    if (radioJson.optInt("dataProfileSettings.HSPA.pauseMode") == 1 && radioJson.optInt("pauseMode") != 1) {
                        radioJson.put("pauseMode", 1);
                    } else if (radioJson.optInt("dataProfileSettings.HSPA.pauseMode") == 2 && radioJson.optInt("pauseMode") != 2) {
                        radioJson.put("pauseMode", 2);
                    }
                } else if ("2g".equals(connectionType)) {
                    if (radioJson.optInt("dataProfileSettings.EDGE.showRadioLogos") == 0) {
                        showLogos = false;
                    } else {
                        showLogos = true;
                    }
                    radioJson.put("showRadioLogos", showLogos ? 1 : 0);

                    String url = "";

                    if(radioJson.optInt("dataProfileSettings.EDGE.neverHQMobileData") == 1  && radioJson.optInt("alwaysHQStream") == 1 && radioJson.optString("streamingurlhq").length() > 6 && (!radioJson.optString("streamingurl").equalsIgnoreCase(currentUrl))) {
                        url = radioJson.optString("streamingurl");
                        playUrl(url, null, autoplay);
                    } else if (radioJson.optInt("dataProfileSettings.EDGE.neverHQMobileData") == 0 && radioJson.optInt("alwaysHQStream") == 1 && radioJson.optString("streamingurlhq").length() > 6 && (!radioJson.optString("streamingurlhq").equalsIgnoreCase(currentUrl))) {
                        url = radioJson.optString("streamingurlhq");
                        playUrl(url, null, autoplay);
                    }
                    if (radioJson.optInt("dataProfileSettings.EDGE.pauseMode") == 1 && radioJson.optInt("pauseMode") != 1) {
                        radioJson.put("pauseMode", 1);
                    } else if (radioJson.optInt("dataProfileSettings.EDGE.pauseMode") == 2 && radioJson.optInt("pauseMode") != 2) {
                        radioJson.put("pauseMode", 2);
                    }
                } else if ("wifi".equals(connectionType) || "eth".equals(connectionType) || "ethernet".equals(connectionType)) {
                    if (radioJson.optInt("dataProfileSettings.local.showRadioLogos") == 0) {
                        showLogos = false;
                    } else {
                        showLogos = true;
                    }
                    radioJson.put("showRadioLogos", showLogos ? 1 : 0);
                    String url = "";
                    if(radioJson.optInt("dataProfileSettings.local.neverHQMobileData") == 1  && radioJson.optInt("alwaysHQStream") == 1 && radioJson.optString("streamingurlhq").length() > 6 && (!radioJson.optString("streamingurl").equalsIgnoreCase(currentUrl))) {
                        url = radioJson.optString("streamingurl");
                        playUrl(url, null, autoplay);
                    } else if (radioJson.optInt("dataProfileSettings.local.neverHQMobileData") == 0 && radioJson.optInt("alwaysHQStream") == 1 && radioJson.optString("streamingurlhq").length() > 6 && (!radioJson.optString("streamingurlhq").equalsIgnoreCase(currentUrl))) {
                        url = radioJson.optString("streamingurlhq");
                        playUrl(url, null, autoplay);
                    }
                    if (radioJson.optInt("dataProfileSettings.local.pauseMode") == 1 && radioJson.optInt("pauseMode") != 1) {
                        radioJson.put("pauseMode", 1);
                    } else if (radioJson.optInt("dataProfileSettings.local.pauseMode") == 2 && radioJson.optInt("pauseMode") != 2) {
                        radioJson.put("pauseMode", 2);
                    }
                } else {
                    return;
                }

                updateNotification(notificationData, false);
            } catch (JSONException ignored) {}
        }
    }

    /**
     * Form-encodes as UTF-8 and then turns + into %20 and restores ! ' ( ) ~, so "Rock & Roll
     * (Live)" becomes "Rock%20%26%20Roll%20(Live)". If UTF-8 were unsupported the input would come
     * back unchanged.
     */
    public final String urlEncode(String original) {
        // Replace + with %20, etc.
        String encoded = original;
        try
        {
            encoded = URLEncoder.encode(original, "UTF-8");
            encoded = encoded.replaceAll("\\+", "%20");
            encoded = encoded.replaceAll("\\%21", "!");
            encoded = encoded.replaceAll("\\%27", "'");
            encoded = encoded.replaceAll("\\%28", "(");
            encoded = encoded.replaceAll("\\%29", ")");
            encoded = encoded.replaceAll("\\%7E", "~");
        }
        catch (UnsupportedEncodingException ignored) {}

        return encoded;
    }


    public final void applyNotificationColor(Notification.Builder notification, JSONObject settings) {
        String strColor   = settings.optString("color", null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (strColor != null)) {
            try {
                // The hex string gets an opaque alpha by subtracting 2^24: 6ea2e8 is 7250664,
                // minus 16777216 gives -9526552, whose bits are 0xFF6EA2E8. Any string that fails
                // to parse only prints a stack trace and leaves the color unset.
                int aRGB      = Integer.parseInt(strColor, 16);
                aRGB         -= 16777216;     // 255 alpha

                notification.setColor(aRGB);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Rebuilds the notification only for a non-null bitmap; this method does not store the bitmap
     * itself. freshStream is already true by then, so the rebuild starts no new load.
     */
    private void onLogoLoaded(Bitmap result) {
        if (result != null) {
            updateNotification(notificationData, false);
        }
        logoTask  = null;
        logoLoading = false;
    }

    /**
     * Starts an async LogoDownload for the logo URL and station id, with this service passed in;
     * the callback runs onLogoLoaded.
     */
    public final void loadLogo(String uri, String id) {
        logoTask = new AsyncRunner();
        LogoDownload imageRequest = new LogoDownload(uri, id, this);
        logoTask.executeAsync(imageRequest, bitmap -> onLogoLoaded(bitmap));

    }

    /**
     * Builds the single media notification from settings. As side effects it creates the channel,
     * may delete or load cached logos, updates session metadata and playback state, sets
     * playbackState and notificationId, and stores settings as notificationData. Callers post the
     * result with startForeground or notify.
     */
    public final Notification buildNotification(final JSONObject settings) {
        final Context context  = this;
        int importance = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the channel importance is 0 (none) when hidden is true or absent and
            // low otherwise; the channel is created again with the same id on each build.
            boolean isSilent =  settings.optBoolean("hidden", true);

            if (!isSilent) {
                importance = NotificationManager.IMPORTANCE_LOW;
            }

            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Background Player", importance);
            notificationChannel.setDescription("Allows Mini Radio Player to play audio in the background. If you hide this notification, audio playback may stop at any time.");
            getNotificationManager().createNotificationChannel(notificationChannel);
        }

        String title      = settings.optString("title", "");
        String text       = settings.optString("text", "");

        String pkgName    = context.getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);

        // Intents for the notification actions.
        int flags = 0;
        // All four service intents use request code 0 but differ in action, and PendingIntent
        // matching compares actions, so each button keeps its own intent; onStartCommand
        // dispatches them by action.
        Intent playIntent = new Intent(context, ForegroundService.class);
        playIntent.setAction("playPause");
        PendingIntent pPlay =  PendingIntent.getService(context, 0, playIntent, flags);

        Intent prevIntent = new Intent(context, ForegroundService.class);
        prevIntent.setAction("previousRadio");
        PendingIntent pRewind =  PendingIntent.getService(context, 0, prevIntent, flags);

        Intent nextIntent = new Intent(context, ForegroundService.class);
        nextIntent.setAction("nextRadio");
        PendingIntent pFastForward =  PendingIntent.getService(context, 0, nextIntent, flags);

        Intent stopIntent = new Intent(context, ForegroundService.class);
        stopIntent.setAction("stopApp");
        PendingIntent pStop =  PendingIntent.getService(context, 0, stopIntent, flags);

        // A non-null radioJson without showRadioLogos reads as 0 and hides logos; only a null
        // radioJson shows them by default.
        if(radioJson != null && radioJson.optInt("showRadioLogos") == 0) {
            showLogos = false;
        } else {
            showLogos = true;
        }

        if(showLogos) {
            // While a download runs, deletes the cached file of the previous notificationId, named
            // with the version after ?v= in the new logo URL, before notificationId is overwritten
            // below.
            if (!freshStream && logoTask != null && settings.optString("logo", "") != "") {
                try {
                    int pos = settings.optString("logo").indexOf("?v=");
                    String version = settings.optString("logo").substring(pos + 3);
                    File logoFile = new File(getCacheDir() + "/SquareLogos/", notificationId + "-v" + version + "-s.png");
                    if (logoFile.exists()) {
                        logoFile.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Example: logo ending s2x.png?v=7 with id 42 looks for 42-v7-s.png under cache
            // SquareLogos. A cached file is decoded as ARGB_8888 into logoBitmap; otherwise a
            // download starts and this build uses whatever logoBitmap held. freshStream is set
            // first so later rebuilds start no second load.
            if (!freshStream && !settings.optString("logo").isEmpty()) {
                int pos = settings.optString("logo").indexOf("?v=");
                String version = settings.optString("logo").substring(pos + 3);
                try {
                    freshStream = true;
                    File direct = new File(getCacheDir() + "/SquareLogos/", settings.optString("id") + "-v" + version + "-s.png");
                    if (direct.exists()) {
                        String path = getCacheDir() + "/SquareLogos/" + settings.optString("id") + "-v" + version + "-s.png";
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        logoBitmap = BitmapFactory.decodeFile(path, options);
                    } else {
                        if (logoTask != null) {
                            logoLoading = true;
                        }
                        loadLogo(settings.optString("logo"), settings.optString("id"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Overwritten only after the deletion above has used the previous value.
        notificationId = settings.optString("id","");

        // Recreates the session when releaseResources dropped it, because MediaStyle below needs
        // its token.
        if(mediaSession == null) {
            initMediaSession(this);
        }

        if(mediaSession != null) {
        // The notification title goes into the artist field and the notification text into the
        // title field.
        mediaSession.setMetadata(
            new MediaMetadata.Builder()
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, logoBitmap)
                    .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, logoBitmap)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, title)
                    .putString(MediaMetadata.METADATA_KEY_TITLE, text)
                    .build());
        }

        // A missing icon falls back to a mipmap named icon.
        int resPlay             = this.getResourceId("mrp_play","mipmap");
        int resPause             = this.getResourceId("mrp_pause","mipmap");
        int resStop             = this.getResourceId("mrp_stop","mipmap");
        int resPrev             = this.getResourceId("mrp_prev","mipmap");
        int resSkip             = this.getResourceId("mrp_skip","mipmap");
        int resClose             = this.getResourceId("mrp_close","mipmap");

        Notification.Action rewindAction  = new Notification.Action.Builder(resPrev, "Previous", pRewind).build();
        Notification.Action playAction  = new Notification.Action.Builder(resPlay, "Play", pPlay).build();
        // playStatus names the button to offer and defaults to play. pause means playing, with a
        // pause button or a stop button in pauseMode 1; play means paused with a play button.
        // Another non-empty value keeps the play button and leaves playbackState unchanged, while
        // an empty value sets STATE_PLAYING with a play button.
        if(settings.optString("playStatus", "play") != "") {
            if(settings.optString("playStatus", "play").equals("pause")) {
                playbackState = PlaybackState.STATE_PLAYING;
                if(radioJson != null && radioJson.optInt("pauseMode",2) == 1) {
                    playAction = new Notification.Action.Builder(resStop,"Stop", pPlay).build();
                } else {
                    playAction = new Notification.Action.Builder(resPause,"Pause", pPlay).build();
                }
            } else if(settings.optString("playStatus", "play").equals("play")) {
                playbackState = PlaybackState.STATE_PAUSED;
                playAction = new Notification.Action.Builder(resPlay,"Play", pPlay).build();
            }
        } else {
                playbackState = PlaybackState.STATE_PLAYING;
        }

        // Actions go previous, play, next, stop; the compact view shows indexes 0 to 2, so the
        // close action appears only when expanded.
        Notification.Action fastforwardAction  = new Notification.Action.Builder(resSkip, "Next", pFastForward).build();
        Notification.Action stopAction  = new Notification.Action.Builder(resClose, "Stop", pStop).build();

        // Title and Text
        Notification.Builder notification = (new Notification.Builder(context)).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .addAction(rewindAction)
                .addAction(playAction)
                .addAction(fastforwardAction)
                .addAction(stopAction)
                .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0,1,2)
                        .setMediaSession(mediaSession.getSessionToken()))
                .setSmallIcon(getIconResId(settings));


    // The station logo is used only when logos are on and a logo URL is set; otherwise the
    // notification_logo resource, or icon if that is missing.
    if (showLogos && settings.optString("logo").isEmpty() == false) {
        notification.setLargeIcon(logoBitmap);
    } else {
        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),this.getResourceId("notification_logo","mipmap")));
    }

        notificationData = settings;

        // Before O there are no channels, so a hidden notification is only lowered to minimum
        // priority.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notification.setChannelId(channelId);
        } else if (settings.optBoolean("hidden", true)) {
            notification.setPriority(Notification.PRIORITY_MIN);
        }

        applyNotificationColor(notification, settings);

        // Launch notification.
        if (launchIntent != null && settings.optBoolean("resume")) {
            // Only with resume true does tapping open the app; the flags bring an existing
            // activity to the front instead of stacking a new one.
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    NOTIFICATION_ID,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setContentIntent(contentIntent);
        }

        // Pushes the playbackState chosen above to the session, so each build also updates the
        // session's state and actions.
        updatePlaybackState();

        // A paused notification is not ongoing, so the user can dismiss it.
        if(player != null && player.isPaused()) {
            notification.setOngoing(false);
        }

        return notification.build();
    }

    /**
     * pauseMode 1 treats pause as a full stop, and startPlayback then prepares currentUrl again;
     * otherwise the player pauses and exitForeground keeps the notification.
     */
    public final void pausePlayback() {
        if(player != null) {
            if (radioJson != null && radioJson.optInt("pauseMode",2) == 1) {
                stopPlayback();
            } else {
                exitForeground();
                player.pause();
            }
        }
    }

    public final void startPlayback() {
        if(player != null) {
            if (radioJson != null && radioJson.optInt("pauseMode",2) == 1) {
                playUrl(currentUrl,null,true);
            } else {
                // enterForeground(true) also restarts polling and the seconds counter, whose
                // callbacks exitForeground removed.
                enterForeground(true);
                player.play();
            }
        }
    }

    /**
     * The foreground change is decided from the state before the toggle: a paused player is about
     * to play, so foreground is entered first.
     */
    public void togglePlayPause() {
        if (player != null) {
            if (player.isPaused()) {
                enterForeground(true);
            } else {
                exitForeground();
            }
            player.togglePlayPause();
        }
    }

    /**
     * Each resource is released and nulled, so a repeat call does nothing. Afterwards methods that
     * check the player do nothing or return -1, but isPaused needs the player.
     */
    public void releaseResources() {
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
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

    public class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pausePlayback();
            }
        }
    }

    /**
     * Only the first session's token becomes the service token, since the check skips
     * setSessionToken once a token is set; a session recreated by buildNotification is not handed
     * to the browser framework. Every callback swallows its exceptions.
     */
    public final void initMediaSession(Context context) {
        mediaSession = new MediaSession(context,ForegroundService.class.getSimpleName());

        if (getSessionToken() == null) {
            setSessionToken(mediaSession.getSessionToken());
        }

        mediaSession.setCallback(new MediaSession.Callback() {

            @Override
            public void onPlay() {
                try{
                    startPlayback();
                } catch(Exception ignored) {}
            }

            @Override
            public void onStop() {
                try{
                    stopPlayback();
                } catch(Exception ignored) {}
            }

            @Override
            public void onPause() {
                try{
                    pausePlayback();
                } catch(Exception ignored) {}
            }

            @Override
            public void onSkipToNext() {
                try{
                    if(!inBackground && webView != null) {
                        webView.sendJavascript("MRP._skipRadioBackwardGesture(true);");
                    } else {
                        skipRadio(1);
                    }
                } catch(Exception ignored) {}
            }

            @Override
            public void onSkipToPrevious() {
                try{
                    if(!inBackground && webView != null) {
                        webView.sendJavascript("MRP._skipRadioForwardGesture(true);");
                    } else {
                        skipRadio(0);
                    }
                } catch(Exception ignored) {}
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {

             // Id 0 is the placeholder item listed when no station state exists; it plays a fixed
             // blank audio URL. Any other id goes to loadRadio, which needs radioJson.
             if(mediaId.equals("0")) {
                 playUrl("https://media.example/assets/audio/blank.mp3", null, true);
             } else {
                 loadRadio(mediaId);
             }


            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                try {
                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                        // Keys act only on ACTION_DOWN, so one press acts once.
                        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                                startPlayback();
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                                pausePlayback();
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                                // A headset's single button acts as the play or the pause key.
                                if (isPaused()) {
                                    startPlayback();
                                } else {
                                    pausePlayback();
                                }
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                                if(!inBackground && webView != null) {
                                    webView.sendJavascript("MRP._skipRadioForwardGesture(true);");
                                } else {
                                    skipRadio(0);
                                }
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                                if(!inBackground && webView != null) {
                                    webView.sendJavascript("MRP._skipRadioBackwardGesture(true);");
                                } else {
                                    skipRadio(1);
                                }
                            }
                        }
                    }
                } catch(Exception ignored) {}


                // Every media button intent is reported as handled, so keys not matched above get
                // no default handling.
                return true;
            }
        });
        // Lets the session receive transport controls and media buttons, and activating it makes
        // it eligible for media key routing.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setActive(true);
    }
    @Override
    public void onDestroy() {
        // Teardown order: timers, saveState, controller, web view, player resources, then the
        // app's first task is finished, and finally the notification and wake lock go and the
        // service stops itself. Risky steps swallow their exceptions so the rest still runs.
        // stopApp and the sleep timer also call this directly.
        super.onDestroy();

        if (rnoHandler != null && rnoRunnable != null) {
            rnoHandler.removeCallbacks(rnoRunnable);
            rnoHandler = null;
        }
        if (secondsHandler != null && secondsRunnable != null) {
            secondsHandler.removeCallbacks(secondsRunnable);
            secondsHandler = null;
        }
        if (sleepHandler != null && sleepRunnable != null) {
            sleepHandler.removeCallbacks(sleepRunnable);
            sleepHandler = null;
        }
        if (fadeHandler != null && fadeRunnable != null) {
            fadeHandler.removeCallbacks(fadeRunnable);
            fadeHandler = null;
        }
        if (volumeHandler != null && volumeRunnable != null) {
            volumeHandler.removeCallbacks(volumeRunnable);
            volumeHandler = null;
        }

        try {
            saveState();
        } catch (Exception ignored) {
        }
        try {
            this.controller.release();
            this.controller = null;
        } catch (Exception ignored) {
        }
        if (webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        releaseResources();

        try {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.AppTask appTask = activityManager.getAppTasks().get(0);
            appTask.finishAndRemoveTask();

        } catch (Exception ignore) {
        }
        running = false;
        clearNotification();
        stopSelf();
    }

    public final long getPlaybackActions() {
        // Without a session only play-pause and play by id or search are offered; otherwise pause
        // or play is added by the current state, plus skip to previous and next.
        if(mediaSession == null){
            return PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH;
        } else {
            long extraActions = playbackState == PlaybackState.STATE_PLAYING
                    ? PlaybackState.ACTION_PAUSE
                    : PlaybackState.ACTION_PLAY;
            return (PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH | extraActions)
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT;
        }
    }

    /**
     * Position is reported as unknown at speed 1, as for a live stream. Needs mediaSession to be
     * non-null.
     */
    public final void updatePlaybackState() {
        PlaybackState.Builder builder = new PlaybackState.Builder().setActions(getPlaybackActions());
        builder.setState(playbackState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0F);
        mediaSession.setPlaybackState(builder.build());
    }

    /**
     * Minutes become whole seconds plus 50 ms: 1.5 gives 90050 ms and 0.01 gives 50 ms. Any
     * earlier timer, fade and volume ramp are cancelled first, which also writes sleepTimer 0
     * before the new value.
     */
    public void startSleepTimer(final float minutes) {
        sleepTimerMillis = ((int)(60 * minutes))*1000 + 50;
        cancelSleepTimer();
        try {
            if(this.backgroundState != null) {
                this.backgroundState.put("sleepTimer", sleepTimerMillis);
            }
        } catch (JSONException ignored) {
        }

        // When the time is up the player is stopped and the whole service torn down through
        // onDestroy.
        sleepHandler = new Handler(Looper.getMainLooper());
        sleepRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    player.stop();
                    onDestroy();
                }
                catch (Exception ignored) {}
            }
        };
        sleepHandler.postDelayed(sleepRunnable, sleepTimerMillis);

        // Ticks every second, counting sleepTimerMillis down in step with the sleep runnable.
        fadeHandler = new Handler(Looper.getMainLooper());
        fadeRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    sleepTimerMillis -= 1000;
                    try {
                            if(backgroundState != null) {
                                backgroundState.put("sleepTimer", sleepTimerMillis);
                            }
                        } catch (JSONException ignored) {
                        }
                    // Fade the volume out during the last 15 seconds
                    if(sleepTimerMillis <= 15000) {
                        // Example: 1 minute gives 60050 ms; the 46th tick leaves 14050, at most
                        // 15000, so ticking ends and the volume falls 0.01 every 140 ms. From 1.0
                        // that takes 100 steps, about 14 s, ending near when the sleep runnable
                        // fires.
                        if (fadeHandler != null && fadeRunnable != null) {
                            fadeHandler.removeCallbacks(fadeRunnable);
                            fadeHandler = null;
                        }
                        volumeLevel = player.getVolume();
                        volumeBeforeFade = volumeLevel;
                        volumeHandler = new Handler(Looper.getMainLooper());
                        volumeRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    volumeLevel -= 0.01f;
                                    if (volumeLevel > 0.0f) {
                                        player.setVolume(volumeLevel);
                                    } else {
                                        if (volumeHandler != null && volumeRunnable != null) {
                                            volumeHandler.removeCallbacks(volumeRunnable);
                                            volumeHandler = null;
                                        }
                                        player.setVolume(volumeLevel);
                                    }
                                    volumeHandler.postDelayed(volumeRunnable, 140);
                                } catch (Exception ignored) {}
                            }
                        };
                        volumeHandler.postDelayed(volumeRunnable, 140);
                    } else {
                        fadeHandler.postDelayed(fadeRunnable, 1000);
                    }
                }
                catch (Exception ignored) {}
            }
        };
        fadeHandler.postDelayed(fadeRunnable, 1000);
    }

    /**
     * Writes sleepTimer 0 and removes all three callbacks; the volume is restored only when a fade
     * was running.
     */
    public void cancelSleepTimer() {
        try {
            if(backgroundState != null) {
                backgroundState.put("sleepTimer", 0);
            }
        } catch (JSONException ignored) {
        }

        if (sleepHandler != null && sleepRunnable != null) {
            sleepHandler.removeCallbacks(sleepRunnable);
            sleepHandler = null;
        }
        if (fadeHandler != null && fadeRunnable != null) {
            fadeHandler.removeCallbacks(fadeRunnable);
            fadeHandler = null;
        }
        if (volumeHandler != null && volumeRunnable != null) {
            volumeHandler.removeCallbacks(volumeRunnable);
            volumeHandler = null;
            // A fade cut short gives back the volume it started from.
            setPlayerVolume(volumeBeforeFade);
        }
    }

    /**
     * Records inBackground into backgroundState and overwrites backgroundState.json in the app
     * files directory with it; write errors are only printed.
     */
    public void saveState() {
        Context context = getApplicationContext();
        if (backgroundState != null) {
            try {
                backgroundState.put("inBackground", inBackground);
            } catch (JSONException ignored) {
            }

            File backgroundStateFile = new File(context.getFilesDir() + "/backgroundState.json");
            if (backgroundStateFile.exists()) {
                backgroundStateFile.delete();
            }
            try {
                backgroundStateFile.createNewFile();
                Writer writer = new BufferedWriter(new FileWriter(backgroundStateFile));
                writer.write(backgroundState.toString());
                writer.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * GETs a=RNO for currentRadioId and hands the answer to runOnResponse. Needs radioJson to be
     * set.
     */
    public final void fetchNowPlaying() {
        String u = radioJson.optString("apiEntrance") + "?v=" + radioJson.optString("apiVersion") + "&o=" + radioJson.optString("currentOS") + "&a=RNO&idradio=" + radioJson.optString("currentRadioId") + "&art=false&artSize=1x";
        String ua = radioJson.optString("userAgent");
        String hl = radioJson.optString("hlRNO");
        new AsyncRunner().executeAsync(new ApiRequest("GET", u, "", ua, hl), response -> runOnResponse(response));
    }

    /**
     * Stores the id before the request, so polling and skipping already use the new station. The
     * a=R answer goes to runOnRadioResponse. Needs radioJson to be set.
     */
    public final void loadRadio(String radioId) {
        try {
            radioJson.put("currentRadioId", radioId);
        } catch (JSONException ignored) {
        }

        String u = radioJson.optString("apiEntrance") + "?v=" + radioJson.optString("apiVersion") + "&o=" + radioJson.optString("currentOS") + "&a=" + "R" + "&id=" + radioId + "&demoMode=" + "0";
        String ua = radioJson.optString("userAgent");
        String hl = radioJson.optString("hlRadio");
        if (!u.equals("")) {
            new AsyncRunner().executeAsync(new ApiRequest("GET", u, "", ua, hl), response -> runOnRadioResponse(response));
        }
    }

    /**
     * Reads two saved files in the files directory: one replaces radioJson, the other
     * notificationData. A missing file or unparsable content leaves that field unchanged.
     */
    public final void restoreState() {
        String jsondata = "";
        File backgroundStateFile = new File(this.getFilesDir() + "/backgroundStateToResume.json");
        if (backgroundStateFile.exists()) {
            try {
                FileInputStream stream = new FileInputStream(backgroundStateFile);
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();
                jsondata = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
            }


            try {
                radioJson = new JSONObject(jsondata);
            } catch (JSONException ignored) {
            }
        }

        backgroundStateFile = new File(this.getFilesDir() + "/backgroundStateToResumeNotification.json");
        if (backgroundStateFile.exists()) {
            try {
                FileInputStream stream = new FileInputStream(backgroundStateFile);
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();
                jsondata = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            try {
                notificationData = new JSONObject(jsondata);
            } catch (JSONException ignored) {
            }
        }
    }

    // direction: 0 = previous radio, 1 = next radio
    public final void skipRadio(int direction) {
        // Any running now-playing poll is cancelled first, even if no new station is found.
        // Example: ids a, b, c with b current and direction 1 loads c and raises listIndex by one.
        // listIndex is adjusted by one and not taken from the list position.
        try {
            if (rnoHandler != null && rnoRunnable != null) {
                rnoHandler.removeCallbacks(rnoRunnable);
                rnoHandler = null;
            }
            if (radioJson != null) {
                String currentId = radioJson.optString("currentRadioId");
                int listIndex = radioJson.optInt("listIndex");
                JSONArray radios = radioJson.getJSONArray("radios");
                String nextId = "0";
                int target = 0;
                for (int i = 0; i < radios.length(); i++) {
                    if (radios.getJSONObject(i).get("id").toString().equalsIgnoreCase(currentId)) {
                        if (direction == 0) {
                            target = i - 1;
                        } else if (direction == 1) {
                            target = i + 1;
                        }
                        // At either end of the list the index is out of range, getJSONObject
                        // throws, and the catch ends the skip without loading.
                        JSONObject radio = radios.getJSONObject(target);
                        if (radio != null) {
                            nextId = radio.optString("id");
                            if (direction == 0) {
                                listIndex--;
                                radioJson.put("listIndex", listIndex);
                            } else if (direction == 1) {
                                listIndex++;
                                radioJson.put("listIndex", listIndex);
                            }
                        }
                        // Setting i to the length ends the loop after the first match.
                        i = radios.length();
                    }
                }
                if (nextId != "0") {
                    loadRadio(nextId);
                }
            }
        } catch (JSONException ignored) {}
    }

    public final void clearNotification() {
        // Removes the notification as well, unlike exitForeground, and cancels it again; the wake
        // lock is released and nulled.
        stopForeground(true);
        foreground = false;
        getNotificationManager().cancel(NOTIFICATION_ID);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void playUrl(String url, JSONObject json, boolean autoplay) {
        if(player != null) {
            // Enters foreground without starting timers; polling is started below after any old
            // poll is removed. A non-null json replaces radioJson before the stream is prepared.
            enterForeground(false);
            currentUrl = url;
            if (json != null) {
                radioJson = json;
            }
            Uri uri = Uri.parse(url);
            player.prepare(uri, autoplay);
            // With autoplay off the player never reports playing, so the visible page is told it
            // is paused here.
            if (!autoplay && !inBackground && webView != null) {
                webView.sendJavascript("MediaEvents._paused();");
            }
            if (rnoHandler != null && rnoRunnable != null) {
                rnoHandler.removeCallbacks(rnoRunnable);
                rnoHandler = null;
            }

            startRnoTimer();
        }
    }

    public void stopPlayback() {
        exitForeground();
        if(player != null) {
            player.stop();
        }
    }

    /**
     * Does nothing when already foreground. startForeground runs only on M and later, but the wake
     * lock and, when asked, the poll and seconds timers start on any version.
     */
    public final void enterForeground(boolean startTimers) {
        if(!foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Start foreground notification.
                if (notificationData != null) {
                    startForeground(NOTIFICATION_ID, buildNotification(notificationData));
                } else {
                    startForeground(NOTIFICATION_ID, buildDefaultNotification());
                }
            }

            PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melsabex:wakelock");
            wakeLock.acquire();

            if(startTimers) {
                startRnoTimer();
                startSecondsTimer();
            }
            foreground = true;
        }
    }

    /**
     * Does nothing unless foreground. Removes all pending callbacks but keeps the handlers, and
     * stopForeground(false) keeps the notification posted.
     */
    public final void exitForeground() {
        if(foreground) {
            wakeLock.release();
            wakeLock = null;

            if (rnoHandler != null) {
                rnoHandler.removeCallbacksAndMessages(null);
            }
            if(secondsHandler != null) {
                secondsHandler.removeCallbacksAndMessages(null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stopForeground(false);
            }
            foreground = false;
        }
    }

    /**
     * newLogo true forces the next build to reload the logo from scratch by clearing freshStream
     * and the cached bitmap.
     */
    public void updateNotification(JSONObject json, boolean newLogo) {
        if(newLogo) {
            this.freshStream = false;
            this.logoBitmap = null;
        }

        Notification notification = buildNotification(json);
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }

    public void setStreamType(int streamType)
    {
        if(player != null) {
            player.setStreamType(streamType);
        }
    }

    /**
     * Only the client with the package name checked here gets a root; any other client gets null
     * and cannot browse.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Name of the place to browse. Allows browsing by radiolist.
        if (clientPackageName.equals("com.google.android.projection.gearhead")) {
            return new MediaBrowserService.BrowserRoot(rootId, null);
        }

        return null;
    }




    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> list) {
        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        if (rootId.equals(parentId)) {

            // When nothing has played in this instance, saved state is restored and, if it has a
            // stream URL, playback starts in background with a fresh logo before the list is
            // built.
            if(currentUrl.equals("")) {
                restoreState();
                if(radioJson != null && radioJson.optString("streamingurl","").equalsIgnoreCase("") == false) {
                    setInBackground(true);
                    startForegroundNotification();
                    updateNotification(notificationData, true);
                    playUrl(radioJson.optString("streamingurl",""), null, true);
                }
            }
            if (radioJson != null) {
                try {
                    JSONArray myListArray = radioJson.getJSONArray("radios");
                    for (int i = 0; i < myListArray.length(); ++i) {
                        JSONObject item = myListArray.getJSONObject(i);
                        MediaDescription.Builder builder = (new MediaDescription.Builder());
                        builder.setMediaId(item.get("id").toString());
                        builder.setTitle(item.get("n").toString());
                            builder.setIconUri(Uri.parse("https://media.example/assets/images/radio/" + item.get("id").toString() + "/s1x.png?v=" + item.get("lv")));

                        mediaItems.add(new MediaBrowser.MediaItem(builder.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
                    }
                } catch (JSONException e) {

                }
            } else {
                // Without station state only the placeholder item with id 0 is offered, which
                // onPlayFromMediaId plays as a blank file.
                MediaDescription.Builder builder = (new MediaDescription.Builder());
                builder.setMediaId("0");
                builder.setTitle("Please open a radio in the app first.");
                mediaItems.add(new MediaBrowser.MediaItem(builder.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
        } else if (playlistId.equals(parentId)) {
            if (radioJson != null) {

                try {
                    JSONArray myListArray = radioJson.getJSONArray("radios");
                    for (int i = 0; i < myListArray.length(); ++i) {
                        JSONObject item = myListArray.getJSONObject(i);
                        MediaDescription.Builder builder = (new MediaDescription.Builder());
                        builder.setMediaId(item.get("id").toString());
                        builder.setTitle(item.get("n").toString());
                            builder.setIconUri(Uri.parse("https://media.example/assets/images/radio/" + item.get("id").toString() + "/s1x.png?v=" + item.get("lv")));

                        mediaItems.add(new MediaBrowser.MediaItem(builder.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
                    }
                } catch (JSONException e) {

                }
            } else {
                // No station state for the playlist gives a null result rather than an empty list.
                mediaItems = null;
            }
        } else if (!homepageId.equals(parentId)) {
            mediaItems = null;
        }
        list.sendResult(mediaItems);
    }


    /**
     * Starts only when hasRNO is the string 1. The first poll runs after delay, and each run
     * fetches only while in background and playing but reschedules either way. Any previous
     * handler is replaced without removing its callbacks.
     */
    public final void startRnoTimer() {
        if (radioJson != null) {
            if(radioJson.optString("hasRNO").equalsIgnoreCase("1")) {
                delay = defaultDelay;
                emptyTitleCount = 0;
                rnoHandler = new Handler(Looper.getMainLooper());
                rnoRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(inBackground && !isPaused()) {
                                fetchNowPlaying();
                            }
                            rnoHandler.postDelayed(this, delay);
                        } catch (Exception ignored) {
                        }
                    }

                };
                rnoHandler.postDelayed(rnoRunnable, delay);
            }
        }
    }

    /**
     * Any earlier counter is removed first, so only one runs. Each second while playing adds 1 to
     * seconds and bitrate/8*1024 to totalDataUsage, for example 16384 at bitrate 128; while paused
     * it keeps ticking without counting.
     */
    public final void startSecondsTimer() {
        if (secondsHandler != null && secondsRunnable != null) {
            secondsHandler.removeCallbacks(secondsRunnable);
            secondsHandler = null;
        }
        secondsHandler = new Handler(Looper.getMainLooper());
        secondsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        if (!isPaused()) {
                            int count = backgroundState.optInt("seconds") + 1;
                            backgroundState.put("seconds", count);
                            backgroundState.put("totalDataUsage", backgroundState.optInt("totalDataUsage") + ((radioJson.optInt("bitrate") / 8) * 1024));
                        }
                    } catch (JSONException ignored) {
                    }

                    secondsHandler.postDelayed(this, 1000);
                } catch (Exception ignored) {
                }
            }
        };
        secondsHandler.postDelayed(secondsRunnable, 1000);
    }

    /**
     * Restarts the counter so counting goes into the new object.
     */
    public void setBackgroundState(JSONObject state) {
        this.backgroundState = state;
        startSecondsTimer();
    }

    public void setWebView(WebViewBridge bridge) {
        this.webView = bridge;
    }


    public void setPlayerVolume(float volume) {
        if(player != null) {
            player.setVolume(volume);
        }
    }
    public void setPlayerMuted(boolean muted) {
        if(player != null) {
            player.setMuted(muted);
        }
    }
}
