/*
 * Builds the settings screen: a list of setting rows, an account panel with item counts and
 * sign-in, sign-out and delete actions, and background tasks that compute storage statistics and
 * synchronise the user's data with a server. onCreateView fills mItems in a fixed order and starts
 * StatsLoadTask, whose results are written into rows 9 and 10; several methods later rewrite row
 * 14 (the remove-ads price or a check mark) by index, so inserting a row earlier in the list
 * shifts those positions. Sign-in returns through onActivityResult to handleSignInResult, which
 * stores the email under "AnimeArabicInfo" and offers a sync. SyncDataTask either keeps local data
 * or replaces it with the server copy, and with its signingIn flag set it uploads and then signs
 * the user out. Clean-up deletes files on plain threads, then edits the data store on the UI
 * thread and starts StatsLoadTask in reload mode, which swaps in a fresh instance of this
 * fragment.
 */
package ani.appworld.ar.activity;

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

import ani.appworld.AppUtils2;
import ani.appworld.AppUtils;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.ar.adapter.SettingAdapter;
import ani.appworld.ar.common.AnimeUpdateService;
import ani.appworld.module.AnimeModel;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeTracker;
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
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {
    private static final String TAG = "SettingFragment.SignIn";
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;
    private View rootView;
    /**
     * Host activity used for preferences, dialogs and services; it falls back to the app's current
     * activity when the fragment has none yet.
     */
    Activity mActivity;
    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;
    /**
     * Set to false when a stats load starts and to true when it finishes; nothing in this class
     * reads it.
     */
    Boolean isLoaded = false;
    /**
     * Rows in display order, 24 in all once onCreateView has run. Code elsewhere in this class
     * addresses rows 9 (data size), 10 (latest info) and 14 (remove ads) by position, so the order
     * of the adds below is load-bearing.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // Every later method uses this reference instead of calling getActivity() again, so it
        // must be set before any click handler or task can run.
        mActivity = (getActivity() == null) ? AppUtils.getInstance().getCurrentActivity() : getActivity();

        rootView.findViewById(R.id.signIn).setOnClickListener(v -> signIn());
        rootView.findViewById(R.id.signOut).setOnClickListener(v -> signOut());
        rootView.findViewById(R.id.deleteAcc).setOnClickListener(v -> deleteAcc());

        txtFavorites = rootView.findViewById(R.id.txtFavorite);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtHistory);
        txtSyncDate = rootView.findViewById(R.id.txtLastSync);
        btnSync = rootView.findViewById(R.id.btn_SyncData);
        // The sync button starts a sync with keep = true, so local data is preserved and the
        // server copy is imported and then uploaded again.
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            new SyncDataTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
        });

        SharedPreferences sp = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
        // The price shown on the remove-ads row. The cached value under "removeads" is used, or
        // "$14.99" the first time; a live billing price replaces it below and is cached for later
        // runs.
        String productPrice_noadsPro = sp.getString("removeads", "$14.99");
        if (AppUtils.appData == null)
            AppUtils.appData = AppUtils2.create(mActivity);
        // Prices are only looked up when ads are still active and billing details have been
        // loaded; the row shows a check mark instead when ads are removed.
        if (!AdManager.adsRemoved && AppUtils.getInstance().skuDetails != null) {
            for (SkuDetails skuDetails : AppUtils.getInstance().skuDetails) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                // Only the product with id "removeads" is used. If several details share that id,
                // the last one wins and each is written to preferences.
                if (sku.equals("removeads")) {
                    productPrice_noadsPro = price;
                    SharedPreferences.Editor e = sp.edit();
                    e.putString("removeads", productPrice_noadsPro);
                    e.apply();
                }
            }
        }

        listSetting = rootView.findViewById(R.id.list_setting);

        // The two trailing spaces are part of the displayed value; with no stored source it
        // becomes just "  ".
        String animeSource = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toUpperCase() + "  ";
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getString(R.string.san_gi_anime_source), animeSource));
        // Rows with icon 0 and empty texts sit between groups and still take up a position, so
        // they count toward the fixed indices 9, 10 and 14.
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getString(R.string.viewing_history), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getString(R.string.downloads), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getString(R.string.msg_cloud_sync), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getString(R.string.msg_auto_update), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getString(R.string.msg_set_reminder), ""));
        mItems.add(new SettingItem(0, "", ""));
        // Row 9: the "...KB" placeholder stays until StatsLoadTask writes the measured folder size
        // into this row's value.
        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getString(R.string.app_data), "...KB"));
        // Row 10: StatsLoadTask stores the latest-info string in this row's info field, not in its
        // value.
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getString(R.string.prefer_data), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getString(R.string.msg_clean_up), ""));
        // The value is the current count of the "BLOCK" list, taken once when the view is built.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getString(R.string.block_tags), AppUtils.getInstance().getDataStore(mActivity).getList("BLOCK").size() + ""));

        mItems.add(new SettingItem(0, "", ""));
        // Row 14. onResume, handleSignInResult, deleteAcc and SyncDataTask all rewrite this row's
        // value by index.
        if (AdManager.adsRemoved)
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.msg_remove_ads), "✔"));
        else
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.msg_remove_ads), productPrice_noadsPro));

        mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getString(R.string.upcoming_palette), ""));
        mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getString(R.string.msg_rate_one), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getString(R.string.share_the_app), ""));
        mItems.add(new SettingItem(R.drawable.ic_instagram, AppUtils.getString(R.string.setting_about), ""));

        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getString(R.string.msg_faq), ""));
        mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getString(R.string.msg_feedback), ""));
        mItems.add(new SettingItem(R.drawable.ver, AppUtils.getString(R.string.app_version), "3.1.2"));

        mSettingAdapter = new SettingAdapter(SettingFragment.this, mActivity, R.layout.item_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), RecyclerView.VERTICAL));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Reload is false here, so the results only refresh the adapter; passing true would
        // replace the fragment and start this method over again.
        StatsLoadTask statsLoadTask = new StatsLoadTask(false);
        statsLoadTask.executeOnExecutor(AppUtils.loadExecutor);
        return rootView;
    }

    private static final int RC_SIGN_IN = 1;

    // Logs the call and skips it when there is no intent to start
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        // signIn passes RC_SIGN_IN here, and onActivityResult matches that code to route the
        // returned intent to handleSignInResult.
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    private void signIn() {
        Intent signInIntent = AppUtils.getInstance().getGoogleSignInClient().getSignInIntent();
        startActivityForResultSafely(this, signInIntent, RC_SIGN_IN);
    }

    /**
     * Confirmation leads to SyncDataTask(true), which uploads the user's data first. The actual
     * sign-out only happens in that task's onPostExecute, after the upload succeeded.
     */
    private void signOut() {
        AlertDialog aDialog = new AlertDialog.Builder(mActivity).create();
        aDialog.setMessage(AppUtils.getString(R.string.sign_out_msg));
        aDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            SyncDataTask syncDataTask = new SyncDataTask(true);
            // No parameter is passed; the signingIn branch of doInBackground never reads bln.
            syncDataTask.executeOnExecutor(AppUtils.syncExecutor);
        });
        aDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        aDialog.show();
    }

    /**
     * After confirmation, the server data for the stored email is deleted. On success the local
     * account state is reset as in the sign-out path; on failure only an error dialog is shown.
     */
    private void deleteAcc() {
        AlertDialog aDialog = new AlertDialog.Builder(mActivity).create();
        aDialog.setMessage(AppUtils.getString(R.string.msg_delete_data));
        aDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            SharedPreferences sp = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
            String email = sp.getString("Email", "");
            // The call runs inside the click handler on the UI thread, and its boolean result
            // picks the success or failure branch.
            boolean result = AppUtils.deleteUserData("AnimeArabic", email);
            if (result) {
                SharedPreferences.Editor ed = sp.edit();
                try {
                    ed.remove("Email");
                    ed.remove("EmailName");
                    ed.apply();
                    // Both the stored setting and the static AdManager flag are reset so the ads
                    // state matches a signed-out user immediately.
                    AppUtils.getInstance().getSettings().setBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    // Row 14 goes back to the cached price string, or to "$14.99" if no price was
                    // ever cached.
                    mItems.get(14).value = sp.getString("removeads", "$14.99");
                    // This only shows the clean-data confirmation dialog; local files and the data
                    // store are wiped only if the user confirms there.
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether or not the reset above threw, so the account is revoked and
                    // signed out even after a partial reset.
                    try {
                        revokeAccess();
                        AppUtils.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                AlertDialog aDialog2 = new AlertDialog.Builder(mActivity).create();
                aDialog2.setTitle("Action failed");
                aDialog2.setMessage("Failed to delete account. Please check your connection and try again!");
                aDialog2.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog2, which2) -> dialog2.dismiss());
                aDialog2.show();
            }
        });
        aDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        aDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any exception from handling the result is printed and swallowed, so a bad sign-in
            // result cannot crash the fragment.
            try {
                if (requestCode == RC_SIGN_IN) {
                    handleSignInResult(data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The signed-in state is taken from a non-empty "Email" preference, not from the sign-in
        // client, so it survives restarts until that key is removed.
        SharedPreferences sp = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
        if(sp.getString("Email", "").isEmpty()) {
            updateUI(false);
        }else{
            ((TextView) rootView.findViewById(R.id.txt_email)).setText(sp.getString("Email", ""));
            updateUI(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches purchases completed while the fragment was paused. The adapter is notified only
        // when row 14 does not already show the check mark, which avoids a needless redraw.
        if (AdManager.adsRemoved) {
            if(!mItems.get(14).value.equalsIgnoreCase("✔")) {
                mItems.get(14).value = "✔";
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        ((Main) context).onSectionAttached(6);
    }

    private void handleSignInResult(Intent data) {
        // The success listener stores the account and continues the flow; the failure listener
        // leaves the panel in signed-out mode and shows a toast.
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> {
                    String personEmail = account.getEmail();
                    String personName = account.getDisplayName();
                    new StringBuilder().append("Signed in as ").append(personEmail);
                    ((TextView) rootView.findViewById(R.id.txt_email)).setText(personName);
                    SharedPreferences sp = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();
                    e.putString("Email", personEmail);
                    e.putString("EmailName", personName);
                    e.apply();
                    // The callback only sets row 14's value without notifying the adapter, so the
                    // check mark appears once the list is next refreshed.
                    AppUtils.getInstance().restorePurchases(personEmail, new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mItems.get(14).value = "✔";
                        }
                    });
                    // msgDataInfo asks the user whether to replace local data with the server copy
                    // or keep it, and each choice starts a SyncDataTask.
                    msgDataInfo();
                    updateUI(true);
                    // Runs right after the dialog is shown, without waiting for the user's choice.
                    AppUtils.getInstance().onSignedIn(account);
                })
                .addOnFailureListener(e -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Both buttons clear the local-data-changed flag before syncing. The positive button passes
     * keep = false, which replaces local data with the server copy; the negative one passes keep =
     * true.
     */
    private void msgDataInfo() {
        AlertDialog aDialog = new AlertDialog.Builder(mActivity).create();
        aDialog.setMessage(AppUtils.getString(R.string.msg_sync_data_info));
        aDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.msg_sync_data), (dialog, which) -> {
            dialog.dismiss();
            AppUtils.getInstance().setLocalDataChanged(mActivity, false);
            SyncDataTask syncDataTask = new SyncDataTask(false);
            syncDataTask.executeOnExecutor(AppUtils.syncExecutor, false);
        });
        aDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.msg_keep_data), (dialog, which) -> {
            dialog.dismiss();
            AppUtils.getInstance().setLocalDataChanged(mActivity, false);
            SyncDataTask syncDataTask = new SyncDataTask(false);
            syncDataTask.executeOnExecutor(AppUtils.syncExecutor, true);
        });
        aDialog.show();
    }


    /**
     * The sign-in button is shown only when signed out; the stats grid and account actions only
     * when signed in.
     */
    private void updateUI(boolean signedIn) {
        if (signedIn) {
            rootView.findViewById(R.id.signIn).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.signIn).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_grid_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_account_actions).setVisibility(View.GONE);
        }
    }

    private void revokeAccess() {
        try{
        // The completion listener switches the panel to signed-out mode whether revocation
        // succeeded or failed; an exception while starting the call is printed and swallowed.
        AppUtils.getInstance().getGoogleSignInClient().revokeAccess().addOnCompleteListener((task) -> updateUI(false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point for refreshing the statistics in place; reload is false, so the fragment
     * is not replaced.
     */
    public void refreshData() {
        StatsLoadTask statsLoadTask = new StatsLoadTask(false);
        statsLoadTask.executeOnExecutor(AppUtils.loadExecutor);
    }

    /**
     * Loads the statistics in three steps: onPreExecute fills the account counters from the data
     * store on the UI thread, doInBackground measures storage in the background, and onPostExecute
     * writes the results into rows 9 and 10. With reloadFragment set, it then replaces this
     * fragment with a new instance instead of refreshing the adapter.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean reloadFragment;

        public StatsLoadTask(boolean reload) {
            reloadFragment = reload;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            // Index 0 holds the readable folder size and index 1 the latest-info text. If an
            // exception occurs before they are set, they stay null and are written into the rows
            // as null.
            String[] result = new String[2];
            try {
                String slow_path = AppUtils.getStoragePath(mActivity, false);
                // Only the folder named after the app inside the storage path is measured; a
                // missing folder counts as 0 bytes.
                String fast_path = AppUtils.getInstance().buildPath(slow_path, AppUtils.getString(R.string.app_name));
                File folder = new File(fast_path);
                long size = 0;
                if (folder.exists()) {
                    size = FileUtils.sizeOfDirectory(folder);
                }
                // byteCountToDisplaySize rounds down to whole units, so 1,536 bytes shows as "1
                // KB" and 0 bytes as "0 bytes".
                result[0] = FileUtils.byteCountToDisplaySize(size);

                String latest = AppUtils.getInstance().getLatestInfo(slow_path);
                if (latest == null) latest = "Not Available!";
                result[1] = latest;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;
            SharedPreferences sp = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
            // Counters are filled only for a signed-in user, read from the "FAVORITES", "FOLLOW",
            // "DOWNLOAD" and "RECENT" lists in the data store.
            if(!sp.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText("" + AppUtils.getInstance().getDataStore(mActivity).getList("FAVORITES").size());
                    txtFollow.setText("" + AppUtils.getInstance().getDataStore(mActivity).getList("FOLLOW").size());
                    txtDownload.setText("" + AppUtils.getInstance().getDataStore(mActivity).getList("DOWNLOAD").size());
                    txtRecent.setText("" + AppUtils.getInstance().getDataStore(mActivity).getList("RECENT").size());
                    txtSyncDate.setText("[" + AppUtils.getInstance().getLastSyncDate(mActivity) + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppUtils.getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The spinner is dismissed only in onPostExecute. If the task never completes, the
            // dialog stays on screen.
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                isLoaded = true;
                // Writes into rows 9 and 10 by position, which depends on the add order in
                // onCreateView.
                mItems.get(9).value = result[0];
                mItems.get(10).info = result[1];
                progressDialog.dismiss();
                if (reloadFragment) {
                    // The replacement goes through getActivity(). If the fragment is detached by
                    // then, that returns null and the exception is printed and swallowed by the
                    // catch below.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(com.smaato.sdk.R.id.container, SettingFragment.newInstance());
                    ft.commit();
                } else
                    mSettingAdapter.notifyDataSetChanged();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by the sync-failure dialog's close button.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    /**
     * Synchronises user data in the background with a horizontal progress dialog from 0 to 100.
     * With signingIn set (the sign-out dialog sets it), it imports server data, uploads, then
     * signs out in onPostExecute. Otherwise bln[0] chooses between keeping local data (import then
     * upload) and replacing it (fetch, wipe, import). AnimeTracker receives this task and can
     * report progress through reportProgress.
     */
    public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        boolean signingIn;

        public SyncDataTask(boolean signingIn) {
            this.signingIn = signingIn;
        }

        @Override
        protected Boolean doInBackground(Boolean... bln) {
            try {
                // For each id in the "DOWNLOAD" list, the full store is scanned. Every entry with
                // a "MANGA-" key whose id is not in that list has the chunk list of each episode
                // cleared and the model saved again. Exceptions here are printed and the sync
                // continues.
                ArrayList<String> itemList = AppUtils.getInstance().getDataStore(mActivity).getList("DOWNLOAD");
                for (String id : itemList) {
                    HashMap<String, ?> map = (HashMap<String, ?>) AppUtils.getInstance().getDataStore(mActivity).getAll();
                    for (String index : map.keySet()) {
                        if (index.startsWith("MANGA-") && !itemList.contains(index.replaceFirst("MANGA-", ""))) {
                            Object cl = map.get(index);
                            AnimeModel model = (AnimeModel) cl;
                            for (int i = 0; i < model.episodes.size(); i++) {
                                List<String> pgs = model.episodes.get(i).chunks;
                                pgs.clear();
                                AnimeRepository.save(model);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                SharedPreferences sp = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
                String email = sp.getString("Email", "");

                if (signingIn) {
                    // Sign-out path: the server copy is imported and the combined data uploaded. A
                    // failed upload returns false, which skips the sign-out in onPostExecute and
                    // shows the failure dialog instead.
                    HashMap<String, Object> animes = AppUtils.fetchUserData("AnimeArabic", email);
                    AnimeTracker.getInstance().importData(animes, SyncDataTask.this);
                    publishProgress(80);
                    boolean result = AppUtils.uploadUserData("AnimeArabic", email);
                    if (!result) {
                        return false;
                    }
                } else {
                    // Only read outside the signingIn path. Callers pass true from the sync button
                    // and the keep-data choice, and false from the replace-data choice.
                    boolean keep = bln[0];
                    // When not keeping, the server data is fetched first and only then are both
                    // storage folders and the whole data store cleared, so a failed fetch leaves
                    // local data as it was.
                    HashMap<String, Object> animes = null;
                    if (!keep) {
                        animes = AppUtils.fetchUserData("AnimeArabic", email);
                        // A null fetch stops the sync before anything is deleted, so onPostExecute
                        // shows the failure dialog.
                        if (animes == null) return false;
                        File file = new File(AppUtils.storePath);
                        if (file.exists()) {
                            FileUtils.cleanDirectory(file);
                        }
                        File file_m = new File(AppUtils.coverPath);
                        if (file_m.exists()) {
                            FileUtils.cleanDirectory(file_m);
                        }
                        AppUtils.getInstance().getDataStore(mActivity).clear();
                    }
                    publishProgress(10);
                    // Keep path: the progress goes 10, 80, 100 and a failed upload reports
                    // failure. The replace path goes 10, 30, 90, 100 and never uploads.
                    if (keep) {
                        animes = AppUtils.fetchUserData("AnimeArabic", email);
                        AnimeTracker.getInstance().importData(animes, SyncDataTask.this);
                        publishProgress(80);
                        boolean result = AppUtils.uploadUserData("AnimeArabic", email);
                        if (!result) {
                            return false;
                        }
                    } else {
                        publishProgress(30);
                        AnimeTracker.getInstance().importData(animes, SyncDataTask.this);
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
            // The update service is stopped for the duration of the sync; a successful
            // non-signingIn sync starts it again in onPostExecute.
            if (AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class))
                AppUtils.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            // Not cancelable, so the user cannot dismiss the dialog while data is being replaced
            // or uploaded.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getString(R.string.plz_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // On failure the method returns here, so the local-data-changed flag at the end is
            // left unchanged.
            if (!res) {
                progressDialog.dismiss();
                AlertDialog aDialog = new AlertDialog.Builder(mActivity).create();
                aDialog.setTitle("Sync Failed");
                aDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                aDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dismissDialog(dialog, which));
                aDialog.show();
                return;
            } else {
                SharedPreferences sp = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                // After a successful upload in sign-out mode, the stored account and ads state are
                // reset as in deleteAcc. The finally block always dismisses the dialog, revokes
                // access and signs out.
                if (signingIn) {
                        try {
                            e.remove("Email");
                            e.remove("EmailName");
                            e.apply();
                            AppUtils.getInstance().getSettings().setBoolean("removeads", false);
                            AdManager.adsRemoved = false;
                            mItems.get(14).value = sp.getString("removeads", "$14.99");
                            cleanData(true);
                            updateUI(false);
                        } catch (Throwable a) {
                            a.printStackTrace();
                        } finally {
                            try {
                                progressDialog.dismiss();
                                revokeAccess();
                                AppUtils.getInstance().getGoogleSignInClient().signOut();
                            } catch (Throwable a) {
                                a.printStackTrace();
                            }
                        }
                } else {
                    progressDialog.dismiss();
                    // The service gets fresh "FAVORITES" and "FOLLOW" lists as extras, and is
                    // started only when it is not already running.
                    if (!AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent serviceIntent = new Intent(SettingFragment.this.getActivity(), AnimeUpdateService.class);
                            serviceIntent.putStringArrayListExtra("FAVORITES", AppUtils.getInstance().getDataStore(SettingFragment.this.getActivity()).getList("FAVORITES"));
                            serviceIntent.putStringArrayListExtra("FOLLOW", AppUtils.getInstance().getDataStore(SettingFragment.this.getActivity()).getList("FOLLOW"));
                            mActivity.startService(serviceIntent);
                        } catch (Throwable a) {
                            a.printStackTrace();
                        }
                    }
                    // Reload mode replaces the fragment, so every row and counter is rebuilt from
                    // the synced data.
                    StatsLoadTask statsLoadTask = new StatsLoadTask(true);
                    statsLoadTask.executeOnExecutor(AppUtils.loadExecutor);
                }
            }
            AppUtils.getInstance().setLocalDataChanged(getContext(), false);
        }

        /**
         * Public so code outside the task, such as AnimeTracker, can forward progress through
         * publishProgress, which is protected.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * clearAll asks for confirmation and then wipes both storage folders and the whole data store;
     * it is the variant used by sign-out and account deletion. Otherwise a menu offers three
     * narrower clean-ups. Each variant deletes files on a new thread, then on the UI thread
     * updates the store, dismisses its progress dialog and reloads the fragment through
     * StatsLoadTask(true).
     */
    public void cleanData(boolean clearAll) {
        if(clearAll) {
            AlertDialog aDialog = new AlertDialog.Builder(mActivity).create();
            aDialog.setMessage(AppUtils.getString(R.string.msg_clean_data));
            aDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.ok), (dialog, which) -> {
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.plz_wait), false, false);
                Thread t = new Thread(() -> {
                    try {
                        File file = new File(AppUtils.storePath);
                        if (file.exists())
                            FileUtils.cleanDirectory(file);
                        File f = new File(AppUtils.coverPath);
                        if (f.exists())
                            FileUtils.cleanDirectory(f);
                    } catch (Throwable a) {
                        a.printStackTrace();
                    } finally {
                            mActivity.runOnUiThread(() -> {
                                // The store is cleared in the finally block, so it is emptied even
                                // if deleting the folders threw. Unlike the menu options, this
                                // path does not mark local data as changed.
                                AppUtils.getInstance().getDataStore(mActivity).clear();
                                progressDialog.dismiss();
                                StatsLoadTask statsLoadTask = new StatsLoadTask(true);
                                statsLoadTask.executeOnExecutor(AppUtils.loadExecutor);
                            });
                        }
                });
                t.start();
            });
            aDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            aDialog.show();
        }else{
            final CharSequence[] items = {AppUtils.getString(R.string.msg_clean_cache), AppUtils.getString(R.string.msg_clean_download), AppUtils.getString(R.string.msg_clean_favorite)};
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppUtils.getString(R.string.title_clean_data));
            builder.setItems(items, (dialogInterface, item) -> {
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.plz_wait), false, false);
                // The item index follows the order of the items array: 0 cleans the cache folders,
                // 1 the downloads, 2 the favorites.
                switch (item) {
                    case 0:
                        Thread t0 = new Thread(() -> {
                            try {
                                File file = new File(AppUtils.storePath);
                                if (file.exists())
                                    FileUtils.cleanDirectory(file);
                                File f = new File(AppUtils.coverPath);
                                if (f.exists())
                                    FileUtils.cleanDirectory(f);
                            } catch (Throwable a) {
                                a.printStackTrace();
                            } finally {
                                    mActivity.runOnUiThread(() -> {
                                        // Marking local data as changed records that the store no
                                        // longer matches what was last synced.
                                        AppUtils.getInstance().getDataStore(mActivity).clear();
                                        AppUtils.getInstance().setLocalDataChanged(getContext(), true);
                                        progressDialog.dismiss();
                                        StatsLoadTask statsLoadTask = new StatsLoadTask(true);
                                        statsLoadTask.executeOnExecutor(AppUtils.loadExecutor);
                                    });
                            }
                        });
                        t0.start();
                        break;
                    case 1:
                        Thread t1 = new Thread(() -> {
                            try {
                                // The download list is read before the loop and only replaced with
                                // an empty list in the finally block on the UI thread, so the ids
                                // stay available while each one is processed.
                                ArrayList<String> itemList = AppUtils.getInstance().getDataStore(mActivity).getList("DOWNLOAD");
                                // Each download is removed and its saved model is reset (download state,
                                // size, pages, path) before the folders are wiped. This keeps the
                                // saved models from pointing at deleted files.
                                for (String id : itemList) {
                                    AppUtils.getInstance().removeDownload(id);
                                    AnimeModel model = AnimeRepository.load(id);
                                    if (model != null) {
                                        model.downloaded = false;
                                        for (AnimeModel.EpisodeModel episode : model.episodes) {
                                            episode.downloadState = 0;
                                            episode.downloadedBytes = 0;
                                            episode.chunks.clear();
                                        }
                                        model.storageSize = "";
                                        AnimeRepository.save(model);
                                    }
                                }
                                File file = new File(AppUtils.storePath);
                                if (file.exists())
                                    FileUtils.cleanDirectory(file);
                                File f = new File(AppUtils.coverPath);
                                if (f.exists())
                                    FileUtils.cleanDirectory(f);
                            } catch (Throwable a) {
                                a.printStackTrace();
                            } finally {
                                    mActivity.runOnUiThread(() -> {
                                        // Only the "DOWNLOAD" list is emptied; other store entries
                                        // stay in place.
                                        AppUtils.getInstance().getDataStore(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                        AppUtils.getInstance().setLocalDataChanged(getContext(), true);
                                        progressDialog.dismiss();
                                        StatsLoadTask statsLoadTask = new StatsLoadTask(true);
                                        statsLoadTask.executeOnExecutor(AppUtils.loadExecutor);
                                    });
                            }
                        });
                        t1.start();
                        break;
                    case 2:
                        // No file work is needed here, so the thread only posts the store update
                        // to the UI thread.
                        Thread t2 = new Thread(() -> mActivity.runOnUiThread(() -> {
                            AppUtils.getInstance().getDataStore(mActivity).putList("FAVORITES", new ArrayList<>());
                            AppUtils.getInstance().setLocalDataChanged(getContext(), true);
                            progressDialog.dismiss();
                            StatsLoadTask statsLoadTask = new StatsLoadTask(true);
                            statsLoadTask.executeOnExecutor(AppUtils.loadExecutor);
                        }));
                        t2.start();
                        break;
                    default:
                        progressDialog.dismiss();
                        dialogInterface.dismiss();
                        break;
                }
            });
            builder.setNegativeButton(AppUtils.getString(R.string.action_close), (dialog, id) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Hands the remove-ads purchase flow to AppUtils; the row shows the check mark on the next
     * onResume once AdManager.adsRemoved is set.
     */
    public void removeAds() {
        AppUtils.getInstance().purchaseRemoveAds(mActivity);
    }
}
