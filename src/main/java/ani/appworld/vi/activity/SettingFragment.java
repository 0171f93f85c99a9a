/*
 * Builds the settings screen: a list of setting rows, filled from string resources, purchase state
 * and stored preferences, plus an account panel driven by Google Sign-In. Sign-in, sign-out,
 * account deletion and the sync button all finish by updating the shared row list mItems, the
 * "AnimeVietInfo" preferences and the app data store. SyncTask calls the user-data download and
 * upload helpers behind a horizontal progress dialog. InfoLoadTask writes storage figures into
 * rows 9 and 10. Several paths end with an InfoLoadTask whose refresh flag is on, which replaces
 * this fragment with a new instance so every row is rebuilt.
 */
package ani.appworld.vi.activity;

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

import ani.appworld.AppUtils;
import ani.appworld.AppUtils2;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.vi.adapter.SettingAdapter;
import ani.appworld.vi.common.AnimeUpdateService;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.NotificationScheduler;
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

/**
 * Most work here runs on worker threads or AsyncTasks, but every change to views, mItems and the
 * data store goes back through the UI thread, via runOnUiThread or the AsyncTask callbacks.
 */
public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment.SignIn";

    /**
     * Holds the host activity, taken in onCreateView and falling back to AppUtils' current
     * activity when getActivity() is null; every dialog, preference read and task in this class
     * uses it.
     */
    Activity mActivity;
    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;

    private View rootView;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;
    /**
     * Set to false when an InfoLoadTask starts and to true when its onPostExecute runs; it is not
     * read anywhere in this class.
     */
    Boolean isLoaded = false;

    /**
     * Rows are addressed by position elsewhere: 9 is the metadata size, 10 the download directory
     * and 14 the remove-ads row. Separator rows count as well, so inserting or removing any row
     * before 14 breaks those lookups.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    public SettingFragment() {
    }

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host is cast to Main and told that section 6 is showing, so attaching this fragment
        // to any other activity type throws ClassCastException.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        // Without this fallback, a detached fragment would have no context for the preference
        // reads and dialogs below.
        mActivity = getActivity() == null ? AppUtils.getInstance().getCurrentActivity() : getActivity();

        rootView.findViewById(R.id.signIn).setOnClickListener(view -> signIn());

        rootView.findViewById(R.id.signOut).setOnClickListener(view -> signOut());

        rootView.findViewById(R.id.deleteAcc).setOnClickListener(view -> deleteAcc());

        txtFavorites = rootView.findViewById(R.id.txtFavorite);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtHistory);
        txtSyncDate = rootView.findViewById(R.id.txtLastSync);

        btnSync = rootView.findViewById(R.id.btn_SyncData);
        // The button plays a 500 ms wave animation, then runs a non-removing SyncTask with true.
        // That makes doInBackground take the branch that downloads, restores through
        // NotificationScheduler and then uploads.
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            SyncTask task = new SyncTask(false);
            task.executeOnExecutor(AppUtils.syncExecutor, true);
        });

        SharedPreferences setting = mActivity.getSharedPreferences("AnimeVietInfo", 0);
        // The price shown starts from the value cached by an earlier run, or the "$14.99" default
        // when nothing has been stored yet.
        String iapPrice = setting.getString("removeads", "$14.99");
        boolean ads = AdManager.adsRemoved;
        // Loads the config lazily, only if no earlier screen has set it.
        if (AppUtils.config == null) AppUtils.config = AppUtils2.loadConfig(mActivity);
        // Runs only while ads are still shown and the billing SKU list is loaded. A "removeads"
        // SKU overwrites the cached price and stores it, so the next time the screen opens it
        // shows that price even before billing loads.
        if (!ads && AppUtils.getInstance().skuDetails != null) {
            for (SkuDetails skuDetails : AppUtils.getInstance().skuDetails) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();

                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = setting.edit();
                    editor.putString("removeads", price);
                    editor.apply();

                    iapPrice = price;
                }
            }
        }

        listSetting = rootView.findViewById(R.id.list_setting);

        SharedPreferences rootPref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The stored source name is uppercased and padded with two spaces. With no stored value it
        // becomes just the two spaces.
        String animeSource = rootPref.getString("ANIME-SOURCE", "");
        animeSource = animeSource.toUpperCase() + "  ";
        // The order of these add calls fixes the row indices used later. This first row is index
        // 0, the account row is 1, and each icon-0 separator also takes an index.
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getResString(R.string.account), animeSource));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getResString(R.string.theme), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getResString(R.string.notification), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getResString(R.string.apperance), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getResString(R.string.action), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getResString(R.string.about), ""));
        mItems.add(new SettingItem(0, "", ""));
        // Row 9 starts with a placeholder value that InfoLoadTask later replaces with the measured
        // size of the app's storage folder.
        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getResString(R.string.metadata), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getResString(R.string.download_directory), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getResString(R.string.anti_block_progress), ""));
        // Shows how many entries the data store's "BLOCK" list holds.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getResString(R.string.block_manga_title), "" + AppUtils.getInstance().getDataStore(mActivity).getList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));
        // This is row 14. It shows the marker value when ads are removed, and otherwise the price
        // found above.
        if (ads) {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getResString(R.string.remove_ad), "\u2714"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getResString(R.string.remove_ad), iapPrice));
        }
        mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getResString(R.string.report_dmca), ""));
        mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getResString(R.string.send_request_content), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getResString(R.string.report_bug), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getResString(R.string.instagram_community), ""));
        mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getResString(R.string.support_us_twitter), ""));
        mItems.add(new SettingItem(R.drawable.ver, AppUtils.getResString(R.string.rate), "3.1.2"));

        // The adapter gets the same mItems list that the tasks change, so those changes appear
        // once notifyDataSetChanged is called or the fragment is rebuilt.
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.item_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));

        // Two decorations are stacked: a shadowed divider and a fixed vertical gap of 2.
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), DividerItemDecoration.VERTICAL));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // This first load runs with refresh off, so rows 9 and 10 are updated in place and the
        // fragment is not swapped.
        InfoLoadTask task = new InfoLoadTask(false);
        task.executeOnExecutor(AppUtils.infoExecutor);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A purchase may finish while the screen is hidden. On return, row 14 gets the marker, and
        // the list redraws only if the row did not already show it.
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
        // Signed-in state comes only from the stored "Email" preference, not from the sign-in
        // client; an empty value hides the account panel.
        SharedPreferences settings = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
        String email = settings.getString("Email", "");

        if (email.isEmpty()) updateUI(false);
        else {
            ((TextView) rootView.findViewById(R.id.txt_email)).setText(settings.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Starts the remove-ads purchase flow through AppUtils, using the host activity.
     */
    public void removeAds() {
        AppUtils.getInstance().purchaseRemoveAds(mActivity);
    }

    /**
     * Reloads rows 9 and 10 in place, without rebuilding the fragment.
     */
    public void refreshData() {
        InfoLoadTask task = new InfoLoadTask(false);
        task.executeOnExecutor(AppUtils.infoExecutor);
    }

    private void signIn() {
        // Request code 1 is the only code that onActivityResult acts on.
        startActivityForResult(AppUtils.getInstance().getSignInClient().getSignInIntent(), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored. Any Throwable from handling the sign-in is
        // only logged, so a bad result cannot crash the screen.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void handleSignInResult(Intent data) {
        // The panel is shown only inside the success listener, after the account is stored. A
        // failed sign-in leaves the stored preferences as they were.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        task
                .addOnSuccessListener(
                        account -> {
                            ((TextView) rootView.findViewById(R.id.txt_email)).setText(account.getDisplayName());

                            // The same "Email" key is what onStart, InfoLoadTask and SyncTask read
                            // to decide whether a user is signed in.
                            SharedPreferences preferences = mActivity.getSharedPreferences("AnimeVietInfo", 0);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("Email", account.getEmail());
                            editor.putString("EmailName", account.getDisplayName());
                            editor.apply();

                            // If the purchase check succeeds for this email, row 14 gets the
                            // marker value; the adapter is not notified here.
                            AppUtils.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
                                @Override
                                public void onSuccess() {
                                    mItems.get(14).value = "\u2714";
                                }
                            });

                            // Asks whether to pull the server copy or push the local one before
                            // the panel is shown.
                            msgDataInfo();

                            updateUI(true);

                            // AppUtils is told about the new account only after the local state
                            // and UI are updated.
                            AppUtils.getInstance().onSignedIn(account);
                        })
                .addOnFailureListener(
                        e -> {
                            // On failure the panel stays hidden and a toast asks the user to try
                            // again.
                            updateUI(false);
                            Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                        });
    }

    /**
     * Download runs SyncTask with false: it fetches, wipes local folders and the store, then
     * restores. Backup runs it with true: it fetches, restores, then uploads. Both first clear the
     * data-changed flag.
     */
    private void msgDataInfo() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppUtils.getResString(R.string.signIn_data));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getResString(R.string.download), (di, which) -> {
            di.dismiss();

            AppUtils.getInstance().setDataChanged(mActivity, false);

            (new SyncTask(false)).executeOnExecutor(AppUtils.syncExecutor, false);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getResString(R.string.backup), (di, which) -> {
            di.dismiss();

            AppUtils.getInstance().setDataChanged(mActivity, false);

            (new SyncTask(false)).executeOnExecutor(AppUtils.syncExecutor, true);
        });
        dialog.show();
    }

    /**
     * On OK, SyncTask runs with removeAccount true and no parameters. That is allowed because that
     * branch never reads params.
     */
    private void signOut() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppUtils.getResString(R.string.logout_confirm));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getResString(R.string.ok), (di, which) -> {
            di.dismiss();

            (new SyncTask(true)).executeOnExecutor(AppUtils.syncExecutor);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getResString(R.string.cancel), (di, which) -> {
            di.dismiss();
        });

        dialog.show();
    }

    /**
     * Local account data is removed only after the server reports success. If it fails, a dialog
     * is shown and the preferences and sign-in are left as they were.
     */
    private void deleteAcc() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppUtils.getResString(R.string.delete));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getResString(R.string.ok), (di, which) -> {
            di.dismiss();

            SharedPreferences setting = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);

            // The email is read on the UI thread before the worker starts, and the lambda captures
            // it.
            StringBuilder email = new StringBuilder(setting.getString("Email", ""));

            // The network call runs on a background thread and the result is handled back on the
            // UI thread.
            new Thread(() -> {
            // deleteAccount runs on the worker thread. Its boolean result alone decides which
            // branch runs on the UI thread.
            boolean result = AppUtils.deleteAccount("AnimeViet", email.toString());
            mActivity.runOnUiThread(() -> {
            if (!result) {
                AlertDialog failedDialog = new AlertDialog.Builder(mActivity).create();
                failedDialog.setTitle("Action failed");
                failedDialog.setMessage("Failed to delete account. Please check your connection and try again!");
                failedDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (d, i) -> d.dismiss());
                failedDialog.show();
            } else {
                // Mirrors SyncTask's account-removal teardown: it clears the stored identity,
                // resets the purchase flag, restores the price on row 14 and offers a local wipe.
                try {
                    SharedPreferences.Editor editor = setting.edit();
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();

                    // Clears both the stored flag and the in-memory static flag, so onCreateView
                    // and onResume stop showing the marker.
                    AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;

                    // Row 14 goes back to the cached price, or "$14.99" when none was cached.
                    mItems.get(14).value = setting.getString("removeads", "$14.99");
                    // Only opens a confirmation dialog; local files and the store are wiped only
                    // if the user presses OK.
                    cleanData(true);

                    updateUI(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Runs even if the teardown above throws, so access is always revoked and the
                    // client signed out after a successful deletion.
                    try {
                        revokeAccess();
                        AppUtils.getInstance().getSignInClient().signOut();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            });
            }).start();
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getResString(R.string.cancel), (di, which) -> di.dismiss());

        dialog.show();
    }

    /**
     * When revocation completes, the panel is hidden. Throwables from starting the revocation are
     * only logged.
     */
    private void revokeAccess() {
        try {
            AppUtils.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * true hides the sign-in button and shows the stats grid and account actions; false does the
     * reverse.
     */
    private void updateUI(boolean link) {
        if (link) {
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
     * With continueRun true it asks for confirmation and then wipes everything. With false it
     * offers a three-item menu of narrower clean-ups. Every path that does work ends with an
     * InfoLoadTask that rebuilds the fragment.
     */
    public void cleanData(boolean continueRun) {

        if (continueRun) {
            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
            dialog.setMessage(AppUtils.getResString(R.string.restore_msg1));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getResString(R.string.ok), (di, which) -> {
                // This progress dialog cannot be cancelled and stays until the worker's UI-thread
                // callback dismisses it.
                final ProgressDialog progress = ProgressDialog.show(mActivity, null, AppUtils.getResString(R.string.progress_wait_sec), false, false);
                new Thread(() -> {
                    try {
                        // cleanDirectory empties a folder but keeps the folder itself. The exists
                        // check stops it throwing on a folder that was never created.
                        File file = new File(AppUtils.storePath);
                        if (file.exists()) FileUtils.cleanDirectory(file);

                        file = new File(AppUtils.coverPath);
                        if (file.exists()) FileUtils.cleanDirectory(file);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Because this runs in finally, the store is cleared and the dialog
                        // dismissed even if deleting the files threw.
                        mActivity.runOnUiThread(() -> {

                            AppUtils.getInstance().getDataStore(mActivity).clear();

                            progress.dismiss();
                            InfoLoadTask task = new InfoLoadTask(true);
                            task.executeOnExecutor(AppUtils.infoExecutor);
                        });
                    }
                }).start();
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getResString(R.string.cancel), (di, which) -> {
                di.dismiss();
            });

            dialog.show();
        } else {
            // Menu positions 0, 1 and 2 match the three cases in the switch below.
            CharSequence[] values = new CharSequence[]{
                    AppUtils.getResString(R.string.metadata_msg1), AppUtils.getResString(R.string.metadata_msg2), AppUtils.getResString(R.string.metadata_msg3)};

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppUtils.getResString(R.string.metadata_msg4));
            builder.setItems(values, (di, which) -> {

                final ProgressDialog progress = ProgressDialog.show(mActivity, null, AppUtils.getResString(R.string.progress_wait_sec), false, false);

                switch (which) {
                    // Option 0 wipes both folders and the whole data store, then sets the
                    // data-changed flag so a later sync knows local data differs.
                    case 0:
                        new Thread(() -> {
                            try {
                                File file = new File(AppUtils.storePath);
                                if (file.exists()) FileUtils.cleanDirectory(file);

                                file = new File(AppUtils.coverPath);
                                if (file.exists()) FileUtils.cleanDirectory(file);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {

                                    AppUtils.getInstance().getDataStore(mActivity).clear();

                                    // getContext() is used here, unlike the mActivity used
                                    // elsewhere in this method.
                                    AppUtils.getInstance().setDataChanged(getContext(), true);

                                    progress.dismiss();
                                    InfoLoadTask task = new InfoLoadTask(true);
                                    task.executeOnExecutor(AppUtils.infoExecutor);
                                });
                            }
                        }).start();
                        break;
                    // Option 1 undoes every download listed in the "DOWNLOAD" store list, then
                    // wipes the folders and empties that list.
                    case 1:
                        new Thread(() -> {
                            try {
                                ArrayList<String> titles = AppUtils.getInstance().getDataStore(mActivity).getList("DOWNLOAD");
                                for (String title : titles) {
                                    AppUtils.getInstance().removeDownload(title);

                                    // A title with no stored model only gets removeDownload;
                                    // nothing is reset for it.
                                    AnimeModel animeModel = AnimeRepository.load(title);
                                    if (animeModel != null) {

                                        animeModel.downloaded = false;

                                        for (AnimeModel.EpisodeModel episodeModel : animeModel.episodes) {
                                            // Each episode goes back to state 0, with zero
                                            // downloaded bytes and no chunks, before the model is
                                            // saved again.
                                            episodeModel.downloadState = 0;
                                            episodeModel.downloadedBytes = 0;
                                            episodeModel.chunks.clear();
                                        }

                                        animeModel.storageSize = "";

                                        AnimeRepository.save(animeModel);
                                    }
                                }

                                File file = new File(AppUtils.storePath);
                                if (file.exists()) FileUtils.cleanDirectory(file);

                                file = new File(AppUtils.coverPath);
                                if (file.exists()) FileUtils.cleanDirectory(file);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {

                                    // This sits in finally, so the "DOWNLOAD" list is emptied even
                                    // if the loop stopped part way through.
                                    AppUtils.getInstance().getDataStore(mActivity).putList("DOWNLOAD", new ArrayList<>());

                                    AppUtils.getInstance().setDataChanged(getContext(), true);

                                    progress.dismiss();
                                    InfoLoadTask task = new InfoLoadTask(true);
                                    task.executeOnExecutor(AppUtils.infoExecutor);
                                });
                            }
                        }).start();
                        break;
                    // Option 2 has no background work; the thread only posts back to the UI thread
                    // to empty "FAVORITES".
                    case 2:
                        new Thread(() -> {
                            mActivity.runOnUiThread(() -> {

                                AppUtils.getInstance().getDataStore(mActivity).putList("FAVORITES", new ArrayList<>());

                                AppUtils.getInstance().setDataChanged(getContext(), true);

                                progress.dismiss();
                                InfoLoadTask task = new InfoLoadTask(true);
                                task.executeOnExecutor(AppUtils.infoExecutor);
                            });
                        }).start();
                        break;
                    // Any other index just closes both dialogs.
                    default:
                        progress.dismiss();
                        di.dismiss();
                }
            });
            builder.setNegativeButton(AppUtils.getResString(R.string.dialog_cancel), (di, which) -> {
                di.dismiss();
            });
            builder.show();
        }
    }

    /**
     * Runs in one of three modes. removeAccount does a fetch, restore and upload, then signs out.
     * A true parameter does a fetch, restore and upload. A false parameter does a fetch, a local
     * wipe and a restore. Progress runs from 0 to 100 in the dialog.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {

        ProgressDialog progressDialog;

        /**
         * Chosen at construction and checked before params in doInBackground, so a removing task
         * needs no arguments.
         */
        boolean removeAccount;

        public SyncTask(boolean rmac) {
            removeAccount = rmac;
        }

        @Override
        protected void onPreExecute() {

            // Stops the update service before syncing. The non-removing success path starts it
            // again if it is not running.
            if (AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class))
                AppUtils.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));

            // A horizontal bar with a 0–100 range that cannot be cancelled; onProgressUpdate moves
            // it.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getResString(R.string.progress_wait_sec));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean resul) {

            // The early return means the data-changed flag at the end is not cleared when sync
            // fails.
            if (!resul) {
                progressDialog.dismiss();

                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            } else {
                SharedPreferences setting = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor;
                // Sign-out path: it runs the same local teardown as account deletion, but only
                // after the upload succeeded.
                if (removeAccount) {
                    try {
                        editor = setting.edit();
                        editor.remove("Email");
                        editor.remove("EmailName");

                        editor.apply();
                        AppUtils.getInstance().getSettings().putBoolean("removeads", false);

                        AdManager.adsRemoved = false;

                        // Row 14 goes back to the cached price, with "$14.99" as the fallback.
                        mItems.get(14).value = setting.getString("removeads", "$14.99");

                        // Only asks whether to wipe local data; the wipe itself is optional.
                        cleanData(true);

                        updateUI(false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The dialog is dismissed in finally, so it closes even if the
                            // teardown throws.
                            progressDialog.dismiss();

                            revokeAccess();
                            AppUtils.getInstance().getSignInClient().signOut();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } else {
                    progressDialog.dismiss();

                    // The service gets the current "FAVORITES" and "FOLLOW" lists as extras, read
                    // after the sync has updated the store.
                    if (!AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent intent = new Intent(getActivity(), AnimeUpdateService.class);

                            ArrayList<String> links = AppUtils.getInstance().getDataStore(getActivity()).getList("FAVORITES");
                            intent.putStringArrayListExtra("FAVORITES", links);
                            ArrayList<String> follows = AppUtils.getInstance().getDataStore(getActivity()).getList("FOLLOW");
                            intent.putStringArrayListExtra("FOLLOW", follows);

                            mActivity.startService(intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Refresh on: the fragment is replaced so its counters and rows show the
                    // synced data.
                    InfoLoadTask task = new InfoLoadTask(true);
                    task.executeOnExecutor(AppUtils.infoExecutor);
                }
            }

            // Reached only on success, since the failure branch returns early.
            AppUtils.getInstance().setDataChanged(getContext(), false);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Stays false if either try block below fails in an unexpected way, which makes
            // onPostExecute show the failure dialog.
            boolean resul = false;

            try {
                // Clears episode chunks of "MANGA-" entries whose title is not in the DOWNLOAD
                // list. For example, the key "MANGA-X" qualifies when "X" is not listed. The scan
                // repeats once for each downloaded title, and an empty list skips it entirely.
                ArrayList<String> titleDownloads = AppUtils.getInstance().getDataStore(mActivity).getList("DOWNLOAD");
                for (String title : titleDownloads) {
                    // If the store's map or a value is not of the cast type, the exception is
                    // caught and only logged, and the sync continues.
                    HashMap<String, ?> hashFavorites = (HashMap) AppUtils.getInstance().getDataStore(mActivity).getAll();
                    for (String key : hashFavorites.keySet()) {
                        if (key.startsWith("MANGA-") && !titleDownloads.contains(key.replaceFirst("MANGA-", ""))) {
                            AnimeModel anime = (AnimeModel) hashFavorites.get(key);

                            for (int i = 0; i < anime.episodes.size(); i++) {
                                anime.episodes.get(i).chunks.clear();
                                AnimeRepository.save(anime);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                SharedPreferences setting = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
                String email = setting.getString("Email", "");

                HashMap bigMap;
                // The removeAccount check comes first, so params is never indexed for a sign-out
                // task.
                if (removeAccount) {
                    bigMap = AppUtils.downloadUserData("AnimeViet", email);
                    NotificationScheduler.getInstance().restore(bigMap, this);

                    publishProgress(80);

                    // A failed upload returns false, so the account is kept and the failure dialog
                    // is shown instead.
                    if (!AppUtils.uploadUserData("AnimeViet", email)) return false;
                } else if (params[0]) {
                    publishProgress(10);

                    bigMap = AppUtils.downloadUserData("AnimeViet", email);
                    NotificationScheduler.getInstance().restore(bigMap, this);

                    publishProgress(80);

                    if (!AppUtils.uploadUserData("AnimeViet", email)) return false;
                } else {
                    // Progress in this branch goes 10, 30, 90, then 100.
                    publishProgress(10);

                    bigMap = AppUtils.downloadUserData("AnimeViet", email);
                    // Null means the fetch failed. This ends the task as a failure before any
                    // local data is cleared.
                    if (bigMap == null) return false;

                    File file = new File(AppUtils.storePath);
                    if (file.exists()) FileUtils.cleanDirectory(file);

                    file = new File(AppUtils.coverPath);
                    if (file.exists()) FileUtils.cleanDirectory(file);

                    // The download path wipes cache, temp and the store only after a successful
                    // fetch.
                    AppUtils.getInstance().getDataStore(mActivity).clear();

                    publishProgress(30);

                    // The restore receives this task, so the restore code can report progress
                    // through reportProgress.
                    NotificationScheduler.getInstance().restore(bigMap, this);

                    publishProgress(90);
                }

                // Every branch that succeeds ends at 100 before reporting success.
                publishProgress(100);

                resul = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return resul;
        }

        /**
         * publishProgress is protected, so this public wrapper lets code that holds the task, such
         * as the restore calls passed this, move the bar.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Only the first value of each update is used.
            progressDialog.setProgress(progress[0]);
        }

    }

    /**
     * While a spinner shows, this measures the size of the app folder and finds the download
     * location. It then either redraws rows 9 and 10 or rebuilds the fragment.
     */
    private class InfoLoadTask extends AsyncTask<Void, Void, String[]> {

        ProgressDialog progressDialog;

        /**
         * true replaces the fragment with a new instance when loading ends; false only notifies
         * the adapter.
         */
        boolean refreshFragment;

        public InfoLoadTask(boolean refresh) {
            refreshFragment = refresh;
        }

        @Override
        protected void onPreExecute() {

            isLoaded = false;

            SharedPreferences preferences = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
            // The counters are filled only when an email is stored. Otherwise they keep their
            // previous text, since the panel is hidden anyway.
            if (!preferences.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppUtils.getInstance().getDataStore(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppUtils.getInstance().getDataStore(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppUtils.getInstance().getDataStore(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppUtils.getInstance().getDataStore(mActivity).getList("RECENT").size()));
                    // The last sync date is shown in square brackets at 10sp.
                    txtSyncDate.setText("[" + AppUtils.getInstance().getLastSyncDate(mActivity) + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppUtils.getResString(R.string.loading_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String[] result) {

            try {
                isLoaded = true;

                // If doInBackground failed, these entries are null and the rows get null texts;
                // the catch below only guards against a thrown exception.
                mItems.get(9).value = result[0];
                mItems.get(10).info = result[1];

                progressDialog.dismiss();

                if (refreshFragment) {
                    // This needs the fragment to still be attached. If getActivity() is null the
                    // catch below swallows the error, and the spinner has already been dismissed.
                    FragmentTransaction s = getActivity().getSupportFragmentManager().beginTransaction();
                    s.replace(com.smaato.sdk.R.id.container, newInstance());
                    s.commit();
                } else mSettingAdapter.notifyDataSetChanged();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Both entries stay null if any step below throws.
            String[] result = new String[2];
            long s;

            try {
                String path = AppUtils.getStoragePath(mActivity, false);
                String file = AppUtils.getInstance().joinPath(path, AppUtils.getResString(R.string.app_name));
                File dir = new File(file);
                // A missing folder counts as 0 bytes and is shown as "0 bytes".
                s = dir.exists() ? FileUtils.sizeOfDirectory(dir) : 0;
                // byteCountToDisplaySize rounds down to whole units. For example, 1,536,000 bytes
                // is 1.46 MB and is shown as "1 MB".
                result[0] = FileUtils.byteCountToDisplaySize(s);

                String location = AppUtils.getInstance().getDownloadLocation(path);
                // A null location is replaced with fixed text, so row 10 never shows null unless
                // an exception occurs.
                if (location == null) location = "Not Available!";

                result[1] = location;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return result;
        }
    }

}
