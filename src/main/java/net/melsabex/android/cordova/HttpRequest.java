package net.melsabex.android.cordova;

import app.media.stream.core.util.ApiRequest;

/**
 * The net.melsabex service's name for one station API request: the same work as ApiRequest.
 */
public class HttpRequest extends ApiRequest {
  public HttpRequest(String method, String url, String params, String userAgent, String hl) {
    super(method, url, params, userAgent, hl);
  }
}
