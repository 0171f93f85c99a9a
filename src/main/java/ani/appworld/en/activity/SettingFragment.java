/*
 * Builds the settings screen: a RecyclerView of SettingItem rows, an account panel driven by
 * Google Sign-In, and actions that clear local data or sync it with a cloud copy. onCreateView
 * adds the rows in a fixed order, and later code changes rows by position: 9 holds the app data
 * size, 10 the last sync info and 14 the remove-ads price or check mark. Adding or removing an
 * earlier row therefore shifts all three indices. The signed-in account lives in the
 * "AnimeOnlineInfo" preferences under "Email" and "EmailName"; onStart and updateUI use it to
 * switch between the login button and the account views. Background work runs in two AsyncTasks:
 * SyncDataTask on AppUtils.syncExecutor moves cloud data and then starts InfoLoadTask on
 * AppUtils.taskExecutor, which recomputes the shown info and either refreshes the adapter or
 * replaces the fragment with a new instance.
 */
package ani.appworld.en.activity;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.AppUtils2;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.en.adapter.SettingAdapter;
import ani.appworld.en.common.AnimeUpdateService;
import ani.appworld.module.AnimeModel;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeSiteManager;
import app.support.SettingItem;
import app.support.SuccessCallback;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import io.presage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {
    /**
     * List view that shows mItems through mSettingAdapter; it is set up once in onCreateView.
     */
    RecyclerView listSetting;
    private static final String TAG = "SettingFragment.SignIn";
    private View rootView;
    /**
     * Set to false in InfoLoadTask.onPreExecute and to true in its onPostExecute, so it is false
     * while a load is running.
     */
    Boolean isLoaded = false;
    private ImageButton btnSync;
    /**
     * Host activity, taken in onCreateView (or the data manager's current activity if
     * getActivity() is null); every dialog and preference read uses it, so no other method may run
     * before onCreateView.
     */
    Activity mActivity;
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    /**
     * Row models in display order; several methods index into this list by fixed position, so its
     * order is part of the contract with them.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    SettingAdapter mSettingAdapter;

    /**
     * Deletes the cloud account only after the user confirms. If the delete call fails, an error
     * dialog is shown and no local state changes. On success it clears the stored account, turns
     * off the remove-ads state and wipes local data. Google access is revoked and the user signed
     * out even if the local cleanup throws.
     */
    private void deleteAcc() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppUtils.getString(R.string.msg_delete_data));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.yes), (dialog1, which) -> {
            dialog1.dismiss();
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
            // With no stored email the call gets an empty string; a false result stops the flow
            // before any local data is touched.
            if (!AppUtils.deleteCloudAccount("AnimeOnline", sharedPreferences.getString("Email", ""))) {
                AlertDialog dialog2 = new AlertDialog.Builder(mActivity).create();
                dialog2.setTitle("Action failed");
                dialog2.setMessage("Failed to delete account. Please check your connection and try again!");
                dialog2.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog3, which3) -> dialog3.dismiss());
                dialog2.show();
                return;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            try {
                editor.remove("Email");
                editor.remove("EmailName");
                editor.apply();
                AppUtils.getDataManager().getPrefs().putBoolean("removeads", false);
                AdManager.adsRemoved = false;
                // Row 14 goes back to the last stored price, or "$14.99" if no price was ever
                // saved; the adapter is not notified here.
                mItems.get(14).value = sharedPreferences.getString("removeads", "$14.99");
                // cleanData(true) shows its own confirmation, so files are removed only after that
                // second answer.
                cleanData(true);
                updateUI(false);
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                // Revoking and signing out sit in finally so the Google session ends even if
                // clearing preferences or files failed.
                try {
                    revokeAccess();
                    AppUtils.getDataManager().getSignInClient().signOut();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.no), (dialog12, which2) -> dialog12.dismiss());
        dialog.show();
    }

    /**
     * Reads the account from the sign-in result. On success it shows the display name, stores the
     * email and name, and asks the user how to sync, which starts a SyncDataTask. On failure it
     * resets the account views and shows a toast.
     */
    private void handleSignInResult(Intent intent) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        task.addOnSuccessListener(account -> {
            ((TextView) rootView.findViewById(R.id.txt_gmail)).setText(account.getDisplayName());
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("Email", account.getEmail());
            editor.putString("EmailName", account.getDisplayName());
            editor.apply();
            // The callback only changes the row 14 model to a check mark; the list shows it once
            // the adapter is next notified, for example by InfoLoadTask.
            AppUtils.getDataManager().fetchAccountInfo(account.getEmail(),
                    new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mItems.get(14).value = "\u2714";
                        }
                    });
            // Sync choice dialog comes before updateUI; both run on the main thread from this
            // success listener.
            msgDataInfo();
            updateUI(true);
            AppUtils.getDataManager().saveAccount(account);
        }).addOnFailureListener(e -> {
            updateUI(false);
            Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Request code 1 matches the one used in signIn; resultCode is not checked because a cancelled
     * or failed sign-in reaches the task's failure listener instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both buttons disable the sync flag and start SyncDataTask(false); they differ only in the
     * reset argument. false fetches cloud data, wipes local files and storage, then applies it;
     * true applies cloud preferences without wiping and then verifies them.
     */
    private void msgDataInfo() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppUtils.getString(R.string.msg_sync_data_info));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.msg_sync_data), (dialog1, which) -> {
            dialog1.dismiss();
            AppUtils.getDataManager().setSyncEnabled(mActivity, false);
            new SyncDataTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.msg_keep_data), (dialog12, which2) -> {
            dialog12.dismiss();
            AppUtils.getDataManager().setSyncEnabled(mActivity, false);
            new SyncDataTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
        });
        dialog.show();
    }

    /**
     * The UI switches to signed-out when revocation completes, whether it succeeded or failed.
     */
    private void revokeAccess() {
        try {
            AppUtils.getDataManager().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After confirmation it runs SyncDataTask in fromCloud mode; that branch never reads params,
     * so starting it with no arguments is allowed.
     */
    private void signOut() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppUtils.getString(R.string.sign_out_msg));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.yes), (dialog1, which) -> {
            dialog1.dismiss();
            new SyncDataTask(true).executeOnExecutor(AppUtils.syncExecutor);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.no), (dialog12, which) -> dialog12.dismiss());
        dialog.show();
    }

    /**
     * Switches between the login button and the two account views (grid info and account actions);
     * exactly one side is visible.
     */
    private void updateUI(boolean isLogin) {
        if (isLogin) {
            rootView.findViewById(R.id.btn_logIn).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_logIn).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.GONE);
        }
    }

    /**
     * With isLogOut it asks once and then wipes all local data. Otherwise it offers three choices:
     * cache, downloads or favorites. Each path dismisses its progress dialog and starts
     * InfoLoadTask(true), which rebuilds the screen.
     */
    public void cleanData(boolean isLogOut) {
        if (isLogOut) {
            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
            dialog.setMessage(AppUtils.getString(R.string.msg_clean_data));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.yes), (dialog1, which) -> {
                // Arguments false, false make the wait dialog non-indeterminate and
                // non-cancelable, so it stays until the cleanup code dismisses it.
                final ProgressDialog progress = ProgressDialog.show(mActivity, null,
                        AppUtils.getString(R.string.please_wait), false, false);
                // Directory cleaning runs off the main thread; cleanDirectory empties each folder
                // but keeps the folder itself.
                new Thread(() -> {
                    try {
                        File path = new File(AppUtils.storePath);
                        if (path.exists()) {
                            FileUtils.cleanDirectory(path);
                        }
                        File cache = new File(AppUtils.coverPath);
                        if (cache.exists()) {
                            FileUtils.cleanDirectory(cache);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        // Runs in finally so storage is cleared and the dialog dismissed even when
                        // file deletion throws; the storage call and the task start are posted
                        // back to the UI thread.
                        mActivity.runOnUiThread(() -> {
                            AppUtils.getDataManager().getStorage(mActivity).clearAll();
                            progress.dismiss();
                            new InfoLoadTask(true).executeOnExecutor(AppUtils.taskExecutor);
                        });
                    }
                }).start();
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.no), (dialog12, which) -> dialog12.dismiss());
            dialog.show();
        } else {
            CharSequence[] items = {AppUtils.getString(R.string.msg_clean_cache),
                    AppUtils.getString(R.string.msg_clean_download),
                    AppUtils.getString(R.string.msg_clean_favorite)};
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppUtils.getString(R.string.title_clean_data));
            // item is the index of the chosen entry in items: 0 cache, 1 downloads, 2 favorites.
            builder.setItems(items, (dialog, item) -> {
                final ProgressDialog progress = ProgressDialog.show(mActivity, null,
                        AppUtils.getString(R.string.please_wait), false, false);
                switch (item) {
                    case 0:
                        // Clears the cache folders and all storage like the logout path, then also
                        // enables the sync flag.
                        new Thread(() -> {
                            try {
                                File path = new File(AppUtils.storePath);
                                if (path.exists()) {
                                    FileUtils.cleanDirectory(path);
                                }
                                File cache = new File(AppUtils.coverPath);
                                if (cache.exists()) {
                                    FileUtils.cleanDirectory(cache);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppUtils.getDataManager().getStorage(mActivity).clearAll();
                                    AppUtils.getDataManager().setSyncEnabled(getContext(), true);
                                    progress.dismiss();
                                    new InfoLoadTask(true).executeOnExecutor(AppUtils.taskExecutor);
                                });
                            }
                        }).start();
                        break;
                    case 1:
                        // Each entry in the DOWNLOAD list is removed from the download manager,
                        // and its episodes lose their download state, byte count and chunks. This
                        // happens before the folders are wiped, so the saved models no longer
                        // point at deleted files.
                        new Thread(() -> {
                            try {
                                // Reset the download state of every downloaded anime before wiping the files
                                for (String animeId : AppUtils.getDataManager().getStorage(mActivity).loadList("DOWNLOAD")) {
                                    AppUtils.getDataManager().removeDownload(animeId);
                                    AnimeModel anime = AnimeRepository.findAnime(animeId);
                                    if (anime != null) {
                                        anime.downloaded = false;
                                        for (AnimeModel.EpisodeModel ep : anime.episodes) {
                                            ep.downloadState = 0;
                                            ep.downloadedBytes = 0;
                                            ep.chunks.clear();
                                        }
                                        // An empty storage size string marks the anime as holding
                                        // no local data; the model is saved so the change
                                        // persists.
                                        anime.storageSize = "";
                                        AnimeRepository.saveAnime(anime);
                                    }
                                }
                                File path = new File(AppUtils.storePath);
                                if (path.exists()) {
                                    FileUtils.cleanDirectory(path);
                                }
                                File cache = new File(AppUtils.coverPath);
                                if (cache.exists()) {
                                    FileUtils.cleanDirectory(cache);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // The DOWNLOAD list is emptied in finally, even if resetting
                                    // the models or deleting files failed partway.
                                    AppUtils.getDataManager().getStorage(mActivity).saveList("DOWNLOAD", new ArrayList<>());
                                    AppUtils.getDataManager().setSyncEnabled(getContext(), true);
                                    progress.dismiss();
                                    new InfoLoadTask(true).executeOnExecutor(AppUtils.taskExecutor);
                                });
                            }
                        }).start();
                        break;
                    case 2:
                        // The new thread only posts to the UI thread, so emptying FAVORITES and
                        // starting the reload both run on the main thread.
                        new Thread(() -> {
                            mActivity.runOnUiThread(() -> {
                                AppUtils.getDataManager().getStorage(mActivity).saveList("FAVORITES", new ArrayList<>());
                                AppUtils.getDataManager().setSyncEnabled(getContext(), true);
                                progress.dismiss();
                                new InfoLoadTask(true).executeOnExecutor(AppUtils.taskExecutor);
                            });
                        }).start();
                        break;
                    // Not reachable with three entries; it only closes both dialogs.
                    default:
                        progress.dismiss();
                        dialog.dismiss();
                        break;
                }
            });
            builder.setNegativeButton(AppUtils.getString(R.string.cancel), (dialog1, which) -> dialog1.dismiss());
            builder.show();
        }
    }

    /**
     * The host must be Main; any other activity causes a ClassCastException at this cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    /**
     * Sets up the account buttons, the sync button and the counters, works out the remove-ads
     * price, builds all rows and starts a first info load that only refreshes the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // mActivity must be set before anything below reads preferences or creates dialogs.
        mActivity = getActivity() == null ? AppUtils.getDataManager().getCurrentActivity() : getActivity();
        rootView.findViewById(R.id.btn_logIn).setOnClickListener(view -> signIn());
        rootView.findViewById(R.id.btn_signOut).setOnClickListener(view -> signOut());
        rootView.findViewById(R.id.btn_delete_acc).setOnClickListener(view -> deleteAcc());
        txtFavorites = rootView.findViewById(R.id.txt_favorite);
        txtFollow = rootView.findViewById(R.id.txt_follow);
        txtDownload = rootView.findViewById(R.id.txt_download);
        txtRecent = rootView.findViewById(R.id.txt_recent);
        txtSyncDate = rootView.findViewById(R.id.txt_sync_date);
        btnSync = rootView.findViewById(R.id.sync_btn);
        btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(view);
            // Manual sync passes true as the reset flag, so cloud preferences are applied without
            // first wiping local files.
            new SyncDataTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
        });
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
        // Falls back to the last stored price, so a price is shown before billing details load;
        // "$14.99" only applies if none was ever stored.
        String strPrice = sharedPreferences.getString("removeads", "$14.99");
        if (AppUtils.appData == null) {
            AppUtils.appData = AppUtils2.loadAppData(mActivity);
        }
        // When billing details hold the "removeads" SKU, its localized price replaces strPrice and
        // is stored for later sessions; once ads are removed, the check mark is shown instead.
        if (!AdManager.adsRemoved && AppUtils.getDataManager().skuDetails != null) {
            for (SkuDetails skuDetails : AppUtils.getDataManager().skuDetails) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    strPrice = price;
                }
            }
        }
        listSetting = rootView.findViewById(R.id.list_setting);
        SharedPreferences prefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // Stored source name in upper case plus two trailing spaces; an unset source shows only
        // the spaces.
        String server = prefs.getString("ANIME-SOURCE", "").toUpperCase() + "  ";
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getString(R.string.san_gi_anime_source), server));
        // Rows with icon 0 and empty text are spacers, at indices 2, 8, 13 and 19; they count
        // toward the fixed indices.
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getString(R.string.viewing_history), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getString(R.string.downloads), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getString(R.string.msg_cloud_sync), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getString(R.string.msg_auto_update), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getString(R.string.msg_set_reminder), ""));
        mItems.add(new SettingItem(0, "", ""));
        // "...KB" is a placeholder that InfoLoadTask replaces with the measured size.
        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getString(R.string.app_data), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getString(R.string.prefer_data), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getString(R.string.msg_clean_up), ""));
        // Shows how many entries the BLOCK list holds when the screen is built.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getString(R.string.msg_blocked_items), "" + AppUtils.getDataManager().getStorage(mActivity).loadList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));
        // Index 14: the remove-ads entry, showing a check mark once purchased
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.msg_remove_ads), "\u2714"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.msg_remove_ads), strPrice));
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
        // The adapter gets the fragment itself as well as the activity and the shared mItems list,
        // so changes to mItems appear after a notify.
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.item_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), LinearLayout.VERTICAL));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // reload false: the first load only updates rows 9 and 10 and notifies the adapter, with
        // no fragment replacement.
        new InfoLoadTask(false).executeOnExecutor(AppUtils.taskExecutor);
        return rootView;
    }

    /**
     * Catches a purchase that finished while the screen was in the background: row 14 becomes a
     * check mark, and the adapter is notified only if it was not one already.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AdManager.adsRemoved && !mItems.get(14).value.equalsIgnoreCase("\u2714")) {
            mItems.get(14).value = "\u2714";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
        // An empty stored email means signed out; otherwise the email itself, not the display
        // name, is shown in the account field.
        if (sharedPreferences.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) rootView.findViewById(R.id.txt_gmail)).setText(sharedPreferences.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * onPreExecute runs on the main thread and fills the account counters and the sync date from
     * storage. doInBackground measures the app's backup folder and reads the last sync info.
     * onPostExecute writes rows 9 and 10, then either notifies the adapter or replaces the whole
     * fragment when reload is true.
     */
    private class InfoLoadTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog loadingDialog;
        boolean reload;

        public InfoLoadTask(boolean reload) {
            this.reload = reload;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            // Slot 0 holds the display size and slot 1 the sync info; if an exception occurs
            // first, a slot stays null and that null is written into the row.
            String[] info = new String[2];
            try {
                String backupPath = AppUtils.getBackupPath(mActivity, false);
                String appPath = AppUtils.getDataManager().getFilePath(backupPath, AppUtils.getString(R.string.app_name));
                File dataFile = new File(appPath);
                long size = 0;
                if (dataFile.exists()) {
                    size = FileUtils.sizeOfDirectory(dataFile);
                }
                // Converts bytes to a whole-unit label that rounds down; for example 2,500,000
                // bytes is about 2.38 MB and shows as "2 MB", and a missing folder gives size 0.
                info[0] = FileUtils.byteCountToDisplaySize(size);
                String strInfo = AppUtils.getDataManager().getLastSyncInfo(backupPath);
                // A null sync info from the data manager becomes the "Not Available!" text.
                info[1] = strInfo == null ? "Not Available!" : strInfo;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return info;
        }

        @Override
        protected void onPostExecute(String[] info) {
            try {
                isLoaded = true;
                // Index 9 is the app data row and index 10 the preferred data row; only the value
                // of one and the info of the other change.
                mItems.get(9).value = info[0];
                mItems.get(10).info = info[1];
                loadingDialog.dismiss();
                // The loading dialog is dismissed first so the spinner does not outlive the
                // fragment that is about to be replaced.
                if (reload) {
                    FragmentTransaction fr = getActivity().getSupportFragmentManager().beginTransaction();
                    // Putting in a new SettingFragment reruns onCreateView, so every row and price
                    // is rebuilt from current storage. If the fragment is detached, getActivity()
                    // is null and the exception is caught here.
                    fr.replace(com.smaato.sdk.R.id.container, SettingFragment.newInstance());
                    fr.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
            // Counters and the sync date are filled only for a signed-in user; when signed out the
            // panel is hidden by updateUI anyway.
            if (!sharedPreferences.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).loadList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).loadList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).loadList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).loadList("RECENT").size()));
                    txtSyncDate.setText("[" + AppUtils.getDataManager().getLastSyncDate(mActivity) + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            // A new spinner is created for each run and dismissed in onPostExecute.
            loadingDialog = new ProgressDialog(mActivity);
            loadingDialog.setIndeterminate(false);
            loadingDialog.setMessage(AppUtils.getString(R.string.loading));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }
    }

    private void signIn() {
        Intent signInIntent = AppUtils.getDataManager().getSignInClient().getSignInIntent();
        // Request code 1 is the value onActivityResult checks before handling the sign-in result.
        startActivityForResult(signInIntent, 1
        );
    }

    /**
     * Reloads rows 9 and 10 and the counters without rebuilding the fragment.
     */
    public void refreshData() {
        new InfoLoadTask(false).executeOnExecutor(AppUtils.taskExecutor);
    }

    /**
     * Starts the billing flow through the data manager; row 14 is updated later in onResume or
     * through the account callback.
     */
    public void removeAds() {
        AppUtils.getDataManager().purchaseRemoveAds(mActivity);
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * fromCloud true is the sign-out path: it applies cloud preferences, verifies them, then
     * clears the local account. With fromCloud false, params[0] picks reset or full replace.
     * Progress is reported on a 0–100 scale to a non-cancelable horizontal dialog. Any failure
     * returns false, and onPostExecute then shows an error dialog.
     */
    public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        boolean fromCloud;

        public SyncDataTask(boolean fromCloud) {
            this.fromCloud = fromCloud;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // Before syncing, for each entry in DOWNLOAD it scans every stored key. For a key
                // like "MANGA-42" whose id "42" is not in DOWNLOAD, each episode's chunks are
                // cleared and the model saved. An empty DOWNLOAD list skips the scan.
                ArrayList<String> downloadList =  AppUtils.getDataManager().getStorage(SettingFragment.this.mActivity).loadList("DOWNLOAD");
                for (String anime : downloadList) {
                    HashMap<String, ?> keys = (HashMap<String, ?>) AppUtils.getDataManager().getStorage(SettingFragment.this.mActivity).loadAll();
                    for (String key : keys.keySet()) {
                        if (key.startsWith("MANGA-")) {
                            if (!downloadList.contains(key.replaceFirst("MANGA-", ""))) {
                                AnimeModel model = (AnimeModel) keys.get(key);
                                for (int i = 0; i < model.episodes.size(); i++) {
                                    model.episodes.get(i).chunks.clear();
                                    AnimeRepository.saveAnime(model);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            // Errors in the chunk cleanup above are only printed, so the sync below still runs.
            try {
                // Empty user name when nobody is signed in; the cloud calls then get an empty
                // string.
                String userName = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE).getString("Email", "");
                if (fromCloud) {
                    AnimeSiteManager.getInstance().syncPreferences(AppUtils.getCloudData("AnimeOnline", userName), this);
                    publishProgress(80);
                    // A failed verification returns false, so onPostExecute shows the failure
                    // dialog and keeps the account.
                    if (!AppUtils.verifyCloudData("AnimeOnline", userName)) {
                        return false;
                    }
                } else {
                    // params[0] is needed here; every caller that passes fromCloud false also
                    // passes one Boolean.
                    boolean reset = params[0];
                    // The cloud data is fetched before the wipe, so if the fetch returns null the
                    // local data is left untouched.
                    HashMap<String, String> syncData = null;
                    if (!reset) {
                        syncData = AppUtils.getCloudData("AnimeOnline", userName);
                        if (syncData == null) {
                            return false;
                        }
                        File path = new File(AppUtils.storePath);
                        if (path.exists()) {
                            FileUtils.cleanDirectory(path);
                        }
                        File cache = new File(AppUtils.coverPath);
                        if (cache.exists()) {
                            FileUtils.cleanDirectory(cache);
                        }
                        AppUtils.getDataManager().getStorage(SettingFragment.this.mActivity).clearAll();
                    }
                    // Progress steps are 10, then 30 and 90 for a full replace, or 80 for a reset,
                    // and 100 at the end.
                    publishProgress(10);
                    if (reset) {
                        AnimeSiteManager.getInstance().syncPreferences(AppUtils.getCloudData("AnimeOnline", userName), this);
                        publishProgress(80);
                        if (!AppUtils.verifyCloudData("AnimeOnline", userName)) {
                            return false;
                        }
                    } else {
                        publishProgress(30);
                        AnimeSiteManager.getInstance().syncPreferences(syncData, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Throwable ex) {
                // Any exception, including one from syncPreferences or file cleanup, turns into a
                // false result and the failure dialog.
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * On failure it shows an error and returns early, so the sync flag stays unchanged. On
         * success in fromCloud mode it clears the account like deleteAcc. Otherwise it restarts
         * the update service and rebuilds the screen. Both success paths then set the sync flag to
         * false.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            // The dialog must be dismissed here because it was made non-cancelable in
            // onPreExecute.
            if (!result) {
                progressDialog.dismiss();

                AlertDialog alertDialog = new AlertDialog.Builder(SettingFragment.this.mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            }
            SharedPreferences sharedPreferences = SettingFragment.this.mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same reset as in deleteAcc: stored account removed, remove-ads off, row 14 back to
            // the stored price, then cleanData(true) asks before wiping files.
            if (fromCloud) {
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppUtils.getDataManager().getPrefs().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    mItems.get(14).value = sharedPreferences.getString("removeads", "$14.99");
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    // Dismissing, revoking and signing out run in finally, so the wait dialog
                    // closes and the Google session ends even if the reset above threw.
                    try {
                        progressDialog.dismiss();
                        revokeAccess();
                        AppUtils.getDataManager().getSignInClient().signOut();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                progressDialog.dismiss();
                // The service stopped in onPreExecute is started again only if it is not already
                // running, with the current FAVORITES and FOLLOW lists as extras.
                if (!AppUtils.getDataManager().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        Intent updateIntent = new Intent(SettingFragment.this.getActivity(), AnimeUpdateService.class);
                        updateIntent.putStringArrayListExtra("FAVORITES", AppUtils.getDataManager().getStorage(SettingFragment.this.getActivity()).loadList("FAVORITES"));
                        updateIntent.putStringArrayListExtra("FOLLOW", AppUtils.getDataManager().getStorage(SettingFragment.this.getActivity()).loadList("FOLLOW"));
                        mActivity.startService(updateIntent);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                // reload true replaces the fragment, so the counters and rows show the newly
                // synced data.
                new InfoLoadTask(true).executeOnExecutor(AppUtils.taskExecutor);
            }
            AppUtils.getDataManager().setSyncEnabled(getContext(), false);
        }

        @Override
        protected void onPreExecute() {
            // A running AnimeUpdateService is stopped before the sync starts; only the non-cloud
            // success path restarts it.
            if (AppUtils.getDataManager().isServiceRunning(AnimeUpdateService.class)) {
                AppUtils.getDataManager().getCurrentActivity().stopService(new Intent(SettingFragment.this.mActivity, AnimeUpdateService.class));
            }
            // Max 100 matches the progress values published by doInBackground;
            // setCancelable(false) means only onPostExecute can close the dialog.
            progressDialog = new ProgressDialog(SettingFragment.this.mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getString(R.string.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * publishProgress is protected, so this public wrapper lets other code that holds the task
         * post progress.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        /**
         * Only the first value is used; it sets the dialog's bar within 0–100.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }
    }
}
