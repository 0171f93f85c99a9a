/*
 * Tracks which activity is in front and reacts when the app's UI is hidden and then shown again.
 * onActivityCreated, onActivityStarted and onActivityResumed all record their activity in
 * currentActivity, and the other methods use it as their Context. When onTrimMemory reports
 * TRIM_MEMORY_UI_HIDDEN, it marks the app as backgrounded and stamps lastPauseTime. If accounts
 * are enabled and the last sync is two or more days old, it also starts a thread that calls the
 * sync or refresh method of the helper matching the stored ANIME-SOURCE code. The next
 * onActivityResumed reads that flag and that time to decide whether to ask AdManager for an ad.
 */
package ani.appworld;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.support.AdManager;
import app.support.AnimeTracker;
import app.support.AnimeUrls;
import app.support.AnimeIndoSource;
import app.support.AnimeSiteManager;
import app.support.AnimeThaiSource;
import app.support.DownloadManager;
import app.support.FavoriteTracker;
import app.support.FollowManager;
import app.support.NotificationScheduler;
import app.support.NotificationScheduler2;
import app.support.NotificationScheduler3;
import app.support.SourceFinder;
import app.support.TurkAnimeRepository;

/**
 * Of the callbacks implemented here, only the created, started, resumed and trim-memory ones do
 * any work; the rest are empty.
 */
