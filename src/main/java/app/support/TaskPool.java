package app.support;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MyApplication's download queue. Submitted tasks wait in a priority queue (HIGH before NORMAL
 * before LOW, then first come first served) and run on a few worker threads; every state change
 * and the end of each task are reported to the listeners through the callback executor.
 */
public class TaskPool {

    /** Told of each task's state changes and of its end (what = the task's final state). */
    public interface TaskListener<I, O> {
        void onTaskStateChanged(DownloadTask<I, O> task, int what);

        void onTaskFinished(DownloadTask<I, O> task, int what);
    }

    private static final int WORKERS = 2;

    private final Executor callbackExecutor;
    private final List<TaskListener<Object, Object>> listeners = new CopyOnWriteArrayList<>();
    private ThreadPoolExecutor workers;

    public TaskPool(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    /** Starts the worker threads; after shutdown it starts a fresh set. */
    public synchronized void start() {
        if (workers != null && !workers.isShutdown()) return;
        AtomicInteger count = new AtomicInteger();
        workers = new ThreadPoolExecutor(WORKERS, WORKERS, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(),
                r -> {
                    Thread t = new Thread(r, "TaskPool-" + count.incrementAndGet());
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                });
    }

    /** Stops the workers; tasks still waiting are cancelled and reported as finished. */
    public synchronized void shutdown() {
        if (workers == null) return;
        List<Runnable> waiting = workers.shutdownNow();
        workers = null;
        for (Runnable r : waiting) {
            if (r instanceof Entry) {
                DownloadTask<?, ?> task = ((Entry) r).task;
                task.cancel();
                post(() -> {
                    notifyState(task, DownloadTask.STATE_CANCELLED);
                    notifyFinished(task, DownloadTask.STATE_CANCELLED);
                });
            }
        }
    }

    public void addListener(TaskListener<Object, Object> listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    /** Queues the task; it runs when a worker is free. */
    public void submit(DownloadTask<?, ?> task) {
        ThreadPoolExecutor pool;
        synchronized (this) {
            if (workers == null || workers.isShutdown()) start();
            pool = workers;
        }
        task.markQueued();
        post(() -> notifyState(task, DownloadTask.STATE_QUEUED));
        try {
            pool.execute(new Entry(task));
        } catch (RejectedExecutionException e) {
            task.cancel();
            post(() -> notifyFinished(task, DownloadTask.STATE_CANCELLED));
        }
    }

    private void run(DownloadTask<?, ?> task) {
        post(() -> notifyState(task, DownloadTask.STATE_RUNNING));
        int finalState = task.execute();
        post(() -> {
            task.deliver(finalState);
            notifyState(task, finalState);
            notifyFinished(task, finalState);
        });
    }

    private void post(Runnable r) {
        try {
            callbackExecutor.execute(r);
        } catch (RejectedExecutionException e) {
            r.run();
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyState(DownloadTask<?, ?> task, int what) {
        for (TaskListener<Object, Object> l : listeners) {
            l.onTaskStateChanged((DownloadTask<Object, Object>) task, what);
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyFinished(DownloadTask<?, ?> task, int what) {
        for (TaskListener<Object, Object> l : listeners) {
            l.onTaskFinished((DownloadTask<Object, Object>) task, what);
        }
    }

    /** Queue entry: orders by priority, then by submission. */
    private final class Entry implements Runnable, Comparable<Entry> {
        final DownloadTask<?, ?> task;
        final DownloadTask.Priority priority;
        final long sequence;

        Entry(DownloadTask<?, ?> task) {
            this.task = task;
            this.priority = task.getPriority();
            this.sequence = task.getSequence();
        }

        @Override
        public void run() {
            TaskPool.this.run(task);
        }

        @Override
        public int compareTo(Entry o) {
            int byPriority = o.priority.ordinal() - priority.ordinal();
            return byPriority != 0 ? byPriority : Long.compare(sequence, o.sequence);
        }
    }
}
