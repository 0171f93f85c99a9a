package app.support;

import android.content.Context;

/** The Arabic (AR) source's manager: the account sync AppLifecycleTracker runs for it. */
public class AnimeTracker extends SourceAccountSync {

    private static AnimeTracker instance;

    private AnimeTracker() {
        super("AnimeArabic");
    }

    public static synchronized AnimeTracker getInstance() {
        if (instance == null) instance = new AnimeTracker();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }
}