@TargetApi(14)
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private final String TAG = AppLifecycleTracker.class.getSimpleName();
    /**
     * Last activity reported by created, started or resumed; no callback clears it, so it can
     * still refer to an activity that has paused or been destroyed.
     */
    private Activity currentActivity;
    /**
     * Wall-clock time in ms when the UI was last hidden; onActivityResumed compares it against a
     * gap of 60 000 ms.
     */
    private long lastPauseTime;
    /**
     * Set each time the UI is hidden and cleared by the first resume after that, so the ad check
     * runs once per return to the foreground.
     */
    private boolean wasBackgrounded = false;
    /**
     * volatile because it is set in onTrimMemory and cleared on the worker thread started by
     * startAsyncCheck.
     */
    private volatile boolean isChecking = false;

    public AppLifecycleTracker() {
    }

    /**
     * Runs on the worker thread from startAsyncCheck. It compares the saved source code without
     * regard to case and calls the sync or refresh method of the one matching helper; an empty or
     * unmatched code calls nothing. At the end it clears isChecking, so the next hidden-UI event
     * may start another sync.
     */
    private void loadAdsForSource() {
        // Mode 0 is Context.MODE_PRIVATE, the same RootInfo file that RootTV writes the chosen
        // source to.
        SharedPreferences prefs = currentActivity.getSharedPreferences(
                "RootInfo",
                0);
        String langCode = prefs.getString("ANIME-SOURCE", "");

        // Each code has its own if; because the codes are distinct, at most one branch runs.
        if (langCode.equalsIgnoreCase("AR")) {
            AnimeTracker.getInstance().syncAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("DE")) {
            NotificationScheduler2.getInstance().syncAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("EN")) {
            AnimeSiteManager.getInstance().syncAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("ES")) {
            FollowManager.getInstance().syncAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("FR")) {
            DownloadManager.getInstance().refreshAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("ID")) {
            AnimeIndoSource.getInstance().syncAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("IT")) {
            NotificationScheduler3.getInstance().scheduleSync(currentActivity);
        }
        if (langCode.equalsIgnoreCase("PL")) {
            FavoriteTracker.getInstance().refreshAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("PT")) {
            SourceFinder.getInstance().syncAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("TH")) {
            AnimeThaiSource.getInstance().syncAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("TR")) {
            TurkAnimeRepository.getInstance().refreshAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("RU")) {
            AnimeUrls.getInstance().syncAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("VI")) {
            NotificationScheduler.getInstance().syncAccount(currentActivity);
        }
        if (langCode.equalsIgnoreCase("ZH")) {
        }

        // Cleared only after the helper call returns, so a second sync cannot begin while this one
        // runs.
        isChecking = false;
    }

    /**
     * A fresh thread keeps the helper calls off the thread that delivered onTrimMemory.
     */
    private void startAsyncCheck() {
        new Thread(this::loadAdsForSource).start();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;

        SharedPreferences prefs = activity.getSharedPreferences(
                "RootInfo",
                0);
        // On every resume the saved code is passed on in lower case through saveSourceLanguage; an
        // empty code is not passed on.
        String langCode = prefs.getString("ANIME-SOURCE", "");

        if (!langCode.isEmpty()) {
            AppUtils.saveSourceLanguage(activity, langCode.toLowerCase());
        }

        // wasBackgrounded is set only in onTrimMemory and is cleared here before the time test, so
        // a second resume without a new hide skips the ad path.
        if (wasBackgrounded) {
            wasBackgrounded = false;

            // Example: hidden at t=1 000 000 ms and resumed at t=1 070 000 gives 1 060 000 < 1 070
            // 000, so the ad path runs. Resumed at t=1 050 000 it does not, and a gap of exactly
            // 60 000 ms does not either.
            if ((lastPauseTime + 60000) < System.currentTimeMillis()) {
                if (!AdManager.adsLoaded) {
                    AdManager.showAdIfNeeded(currentActivity);
                }
            }
        }

        // Any activity whose simple class name contains "Detail" (case-sensitive) is reported to
        // AdManager on every resume, not only after a return from the background.
        String simpleName = activity.getClass().getSimpleName();

        if (simpleName.contains("Detail")) {
            AdManager.onDetailOpened(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onLowMemory() {
    }


    /**
     * Only TRIM_MEMORY_UI_HIDDEN is handled; other levels do nothing. The sync check is skipped
     * when no activity has been seen, when accounts are disabled or when a check is already
     * running, but the background flag and the time are set in every hidden-UI case.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            AdManager.onLowMemoryAd(currentActivity);

            if (currentActivity != null) {
                if (AppUtils.accountEnabled) {
                    // isChecking stops overlapping syncs. It is cleared by loadAdsForSource, or
                    // here on a parse error, an invalid email or when the 2-day limit is not
                    // reached.
                    if (!isChecking) {
                        isChecking = true;

                        // The session is refreshed as soon as a check begins, even if the email or
                        // time test then stops it.
                        AppUtils.getSessionManager().refreshSession();

                        String email = currentActivity.getSharedPreferences(
                                AppUtils.userPrefsName, Context.MODE_PRIVATE).getString(
                                "Email", "");

                        // A sync starts only when the stored email is valid and the last sync
                        // time, parsed with the default date-time format, is at least 2 whole days
                        // old.
                        if (AppUtils.isValidEmail(email)) {
                            try {
                                long timeDiff;

                                DateFormat credDateFormat = DateFormat
                                        .getDateTimeInstance();

                                Date d1 = credDateFormat
                                        .parse(AppUtils.getSessionManager()
                                                .getLastSyncTime(currentActivity));
                                Date d2 = new Date();

                                timeDiff = d2.getTime() - d1.getTime();

                                // TimeUnit.DAYS.convert truncates. A gap of 47 hours gives 1 day
                                // and no sync, while 48 hours gives 2 and starts one. A last-sync
                                // time in the future gives a negative gap and no sync.
                                if (TimeUnit.DAYS.convert(timeDiff,
                                        TimeUnit.MILLISECONDS) >= 2) {
                                    startAsyncCheck();
                                } else {
                                    isChecking = false;
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                                isChecking = false;
                            }
                        } else {
                            isChecking = false;
                        }
                    }
                }
            }

            boolean adLoaded = AdManager.adsLoaded;

            // Set after the sync decision, so the next resume knows the UI was hidden and when.
            wasBackgrounded = true;
            lastPauseTime = System.currentTimeMillis();
        }
    }

    /**
     * Null until the first activity is created; after that, the last activity recorded, which may
     * already be finished.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity,
                                  Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

}
