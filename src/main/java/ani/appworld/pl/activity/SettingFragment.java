/*
 * Shows the settings screen: a Google sign-in panel with sync statistics, and a list of setting
 * rows whose positions other code depends on. onCreateView builds the rows and starts
 * CacheInfoTask, which fills in the cache size and storage info and then either refreshes the
 * adapter or replaces the fragment with a new instance. Sign-in, sign-out, account deletion and
 * the cleaning options are each confirmed in dialogs. They then run SyncTask, background threads
 * or CacheInfoTask, and they share the "AnimePolishInfo" preferences, the mItems list and the app
 * database. rootView and mActivity are set in onCreateView, so every other method here must run
 * after it.
 */
package ani.appworld.pl.activity;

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
import ani.appworld.pl.adapter.SettingAdapter;
import ani.appworld.pl.common.AnimeUpdateService;
import ani.appworld.AppConfigLoader;
import ani.appworld.module.AnimeModel;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.FavoriteTracker;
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

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment
{
    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Inflated layout, assigned in onCreateView; updateUI, onStart and handleSignInResult look up
     * views through it.
     */
    private View rootView;
    /**
     * Host activity, or AppUtils' main activity when getActivity() was null at onCreateView; every
     * dialog and preferences read in this class uses it.
     */
    Activity mActivity;

    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;

    /**
     * Set to false in CacheInfoTask.onPreExecute and to true in its onPostExecute.
     */
    Boolean isLoaded = false;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;
    /**
     * Rows shown by mSettingAdapter, in the order onCreateView appends them; positions 9, 10 and
     * 14 are written directly by other methods.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * Asks for confirmation, then deletes the remote account for the stored email on a worker
     * thread. On success it clears the local sign-in keys, resets the remove-ads state and signs
     * out; on failure it shows an error dialog.
     */
    private void deleteAcc()
    {
        final AlertDialog dialogAlert = new AlertDialog.Builder(mActivity).create();
        dialogAlert.setMessage(AppUtils.getString(R.string.msg_delete_account));
        dialogAlert.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.msg_delete),
                (di, i) -> {
                    di.dismiss();
                    // If no email is stored, the lookup below falls back to "", and that empty
                    // value is still passed to deleteAccount.
                    SharedPreferences Email = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
                    // deleteAccount runs on its own thread; its result is handled on the UI thread.
                    new Thread(() -> {
                    boolean isOk = AppUtils.deleteAccount("AnimePolish", Email.getString("Email",""));
                    mActivity.runOnUiThread(() -> {
                    if (!isOk) {
                        AlertDialog dialogAlert2 = new AlertDialog.Builder(mActivity).create();
                        dialogAlert2.setTitle("Action failed");
                        dialogAlert2.setMessage("Failed to delete account. Please check your connection and try again!");
                        dialogAlert2.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
                                (di2, i2) -> {
                                    di2.dismiss();
                                });
                        dialogAlert2.show();
                    } else {
                        // Only Email and EmailName are removed; the cached "removeads" price
                        // stays, so row 14 can fall back to it below, or to "$14.99" when nothing
                        // was cached.
                        SharedPreferences.Editor editor = Email.edit();
                        try {
                            editor.remove("Email");
                            editor.remove("EmailName");
                            editor.apply();

                            // The flag is cleared in both the persisted settings and the in-memory
                            // AdManager field, so the current session and later launches agree.
                            AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                            AdManager.adsRemoved = false;
                            // row 14 is the remove-ads entry
                            mItems.get(14).value = Email.getString("removeads", "$14.99");
                            // With true, this only opens a second confirmation dialog; local
                            // caches and the database are wiped only if the user accepts it.
                            cleanData(true);
                            updateUI(false);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            // Runs even when the reset above threw, so the Google session is
                            // always revoked and signed out after a successful remote delete.
                            try {
                                revokeAccess();
                                AppUtils.getInstance().getSignInClient().signOut();
                            } catch (Throwable thr) {
                                thr.printStackTrace();
                            }
                        }
                    }
                    });
                    }).start();
                });

        dialogAlert.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.msg_cancel),
                (di, i) -> di.dismiss());
        dialogAlert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one signIn passes when it starts the sign-in intent; results with
        // any other code are ignored.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
    }

    /**
     * Reads the Google account from the sign-in result. On success it stores the email and display
     * name, asks AppUtils to restore purchases, and offers the upload/download choice. On failure
     * it shows the signed-out panel and a toast.
     */
    private void handleSignInResult(Intent completedTask) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(completedTask);
        task.addOnSuccessListener(account -> {
                ((TextView) rootView.findViewById(R.id.TextFirstName)).setText(account.getDisplayName());
                SharedPreferences Email = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = Email.edit();
                editor.putString("Email", account.getEmail());
                editor.putString("EmailName", account.getDisplayName());
                editor.apply();

                AppUtils.getInstance().restorePurchase(account.getEmail(), new SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        // Only the row value is changed here and the adapter is not notified;
                        // onResume also sets this mark when AdManager.adsRemoved is true.
                        mItems.get(14).value = "✔";
                    }
                });

                // The data choice dialog is shown right after sign-in, before the account is
                // handed to AppUtils.
                msgDataInfo();
                updateUI(true);

                AppUtils.getInstance().onAccountSignedIn(account);
            })
            .addOnFailureListener(exception -> {
                updateUI(false);
                Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
            });
    }


    /**
     * Offers two sync directions right after sign-in. Both clear the sync-required flag first and
     * run SyncTask(false). The positive button passes true, taking the import-then-save branch;
     * the negative button passes false, taking the branch that wipes local data and restores the
     * remote copy.
     */
    private void msgDataInfo()
    {
        final AlertDialog dialogAlert = new AlertDialog.Builder(mActivity).create();
        dialogAlert.setMessage(AppUtils.getString(R.string.app_info));
        dialogAlert.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.upload_data),
                (di, i) ->
                {
                    di.dismiss();
                    AppUtils.getInstance().setSyncRequired(mActivity, false);
                    new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
                });

        dialogAlert.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.download_data),
                (di, i) -> {
                    di.dismiss();
                    AppUtils.getInstance().setSyncRequired(mActivity, false);
                    new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
                });

        dialogAlert.show();
    }

    /**
     * Revokes the app's Google access and shows the signed-out panel when the revoke task
     * completes, whether it succeeded or not. Exceptions thrown while starting it are only
     * printed.
     */
    private void revokeAccess() {
        try {
            AppUtils.getInstance().getSignInClient().revokeAccess()
                      .addOnCompleteListener(task -> {
                      updateUI(false);
              });
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * Signing out is done through SyncTask(true), which syncs first and clears the account only if
     * that sync returns true. No execute arguments are passed because the upload branch never
     * reads args.
     */
    private void signOut()
    {
        final AlertDialog dialogAlert = new AlertDialog.Builder(mActivity).create();
        dialogAlert.setMessage(AppUtils.getString(R.string.sign_out));
        dialogAlert.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.msg_delete),
                (di, i) -> {
                    di.dismiss();
                    new SyncTask(true).executeOnExecutor(AppUtils.syncExecutor);
                });

        dialogAlert.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.msg_cancel),
                (di, i) -> {
                    di.dismiss();
                });
        dialogAlert.show();
    }

    /**
     * true shows the user panel and logout text and hides the sign-in button; false does the
     * reverse.
     */
    private void updateUI(boolean view) {
        if (view) {  // signed in
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.user_panel).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.TextUserLogout).setVisibility(View.VISIBLE);
        } else { //signed out
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.user_panel).setVisibility(View.GONE);
            rootView.findViewById(R.id.TextUserLogout).setVisibility(View.GONE);
        }
    }

    /**
     * Wipes local data. With all=true it asks once, then empties the store and cover directories
     * and clears the whole database. With all=false it offers cache, downloads or favorites
     * separately. Each path ends by dismissing the wait dialog and running CacheInfoTask(true),
     * which replaces this fragment with a fresh instance.
     */
    public void cleanData(boolean all)
    {
        if (all)
        {
            final AlertDialog dialogAlert = new AlertDialog.Builder(mActivity).create();
            dialogAlert.setMessage(AppUtils.getString(R.string.cache_clean));
            dialogAlert.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.msg_delete),
                    (di, i) ->
                    {
                        final ProgressDialog waitDialog = ProgressDialog.show(mActivity, null,
                                AppUtils.getString(R.string.please_wait), false, false);
                        // File deletion runs off the UI thread; the database clear and the dialog
                        // dismissal are posted back to the UI thread.
                        new Thread(() -> {
                            try {
                                File file = new File(AppUtils.storePath);
                                if (file.exists()) {
                                    // cleanDirectory deletes the contents but keeps the directory
                                    // itself, and the exists checks skip paths that were never
                                    // created.
                                    FileUtils.cleanDirectory(new File(AppUtils.storePath));
                                }
                                file = new File(AppUtils.coverPath);
                                if (file.exists())
                                {
                                    FileUtils.cleanDirectory(new File(AppUtils.coverPath));
                                }
                            } catch (Throwable thr) {
                                thr.printStackTrace();
                            } finally {
                                (mActivity).runOnUiThread(() -> {
                                    AppUtils.getInstance().getDatabase(mActivity).clear();
                                    waitDialog.dismiss();
                                    new CacheInfoTask(true).executeOnExecutor(AppUtils.taskExecutor);
                                });
                            }
                        }).start();
                    });

            dialogAlert.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.msg_cancel),
                    (di, i) -> di.dismiss());
            dialogAlert.show();
        } else {
            // The array order sets the which values handled below: 0 clears cache files and the
            // database, 1 clears downloads, and 2 empties the favorites list.
            CharSequence[] mang = new CharSequence[] { AppUtils.getString(R.string.delete_cache), AppUtils.getString(R.string.delete_downloads),
                                AppUtils.getString(R.string.delete_favorites)};

            AlertDialog.Builder alerDialog = new AlertDialog.Builder(mActivity);
            alerDialog.setTitle(AppUtils.getString(R.string.clean_option));

            alerDialog.setItems(mang, (dialog, which) -> {
                // The wait dialog is shown before the switch, so every case, including default,
                // must dismiss it.
                final ProgressDialog waitDialog = ProgressDialog.show(mActivity, null,
                        AppUtils.getString(R.string.please_wait), false, false);
                switch (which)
                {
                    case 0:
                        new Thread(() -> {
                            try
                            {
                                File file = new File(AppUtils.storePath);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(new File(AppUtils.storePath));
                                }
                                file = new File(AppUtils.coverPath);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(new File(AppUtils.coverPath));
                                }

                            } catch (Throwable thr) {
                                thr.printStackTrace();
                            } finally {
                                (mActivity).runOnUiThread(() -> {
                                    // Unlike the all=true path, each option here marks the data as
                                    // needing sync, because it changes local lists that may differ
                                    // from the remote copy.
                                    AppUtils.getInstance().getDatabase(mActivity).clear();
                                    AppUtils.getInstance().setSyncRequired(getContext(), true);
                                    waitDialog.dismiss();
                                    new CacheInfoTask(true).executeOnExecutor(AppUtils.taskExecutor);
                                });
                            }
                        }).start();
                        break;
                    case 1:
                        new Thread(() -> {
                            try {
                                // Each downloaded id is removed through AppUtils and its model is
                                // reset: not downloaded, every episode back to state 0 with no
                                // bytes or chunks, and an empty storage size. Then it is saved, so
                                // the stored models match the emptied DOWNLOAD list set
                                // afterwards.
                                ArrayList<String> listDown = AppUtils.getInstance().getDatabase(mActivity).getList("DOWNLOAD");
                                for (String str : listDown)
                                {
                                    AppUtils.getInstance().removeDownload(str);
                                    // Ids with no stored model are skipped after removeDownload,
                                    // so the loop continues over the rest.
                                    AnimeModel animm = AnimeRepository.find(str);
                                    if (animm != null) {
                                        animm.downloaded = false;
                                        for (AnimeModel.EpisodeModel ep : animm.episodes) {
                                            ep.downloadState = 0;
                                            ep.downloadedBytes = 0;
                                            ep.chunks.clear();
                                        }
                                        animm.storageSize = "";
                                        AnimeRepository.save(animm);
                                    }
                                }

                                File file = new File(AppUtils.storePath);
                                if (file.exists())
                                    FileUtils.cleanDirectory(new File(AppUtils.storePath));

                                file = new File(AppUtils.coverPath);
                                if (file.exists())
                                    FileUtils.cleanDirectory(new File(AppUtils.coverPath));

                            } catch (Throwable thr) {
                                thr.printStackTrace();
                            } finally {
                                (mActivity).runOnUiThread(() -> {
                                    // The DOWNLOAD list is replaced with an empty list in the
                                    // finally block, so it is emptied even if resetting a model or
                                    // deleting files threw partway through.
                                    AppUtils.getInstance().getDatabase(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    AppUtils.getInstance().setSyncRequired(getContext(), true);
                                    waitDialog.dismiss();
                                    new CacheInfoTask(true).executeOnExecutor(AppUtils.taskExecutor);
                                });
                            }
                        }).start();
                        break;
                    case 2:
                        // This thread does no work of its own; it only posts the favorites reset
                        // to the UI thread.
                        new Thread(() -> (mActivity).runOnUiThread(() -> {
                            AppUtils.getInstance().getDatabase(mActivity).putList("FAVORITES", new ArrayList<>());
                            AppUtils.getInstance().setSyncRequired(getContext(), true);
                            waitDialog.dismiss();
                            new CacheInfoTask(true).executeOnExecutor(AppUtils.taskExecutor);
                        })).start();
                        break;
                    default:
                        waitDialog.dismiss();
                        dialog.dismiss();
                        break;
                }
            });

            alerDialog.setNegativeButton(AppUtils.getString(R.string.action_cancel), (dialog, which) -> dialog.dismiss());
            alerDialog.show();
        }
    }

    /**
     * Starts the Google sign-in screen with request code 1; its result comes back through
     * onActivityResult and handleSignInResult.
     */
    private void signIn(){
        Intent signInIntent = AppUtils.getInstance().getSignInClient().getSignInIntent();
        safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(this, signInIntent, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Builds the screen: it wires the sign-in, sign-out, delete and sync buttons, works out
        // the remove-ads price, appends the setting rows, attaches the adapter and starts
        // CacheInfoTask(false) to fill in storage values.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        mActivity = getActivity() == null ? AppUtils.getInstance().getMainActivity() : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> {
            signIn();
        });

        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> signOut());
        rootView.findViewById(R.id.deleteAcc).setOnClickListener(v -> deleteAcc());

        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

        btnSync = rootView.findViewById(R.id.btnSync);
        btnSync.setOnClickListener(v -> {
            // The sync button plays a 500 ms wave animation and runs the same import-then-save
            // sync as the positive choice in msgDataInfo.
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
        });

        SharedPreferences Email = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
        // The displayed price starts from the cached "removeads" preference, or "$14.99" if none
        // is cached. When ads are not removed and sku details are loaded, the price of the
        // "removeads" sku replaces it and is cached for later screens and for the delete and
        // sign-out resets.
        String removeAds = Email.getString("removeads", "$14.99");
        if (AppUtils.appConfig == null)
            AppUtils.appConfig = AppConfigLoader.load(mActivity);
        if (!AdManager.adsRemoved) {
            if (AppUtils.getInstance().skuDetails != null)
            {
                for (SkuDetails skuDetails : AppUtils.getInstance().skuDetails)
                {
                    String sku = skuDetails.getSku();
                    String price = skuDetails.getPrice();
                    if (sku.equals("removeads")) {
                        SharedPreferences.Editor editor = Email.edit();
                        editor.putString("removeads", price);
                        editor.apply();
                        removeAds = price;
                    }
                }
            }
        }

        listSetting = rootView.findViewById(R.id.listSetting);
        SharedPreferences sPref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The stored source name is uppercased and padded with two spaces; for example, "abc"
        // becomes "ABC  ", and a missing value becomes just the two spaces.
        String s_ht = sPref.getString("ANIME-SOURCE", "").toUpperCase()+"  ";

        // Rows get positions 0 to 23 in this order, with icon 0 and empty text at 2, 8, 13 and 19.
        // Row 9 is the cache size, row 10 receives storage info, and row 14 is remove-ads, so
        // CacheInfoTask, onResume, deleteAcc and SyncTask break if rows are inserted before them.
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getString(R.string.settings_servers), s_ht));

        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getString(R.string.settings_last_searchs_1), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getString(R.string.settings_last_saveds), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getString(R.string.settings_updates_available), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getString(R.string.settings_follow), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getString(R.string.settings_favorites), ""));
        mItems.add(new SettingItem(0, "", ""));

        // The "...KB" placeholder stays until CacheInfoTask.onPostExecute puts the measured size
        // into this row.
        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getString(R.string.settings_clean_cache), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getString(R.string.settings_clean_db), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getString(R.string.settings_save_cache), ""));
        // Shows how many entries the BLOCK list holds when the view is created.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getString(R.string.settings_restrict_total) , ""+AppUtils.getInstance().getDatabase(mActivity).getList("BLOCK").size()));

        mItems.add(new SettingItem(0, "", ""));
        // When ads are already removed, the row shows a check mark instead of a price; onResume
        // uses the same mark to decide whether to refresh.
        if (AdManager.adsRemoved)
        mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.settings_buy_option), "✔"));
        else mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.settings_buy_option), removeAds));
        mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getString(R.string.settings_change_theme), ""));
        mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getString(R.string.settings_change_lang), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getString(R.string.settings_access), ""));
        mItems.add(new SettingItem(R.drawable.ic_instagram, AppUtils.getString(R.string.settings_notification), ""));

        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getString(R.string.settings_app_share), ""));
        mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getString(R.string.settings_app_rate), ""));
        mItems.add(new SettingItem(R.drawable.ver, AppUtils.getString(R.string.settings_set_version), "3.1.2"));

        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.item_main_settings, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        // Two decorators are stacked: a shadow spacing decorator with 1 and a plain vertical
        // spacing decorator with 2.
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Runs without reload, so it only updates rows 9 and 10 and notifies the adapter instead
        // of replacing the fragment.
        new CacheInfoTask(false).executeOnExecutor(AppUtils.taskExecutor);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences Email = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
        String eml = Email.getString("Email", "");
        if (!eml.isEmpty())
        {
            ((TextView) rootView.findViewById(R.id.TextFirstName)).setText(Email.getString("Email", ""));
            updateUI(true);
        } else {
            updateUI(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AdManager.adsRemoved) {
            if (!mItems.get(14).value.equalsIgnoreCase("✔"))
            {
                mItems.get(14).value = "✔";
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    public static SettingFragment newInstance()
    {
        return new SettingFragment();
    }

    /**
     * Syncs account data on AppUtils.syncExecutor with a horizontal progress dialog. The
     * constructor flag selects the sign-out flow; otherwise the first execute argument picks
     * between import-then-save and a full local wipe plus restore. doInBackground returns false on
     * any failure, and onPostExecute then shows an error instead of applying the result.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean>
    {
        public SyncTask(boolean val)
        {
            this.upload = val;
        }

        /**
         * true is the sign-out flow: on success onPostExecute clears the account, and args are
         * never read.
         */
        boolean upload;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            // The update service is stopped before syncing; the non-upload success path restarts
            // it with the new FAVORITES and FOLLOW lists.
            if (AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class))
                AppUtils.getInstance().getMainActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getString(R.string.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * publishProgress is protected, so this gives code outside the task that holds a reference
         * to it a way to move the progress bar.
         */
        public void reportProgress(int p) {
            publishProgress(p);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected Boolean doInBackground(Boolean... args)
        {
            try
            {
                // For each entry in DOWNLOAD, this walks every database key starting with
                // "MANGA-". Models whose id, with that prefix removed, is not in DOWNLOAD have
                // their episode chunks cleared and are saved again. Errors here are printed and
                // the sync continues.
                ArrayList<String> ls = AppUtils.getInstance().getDatabase(mActivity).getList("DOWNLOAD");
                for (String inf : ls) {
                    HashMap<String, ?> map = (HashMap<String, ?>) AppUtils.getInstance().getDatabase(mActivity).getAll();
                    for (String key : map.keySet()) {
                        if (key.startsWith("MANGA-"))
                            if (!ls.contains(key.replaceFirst("MANGA-", ""))) {
                                AnimeModel anm = (AnimeModel) map.get(key);
                                for (int i = 0; i < anm.episodes.size(); ++i) {
                                    anm.episodes.get(i).chunks.clear();
                                    AnimeRepository.save(anm);
                                }
                            }
                    }
                }
            } catch (Throwable thr) {
                thr.printStackTrace();
            }

            try
            {
                final SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
                String Email = sharedPref.getString("Email", "");

                // The upload flag and a true argument run the same steps: import the loaded remote
                // data, report 80, then save; a failed save returns false.
                if (upload) {
                    FavoriteTracker.getInstance().importData(AppUtils.loadSyncData("AnimePolish", Email), this);
                    publishProgress(80);
                    boolean isOk = AppUtils.saveSyncData("AnimePolish", Email);
                    if (!isOk)
                        return false;
                } else {
                    boolean download = args[0];
                    // Progress reaches 10 first. The import-then-save branch then reports 80; the
                    // restore branch reports 30 after wiping and 90 after importing. Both finish
                    // at 100.
                    publishProgress(10);

                    if (download)
                    {
                        FavoriteTracker.getInstance().importData(AppUtils.loadSyncData("AnimePolish", Email), this);
                        publishProgress(80);
                        boolean isOk = AppUtils.saveSyncData("AnimePolish", Email);
                        if (!isOk)
                            return false;

                    } else {
                        HashMap<String, Object> jsonData = AppUtils.loadSyncData("AnimePolish", Email);

                        // A null from loadSyncData aborts the restore before local data is
                        // cleared.
                        if (jsonData == null)
                            return false;

                        // download=false is the restore choice: local caches and the whole
                        // database are wiped once the remote data has arrived, so only remote
                        // data remains after import.
                        File file = new File(AppUtils.storePath);
                        if (file.exists())
                            FileUtils.cleanDirectory(new File(AppUtils.storePath));

                        file = new File(AppUtils.coverPath);
                        if (file.exists())
                            FileUtils.cleanDirectory(new File(AppUtils.coverPath));
                        // The whole database is cleared here, not only the lists that importData
                        // refills.
                        AppUtils.getInstance().getDatabase(mActivity).clear();
                        publishProgress(30);
                        FavoriteTracker.getInstance().importData(jsonData, this);
                        publishProgress(90);
                    }
                }

                publishProgress(100);
            } catch (Throwable thr) {
                thr.printStackTrace();
                // Any exception, including one from wiping the cache folders, makes the task
                // report failure and show the error dialog.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            if (!success)
            {
                progressDialog.dismiss();
                AlertDialog dialogAlert = new AlertDialog.Builder(mActivity).create();
                dialogAlert.setTitle("Sync Failed");
                dialogAlert.setMessage("Can't synchronize data. Please check your connection and try again!");
                dialogAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
                        (dialog, which) -> {
                            dialog.dismiss();
                        });
                dialogAlert.show();
                return;
            } else {
                SharedPreferences Email = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = Email.edit();
                if (upload) {
                    try {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();

                        AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                        AdManager.adsRemoved = false;
                        // Row 14 goes back to the cached price because the remove-ads purchase no
                        // longer applies once the account is cleared.
                        mItems.get(14).value = Email.getString("removeads", "$14.99");
                        cleanData(true);
                        updateUI(false);
                    } catch (Throwable thr) {
                        thr.printStackTrace();
                    } finally {
                        try
                        {
                            // The dismissal sits in finally, so the progress dialog closes even if
                            // resetting the account state threw.
                            progressDialog.dismiss();
                            revokeAccess();
                            AppUtils.getInstance().getSignInClient().signOut();
                        }catch (Throwable thr) {
                            thr.printStackTrace();
                        }
                    }
                } else {
                    progressDialog.dismiss();
                    // The service gets the current FAVORITES and FOLLOW lists as extras, read
                    // after the sync has changed them.
                    if (!AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try
                        {
                            Intent intentBd = new Intent(getActivity(), AnimeUpdateService.class);
                            intentBd.putStringArrayListExtra("FAVORITES", AppUtils.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
                            intentBd.putStringArrayListExtra("FOLLOW", AppUtils.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
                            mActivity.startService(intentBd);
                        } catch (Throwable thr) {
                            thr.printStackTrace();
                        }
                    }
                    // reload=true replaces this fragment, so the new instance rebuilds all rows
                    // from the synced data.
                    new CacheInfoTask(true).executeOnExecutor(AppUtils.taskExecutor);
                }
            }

            // Reached only on success, because the failure branch returns before it.
            AppUtils.getInstance().setSyncRequired(getContext(), false);
        }
    }

    /**
     * Measures the app's storage folder off the UI thread and writes the results into rows 9 and
     * 10. With reload=false it refreshes the adapter. With reload=true it replaces this fragment
     * with a new SettingFragment, so every row and counter is rebuilt.
     */
    private class CacheInfoTask extends AsyncTask<Void, Void, String[]>
    {
        boolean reload;
        ProgressDialog progressDialog;
        public CacheInfoTask(boolean val)
        {
            this.reload = val;
        }

        @Override
        protected void onPreExecute()
        {
            // The account counters and last sync date are filled on the UI thread before the
            // background work, and only when an email is stored; signed-out users keep whatever
            // the layout shows.
            isLoaded = false;
            final SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
            String Email = sharedPref.getString("Email", "");
            if (!Email.isEmpty())
            {
                try {
                    String sFavorites = String.valueOf(AppUtils.getInstance().getDatabase(mActivity).getList("FAVORITES").size());
                    String sFollow = String.valueOf(AppUtils.getInstance().getDatabase(mActivity).getList("FOLLOW").size());

                    String sDownload = String.valueOf(AppUtils.getInstance().getDatabase(mActivity).getList("DOWNLOAD").size());
                    String sRecent = String.valueOf(AppUtils.getInstance().getDatabase(mActivity).getList("RECENT").size());
                    txtFavorites.setText(sFavorites);
                    txtFollow.setText(sFollow);
                    txtDownload.setText(sDownload);
                    txtRecent.setText(sRecent);
                    txtSyncDate.setText("["+AppUtils.getInstance().getLastSyncDate(mActivity)+"]");
                    // The sync date is shown in brackets at 10sp.
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppUtils.getString(R.string.check_cache));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... args)
        {
            // creds[0] is the readable folder size and creds[1] is storage info. If anything
            // throws, the entries stay null and are written to the rows as they are.
            String[] creds = new String[2];
            try
            {
                String urlPath = AppUtils.getStoragePath(mActivity, false);
                String dir = AppUtils.getInstance().buildPath(urlPath, AppUtils.getString(R.string.app_name));

                File dCache = new File(dir);
                // A missing folder counts as 0 bytes. The display size rounds down to whole units,
                // so 1536 bytes becomes "1 KB".
                creds[0] = FileUtils.byteCountToDisplaySize(dCache.exists()? FileUtils.sizeOfDirectory(dCache) : 0);
                String auth = AppUtils.getInstance().getStorageInfo(urlPath);
                // A null from getStorageInfo is shown as "Not Available!".
                creds[1] = auth != null ? auth : "Not Available!";
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
            return creds;
        }

        @Override
        protected void onPostExecute(String[] res)
        {
            try
            {
                isLoaded = true;
                // Row 9 takes the cache size as its value; row 10 takes the storage info in its
                // info field instead.
                mItems.get(9).value = res[0];
                mItems.get(10).info = res[1];
                progressDialog.dismiss();
                if (reload)
                {
                    // The new fragment goes into the container id taken from com.smaato.sdk.R, and
                    // its own onCreateView starts another CacheInfoTask(false).
                    FragmentTransaction fr = getActivity().getSupportFragmentManager().beginTransaction();
                    fr.replace(com.smaato.sdk.R.id.container, SettingFragment.newInstance());
                    fr.commit();
                } else mSettingAdapter.notifyDataSetChanged();
            }catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
    }

    /**
     * Logs a debug line, then starts the intent for a result from the given fragment with request
     * code i. A null intent returns without starting anything.
     */
    public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(Fragment fragment, Intent intent, int i) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }

        fragment.startActivityForResult(intent, i);
    }

    /**
     * Re-measures storage and refreshes rows 9 and 10 in place, without replacing the fragment.
     */
    public void refreshData()
    {
        new CacheInfoTask(false).executeOnExecutor(AppUtils.taskExecutor);
    }

    /**
     * Starts the remove-ads purchase through AppUtils; row 14 shows the result in onResume once
     * AdManager.adsRemoved becomes true.
     */
    public void removeAds()
    {
        AppUtils.getInstance().purchaseRemoveAds(mActivity);
    }
}
