/*
 * Shows the settings screen, which is a fixed list of setting rows plus an account panel backed by
 * Google sign-in, and runs the account, cleanup and sync actions behind them. onCreateView builds
 * a 24-entry row list and starts a StatsLoadTask that fills in the download folder size and server
 * info. onStart and updateUI switch the account panel on or off from the "Email" preference in the
 * "AnimeBrasilInfo" file. Sign-in flows through signIn, onActivityResult and handleSignInResult;
 * sign-out and account deletion clear the stored account, reset ad removal and then offer to wipe
 * local data. Rows 9, 10 and 14 are written by position, so the add order in onCreateView must be
 * kept.
 */
package ani.appworld.pt.activity;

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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.AppUtils;
import ani.appworld.pt.adapter.SettingAdapter;
import ani.appworld.pt.common.AnimeUpdateService;
import ani.appworld.AppUtils2;
import ani.appworld.module.AnimeModel;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;

import io.presage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.SettingItem;
import app.support.SourceFinder;
import app.support.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Set in onCreateView; updateUI and the account-name lookups all search inside it, so none of
     * them may run before the view is created.
     */
    private View rootView;
    private ImageButton btnSync;
    /**
     * Counters and last-sync label of the account grid, filled in StatsLoadTask.onPreExecute only
     * while an email is stored.
     */
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    RecyclerView listSetting;
    /**
     * Host activity, or the data manager's main activity when getActivity returns null at view
     * creation; used as the Context for every dialog, preference read and storage call, including
     * those made later from background tasks.
     */
    Activity mActivity;
    SettingAdapter mSettingAdapter;
    /**
     * Set to false when a StatsLoadTask starts and to true when it finishes.
     */
    Boolean isLoaded = false;
    /**
     * Rows backing the adapter, in add order. Index 9 is the app data size row, index 10 is the
     * row whose info gets server info, and index 14 is the remove-ads row. Code elsewhere reaches
     * these rows by position.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * Asks for confirmation, then deletes the server account for the stored email. Only on success
     * does it run the same local sign-out steps as SyncTask.onPostExecute does after a sign-out
     * sync.
     */
    private void deleteAcc() {
        AlertDialog.Builder databuilder = new AlertDialog.Builder(mActivity);
        final AlertDialog option = databuilder.create();
        option.setMessage(AppUtils.getResString(R.string.msg_delete_data));
        option.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getResString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
            String usuario = sharedPref.getString("Email", "");
            // The account is deleted on the server, on a worker thread, before any local state is touched.
            // If that fails, only an error dialog is shown and the local data is kept.
            new Thread(() -> {
            boolean deleted = AppUtils.deleteAccount("AnimeBrasil", usuario);
            // The result is handled on the UI thread because both branches show dialogs or change
            // views.
            mActivity.runOnUiThread(() -> {
            if (!deleted) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                final AlertDialog deleteFailed = builder.create();
                deleteFailed.setTitle("Action failed");
                deleteFailed.setMessage("Failed to delete account. Please check your connection and try again!");
                deleteFailed.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (closeDialog, which1) -> closeDialog.dismiss());
                deleteFailed.show();
                return;
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            try {
                editor.remove("Email");
                editor.remove("EmailName");
                editor.apply();
                // Ad removal is switched off both in the stored preference and in the in-memory
                // AdManager flag.
                AppUtils.getDataManager().getPrefs().putBoolean("removeads", false);
                AdManager.adsRemoved = false;

                // Row 14 goes back to the price saved under "removeads", or to the default string
                // when no price was ever saved; the adapter is not notified here.
                mItems.get(14).value = sharedPref.getString("removeads", "$14.99");
                // With true, this only shows the clean-data confirmation; files and lists are
                // wiped only if the user confirms it.
                cleanData(true);
                updateUI(false);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // In finally, so the Google session is revoked and signed out even when the local
                // cleanup above throws.
                try {
                    //revoke access
                    revokeAccess();
                    //signout current user
                    AppUtils.getDataManager().getSignInClient().signOut();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            });
            }).start();
        });
        option.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getResString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        option.show();
    }

    /**
     * On success, shows the display name, stores email and name, starts an account restore, then
     * offers the sync choice. On failure, it hides the account panel and shows a toast.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    //Add account name
                    TextView txtEmail = rootView.findViewById(R.id.txt_email);
                    txtEmail.setText(googleAccount.getDisplayName());
                    SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("Email", googleAccount.getEmail());
                    editor.putString("EmailName", googleAccount.getDisplayName());
                    editor.apply();

                    AppUtils.getDataManager().restoreAccount(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            // Marks the remove-ads row with a check mark when the restore
                            // succeeds. The adapter is not notified here, so the mark appears when
                            // the list is next notified or rebuilt.
                            mItems.get(14).value = "✔";
                        }
                    });
                    // The sync choice dialog is shown before saveAccount is called, and without
                    // waiting for the restore callback.
                    msgDataInfo();
                    updateUI(true);
                    AppUtils.getDataManager().saveAccount(googleAccount);
                })
                .addOnFailureListener(exception -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Offers two syncs after sign-in. The positive button runs SyncTask with FALSE, which replaces
     * this device's data with the server backup. The negative button runs it with TRUE, which
     * uploads local data and then pulls from the server. Both clear the synced flag first.
     */
    private void msgDataInfo() {
        AlertDialog.Builder maindialog = new AlertDialog.Builder(mActivity);
        final AlertDialog dialog = maindialog.create();
        dialog.setMessage(AppUtils.getResString(R.string.msg_sync_data_info));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getResString(R.string.msg_sync_data), (dialog1, which) -> {
            dialog1.dismiss();
            AppUtils.getDataManager().setSynced(mActivity, false);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, Boolean.FALSE);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getResString(R.string.msg_keep_data), (dialog12, which) -> {
            dialog12.dismiss();
            AppUtils.getDataManager().setSynced(mActivity, false);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, Boolean.TRUE);
        });
        dialog.show();
    }

    /**
     * Revokes the sign-in grant and hides the account panel when that task completes, whether it
     * succeeded or not. An exception thrown while getting the client is only printed.
     */
    private void revokeAccess() {
        try {
            AppUtils.getDataManager().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void signIn() {
        Intent signInIntent = AppUtils.getDataManager().getSignInClient().getSignInIntent();
        // Request code 1 is the one onActivityResult checks before handling the sign-in result.
        safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(this, signInIntent, 1);
    }

    /**
     * After confirmation, runs a sign-out SyncTask: it uploads, then pulls, and clears the account
     * only if the sync succeeds.
     */
    private void signOut() {
        AlertDialog.Builder databuilder = new AlertDialog.Builder(mActivity);
        final AlertDialog option = databuilder.create();
        option.setMessage(AppUtils.getResString(R.string.sign_out_msg));
        option.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getResString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            new SyncTask(true).executeOnExecutor(AppUtils.syncExecutor);
        });
        option.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getResString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        option.show();
    }

    /**
     * true shows the info grid and the account actions and hides the login button; false does the
     * reverse.
     */
    private void updateUI(boolean signedIn) {
        if (signedIn) {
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
     * true shows a single confirmation that wipes both download folders and every stored list,
     * then rebuilds the fragment. false shows a chooser with three narrower cleanups; only its
     * first two touch files.
     */
    public void cleanData(boolean isDelAccClick) {
        if (isDelAccClick) {
            AlertDialog.Builder cleanDialog = new AlertDialog.Builder(mActivity);
            AlertDialog databuilder = cleanDialog.create();
            databuilder.setMessage(AppUtils.getResString(R.string.msg_clean_data));
            databuilder.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getResString(R.string.ok), (dialog, which) -> {
                // The wait dialog cannot be cancelled and is dismissed on the UI thread once the
                // work is done.
                final ProgressDialog dialog1 = ProgressDialog.show(mActivity, null, AppUtils.getResString(R.string.plz_wait), false, false);
                // Folder cleaning runs off the UI thread; clearing storage runs in finally, so the
                // lists are wiped even if cleaning a folder throws.
                new Thread(() -> {
                    try {
                        //Clean downloaded files
                        File downloaded = new File(AppUtils.storePath);
                        if (downloaded.exists()) FileUtils.cleanDirectory(downloaded);
                        File downloadedManga = new File(AppUtils.coverPath);
                        if (downloadedManga.exists()) FileUtils.cleanDirectory(downloadedManga);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        mActivity.runOnUiThread(() -> {
                            AppUtils.getDataManager().getStorage(mActivity).clearAll();
                            dialog1.dismiss();
                            // Passing true makes the stats task replace this fragment with a new
                            // instance, so every row is rebuilt from the cleared storage.
                            new StatsLoadTask(true).executeOnExecutor(AppUtils.statsExecutor);
                        });
                    }
                }).start();
            });
            databuilder.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getResString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            databuilder.show();

        } else {
            // The array order fixes the switch positions: 0 is cache, 1 is downloads, 2 is
            // favorites.
            String[] opcoes = {AppUtils.getResString(R.string.msg_clean_cache), AppUtils.getResString(R.string.msg_clean_download), AppUtils.getResString(R.string.msg_clean_favorite)};
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setTitle(AppUtils.getResString(R.string.title_clean_data));
            alert.setItems(opcoes, (dialog, position) -> {
                final ProgressDialog dialog1 = ProgressDialog.show(mActivity, null, AppUtils.getResString(R.string.plz_wait), false, false);
                switch (position) {
                    //Clean downloaded files and all stored lists
                    case 0: {
                        // Same wipe as the delete-account path, but it also sets the synced flag
                        // to true, whereas the sync paths set it to false.
                        new Thread(() -> {
                            try {
                                //Clean downloaded files
                                File downloaded = new File(AppUtils.storePath);
                                if (downloaded.exists()) FileUtils.cleanDirectory(downloaded);
                                File downloadedManga = new File(AppUtils.coverPath);
                                if (downloadedManga.exists()) FileUtils.cleanDirectory(downloadedManga);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppUtils.getDataManager().getStorage(mActivity).clearAll();
                                    AppUtils.getDataManager().setSynced(getContext(), true);
                                    dialog1.dismiss();
                                    new StatsLoadTask(true).executeOnExecutor(AppUtils.statsExecutor);
                                });
                            }
                        }).start();
                        break;
                    }
                    //Clean list Download
                    case 1: {
                        // Resets every downloaded title before deleting the files, so the stored
                        // models stop reporting as downloaded.
                        new Thread(() -> {
                            try {
                                //Clear downloaded episodes status from list
                                ArrayList<String> lista = AppUtils.getDataManager().getStorage(mActivity).getList("DOWNLOAD");
                                // For each downloaded id, the download record is removed and the
                                // matching AnimeModel is reset. Progress, the watched mark and
                                // cached sources are cleared on every episode. Ids with no stored
                                // model are skipped.
                                for (String i : lista) {
                                    AppUtils.getDataManager().removeDownload(i);
                                    //Clear episode history on download list
                                    AnimeModel item = AnimeRepository.getAnime(i);
                                    if (item != null) {
                                        item.downloaded = false;
                                        for (AnimeModel.EpisodeModel ep : item.episodes) {
                                            ep.progress = 0;
                                            ep.watched = false;
                                            ep.sources.clear();
                                        }
                                        item.storageSize = "";
                                        AnimeRepository.saveAnime(item);
                                    }
                                }
                                //Clean downloaded files
                                File downloaded = new File(AppUtils.storePath);
                                if (downloaded.exists()) FileUtils.cleanDirectory(downloaded);
                                File downloadedManga = new File(AppUtils.coverPath);
                                if (downloadedManga.exists()) FileUtils.cleanDirectory(downloadedManga);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // The DOWNLOAD list is emptied after the loop, in finally, so
                                    // it is cleared even if a model update or folder clean threw.
                                    AppUtils.getDataManager().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    AppUtils.getDataManager().setSynced(getContext(), true);
                                    dialog1.dismiss();
                                    new StatsLoadTask(true).executeOnExecutor(AppUtils.statsExecutor);
                                });
                            }
                        }).start();
                        break;
                    }
                    //Clean list Favorites
                    case 2: {
                        // The thread only posts back to the UI thread, so this case does all its
                        // work on the UI thread and leaves files alone.
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            AppUtils.getDataManager().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());
                            AppUtils.getDataManager().setSynced(getContext(), true);
                            dialog1.dismiss();
                            new StatsLoadTask(true).executeOnExecutor(AppUtils.statsExecutor);
                        })).start();
                        break;
                    }
                    // The chooser has only three entries, so this branch just closes the wait
                    // dialog and the chooser.
                    default:
                        dialog1.dismiss();
                        dialog.dismiss();
                }
            });
            alert.setNegativeButton(AppUtils.getResString(R.string.action_close), (dialog, which) -> dialog.dismiss());
            alert.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The result code is not checked; a cancelled sign-in still reaches handleSignInResult,
        // and its task outcome takes it to the failure listener.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Casts the host to Main and reports section 6; attaching to any other activity throws a
        // ClassCastException.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        // Falls back to the data manager's main activity when the fragment has no activity yet.
        mActivity = getActivity() == null ? AppUtils.getDataManager().getMainActivity() : getActivity();

        // Set OnClickListeners
        rootView.findViewById(R.id.btn_logIn).setOnClickListener(view -> signIn());

        rootView.findViewById(R.id.btn_signOut).setOnClickListener(view -> signOut());

        rootView.findViewById(R.id.btn_delete_acc).setOnClickListener(view -> deleteAcc());

        txtFavorites = rootView.findViewById(R.id.txtFavorite);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtHistory);
        txtSyncDate = rootView.findViewById(R.id.txtLastSync);

        btnSync = rootView.findViewById(R.id.btn_SyncData);
        // The sync button always runs the upload-then-download sync (TRUE) with no confirmation,
        // after a short wave animation.
        btnSync.setOnClickListener((view) -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, Boolean.TRUE);
        });

        SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
        // Default price shown on the remove-ads row until billing details supply a real one.
        String price = sharedPref.getString("removeads", "$14.99");

        // Creates the shared app data lazily if nothing has set it yet.
        if (AppUtils.appData == null) AppUtils.appData = AppUtils2.create(mActivity);

        // Recupera detalhes da compra
        if (!AdManager.adsRemoved && AppUtils.getDataManager().skuDetails != null) {
            // Looks for the "removeads" product among the loaded billing details. Its price
            // replaces the default and is saved, so later sign-out and deletion read the same
            // value. Skipped once ads are removed or when no details are loaded.
            for (SkuDetails details : AppUtils.getDataManager().skuDetails) {
                String sku = details.getSku();
                String pr = details.getPrice();
                if (!sku.equals("removeads")) {
                    continue;
                }

                price = pr;
                SharedPreferences pref = sharedPref;
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("removeads", price);
                editor.apply();
            }
        }

        listSetting = rootView.findViewById(R.id.list_setting);

        //Add Settings items do array
        String sub = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toUpperCase() + "  ";
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getResString(R.string.san_gi_anime_source), sub));
        // Blank entries with no icon sit at positions 2, 8, 13 and 19 and count toward the row
        // indices used elsewhere.
        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getResString(R.string.viewing_history), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getResString(R.string.downloads), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getResString(R.string.msg_cloud_sync), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getResString(R.string.msg_auto_update), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getResString(R.string.msg_set_reminder), ""));
        mItems.add(new SettingItem(0, "", ""));

        // Row 9 shows "...KB" until StatsLoadTask writes the measured download size into it.
        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getResString(R.string.app_data), "...KB"));
        // Row 10 gets the server info as its info text when the stats task finishes.
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getResString(R.string.prefer_data), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getResString(R.string.msg_clean_up), ""));
        // Shows how many entries are in the BLOCK list, turned into a string.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getResString(R.string.block_tags), AppUtils.getDataManager().getStorage(mActivity).getList("BLOCK").size() + ""));
        mItems.add(new SettingItem(0, "", ""));

        // Row 14 shows a check mark once ads are removed, otherwise the price found above.
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getResString(R.string.msg_remove_ads), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getResString(R.string.msg_remove_ads), price));
        }

        mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getResString(R.string.upcoming_palette), ""));
        mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getResString(R.string.msg_rate_one), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getResString(R.string.share_the_app), ""));
        mItems.add(new SettingItem(R.drawable.ic_instagram, AppUtils.getResString(R.string.setting_about), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getResString(R.string.msg_faq), ""));
        mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getResString(R.string.msg_feedback), ""));
        // The version text is a fixed string, not read from the package.
        mItems.add(new SettingItem(R.drawable.ver, AppUtils.getResString(R.string.app_version), "3.1.2"));

        // The adapter receives this fragment as well as the activity and the row list it displays.
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.item_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), DividerItemDecoration.VERTICAL));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        //Load download folder size and server info in background
        new StatsLoadTask(false).executeOnExecutor(AppUtils.statsExecutor);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Updates the remove-ads row when ads were removed after the list was built; the check
        // keeps the adapter from being notified when the row already shows the mark.
        if (AdManager.adsRemoved && !mItems.get(14).value.equalsIgnoreCase("✔")) {
            mItems.get(14).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        // Checks the stored email on every start. Note that this shows the email, while
        // handleSignInResult shows the display name.
        super.onStart();
        //Check Account signed
        SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);

        String usuario = sharedPref.getString("Email", "");
        if (usuario.isEmpty()) {
            updateUI(false);
        } else {
            TextView txtEmail = rootView.findViewById(R.id.txt_email);
            txtEmail.setText(sharedPref.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Also used by StatsLoadTask to swap in a fresh copy of this screen.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * Logs the call, then starts the activity for a result. With a null intent nothing starts and
     * onActivityResult is never called.
     */
    public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Reloads size and server info and notifies the adapter, without replacing the fragment.
     */
    public void refreshData() {
        new StatsLoadTask(false).executeOnExecutor(AppUtils.statsExecutor);
    }

    public void removeAds() {
        AppUtils.getDataManager().showRemoveAdsDialog(mActivity);
    }

    /**
     * onPreExecute fills the account counters and shows a spinner. doInBackground measures the
     * download folder and reads server info. onPostExecute writes rows 9 and 10, then either
     * notifies the adapter or replaces the fragment.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, String[]> {
        boolean reloadFragment;
        ProgressDialog progressDialog;

        public StatsLoadTask(boolean reload) {
            reloadFragment = reload;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            // Slot 0 is the display size and slot 1 is the server info. If anything throws before
            // they are set, they stay null and null is written into the rows.
            String[] stats = new String[2];
            long downloadSize1 = 0L;
            try {
                //Update downloaded files size and server info
                String path = AppUtils.getAppDirectory(mActivity, false);
                String downloadDirectory = AppUtils.getDataManager().getDownloadPath(path, AppUtils.getResString(R.string.app_name));

                File downloadFolder = new File(downloadDirectory);
                // Bytes in the folder, or 0 when it is missing. Commons IO rounds down to whole
                // units, so 1,572,864 bytes shows as "1 MB".
                downloadSize1 = downloadFolder.exists() ? FileUtils.sizeOfDirectory(downloadFolder) : 0L;
                String downloadSize = FileUtils.byteCountToDisplaySize(downloadSize1);
                stats[0] = downloadSize;

                //Get server info
                String info = AppUtils.getDataManager().getServerInfo(path);
                // A null server reply is shown as "Not Available!".
                stats[1] = info == null ? "Not Available!" : info;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return stats;
        }

        @Override
        protected void onPostExecute(String[] values) {
            try {
                isLoaded = true;
                mItems.get(9).value = values[0];
                mItems.get(10).info = values[1];
                // Dismissing comes after the row updates, and all of it is inside the try, so any
                // exception here is only printed.
                progressDialog.dismiss();
                if (reloadFragment) {
                    // Reload mode replaces the fragment in the container with a new instance, so
                    // onCreateView runs again and re-reads storage, price and source.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(com.smaato.sdk.R.id.container, newInstance());
                    fragmentTransaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;
            SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
            String usuario = sharedPref.getString("Email", "");
            // The counters are filled only when an email is stored, which is the only case in
            // which updateUI shows the grid.
            if (!usuario.isEmpty()) {
                try {
                    //List Favorites
                    txtFavorites.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("FAVORITES").size()));
                    //List Follow
                    txtFollow.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("FOLLOW").size()));
                    //List Download
                    txtDownload.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("DOWNLOAD").size()));
                    //List Recent
                    txtRecent.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("RECENT").size()));
                    //Last Sync Date
                    String d = AppUtils.getDataManager().getLastSyncDate(mActivity);
                    // The sync date is shown in brackets, e.g. "[value]", at a fixed 10sp size.
                    txtSyncDate.setText("[" + d + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // A new spinner is created and shown on each run; onPostExecute dismisses it.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppUtils.getResString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Runs a cloud sync with a horizontal progress dialog. In sign-out mode it runs with no
     * argument; otherwise values[0] picks the sync direction. onPostExecute either finishes the
     * sign-out or restarts the update service and rebuilds the screen.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        boolean signingOut;

        public SyncTask(boolean signOut) {
            signingOut = signOut;
        }

        @Override
        protected Boolean doInBackground(Boolean... values) {
            try {
                ArrayList<String> animesBlockList = AppUtils.getDataManager().getStorage(mActivity).getList("DOWNLOAD");
                // For each stored key that starts with "MANGA-" whose id is not in DOWNLOAD, the
                // cached episode sources are cleared and the model is saved. For example,
                // "MANGA-42" is cleared when "42" is not downloaded. When DOWNLOAD is empty, the
                // outer loop does not run and nothing is cleared.
                for (String animeV : animesBlockList) {
                    HashMap<String, ?> list = (HashMap) AppUtils.getDataManager().getStorage(mActivity).getAllLists();
                    for (String s : list.keySet()) {
                        if (s.startsWith("MANGA-") && !animesBlockList.contains(s.replaceFirst("MANGA-", ""))) {
                            //Limpa os links dos episódios
                            AnimeModel anime = (AnimeModel) list.get(s);
                            for (int i = 0; i < anime.episodes.size(); i++) {
                                anime.episodes.get(i).sources.clear();
                                AnimeRepository.saveAnime(anime);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Stays false unless every step of the chosen path completes without an exception.
            Boolean result = false;
            try {
                SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
                String usuario = sharedPref.getString("Email", "");

                // Sign-out pushes local data first and then pulls; a failed pull returns false, so
                // the account is kept.
                if (signingOut) {
                    //Sync to server before sign out
                    SourceFinder.getInstance().sync(AppUtils.buildSyncMap("AnimeBrasil", usuario), this);
                    publishProgress(80);

                    //Sync from server
                    boolean status = AppUtils.syncFromServer("AnimeBrasil", usuario);
                    if (!status) {
                        return false;
                    }

                } else {
                    // Reading values[0] with no argument throws; the catch below turns that into a
                    // failed sync.
                    boolean overwriteData = values[0];

                    publishProgress(10);

                    // TRUE pushes local data, then pulls from the server; a failed pull returns
                    // false.
                    if (overwriteData) {
                        //Build the necessary data to sync to the server
                        SourceFinder.getInstance().sync(AppUtils.buildSyncMap("AnimeBrasil", usuario), this);
                        publishProgress(80);

                        //Sync from server
                        boolean status = AppUtils.syncFromServer("AnimeBrasil", usuario);
                        if (!status) {
                            return false;
                        }

                    } else {
                        //Build the necessary data to sync to the server
                        HashMap<String, Object> body = AppUtils.buildSyncMap("AnimeBrasil", usuario);
                        // A null sync map aborts before the local data is wiped.
                        if (body == null) {
                            return false;
                        }

                        // FALSE means "replace this device's data with the server backup".
                        // Downloaded files and every stored list are wiped only once the backup
                        // has arrived.
                        //Cleaning old data
                        File pastaBaixados = new File(AppUtils.storePath);
                        if (pastaBaixados.exists()) FileUtils.cleanDirectory(pastaBaixados);
                        File pastaMangaBaixados = new File(AppUtils.coverPath);
                        if (pastaMangaBaixados.exists()) FileUtils.cleanDirectory(pastaMangaBaixados);
                        AppUtils.getDataManager().getStorage(mActivity).clearAll();
                        publishProgress(30);

                        //Sync to server
                        SourceFinder.getInstance().sync(body, this);
                        publishProgress(90);
                    }
                }

                // The dialog max is 100, so this fills the bar before reporting success.
                publishProgress(100);
                result = true;

            } catch (Throwable t) {
                t.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // On failure, only an error dialog is shown. The account and local data stay as they
            // are, and the synced flag is not reset because of the early return.
            if (!status) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                AlertDialog alert = builder.create();
                alert.setTitle("Sync Failed");
                alert.setMessage("Can't synchronize data. Please check your connection and try again!");
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alert.show();
                return;
            }

            SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // Successful sign-out does the same local steps as deleteAcc, with the progress dialog
            // dismissed in finally.
            if (signingOut) {
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppUtils.getDataManager().getPrefs().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;

                    mItems.get(14).value = sharedPref.getString("removeads", "$14.99");
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        //revoke access
                        revokeAccess();
                        //signout current user
                        AppUtils.getDataManager().getSignInClient().signOut();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            } else {
                progressDialog.dismiss();

                //Start Update Service
                if (!AppUtils.getDataManager().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        Intent syncService = new Intent(getActivity(), AnimeUpdateService.class);
                        ArrayList<String> favorites = AppUtils.getDataManager().getStorage(getActivity()).getList("FAVORITES");
                        syncService.putStringArrayListExtra("FAVORITES", favorites);
                        ArrayList<String> follow = AppUtils.getDataManager().getStorage(getActivity()).getList("FOLLOW");
                        syncService.putStringArrayListExtra("FOLLOW", follow);
                        mActivity.startService(syncService);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                //Try to load updated list in fragment
                new StatsLoadTask(true).executeOnExecutor(AppUtils.statsExecutor);
            }
            // Reached after both successful branches, so every completed sync leaves the synced
            // flag false.
            AppUtils.getDataManager().setSynced(getContext(), false);
        }

        @Override
        protected void onPreExecute() {
            //Stop service if running
            if (AppUtils.getDataManager().isServiceRunning(AnimeUpdateService.class)) {
                AppUtils.getDataManager().getMainActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            // A max of 100 matches the percentages passed to publishProgress.
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getResString(R.string.plz_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * Public entry point through which code outside this task can publish progress.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value of each update is used, as a percentage of the dialog's max of
            // 100.
            progressDialog.setProgress(values[0]);
        }
    }
}
