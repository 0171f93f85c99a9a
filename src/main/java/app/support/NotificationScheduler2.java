package app.support;

import android.content.Context;

/** The German (DE) source's manager: the account sync AppLifecycleTracker runs for it. */
public class NotificationScheduler2 extends SourceAccountSync {

    private static NotificationScheduler2 instance;

    private NotificationScheduler2() {
        super("AnimeGerman");
    }

    public static synchronized NotificationScheduler2 getInstance() {
        if (instance == null) instance = new NotificationScheduler2();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }
}
