/*
 * Shows a start screen that lists anime sources by language and opens the per-language Main
 * activity for the chosen or saved source. onCreate fills listData, binds it to the list through
 * SourceListAdapter, and then either asks for the storage permission or calls autoStart; the
 * permission result also ends in autoStart. A code saved under "ANIME-SOURCE" in the "RootInfo"
 * preferences skips the list and goes straight to loadActivity on a worker thread; otherwise a tap
 * saves the code and then calls loadActivity. loadActivity maps the code to an Intent, and
 * runOnMainThread waits briefly for an ad, shows the interstitial, starts the target and finishes
 * this screen. On each path the static AppUtils.animeSource and the saved source are set together,
 * in lowercase.
 */
package ani.appworld;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ani.appworld.ar.activity.Main;

import app.support.AdManager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import en.protect.loader.SdkInit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picker screen. A launch overlay covers the list while a source is opening and is hidden when the
 * list should be used.
 */
public class Root extends AppCompatActivity {
    /**
     * onRequestPermissionsResult does not check this code; it calls autoStart for any result.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x1;
    /**
     * The list position indexes this list in both the click listener and the adapter, so its order
     * is the row order on screen. onCreate fills it before the adapter is attached.
     */
    ArrayList<SourceItem> listData = new ArrayList<SourceItem>();
    private ListView lstAnime;
    private RelativeLayout layoutLaunch;
    private ImageView imgLaunch;
    /**
     * Set to this in onCreate. Worker threads and dialog buttons use it to build dialogs and to
     * finish the screen.
     */
    private Activity mActivity;

