/*
 * Runs the app's settings screen: a list of setting rows, the Google account panel, and the tools
 * that sync, wipe or delete the user's saved data. onCreateView builds a fixed list of rows, and
 * other methods write into it by position, so rows 9, 10 and 14 must stay where they are. Sign-in
 * goes through onActivityResult, which calls handleSignInResult. Sign-out and account deletion
 * both end by clearing the stored email, resetting the remove-ads state and revoking Google
 * access. InfoLoadTask fills in the download size and sync info, and can replace the whole
 * fragment with a new instance. SyncTask moves data between local storage and the remote copy
 * while showing a progress dialog.
 */
package ani.appworld.it.activity;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.AppUtils;
import ani.appworld.AppUtils2;
import ani.appworld.module.AnimeModel;
import ani.appworld.it.adapter.SettingAdapter;
import ani.appworld.it.common.AnimeUpdateService;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.NotificationScheduler3;
import app.support.SettingItem;
import app.support.SuccessCallback;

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
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

/**
 * The host activity must be Main, because onAttach casts to it. onCreateView must run before
 * onStart, since onStart and updateUI read views from rootView.
 */
public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment.SignIn";
    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;
    /**
     * Set to false when an InfoLoadTask starts and to true once its results are written into the
     * list.
     */
    Boolean isLoaded = false;
    /**
     * Row order is a contract. Index 9 holds the download size, index 10 gets the sync info, and
     * index 14 is the remove-ads row whose value is either a price or a check mark. Rows built
     * with icon 0 and empty text are spacers.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    /**
     * The host activity, or the data manager's current activity when getActivity() is null at view
     * creation. Every dialog and preference lookup here uses it.
     */
    Activity mActivity;
    private TextView txtFavorites, txtDownload, txtFollow, txtSyncDate, txtRecent;
    private ImageButton btnSync;
    private View rootView;

    public SettingFragment() {
        // Required empty public constructor
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * Writes a log line, then starts the activity for a result. A null intent is silently ignored,
     * so nothing comes back to onActivityResult.
     */
    public static void startActivityForResultSafe(Fragment fragment, Intent intent, int i) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, i);
    }

    /**
     * Request code 1 is the only code onActivityResult handles, so the two must stay in step.
     */
    private void signIn() {
        startActivityForResultSafe(this, AppUtils.getDataManager().getGoogleClient().getSignInIntent(), 1);
    }

    /**
     * Reloads the size and sync info in place. Passing false means the list is refreshed rather
     * than the fragment being replaced.
     */
    public void refreshData() {
        new InfoLoadTask(false).executeOnExecutor(AppUtils.COMMON_EXECUTOR);
    }

    /**
     * Hands the purchase flow to the data manager, using the stored activity.
     */
    public void removeAds() {
        AppUtils.getDataManager().showRemoveAds(mActivity);
    }

    /**
     * Asks for confirmation, deletes the remote account, then clears the local sign-in state. The
     * "removeads" string key in AnimeItalianInfo holds the cached price that onCreateView saves
     * from the billing details.
     */
    private void deleteAcc() {
        AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        alert.setMessage(AppUtils.getStringRes(R.string.delete_acc_msg));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getStringRes(R.string.action_ok), (dialog, which) -> {
            dialog.dismiss();
            SharedPreferences prefs = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
            // The remote delete runs on a plain thread, and every UI change is posted back with
            // runOnUiThread.
            new Thread(() -> {
            boolean success = AppUtils.deleteRemote("AnimeItalian", prefs.getString("Email", ""));
            mActivity.runOnUiThread(() -> {
            // On failure the method returns before touching preferences, so the user stays signed
            // in locally and only an error dialog appears.
            if (!success) {
                AlertDialog alertDg = new AlertDialog.Builder(mActivity).create();
                alertDg.setTitle("Action failed");
                alertDg.setMessage("Failed to delete account. Please check your connection and try again!");
                alertDg.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog1, which1) -> dialog1.dismiss());
                alertDg.show();
                return;
            }
            SharedPreferences.Editor ed = prefs.edit();
            try {
                ed.remove("Email");
                ed.remove("EmailName");
                ed.apply();
                AppUtils.getDataManager().getPrefs().putBoolean("removeads", false);
                AdManager.adsRemoved = false;
                // Row 14 goes back to showing a price: the cached store price, or "$14.99" if none
                // was ever saved.
                mItems.get(14).value = prefs.getString("removeads", "$14.99");
                // With force set, cleanData only opens a confirmation dialog. The folders and
                // storage are wiped only if the user presses OK there.
                cleanData(true);
                updateUI(false);
            } catch (Throwable err) {
                err.printStackTrace();
            } finally {
                // Runs on the success path even if the cleanup above throws, so Google access is
                // always revoked and signed out once the remote delete succeeded.
                try {
                    revokeAccess();
                    AppUtils.getDataManager().getGoogleClient().signOut();
                } catch (Throwable err1) {
                    err1.printStackTrace();
                }
            }
            });
            }).start();
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getStringRes(R.string.action_cancel), (dialog, which) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Reads the Google account from the sign-in result. On success it saves the email and display
     * name, shows the name, and starts the sync choice. On failure it shows the signed-out layout
     * and a toast.
     */
    private void handleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        task.addOnSuccessListener(account -> {
            new StringBuilder().append("Signed in as ").append(account.getEmail());
            TextView txtEmail = rootView.findViewById(R.id.txt_Email);
            txtEmail.setText(account.getDisplayName());
            SharedPreferences prefs = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("Email", account.getEmail());
            ed.putString("EmailName", account.getDisplayName());
            ed.apply();
            // The callback only marks row 14 with a check mark when the account check succeeds. It
            // does not refresh the adapter itself.
            AppUtils.getDataManager().checkAccount(account.getEmail(), new SuccessCallback() {
                @Override
                public void onSuccess() {
                    mItems.get(14).value = "✔";
                }
            });
            // The sync prompt is opened before the signed-in layout is shown and before the data
            // manager's syncAccount is called. The prompt's buttons then start a SyncTask.
            msgDataInfo();
            updateUI(true);
            AppUtils.getDataManager().syncAccount(account);

        }).addOnFailureListener(error -> {
            updateUI(false);
            Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Offers two sync directions. Both clear the loading flag and start a SyncTask with
     * deleteAccount false, differing only in the force argument passed to doInBackground.
     */
    private void msgDataInfo() {
        AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        alert.setMessage(AppUtils.getStringRes(R.string.msg_sync_info));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getStringRes(R.string.action_sync), (dialog, which) -> {
            dialog.dismiss();
            AppUtils.getDataManager().setLoading(mActivity, false);
            // force false: load the remote copy, wipe local folders and storage, then restore from
            // the remote map.
            new SyncTask(false).executeOnExecutor(AppUtils.SERIAL_EXECUTOR, false);
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getStringRes(R.string.action_delete), (dialog, which) -> {
            dialog.dismiss();
            AppUtils.getDataManager().setLoading(mActivity, false);
            // force true: keep local data, restore from the remote map, then upload.
            new SyncTask(false).executeOnExecutor(AppUtils.SERIAL_EXECUTOR, true);
        });

        alert.show();
    }

    /**
     * When revocation completes, whether it succeeded or not, the view switches back to the
     * signed-out layout. Exceptions thrown while starting the call are printed and swallowed.
     */
    private void revokeAccess() {
        try {
            AppUtils.getDataManager().getGoogleClient().revokeAccess()
                    .addOnCompleteListener((task) -> {
                        updateUI(false);
                    });
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * Confirms, then uploads through SyncTask(true). That task's onPostExecute performs the local
     * sign-out steps.
     */
    private void signOut() {
        AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        alert.setMessage(AppUtils.getStringRes(R.string.msg_sync_upload));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getStringRes(R.string.action_ok), (dialog, which) -> {
            dialog.dismiss();
            // No argument is passed because the deleteAccount branch never reads flag[0].
            new SyncTask(true).executeOnExecutor(AppUtils.SERIAL_EXECUTOR);// upload data, then sign out
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getStringRes(R.string.action_cancel), (dialog, which) -> dialog.dismiss());
        alert.show();
    }

    /**
     * true shows the account info grid and actions and hides the sign-in button. false does the
     * reverse. rootView must already be inflated.
     */
    private void updateUI(boolean isActive) {
        if (isActive) {
            rootView.findViewById(R.id.btn_Sign_In).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_Sign_In).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.GONE);
        }
    }

    /**
     * force true asks for one confirmation and wipes the download and cover folders plus all local
     * storage. force false offers three narrower choices. Every path ends with an
     * InfoLoadTask(true) that replaces the fragment.
     */
    public void cleanData(boolean force) {
        if (force) {
            AlertDialog alert = new AlertDialog.Builder(mActivity).create();
            alert.setMessage(AppUtils.getStringRes(R.string.msg_clean_data));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getStringRes(R.string.action_ok), (dialog, which) -> {
                // The progress dialog cannot be cancelled by the user. It is dismissed only inside
                // the UI-thread block below.
                ProgressDialog progr = ProgressDialog.show(mActivity, null, AppUtils.getStringRes(R.string.msg_loading_progress), false, false);
                Thread prThr = new Thread(() -> {
                    try {
                        File eFile = new File(AppUtils.storePath);
                        if (eFile.exists()) {
                            FileUtils.cleanDirectory(eFile);
                        }
                        File cFile = new File(AppUtils.coverPath);
                        if (cFile.exists()) {
                            FileUtils.cleanDirectory(cFile);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        // Placed in finally so storage is cleared, the dialog closed and the
                        // screen reloaded even when a folder wipe throws.
                        mActivity.runOnUiThread(() -> {
                            AppUtils.getDataManager().getStorage(mActivity).clear();
                            progr.dismiss();
                            new InfoLoadTask(true).executeOnExecutor(AppUtils.COMMON_EXECUTOR);
                        });
                    }
                });
                prThr.start();
            });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getStringRes(R.string.action_cancel), (dialog, which) -> dialog.dismiss());
            alert.show();
        } else {
            // The order of these labels decides which case index below each label triggers.
            CharSequence[] items = {AppUtils.getStringRes(R.string.action_clean_dwn), AppUtils.getStringRes(R.string.action_clean_all), AppUtils.getStringRes(R.string.action_clean_db)};

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppUtils.getStringRes(R.string.title_clean_data));

            builder.setItems(items, (dialog, index) -> {
                // The dialog is shown before the switch, so every case, including default, must
                // dismiss it.
                ProgressDialog progr = ProgressDialog.show(mActivity, null, AppUtils.getStringRes(R.string.msg_loading_progress), false, false);
                switch (index) {
                    // Index 0 wipes both folders and then clears all local storage, not just the
                    // download list.
                    case 0: {
                        Thread tr = new Thread(() -> {
                            try {
                                File eFile = new File(AppUtils.storePath);
                                if (eFile.exists()) {
                                    FileUtils.cleanDirectory(eFile);
                                }
                                File cFile = new File(AppUtils.coverPath);
                                if (cFile.exists()) {
                                    FileUtils.cleanDirectory(cFile);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppUtils.getDataManager().getStorage(mActivity).clear();
                                    AppUtils.getDataManager().setLoading(getContext(), true);
                                    progr.dismiss();
                                    new InfoLoadTask(true).executeOnExecutor(AppUtils.COMMON_EXECUTOR);
                                });
                            }
                        });
                        tr.start();
                        break;
                    }
                    // Index 1 resets the download state of each listed item, wipes both folders,
                    // and empties only the DOWNLOAD list.
                    case 1: {
                        Thread tr = new Thread(() -> {
                            try {
                                // For each downloaded item, the episode progress, byte counts and
                                // chunks are reset before the files are removed. This way the
                                // saved models no longer point at deleted files.
                                ArrayList<String> downloadLst = AppUtils.getDataManager().getStorage(mActivity).getList("DOWNLOAD");
                                for (String animeLink : downloadLst) {
                                    // Runs before the model is edited, for each link even when the
                                    // repository has no model for it.
                                    AppUtils.getDataManager().resetDownload(animeLink);
                                    AnimeModel modDwn = AnimeRepository.get(animeLink);
                                    if (modDwn != null) {
                                        modDwn.downloaded = false;
                                        for (int x = 0; x < modDwn.episodes.size(); x++) {
                                            AnimeModel.EpisodeModel ep = modDwn.episodes.get(x);
                                            ep.downloadState = 0;
                                            ep.downloadedBytes = 0;
                                            ep.chunks.clear();
                                        }
                                        modDwn.storageSize = "";
                                        AnimeRepository.save(modDwn);
                                    }
                                }
                                File eFile = new File(AppUtils.storePath);
                                if (eFile.exists()) {
                                    FileUtils.cleanDirectory(eFile);
                                }
                                File cFile = new File(AppUtils.coverPath);
                                if (cFile.exists()) {
                                    FileUtils.cleanDirectory(cFile);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // DOWNLOAD is emptied in finally, so it is cleared even if a
                                    // reset or a folder wipe failed partway.
                                    AppUtils.getDataManager().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    AppUtils.getDataManager().setLoading(getContext(), true);
                                    progr.dismiss();
                                    new InfoLoadTask(true).executeOnExecutor(AppUtils.COMMON_EXECUTOR);
                                });
                            }
                        });
                        tr.start();
                        break;
                    }
                    // Index 2 does no file work. The thread only posts back to the UI thread to
                    // empty FAVORITES and reload.
                    case 2: {
                        Thread tr = new Thread(() -> mActivity.runOnUiThread(() -> {
                            AppUtils.getDataManager().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());
                            AppUtils.getDataManager().setLoading(getContext(), true);
                            progr.dismiss();
                            new InfoLoadTask(true).executeOnExecutor(AppUtils.COMMON_EXECUTOR);
                        }));
                        tr.start();
                        break;
                    }
                    // setItems only gives indices 0 to 2 for three items, so this branch just
                    // closes both dialogs.
                    default:
                        progr.dismiss();
                        dialog.dismiss();
                        break;
                }
            });

            builder.setNegativeButton(AppUtils.getStringRes(R.string.action_close), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in request is handled. Any error while reading the result is printed and
        // dropped.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable err) {
                err.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity act) {
        // The next line casts the activity to Main and reports section 6. Any other host type
        // throws ClassCastException here.
        super.onAttach(act);
        ((Main) act).onSectionAttached(6);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires the account buttons, builds the fixed setting rows, and
        // starts an InfoLoadTask to fill in the download size and sync info.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        mActivity = getActivity() == null ? AppUtils.getDataManager().getCurrentActivity() : getActivity();
        rootView.findViewById(R.id.btn_Sign_In).setOnClickListener(v -> signIn());
        rootView.findViewById(R.id.btn_Sign_Out).setOnClickListener(v -> signOut());
        rootView.findViewById(R.id.btn_Remove_Acc).setOnClickListener(v -> deleteAcc());
        txtFavorites = (TextView) rootView.findViewById(R.id.txt_Favorites);
        txtFollow = (TextView) rootView.findViewById(R.id.txt_Follow);
        txtDownload = (TextView) rootView.findViewById(R.id.txt_Downloads);
        txtRecent = (TextView) rootView.findViewById(R.id.txt_Recent);
        txtSyncDate = (TextView) rootView.findViewById(R.id.txt_Sync_Date);
        btnSync = (ImageButton) rootView.findViewById(R.id.btn_SyncData);
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            // The sync button runs a forced sync: local data is kept, restored from the remote map
            // and uploaded.
            new SyncTask(false).executeOnExecutor(AppUtils.SERIAL_EXECUTOR, true);
        });
        SharedPreferences nPref = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
        // Starts from the price cached by an earlier run, or "$14.99" if none was saved.
        String price = nPref.getString("removeads", "$14.99");
        // Creates the shared app data only on first use. Later views reuse it.
        if (AppUtils.appData == null) {
            AppUtils.appData = AppUtils2.create(mActivity);
        }
        //RemoveAds option
        if (!AdManager.adsRemoved && AppUtils.getDataManager().skuDetails != null) {
            // Only the "removeads" SKU matters. Its store price replaces both the cached
            // preference and the local value, so row 14 shows the live price, for example "€9.99"
            // instead of "$14.99".
            for (SkuDetails skuData : AppUtils.getDataManager().skuDetails) {
                String lSku = skuData.getSku();
                String lPrice = skuData.getPrice();
                if (lSku.equals("removeads")) {
                    SharedPreferences.Editor mPrefsEditor = nPref.edit();
                    mPrefsEditor.putString("removeads", lPrice);
                    mPrefsEditor.apply();
                    price = lPrice;
                }
            }
        }

        listSetting = (RecyclerView) rootView.findViewById(R.id.list_Setting);
        SharedPreferences tPref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String anime_source = tPref.getString("ANIME-SOURCE", "");
        // The two trailing spaces are kept in the value shown on the source row. An unset source
        // gives just those two spaces.
        String title = anime_source.toUpperCase() + "  ";


        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));

        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getStringRes(R.string.action_source), title));

        // Icon 0 with empty text acts as a section gap between groups of rows.
        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getStringRes(R.string.action_refresh_data), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getStringRes(R.string.action_clean), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getStringRes(R.string.action_change_theme), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getStringRes(R.string.title_config_detail), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getStringRes(R.string.action_exit_app), ""));

        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getStringRes(R.string.title_downloads), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getStringRes(R.string.title_reminders), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getStringRes(R.string.msg_clean_up), ""));
        // Shows how many entries the BLOCK list holds when the view is built. It is not updated
        // later in this class.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getStringRes(R.string.title_blocks), (AppUtils.getDataManager().getStorage(mActivity).getList("BLOCK").size()  + "")));//Blocked Item
        mItems.add(new SettingItem(0, "", ""));

        // This becomes index 14, the row that deleteAcc, handleSignInResult, onResume and SyncTask
        // rewrite.
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getStringRes(R.string.action_remove_ads), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getStringRes(R.string.action_remove_ads), price));
        }

        mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getStringRes(R.string.action_feedback_send), ""));
        mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getStringRes(R.string.action_share), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getStringRes(R.string.title_log), ""));
        mItems.add(new SettingItem(R.drawable.ic_instagram, AppUtils.getStringRes(R.string.setting_about), ""));

        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getStringRes(R.string.action_rate), ""));
        mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getStringRes(R.string.action_privacy), ""));
        mItems.add(new SettingItem(R.drawable.ver, AppUtils.getStringRes(R.string.action_version), "3.1.2"));


        // The adapter receives the fragment as well as the activity, so row actions can call back
        // into public methods such as cleanData, refreshData and removeAds.
        mSettingAdapter = new SettingAdapter(SettingFragment.this, mActivity, R.layout.list_item_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Runs after the adapter is attached, so onPostExecute can write rows 9 and 10 and call
        // notifyDataSetChanged.
        new InfoLoadTask(false).executeOnExecutor(AppUtils.COMMON_EXECUTOR);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches a purchase finished while the screen was paused. Only row 14 is updated, and
        // only when it does not already show the check mark.
        if (AdManager.adsRemoved && !mItems.get(14).value.equalsIgnoreCase("✔")) {
            mItems.get(14).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
        // An empty stored email means signed out. When signed in, the raw email is shown, whereas
        // a fresh sign-in shows the display name.
        if (prefs.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            TextView txtEmail = rootView.findViewById(R.id.txt_Email);
            txtEmail.setText(prefs.getString("Email", ""));
            updateUI(true);
        }
    }



    /**
     * Computes the download folder size and sync info off the UI thread behind a spinner. Then it
     * either refreshes the list or, with reloadScreen, swaps in a new SettingFragment.
     */
    private class InfoLoadTask extends AsyncTask<Void, Void, String[]> {
        boolean reloadScreen = false;
        ProgressDialog progressDialog;

        public InfoLoadTask(boolean rScreen) {
            reloadScreen = rScreen;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            // If anything below throws, the unfilled slots stay null and are still written into
            // rows 9 and 10.
            String[] retArr = new String[2];
            try {
                String bPath = AppUtils.getBaseDir(mActivity, false);
                String mStr = AppUtils.getDataManager().getDownloadPath(bPath, AppUtils.getStringRes(R.string.app_name));
                File mFile = new File(mStr);
                long length = 0;
                if (mFile.exists()) {
                    length = FileUtils.sizeOfDirectory(mFile);
                }
                // Uses whole units by integer division. For example, 1,536,000 bytes is 1,536,000
                // / 1,048,576 = 1, giving "1 MB". An absent folder counts as 0 and gives "0
                // bytes".
                retArr[0] = FileUtils.byteCountToDisplaySize(length);
                String sexpire = AppUtils.getDataManager().getSyncInfo(bPath);
                // A null from getSyncInfo becomes the fixed text "Not Available!".
                retArr[1] = (sexpire != null) ? sexpire : "Not Available!";
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return retArr;
        }

        @Override
        protected void onPreExecute() {
            SettingFragment.this.isLoaded = false;
            SharedPreferences prefs = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
            // The counters are filled only when an email is stored, since the info grid is hidden
            // otherwise.
            if (!prefs.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppUtils.getDataManager().getStorage(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText("[" + AppUtils.getDataManager().getSyncDate(mActivity) + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppUtils.getStringRes(R.string.title_loading_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String[] str) {
            try {
                SettingFragment.this.isLoaded = true;
                // Index 9 gets the formatted size as its value. Index 10 gets the sync info in its
                // info field.
                SettingFragment.this.mItems.get(9).value = str[0];
                SettingFragment.this.mItems.get(10).info = str[1];
                progressDialog.dismiss();
                // A reload replaces the fragment in the activity's container, which builds the
                // whole list again. Otherwise the current adapter is refreshed.
                if (reloadScreen) {
                    FragmentTransaction fragmentTransaction = SettingFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(com.smaato.sdk.R.id.container, SettingFragment.newInstance());
                    fragmentTransaction.commit();
                } else {
                    SettingFragment.this.mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Syncs local data with the remote copy under a non-cancellable horizontal progress dialog.
     * The constructor flag chooses the sign-out path: restore, upload, then clear the account.
     * Otherwise the Boolean argument chooses between forced upload and remote restore.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        boolean deleteAccount = false;
        ProgressDialog progressDialog;

        public SyncTask(boolean delete) {
            deleteAccount = delete;
        }

        @Override
        protected Boolean doInBackground(Boolean... flag) {
            try {
                //---Clean downloads not in info
                ArrayList<String> downloadLst = AppUtils.getDataManager().getStorage(mActivity).getList("DOWNLOAD");
                // The whole key scan repeats once per download entry, and an empty download list
                // skips the cleanup entirely.
                for (String sourceUrl : downloadLst) {
                    // The full storage map is fetched again on each pass of the outer loop.
                    HashMap<String, AnimeModel> allMap = (HashMap) AppUtils.getDataManager().getStorage(mActivity).getAll();
                    Iterator it = allMap.keySet().iterator();
                    while (it.hasNext()) {
                        String localUrl = (String) it.next();
                        // Only keys with the "MANGA-" prefix are touched. The test strips that
                        // prefix from the storage key before looking it up in the download list.
                        if (localUrl.startsWith("MANGA-") && !downloadLst.contains(localUrl.replaceFirst("MANGA-", ""))) {
                            AnimeModel oInfo = allMap.get(localUrl);
                            // Clearing chunks keeps the episode list and its other fields. Only
                            // the saved part files of each episode are dropped.
                            for (int x = 0; x < oInfo.episodes.size(); x++) {
                                oInfo.episodes.get(x).chunks.clear();
                                AnimeRepository.save(oInfo);
                            }
                        }
                    }
                }
            } catch (Throwable err) {
                err.printStackTrace();
            }
            try {
                SharedPreferences prefs = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
                String cmail = prefs.getString("Email", "");
                if (deleteAccount) {
                    // Restores from the remote map and then uploads local data. Only a failed
                    // upload returns false; a null remote map is passed straight on.
                    NotificationScheduler3.getInstance().restoreBackup(AppUtils.getSyncMap("AnimeItalian", cmail), this);
                    reportProgress(80);
                    boolean success = AppUtils.uploadData("AnimeItalian", cmail);//upload data
                    if (!success) return false;
                } else {
                    // Read only on this branch, so a caller taking it must pass at least one
                    // argument.
                    boolean force = flag[0];
                    // Without force, the remote copy is loaded first. A null map means nothing
                    // was loaded and counts as a failure, with local data left as it was. Only
                    // then are the download and cache folders and local storage wiped.
                    HashMap loadedData = null;
                    if (!force) {
                        loadedData = AppUtils.getSyncMap("AnimeItalian", cmail);
                        if (loadedData == null) return false;
                        File eFile = new File(AppUtils.storePath);
                        if (eFile.exists()) {
                            FileUtils.cleanDirectory(eFile);
                        }
                        File cFile = new File(AppUtils.coverPath);
                        if (cFile.exists()) {
                            FileUtils.cleanDirectory(cFile);
                        }
                        AppUtils.getDataManager().getStorage(mActivity).clear();
                    }

                    // Progress steps are 10, then 80 and upload on the forced branch, or 30 and 90
                    // around the restore otherwise, then 100 on success.
                    reportProgress(10);
                    // With force, local data is kept and uploaded. Without it, the remote map
                    // fetched above is applied.
                    if (force) {
                        NotificationScheduler3.getInstance().restoreBackup(AppUtils.getSyncMap("AnimeItalian", cmail), this);
                        reportProgress(80);
                        boolean success = AppUtils.uploadData("AnimeItalian", cmail);
                        if (!success) return false;
                    } else {
                        reportProgress(30);
                        NotificationScheduler3.getInstance().restoreBackup(loadedData, this);
                        reportProgress(90);
                    }
                }
                reportProgress(100);
            } catch (Throwable err) {
                err.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * publishProgress is protected in AsyncTask, so this public wrapper lets restoreBackup,
         * which receives this task, report progress.
         */
        public void reportProgress(int value) {
            publishProgress(value);
        }

        @Override
        protected void onPreExecute() {
            // Stops the update service before any data changes. A successful non-account sync
            // restarts it in onPostExecute.
            if (AppUtils.getDataManager().isServiceRunning(AnimeUpdateService.class)) {
                AppUtils.getDataManager().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            // Not cancellable, so the user cannot leave the dialog while storage is being wiped or
            // uploaded.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getStringRes(R.string.msg_loading_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A failure returns early. That skips setLoading(false) at the end and leaves the
            // sign-in state untouched.
            if (!success) {
                progressDialog.dismiss();
                AlertDialog alertDg = new AlertDialog.Builder(mActivity).create();
                alertDg.setTitle("Sync Failed");
                alertDg.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDg.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog1, which1) -> dialog1.dismiss());
                alertDg.show();
                return;
            }
            SharedPreferences prefs = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // Sign-out path, mirroring deleteAcc's local steps: clear the stored email, reset
            // remove-ads, ask to wipe data, then revoke and sign out in finally.
            if (deleteAccount) {
                try {
                    ed.remove("Email");
                    ed.remove("EmailName");
                    ed.apply();
                    AppUtils.getDataManager().getPrefs().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    // Row 14 returns to the cached store price, or "$14.99".
                    mItems.get(14).value = prefs.getString("removeads", "$14.99");
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable err) {
                    err.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        revokeAccess();
                        AppUtils.getDataManager().getGoogleClient().signOut();
                    } catch (Throwable err1) {
                        err1.printStackTrace();
                    }
                }
            } else {
                progressDialog.dismiss();
                // Restarts the update service with the current FAVORITES and FOLLOW lists, which
                // the sync may have replaced.
                if (!AppUtils.getDataManager().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        Intent intUpdate = new Intent(SettingFragment.this.getActivity(), AnimeUpdateService.class);
                        intUpdate.putStringArrayListExtra("FAVORITES", AppUtils.getDataManager().getStorage(SettingFragment.this.getActivity()).getList("FAVORITES"));
                        intUpdate.putStringArrayListExtra("FOLLOW", AppUtils.getDataManager().getStorage(SettingFragment.this.getActivity()).getList("FOLLOW"));
                        mActivity.startService(intUpdate);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                // Rebuilds the screen so the counters and rows reflect the synced data.
                new InfoLoadTask(true).executeOnExecutor(AppUtils.COMMON_EXECUTOR);
            }
            // Reached on both success paths. It runs after the sign-out steps or after the reload
            // has started.
            AppUtils.getDataManager().setLoading(getContext(), false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each publish carries one value, 0 to 100, which fits the dialog's max of 100.
            progressDialog.setProgress(values[0]);
        }
    }
}
