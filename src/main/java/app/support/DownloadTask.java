package app.support;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One unit of work for TaskPool: doWork runs on a worker thread, then onSuccess (or the error
 * listener) runs on the pool's callback executor. I is the input set before submission, O the
 * result of doWork.
 */
public abstract class DownloadTask<I, O> {

    public enum Priority { LOW, NORMAL, HIGH }

    public static final int STATE_NEW = 0;
    public static final int STATE_QUEUED = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_SUCCEEDED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_CANCELLED = 5;

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final TaskListeners.ErrorListener errorListener;
    private volatile Priority priority = Priority.NORMAL;
    private volatile int state = STATE_NEW;
    private volatile long sequence;
    private volatile long finishedAt;
    private volatile I input;
    private volatile O result;
    private volatile Throwable error;

    public DownloadTask(TaskListeners.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /** The work itself, run on a worker thread. */
    protected abstract O doWork() throws Exception;

    /** Runs on the callback executor with doWork's result. */
    protected void onSuccess(O result) {
    }

    public void setInput(I input) {
        this.input = input;
    }

    /** Groups tasks in MyApplication's history; subclasses name what they work on. */
    public String getKey() {
        return String.valueOf(input);
    }

    public void setPriority(Priority priority) {
        this.priority = priority == null ? Priority.NORMAL : priority;
    }

    Priority getPriority() {
        return priority;
    }

    public boolean isFinished() {
        return state == STATE_SUCCEEDED || state == STATE_FAILED || state == STATE_CANCELLED;
    }

    /** Only finished tasks have a place in the history order. */
    public boolean isComparable() {
        return isFinished();
    }

    /** Finished tasks order by finish time, the earliest first. */
    public int compareTo(DownloadTask<?, ?> other) {
        return Long.compare(finishedAt, other.finishedAt);
    }

    // Pool side ---------------------------------------------------------------------------------

    void markQueued() {
        sequence = SEQUENCE.incrementAndGet();
        state = STATE_QUEUED;
    }

    long getSequence() {
        return sequence;
    }

    /** Runs doWork on the calling (worker) thread; returns the final state. */
    int execute() {
        if (state == STATE_CANCELLED) return state;
        state = STATE_RUNNING;
        try {
            result = doWork();
            return STATE_SUCCEEDED;
        } catch (Throwable e) {
            error = e;
            return STATE_FAILED;
        }
    }

    /** Runs on the callback executor once execute has returned. */
    void deliver(int finalState) {
        finishedAt = System.currentTimeMillis();
        state = finalState;
        try {
            if (finalState == STATE_SUCCEEDED) {
                onSuccess(result);
            } else if (finalState == STATE_FAILED && errorListener != null) {
                errorListener.onError(error);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void cancel() {
        finishedAt = System.currentTimeMillis();
        state = STATE_CANCELLED;
    }
}
