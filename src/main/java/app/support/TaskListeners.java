package app.support;

/** Callbacks a DownloadTask reports to besides the pool's listeners. */
public final class TaskListeners {

    private TaskListeners() {
    }

    /** Told, on the pool's callback executor, when the task's work threw. */
    public interface ErrorListener {
        void onError(Throwable th);
    }
}
