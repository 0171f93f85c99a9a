/*
 * Start screen that lets the user pick an anime source by language and then opens that language's
 * main activity. onCreate lists fourteen sources and, on API 23 and up, asks for storage
 * permission. Then, either directly or after the permission answer, checkSavedSource hides the
 * loading overlay if no choice is saved, or reopens the saved language on a worker thread. A tap
 * on a row runs saveSelection on a new thread. When isValidPackage passes and ValidData is not
 * set, it first requires a network connection; it then stores the choice in RootInfo and calls
 * openLanguageActivity. That method maps the code to an activity and posts ad setup to the UI
 * thread. launchAfterDelay and waitAndLaunch then poll AdManager before launchActivity shows the
 * ad, starts the target and finishes this screen.
 */
package ani.appworld;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import ani.appworld.ar.activity.Main;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.AdManager;

public class RootTV extends Activity {
    private ImageView logoImage;
    private RelativeLayout loadingLayout;
    /**
     * Rows in display order. A list index equals the ListView position used by onSourceClicked,
     * saveSelection and SourceAdapter, so the entries must keep their order once the adapter is
     * set.
     */
    ArrayList<SourceItem> sources = new ArrayList<SourceItem>();
    private ListView sourceList;
    /**
     * Set to this in onCreate; saveSelection and the dialog handlers use it as the Context and as
     * the activity to finish.
     */
    private Activity activity;

    /**
     * Called from onCreate when the permission is held or not needed, and from
     * onRequestPermissionsResult whatever the answer. With a saved code, it rewrites
     * ANIME-SOURCE-NAME to the name currently shown for that code, but only if a name was saved
     * before. It then applies the language off the UI thread. With no saved code, the list is left
     * for the user to choose from.
     */
    private void checkSavedSource() {
        SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String langCode = prefs.getString("ANIME-SOURCE", "");

        if (!langCode.isEmpty()) {
            String sourceName = prefs.getString("ANIME-SOURCE-NAME", "");

            if (!sourceName.isEmpty()) {
                for (SourceItem item : sources) {
                    if (langCode.equalsIgnoreCase(item.languageCode)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ANIME-SOURCE-NAME",
                                item.name);
                        editor.apply();

                        break;
                    }
                }
            }

            // applyLanguage and the session setup in openLanguageActivity run on this worker
            // thread; only the ad setup is posted back to the UI thread.
            new Thread(() -> applyLanguage(langCode)).start();

        } else {
            // With nothing saved, the loading overlay is hidden so the list can be used.
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the code in lower case both in AppUtils.animeSource and through saveSourceLanguage.
     * openLanguageActivity gets the code unchanged, because it compares without regard to case.
     */
    private void applyLanguage(String langCode) {
        AppUtils.animeSource = langCode.toLowerCase();

        AppUtils.saveSourceLanguage(getApplicationContext(),
                langCode.toLowerCase());

        openLanguageActivity(langCode);
    }


    /**
     * Posted to the UI thread by openLanguageActivity, which does not wait for it to run.
     */
    private void loadAds() {
        AppUtils.getSessionManager().prepareAds(RootTV.this);

        if (!AdManager.adsLoaded) {
            AdManager.initAds(RootTV.this);
        }
    }

    /**
     * Runs on the worker thread started by onSourceClicked, with a list position. When
     * isValidPackage passes and ValidData is false or missing, a network connection is required
     * first. Offline, the method shows a dialog whose Ok finishes the activity. Online, it checks
     * the session manager and finishes the activity if that is not ready. It then writes
     * ANIME-SOURCE and ANIME-SOURCE-NAME to RootInfo, stores the code in lower case in AppUtils
     * and opens the language.
     */
    private void saveSelection(int index) {
        if (AppUtils.isValidPackage(getPackageName())) {
            SharedPreferences prefs = getSharedPreferences(
                    "RootInfo", Context.MODE_PRIVATE);
            boolean validData = prefs.getBoolean("ValidData",
                    false);

            if(!validData) {
                if (!AppUtils.isNetworkAvailable(activity)) {
                    // The dialog is built on the UI thread because this method runs on a worker
                    // thread.
                    runOnUiThread(() -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                activity);
                        builder.setMessage("Please connect to the internet and try again!")
                                .setCancelable(false)
                                .setPositiveButton("Ok",
                                        (dialog, id) -> exitOnOfflineOk(dialog, id));
                        builder.show();
                    });

                    // Returns before anything is written, so an earlier choice, if any, stays
                    // saved.
                    return;
                } else {
                    if (!AppUtils
                            .getSessionManager()
                            .isReady(activity)) {
                        finish();
                    }
                }
            }
        }

