package app.support;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * An Executor that runs each command on the thread of a Handler's looper (MyApplication passes
 * the main looper, so TaskPool callbacks reach listeners on the UI thread).
 */
public class HandlerExecutor implements Executor {

    private final Handler handler;

    public HandlerExecutor(Handler handler) {
        if (handler == null) throw new NullPointerException("handler");
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        if (!handler.post(command)) {
            throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
