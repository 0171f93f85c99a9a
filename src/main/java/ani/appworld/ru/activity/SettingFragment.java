/*
 * Shows the settings screen: an account header with sign-in, sign-out and delete actions, counts
 * of the stored lists, and a fixed list of setting rows handed to SettingAdapter. onCreateView
 * builds the rows in a fixed order, so later code can patch rows by position: index 9 for storage
 * size, 10 for the backup location and 14 for the remove-ads price. StorageInfoTask fills in those
 * rows in the background. SyncTask moves data between the local store and the remote backup for
 * the email saved in the "AnimeRussianInfo" preferences, and that saved email also decides which
 * header layout updateUI shows. A finished sync or cleanup starts StorageInfoTask again, which
 * either redraws the list or replaces the whole fragment.
 */
package ani.appworld.ru.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.AppUtils2;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import ani.appworld.ru.adapter.SettingAdapter;
import ani.appworld.ru.common.AnimeUpdateService;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeUrls;
import app.support.SettingItem;
import app.support.SuccessCallback;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;

import io.presage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {
    private static final String TAG = "SettingFragment.SignIn";
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent, txtSyncDate;
    private View rootView;
    Activity mActivity;
    /**
     * False while a StorageInfoTask is between onPreExecute and onPostExecute, true once its
     * results have been applied.
     */
    Boolean isLoaded = false;
    SettingAdapter mSettingAdapter;
    RecyclerView listSetting;
    /**
     * Row list shared with the adapter; positions are fixed by the add order in onCreateView and
     * are read back by index elsewhere, so inserting a row shifts indexes 9, 10 and 14.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    private ImageButton btnSync;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * Computes, off the UI thread, the display size of the app-named folder under the storage dir
     * and the backup directory path; refreshFragment decides whether the results only redraw the
     * list or rebuild the whole fragment.
     */
    private class StorageInfoTask extends AsyncTask<Void, Void, String[]> {
        boolean refreshFragment;
        ProgressDialog progressDialog;

        public StorageInfoTask(boolean refreshFragment) {
            this.refreshFragment = refreshFragment;
        }


        @Override
        protected String[] doInBackground(Void... voids) {
            // Slot 0 holds the size text and slot 1 the backup text; if anything throws before
            // they are set, a slot stays null and that null is written into the row.
            String[] res = new String[2];
            try {
                String path = AppUtils.getStorageDir(mActivity, false);
                String mPath = AppUtils.getInstance().joinPath(path, AppUtils.getString(R.string.app_name));
                File dir = new File(mPath);
                // A missing folder counts as 0 bytes, which FileUtils formats as "0 bytes" instead
                // of failing on sizeOfDirectory.
                res[0] = FileUtils.byteCountToDisplaySize((dir.exists() ? FileUtils.sizeOfDirectory(dir) : 0));


                // A null backup dir is shown as the "Not Available!" message rather than left
                // blank.
                String emulatedStorageTarget = AppUtils.getInstance().getBackupDir(path);
                if (emulatedStorageTarget != null) {
                    res[1] = emulatedStorageTarget;
                } else
                    res[1] = "Not Available!";
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(String[] stringArray) {
            try {
                SettingFragment.this.isLoaded = true;
                // Index 9 is the downloads row created with the "...KB" placeholder as its value;
                // index 10 is the next row, whose info line gets the backup path.
                mItems.get(9).value = stringArray[0];
                mItems.get(10).info = stringArray[1];
                // Dismissed before any fragment replace so the dialog does not outlive the view it
                // was shown over.
                progressDialog.dismiss();
                // true swaps in a fresh SettingFragment, so onCreateView rebuilds every row,
                // including the blocked count and ad price that are only read at creation; false
                // just redraws the existing rows.
                if (refreshFragment) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(com.smaato.sdk.R.id.container, SettingFragment.newInstance());
                    transaction.commit();
                } else
                    mSettingAdapter.notifyDataSetChanged();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the header counts are refreshed
            // here, and only when an email is stored (signed in).
            isLoaded = false;
            SharedPreferences mSignInPref = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
            String mEmail = mSignInPref.getString("Email", "");
            if (!mEmail.isEmpty())
                try {
                    // Each header count is the size of the matching stored list, e.g. three
                    // favorites show "3".
                    txtFavorites.setText(String.valueOf(AppUtils.getInstance().getStore(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppUtils.getInstance().getStore(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppUtils.getInstance().getStore(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppUtils.getInstance().getStore(mActivity).getList("RECENT").size()));
                    // Last sync date wrapped in brackets, e.g. "[date]", at 10sp.
                    txtSyncDate.setText("["+AppUtils.getInstance().getLastSyncDate(mActivity)+"]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            // Spinner stays up until onPostExecute dismisses it; if onPostExecute throws before
            // dismiss, the exception is printed and the dialog is left open.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppUtils.getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // Falls back to the app's current activity when the fragment has no host yet; the rest of
        // the class uses mActivity for dialogs and preferences.
        mActivity = getActivity() != null ? getActivity() : AppUtils.getInstance().getCurrentActivity();
        rootView.findViewById(R.id.signIn).setOnClickListener(v -> signIn());

        rootView.findViewById(R.id.signOut).setOnClickListener(v -> signOut());
        rootView.findViewById(R.id.deleteAcc).setOnClickListener(v -> deleteAcc());

        txtFavorites = rootView.findViewById(R.id.txtFavorite);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtHistory);
        txtSyncDate = rootView.findViewById(R.id.txtLastSync);
        btnSync = rootView.findViewById(R.id.btn_SyncData);

        // The wave animation is only visual feedback; the sync itself runs SyncTask in the
        // non-sign-out mode with params[0] set to true, the same as the Export choice in
        // msgDataInfo.
        btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(view);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
        });

        SharedPreferences mRemoveAdsPreapernces = mActivity.getSharedPreferences("AnimeRussianInfo", 0);
        // Default price text used until billing details supply a real one.
        String removeAdsString = mRemoveAdsPreapernces.getString("removeads", "$14.99");
        // Shared app data is created lazily the first time any screen needs it.
        if (AppUtils.appData == null) {
            AppUtils.appData = AppUtils2.create(mActivity);
        }

        // Only when ads are not yet removed: the price of the "removeads" SKU replaces the default
        // and is saved, so a later open shows, e.g., a fetched "$4.99" even when no SKU details
        // are loaded.
        if (!AdManager.adsRemoved && AppUtils.getInstance().skuDetails != null)
            for (SkuDetails skd : AppUtils.getInstance().skuDetails) {
                String sku = skd.getSku();
                String price = skd.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = mRemoveAdsPreapernces.edit();
                    removeAdsString = price;
                    editor.putString("removeads", removeAdsString);
                    editor.apply();
                }
            }

        listSetting = rootView.findViewById(R.id.list_setting);
        SharedPreferences mSharedPreferences = mActivity.getSharedPreferences("RootInfo", 0);
        // The chosen source is shown uppercased with two trailing spaces, e.g. "abc" becomes "ABC
        // ".
        String anisource = mSharedPreferences.getString("ANIME-SOURCE", "");
        anisource = anisource.toUpperCase()+"  ";
        // Row order is part of the contract: rows with icon 0 and empty text are spacers (indexes
        // 2, 8, 13, 19), 9 is the storage size, 10 the backup path and 14 the remove-ads row.
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getString(R.string.action_source),anisource));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getString(R.string.viewing_history),""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getString(R.string.action_clean),""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getString(R.string.action_change_theme),""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getString(R.string.msg_auto_update),""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getString(R.string.action_exit_app),""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getString(R.string.title_downloads),"...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getString(R.string.title_reminders),""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getString(R.string.msg_clean_up),""));
        // Blocked count is read once here; it changes on screen only when the fragment is rebuilt.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getString(R.string.title_blocks),""+AppUtils.getInstance().getStore(mActivity).getList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));
        // A removed-ads state shows a check mark instead of a price; onResume and the purchase
        // callback rely on this same "✔" text.
        if (AdManager.adsRemoved)
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.action_remove_ads),"✔"));
        else
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.action_remove_ads),removeAdsString));
        mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getString(R.string.action_feedback_send),""));
        mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getString(R.string.action_share),""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getString(R.string.title_log),""));
        mItems.add(new SettingItem(R.drawable.ic_instagram, AppUtils.getString(R.string.setting_about),""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook",""));
        mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getString(R.string.action_rate),""));
        mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getString(R.string.action_privacy),""));
        mItems.add(new SettingItem(R.drawable.ver, AppUtils.getString(R.string.action_version),"3.1.2"));
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.item_setting, mItems);

        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), DividerItemDecoration.VERTICAL));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Rows 9 and 10 show placeholders until this task finishes.
        new StorageInfoTask(false).executeOnExecutor(AppUtils.backgroundExecutor);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If ads were removed while this screen was away, for example after a purchase flow, row
        // 14 is switched to the check mark; the equality test avoids a redraw when it already
        // shows one.
        if (AdManager.adsRemoved) {
            if (!mItems.get(14).value.equalsIgnoreCase("✔")) {
                mItems.get(14).value = "✔";
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts the purchase flow; the row is updated later by onResume or a purchase check, not
     * here.
     */
    public void removeAds() {
        AppUtils.getInstance().purchaseRemoveAds(mActivity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the header matches the saved email even after returning from
        // another screen; an empty email means signed out.
        SharedPreferences mSignInPref = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
        String mEmail = mSignInPref.getString("Email", "");
        if (mEmail.isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) rootView.findViewById(R.id.txt_email)).setText(mSignInPref.getString("Email", ""));
            updateUI(true);
        }
    }

    private void signIn() {
        Intent signInIntent = AppUtils.getInstance().getSignInClient().getSignInIntent();
        // Request code 1 is the one onActivityResult checks for.
        safeStartActivityForResult(this, signInIntent, 1);
    }

    private void signOut() {
        // Sign-out asks first; confirming runs SyncTask in sign-out mode, which finishes the
        // sign-out in onPostExecute only if the upload succeeds.
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.disconnectMsg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.btn_change), (dialog, which) -> {
            dialog.dismiss();
            // No params are passed; the sign-out branch of doInBackground never reads params.
            new SyncTask(true).executeOnExecutor(AppUtils.syncExecutor);

        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.btn_cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }


    /**
     * Public entry point to refresh rows 9 and 10 in place, without rebuilding the fragment.
     */
    public void refreshData() {
        new StorageInfoTask(false).executeOnExecutor(AppUtils.backgroundExecutor);
    }

    /**
     * signingOut picks the restore-then-upload path used before logging out; otherwise params[0]
     * chooses between the two sync directions. Progress is reported 0–100 into a horizontal
     * dialog.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        boolean signingOut;

        public SyncTask(boolean signingOut) {
            this.signingOut = signingOut;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // Housekeeping pass: for each entry in the DOWNLOAD list it scans every store
                // entry whose key starts with "MANGA-" and, when the key without that prefix is
                // not in DOWNLOAD, clears each episode's chunks and saves the model. Errors here
                // are printed and the sync still goes on.
                ArrayList<String> favs = AppUtils.getInstance().getStore(mActivity).getList("DOWNLOAD");
                for (String key : favs) {
                    HashMap<String, ?> map = (HashMap) AppUtils.getInstance().getStore(mActivity).getAll();
                    for (String s : map.keySet()) {
                        if (s.startsWith("MANGA-")) {
                            if (!favs.contains(s.replaceFirst("MANGA-", ""))) {
                                AnimeModel mAnimeModel = (AnimeModel) map.get(s);
                                for (int i = 0; i < mAnimeModel.episodes.size(); i++) {
                                    EpisodeModel mEpisodeModel = mAnimeModel.episodes.get(i);
                                    mEpisodeModel.chunks.clear();
                                    AnimeRepository.save(mAnimeModel);
                                }
                            }
                        }
                    }
                }

            }catch (Throwable e){
                e.printStackTrace();
            }
            try {
                SharedPreferences myPrefs = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
                String mEmail = myPrefs.getString("Email", "");
                if (signingOut) {
                    // The fetched remote backup is restored into local data, with this task passed
                    // so progress can be reported, and the result is then uploaded; a failed
                    // upload returns false so the sign-out is not completed.
                    AnimeUrls.getInstance().restore(AppUtils.fetchBackup("AnimeRussian", mEmail),this);
                    this.publishProgress(80);
                    if (!AppUtils.uploadBackup("AnimeRussian", mEmail)) {
                        return false;
                    }
                } else {
                    // true: merge the remote backup into local data and upload it; false: replace local data with the remote backup
                    boolean invert = params[0];

                    // Progress steps 10, 30, 80, 90 and 100 are fixed milestones, not measured
                    // amounts.
                    this.publishProgress(10);
                    if (invert) {
                        AnimeUrls.getInstance().restore(AppUtils.fetchBackup("AnimeRussian", mEmail),this);
                        this.publishProgress(80);
                        if (!AppUtils.uploadBackup("AnimeRussian", mEmail)) {
                            return false;
                        }
                    } else {
                        HashMap<String, Object> backUpMap = AppUtils.fetchBackup("AnimeRussian", mEmail);
                        // A null backup counts as failure, and the store is left as it was. Local
                        // files and the store are cleared only once the backup has arrived.
                        if (backUpMap == null) {
                            return false;
                        }
                        // Cover and store directories plus the key-value store are wiped so the
                        // restore starts from an empty state.
                        File dir = new File(AppUtils.coverPath);
                        if (dir.exists()) {
                            FileUtils.cleanDirectory(dir);
                        }

                        File dir2 = new File(AppUtils.storePath);
                        if (dir2.exists()) {
                            FileUtils.cleanDirectory(dir2);
                        }

                        AppUtils.getInstance().getStore(mActivity).clear();
                        this.publishProgress(30);
                        AnimeUrls.getInstance().restore(backUpMap,this);
                        this.publishProgress(90);
                    }
                }

                // Both sync directions and the sign-out path end here at 100 when nothing threw;
                // any exception becomes a false result.
                this.publishProgress(100);
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * publishProgress is protected, so this public wrapper is how code holding the task can
         * move the progress bar.
         */
        public void reportProgress(int progress){
            this.publishProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            // The update service is stopped before syncing; the non-sign-out success path starts
            // it again with the fresh lists.
            if (AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                AppUtils.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }

            this.progressDialog = new ProgressDialog(mActivity);
            this.progressDialog.setIndeterminate(false);
            // Max 100 matches the milestone values, and the dialog cannot be cancelled, so the
            // user waits for onPostExecute to close it.
            this.progressDialog.setMax(100);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(AppUtils.getString(R.string.loadingData));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the dialog is closed and an error shown; the early return also skips
            // resetting the data-changed flag.
            if (!success) {
                this.progressDialog.dismiss();
                AlertDialog alertDialog = (new AlertDialog.Builder(mActivity)).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        "Close",
                        (dialog, which) -> {
                            dialog.dismiss();
                        });
                alertDialog.show();
                return;
            } else {
                SharedPreferences myPrefs = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor myEditor = myPrefs.edit();
                // Sign-out cleanup: saved email and name are removed, the ad-removal flag is
                // reset, row 14 gets the stored price back, cleanData asks whether to wipe local
                // data, and the header switches to signed-out.
                if (signingOut) {
                    try {
                        myEditor.remove("Email");
                        myEditor.remove("EmailName");
                        myEditor.apply();
                        AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                        AdManager.adsRemoved = false;
                        mItems.get(14).value = myPrefs.getString("removeads", "$14.99");
                        cleanData(true);
                        updateUI(false);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    } finally {
                        // Placed in finally so the progress dialog closes and the Google session
                        // is revoked and signed out even if the cleanup above threw.
                        try {
                            this.progressDialog.dismiss();
                            revokeAccess();
                            AppUtils.getInstance().getSignInClient().signOut();

                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }

                } else {
                    this.progressDialog.dismiss();
                    // Restarts the update service stopped in onPreExecute, passing the current
                    // FAVORITES and FOLLOW lists as extras.
                    if (!AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent mIntent = new Intent(getActivity(), AnimeUpdateService.class);
                            mIntent.putStringArrayListExtra("FAVORITES", AppUtils.getInstance().getStore(getActivity()).getList("FAVORITES"));
                            mIntent.putStringArrayListExtra("FOLLOW", AppUtils.getInstance().getStore(getActivity()).getList("FOLLOW"));

                            mActivity.startService(mIntent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // Rebuilds the fragment so every row and count reflects the synced data.
                    new StorageInfoTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                }
            }
            // Reached only on success; the local data now counts as matching the backup.
            AppUtils.getInstance().setDataChanged(getContext(), false);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            this.progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * signingOut true asks for confirmation and then wipes the cover and store directories and the
     * store itself; false offers a menu of three separate clean-ups. Each choice ends by
     * rebuilding the fragment through StorageInfoTask(true).
     */
    public void cleanData(boolean signingOut) {
        if (signingOut) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            alertDialog.setMessage(AppUtils.getString(R.string.msgCleandApp));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.btn_change), (dialog, which) -> {
                final ProgressDialog progress = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.loadingData), false, false);

                // File deletion runs on a worker thread, while store changes and dialogs are
                // posted back to the UI thread.
                new Thread(() -> {
                    try {
                        File dir = new File(AppUtils.coverPath);
                        if (dir.exists()) {
                            FileUtils.cleanDirectory(dir);
                        }

                        File dir2 = new File(AppUtils.storePath);
                        if (dir2.exists()) {
                            FileUtils.cleanDirectory(dir2);
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // In finally so the store is cleared and the progress dialog closed even
                        // when a directory wipe throws.
                        mActivity.runOnUiThread(() -> {
                            AppUtils.getInstance().getStore(mActivity).clear();
                            progress.dismiss();
                            new StorageInfoTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                        });
                    }
                }).start();


            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.btn_cancel), (dialog, which) -> {
                dialog.dismiss();
            });
            alertDialog.show();

        } else {
            // Menu positions 0, 1 and 2 map to the switch cases below: wipe cached data, forget
            // downloads, clear favorites.
            final CharSequence[] item = {
                    AppUtils.getString(R.string.msgCleanPath),
                    AppUtils.getString(R.string.msgCleanDownloaded),
                    AppUtils.getString(R.string.msgCleanFavorites)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppUtils.getString(R.string.btn_clean));
            builder.setItems(item, (dialog, position) -> {
                // Shown before the switch; each case dismisses it from the UI thread once its work
                // is done, and the default case dismisses it at once.
                final ProgressDialog progress = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.loadingData), false, false);
                switch (position) {
                    case 0:
                        new Thread(() -> {
                            try {
                                File dir = new File(AppUtils.coverPath);
                                if (dir.exists()) {
                                    FileUtils.cleanDirectory(dir);
                                }

                                File dir2 = new File(AppUtils.storePath);
                                if (dir2.exists()) {
                                    FileUtils.cleanDirectory(dir2);
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppUtils.getInstance().getStore(mActivity).clear();
                                    // Marks local data as changed, unlike the sign-out wipe, which
                                    // does not set the flag.
                                    AppUtils.getInstance().setDataChanged(getContext(), true);
                                    progress.dismiss();
                                    new StorageInfoTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                                });
                            }
                        }).start();
                        break;
                    case 1:
                        new Thread(() -> {
                            try {
                                // For each downloaded key the download is removed and the saved
                                // model is reset to not downloaded, with zero bytes, no chunks and
                                // an empty size, before the directories are wiped.
                                ArrayList<String> favs = AppUtils.getInstance().getStore(mActivity).getList("DOWNLOAD");
                                for (String key : favs) {
                                    AppUtils.getInstance().removeDownload(key);
                                    AnimeModel mAnimeModel = AnimeRepository.load(key);
                                    // A key with no saved model is skipped instead of failing the
                                    // whole pass.
                                    if (mAnimeModel != null) {
                                        mAnimeModel.downloaded = false;
                                        for (EpisodeModel mEpisodeModel : mAnimeModel.episodes) {
                                            mEpisodeModel.downloadState = 0;
                                            mEpisodeModel.downloadedBytes = 0;
                                            mEpisodeModel.chunks.clear();
                                        }

                                        mAnimeModel.storageSize = "";
                                        AnimeRepository.save(mAnimeModel);
                                    }

                                }
                                File dir = new File(AppUtils.coverPath);
                                if (dir.exists()) {
                                    FileUtils.cleanDirectory(dir);
                                }

                                File dir2 = new File(AppUtils.storePath);
                                if (dir2.exists()) {
                                    FileUtils.cleanDirectory(dir2);
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // DOWNLOAD is emptied in finally, so the list is cleared even
                                    // if resetting some model threw.
                                    AppUtils.getInstance().getStore(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    AppUtils.getInstance().setDataChanged(getContext(), true);
                                    progress.dismiss();
                                    new StorageInfoTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                                });
                            }
                        }).start();
                        break;
                    case 2:
                        new Thread(() -> {
                            // Favorites need no file work, so the thread only posts the list reset
                            // to the UI thread.
                            mActivity.runOnUiThread(() -> {
                                AppUtils.getInstance().getStore(mActivity).putList("FAVORITES", new ArrayList<>());
                                AppUtils.getInstance().setDataChanged(getContext(), true);
                                progress.dismiss();
                                new StorageInfoTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                            });
                        }).start();
                        break;
                    default:
                        progress.dismiss();
                        dialog.dismiss();
                        break;
                }


            });

            builder.setNegativeButton(AppUtils.getString(R.string.action_close), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in request code is handled; any error while reading the result is printed,
        // not thrown.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * On success the account email and display name are saved, the purchase state is checked, the
     * import/export choice is offered and the header switches to signed-in; on failure the
     * signed-out header stays and a toast is shown.
     */
    private void handleSignInResult(Intent activityResult) {
        GoogleSignIn.getSignedInAccountFromIntent(activityResult)
                .addOnSuccessListener(account -> {
                    StringBuilder append = new StringBuilder().append("Signed in as ").append(account.getEmail());
                    ((TextView) rootView.findViewById(R.id.txt_email)).setText(account.getDisplayName());
                    SharedPreferences.Editor myEditor = mActivity.getSharedPreferences("AnimeRussianInfo", 0).edit();
                    myEditor.putString("Email", account.getEmail());
                    myEditor.putString("EmailName", account.getDisplayName());
                    myEditor.apply();

                    AppUtils.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            // Only the row value changes here; the list shows the check mark when
                            // it is next redrawn.
                            mItems.get(14).value = "✔";
                        }
                    });
                    msgDataInfo();
                    updateUI(true);
                    AppUtils.getInstance().setAccount(account);
                })
                .addOnFailureListener(e -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    private void msgDataInfo() {
        // Import runs SyncTask with false (remote replaces local) and Export with true; both clear
        // the data-changed flag before starting.
        AlertDialog mExportOrImport = new AlertDialog.Builder(mActivity).create();
        mExportOrImport.setMessage(AppUtils.getString(R.string.msgImportOrExport));
        mExportOrImport.setButton(AlertDialog.BUTTON_POSITIVE,
                AppUtils.getString(R.string.btn_import),
                (dialog, which) -> {
                    dialog.dismiss();
                    AppUtils.getInstance().setDataChanged(mActivity, false);
                    new SettingFragment.SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
                });

        mExportOrImport.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.btn_export),
                (dialog, which) -> {
                    dialog.dismiss();
                    AppUtils.getInstance().setDataChanged(mActivity, false);
                    new SettingFragment.SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
                });
        mExportOrImport.show();
    }

    /**
     * When revocation completes, with either outcome, the header is switched back to signed-out.
     */
    private void revokeAccess() {
        try {
            AppUtils.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Toggles the sign-in button against the stats grid and account actions; exactly one of the
     * two groups is visible.
     */
    private void updateUI(boolean isSignIn) {
        if (isSignIn) {
            rootView.findViewById(R.id.signIn).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.signIn).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.GONE);
        }
    }

    /**
     * After confirmation the remote account is deleted for the saved email; on success the same
     * local cleanup as sign-out runs, without a progress dialog.
     */
    private void deleteAcc() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.msgDeleteAcc));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.btn_change), (dialog, which) -> {
            dialog.dismiss();

            SharedPreferences myPrefs = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
            // Read on the UI thread before the worker starts, so the request uses the email saved
            // at confirmation time.
            String mEmail = myPrefs.getString("Email", "");
            // The delete request runs on a worker thread and the result is handled on the UI
            // thread. If it fails, the account and local data stay as they are.
            new Thread(() -> {
            // A blocking network call, kept off the UI thread; its result decides which dialog or
            // cleanup runs next.
            boolean deleted = AppUtils.deleteAccount("AnimeRussian", mEmail);
            mActivity.runOnUiThread(() -> {
            if (!deleted) {
                AlertDialog mAlertDialog = (new AlertDialog.Builder(mActivity)).create();
                mAlertDialog.setTitle("Action failed");
                mAlertDialog.setMessage("Failed to delete account. Please check your connection and try again!");
                mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close",
                        (dialog1, which1) -> {
                            dialog1.dismiss();
                        });
                mAlertDialog.show();
            } else {
                SharedPreferences.Editor myEditor = myPrefs.edit();
                try {
                    myEditor.remove("Email");
                    myEditor.remove("EmailName");
                    myEditor.apply();
                    AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    mItems.get(14).value = myPrefs.getString("removeads", "$14.99");
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable th) {
                    th.printStackTrace();
                } finally {
                    // In finally so Google access is revoked and the client signed out even if the
                    // local cleanup threw.
                    try {
                        revokeAccess();
                        AppUtils.getInstance().getSignInClient().signOut();

                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }

            }
            });
            }).start();
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.btn_cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Logs the call, then starts the activity for a result; a null intent is ignored, so no
     * request is started and onActivityResult is never reached.
     */
    public static void safeStartActivityForResult(Fragment fragment, Intent intent, int i) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        fragment.startActivityForResult(intent, i);
    }
}
