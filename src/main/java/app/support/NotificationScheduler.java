package app.support;

import android.content.Context;

/** The Vietnamese (VI) source's manager: the account sync AppLifecycleTracker runs for it. */
public class NotificationScheduler extends SourceAccountSync {

    private static NotificationScheduler instance;

    private NotificationScheduler() {
        super("AnimeViet");
    }

    public static synchronized NotificationScheduler getInstance() {
        if (instance == null) instance = new NotificationScheduler();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }
}
