/*
 * Runs the settings screen: it builds a fixed list of setting rows, handles Google sign-in,
 * sign-out and account deletion, wipes chosen local data, and syncs local data with a remote
 * backup. Sign-in returns through onActivityResult into handleSignInResult. Sign-out, the sync
 * button and the post-sign-in prompt all start SyncDataTask. Every data change ends in
 * StorageInfoTask, which fills the storage-size and backup-path rows. State is shared through
 * mItems, whose rows are addressed by fixed index (9, 10, 14), and through the "AnimeSpanishInfo"
 * preferences, where a non-empty "Email" marks a signed-in user. onCreateView must run before
 * onStart, onResume or any task, since it sets rootView, mActivity, the text views and
 * mSettingAdapter.
 */
package ani.appworld.es.activity;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.AppUtils;
import ani.appworld.es.adapter.SettingAdapter;
import ani.appworld.es.common.AnimeUpdateService;
import ani.appworld.AppUtils2;
import ani.appworld.module.AnimeModel;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;

import ani.appworld.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.support.SuccessCallback;
import app.support.AnimeRepository;
import app.support.AdManager;
import app.support.FollowManager;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

/**
 * The suppression covers the non-static AsyncTask inner classes below, which read and write the
 * fragment's fields (mActivity, mItems, views) from their callbacks.
 */
