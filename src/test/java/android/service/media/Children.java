package android.service.media;

import android.media.browse.MediaBrowser;

import java.util.List;

/** Catches what a media browser service sends from onLoadChildren, as the system's binder would. */
public class Children extends MediaBrowserService.Result<List<MediaBrowser.MediaItem>> {
  public List<MediaBrowser.MediaItem> items;

  public Children(MediaBrowserService service) {
    service.super("children");
  }

  @Override
  void onResultSent(List<MediaBrowser.MediaItem> result, int flags) {
    items = result;
  }
}
