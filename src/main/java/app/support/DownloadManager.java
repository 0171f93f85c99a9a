package app.support;

import android.content.Context;

/** The French (FR) source's manager: the account sync AppLifecycleTracker runs for it. */
public class DownloadManager extends SourceAccountSync {

    private static DownloadManager instance;

    private DownloadManager() {
        super("AnimeFrench");
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) instance = new DownloadManager();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void refreshAccount(Context context) {
        restoreAccount(context);
    }
}
