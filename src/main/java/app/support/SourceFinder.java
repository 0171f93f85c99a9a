package app.support;

import android.content.Context;

/** The Portuguese (PT) source's manager: the account sync AppLifecycleTracker runs for it. */
public class SourceFinder extends SourceAccountSync {

    private static SourceFinder instance;

    private SourceFinder() {
        super("AnimeBrasil");
    }

    public static synchronized SourceFinder getInstance() {
        if (instance == null) instance = new SourceFinder();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }
}
