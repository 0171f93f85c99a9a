package app.support;

import android.content.Context;

/** The Polish (PL) source's manager: the account sync AppLifecycleTracker runs for it. */
public class FavoriteTracker extends SourceAccountSync {

    private static FavoriteTracker instance;

    private FavoriteTracker() {
        super("AnimePolish");
    }

    public static synchronized FavoriteTracker getInstance() {
        if (instance == null) instance = new FavoriteTracker();
        return instance;
    }

    /** Restores the signed-in account's backup into this source's lists (worker thread). */
    public void refreshAccount(Context context) {
        restoreAccount(context);
    }
}
