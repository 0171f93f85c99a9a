package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

/**
 * Stand-in for the ad service. No ad network can be reached from this build, so nothing is ever
 * loaded or shown: init only marks the service started, every "show" call returns at once, and
 * the launchers' wait-for-ad loops run out and open the source. The remove-ads state is the one
 * flag the settings screens read and the billing code clears (billing answers unpaid here).
 */
public class AdManager {

    private static final String TAG = "AdManager";

    /** True once init has run; the launchers and AppLifecycleTracker skip a second start. */
    public static volatile boolean adsLoaded = false;

    /** True when the user bought "remove ads"; billing answers unpaid, so it stays false. */
    public static volatile boolean adsRemoved = false;

    private AdManager() {
    }

    public static void init(Activity activity) {
        adsLoaded = true;
        Log.d(TAG, "ad service stand-in started; no ads will load");
    }

    public static void initAds(Activity activity) {
        init(activity);
    }

    /** No ad ever loads here. */
    public static boolean isAdLoaded() {
        return false;
    }

    public static boolean isAdReady() {
        return isAdLoaded();
    }

    /** Would show a full-screen ad; there is none, so the caller goes straight on. */
    public static void showInterstitial(Activity activity, boolean force) {
        skip("interstitial", activity);
    }

    public static void showAd(Activity activity, boolean force) {
        showInterstitial(activity, force);
    }

    /** Called when the app comes back after more than a minute in the background. */
    public static void showAdIfNeeded(Activity activity) {
        skip("resume ad", activity);
    }

    /** Called each time a Detail screen comes to the front. */
    public static void onDetailOpened(Activity activity) {
        skip("detail ad", activity);
    }

    /** Called when the whole UI goes to the background (TRIM_MEMORY_UI_HIDDEN). */
    public static void onLowMemoryAd(Activity activity) {
        skip("background ad", activity);
    }

    /** The settings row about ads: tells the user what the ad state is. */
    public static void showAdOptions(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Ads")
                .setMessage(adsRemoved
                        ? "Ads are removed for this account."
                        : "No ads are served in this build, so there are no ad choices to change.")
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    public static void showRemoveAdsDialog(Activity activity) {
        showAdOptions(activity);
    }

    public static void resetAds(Activity activity) {
        showAdOptions(activity);
    }

    public static void showAdInfo(Activity activity) {
        showAdOptions(activity);
    }

    public static void showAdDialog(Activity activity) {
        showAdOptions(activity);
    }

    /** The banner's layout follows the screen's orientation; the stand-in shows no banner. */
    public static void lockPortrait(Activity activity) {
        skip("portrait banner", activity);
    }

    public static void lockLandscape(Activity activity) {
        skip("landscape banner", activity);
    }

    /** The ad shown before a download starts: loaded ahead, then shown. */
    public static void prepareDownloadAd(Activity activity) {
        skip("download ad to load", activity);
    }

    public static void showDownloadAd(Activity activity) {
        skip("download ad", activity);
    }

    /** A screen's ads are freed when it goes. */
    public static void releaseAds(Activity activity) {
        skip("ads to free", activity);
    }

    /** A list's ad rows are freed when it goes; the stand-in puts none into it. */
    public static void release(androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter) {
        skip("ad rows to free", null);
    }

    // vi's names for the same calls.
    public static void onPortrait(Activity activity) {
        lockPortrait(activity);
    }

    public static void onLandscape(Activity activity) {
        lockLandscape(activity);
    }

    public static void beforeDownload(Activity activity) {
        prepareDownloadAd(activity);
    }

    public static void afterDownload(Activity activity) {
        showDownloadAd(activity);
    }

    public static void release(Activity activity) {
        releaseAds(activity);
    }
    /** pt's remove-ads row: the purchase flow (billing answers unpaid). */
    public static void purchase(Activity activity) {
        ani.appworld.AppUtils.getInstance().purchaseRemoveAds(activity);
    }

    // The it screens' names for the calls above.
    public static void show(Activity activity) { showInterstitial(activity, false); }

    public static void showInterstitial(Activity activity) { showInterstitial(activity, false); }

    public static void onDownloadStarted(Activity activity) { showDownloadAd(activity); }

    public static void releaseAdapter(androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter) { release(adapter); }

    public static void releaseActivity(Activity activity) { release(activity); }

    private static void skip(String what, Activity activity) {
        Log.d(TAG, "no " + what + " (stand-in)" + (activity == null ? "" : " for " + activity.getClass().getSimpleName()));
    }
}
