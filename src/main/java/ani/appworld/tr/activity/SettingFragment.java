/*
 * Hosts the settings screen: Google sign-in, sign-out and account deletion, cloud data sync, local
 * cleanup and a list of setting rows. onCreateView builds the rows in mItems in a fixed order and
 * starts SettingsLoadTask, which fills in storage figures and account counters. Sign-in leads
 * through handleSignInResult to msgDataInfo, which starts SyncDataTask on
 * AppUtils.backgroundExecutor. Sync, cleanup and deletion all end by running SettingsLoadTask on
 * AppUtils.syncExecutor, or by resetting the account through cleanData(true) and updateUI(false).
 * The account email is kept under "Email" in the "AnimeTurkishInfo" preferences, and most methods
 * use its presence to decide the signed-in state.
 */
package ani.appworld.tr.activity;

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
import ani.appworld.tr.adapter.SettingAdapter;
import ani.appworld.tr.common.AnimeUpdateService;
import ani.appworld.AppStateInitializer;
import ani.appworld.module.AnimeModel;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import io.presage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.SuccessCallback;
import app.support.TurkAnimeRepository;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment.SignIn";
    private View rootView;
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;
    /**
     * The row list's order is fixed in onCreateView, and other methods reach rows by position: 9
     * for the app data size, 10 for the info text and 14 for the remove-ads price or check mark.
     */
    RecyclerView listSetting;
    Activity mActivity;
    SettingAdapter mSettingAdapter;
    /**
     * Set false in SettingsLoadTask.onPreExecute and true in its onPostExecute, so it is false
     * while a load is running.
     */
    Boolean isLoaded = false;
    ArrayList<SettingItem> mItems = new ArrayList<>();

    public SettingFragment() { }

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    /**
     * Request code 1 is what onActivityResult checks before it passes the result on to
     * handleSignInResult.
     */
    private void signIn() {
        Intent signInIntent = AppUtils.appInstance().getSignInClient().getSignInIntent();
        startActivityForResult(signInIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored, and any Throwable from the sign-in
        // handling is printed and dropped, so the screen stays as it was.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * getSignedInAccountFromIntent returns a Task, and the two listeners run on the main thread
     * when it completes.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
        .addOnSuccessListener(account -> {
            // Update user infomartion and state
            TextView txtName = rootView.findViewById(R.id.txt_email);
            // The display name is shown here, while onStart shows the stored email in the same
            // view.
            txtName.setText(account.getDisplayName());

            // Saving the email is what later marks the user as signed in, for onStart,
            // SettingsLoadTask and SyncDataTask.
            SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("Email", account.getEmail());
            editor.putString("EmailName", account.getDisplayName());
            editor.apply();

            // The callback only changes row 14's value, and no adapter refresh is made here;
            // onResume also sets this mark when AdManager.adsRemoved is true.
            AppUtils.appInstance().checkRemoveAds(account.getEmail(), new SuccessCallback() {
                @Override
                public void onSuccess() {
                    // Update UI
                    mItems.get(14).value = "\u2714";
                }
            });

            // The sync choice dialog opens right after the account is stored, so SyncDataTask can
            // read the new email from preferences.
            msgDataInfo();
            updateUI(true);

            AppUtils.appInstance().saveAccount(account);
        })
        .addOnFailureListener(exception -> {
            // A failed sign-in puts the sign-in button back and hides the account panels.
            updateUI(false);
            Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Both buttons clear the syncing flag first and then start the same task with fromCloud false.
     * The positive button passes false as useLocalAccount, which wipes local data and restores the
     * cloud copy. The negative button passes true, which restores the loaded data without the
     * wipe.
     */
    private void msgDataInfo() {
        AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
        dlg.setMessage(AppUtils.getString(R.string.msg_sync_data_info));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.msg_sync_data), (dialog, which) -> {
            dialog.dismiss();
            AppUtils.appInstance().setSyncing(mActivity, false);
            new SyncDataTask(false).executeOnExecutor(AppUtils.backgroundExecutor, false);
        });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.msg_keep_data), (dialog, which) -> {
            dialog.dismiss();
            AppUtils.appInstance().setSyncing(mActivity, false);
            new SyncDataTask(false).executeOnExecutor(AppUtils.backgroundExecutor, true);
        });
        dlg.show();
    }

    /**
     * No parameter is passed, because the fromCloud branch of SyncDataTask never reads params.
     */
    private void signOut() {
        AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
        dlg.setMessage(AppUtils.getString(R.string.sign_out_msg));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            // With fromCloud true, a successful run ends in SyncDataTask.onPostExecute, which
            // removes the stored account, turns ad removal off, asks to clean data and signs out
            // of Google.
            new SyncDataTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
        });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        dlg.show();
    }

    /**
     * verifyAccount runs on the thread that runs the dialog's click listener, so that thread waits
     * for its result.
     */
    private void deleteAcc() {
        AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
        dlg.setMessage(AppUtils.getString(R.string.msg_delete_data));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();

            // An empty string is passed when no email is stored.
            SharedPreferences settings = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
            // The remote account of the stored email is deleted (verifyAccount) before anything local
            // is deleted; if this fails, nothing is changed.
            if (!AppUtils.verifyAccount("AnimeTurkish", settings.getString("Email", ""))) {
                AlertDialog failedDlg = new AlertDialog.Builder(mActivity).create();
                failedDlg.setTitle("Action failed");
                failedDlg.setMessage("Failed to delete account. Please check your connection and try again!");
                failedDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dlg1, which1) -> dlg1.dismiss());
                failedDlg.show();
                return;
            }

            // These steps match the fromCloud success path of SyncDataTask.onPostExecute: drop the
            // stored account, turn ad removal off and show the stored price again on row 14.
            SharedPreferences.Editor editor = settings.edit();
            try {
                editor.remove("Email");
                editor.remove("EmailName");
                editor.apply();

            // Update user infomartion and state
                AppUtils.appInstance().getPrefs().putBoolean("removeads", false);
                AdManager.adsRemoved = false;
                // The "removeads" key in this preferences file holds the price string saved by
                // onCreateView, not a flag; "$14.99" is used when no price was ever saved.
                mItems.get(14).value = settings.getString("removeads", "$14.99");

                // Clean data
                cleanData(true);
                // cleanData(true) only shows a confirmation dialog and returns, so the UI switches
                // to signed-out before the user answers it.
                updateUI(false);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // Google revoke and sign-out run in finally, so they happen even if the local
                // reset above threw.
                try {
                    // Signout Google event
                    revokeAccess();
                    AppUtils.appInstance().getSignInClient().signOut();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        dlg.show();
    }

    /**
     * Toggles the sign-in button against the info grid and the account actions panel, and nothing
     * else.
     */
    private void updateUI(boolean isConnected) {
        if (isConnected) {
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
     * With auth true, the user confirms a full wipe: the content directories, then the whole data
     * store, followed by a reload that recreates the fragment. With auth false, a three-choice
     * list offers to clean the cache, the downloads or the favorites.
     */
    public void cleanData(boolean auth) {
        if (auth) {
            AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
            dlg.setMessage(AppUtils.getString(R.string.msg_clean_data));
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.ok), (dialog, which) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.plz_wait), false, false);
                // Directory cleaning runs on a plain thread so file I/O stays off the UI thread.
                // The data store is cleared afterwards on the UI thread, in finally, so it is
                // cleared even if cleaning a directory threw.
                new Thread(() -> {
                    try {
                        // Clean content directories
                        File dir = new File(AppUtils.storePath);
                        if (dir.exists()) {
                            FileUtils.cleanDirectory(dir);
                        }
                        dir = new File(AppUtils.coverPath);
                        if (dir.exists()) {
                            FileUtils.cleanDirectory(dir);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        // The progress dialog is dismissed here, before the settings reload starts
                        // its own loading dialog.
                        mActivity.runOnUiThread(() -> {
                            // Clear data
                            AppUtils.appInstance().getDataStore(mActivity).clearAll();
                            progressDialog.dismiss();

                            // refresh settings
                            new SettingsLoadTask(true).executeOnExecutor(AppUtils.syncExecutor);
                        });
                    }
                }).start();
            });
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            dlg.show();
        }else {
            // The item position passed to the listener picks the switch case: 0 for cache, 1 for
            // downloads, 2 for favorites.
            CharSequence[] items = new CharSequence[] {AppUtils.getString(R.string.msg_clean_cache), AppUtils.getString(R.string.msg_clean_download), AppUtils.getString(R.string.msg_clean_favorite)};

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppUtils.getString(R.string.title_clean_data));
            builder.setItems(items, (dialog, item) -> {
                // The progress dialog is shown before the switch for every choice, and each case,
                // or the default, dismisses it.
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.plz_wait), false, false);
                // Cases 0 and 1 set the syncing flag to true and case 2 does too; the auth=true
                // path above leaves the flag alone.
                switch (item) {
                    case 0: {
                        // Clears both content directories and then the whole data store, not only
                        // cached files.
                        new Thread(() -> {
                            try {
                                // Clean content directories
                                File dir = new File(AppUtils.storePath);
                                if (dir.exists()) {
                                    FileUtils.cleanDirectory(dir);
                                }
                                dir = new File(AppUtils.coverPath);
                                if (dir.exists()) {
                                    FileUtils.cleanDirectory(dir);
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // Clear data
                                    AppUtils.appInstance().getDataStore(mActivity).clearAll();
                                    // Update sync flag
                                    AppUtils.appInstance().setSyncing(getContext(), true);
                                    progressDialog.dismiss();

                                    // refresh settings
                                    new SettingsLoadTask(true).executeOnExecutor(AppUtils.syncExecutor);
                                });
                            }
                        }).start();
                    }
                    break;
                    case 1: {
                        // For each id in the "DOWNLOAD" list, this clears the source's download
                        // record and resets the stored anime's episode download state. It then
                        // empties both content directories and finally stores an empty "DOWNLOAD"
                        // list.
                        new Thread(() -> {
                            try {
                                // remove downloaded stream info!
                                ArrayList<String> downloadList = AppUtils.appInstance().getDataStore(mActivity).getList("DOWNLOAD");
                                for(String animeId : downloadList) {
                                    // Remove info on Anime Source
                                    AppUtils.appInstance().removeDownload(animeId);

                                    // Remove info on anime data
                                    AnimeModel anime = AnimeRepository.getAnime(animeId);
                                    // Ids with no stored anime are skipped; only their source
                                    // download info was removed above.
                                    if (anime != null) {
                                        anime.downloaded = false;
                                        for (AnimeModel.EpisodeModel episode: anime.episodes) {
                                            // Download state 0 and 0 bytes mark the episode as
                                            // not downloaded, and the chunk list is emptied.
                                            episode.downloadState = 0;
                                            episode.downloadedBytes = 0;
                                            episode.chunks.clear();
                                        }
                                        // The empty string leaves the anime with no storage size
                                        // to show.
                                        anime.storageSize = "";
                                        AnimeRepository.saveAnime(anime);
                                    }
                                }

                                // Clean content directories
                                File dir = new File(AppUtils.storePath);
                                if (dir.exists()) {
                                    FileUtils.cleanDirectory(dir);
                                }
                                dir = new File(AppUtils.coverPath);
                                if (dir.exists()) {
                                    FileUtils.cleanDirectory(dir);
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            } finally {
                                // An empty list is stored even if the loop or the directory
                                // cleanup threw partway through.
                                mActivity.runOnUiThread(() -> {
                                    // Clear data
                                    AppUtils.appInstance().getDataStore(mActivity).putList("DOWNLOAD", new ArrayList<>());

                                    // Update sync flag
                                    AppUtils.appInstance().setSyncing(getContext(), true);
                                    progressDialog.dismiss();

                                    // refresh settings
                                    new SettingsLoadTask(true).executeOnExecutor(AppUtils.syncExecutor);
                                });
                            }
                        }).start();
                    }
                    break;
                    case 2: {
                        // The thread only posts straight back to the UI thread, so the favorites
                        // list is emptied there with no background work.
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            // Clear data
                            AppUtils.appInstance().getDataStore(mActivity).putList("FAVORITES", new ArrayList<>());
                            // Update sync flag
                            AppUtils.appInstance().setSyncing(getContext(), true);
                            progressDialog.dismiss();

                            // refresh settings
                            new SettingsLoadTask(true).executeOnExecutor(AppUtils.syncExecutor);
                        })).start();
                    }
                    break;
                    // Positions beyond the three items fall here and just close both dialogs.
                    default: // Cancel
                    progressDialog.dismiss();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(AppUtils.getString(R.string.action_close), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * When the revoke task completes, successfully or not, the sign-in button is shown again. A
     * Throwable thrown while starting the revoke is printed and dropped.
     */
    private void revokeAccess() {
        try {
            AppUtils.appInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads the image directory size and the cached info off the UI thread, then writes them into
     * rows 9 and 10. When recreateFragment is true, the fragment is replaced by a new instance
     * instead of the list being refreshed.
     */
    private class SettingsLoadTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog loadingDialog;
        boolean recreateFragment;

        public SettingsLoadTask(boolean recreateFragment) {
            this.recreateFragment = recreateFragment;
        }

        /**
         * Runs on AppUtils.syncExecutor. The image path is built from the current source path and
         * the app name.
         */
        @Override
        protected String[] doInBackground(Void... params) {
            // If anything throws before an entry is set, that entry stays null and is still
            // returned.
            String[] cacheInfo = new String[2];
            // Check local directory!
            try {
                String sourceUrl = AppUtils.getSourcePath(mActivity, false);
                String imagesPath = AppUtils.appInstance().getFilePath(sourceUrl, AppUtils.getString(R.string.app_name));

                File dir = new File(imagesPath);
                // A missing directory counts as 0 bytes. byteCountToDisplaySize rounds down to
                // whole units, so 1,572,864 bytes (1.5 MiB) shows as "1 MB".
                cacheInfo[0] = FileUtils.byteCountToDisplaySize(dir.exists()?FileUtils.sizeOfDirectory(dir):0);

                // Check cache info!
                cacheInfo[1] = AppUtils.appInstance().getCachedInfo(sourceUrl);
                // "Not Available!" is used only when getCachedInfo returns null, not when it
                // throws.
                if (cacheInfo[1] == null) {
                    cacheInfo[1] = "Not Available!";
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return cacheInfo;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                isLoaded = true;
                // Row 9 shows the size text as its value, while row 10 gets the cache text as its
                // info line, not its value.
                mItems.get(9).value = result[0];
                mItems.get(10).info = result[1];
                loadingDialog.dismiss();
                // A replace gives a fresh instance, which rebuilds mItems and restarts the load
                // with recreateFragment false, so this does not loop.
                // com.smaato.sdk.R.id.container is used as the container id.
                if (recreateFragment) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(com.smaato.sdk.R.id.container, newInstance());
                    ft.commit();
                }else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread before doInBackground. The four counters and the bracketed
         * last-sync date are filled only when an email is stored.
         */
        @Override
        protected void onPreExecute() {
            isLoaded = false;
            // Update Account info
            SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
            String mail = sharedPref.getString("Email", "");
            // Each counter is the size of a data-store list: for example, 3 ids in "FOLLOW" show
            // as "3".
            if (!mail.isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppUtils.appInstance().getDataStore(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppUtils.appInstance().getDataStore(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppUtils.appInstance().getDataStore(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppUtils.appInstance().getDataStore(mActivity).getList("RECENT")
                            .size()));
                    txtSyncDate.setText("["+AppUtils.appInstance().getLastSyncDate(mActivity)+"]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // Show dialog for loading
            loadingDialog = new ProgressDialog(mActivity);
            // The spinner stays up until onPostExecute dismisses it, and it is not made
            // non-cancelable, so the user can close it early.
            loadingDialog.setIndeterminate(false);
            loadingDialog.setMessage(AppUtils.getString(R.string.loading));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }
    }

    /**
     * First clears chunk data for stored "MANGA-" entries that are not in the download list, then
     * restores account data according to fromCloud and the first parameter. The result is true
     * only when the restore finishes and checkSyncResult passes. Progress is reported as a
     * percentage against a maximum of 100.
     */
    public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        /**
         * True when started from signOut: the loaded data is restored, and on success the account
         * is removed locally and Google sign-out follows.
         */
        boolean fromCloud;

        public SyncDataTask(boolean fromCloud) {
            this.fromCloud = fromCloud;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // remove downloaded stream info!
            try {
                // The inner scan does not depend on id, so with an empty download list no entry is
                // touched. With ["7"], key "MANGA-7" is kept and "MANGA-9" has its chunks cleared.
                ArrayList<String> downloadList = AppUtils.appInstance().getDataStore(mActivity).getList("DOWNLOAD");
                for(String id : downloadList) {
                    HashMap<String, ?> datas = (HashMap<String, ?>) AppUtils.appInstance().getDataStore(mActivity).getAll();
                    for(String key : datas.keySet()) {
                        // The test checks the current key against the download list; matching keys
                        // that are not downloaded then have the segments of every
                        // episode cleared.
                        if (key.startsWith("MANGA-") && !downloadList.contains(key.replaceFirst("MANGA-",""))) {
                            // The entry's value is cast to String and parsed as JSON; a value of
                            // any other type throws, and the catch below ends the whole cleanup.
                            AnimeModel anime = AnimeRepository.fromJson((String) datas.get(key));
                            for(int i=0; i<anime.episodes.size(); i++) {
                                anime.episodes.get(i).chunks.clear();
                                AnimeRepository.saveAnime(anime);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Errors from the cleanup above are printed and ignored, so the account restore still
            // runs.
            try {
                SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                String mail = sharedPref.getString("Email", "");

                // The fromCloud branch ignores params, which is why signOut can start the task
                // with none.
                if (fromCloud) {
                    // Load from cloud and restore preferences
                    TurkAnimeRepository.getInstance().restorePreferences(AppUtils.loadSyncData("AnimeTurkish", mail), this);

                    publishProgress(80);

                    if (!AppUtils.checkSyncResult("AnimeTurkish", mail)) {
                        return false;
                    }
                }else {
                    // Reads params[0] without a length check, so callers that use fromCloud false
                    // must pass a value, as msgDataInfo and the sync button do.
                    boolean useLocalAccount = params[0];

                    publishProgress(10);

                    if (useLocalAccount) {
                        TurkAnimeRepository.getInstance().restorePreferences(AppUtils.loadSyncData("AnimeTurkish", mail), this);

                        publishProgress(80);

                        // checkSyncResult is asked after the restore. A false answer makes the run
                        // fail, and onPostExecute shows the failure dialog.
                        if (!AppUtils.checkSyncResult("AnimeTurkish", mail)) {
                            return false;
                        }
                    } else {
                        // Load from cloud and restore preferences
                        HashMap<String, ?> cloudData = AppUtils.loadSyncData("AnimeTurkish", mail);
                        // A null cloud payload stops here with a failed sync, and local data is
                        // left as it was.
                        if (cloudData == null) return false;

                        // When the user picks the positive button after sign-in, local files and
                        // the data store are wiped only once the cloud copy has been fetched.
                        // Clean content directories
                        File dir = new File(AppUtils.storePath);
                        // Local files and the whole data store are cleared only after a non-null
                        // cloud payload has been fetched, so a failed fetch leaves them as they
                        // were.
                        if (dir.exists()) {
                            FileUtils.cleanDirectory(dir);
                        }
                        dir = new File(AppUtils.coverPath);
                        if (dir.exists()) {
                            FileUtils.cleanDirectory(dir);
                        }

                        // Clear data
                        AppUtils.appInstance().getDataStore(mActivity).clearAll();
                        // The progress values jump 10, 30, 90 and then 100; restorePreferences
                        // receives this task and can publish values in between through
                        // reportProgress.
                        publishProgress(30);

                        // Overwrite local data
                        TurkAnimeRepository.getInstance().restorePreferences(cloudData, this);

                        publishProgress(90);
                    }
                }
                // Complete
                publishProgress(100);
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
            return true;
        }

        private void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * publishProgress is protected, so this public method lets code outside the task, such as
         * a holder of the task passed to restorePreferences, move the progress bar.
         */
        public void reportProgress(int value) {
            publishProgress(value);
        }

        /**
         * Runs on the UI thread. values[0] is a percentage, because onPreExecute sets the maximum
         * to 100.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            // The failure path returns before the syncing flag is reset at the end of this method.
            if (!valid) {
                progressDialog.dismiss();

                AlertDialog failedDlg = new AlertDialog.Builder(mActivity).create();
                failedDlg.setTitle("Sync Failed");
                failedDlg.setMessage("Can't synchronize data. Please check your connection and try again!");
                failedDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dlg, which) -> dismissDialog(dlg, which));
                failedDlg.show();
                return;
            }

            SharedPreferences settings = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The fromCloud success path repeats the reset done in deleteAcc: remove the stored
            // account, turn ad removal off and restore the price on row 14, then ask to clean data
            // and sign out in finally.
            if(fromCloud) {
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();

                    // Update user infomartion and state
                    AppUtils.appInstance().getPrefs().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    mItems.get(14).value = settings.getString("removeads", "$14.99");

                    // Clean data
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        // Signout Google event
                        revokeAccess();
                        AppUtils.appInstance().getSignInClient().signOut();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else { // Data sync suceess.
                // The fromCloud false success path restarts the update service with the current
                // "FAVORITES" and "FOLLOW" lists as extras, because onPreExecute stopped it. It
                // then recreates the fragment to show the new data.
                progressDialog.dismiss();

                // Start update service if not running
                if(!AppUtils.appInstance().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        Intent i = new Intent(getActivity(), AnimeUpdateService.class);
                        i.putStringArrayListExtra("FAVORITES", AppUtils.appInstance().getDataStore(getActivity()).getList("FAVORITES"));
                        i.putStringArrayListExtra("FOLLOW", AppUtils.appInstance().getDataStore(getActivity()).getList("FOLLOW"));
                        mActivity.startService(i);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                // refresh settings
                new SettingsLoadTask(true).executeOnExecutor(AppUtils.syncExecutor);
            }
            // Runs after both success branches, but not after the failure return above.
            AppUtils.appInstance().setSyncing(getContext(), false);
        }

        /**
         * Stops the running update service before any data is changed. The stop is sent through
         * the app's current activity, not mActivity.
         */
        @Override
        protected void onPreExecute() {
            // Stop background service
            if (AppUtils.appInstance().isServiceRunning(AnimeUpdateService.class)) {
                AppUtils.appInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }

            // Show progress
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            // setMax(100) lets the published values be used directly as percentages. The dialog
            // cannot be cancelled, so the user waits for onPostExecute.
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getString(R.string.plz_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    /**
     * The host activity must be Main; any other activity makes this cast throw ClassCastException.
     * The number passed is 6.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    /**
     * Wires the account buttons and the sync button, and works out the remove-ads price. It then
     * builds the setting rows in a fixed order and starts a settings load that does not recreate
     * the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        // Falls back to the app's current activity when the fragment is not attached yet; every
        // dialog and preferences call in this class uses mActivity.
        mActivity = getActivity() == null ? AppUtils.appInstance().getCurrentActivity() : getActivity();
        rootView.findViewById(R.id.signIn).setOnClickListener(v -> signIn());
        rootView.findViewById(R.id.signOut).setOnClickListener(v -> signOut());
        rootView.findViewById(R.id.deleteAcc).setOnClickListener(v -> deleteAcc());
        txtFavorites = rootView.findViewById(R.id.txtFavorite);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtHistory);
        txtSyncDate = rootView.findViewById(R.id.txtLastSync);
        btnSync = rootView.findViewById(R.id.btn_SyncData);
        // The sync button starts a sync with fromCloud false and useLocalAccount true, the same
        // path as the "keep data" choice, so local files are not wiped.
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            new SyncDataTask(false).executeOnExecutor(AppUtils.backgroundExecutor, true);
        });

        SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
        // The price saved earlier is used first, and "$14.99" is used when none was saved.
        String removeads_product_price = sharedPref.getString("removeads", "$14.99");
        // The shared app state is set up here only if nothing has set it up yet.
        if (AppUtils.appState == null) {
            AppUtils.appState = AppStateInitializer.initState(mActivity);
        }

        // When ads are not removed and SKU details are loaded, the "removeads" product's store
        // price replaces the default and is saved. The next load then has it even without SKU
        // details.
        if (!AdManager.adsRemoved && AppUtils.appInstance().skuDetails != null) {
            for (SkuDetails skuDetails : AppUtils.appInstance().skuDetails) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if ("removeads".equals(sku)) {
                    removeads_product_price = price;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                }
            }
        }

        // Show settings
        listSetting = rootView.findViewById(R.id.list_setting);
        SharedPreferences settings = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The stored source name is upper-cased and two spaces are added, so "abc" is shown as
        // "ABC  ". A missing value shows just the two spaces.
        String source = settings.getString("ANIME-SOURCE", "").toUpperCase() + "  ";
        // The add order sets the positions used elsewhere: the rows made with icon 0 and empty
        // text are spacers at 2, 8, 13 and 19; app data is at 9, the info row at 10 and remove ads
        // at 14.
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getString(R.string.san_gi_anime_source), source));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getString(R.string.viewing_history), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getString(R.string.downloads), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getString(R.string.msg_cloud_sync), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getString(R.string.msg_auto_update), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getString(R.string.msg_set_reminder), ""));
        mItems.add(new SettingItem(0, "", ""));
        // "...KB" is shown until SettingsLoadTask writes the real size into row 9.
        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getString(R.string.app_data), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getString(R.string.prefer_data), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getString(R.string.msg_clean_up), ""));
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getString(R.string.block_tags), "" + AppUtils.appInstance().getDataStore(mActivity).getList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));
        // Row 14 shows a check mark when ads are removed, and the price otherwise; onResume, the
        // sign-in callback and the account reset switch between the two.
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.msg_remove_ads), "\u2714"));
        }else {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.msg_remove_ads), removeads_product_price));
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

        // The adapter receives this fragment along with the shared mItems list, so changes to
        // mItems appear after notifyDataSetChanged.
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.item_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        // Add a decorator to manage cell size and offsets
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        // Two decorators are added to the list, one for shadows and one for vertical spacing.
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Load stored data for settings
        new SettingsLoadTask(false).executeOnExecutor(AppUtils.syncExecutor);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches ad removal that happened while the screen was away, for example a purchase, and
        // shows it on row 14. equalsIgnoreCase avoids refreshing when the mark is already shown.
        if (AdManager.adsRemoved && !mItems.get(14).value.equalsIgnoreCase("\u2714")) {
            mItems.get(14).value = "\u2714";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the stored email, not the display name shown right after sign-in, to show the signed-in
     * state each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
        if (sharedPref.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            TextView txtName = rootView.findViewById(R.id.txt_email);
            txtName.setText(sharedPref.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Reloads rows 9 and 10 in place and refreshes the adapter, without replacing the fragment.
     */
    public void refreshData() {
        new SettingsLoadTask(false).executeOnExecutor(AppUtils.syncExecutor);
    }

    /**
     * Hands mActivity to the app's remove-ads flow; the onResume check updates row 14 if the
     * result is that ads are removed.
     */
    public void removeAds() {
        AppUtils.appInstance().showRemoveAds(mActivity);
    }
}