@SuppressLint("StaticFieldLeak")
public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Set in onCreateView, falling back to the data manager's current activity when getActivity()
     * is null; every dialog, preference read and thread hop in this class goes through it.
     */
    Activity mActivity;
    private View rootView;
    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;
    Boolean isLoaded = false;
    private ImageButton btnSync;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    /**
     * Rows are addressed by position, so their order matters: 9 holds the storage size, 10 carries
     * the backup path in its info, and 14 holds the remove-ads price or a check mark. Inserting a
     * row before index 14 would move these targets. Rows built with icon 0 and empty text sit at
     * 2, 8, 13 and 19.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * Asks for confirmation, then deletes the remote account on a worker thread and returns to the
     * UI thread. On failure it shows an error and returns before the local reset, so the user
     * stays signed in. On success it clears the stored email and name and the remove-ads state,
     * asks to wipe local data, and hides the account views.
     */
    private void deleteAcc() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.delete_acc));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
            new Thread(() -> {
            // The network call stays off the main thread; with no stored email the empty string is
            // sent.
            boolean deleted = AppUtils.deleteRemoteAccount("AnimeSpanish", sharedPref.getString("Email", ""));
            mActivity.runOnUiThread(() -> {
            if (!deleted) {
                AlertDialog failDialog = new AlertDialog.Builder(mActivity).create();
                failDialog.setTitle("Action failed");
                failDialog.setMessage("Failed to delete account. Please check your connection and try again!");
                failDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dlg, id) -> dlg.dismiss());
                failDialog.show();
                return;
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            try {
                editor.remove("Email");
                editor.remove("EmailName");
                editor.apply();
                // The flag is cleared both in persisted prefs and in the static AdManager field,
                // so that onResume does not put the check mark back on row 14.
                AppUtils.getDataManager().getPrefs().putBoolean("removeads", false);
                AdManager.adsRemoved = false;
                // row 14 is the remove-ads entry
                mItems.get(14).value = sharedPref.getString("removeads", "$14.99");
                cleanData(true);
                updateUI(false);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    revokeAccess();
                    AppUtils.getDataManager().getGoogleClient().signOut();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            });
            }).start();
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.no), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * On success it shows the account's display name, stores the email and name, and asks
     * checkPurchase to confirm remove-ads, which marks row 14 with a check when it succeeds. It
     * then offers a sync, shows the account views and hands the account to the data manager. On
     * failure it shows the signed-out views and a toast.
     */
    private void handleSignInResult(Intent completedTask) {
        GoogleSignIn.getSignedInAccountFromIntent(completedTask).addOnSuccessListener(account -> {
            TextView tv = rootView.findViewById(R.id.txt_email);
            tv.setText(account.getDisplayName());
            SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("Email", account.getEmail());
            editor.putString("EmailName", account.getDisplayName());
            editor.apply();
            AppUtils.getDataManager().checkPurchase(account.getEmail(), new SuccessCallback() {
                @Override
                public void onSuccess() {
                    mItems.get(14).value = "✔";
                }
            });
            // Offers the choice between merging the backup into a wiped local store and uploading
            // the local data; see msgDataInfo.
            msgDataInfo();
            updateUI(true);
            AppUtils.getDataManager().setAccount(account);
        })
        .addOnFailureListener(e -> {
            updateUI(false);
            Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * With remove_account true, a single yes/no dialog empties the store and cover directories and
     * clears all storage, with no chooser. With false, the user picks one of three targets. Each
     * path ends with StorageInfoTask(true), which replaces this fragment with a fresh instance.
     * Only the chooser paths mark the data as needing sync.
     */
    public void cleanData(boolean remove_account) {
        if (remove_account) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            alertDialog.setMessage(AppUtils.getString(R.string.attention_delete_data_storage));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.yes), (dialog, which) -> {
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.processing), false, false);
                new Thread(() -> {
                    try {
                        File f = new File(AppUtils.storePath);
                        // cleanDirectory removes the directory's contents but keeps the directory
                        // itself; the exists check skips directories that were never created.
                        if (f.exists())
                            FileUtils.cleanDirectory(f);
                        File f2 = new File(AppUtils.coverPath);
                        if (f2.exists())
                            FileUtils.cleanDirectory(f2);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Storage clearing, dismissing the dialog and the refresh run in finally
                        // on the UI thread, so the progress dialog closes even when file deletion
                        // throws.
                        mActivity.runOnUiThread(() -> {
                            AppUtils.getDataManager().getStorage(mActivity).clear();
                            progressDialog.dismiss();
                            new StorageInfoTask(true).executeOnExecutor(AppUtils.syncExecutor);
                        });
                    }
                }).start();
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.no), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
            return;
        }
        final CharSequence[] items = {
                AppUtils.getString(R.string.data_storage), AppUtils.getString(R.string.downloads),
                AppUtils.getString(R.string.favorites)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(AppUtils.getString(R.string.remove));
        // The index follows the order of items: 0 is data storage, 1 is downloads, 2 is favorites.
        builder.setItems(items, (dialog, item) -> {
            ProgressDialog progressDialog = ProgressDialog.show(mActivity, null,
                    AppUtils.getString(R.string.processing), false, false);
            switch (item) {
                // Clears the files and the whole storage, including the DOWNLOAD, FAVORITES and
                // BLOCK lists.
                case 0:
                    new Thread(() -> {
                        try {
                            File f = new File(AppUtils.storePath);
                            if (f.exists())
                                FileUtils.cleanDirectory(f);
                            File f2 = new File(AppUtils.coverPath);
                            if (f2.exists())
                                FileUtils.cleanDirectory(f2);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            mActivity.runOnUiThread(() -> {
                                AppUtils.getDataManager().getStorage(mActivity).clear();
                                AppUtils.getDataManager().setSyncing(getContext(), true);
                                progressDialog.dismiss();
                                new StorageInfoTask(true).executeOnExecutor(AppUtils.syncExecutor);
                            });
                        }
                    }).start();
                    break;
                case 1:
                    new Thread(() -> {
                        try {
                            // Each downloaded entry's model is reset before the files go: the
                            // flag, per-episode download state, byte counts and parts, and the size.
                            // A model that AnimeRepository cannot find is skipped.
                            ArrayList<String> downloads = AppUtils.getDataManager().getStorage(mActivity).getList("DOWNLOAD");
                            for (String path : downloads) {
                                AppUtils.getDataManager().removeDownload(path);
                                AnimeModel animeModel = AnimeRepository.getAnime(path);
                                if (animeModel != null) {
                                    animeModel.downloaded = false;
                                    for (AnimeModel.EpisodeModel episodeModel : animeModel.episodes) {
                                        episodeModel.downloadState = 0;
                                        episodeModel.downloadedBytes = 0;
                                        episodeModel.chunks.clear();
                                    }
                                    animeModel.storageSize = "";
                                    AnimeRepository.saveAnime(animeModel);
                                }
                            }
                            File f = new File(AppUtils.storePath);
                            if (f.exists())
                                FileUtils.cleanDirectory(f);
                            File f2 = new File(AppUtils.coverPath);
                            if (f2.exists())
                                FileUtils.cleanDirectory(f2);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            mActivity.runOnUiThread(() -> {
                                // The DOWNLOAD list is emptied even if the loop above threw
                                // partway, because this runs in finally.
                                AppUtils.getDataManager().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                AppUtils.getDataManager().setSyncing(getContext(), true);
                                progressDialog.dismiss();
                                new StorageInfoTask(true).executeOnExecutor(AppUtils.syncExecutor);
                            });
                        }
                    }).start();
                    break;
                case 2:
                    // Favorites have no files, so the worker thread only hops straight back to the
                    // UI thread to empty the list.
                    new Thread(() -> {
                        mActivity.runOnUiThread(() -> {
                            AppUtils.getDataManager().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());
                            AppUtils.getDataManager().setSyncing(getContext(), true);
                            progressDialog.dismiss();
                            new StorageInfoTask(true).executeOnExecutor(AppUtils.syncExecutor);
                        });
                    }).start();
                    break;
                // Any other index only closes both dialogs and starts no task.
                default:
                    progressDialog.dismiss();
                    dialog.dismiss();
                    break;
            }
        });
        builder.setNegativeButton(AppUtils.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Both buttons clear the syncing flag, then start SyncDataTask outside restore mode. "Sync
     * data" passes false: the backup is fetched first, local files and storage are wiped, and the
     * payload is applied. "Overwrite" passes true: nothing is wiped, the backup is merged, and
     * local data is uploaded.
     */
    private void msgDataInfo() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.account_logged_sync));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.sync_data),
                (dialog, which) -> {
                    dialog.dismiss();
                    AppUtils.getDataManager().setSyncing(mActivity, false);
                    new SyncDataTask(false).executeOnExecutor(AppUtils.taskExecutor,
                            new Boolean[] {false});
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                AppUtils.getString(R.string.overwrite_data), (dialog, which) -> {
                    dialog.dismiss();
                    AppUtils.getDataManager().setSyncing(mActivity, false);
                    new SyncDataTask(false).executeOnExecutor(AppUtils.taskExecutor,
                            new Boolean[] {true});
                });
        alertDialog.show();
    }

    /**
     * The listener runs on completion whether revocation succeeded or not, so the signed-out views
     * are shown either way. Exceptions thrown while building the call are printed and swallowed.
     */
    private void revokeAccess() {
        try {
            AppUtils.getDataManager().getGoogleClient()
                    .revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1 is the only code onActivityResult handles.
     */
    private void signIn() {
        Intent signInIntent = AppUtils.getDataManager().getGoogleClient().getSignInIntent();
        safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(this,signInIntent, 1);
    }

    /**
     * Confirms, then runs SyncDataTask in restore mode: merge the backup, upload, then clear the
     * account in onPostExecute. The empty argument array works because restore mode never reads
     * isOverwrite.
     */
    private void signOut() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.are_you_sure_logout));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.yes),
                (dialog, which) -> {
                    dialog.dismiss();
                    new SyncDataTask(true).executeOnExecutor(AppUtils.taskExecutor,
                            new Boolean[0]);
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.no),
                (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Shows either the sign-in button or the stats grid plus the account actions, never both.
     */
    private void updateUI(boolean isSignedIn) {
        if (isSignedIn) {
            rootView.findViewById(R.id.signIn).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.signIn).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; the sign-in task's own success or failure listener decides
        // the outcome. Any exception thrown here is printed rather than crashing the screen.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the view, wires the account buttons and sync button, resolves the remove-ads
        // price, fills mItems in fixed order, attaches the adapter, and starts a StorageInfoTask
        // that only updates rows.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        mActivity = getActivity() == null ? AppUtils.getDataManager().getCurrentActivity()
                : getActivity();
        rootView.findViewById(R.id.signIn).setOnClickListener(v -> signIn());
        rootView.findViewById(R.id.signOut).setOnClickListener(v -> signOut());
        rootView.findViewById(R.id.deleteAcc).setOnClickListener(v -> deleteAcc());
        txtFavorites = rootView.findViewById(R.id.txtFavorite);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txt_recent);
        txtSyncDate = rootView.findViewById(R.id.txt_sync_date);
        btnSync = rootView.findViewById(R.id.btn_SyncData);
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            // The sync button always runs the overwrite path (true): no local wipe; it merges the
            // backup and then uploads.
            new SyncDataTask(false).executeOnExecutor(AppUtils.taskExecutor,
                    new Boolean[] {true});
        });
        SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeSpanishInfo",
                Context.MODE_PRIVATE);
        // Starts from the cached price (default "$14.99"). When ads are not removed and SKU
        // details are loaded, the "removeads" SKU's price replaces it and is persisted, so account
        // deletion later restores that price to row 14.
        String r_ads_price = sharedPref.getString("removeads", "$14.99");
        // appData is created here when nothing has set it yet.
        if (AppUtils.appData == null)
            AppUtils.appData = AppUtils2.create(mActivity);
        if (!AdManager.adsRemoved && AppUtils.getDataManager().skuDetails != null) {
            for (SkuDetails sku : AppUtils.getDataManager().skuDetails) {
                String sku_name = sku.getSku();
                String sku_price = sku.getPrice();
                if (sku_name.equals("removeads")) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("removeads", sku_price);
                    editor.apply();
                    r_ads_price = sku_price;
                }
            }
        }
        listSetting = rootView.findViewById(R.id.list_setting);
        sharedPref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The source is upper-cased and padded with two spaces; a missing key gives just "  ".
        String source = sharedPref.getString("ANIME-SOURCE", "").toUpperCase() + "  ";
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getString(R.string.source), source));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getString(R.string.notification), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getString(R.string.default_download_option), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getString(R.string.default_tab), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getString(R.string.blocked), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getString(R.string.storage_data), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getString(R.string.app_data), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getString(R.string.select_all), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getString(R.string.backup_data), ""));
        // Row 12 shows the number of entries in the BLOCK list.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getString(R.string.block_tags), AppUtils.getDataManager().getStorage(mActivity).getList("BLOCK").size() + ""));
        mItems.add(new SettingItem(0, "", ""));
        // Row 14 shows a check mark when ads are already removed, otherwise the price resolved
        // above.
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.remove_ads), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.remove_ads), r_ads_price));
        }
        mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getString(R.string.about), ""));
        mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getString(R.string.term_of_privacy), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getString(R.string.telegram), ""));
        mItems.add(new SettingItem(R.drawable.ic_instagram, AppUtils.getString(R.string.share), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getString(R.string.feedback), ""));
        mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getString(R.string.privacy_policy), ""));
        mItems.add(new SettingItem(R.drawable.ver, AppUtils.getString(R.string.version), String.valueOf("3.1.2")));
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.item_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // refreshOnly is false here, so completion only notifies the adapter instead of recreating
        // the fragment.
        new StorageInfoTask(false).executeOnExecutor(AppUtils.syncExecutor);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reflects a purchase completed while the screen was away. The check skips a redundant
        // notify when the mark is already there.
        if (AdManager.adsRemoved && !mItems.get(14).value.equalsIgnoreCase("✔")) {
            mItems.get(14).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
        // The stored email alone decides the signed-in look. This shows the email, while
        // handleSignInResult shows the display name.
        if (sharedPref.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            TextView tv = rootView.findViewById(R.id.txt_email);
            tv.setText(sharedPref.getString("Email", ""));
            updateUI(true);
        }
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    
/**
 * Returns without starting anything when intent is null; otherwise logs the call and forwards the
 * intent and request code to startActivityForResult unchanged.
 */
public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(Fragment fragment, Intent intent, int requestCode)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
              if (null == intent) return; 
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Reloads the size and backup rows in place, without replacing the fragment.
     */
    public void refreshData() {
        new StorageInfoTask(false).executeOnExecutor(AppUtils.syncExecutor);
    }

    public void removeAds() {
        AppUtils.getDataManager().purchaseRemoveAds(mActivity);
    }

    /**
     * In restore mode (sign-out), it merges the fetched backup via FollowManager, uploads, and on
     * success clears the account and local data. Otherwise isOverwrite[0] picks the path described
     * in msgDataInfo. The task passes itself to syncData, so FollowManager can move the bar
     * through reportProgress. The result is false on a null fetch (merge path), a failed upload,
     * or any exception.
     */
    public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {

        ProgressDialog progressDialog;
        boolean restoreMode;

        public SyncDataTask(boolean restoreMode) {
            this.restoreMode = restoreMode;
        }

        @Override
        protected Boolean doInBackground(Boolean... isOverwrite) {
            // For each DOWNLOAD entry, it scans every stored key. Each "MANGA-" model whose path
            // is not in the DOWNLOAD list has its episodes' chunks cleared and is saved. An empty
            // DOWNLOAD list skips the scan. Errors are printed and the sync still runs.
            try {
                ArrayList<String> downloads = AppUtils.getDataManager().getStorage(mActivity).getList("DOWNLOAD");
                for (String path : downloads) {
                    HashMap<String, ?> map = (HashMap<String, ?>) AppUtils.getDataManager().getStorage(mActivity).getAll();
                    for (String key : map.keySet()) {
                        if (key.startsWith("MANGA-") && !downloads.contains(key.replaceFirst("MANGA-", ""))) {
                            AnimeModel animeModel = (AnimeModel) map.get(key);
                            for (int i = 0; i < animeModel.episodes.size(); i++) {
                                animeModel.episodes.get(i).chunks.clear();
                                AnimeRepository.saveAnime(animeModel);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
                String user = sharedPref.getString("Email", "");
                if (restoreMode) {
                    HashMap payload = AppUtils.fetchBackup("AnimeSpanish", user);
                    FollowManager.getInstance().syncData(payload, this);
                    publishProgress(80);
                    if (!AppUtils.uploadBackup("AnimeSpanish", user))
                        return false;
                } else {
                    // Outside restore mode at least one Boolean argument is required; an empty
                    // array throws and the task returns false.
                    boolean overwrite = isOverwrite[0];
                    HashMap payload = null;
                    if (!overwrite) {
                        payload = AppUtils.fetchBackup("AnimeSpanish", user);
                        if (payload == null)
                            return false;
                        File f = new File(AppUtils.storePath);
                        if (f.exists())
                            FileUtils.cleanDirectory(f);
                        File f2 = new File(AppUtils.coverPath);
                        if (f2.exists())
                            FileUtils.cleanDirectory(f2);
                        AppUtils.getDataManager().getStorage(mActivity).clear();
                    }
                    // Worked progress: overwrite true reports 10, 80, 100, plus whatever syncData
                    // reports; false reports 10, 30, 90, 100.
                    publishProgress(10);
                    if (overwrite) {
                        payload = AppUtils.fetchBackup("AnimeSpanish", user);
                        FollowManager.getInstance().syncData(payload, this);
                        publishProgress(80);
                        if (!AppUtils.uploadBackup("AnimeSpanish", user))
                            return false;
                    } else {
                        // The payload was fetched before local data was wiped; a null one failed
                        // there and left local data untouched.
                        publishProgress(30);
                        FollowManager.getInstance().syncData(payload, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {

            // Stops the update service for the duration of the sync; the non-restore success path
            // starts it again with the new lists.
            if (AppUtils.getDataManager().isServiceRunning(AnimeUpdateService.class)) {
                AppUtils.getDataManager().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getString(R.string.processing));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * publishProgress is protected, so this public wrapper lets syncData report progress.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        /**
         * On failure it shows a dialog and returns early, so the syncing flag is cleared only on
         * success. On restore success it performs the same local account reset as deleteAcc. On
         * other successes it restarts the update service and recreates the fragment.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            if (result) {
                SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                if (restoreMode) {
                    try {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();
                        AppUtils.getDataManager().getPrefs().putBoolean("removeads", false);
                        AdManager.adsRemoved = false;
                        mItems.get(14).value = sharedPref.getString("removeads", "$14.99");
                        // This opens the wipe confirmation; the account is cleared and signed out
                        // whether or not the user agrees to wipe.
                        cleanData(true);
                        updateUI(false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            progressDialog.dismiss();
                            revokeAccess();
                            AppUtils.getDataManager().getGoogleClient().signOut();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    progressDialog.dismiss();
                    if (!AppUtils.getDataManager().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                            // The service receives the FAVORITES and FOLLOW lists as they stand
                            // after the sync.
                            intent.putStringArrayListExtra("FAVORITES", AppUtils.getDataManager().getStorage(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppUtils.getDataManager().getStorage(getActivity()).getList("FOLLOW"));
                            mActivity.startService(intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // The true flag makes the task replace this fragment, so counters and rows are
                    // rebuilt from the synced data.
                    new StorageInfoTask(true).executeOnExecutor(AppUtils.syncExecutor);
                }
            } else {
                progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, id) -> {
                    dialog.dismiss();
                });
                alertDialog.show();
                return;
            }
            AppUtils.getDataManager().setSyncing(getContext(), false);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * doInBackground measures the folder named after the app under the storage root and looks up
     * the backup directory. onPostExecute writes the size to row 9 and the path to row 10's info.
     * With refreshOnly it swaps in a new SettingFragment; otherwise it only notifies the adapter.
     */
    private class StorageInfoTask extends AsyncTask<Void, Void, String[]> {

        ProgressDialog loadingDialog;
        boolean refreshOnly = false;

        public StorageInfoTask(boolean refresh) {
            refreshOnly = refresh;
        }

        protected String[] doInBackground(Void... voids) {
            // If anything throws, the entries stay null and are written to the rows as null.
            String[] info = new String[2];
            try {
                String rootPath = AppUtils.getStorageDir(mActivity, false);
                String manga_path = AppUtils.getDataManager().joinPath(rootPath, AppUtils.getString(R.string.app_name));
                File f = new File(manga_path);
                // A missing folder counts as 0 bytes. byteCountToDisplaySize rounds down to whole
                // units, so 3,500,000 bytes shows as "3 MB".
                long size = f.exists() ? FileUtils.sizeOfDirectory(f) : 0;
                info[0] = FileUtils.byteCountToDisplaySize(size);
                rootPath = AppUtils.getDataManager().getBackupDir(rootPath);
                // A null backup directory shows "Not Available!" in row 10.
                info[1] = (rootPath == null) ? "Not Available!" : rootPath;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return info;
        }

        @Override
        protected void onPostExecute(final String[] backupInfo) {

            try {
                isLoaded = true;
                mItems.get(9).value = backupInfo[0];
                mItems.get(10).info = backupInfo[1];
                loadingDialog.dismiss();
                if (refreshOnly) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Replaces the fragment in that container with a new instance, which rebuilds
                    // mItems and every counter from current storage.
                    transaction.replace(com.smaato.sdk.R.id.container, SettingFragment.newInstance());
                    transaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // The counters are filled only for a signed-in user, from the current sizes of the
            // FAVORITES, FOLLOW, DOWNLOAD and RECENT lists. The sync date is wrapped in brackets
            // at 10sp. The spinner is dismissed in onPostExecute.
            isLoaded = false;
            SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
            if (!sharedPref.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText("[" + AppUtils.getDataManager().getSyncDate(mActivity) + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            loadingDialog = new ProgressDialog(mActivity);
            loadingDialog.setIndeterminate(false);
            loadingDialog.setMessage(AppUtils.getString(R.string.loading_info));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }
    }
}
