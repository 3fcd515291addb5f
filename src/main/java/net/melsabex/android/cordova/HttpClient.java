package net.melsabex.android.cordova;

import app.media.stream.core.util.AsyncRunner;

import java.util.concurrent.Callable;

/**
 * Runs a request off the main thread and hands its result to the callback on the main looper: the
 * same work as AsyncRunner.
 */
public class HttpClient extends AsyncRunner {
  public <R> void execute(Callable<R> callable, Callback<R> callback) {
    executeAsync(callable, callback);
  }
}
