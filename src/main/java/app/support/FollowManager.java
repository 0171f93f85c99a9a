package app.support;

import android.content.Context;

/** The Spanish (ES) source's manager: the account sync AppLifecycleTracker runs for it. */
public class FollowManager extends SourceAccountSync {

    private static FollowManager instance;

    private FollowManager() {
        super("AnimeSpanish");
    }

    public static synchronized FollowManager getInstance() {
        if (instance == null) instance = new FollowManager();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }
}