        // The index comes straight from the ListView position, which matches sources because the
        // adapter draws from this same list.
        SourceItem selectedSource = sources.get(index);
        String langCode = selectedSource.languageCode;

        SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("ANIME-SOURCE", langCode);
        editor.putString("ANIME-SOURCE-NAME",
                sources.get(index).name);
        // apply() writes to disk asynchronously, but the in-memory values change at once, so later
        // reads of RootInfo in this process see the new code.
        editor.apply();

        AppUtils.animeSource = langCode.toLowerCase();

        AppUtils.saveSourceLanguage(getApplicationContext(),
                langCode.toLowerCase());

        openLanguageActivity(sources.get(index).languageCode);
    }


    /**
     * Rows whose name contains "(" are ignored; in the list built in onCreate, that is only the ZH
     * row. Any other row shakes for 500 ms, shows the loading overlay and is saved on a new
     * thread, so the network check stays off the UI thread.
     */
    private void onSourceClicked(AdapterView<?> parent, View view,
                                 int position, long id) {

        SourceItem item = sources.get(position);
        if (item.name.contains("(")) {
            return;
        }

        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        loadingLayout.setVisibility(View.VISIBLE);

        new Thread(() -> saveSelection(position)).start();
    }

    /**
     * Runs on the UI thread. It shows the ad, starts the target, hides the overlay and finishes
     * this screen, so Back does not return to the picker.
     */
    private void launchActivity(Intent intent) {
        AdManager.showAd(RootTV.this, true);
        startActivityWithLogging(RootTV.this, intent);
        loadingLayout.setVisibility(View.GONE);
        finish();
    }

    /**
     * Blocks its worker thread, polling AdManager.isAdReady every 500 ms for at most the given
     * number of polls. It then posts launchActivity to the UI thread whether or not an ad became
     * ready. Example: 10 attempts wait at most about 5 s, while 0 skips the loop and launches at
     * once. An interrupt sets the counter to -1 to leave the loop early.
     */
    private void waitAndLaunch(int attempts, final Intent intent) {
        int checkCount = attempts;
        while (checkCount > 0 && !AdManager.isAdReady()) {
            try {
                Thread.sleep(500);
                checkCount--;
            } catch (InterruptedException e) {
                e.printStackTrace();
                checkCount = -1;
            }
        }

        RootTV.this.runOnUiThread(() -> launchActivity(intent));
    }

    /**
     * Called on a worker thread from applyLanguage or saveSelection. It compares the code without
     * regard to case and maps it to the Main activity of that language's package; ID also sets
     * AppUtils.browserName. When no branch builds an intent, as for ZH or any unknown code, the
     * unsupported-language dialog is shown, and its Ok finishes the screen.
     */
    private void openLanguageActivity(String langCode) {
        runOnUiThread(this::loadAds);

        AppUtils.getSessionManager().initSession();

        Intent intent = null;

        if (langCode.equalsIgnoreCase("AR")) {
            intent = new Intent(getApplicationContext(), Main.class);
        }

        if (langCode.equalsIgnoreCase("DE")) {
            intent = new Intent(getApplicationContext(), ani.appworld.de.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("EN")) {
            intent = new Intent(getApplicationContext(), ani.appworld.en.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("ES")) {
            intent = new Intent(getApplicationContext(), ani.appworld.es.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("FR")) {
            intent = new Intent(getApplicationContext(), ani.appworld.fr.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("ID")) {
            AppUtils.browserName = "Chrome";
            intent = new Intent(getApplicationContext(), ani.appworld.id.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("IT")) {
            intent = new Intent(getApplicationContext(), ani.appworld.it.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("PL")) {
            intent = new Intent(getApplicationContext(), ani.appworld.pl.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("PT")) {
            intent = new Intent(getApplicationContext(), ani.appworld.pt.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("TH")) {
            intent = new Intent(getApplicationContext(), ani.appworld.th.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("TR")) {
            intent = new Intent(getApplicationContext(), ani.appworld.tr.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("RU")) {
            intent = new Intent(getApplicationContext(), ani.appworld.ru.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("VI")) {
            intent = new Intent(getApplicationContext(), ani.appworld.vi.activity.Main.class);
        }

        if (langCode.equalsIgnoreCase("ZH")) {
        }

        final Intent launchIntent = intent;

        // If ads are not loaded yet, up to 10 polls (about 5 s) are allowed for one to become
        // ready; otherwise the launch happens without waiting.
        if (intent != null) {
            if (!AdManager.adsLoaded) {
                launchAfterDelay(launchIntent, 10);
            } else {
                launchAfterDelay(launchIntent, 0);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("The application does not support your language. Please contact via email to resolve this issue.")
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            (dialog, id) -> exitOnUnsupportedOk(dialog, id));
            builder.show();
        }
    }

    /**
     * A new thread runs waitAndLaunch, so its sleeps never block the caller.
     */
    private void launchAfterDelay(final Intent intent, final int attempts) {
        new Thread(() -> waitAndLaunch(attempts, intent)).start();
    }

    /**
     * Explains why a permission is needed. Either pressing Ok or cancelling the dialog leads to
     * the same system request.
     */
    private void showPermissionDialog(String title, String message,
                                      final String permission, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> requestPermissionOnClick(permission, requestCode, dialog, which))
                .setOnCancelListener(dialog -> requestPermission(permission, requestCode));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets up the list, then either asks for storage permission and returns, leaving
     * checkSavedSource to onRequestPermissionsResult, or calls checkSavedSource directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Filled only once per process, while animeSource is still null. With nothing saved it
        // becomes an empty string, which is not null, so this block does not run again.
        if (AppUtils.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo",
                    0);
            // Lower-cased before both uses, so AppUtils.animeSource holds lower case when set
            // here.
            String langCode = prefs.getString("ANIME-SOURCE", "")
                    .toLowerCase();

            AppUtils.saveSourceLanguage(getApplicationContext(),
                    langCode);

            AppUtils.animeSource = langCode;
        }

        setContentView(R.layout.root_tv);

        AppUtils.getSessionManager().attachActivity(RootTV.this);

        activity = RootTV.this;
        loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
        logoImage = (ImageView) findViewById(R.id.logo);

        sourceList = (ListView) findViewById(R.id.sourceList);

        // Row order sets the ListView positions. Each row's third value is the code that is saved
        // as ANIME-SOURCE and matched in openLanguageActivity, SourceAdapter and
        // AppLifecycleTracker.
        sources.add(new SourceItem("\u0627\u0646\u0645\u064a \u0639\u0631\u0628\u064a", R.drawable.flag_sa, "AR"));
        sources.add(new SourceItem("Anime auf Deutsch", R.drawable.flag_de, "DE"));
        sources.add(new SourceItem("Anime Online", R.drawable.flag_us, "EN"));
        sources.add(new SourceItem("Anime Espa\u00f1ol", R.drawable.flag_es, "ES"));
        sources.add(new SourceItem("Anime Fran\u00e7ais", R.drawable.flag_fr, "FR"));
        sources.add(new SourceItem("Anime Indonesia", R.drawable.flag_id, "ID"));
        sources.add(new SourceItem("Anime Italiano", R.drawable.flag_it, "IT"));
        sources.add(new SourceItem("Anime po Polsku", R.drawable.flag_pl, "PL"));
        sources.add(new SourceItem("Brasil Anime", R.drawable.flag_pt, "PT"));
        sources.add(new SourceItem("\u0e2d\u0e30\u0e19\u0e34\u0e40\u0e21\u0e30\u0e44\u0e17\u0e22", R.drawable.flag_th, "TH"));
        sources.add(new SourceItem("Anime T\u00fcrk\u00e7e", R.drawable.flag_tr, "TR"));
        sources.add(new SourceItem("\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u0430\u043d\u0438\u043c\u0435", R.drawable.flag_ru, "RU"));
        sources.add(new SourceItem("Anime Vi\u1ec7t", R.drawable.flag_vn, "VI"));
        // This row's name contains "(", so onSourceClicked ignores it and SourceAdapter dims and
        // disables it; openLanguageActivity also has no target for ZH.
        sources.add(new SourceItem("\u4e2d\u56fd\u52a8\u6f2b (Comming Soon)", R.drawable.flag_cn, "ZH"));

        SourceAdapter adapter = new SourceAdapter(RootTV.this);
        sourceList.setAdapter(adapter);
        sourceList.setOnItemClickListener((parent, view, position, id) -> onSourceClicked(parent, view, position, id));

        // Runtime permissions start at API 23; below that, the install-time grant is enough, so
        // the saved source is checked at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // True when the user has denied the permission before without asking not to be
                // asked again; the explanation dialog then comes first. Otherwise the system
                // request is made straight away.
                if (ActivityCompat.shouldShowRequestPermissionRationale(RootTV.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog(
                            "Permission Needed",
                            "The application requires permission to store images and data for accelerated performance and offline usage on the device.",
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                } else {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                }

                // Returns before checkSavedSource, which then runs from onRequestPermissionsResult
                // once the user answers.
                return;
            } else {
                checkSavedSource();
            }
        } else {
            checkSavedSource();
        }
    }

    /**
     * The request code and the grant results are not checked, so the saved source is checked
     * whether the permission was granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        checkSavedSource();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * One picker row: display name, flag drawable, and the language code saved as ANIME-SOURCE.
     */
    private static class SourceItem {
        String name;
        int iconRes;
        String languageCode;

        private SourceItem(String name, int iconRes, String languageCode) {
            super();
            this.name = name;
            this.iconRes = iconRes;
            this.languageCode = languageCode;
        }
    }

    /**
     * Ok handler of the unsupported-language dialog; it ends the picker without opening any
     * source.
     */
    private void exitOnUnsupportedOk(DialogInterface dialog, int id) {
        activity.finish();
    }

    /**
     * Ok handler of the offline dialog. Nothing new was saved, so the next start shows the picker
     * again unless an earlier choice exists.
     */
    private void exitOnOfflineOk(DialogInterface dialog, int id) {
        activity.finish();
    }

    /**
     * Fits the dialog click-listener signature and forwards to requestPermission.
     */
    private void requestPermissionOnClick(String permission, int requestCode,
                                          DialogInterface dialog, int which) {
        requestPermission(permission, requestCode);
    }

    /**
     * Logs the call, then starts the activity if the intent is not null.
     */
    public static void startActivityWithLogging(Activity a, Intent i) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent returns quietly, so callers get no error when no target was chosen.
        if (i == null) {
            return;
        }
        a.startActivity(i);
    }

    /**
     * Asks the system for one permission; the answer comes back in onRequestPermissionsResult with
     * the same request code.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Draws each row from the activity's sources list. It holds the activity only through a
     * WeakReference and dereferences that in getView and getCount.
     */
    private static class SourceAdapter extends BaseAdapter {
        private WeakReference<RootTV> activityRef;
        private LayoutInflater inflater;

        public SourceAdapter(RootTV act) {
            activityRef = new WeakReference<RootTV>(act);
            inflater = LayoutInflater.from(activityRef.get());
        }

        @Override
        public View getView(int pos, View v, ViewGroup arg2) {

            // A recycled view keeps whatever was set on it for an earlier row, which is why alpha
            // and enabled are reset to full below before the per-code checks.
            if (v == null) {
                v = inflater.inflate(R.layout.source_item, null);
            }

            TextView sourceNameView = (TextView) v.findViewById(R.id.sourceName);
            ImageView sourceIconView = (ImageView) v.findViewById(R.id.sourceIcon);
            TextView sourceFavView = (TextView) v.findViewById(R.id.sourceFav);

            SourceItem item = activityRef.get().sources.get(pos);

            sourceNameView.setText(item.name);
            sourceIconView.setImageResource(item.iconRes);

            sourceNameView.setAlpha(1.0f);
            sourceIconView.setAlpha(1.0f);
            sourceFavView.setAlpha(1.0f);
            v.setEnabled(true);

            // Each code with a favorites file reads its FAVORITES string from its own preferences
            // file and shows the number of pieces after splitting on the shared separator.
            String code = item.languageCode;

            if (code.equalsIgnoreCase("AR")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences("AnimeArabic_preferences",
                                0);

                String src = sp2
                        .getString("FAVORITES", "");
                // TextUtils.split returns an empty array for empty text, so with no saved
                // favorites the count is 0; one saved item without a separator shows 1.
                List<String> favorites = Arrays.asList(TextUtils.split(
                        src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("DE")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeGerman_preferences", Context.MODE_PRIVATE);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("EN")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeOnline_preferences",
                                0);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("ES")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeSpanish_preferences",
                                0);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("FR")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeFrench_preferences", Context.MODE_PRIVATE);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("ID")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeIndo_preferences", Context.MODE_PRIVATE);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("IT")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeItalian_preferences", Context.MODE_PRIVATE);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("PL")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimePolish_preferences", Context.MODE_PRIVATE);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("PT")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeBrasil_preferences", Context.MODE_PRIVATE);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("TH")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeThai_preferences", Context.MODE_PRIVATE);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("TR")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeTurkish_preferences", Context.MODE_PRIVATE);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("RU")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeRussian_preferences", Context.MODE_PRIVATE);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            if (code.equalsIgnoreCase("VI")) {
                final SharedPreferences sp2 = MyApplication
                        .getContext()
                        .getSharedPreferences(
                                "AnimeViet_preferences", Context.MODE_PRIVATE);

                String src = sp2
                        .getString("FAVORITES", "");
                List<String> favorites = Arrays.asList(TextUtils.split(src, "‚‗‚"));
                sourceFavView.setText(String.valueOf(favorites.size()));
            }
            // ZH has no favorites file. Its row is dimmed here and disabled by the name check that
            // follows.
            if (code.equalsIgnoreCase("ZH")) {
                sourceNameView.setAlpha(0.3f);
                sourceIconView.setAlpha(0.3f);
                sourceFavView.setAlpha(0.3f);
            }

            // The test is on the display name, so any row whose name contains this marker is
            // dimmed and disabled, not only ZH.
            if (item.name.contains("(Comming Soon)")) {
                sourceNameView.setAlpha(0.3f);
                sourceIconView.setAlpha(0.3f);
                sourceFavView.setAlpha(0.3f);
                v.setEnabled(false);
            }

            // Alternating backgrounds, set on every call because views are recycled: even
            // positions are white and odd positions take the second colour.
            if (pos % 2 == 0) {
                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                v.setBackgroundColor(Color.parseColor("#CAE1FF"));
            }

            return v;
        }

        /**
         * Counts the same list that getView indexes, so every position getView receives is a valid
         * index into it.
         */
        @Override
        public int getCount() {

            return activityRef.get().sources.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }
    }
}