    /**
     * Resumes the last choice without user input. For example, a saved "DE" rewrites the saved
     * name to "Anime auf Deutsch", sets animeSource to "de" and opens the German Main activity. If
     * no code is saved, the overlay is hidden so the list can be used.
     */
    private void autoStart() {
        final SharedPreferences pref = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        final String thisLang = pref.getString("ANIME-SOURCE", "");
        if (!thisLang.isEmpty()) {
            String thisLangName = pref.getString("ANIME-SOURCE-NAME", "");
            // The name is refreshed only when some name was already saved. The loop stops at the
            // first code that matches case-insensitively, and a code that is not in listData
            // leaves the name unchanged.
            if (!thisLangName.isEmpty()) {
                for (SourceItem data : listData) {
                    if (thisLang.equalsIgnoreCase(data.languageCode)) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("ANIME-SOURCE-NAME", data.sourceName);
                        editor.apply();
                        break;
                    }
                }
            }
            // loadActivity calls prepare and may wait on ads, so it runs on its own thread and not
            // on the UI thread.
            new Thread(() -> {
                AppUtils.animeSource = thisLang.toLowerCase();
                AppUtils.saveSource(getApplicationContext(), thisLang.toLowerCase());
                loadActivity(thisLang);
            }).start();
        } else {
            layoutLaunch.setVisibility(View.GONE);
        }
    }

    /**
     * Both callers run this on a worker thread. Helper attach and the one-time ad init are posted
     * to the UI thread, while prepare runs here on the calling thread.
     */
    private void loadActivity(String langId) {
        runOnUiThread(() -> {
            AppUtils.getHelper().attach(this);
            if (!AdManager.adsLoaded) AdManager.init(this);
        });
        AppUtils.getHelper().prepare();
        Intent data;
        // The codes are distinct, so at most one branch assigns an Intent. ZH has no branch with a
        // target, and any unlisted code also leaves data null.
        data = langId.equalsIgnoreCase("AR") ? new Intent(getApplicationContext(), Main.class) : null;
        if (langId.equalsIgnoreCase("DE"))
            data = new Intent(getApplicationContext(), ani.appworld.de.activity.Main.class);
        if (langId.equalsIgnoreCase("EN"))
            data = new Intent(getApplicationContext(), ani.appworld.en.activity.Main.class);
        if (langId.equalsIgnoreCase("ES"))
            data = new Intent(getApplicationContext(), ani.appworld.es.activity.Main.class);
        if (langId.equalsIgnoreCase("FR"))
            data = new Intent(getApplicationContext(), ani.appworld.fr.activity.Main.class);
        if (langId.equalsIgnoreCase("ID")) {
            // Only the Indonesian source changes AppUtils.browserName, to "Chrome", before it
            // opens.
            AppUtils.browserName = "Chrome";
            data = new Intent(getApplicationContext(), ani.appworld.id.activity.Main.class);
        }
        if (langId.equalsIgnoreCase("IT"))
            data = new Intent(getApplicationContext(), ani.appworld.it.activity.Main.class);
        if (langId.equalsIgnoreCase("PL"))
            data = new Intent(getApplicationContext(), ani.appworld.pl.activity.Main.class);
        if (langId.equalsIgnoreCase("PT"))
            data = new Intent(getApplicationContext(), ani.appworld.pt.activity.Main.class);
        if (langId.equalsIgnoreCase("TH"))
            data = new Intent(getApplicationContext(), ani.appworld.th.activity.Main.class);
        if (langId.equalsIgnoreCase("TR"))
            data = new Intent(getApplicationContext(), ani.appworld.tr.activity.Main.class);
        if (langId.equalsIgnoreCase("RU"))
            data = new Intent(getApplicationContext(), ani.appworld.ru.activity.Main.class);
        if (langId.equalsIgnoreCase("VI"))
            data = new Intent(getApplicationContext(), ani.appworld.vi.activity.Main.class);
        if (langId.equalsIgnoreCase("ZH")) {
            // no activity for this source yet
        }
        // With no target, a dialog that cannot be cancelled is shown. Its Ok button finishes the
        // screen, so the user cannot return to the list from here.
        if (data == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Root.this);
            builder.setMessage("The application does not support your language. Please contact via email to resolve this issue.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialog, id) -> {
                        mActivity.finish();
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // If ads are not loaded yet, runOnMainThread gets 10 half-second steps, so it waits at
            // most 5 s. Otherwise it gets 0 steps and continues at once.
            if (!AdManager.adsLoaded) {
                runOnMainThread(data, 10);
            } else {
                runOnMainThread(data, 0);
            }
        }
    }

    // Waits in 500 ms steps until an ad is loaded, then opens the chosen source.
    private void runOnMainThread(final Intent data, final int waitSec) {
        // waitSec counts 500 ms steps, not seconds. The loop ends early as soon as isAdLoaded is
        // true, and an interrupt sets i to -1 to leave it. The source is opened after the loop
        // whether or not an ad arrived.
        new Thread(() -> {
            int i = waitSec;
            while (i > 0 && !AdManager.isAdLoaded()) {
                try {
                    Thread.sleep(500);
                    i--;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    i = -1;
                }
            }
            // Order on the UI thread: show the interstitial, start the target, hide the overlay,
            // then finish so Back does not return to the picker.
            runOnUiThread(() -> {
                AdManager.showInterstitial(mActivity, true);
                Root.startActivitySafely(Root.this, data);
                layoutLaunch.setVisibility(View.GONE);
                finish();
            });
        }).start();
    }

    /**
     * Both the Ok button and cancelling lead to the same permission request. The permission result
     * callback then reaches autoStart either way.
     */
    private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> requestPermission(permission, permissionRequestCode))
                .setOnCancelListener(dialog -> requestPermission(permission, permissionRequestCode));
        builder.create().show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        SdkInit.init(this);
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, so this comes ahead of the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        // When the static source is unset, it is restored from preferences in lowercase. If
        // nothing was saved, this is an empty string, and that is saved as well.
        if (AppUtils.animeSource == null) {
            final SharedPreferences pref = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String thisLang = pref.getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.saveSource(getApplicationContext(), thisLang);
            AppUtils.animeSource = thisLang;
        }
        setContentView(R.layout.activity_main);

        AppUtils.getHelper().setup(this);
        mActivity = this;
        layoutLaunch = (RelativeLayout) findViewById(R.id.layoutLaunch);
        imgLaunch = (ImageView) findViewById(R.id.imgLaunch);
        lstAnime = (ListView) findViewById(R.id.lstAnime);
        // Each item holds a display name, a flag drawable and a code. The codes must match the
        // branches in loadActivity and in the adapter, and a name containing "(" makes the row
        // ignore taps.
        listData.add(new SourceItem("\u0627\u0646\u0645\u064a \u0639\u0631\u0628\u064a", R.drawable.flag_ae, "AR"));
        listData.add(new SourceItem("Anime auf Deutsch", R.drawable.flag_ge, "DE"));
        listData.add(new SourceItem("Anime Online", R.drawable.flag_uk, "EN"));
        listData.add(new SourceItem("Anime Español", R.drawable.flag_es, "ES"));
        listData.add(new SourceItem("Anime Français", R.drawable.flag_fr, "FR"));
        listData.add(new SourceItem("Anime Indonesia", R.drawable.flag_id, "ID"));
        listData.add(new SourceItem("Anime Italiano", R.drawable.flag_it, "IT"));
        listData.add(new SourceItem("Anime po Polsku", R.drawable.flag_pl, "PL"));
        listData.add(new SourceItem("Brasil Anime", R.drawable.flag_pt, "PT"));
        listData.add(new SourceItem("อะนิเมะไทย", R.drawable.flag_th, "TH"));
        listData.add(new SourceItem("Anime Türkçe", R.drawable.flag_tr, "TR"));
        listData.add(new SourceItem("Русская аниме", R.drawable.flag_ru, "RU"));
        listData.add(new SourceItem("Anime Việt", R.drawable.flag_vi, "VI"));
        listData.add(new SourceItem("中国动漫 (Comming Soon)", R.drawable.flag_cn, "ZH"));
        SourceListAdapter dataAdapter = new SourceListAdapter(this);
        lstAnime.setAdapter(dataAdapter);
        // Only rows whose name has no "(" respond; of the items added here, that leaves out only
        // the ZH row. The view shakes, the overlay appears, and the rest runs on a worker thread.
        lstAnime.setOnItemClickListener((parent, view, position, id) -> {
            if (!listData.get(position).sourceName.contains("(")) {
                YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(view);
                layoutLaunch.setVisibility(View.VISIBLE);
                new Thread(() -> {
                    // The online and verify step runs only when the package check passes and the
                    // ValidData preference is false. When offline, a dialog that finishes the
                    // screen is posted to the UI thread, and the return skips saving and
                    // launching.
                    if (AppUtils.isValidPackage(getPackageName())) {
                        final SharedPreferences pref = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        boolean validData = pref.getBoolean("ValidData", false);
                        if (!validData) {
                            if (!AppUtils.isOnline(mActivity)) {
                                runOnUiThread(() -> {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder.setMessage("Please connect to the internet and try again!")
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", (dialog, id1) -> {
                                                mActivity.finish();
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                });
                                return;
                            } else {
                                if (!AppUtils.getHelper().verify(mActivity)) {
                                    this.finish();
                                }
                            }
                        }
                    }
                    // The chosen code and name are saved, and the static source is set in
                    // lowercase, before loadActivity runs on this same worker thread. This means
                    // autoStart finds the choice on the next start.
                    String thisLanguage = listData.get(position).languageCode;
                    SharedPreferences.Editor editor = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit();
                    editor.putString("ANIME-SOURCE", thisLanguage);
                    editor.putString("ANIME-SOURCE-NAME", listData.get(position).sourceName);
                    editor.apply();
                    AppUtils.animeSource = thisLanguage.toLowerCase();
                    AppUtils.saveSource(getApplicationContext(), thisLanguage.toLowerCase());
                    loadActivity(listData.get(position).languageCode);
                }).start();
            }
        });
        // Storage permission is requested at runtime only on API 23 and above. If it is already
        // granted, or the API is older, startup goes straight to autoStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The explanation dialog requests the permission when Ok is pressed or it is cancelled.
                    // autoStart then waits for onRequestPermissionsResult.
                    showExplanation("Permission Needed", "The application requires permission to store images and data for accelerated performance and offline usage on the device.", Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE);
                } else {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE);
                }
            } else {
                autoStart();
            }
        } else {
            autoStart();
        }
    }

    /**
     * Runs for any request code and for both granted and denied results, so startup continues
     * either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        autoStart();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Does nothing for a null intent. Otherwise it logs a fixed line and starts the intent from
     * the given activity.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Plain data holder for one row: the display name, the flag drawable resource and the source
     * code.
     */
    private static class SourceItem {
        String sourceName;
        int iconRes;
        String languageCode;

        private SourceItem(String sourceName, int iconRes, String languageCode) {
            this.sourceName = sourceName;
            this.iconRes = iconRes;
            this.languageCode = languageCode;
        }
    }

    /**
     * Holds Root only weakly and reads listData through that reference in getCount and getView.
     * getItem returns null and getItemId returns 0, so the click listener reads listData by
     * position itself.
     */
    private static class SourceListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private WeakReference<Root> rootRef;

        public SourceListAdapter(Root context) {
            this.rootRef = new WeakReference<>(context);
            // The inflater is taken from the activity while the reference is set at construction,
            // and is reused for every row.
            inflater = LayoutInflater.from(rootRef.get());
        }

        @Override
        public int getCount() {
            return rootRef.get().listData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they are, and only new rows are inflated, with no
            // parent.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_source, null);
            }

            TextView sourceTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            ImageView sourceIcon = (ImageView) convertView.findViewById(R.id.imgSrcFlag);
            TextView sourceCount = (TextView) convertView.findViewById(R.id.tvCount);
            SourceItem sourceItem = rootRef.get().listData.get(position);
            sourceTitle.setText(sourceItem.sourceName);
            sourceIcon.setImageResource(sourceItem.iconRes);
            // Alpha and enabled state are reset on every call because rows are recycled, so a row
            // reused from a dimmed ZH row would otherwise stay dimmed.
            sourceTitle.setAlpha(1.0f);
            sourceIcon.setAlpha(1.0f);
            sourceCount.setAlpha(1.0f);
            convertView.setEnabled(true);
            SharedPreferences preferences;
            List<String> favorites;
            String langCode = sourceItem.languageCode;
            // Each code reads "FAVORITES" from its own preferences file and shows how many entries
            // the separator splits it into. TextUtils.split returns an empty array for an empty
            // string, so an unset value shows 0, and a value with two separators shows 3.
            if (langCode.equalsIgnoreCase("AR")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeArabic_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("DE")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeGerman_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("EN")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeOnline_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("ES")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeSpanish_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("FR")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeFrench_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("ID")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeIndo_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("IT")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeItalian_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("PL")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimePolish_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("PT")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeBrasil_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("TH")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeThai_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("TR")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeTurkish_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("RU")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeRussian_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            if (langCode.equalsIgnoreCase("VI")) {
                preferences = MyApplication.getContext().getSharedPreferences("AnimeViet_preferences", Context.MODE_PRIVATE);
                favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));
                sourceCount.setText(String.valueOf(favorites.size()));
            }
            // ZH is dimmed here, and its count text is cleared so a recycled row shows no stale
            // count, because no branch above sets it for ZH.
            if (langCode.equalsIgnoreCase("ZH")) {
                sourceCount.setText("");
                sourceTitle.setAlpha(0.3f);
                sourceIcon.setAlpha(0.3f);
                sourceCount.setAlpha(0.3f);
            }
            // Any name with "(Comming Soon)" is dimmed and its row view disabled. This overlaps
            // the ZH dimming above for the current list.
            if (sourceItem.sourceName.contains("(Comming Soon)")) {
                sourceTitle.setAlpha(0.3f);
                sourceIcon.setAlpha(0.3f);
                sourceCount.setAlpha(0.3f);
                convertView.setEnabled(false);
            }
            // Rows alternate colors: even positions, starting with 0, get white and odd positions
            // get light blue.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#CAE1FF"));
            }
            return convertView;
        }
    }
}
