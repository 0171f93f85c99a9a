/*
 * Runs the settings screen: library counts, storage usage, account controls and a fixed list of
 * setting rows, plus cloud sync, data cleanup and sign-in. onCreateView builds mItems and the
 * adapter, then starts InfoLoadTask. That task writes the storage size and backup path into rows 9
 * and 10, then either refreshes the list or replaces the fragment with a fresh instance. SyncTask
 * restores or merges the server backup into the shared library, and on a plain sync's success
 * restarts the update service and reloads the screen. Sign-in stores Email and EmailName in the
 * "AnimeIndoInfo" preferences, which onStart and both tasks read to decide what the account area
 * shows.
 */
package ani.appworld.id.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.AppUtils;
import ani.appworld.id.adapter.SettingAdapter;
import ani.appworld.id.common.AnimeUpdateService;
import ani.appworld.AppUtils2;
import ani.appworld.module.AnimeModel;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import io.presage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.support.SuccessCallback;
import app.support.AnimeRepository;
import app.support.AdManager;
import app.support.AnimeIndoSource;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {
    private static final String TAG = "SettingFragment.SignIn";

    /**
     * Counter and last-sync labels. InfoLoadTask.onPreExecute fills them, and only when an email
     * is stored.
     */
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;

    /**
     * Kept so onStart, updateUI and the sign-in callbacks can reach the account views after
     * onCreateView has inflated the layout.
     */
    private View rootView;

    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;

    /**
     * Row positions come only from the order of adds in onCreateView. Other code writes to indices
     * 9 (app data size), 10 (storage info) and 14 (remove ads) by number. Adding or removing any
     * row before them therefore changes which row those writes hit.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * Used for dialogs, preferences and library access. onCreateView sets it from getActivity, or
     * from AppUtils' current activity when getActivity returns null.
     */
    Activity mActivity;
    /**
     * False from InfoLoadTask.onPreExecute until its onPostExecute has written the loaded values
     * into mItems.
     */
    Boolean isLoaded = false;

    /**
     * Loads the storage figures off the UI thread, showing a spinner meanwhile. The counts in the
     * header are filled before the background work starts.
     */
    private class InfoLoadTask extends AsyncTask<Void, Void, String[]> {

        /**
         * True after actions that change library data. The whole fragment is then rebuilt instead
         * of only refreshing the adapter.
         */
        boolean reloadFragment;
        ProgressDialog progressDialog;

        public InfoLoadTask(boolean reloadFragment) {
            this.reloadFragment = reloadFragment;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            // values[0] is the display size of the app folder and values[1] is the backup path or
            // "Not Available!". If anything throws before an entry is set, that entry stays null
            // and is written into its row as null.
            String[] values = new String[2];
            try {
                String indexDir = AppUtils.getStorageDir(mActivity, false);
                // The measured folder is the one named after app_name inside the storage directory
                // returned for this activity.
                String storageDir = AppUtils.getInstance().joinPath(indexDir, AppUtils.getString(R.string.app_name));

                File fileDir = new File(storageDir);
                // A missing folder leaves size at 0, which byteCountToDisplaySize renders as "0
                // bytes".
                long size = 0L;
                if (fileDir.exists()) {
                    size = FileUtils.sizeOfDirectory(fileDir);
                }
                // The size is rounded down to whole units by integer division. For example,
                // 5,000,000 bytes / 1,048,576 is about 4.77, which gives "4 MB".
                values[0] = FileUtils.byteCountToDisplaySize(size);

                String backupDir = AppUtils.getInstance().getBackupDir(indexDir);
                if (backupDir == null) {
                    values[1] = "Not Available!";
                } else {
                    values[1] = backupDir;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return values;
        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;
            SharedPreferences mSharedPreferences = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
            String email = mSharedPreferences.getString("Email", "");
            // An empty email means no account is signed in, so the counters keep their old text.
            // Otherwise each counter is the size of the named library list; for example, three
            // FAVORITES entries show "3".
            if (!email.isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppUtils.getInstance().getLibrary(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppUtils.getInstance().getLibrary(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppUtils.getInstance().getLibrary(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppUtils.getInstance().getLibrary(mActivity).getList("RECENT").size()));

                    // The last sync date is wrapped in square brackets and shown at 10sp.
                    txtSyncDate.setText("[" + AppUtils.getInstance().getLastSyncDate(mActivity) + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppUtils.getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String[] values) {
            try {
                isLoaded = true;
                // Index 9 is the app data row and takes the size in its value field. Index 10 is
                // the prefer_data row and takes the backup path in its info field.
                mItems.get(9).value = values[0];
                mItems.get(10).info = values[1];

                progressDialog.dismiss();
                // The replacement instance builds a new mItems list and runs its own
                // InfoLoadTask(false), so it does not reload again.
                if (reloadFragment) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(com.smaato.sdk.R.id.container, newInstance());
                    fragmentTransaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Takes no arguments; all state is built in onCreateView.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * With isOnlineBackup true, a single confirmation wipes the covers, downloads and the whole
     * library; sign-out and account deletion use this path. With false, the user picks one of
     * three narrower cleanups from a menu.
     */
    public void cleanData(boolean isOnlineBackup) {
        if (isOnlineBackup) {
            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            alertDialog.setMessage(AppUtils.getString(R.string.msg_clean_data));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.ok), (dialog, which) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.plz_wait), false, false);

                // Deletion runs on a worker thread. The finally block posts the library clear, the
                // dialog dismissal and the reload to the UI thread, so they run even when a
                // directory cannot be cleaned.
                new Thread(() -> {
                    try {
                        File imageDir = new File(AppUtils.coverPath);
                        if (imageDir.exists()) {
                            FileUtils.cleanDirectory(imageDir);
                        }

                        File downloadDir = new File(AppUtils.storePath);
                        if (downloadDir.exists()) {
                            FileUtils.cleanDirectory(downloadDir);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        mActivity.runOnUiThread(() -> {
                            // Clears every library list at once. Unlike the menu cases, this path
                            // does not set the data-changed flag.
                            AppUtils.getInstance().getLibrary(mActivity).clear();
                            progressDialog.dismiss();
                            new InfoLoadTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                        });
                    }
                }).start();

            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), (dialog, which) -> {
                dialog.dismiss();
            });
            alertDialog.show();
        } else {
            // The menu order decides the which value in the switch below: 0 cleans the cache and
            // library, 1 the downloads, and 2 the favorites.
            CharSequence[] menuArray = new CharSequence[]{AppUtils.getString(R.string.msg_clean_cache),
                    AppUtils.getString(R.string.msg_clean_download),
                    AppUtils.getString(R.string.msg_clean_favorite)};

            AlertDialog.Builder mDialog = new AlertDialog.Builder(mActivity);
            mDialog.setTitle(AppUtils.getString(R.string.title_clean_data));
            mDialog.setItems(menuArray, (dialog, which) -> {
                // One progress dialog is shown for all choices. Each case dismisses it from the UI
                // thread when its work is done.
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.plz_wait), false, false);
                switch (which) {
                    case 0: {
                        new Thread(() -> {
                            try {
                                File imageDir = new File(AppUtils.coverPath);
                                if (imageDir.exists()) {
                                    FileUtils.cleanDirectory(imageDir);
                                }

                                File downloadDir = new File(AppUtils.storePath);
                                if (downloadDir.exists()) {
                                    FileUtils.cleanDirectory(downloadDir);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // Same deletion as the online-backup path. It also sets the
                                    // data-changed flag, which only SyncTask.onPostExecute and
                                    // msgDataInfo set back to false.
                                    AppUtils.getInstance().getLibrary(mActivity).clear();

                                    AppUtils.getInstance().setDataChanged(getContext(), true);

                                    progressDialog.dismiss();
                                    new InfoLoadTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                                });
                            }
                        }).start();
                    }
                    break;
                    case 1: {
                        new Thread(() -> {
                            try {
                                // For each downloaded title, this removes its download and resets
                                // download state, bytes and part files. Titles with no stored
                                // model are skipped.
                                ArrayList<String> downloads = AppUtils.getInstance().getLibrary(mActivity).getList("DOWNLOAD");
                                for (String link : downloads) {
                                    // Each title's download is removed before its stored model is
                                    // reset.
                                    AppUtils.getInstance().removeDownload(link);

                                    AnimeModel animeModel = AnimeRepository.load(link);
                                    if (animeModel != null) {
                                        animeModel.downloaded = false;
                                        for (AnimeModel.EpisodeModel episodeModel : animeModel.episodes) {
                                            episodeModel.downloadState = 0;
                                            episodeModel.downloadedBytes = 0;
                                            episodeModel.chunks.clear();
                                        }
                                        animeModel.storageSize = "";

                                        AnimeRepository.save(animeModel);
                                    }
                                }

                                File imageDir = new File(AppUtils.coverPath);
                                if (imageDir.exists()) {
                                    FileUtils.cleanDirectory(imageDir);
                                }

                                File downloadDir = new File(AppUtils.storePath);
                                if (downloadDir.exists()) {
                                    FileUtils.cleanDirectory(downloadDir);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // Runs in finally, so the DOWNLOAD list is emptied even if the
                                    // loop or a directory clean threw partway.
                                    AppUtils.getInstance().getLibrary(mActivity).putList("DOWNLOAD", new ArrayList<>());

                                    AppUtils.getInstance().setDataChanged(getContext(), true);

                                    progressDialog.dismiss();
                                    new InfoLoadTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                                });
                            }
                        }).start();
                    }
                    break;
                    case 2: {
                        new Thread(() -> {
                            // No file work is needed here. The thread only posts the favorites
                            // reset back to the UI thread.
                            mActivity.runOnUiThread(() -> {
                                AppUtils.getInstance().getLibrary(mActivity).putList("FAVORITES", new ArrayList<>());

                                AppUtils.getInstance().setDataChanged(getContext(), true);

                                progressDialog.dismiss();
                                new InfoLoadTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                            });
                        }).start();
                    }
                    break;
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                        break;
                }
            });
            mDialog.setNegativeButton(AppUtils.getString(R.string.action_close), (dialog, which) -> {
                dialog.dismiss();
            });
            mDialog.show();
        }
    }

    /**
     * Runs a cloud sync with a 0–100 progress bar. With removeAccount false, the caller must pass
     * exactly one Boolean: false replaces local data with the backup, and true merges the backup
     * and uploads the result. Without that argument, ask[0] throws and the task reports failure.
     * The sign-out path reads no argument.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        boolean removeAccount;
        ProgressDialog progressDialog;

        public SyncTask(boolean removeAccount) {
            this.removeAccount = removeAccount;
        }

        @Override
        protected Boolean doInBackground(Boolean... ask) {
            try {
                // This pass clears episode part files for every "MANGA-" entry whenever the library
                // key, with that prefix removed, is not in the download list. Any failure here
                // is logged and does not stop the sync below.
                ArrayList<String> currDownload = AppUtils.getInstance().getLibrary(mActivity).getList("DOWNLOAD");
                for (String d : currDownload) {
                    HashMap<String, ?> libraryList = (HashMap<String, ?>) AppUtils.getInstance().getLibrary(mActivity).getAll();
                    for (String key : libraryList.keySet()) {
                        if (key.startsWith("MANGA-") && !currDownload.contains(key.replaceFirst("MANGA-", ""))) {
                            AnimeModel animeModel = (AnimeModel) libraryList.get(key);
                            for (int i = 0; i < animeModel.episodes.size(); i++) {
                                animeModel.episodes.get(i).chunks.clear();
                                AnimeRepository.save(animeModel);
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            try {
                // The stored email identifies the backup to fetch and upload; it is empty when no
                // one is signed in.
                SharedPreferences pref = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
                String email = pref.getString("Email", "");

                // For sign-out, the server backup is merged into local data and the merged result
                // is uploaded at 80%. Local data is only wiped later, through cleanData(true) in
                // onPostExecute.
                if (removeAccount) {
                    AnimeIndoSource.getInstance().restoreBackup(AppUtils.fetchBackup("AnimeIndo", email), this);
                    publishProgress(80);
                    // A failed upload returns false, so onPostExecute shows the failure dialog and
                    // leaves the account stored.
                    if (!AppUtils.uploadBackup("AnimeIndo", email)) {
                        return false;
                    }
                } else {
                    Boolean askMsg = ask[0];
                    // If the flag is false, the server backup is fetched first and local data is
                    // wiped only once it is there, so the backup fully replaces it. If it is true,
                    // local data is kept and the backup is restored over it, then uploaded back.
                    HashMap<String, Object> data = null;
                    if (!askMsg) {
                        data = AppUtils.fetchBackup("AnimeIndo", email);
                        // Local data has not been touched yet at this point. A missing backup
                        // therefore leaves the library as it was and reports failure.
                        if (data == null) {
                            return false;
                        }

                        File imageDir = new File(AppUtils.coverPath);
                        if (imageDir.exists()) {
                            FileUtils.cleanDirectory(imageDir);
                        }

                        File downloadDir = new File(AppUtils.storePath);
                        if (downloadDir.exists()) {
                            FileUtils.cleanDirectory(downloadDir);
                        }

                        AppUtils.getInstance().getLibrary(mActivity).clear();
                    }
                    publishProgress(10);

                    if (askMsg) {
                        AnimeIndoSource.getInstance().restoreBackup(AppUtils.fetchBackup("AnimeIndo", email), this);

                        publishProgress(80);
                        if (!AppUtils.uploadBackup("AnimeIndo", email)) {
                            return false;
                        }
                    } else {
                        // Progress goes 10 after the fetch and the local wipe, 30 before the
                        // restore, 90 after it and 100 at the end. restoreBackup may report values
                        // in between through reportProgress.
                        publishProgress(30);
                        AnimeIndoSource.getInstance().restoreBackup(data, this);
                        publishProgress(90);
                    }
                }

                // Reached by all three branches once their restore and upload steps succeed.
                publishProgress(100);
            } catch (Throwable ex) {
                ex.printStackTrace();
                // Any exception, including a failed directory clean after the backup was fetched,
                // turns into the failure dialog.
                return false;
            }

            return true;
        }

        /**
         * publishProgress is protected, so restoreBackup reports its intermediate values through
         * this public method.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Only the first value of each update is used, because every call site publishes a
            // single number.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean isSuccessfull) {
            // The failure path returns early. It therefore skips the data-changed reset at the end
            // and keeps the account and local data as they are.
            if (!isSuccessfull) {
                progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> {
                    dialog.dismiss();
                });
                alertDialog.show();
                return;
            } else {
                SharedPreferences pref = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // After a sign-out sync, the stored email and name are removed and the remove-ads
                // state is reset. Row 14 shows the cached price again ("$14.99" when none is
                // cached), and cleanData(true) asks to wipe local data. Dismissal, revoke and
                // sign-out sit in finally, so they run even if this cleanup throws.
                if (removeAccount) {
                    try {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();

                        AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                        AdManager.adsRemoved = false;
                        mItems.get(14).value = pref.getString("removeads", "$14.99");

                        cleanData(true);
                        updateUI(false);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            progressDialog.dismiss();
                            revokeAccess();
                            AppUtils.getInstance().getSignInClient().signOut();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }

                } else {
                    progressDialog.dismiss();
                    // onPreExecute stopped the update service. It is started again here with the
                    // restored FAVORITES and FOLLOW lists, unless it is already running.
                    if (!AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent updateSrv = new Intent(getActivity(), AnimeUpdateService.class);
                            updateSrv.putStringArrayListExtra("FAVORITES", AppUtils.getInstance().getLibrary(getActivity()).getList("FAVORITES"));
                            updateSrv.putStringArrayListExtra("FOLLOW", AppUtils.getInstance().getLibrary(getActivity()).getList("FOLLOW"));
                            mActivity.startService(updateSrv);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }

                    // The sync may have changed every list, so the screen is rebuilt instead of
                    // only refreshing the adapter.
                    new InfoLoadTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                }
            }

            // Runs after both success paths and marks the local data as matching the server.
            AppUtils.getInstance().setDataChanged(getContext(), false);
        }

        @Override
        protected void onPreExecute() {
            // The update service is stopped before the sync, and the plain-sync success path
            // starts it again.
            if (AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                AppUtils.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }

            // A horizontal bar with max 100 that cannot be cancelled, matching the 10/30/80/90/100
            // values published in doInBackground.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getString(R.string.plz_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        this.rootView = rootView;
        // getActivity can be null here, so AppUtils' current activity is used instead.
        mActivity = getActivity() == null ? AppUtils.getInstance().getCurrentActivity() : getActivity();

        rootView.findViewById(R.id.signIn).setOnClickListener(view -> signIn());
        rootView.findViewById(R.id.signOut).setOnClickListener(view -> signOut());
        rootView.findViewById(R.id.deleteAcc).setOnClickListener(v -> deleteAcc());

        txtFavorites = rootView.findViewById(R.id.txtFavorite);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtHistory);
        txtSyncDate = rootView.findViewById(R.id.txtLastSync);

        btnSync = rootView.findViewById(R.id.btn_SyncData);
        btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            // The sync button always merges: it restores the backup over local data and uploads
            // the result.
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
        });

        SharedPreferences pref = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
        // The cached remove-ads price, or "$14.99" if none has been stored yet.
        String removeAdsData = pref.getString("removeads", "$14.99");
        // Created once and shared through AppUtils; later views reuse the existing instance.
        if (AppUtils.appData == null) {
            AppUtils.appData = AppUtils2.create(mActivity);
        }

        // When ads are not removed and product details are loaded, the live price for the
        // "removeads" product replaces the cached one. That price is also saved for the next time
        // the screen opens.
        if (!AdManager.adsRemoved && AppUtils.getInstance().skuDetails != null) {
            for (SkuDetails d : AppUtils.getInstance().skuDetails) {
                String skuId = d.getSku();
                String price = d.getPrice();
                if (skuId.equals("removeads")) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    removeAdsData = price;
                }
            }
        }

        String adsPackage = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "");
        listSetting = rootView.findViewById(R.id.list_setting);
        // The source name is upper-cased and padded with two spaces; for example, "abc" becomes
        // "ABC  ".
        adsPackage = adsPackage.toUpperCase() + "  ";

        // Rows are added in a fixed order. Counting from 0 and including the entries with icon 0
        // and empty text, the app data row is 9, the storage row 10 and the remove-ads row 14.
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getString(R.string.san_gi_anime_source), adsPackage));
        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getString(R.string.viewing_history), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getString(R.string.downloads), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getString(R.string.msg_cloud_sync), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getString(R.string.msg_auto_update), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getString(R.string.msg_set_reminder), ""));

        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getString(R.string.app_data), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getString(R.string.prefer_data), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getString(R.string.msg_clean_up), ""));
        // Shows the current number of entries in the BLOCK list.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getString(R.string.block_tags), "" + AppUtils.getInstance().getLibrary(mActivity).getList("BLOCK").size()));

        mItems.add(new SettingItem(0, "", ""));

        // Row 14 shows a tick when ads are removed, otherwise the price worked out above.
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.msg_remove_ads), "\u2714"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.msg_remove_ads), removeAdsData));
        }

        mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getString(R.string.upcoming_palette), ""));
        mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getString(R.string.msg_rate_one), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getString(R.string.share_the_app), ""));
        mItems.add(new SettingItem(R.drawable.ic_instagram, AppUtils.getString(R.string.setting_about), ""));

        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getString(R.string.msg_faq), ""));
        mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getString(R.string.msg_feedback), ""));
        mItems.add(new SettingItem(R.drawable.ver, AppUtils.getString(R.string.app_version), "3.1.2"));

        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.item_setting, mItems);

        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));

        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // The first load only refreshes the adapter, because this fragment was just built.
        new InfoLoadTask(false).executeOnExecutor(AppUtils.backgroundExecutor);

        return rootView;
    }

    /**
     * Asks for confirmation, then runs the sign-out sync. No argument is passed because the
     * removeAccount branch does not read one.
     */
    private void signOut() {
        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.sign_out_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            new SyncTask(true).executeOnExecutor(AppUtils.syncExecutor);
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Asks for confirmation, then asks the server to delete the account for the stored email. The
     * call runs directly in the click handler. On success it performs the same local cleanup as a
     * sign-out sync, without syncing first and without a progress dialog.
     */
    private void deleteAcc() {
        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.msg_delete_data));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            SharedPreferences pref = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
            if (!AppUtils.deleteAccount("AnimeIndo", pref.getString("Email", ""))) {
                final AlertDialog alertDialog1 = new AlertDialog.Builder(mActivity).create();
                alertDialog1.setTitle("Action failed");
                alertDialog1.setMessage("Failed to delete account. Please check your connection and try again!");
                alertDialog1.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog1, whichButton) -> {
                    dialog1.dismiss();
                });
                alertDialog1.show();
            } else {
                SharedPreferences.Editor editor = pref.edit();
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();

                    AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    mItems.get(14).value = pref.getString("removeads", "$14.99");

                    cleanData(true);
                    updateUI(false);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        revokeAccess();
                        AppUtils.getInstance().getSignInClient().signOut();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * A null intent is ignored. Otherwise the activity is started from this fragment, so the
     * result comes back to its onActivityResult.
     */
    public static void startFragmentActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    private void signIn() {
        // Request code 1 is the only code onActivityResult handles.
        startFragmentActivityForResult(this, AppUtils.getInstance().getSignInClient().getSignInIntent(), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            try {
                // Any error while reading the sign-in result is logged, and the account views stay
                // as they were.
                handleSignInResult(data);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * When revocation completes, the account views are hidden again, whatever the outcome.
     */
    private void revokeAccess() {
        try {
            AppUtils.getInstance().getSignInClient().revokeAccess().addOnCompleteListener((Task<Void> task) -> updateUI(false));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void handleSignInResult(Intent result) {
        // On success, the display name is shown and the account is stored in preferences. A
        // purchase check runs, the user is asked how to sync, and the account views are shown. On
        // failure, the views are hidden and a toast is shown.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener((GoogleSignInAccount googleAccount) -> {
                    TextView txtEmailName = rootView.findViewById(R.id.txt_email);
                    txtEmailName.setText(googleAccount.getDisplayName());

                    SharedPreferences pref = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // Email is the key that onStart, InfoLoadTask and SyncTask check to decide
                    // whether an account is signed in.
                    editor.putString("Email", googleAccount.getEmail());
                    editor.putString("EmailName", googleAccount.getDisplayName());
                    editor.apply();

                    AppUtils.getInstance().checkPurchase(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            // Index 14 is the remove-ads row. The adapter is refreshed here,
                            // since onResume skips rows that already show the tick.
                            mItems.get(14).value = "\u2714";
                            mActivity.runOnUiThread(() -> mSettingAdapter.notifyDataSetChanged());
                        }
                    });

                    // Asks whether to replace local data with the server copy or keep and merge
                    // it. Both answers start a SyncTask.
                    msgDataInfo();

                    updateUI(true);
                    // The signed-in account is also handed to AppUtils, after the account views
                    // are shown.
                    AppUtils.getInstance().setAccount(googleAccount);
                })
                .addOnFailureListener(e -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces row 14's price with a tick once ads are removed. The adapter is only refreshed
        // when the row does not already show the tick.
        if (AdManager.adsRemoved) {
            if (!mItems.get(14).value.equalsIgnoreCase("\u2714")) {
                mItems.get(14).value = "\u2714";
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a stored email, the email itself (not the display name) is shown, and the account
        // views are made visible.
        SharedPreferences pref = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
        String email = pref.getString("Email", "");
        if (email.isEmpty()) {
            updateUI(false);
        } else {
            TextView txtEmailName = rootView.findViewById(R.id.txt_email);
            txtEmailName.setText(pref.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Reloads the storage figures and refreshes the list in place, without rebuilding the
     * fragment.
     */
    public void refreshData() {
        new InfoLoadTask(false).executeOnExecutor(AppUtils.backgroundExecutor);
    }

    /**
     * True hides the sign-in button and shows the stats grid and account actions; false does the
     * reverse.
     */
    private void updateUI(boolean status) {
        if (status) {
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
     * The host activity is cast to Main and told this is section 6. Any other host activity throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    /**
     * The positive button replaces local data with the server copy (SyncTask argument false). The
     * negative button keeps local data and merges the backup (argument true). Both reset the
     * data-changed flag before syncing.
     */
    private void msgDataInfo() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.msg_sync_data_info));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.msg_sync_data), (DialogInterface dialog, int which) -> {
            dialog.dismiss();
            AppUtils.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.msg_keep_data), (DialogInterface dialog, int which) -> {
            dialog.dismiss();
            AppUtils.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
        });
        alertDialog.show();
    }

    /**
     * Starts the remove-ads purchase flow from this fragment's activity. onResume shows the tick
     * once AdManager reports ads removed.
     */
    public void removeAds() {
        AppUtils.getInstance().purchaseRemoveAds(mActivity);

    }

}
