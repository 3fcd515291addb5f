package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.service.media.Children;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import api.ApiStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** What both services' tests share: the host's part of Android, the API stand-in and the page's saved state. */
public final class Host {
  public static MediaPlayer lastPlayer;

  /** Lets the host's MediaPlayer play any stream, and keeps the last player made. */
  public static void streams() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
  }

  /** Whether the last player made was released, as a stop leaves it. */
  public static boolean stopped() {
    return shadowOf(lastPlayer).getState() == ShadowMediaPlayer.State.END;
  }

  /** Makes the host's MediaPlayer fail to load the given stream. */
  public static void failing(String url) {
    ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), new IOException());
  }

  /** The radio state the page leaves, pointing at the stand-in; station 102 is current. */
  public static JSONObject state(ApiStandIn api) throws JSONException {
    JSONArray radios = new JSONArray()
        .put(new JSONObject().put("id", "101").put("n", "Alpha Radio").put("lv", "3"))
        .put(new JSONObject().put("id", "102").put("n", "Beta FM").put("lv", "1"))
        .put(new JSONObject().put("id", "103").put("n", "Gamma Live").put("lv", "7"));
    return new JSONObject().put("apiEntrance", api.apiEntrance()).put("imagesServer", api.imagesServer())
        .put("apiVersion", "3").put("currentOS", "android").put("userAgent", "RadioHost/1.0")
        .put("hlRadio", "hl-radio").put("hlRNO", "hl-rno").put("cachedCountry", "DE").put("logoSize", "1x").put("showRadioLogos", 1)
        .put("radios", radios).put("currentRadioId", "102").put("listIndex", 1);
  }

  public static void save(Context context, String name, Object json) throws IOException {
    Files.writeString(new File(context.getFilesDir(), name).toPath(), json.toString());
  }

  /** Runs the main looper until the condition holds; the API answers on threads of its own. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(10);
    }
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the given time pass on the main looper, running its timers. */
  public static void pass(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A WebView for the page that keeps every script it is given. */
  public static WebView recording(Context context, List<String> scripts) {
    return new WebView(context) {
      @Override
      public void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
      }
    };
  }

  /** A start intent as the system delivers a PendingIntent's: parcelled and read back. */
  public static Intent delivered(Intent intent) {
    Parcel parcel = Parcel.obtain();
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent copy = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    return copy;
  }

  /** A media button press or release, as the session service hands it on. */
  public static void key(MediaSession.Callback session, int action, int code) {
    session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
    idle();
  }

  /** What onLoadChildren sends for the parent id: the media ids, or null. */
  public static List<String> browse(MediaBrowserService service, String parentId) {
    Children children = new Children(service);
    service.onLoadChildren(parentId, children);
    if (children.items == null) return null;
    List<String> ids = new ArrayList<>();
    for (MediaBrowser.MediaItem item : children.items) ids.add(item.getMediaId());
    return ids;
  }

  /** Hands a bindService to the service the binder its onBind returns, as Android does. */
  public static void bindable(Service service) {
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(service, service.getClass()), service.onBind(new Intent()));
  }

  /** A change of the active network, as Android reports it to every registered callback. */
  public static void connect(Context context, int type, int subtype) throws InterruptedException {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
      callback.onAvailable(manager.getActiveNetwork());
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Browses the service as Android Auto does and plays the first station under its root by media id. */
  public static String playFirstListed(MediaBrowserService service) {
    String root = service.onGetRoot("com.google.android.projection.gearhead", 0, null).getRootId();
    String station = browse(service, root).get(0);
    callback(ReflectionHelpers.getField(service, "mediaSession")).onPlayFromMediaId(station, null);
    return station;
  }

  /** The callback a session was given, as the system's session service calls it. */
  public static MediaSession.Callback callback(MediaSession session) {
    return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
  }

  public static List<String> actions(Notification notification) {
    List<String> titles = new ArrayList<>();
    for (Notification.Action action : notification.actions) titles.add(action.title.toString());
    return titles;
  }

  public static String title(Notification notification) {
    return notification.extras.getString(Notification.EXTRA_TITLE);
  }
}
