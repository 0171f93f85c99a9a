/*
 * Settings screen that shows the signed-in account with its stored list counts, a fixed list of
 * setting rows, and actions to sign in and out, delete the account, sync data with cloud storage
 * and wipe local data. Account state lives in the AnimeFrenchInfo shared preferences (Email,
 * EmailName and the removeads price). Every account flow reads or updates these keys, and updateUI
 * switches the view between the signed-in and signed-out layouts. Long work runs in two
 * AsyncTasks: InfoLoadTask measures the cache and fills rows 9 and 10, while SyncTask imports or
 * uploads data behind a progress dialog and then either signs out or restarts the update service.
 * Several flows end by running InfoLoadTask(true), which replaces this fragment with a new
 * instance so the whole list is rebuilt.
 */
package ani.appworld.fr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import ani.appworld.AppUtils2;
import ani.appworld.fr.adapter.SettingAdapter;
import ani.appworld.fr.common.AnimeUpdateService;
import ani.appworld.module.AnimeModel;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.DownloadManager;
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
    RecyclerView listSetting;
    /**
     * Host activity captured in onCreateView, falling back to the app's current activity when the
     * fragment has none. Every dialog, preference lookup and data-store call below uses it, so
     * those paths depend on onCreateView having run first.
     */
    Activity mActivity;
    /**
     * Set false when InfoLoadTask starts and true when it finishes, so it tells whether rows 9 and
     * 10 hold values from the latest measurement.
     */
    Boolean isLoaded = false;
    private View rootView;
    /**
     * These account-panel counters and the last-sync label are filled by InfoLoadTask, and only
     * while an email is stored.
     */
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;

    /**
     * Shared listener body for the Close buttons of the error dialogs.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Rows of the settings list, built in onCreateView. Other code reaches rows by fixed index (9
     * for cache size, 10 for storage info, 14 for remove-ads), so the order of the adds there must
     * not change.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    SettingAdapter mSettingAdapter;
    /**
     * Asks for confirmation and then deletes the remote account linked to the stored email. On
     * success it clears the local account keys and the ad-removal state, offers to wipe local data
     * and signs out. On failure it shows an error dialog and keeps everything as it was.
     */
    private void deleteAcc() {
        AlertDialog msgDialog = new AlertDialog.Builder(mActivity).create();
        msgDialog.setMessage(AppUtils.getResString(R.string.txt_delete_acc));

        msgDialog.setButton(Dialog.BUTTON_POSITIVE, AppUtils.getResString(R.string.yes), (di, which) -> {
            di.dismiss();
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
            String email = sharedPreferences.getString("Email", "");
            // Only the boolean returned by the remote delete decides which branch runs; the local
            // keys are removed only when it is true.
            boolean result = AppUtils.deleteAccount("AnimeFrench", email);
            if (result) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    // Row 14 goes back to showing the purchase price, read from the removeads
                    // preference, with a fallback of $14.99 when no price was ever saved.
                    mItems.get(14).value = sharedPreferences.getString("removeads", "$14.99");
                    // cleanData(true) only opens a confirmation dialog; files and the data store
                    // are wiped only if the user accepts it.
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    // Sits in finally, so revoke and sign-out are attempted even when the cleanup
                    // above throws.
                    try {
                        revokeAccess();
                        AppUtils.getInstance().getSignInClient().signOut();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The failure dialog has only a Close button, and no local state is touched on
                // this path.
                AlertDialog errorDialog = new AlertDialog.Builder(mActivity).create();
                errorDialog.setTitle("Action failed");
                errorDialog.setMessage("Failed to delete account. Please check your connection and try again!");
                errorDialog.setButton(Dialog.BUTTON_NEGATIVE, "Close", (dialog, button) ->
                        dismissDialog(dialog, button));
                errorDialog.show();
            }
        });
        msgDialog.setButton(Dialog.BUTTON_NEGATIVE, AppUtils.getResString(R.string.no), (di, which) -> di.dismiss());
        msgDialog.show();
    }

    /**
     * Resolves the sign-in intent returned by the account picker. On success it shows the display
     * name, stores address and name, starts a purchase check and asks how to sync. On failure it
     * switches back to the signed-out layout and shows a toast.
     */
    private void handleSignInResult(Intent completedTask) {
        GoogleSignIn.getSignedInAccountFromIntent(completedTask)
                .addOnSuccessListener(account -> {
                    new StringBuilder().append("Signed in as ").append(account.getEmail());
                    TextView txtEmail = rootView.findViewById(R.id.txt_email);
                    txtEmail.setText(account.getDisplayName());
                    // Both the address and the display name are saved; onStart later reads Email
                    // to decide whether the user counts as signed in.
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("Email", account.getEmail());
                    editor.putString("EmailName", account.getDisplayName());
                    editor.apply();
                    // When the purchase check succeeds, row 14 is marked with a check. The adapter
                    // refresh goes through runOnUiThread so it happens on the UI thread whichever
                    // thread calls the callback.
                    AppUtils.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {

                        @Override
                        public void onSuccess() {
                            mItems.get(14).value = "✔";
                            mActivity.runOnUiThread(() -> mSettingAdapter.notifyDataSetChanged());
                        }
                    });
                    // The user is asked how to combine local and cloud data before the panel
                    // switches to the signed-in layout.
                    msgDataInfo();
                    updateUI(true);
                    AppUtils.getInstance().saveAccount(account);
                })
                .addOnFailureListener(exception -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one signIn passes, so only sign-in results reach
        // handleSignInResult; anything it throws is only logged.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Offers two sync modes and clears the data-changed flag before either starts. The positive
     * button passes FALSE, so SyncTask loads the cloud copy and replaces local data with it. The
     * negative button passes TRUE, which imports cloud data on top of local data and uploads the
     * result.
     */
    private void msgDataInfo() {
        AlertDialog msgDialog = new AlertDialog.Builder(mActivity).create();
        msgDialog.setMessage(AppUtils.getResString(R.string.txt_msg_sync_data));

        msgDialog.setButton(Dialog.BUTTON_POSITIVE, AppUtils.getResString(R.string.txt_real_time), (di, which) -> {
            di.dismiss();
            AppUtils.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, Boolean.FALSE);
        });

        msgDialog.setButton(Dialog.BUTTON_NEGATIVE, AppUtils.getResString(R.string.txt_local), (di, which) -> {
            di.dismiss();
            AppUtils.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, Boolean.TRUE);
        });

        msgDialog.show();
    }

    /**
     * The listener runs on completion whether the revoke succeeded or failed, so the panel returns
     * to the signed-out layout either way. A throw while starting the revoke is only logged.
     */
    private void revokeAccess() {
        try {
            AppUtils.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Measures the cache folder and reads sync info off the UI thread, then writes them into rows
     * 9 and 10. With reload set, it replaces the fragment with a new instance instead of
     * refreshing the adapter, so the list is rebuilt from preferences.
     */
    private class InfoLoadTask extends AsyncTask<Void, Void, String[]> {
        boolean reload = false;
        ProgressDialog progressDialog;

        public InfoLoadTask(boolean reload) {
            this.reload = reload;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            // Entries stay null if a step below throws, and onPostExecute then stores those nulls
            // into the rows.
            String[] items = new String[2];
            try {
                final String apkPath = AppUtils.getStoragePath(mActivity, false);
                final String cache = AppUtils.getInstance().joinPath(apkPath, AppUtils.getResString(R.string.app_name));
                final File fileCache = new File(cache);
                // A missing folder counts as zero bytes; otherwise the size covers every file
                // beneath the folder named after the app.
                final long size = fileCache.exists() ? FileUtils.sizeOfDirectory(fileCache) : 0;
                // byteCountToDisplaySize rounds down to whole units. For example, 5,000,000 bytes
                // gives "4 MB", because 5,000,000 / 1,048,576 is about 4.77.
                items[0] = FileUtils.byteCountToDisplaySize(size);
                final String curentApkName = AppUtils.getInstance().getSyncInfo(apkPath);
                // This text becomes the info line of row 10.
                items[1] = (curentApkName == null) ? "Not Available!" : curentApkName;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                isLoaded = true;
                mItems.get(9).value = result[0];
                mItems.get(10).info = result[1];
                // The spinner from onPreExecute is closed before any fragment swap, so it does not
                // outlive this instance.
                progressDialog.dismiss();
                if (reload) {
                    // Swaps in a fresh SettingFragment so that onCreateView builds a new list. If
                    // getActivity() returns null here, the call throws and the exception is only
                    // logged.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(com.smaato.sdk.R.id.container, SettingFragment.newInstance());
                    fragmentTransaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the counters and sync date come
            // straight from the data store while the size is still being measured.
            isLoaded = false;
            final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
            String email = sharedPreferences.getString("Email", "");
            // The counters are filled only when an account email is stored; otherwise they keep
            // their previous text.
            if (!email.isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppUtils.getInstance().getDataStore(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppUtils.getInstance().getDataStore(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppUtils.getInstance().getDataStore(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppUtils.getInstance().getDataStore(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText("[" + AppUtils.getInstance().getLastSyncDate(mActivity) + "]");
                    // The last-sync date is shown in square brackets at a fixed 10sp.
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            // The spinner is kept in a field so that onPostExecute can dismiss it.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppUtils.getResString(R.string.txt_loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Moves account data between local storage and the cloud while a non-cancelable horizontal
     * progress dialog is shown. With signIn set, it imports cloud data, uploads a backup and, on
     * success, clears the stored account and signs out. Otherwise the Boolean parameter chooses
     * between merge and replace, and success restarts the update service and reloads the fragment.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        boolean signIn = false;
        ProgressDialog progressDialog;

        public SyncTask(boolean signIn) {
            this.signIn = signIn;
        }

        @Override
        protected void onPreExecute() {
            // The update service is stopped before syncing; onPostExecute starts it again only
            // after a successful sync without signIn.
            if (AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                AppUtils.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            // Progress runs from 0 to 100; this method and importData, through reportProgress,
            // publish the steps.
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getResString(R.string.txt_synch));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... voids) {
            // Resets downloadedFiles on models stored under "MANGA-" keys when the stripped key is
            // absent from the DOWNLOAD list; any failure here is only logged and the account sync
            // below still runs.
            try {
                ArrayList<String> arrayList = AppUtils.getInstance().getDataStore(mActivity).getList("DOWNLOAD");
                for (String url : arrayList) {
                    HashMap<String, ?> hm = (HashMap<String, ?>) AppUtils.getInstance().getDataStore(mActivity).getAll();
                    for (String key : hm.keySet()) {
                        // A key such as "MANGA-abc" is stripped to "abc", and that string is
                        // looked up in the DOWNLOAD list.
                        if (key.startsWith("MANGA-")) {
                            if (!arrayList.contains(key.replaceFirst("MANGA-", ""))) {
                                AnimeModel animeModel = (AnimeModel) hm.get(key);
                                for (int i = 0; i < animeModel.episodes.size(); i++) {
                                    animeModel.episodes.get(i).chunks.clear();
                                    AnimeRepository.save(animeModel);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
                // The stored email names the cloud record used by every load, upload and import
                // below.
                String email = sharedPreferences.getString("Email", "");
                // signOut starts this task with no parameter, so this is the only branch that must
                // not read voids[0]; reading it here would throw ArrayIndexOutOfBoundsException.
                if (signIn) {
                    // Progress jumps to 80 after the import and to 100 once the upload succeeds. A
                    // failed upload returns false, so onPostExecute shows the error dialog and
                    // does not sign out.
                    DownloadManager.getInstance().importData(AppUtils.loadSyncData("AnimeFrench", email), this);
                    publishProgress(80);
                    if (!AppUtils.uploadBackup("AnimeFrench", email)) {
                        return false;
                    }
                } else {
                    boolean merge = voids[0];
                    // Without merge, the cloud copy is loaded first and only then are local
                    // downloads, cache and the data store wiped, so it fully replaces local data.
                    // With merge, local data is kept and cloud data is imported on top, then saved
                    // back.
                    HashMap mapUser = null;
                    if (!merge) {
                        mapUser = AppUtils.loadSyncData("AnimeFrench", email);
                        // A null map means the cloud data could not be loaded; returning false
                        // here leaves the local store untouched.
                        if (mapUser == null) {
                            return false;
                        }
                        // Only the contents of the store and cover folders are removed; the
                        // folders themselves remain.
                        File fileDown = new File(AppUtils.storePath);
                        if (fileDown.exists()) {
                            FileUtils.cleanDirectory(fileDown);
                        }
                        File fileCache = new File(AppUtils.coverPath);
                        if (fileCache.exists()) {
                            FileUtils.cleanDirectory(fileCache);
                        }
                        AppUtils.getInstance().getDataStore(mActivity).clear();
                    }
                    // The merge path publishes 10, 80 and 100, and the replace path publishes 10,
                    // 30, 90 and 100; importData may report other values in between.
                    publishProgress(10);
                    if (merge) {
                        DownloadManager.getInstance().importData(AppUtils.loadSyncData("AnimeFrench", email), this);
                        publishProgress(80);
                        if (!AppUtils.uploadBackup("AnimeFrench", email)) {
                            return false;
                        }
                    } else {
                        publishProgress(30);
                        DownloadManager.getInstance().importData(mapUser, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Throwable ex) {
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * DownloadManager.importData receives this task and uses this method to push its own
         * percentages, because publishProgress is protected.
         */
        public void reportProgress(int percent) {
            publishProgress(percent);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread and uses only the first value of each publish.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failed sync keeps the local account keys. It also skips the data-changed reset at
            // the end, because this branch returns early.
            if (!result) {
                progressDialog.dismiss();
                AlertDialog errorDialog = new AlertDialog.Builder(mActivity).create();
                errorDialog.setTitle("Sync Failed");
                errorDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                errorDialog.setButton(Dialog.BUTTON_NEGATIVE, "Close", (dialog, which) ->
                        dismissDialog(dialog, which));
                errorDialog.show();
                return;
            } else {
                final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // With signIn set, success signs the user out. The account keys are removed, the
                // ad-removal flag is reset in settings and in AdManager, row 14 returns to the
                // price, and cleanData(true) offers to wipe local data.
                if (signIn) {
                    try {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();
                        AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                        AdManager.adsRemoved = false;
                        mItems.get(14).value = sharedPreferences.getString("removeads", "$14.99");
                        cleanData(true);
                        updateUI(false);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        // The dialog is closed and sign-out is attempted even if the cleanup above
                        // throws.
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
                    // Restarts the update service stopped in onPreExecute, passing it the current
                    // FAVORITES and FOLLOW lists as extras.
                    if (!AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent startServiceIntent = new Intent(getActivity(), AnimeUpdateService.class);
                            startServiceIntent.putStringArrayListExtra("FAVORITES", AppUtils.getInstance().getDataStore(getActivity()).getList("FAVORITES"));
                            startServiceIntent.putStringArrayListExtra("FOLLOW", AppUtils.getInstance().getDataStore(getActivity()).getList("FOLLOW"));
                            mActivity.startService(startServiceIntent);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The reload replaces the fragment, so the counts and rows show the synced
                    // data.
                    new InfoLoadTask(true).executeOnExecutor(AppUtils.taskExecutor);
                }
            }
            // Reached only on success, since the failure branch returns before this line.
            AppUtils.getInstance().setDataChanged(getContext(), false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a Main activity, because the cast throws ClassCastException otherwise;
        // section 6 is reported to it on attach.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        mActivity = getActivity() != null ? getActivity() : AppUtils.getInstance().getCurrentActivity();

        // Sign-out and account deletion each ask for confirmation before acting; sign-out also
        // syncs before the account is cleared.
        rootView.findViewById(R.id.btn_logIn).setOnClickListener(v -> signIn());
        rootView.findViewById(R.id.signOut).setOnClickListener(v -> signOut());
        rootView.findViewById(R.id.deleteAcc).setOnClickListener(v -> deleteAcc());

        txtFavorites = rootView.findViewById(R.id.txtFavorite);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtHistory);
        txtSyncDate = rootView.findViewById(R.id.txtLastSync);

        btnSync = rootView.findViewById(R.id.btn_SyncData);
        // The sync button always merges, passing TRUE, after playing a 500 ms wave animation on
        // the button.
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, Boolean.TRUE);
        });

        final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
        // Price text for row 14; $14.99 is shown until a price from the billing details has been
        // saved.
        String removeAds = sharedPreferences.getString("removeads", "$14.99");
        // App data is loaded lazily, once, into the static AppUtils.appData.
        if (AppUtils.appData == null) {
            AppUtils.appData = AppUtils2.loadAppData(mActivity);
        }
        // While ads are not removed, the live price of the removeads product replaces the saved
        // price. It is also written back to preferences, where deleteAcc and SyncTask read it when
        // they reset row 14.
        if (!AdManager.adsRemoved) {
            if (AppUtils.getInstance().skuDetails != null) {
                for (SkuDetails details : AppUtils.getInstance().skuDetails) {
                    String productId = details.getSku();
                    String price = details.getPrice();
                    if (productId.equals("removeads")) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("removeads", price);
                        editor.apply();
                        removeAds = price;
                    }
                }
            }
        }

        listSetting = rootView.findViewById(R.id.list_setting);
        final SharedPreferences sharedPreferences2 = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // Row 1 shows the stored ANIME-SOURCE value in upper case with two trailing spaces; when
        // none is stored it shows only the two spaces.
        String newVer = sharedPreferences2.getString("ANIME-SOURCE", "").toUpperCase() + "  ";
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getResString(R.string.txt_seting_hint_data_source), newVer));
        // Blank rows with icon 0 and empty text sit at indexes 2, 8, 13 and 19 of the 24 rows.
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getResString(R.string.txt_setting_genres_list), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getResString(R.string.txt_menu_hint_home), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getResString(R.string.txt_setting_default_start_page), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getResString(R.string.txt_setting_settings_reader), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getResString(R.string.txt_setting_genres_new), ""));
        mItems.add(new SettingItem(0, "", ""));
        // Row 9 shows a placeholder until InfoLoadTask writes the measured cache size.
        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getResString(R.string.txt_setting_pls_download), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getResString(R.string.txt_setting_pls_offline), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getResString(R.string.txt_setting_data_clear), ""));
        // Row 12 shows how many entries the BLOCK list holds when the view is built.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getResString(R.string.txt_setting_data_blacklist), "" + AppUtils.getInstance().getDataStore(mActivity).getList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));
        // Index 14 is the remove-ads entry; its value is updated elsewhere
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getResString(R.string.txt_hint_buy_remove_ads), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getResString(R.string.txt_hint_buy_remove_ads), removeAds));
        }
        mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getResString(R.string.txt_setting_report_bugs), ""));
        mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getResString(R.string.txt_setting_exit), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getResString(R.string.txt_setting_reorder_tab), ""));
        mItems.add(new SettingItem(R.drawable.ic_instagram, AppUtils.getResString(R.string.txt_premium_hint_theme), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getResString(R.string.txt_setting_email_hint), ""));
        mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getResString(R.string.txt_update_app_semi), ""));
        // Row 23, the last one, shows a fixed version string.
        mItems.add(new SettingItem(R.drawable.ver, AppUtils.getResString(R.string.txt_seting_hint_info_app), "3.1.2"));
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.item_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        // Two item decorations are stacked: a shadowed one and a plain vertical spacing one.
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Runs without reload, so when done it only refreshes the adapter instead of replacing the
        // fragment.
        new InfoLoadTask(false).executeOnExecutor(AppUtils.taskExecutor);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("Email", "");
        if (email.isEmpty()) {
            updateUI(false);
        } else {
            TextView txtEmail = rootView.findViewById(R.id.txt_email);
            txtEmail.setText(sharedPreferences.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Switches between two states: signed in hides the login button and shows the info grid and
     * account actions, and signed out does the reverse.
     */
    private void updateUI(boolean isSignedIn) {
        if (isSignedIn) {
            rootView.findViewById(R.id.btn_logIn).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_logIn).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.GONE);
        }
    }


    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    // Logs the call and skips it when there is no intent to start
    public static void startActivityForResultLogged(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Request code 1 links the result to onActivityResult; if the sign-in client returns no
     * intent, nothing is started.
     */
    private void signIn() {
        Intent signInIntent = AppUtils.getInstance().getSignInClient().getSignInIntent();
        startActivityForResultLogged(this, signInIntent, 1);
    }

    /**
     * After confirmation, runs SyncTask with signIn set, so data is imported and backed up before
     * the account is cleared. The account is cleared only if that sync succeeds.
     */
    private void signOut() {
        AlertDialog msgDialog = new AlertDialog.Builder(mActivity).create();
        msgDialog.setMessage(AppUtils.getResString(R.string.txt_disconnect_acc));

        msgDialog.setButton(Dialog.BUTTON_POSITIVE, AppUtils.getResString(R.string.yes), (di, which) -> {
            di.dismiss();
            new SyncTask(true).executeOnExecutor(AppUtils.syncExecutor);
        });
        msgDialog.setButton(Dialog.BUTTON_NEGATIVE, AppUtils.getResString(R.string.no), (di, which) -> di.dismiss());
        msgDialog.show();
    }

    /**
     * With clearAll, everything local is wiped after confirmation; otherwise the user picks
     * everything, the downloads or the favorites.
     */
    public void cleanData(boolean clearAll) {
        if (clearAll) {
            AlertDialog msgDialog = new AlertDialog.Builder(mActivity).create();
            msgDialog.setMessage(AppUtils.getResString(R.string.txt_hint_offline_mode_msg_clear));
            msgDialog.setButton(Dialog.BUTTON_POSITIVE, AppUtils.getResString(R.string.yes), (dialog, which) -> {
                // This progress dialog is non-cancelable and stays until the UI-thread step in
                // finally closes it.
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppUtils.getResString(R.string.txt_synch), false, false);
                // Folder cleanup runs on a plain thread. The data store is then cleared and the
                // reload started back on the UI thread, even if the file cleanup threw.
                new Thread(() -> {
                    try {
                        File fileDown = new File(AppUtils.storePath);
                        if (fileDown.exists()) {
                            FileUtils.cleanDirectory(fileDown);
                        }
                        File fileCache = new File(AppUtils.coverPath);
                        if (fileCache.exists()) {
                            FileUtils.cleanDirectory(fileCache);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        mActivity.runOnUiThread(() -> {
                            AppUtils.getInstance().getDataStore(mActivity).clear();
                            progressDialog.dismiss();
                            new InfoLoadTask(true).executeOnExecutor(AppUtils.taskExecutor);
                        });
                    }
                }).start();
            });
            msgDialog.setButton(Dialog.BUTTON_NEGATIVE, AppUtils.getResString(R.string.no), (dialog, which) -> {
                dialog.dismiss();
            });
            msgDialog.show();
        } else {
            // Options map to the switch below by index. Choice 0 wipes both folders and the whole
            // data store, choice 1 resets every downloaded item and empties the DOWNLOAD list, and
            // choice 2 empties FAVORITES.
            CharSequence[] options = new CharSequence[]{AppUtils.getResString(R.string.txt_clear_list_download), AppUtils.getResString(R.string.txt_clear_list_offline), AppUtils.getResString(R.string.txt_clear_list_favorites)};
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppUtils.getResString(R.string.txt_msg_delete_data));
            builder.setItems(options, (dialog, item) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppUtils.getResString(R.string.txt_synch), false, false);
                switch (item) {
                    case 0:
                        new Thread(() -> {
                            try {
                                File fileDown = new File(AppUtils.storePath);
                                if (fileDown.exists()) {
                                    FileUtils.cleanDirectory(fileDown);
                                }
                                File fileCache = new File(AppUtils.coverPath);
                                if (fileCache.exists()) {
                                    FileUtils.cleanDirectory(fileCache);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppUtils.getInstance().getDataStore(mActivity).clear();
                                    // Unlike the clearAll path, each of these choices sets the
                                    // data-changed flag to true.
                                    AppUtils.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new InfoLoadTask(true).executeOnExecutor(AppUtils.taskExecutor);
                                });
                            }
                        }).start();
                        break;
                    case 1:
                        new Thread(() -> {
                            try {
                                // Each url in DOWNLOAD is removed from the download manager, and
                                // its stored model, if any, is reset and saved before the files
                                // are deleted.
                                ArrayList<String> arrayList = AppUtils.getInstance().getDataStore(mActivity).getList("DOWNLOAD");
                                for (String url : arrayList) {
                                    AppUtils.getInstance().removeDownload(url);
                                    AnimeModel animeModel = AnimeRepository.get(url);
                                    if (animeModel != null) {
                                        animeModel.downloaded = false;
                                        // Every episode loses its download state, byte count and
                                        // chunks, and the model's storage size is blanked.
                                        for (AnimeModel.EpisodeModel episode : animeModel.episodes) {
                                            episode.downloadState = 0;
                                            episode.downloadedBytes = 0;
                                            episode.chunks.clear();
                                        }
                                        animeModel.storageSize = "";
                                        AnimeRepository.save(animeModel);
                                    }
                                }
                                File fileDown = new File(AppUtils.storePath);
                                if (fileDown.exists()) {
                                    FileUtils.cleanDirectory(fileDown);
                                }
                                File fileCache = new File(AppUtils.coverPath);
                                if (fileCache.exists()) {
                                    FileUtils.cleanDirectory(fileCache);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // Only the DOWNLOAD list is emptied; the other lists in the
                                    // store remain.
                                    AppUtils.getInstance().getDataStore(mActivity).putList("DOWNLOAD", new ArrayList<String>());
                                    AppUtils.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new InfoLoadTask(true).executeOnExecutor(AppUtils.taskExecutor);
                                });
                            }
                        }).start();
                        break;
                    case 2:
                        // No file work is needed here, so the thread only posts the list reset to
                        // the UI thread.
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            AppUtils.getInstance().getDataStore(mActivity).putList("FAVORITES", new ArrayList<String>());
                            AppUtils.getInstance().setDataChanged(getContext(), true);
                            progressDialog.dismiss();
                            new InfoLoadTask(true).executeOnExecutor(AppUtils.taskExecutor);
                        })).start();
                        break;
                    // Any other index closes both dialogs without changing data.
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                }
            });
            builder.setNegativeButton(AppUtils.getResString(R.string.dialog_cancel), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Re-measures cache and storage info and refreshes the adapter in place, without replacing the
     * fragment.
     */
    public void refreshData() {
        new InfoLoadTask(false).executeOnExecutor(AppUtils.taskExecutor);
    }

    /**
     * Starts the purchase flow for the remove-ads product; onResume marks row 14 once
     * AdManager.adsRemoved is set.
     */
    public void removeAds() {
        AppUtils.getInstance().purchaseRemoveAds(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks row 14 with a check once ads are removed, and refreshes the adapter only when the
        // row does not already show the check.
        if (AdManager.adsRemoved) {
            if (!mItems.get(14).value.equalsIgnoreCase("✔")) {
                mItems.get(14).value = "✔";
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    }
}
