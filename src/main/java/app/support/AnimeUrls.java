package app.support;

import android.content.Context;

/** The Russian (RU) source's manager: the account sync AppLifecycleTracker runs for it. */
public class AnimeUrls extends SourceAccountSync {

    private static AnimeUrls instance;

    private AnimeUrls() {
        super("AnimeRussian");
    }

    public static synchronized AnimeUrls getInstance() {
        if (instance == null) instance = new AnimeUrls();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void syncAccount(Context context) {
        restoreAccount(context);
    }
}
