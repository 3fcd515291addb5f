package app.media.stream.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a call off the main thread and hands its result to a callback on the main looper, where
 * the service's callbacks may touch the notification and its Handlers.
 */
public class AsyncRunner {

    public interface Callback<R> {
        void onComplete(R result);
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncRunner");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A call that throws hands on null.
     */
    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            R result = null;
            try {
                result = callable.call();
            } catch (Exception ignored) {
            }
            final R answer = result;
            handler.post(() -> callback.onComplete(answer));
        });
    }
}
