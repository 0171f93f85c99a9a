/*
 * Builds the settings screen: a RecyclerView of SettingItem rows at fixed positions, plus an
 * account header for Google sign-in, sign-out, account deletion and cloud sync. Some row values
 * arrive after the list is built. StatsLoaderTask measures the download folder and reads the sync
 * summary off the UI thread, and ad state and billing prices fill the remove-ads row; code across
 * the class patches rows 9, 10 and 14 by index. Sign-in goes through startActivityForResult with
 * request code 1 and then a restore-or-merge prompt that starts SyncTask. Sign-out also runs a
 * SyncTask, whose onPostExecute clears the stored account. Clean-up actions empty folders and
 * storage lists on worker threads, then rerun StatsLoaderTask in a mode that replaces this
 * fragment with a fresh instance.
 */
package ani.appworld.th.activity;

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

import ani.appworld.AppUtils;
import ani.appworld.AppUtils2;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.th.adapter.SettingAdapter;
import ani.appworld.th.common.AnimeUpdateService;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeThaiSource;
import app.support.SettingItem;
import app.support.SuccessCallback;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import io.presage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

/**
 * The SharedPreferences file AnimeThaiInfo holds the signed-in Email and EmailName and the cached
 * remove-ads price. Whether its Email entry is empty is how onStart and StatsLoaderTask decide
 * between signed-in and signed-out views.
 */
public class SettingFragment extends Fragment {
    private static final String TAG = "SettingFragment.SignIn";
    private ImageButton btnSync;
    /**
     * Set to false when a StatsLoaderTask starts and to true when its results are applied in
     * onPostExecute.
     */
    Boolean isLoaded = false;
    RecyclerView listSetting;
    /**
     * Host activity, or the session's activity when getActivity() returned null at view creation;
     * every dialog, preference lookup and storage call in this class goes through it.
     */
    Activity mActivity;
    /**
     * Rows shown by mSettingAdapter. The adapter is built on this same list, so a value changed by
     * index and followed by notifyDataSetChanged shows up on screen.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    SettingAdapter mSettingAdapter;
    private View rootView;
    private TextView txtDownload;
    /**
     * Header counters; StatsLoaderTask.onPreExecute fills them only when a user is signed in.
     */
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtRecent;
    private TextView txtSyncDate;

    /**
     * Takes no arguments; StatsLoaderTask uses it to swap in a rebuilt fragment after data
     * changes.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * The host must be Main, because the cast throws ClassCastException for any other activity;
     * the section number 6 is passed on as it stands.
     */
    @Override // androidx.fragment.app.Fragment
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    /**
     * Inflates the layout, wires the four header buttons, builds every row synchronously and then
     * starts a StatsLoaderTask to fill the size and sync rows. onStart later decides which account
     * views are visible.
     */
    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // Falls back to the session's activity so that mActivity is set even when the fragment has
        // no activity at this point.
        this.mActivity = getActivity() == null ? AppUtils.getSession().getActivity() : getActivity();
        this.rootView.findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                SettingFragment.this.onSignInClick(view);
            }
        });
        this.rootView.findViewById(R.id.btn_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                SettingFragment.this.onSignOutClick(view);
            }
        });
        this.rootView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                SettingFragment.this.onDeleteClick(view);
            }
        });
        this.txtFavorites = (TextView) this.rootView.findViewById(R.id.txt_fav);
        this.txtFollow = (TextView) this.rootView.findViewById(R.id.txt_follow);
        this.txtDownload = (TextView) this.rootView.findViewById(R.id.txt_down);
        this.txtRecent = (TextView) this.rootView.findViewById(R.id.txt_rec);
        this.txtSyncDate = (TextView) this.rootView.findViewById(R.id.txt_sync_date);
        ImageButton imageButton = (ImageButton) this.rootView.findViewById(R.id.btn_refresh);
        this.btnSync = imageButton;
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                SettingFragment.this.onSyncClick(view);
            }
        });
        // removeAdsCost starts from the price cached by an earlier run, or from the literal
        // default when nothing was cached.
        SharedPreferences userInfo = this.mActivity.getSharedPreferences("AnimeThaiInfo", 0);
        String removeAdsCost = userInfo.getString("removeads", "$14.99");
        // The logo is loaded once into a static field, and later instances of this fragment reuse
        // it.
        if (AppUtils.cachedLogo == null) {
            AppUtils.cachedLogo = AppUtils2.loadLogo(this.mActivity);
        }
        // Runs only while ads are still shown and billing details are loaded. The live price of
        // the removeads SKU replaces the cached one and is written back, so a later creation shows
        // that price even when skuDetails is null.
        if (!AdManager.adsRemoved && AppUtils.getSession().skuDetails != null) {
            for (SkuDetails skuDetail : AppUtils.getSession().skuDetails) {
                String sku = skuDetail.getSku();
                String price = skuDetail.getPrice();
                // Only the removeads SKU is considered; other entries in the list are ignored.
                if (sku.equals("removeads")) {
                    removeAdsCost = price;
                    SharedPreferences.Editor edit = userInfo.edit();
                    edit.putString("removeads", price);
                    edit.apply();
                }
            }
        }
        this.listSetting = (RecyclerView) this.rootView.findViewById(R.id.list_setting);
        SharedPreferences sharedPreferences = this.mActivity.getSharedPreferences("RootInfo", 0);
        // The source label is the stored ANIME-SOURCE, upper-cased, with two trailing spaces; with
        // nothing stored it is just the two spaces.
        String source = (sharedPreferences.getString("ANIME-SOURCE", "")).toUpperCase() + "  ";
        // Row order matters. Index 9 is the data-size row, index 10 gets the sync summary as its
        // info line, and index 14 is the remove-ads row. Rows built with icon 0 and empty text act as
        // section separators and still count toward the indices.
        this.mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        this.mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getString(R.string.setting_anime_source), source));
        this.mItems.add(new SettingItem(0, "", ""));
        this.mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getString(R.string.setting_send_anime), ""));
        this.mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getString(R.string.setting_lodge_complaint), ""));
        this.mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getString(R.string.setting_rate_app), ""));
        this.mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getString(R.string.setting_brodcast), ""));
        this.mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getString(R.string.setting_pushnotification), ""));
        this.mItems.add(new SettingItem(0, "", ""));
        // StatsLoaderTask.onPostExecute overwrites this "...KB" value with the formatted size of
        // the download folder.
        this.mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getString(R.string.setting_clear_data), "...KB"));
        this.mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getString(R.string.setting_clear_history), ""));
        this.mItems.add(new SettingItem(R.drawable.delete, AppUtils.getString(R.string.setting_clear_blockanime), ""));
        // Shows the number of entries in the BLOCK storage list, counted once when the view is
        // created.
        this.mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getString(R.string.setting_clean_cache), "" + AppUtils.getSession().getStorage(this.mActivity).getList("BLOCK").size()));
        this.mItems.add(new SettingItem(0, "", ""));
        // Row 14 holds a check mark when ads are removed and the price string otherwise. onResume,
        // sign-out, account deletion and the registerAccount callback rewrite it by index.
        if (AdManager.adsRemoved) {
            this.mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.setting_remove_ad), "✔"));
        } else {
            this.mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.setting_remove_ad), removeAdsCost));
        }
        this.mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getString(R.string.setting_qa), ""));
        this.mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getString(R.string.setting_terms), ""));
        this.mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getString(R.string.setting_info), ""));
        this.mItems.add(new SettingItem(R.drawable.ic_instagram, AppUtils.getString(R.string.setting_about), ""));
        this.mItems.add(new SettingItem(0, "", ""));
        this.mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook", ""));
        this.mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getString(R.string.setting_twitter), ""));
        this.mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getString(R.string.setting_contact), ""));
        // The version shown is a literal string, not read from package info.
        this.mItems.add(new SettingItem(R.drawable.ver, AppUtils.getString(R.string.setting_version), "3.1.2"));
        // The adapter receives this fragment as well as the activity, the row layout and the
        // shared row list.
        SettingAdapter mSettingAdapter2 = new SettingAdapter(this, this.mActivity, R.layout.item_setting, this.mItems);
        this.mSettingAdapter = mSettingAdapter2;
        this.listSetting.setAdapter(mSettingAdapter2);
        this.listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        // Both decorations are added on every view creation, and they stack in the order added.
        this.listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        this.listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Uses reloadFragment false, so the results only refresh the adapter and do not replace
        // the fragment.
        new StatsLoaderTask(false).executeOnExecutor(AppUtils.workerPool, new Void[0]);
        return this.rootView;
    }

    private void onSignInClick(View v) {
        signIn();
    }

    private void onSignOutClick(View v) {
        signOut();
    }

    private void onDeleteClick(View v) {
        deleteAcc();
    }

    private void onSyncClick(final View v) {
        // A 500 ms wave animation plays on the refresh button. The Boolean argument true selects
        // the existingData branch of SyncTask.doInBackground, so this refresh is a merge, not a
        // restore.
        YoYo.with(Techniques.Wave).duration(500L).playOn(v);
        new SyncTask(false).executeOnExecutor(AppUtils.syncPool, true);
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the request code that signIn passes, so only the sign-in result is handled.
        // Any exception while parsing it is printed and the UI stays as it was.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        // Runs on every start, so the header follows the sign-in state saved by handleSignInResult
        // or cleared by sign-out. Here the stored Email is shown, not the display name.
        SharedPreferences userInfo = this.mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
        if (userInfo.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) this.rootView.findViewById(R.id.txt_email)).setText(userInfo.getString("Email", ""));
            updateUI(true);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        // Picks up ad removal that happened after the rows were built. The check-mark comparison
        // avoids an adapter refresh on every resume once the row is already updated.
        if (AdManager.adsRemoved && !this.mItems.get(14).value.equalsIgnoreCase("✔")) {
            this.mItems.get(14).value = "✔";
            this.mSettingAdapter.notifyDataSetChanged();
        }
    }

    // Starts the activity only when an intent is present.
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        // The log line is written on every call, even when intent is null and nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    private void signIn() {
        // Request code 1 ties the result back to onActivityResult; the intent comes from the
        // session's Google sign-in client.
        startActivityForResultSafely(this, AppUtils.getSession().getSignInClient().getSignInIntent(), 1);
    }

    private void deleteAcc() {
        // Only the Yes button leads to onDeleteAccConfirm; No just closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.setting_delete_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                SettingFragment.this.onDeleteAccConfirm(dialogInterface, i);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.alert_no), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                SettingFragment.onDeleteAccCancel(dialogInterface, i);
            }
        });
        alertDialog.show();
    }

    private void onDeleteAccConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        SharedPreferences userInfo = this.mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
        // The remote delete runs synchronously on the UI thread with the stored Email, which is
        // empty when none was saved. When it returns false, the failure dialog is shown and the
        // method returns before any local state is touched.
        if (!AppUtils.deleteRemoteAccount("AnimeThai", userInfo.getString("Email", ""))) {
            AlertDialog dlg = new AlertDialog.Builder(this.mActivity).create();
            dlg.setTitle("Action failed");
            dlg.setMessage("Failed to delete account. Please check your connection and try again!");
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public final void onClick(DialogInterface dialogInterface, int i) {
                    SettingFragment.onDeleteFailedClose(dialogInterface, i);
                }
            });
            dlg.show();
            return;
        }
        // The local teardown matches SyncTask's sign-out path. It clears Email and EmailName,
        // resets the remove-ads flags, puts the cached price back on row 14 and then offers the
        // clean-up prompt of cleanData(true).
        SharedPreferences.Editor edit = userInfo.edit();
        try {
            edit.remove("Email");
            edit.remove("EmailName");
            edit.apply();
            // Both the session's preference flag and the static AdManager.adsRemoved are reset, so
            // onResume and any rebuilt row list both treat ads as active again.
            AppUtils.getSession().getPrefs().putBoolean("removeads", false);
            AdManager.adsRemoved = false;
            this.mItems.get(14).value = userInfo.getString("removeads", "$14.99");
            // Here cleanData(true) only shows a yes/no prompt; files are wiped later, and only if
            // the user confirms.
            cleanData(true);
            updateUI(false);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // This finally block runs even if the teardown threw, so Google access is revoked and
            // the client signed out either way. It is not reached when the remote delete fails,
            // because that path returned before the try.
            try {
                revokeAccess();
                AppUtils.getSession().getSignInClient().signOut();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private static void onDeleteFailedClose(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onDeleteAccCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * revokeAccess is asynchronous. Its listener shows the signed-out UI when the task completes,
     * whether it succeeded or failed, and only exceptions thrown while starting it are caught
     * here.
     */
    private void revokeAccess() {
        try {
            AppUtils.getSession().getSignInClient().revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override // com.google.android.gms.tasks.OnCompleteListener
                public void onComplete(Task<Void> task) {
                    SettingFragment.this.updateUI(false);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void signOut() {
        // Asks for confirmation; Yes starts a SyncTask in sign-out mode instead of signing out
        // directly.
        AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.setting_signout_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                SettingFragment.this.onSignOutConfirm(dialogInterface, i);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.alert_no), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                SettingFragment.onSignOutCancel(dialogInterface, i);
            }
        });
        alertDialog.show();
    }

    private void onSignOutConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        // An empty Boolean array is enough, because the sign-out branch of doInBackground never
        // reads params. Account data is cleared in onPostExecute, and only if the sync succeeded.
        new SyncTask(true).executeOnExecutor(AppUtils.syncPool, new Boolean[0]);
    }

    private static void onSignOutCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * true hides the sign-in button and shows the email line and account actions; false reverses
     * all three. It uses rootView, so it can only run after onCreateView.
     */
    private void updateUI(boolean isLoggedIn) {
        if (isLoggedIn) {
            this.rootView.findViewById(R.id.btn_sign_in).setVisibility(View.GONE);
            this.rootView.findViewById(R.id.lyt_email).setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.layout_account_actions).setVisibility(View.VISIBLE);
            return;
        }
        this.rootView.findViewById(R.id.btn_sign_in).setVisibility(View.VISIBLE);
        this.rootView.findViewById(R.id.lyt_email).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.layout_account_actions).setVisibility(View.GONE);
    }

    private void handleSignInResult(Intent completedTask) {
        // The listeners run when the account task resolves; on failure the UI stays signed out and
        // a toast explains it.
        GoogleSignIn.getSignedInAccountFromIntent(completedTask).addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
            @Override // com.google.android.gms.tasks.OnSuccessListener
            public void onSuccess(GoogleSignInAccount account) {
                StringBuilder sb = new StringBuilder();
                sb.append("Signed in as ").append(account.getEmail());
                ((TextView) SettingFragment.this.rootView.findViewById(R.id.txt_email)).setText(account.getDisplayName());
                SharedPreferences userInfo = SettingFragment.this.mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = userInfo.edit();
                // Email and EmailName are saved first, so the sync started from the following
                // prompt and later onStart calls read the new account.
                edit.putString("Email", account.getEmail());
                edit.putString("EmailName", account.getDisplayName());
                edit.apply();
                // On success the callback only changes row 14's value; it issues no adapter
                // notification.
                AppUtils.getSession().registerAccount(account.getEmail(), new SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        SettingFragment.this.mItems.get(14).value = "✔";
                    }
                });
                // The restore-or-merge prompt opens before the UI switches to signed in and before
                // the account is stored in the session.
                SettingFragment.this.msgDataInfo();
                SettingFragment.this.updateUI(true);
                AppUtils.getSession().storeAccount(account);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override // com.google.android.gms.tasks.OnFailureListener
            public void onFailure(Exception e) {
                SettingFragment.this.updateUI(false);
                Toast.makeText(SettingFragment.this.mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void msgDataInfo() {
        // The positive button restores, replacing local data with remote data, and the negative
        // button merges. Both reload storage before starting the sync.
        AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).create();
        alertDialog.setMessage(AppUtils.getString(R.string.setting_sync_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.alert_resume_download), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                SettingFragment.this.onSyncRestoreClick(dialogInterface, i);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.alert_merge), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                SettingFragment.this.onSyncMergeClick(dialogInterface, i);
            }
        });
        alertDialog.show();
    }

    private void onSyncRestoreClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Boolean false selects the branch that fetches remote data, wipes the local folders and
        // storage, and then imports.
        AppUtils.getSession().refreshStorage(this.mActivity, false);
        new SyncTask(false).executeOnExecutor(AppUtils.syncPool, false);
    }

    private void onSyncMergeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.getSession().refreshStorage(this.mActivity, false);
        // Boolean true imports remote data over what is kept locally, without wiping.
        new SyncTask(false).executeOnExecutor(AppUtils.syncPool, true);
    }

    /**
     * Runs on AppUtils.syncPool. When not signing out, the single Boolean parameter picks merge
     * (true) or restore (false). Progress values are percentages for the horizontal dialog, and
     * the Boolean result tells onPostExecute whether to apply its success steps or show the
     * failure dialog.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * true only for the task started from onSignOutConfirm.
         */
        boolean isSignOut;
        ProgressDialog progressDialog;

        public SyncTask(boolean isSignOut) {
            this.isSignOut = isSignOut;
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            // The update service is stopped for the length of the sync; after a successful sync
            // that is not a sign-out, onPostExecute starts it again.
            if (AppUtils.getSession().isServiceRunning(AnimeUpdateService.class)) {
                AppUtils.getSession().getActivity().stopService(new Intent(SettingFragment.this.mActivity, AnimeUpdateService.class));
            }
            this.progressDialog = new ProgressDialog(SettingFragment.this.mActivity);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMax(100);
            // Not cancelable, so the user cannot dismiss it while the background work runs; each
            // path through onPostExecute dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(AppUtils.getString(R.string.dialog_message_progress));
            // The horizontal style has the bar that setProgress fills. setMax(100) matches the
            // values sent by publishProgress.
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.show();
        }

        @Override // android.os.AsyncTask
        protected Boolean doInBackground(Boolean... params) {
            try {
                // First pass: for each entry in the DOWNLOAD list, every stored MANGA- key whose
                // id is not in that list has its episode chunks cleared and its model saved. With
                // DOWNLOAD = [a] and keys MANGA-a and MANGA-b, only model b is rewritten. The scan
                // repeats once per DOWNLOAD entry, so an empty list skips it. Any error is printed
                // and the sync goes on.
                ArrayList<String> mangas = AppUtils.getSession().getStorage(SettingFragment.this.mActivity).getList("DOWNLOAD");
                Iterator<String> iterator = mangas.iterator();
                while (iterator.hasNext()) {
                    String manga = iterator.next();
                    HashMap<String, ?> entries = (HashMap<String, ?>) AppUtils.getSession().getStorage(SettingFragment.this.mActivity).getAll();
                    for (String key : entries.keySet()) {
                        if (key.startsWith("MANGA-") && !mangas.contains(key.replaceFirst("MANGA-", ""))) {
                            AnimeModel sample = AnimeRepository.fromJson((String) entries.get(key));
                            for (int i = 0; i < sample.episodes.size(); i++) {
                                sample.episodes.get(i).chunks.clear();
                                AnimeRepository.saveModel(sample);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                SharedPreferences userInfo = SettingFragment.this.mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
                String email = userInfo.getString("Email", "");
                // Sign-out mode loads the remote data for the stored Email, imports it and then
                // requires isSyncComplete before reporting success. A false result means
                // onPostExecute shows the failure dialog and the user stays signed in.
                if (this.isSignOut) {
                    HashMap items = AppUtils.loadSyncData("AnimeThai", email);
                    AnimeThaiSource.getInstance().importSettings(items, this);
                    publishProgress(80);
                    if (!AppUtils.isSyncComplete("AnimeThai", email)) {
                        return false;
                    }
                } else {
                    // Both callers outside sign-out mode pass exactly one Boolean, and this index
                    // needs it.
                    boolean existingData = params[0].booleanValue();
                    // Progress steps: 10 at the start, 30 after the fetch and wipe on restore, 80
                    // or 90 after the import, and 100 at the end. importSettings can also report
                    // through updateProgress.
                    publishProgress(10);
                    if (existingData) {
                        HashMap items = AppUtils.loadSyncData("AnimeThai", email);
                        AnimeThaiSource.getInstance().importSettings(items, this);
                        publishProgress(80);
                        // The merge succeeds only if the import is confirmed complete; otherwise
                        // false reaches onPostExecute.
                        if (!AppUtils.isSyncComplete("AnimeThai", email)) {
                            return false;
                        }
                    } else {
                        HashMap items = AppUtils.loadSyncData("AnimeThai", email);
                        // A null fetch aborts here, before anything local is deleted.
                        if (items == null) {
                            return false;
                        }
                        // A restore wipes downloads, cache and all local storage only after the
                        // remote data has been fetched.
                        File downPath = new File(AppUtils.storePath);
                        if (downPath.exists()) {
                            FileUtils.cleanDirectory(downPath);
                        }
                        File cachePath = new File(AppUtils.coverPath);
                        if (cachePath.exists()) {
                            FileUtils.cleanDirectory(cachePath);
                        }
                        // Storage is emptied after both folders, and the remote items are then
                        // imported into the empty store.
                        AppUtils.getSession().getStorage(SettingFragment.this.mActivity).clearAll();
                        publishProgress(30);
                        AnimeThaiSource.getInstance().importSettings(items, this);
                        publishProgress(90);
                    }
                }
                // Reached by the successful sign-out, merge and restore paths. Any throw from
                // fetching, cleaning or importing lands in the catch below and yields false.
                publishProgress(100);
                return true;
            } catch (Throwable t2) {
                t2.printStackTrace();
                return false;
            }
        }

        @Override // android.os.AsyncTask
        protected void onProgressUpdate(Integer... values) {
            // Only the first value of each publishProgress call is used; the calls in this task
            // and updateProgress each pass one.
            this.progressDialog.setProgress(values[0].intValue());
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Boolean success) {
            // On failure no preference or account state changes, and the early return also skips
            // the storage refresh at the end.
            if (!success.booleanValue()) {
                this.progressDialog.dismiss();
                AlertDialog dlg = new AlertDialog.Builder(SettingFragment.this.mActivity).create();
                dlg.setTitle("Sync Failed");
                dlg.setMessage("Can't synchronize data. Please check your connection and try again!");
                dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        SyncTask.this.onSyncFailedClose(dialogInterface, i);
                    }
                });
                dlg.show();
                return;
            }
            SharedPreferences userInfo2 = SettingFragment.this.mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = userInfo2.edit();
            // The sign-out teardown runs only after a successful sync, in the same order as
            // onDeleteAccConfirm. The finally block dismisses the dialog, revokes access and signs
            // out even if the teardown threw.
            if (this.isSignOut) {
                try {
                    edit.remove("Email");
                    edit.remove("EmailName");
                    edit.apply();
                    AppUtils.getSession().getPrefs().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    // Row 14 goes back to the price cached in AnimeThaiInfo, or the literal
                    // default.
                    SettingFragment.this.mItems.get(14).value = userInfo2.getString("removeads", "$14.99");
                    SettingFragment.this.cleanData(true);
                    SettingFragment.this.updateUI(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        this.progressDialog.dismiss();
                        revokeAccess();
                        AppUtils.getSession().getSignInClient().signOut();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                this.progressDialog.dismiss();
                // Unless the update service is already running, it is started with the current
                // FAVORITES and FOLLOW lists. Stats are then reloaded with reloadFragment true, so
                // a new fragment instance shows the synced data.
                if (!AppUtils.getSession().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        Intent intent = new Intent(SettingFragment.this.getActivity(), AnimeUpdateService.class);
                        intent.putStringArrayListExtra("FAVORITES", AppUtils.getSession().getStorage(SettingFragment.this.getActivity()).getList("FAVORITES"));
                        intent.putStringArrayListExtra("FOLLOW", AppUtils.getSession().getStorage(SettingFragment.this.getActivity()).getList("FOLLOW"));
                        SettingFragment.this.mActivity.startService(intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                new StatsLoaderTask(true).executeOnExecutor(AppUtils.workerPool, new Void[0]);
            }
            // Reached after both success paths, never after the failure dialog.
            AppUtils.getSession().refreshStorage(SettingFragment.this.getContext(), false);
        }

        private void onSyncFailedClose(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * AsyncTask's publishProgress is protected and final. This public wrapper lets
         * importSettings, which receives the task, report progress into the same dialog.
         */
        public void updateProgress(int progress) {
            publishProgress(Integer.valueOf(progress));
        }
    }

    /**
     * Computes two display strings off the UI thread: index 0 is the download folder size and
     * index 1 the sync summary. onPreExecute fills the header counters and shows a spinner.
     * onPostExecute writes rows 9 and 10 and then either refreshes the adapter or replaces the
     * whole fragment.
     */
    private class StatsLoaderTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        /**
         * true replaces the fragment with a new instance after a data change; false only notifies
         * the adapter.
         */
        boolean reloadFragment;

        public StatsLoaderTask(boolean reloadFragment) {
            this.reloadFragment = reloadFragment;
        }

        @Override // android.os.AsyncTask
        protected String[] doInBackground(Void... params) {
            // An exception leaves the remaining slots null, and onPostExecute writes those nulls
            // into the rows.
            String[] result = new String[2];
            try {
                // keepPath is used both to locate the download folder and to look up the sync
                // summary.
                String keepPath = AppUtils.getStoragePath(SettingFragment.this.mActivity, false);
                String downPath = AppUtils.getSession().getDownloadPath(keepPath, AppUtils.getString(R.string.app_name));
                File downPathFile = new File(downPath);
                // A missing folder counts as 0 bytes. byteCountToDisplaySize rounds down to whole
                // units: 1,536,000 bytes becomes "1 MB", because 1,536,000 / 1,048,576 is about
                // 1.46.
                result[0] = FileUtils.byteCountToDisplaySize(downPathFile.exists() ? FileUtils.sizeOfDirectory(downPathFile) : 0L);
                String syncDetail = AppUtils.getSession().getSyncSummary(keepPath);
                // A null summary is shown as the text Not Available!.
                result[1] = syncDetail == null ? "Not Available!" : syncDetail;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(String[] result) {
            try {
                SettingFragment.this.isLoaded = true;
                // Row 9 takes the size as its value and row 10 the summary as its info line. Any
                // exception, including a missing activity during the replace, is printed and
                // skipped.
                SettingFragment.this.mItems.get(9).value = result[0];
                SettingFragment.this.mItems.get(10).info = result[1];
                this.progressDialog.dismiss();
                if (this.reloadFragment) {
                    // The replacement's own onCreateView starts another StatsLoaderTask with
                    // reloadFragment false, so the chain stops after one reload.
                    FragmentTransaction ft = SettingFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(com.smaato.sdk.R.id.container, SettingFragment.newInstance());
                    ft.commit();
                } else {
                    SettingFragment.this.mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            SettingFragment.this.isLoaded = false;
            SharedPreferences userInfo = SettingFragment.this.mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
            // Counters and the last sync date are filled only for a signed-in user; otherwise the
            // text views keep whatever they showed before.
            if (!userInfo.getString("Email", "").isEmpty()) {
                try {
                    SettingFragment.this.txtFavorites.setText(String.valueOf(AppUtils.getSession().getStorage(SettingFragment.this.mActivity).getList("FAVORITES").size()));
                    SettingFragment.this.txtFollow.setText(String.valueOf(AppUtils.getSession().getStorage(SettingFragment.this.mActivity).getList("FOLLOW").size()));
                    SettingFragment.this.txtDownload.setText(String.valueOf(AppUtils.getSession().getStorage(SettingFragment.this.mActivity).getList("DOWNLOAD").size()));
                    SettingFragment.this.txtRecent.setText(String.valueOf(AppUtils.getSession().getStorage(SettingFragment.this.mActivity).getList("RECENT").size()));
                    // The last sync date is shown in brackets at 10sp.
                    SettingFragment.this.txtSyncDate.setText("[" + AppUtils.getSession().getLastSyncDate(SettingFragment.this.mActivity) + "]");
                    SettingFragment.this.txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            this.progressDialog = new ProgressDialog(SettingFragment.this.mActivity);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMessage(AppUtils.getString(R.string.msg_loading_stats));
            // A spinner, because this task reports no progress.
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.show();
        }
    }

    /**
     * Public entry point that reruns the stats pass without replacing the fragment.
     */
    public void refreshData() {
        new StatsLoaderTask(false).executeOnExecutor(AppUtils.workerPool, new Void[0]);
    }

    /**
     * true asks a yes/no question and, on yes, empties the folders and all storage through
     * onCleanAllConfirm; false offers the three-option chooser that onCleanOptionSelected handles.
     */
    public void cleanData(boolean isRemoveAdsOnly) {
        if (isRemoveAdsOnly) {
            AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).create();
            alertDialog.setMessage(AppUtils.getString(R.string.setting_rmads_restore));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public final void onClick(DialogInterface dialogInterface, int i) {
                    SettingFragment.this.onCleanAllConfirm(dialogInterface, i);
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public final void onClick(DialogInterface dialogInterface, int i) {
                    SettingFragment.onCleanAllCancel(dialogInterface, i);
                }
            });
            alertDialog.show();
            return;
        }
        // The list order fixes the index onCleanOptionSelected receives: 0 clears folders and all
        // storage, 1 downloads, 2 favorites.
        CharSequence[] items = {AppUtils.getString(R.string.setting_clean_alldata), AppUtils.getString(R.string.setting_clean_downloads), AppUtils.getString(R.string.setting_clean_favorites)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
        builder.setTitle(AppUtils.getString(R.string.setting_clean_message));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                SettingFragment.this.onCleanOptionSelected(dialogInterface, i);
            }
        });
        builder.setNegativeButton(AppUtils.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                SettingFragment.onCleanOptionsCancel(dialogInterface, i);
            }
        });
        builder.show();
    }

    private void onCleanAllConfirm(DialogInterface dialog, int which) {
        // The progress dialog cannot be cancelled and stays up until the UI-thread step dismisses
        // it; that step always runs because it sits in finally.
        final ProgressDialog regDialog = ProgressDialog.show(this.mActivity, null, AppUtils.getString(R.string.dialog_message_progress), false, false);
        new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    File prog = new File(AppUtils.storePath);
                    // cleanDirectory throws for a missing directory, hence the exists checks; it
                    // empties the folder but keeps the folder itself.
                    if (prog.exists()) {
                        FileUtils.cleanDirectory(prog);
                    }
                    File cachePath = new File(AppUtils.coverPath);
                    if (cachePath.exists()) {
                        FileUtils.cleanDirectory(cachePath);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    SettingFragment.this.mActivity.runOnUiThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            // Storage is cleared on the UI thread after the file work. Unlike
                            // option 0 of the chooser, no refreshStorage call follows before the
                            // stats reload.
                            AppUtils.getSession().getStorage(SettingFragment.this.mActivity).clearAll();
                            regDialog.dismiss();
                            new StatsLoaderTask(true).executeOnExecutor(AppUtils.workerPool, new Void[0]);
                        }
                    });
                }
            }
        }).start();
    }

    private static void onCleanAllCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onCleanOptionSelected(DialogInterface dialog, int which) {
        // Shown before the switch, so each branch has to dismiss it. Cases 0 to 2 dismiss it on
        // the UI thread after their work, and any other index dismisses it at once.
        final ProgressDialog regDialog = ProgressDialog.show(this.mActivity, null, AppUtils.getString(R.string.dialog_message_progress), false, false);
        switch (which) {
            case 0:
                new Thread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        try {
                            File prog = new File(AppUtils.storePath);
                            if (prog.exists()) {
                                FileUtils.cleanDirectory(prog);
                            }
                            File cachePath = new File(AppUtils.coverPath);
                            if (cachePath.exists()) {
                                FileUtils.cleanDirectory(cachePath);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            SettingFragment.this.mActivity.runOnUiThread(new Runnable() {
                                @Override // java.lang.Runnable
                                public void run() {
                                    AppUtils.getSession().getStorage(SettingFragment.this.mActivity).clearAll();
                                    // refreshStorage with true follows clearAll, and then a stats
                                    // reload replaces the fragment.
                                    AppUtils.getSession().refreshStorage(SettingFragment.this.getContext(), true);
                                    regDialog.dismiss();
                                    new StatsLoaderTask(true).executeOnExecutor(AppUtils.workerPool, new Void[0]);
                                }
                            });
                        }
                    }
                }).start();
                return;
            // Downloads only: folders are emptied and models reset, but the other storage lists
            // are left untouched.
            case 1:
                new Thread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        try {
                            // Each downloaded id loses its session entry. When its model exists,
                            // its download flag, episode states, byte counts, chunks and storage
                            // size are reset and it is saved. Both folders are emptied afterwards.
                            ArrayList<String> mangas = AppUtils.getSession().getStorage(SettingFragment.this.mActivity).getList("DOWNLOAD");
                            Iterator<String> iterator = mangas.iterator();
                            while (iterator.hasNext()) {
                                String manga = iterator.next();
                                AppUtils.getSession().removeEntry(manga);
                                AnimeModel sample = AnimeRepository.getModel(manga);
                                if (sample != null) {
                                    sample.downloaded = false;
                                    for (AnimeModel.EpisodeModel ep : sample.episodes) {
                                        ep.downloadState = 0;
                                        ep.downloadedBytes = 0L;
                                        ep.chunks.clear();
                                    }
                                    sample.storageSize = "";
                                    AnimeRepository.saveModel(sample);
                                }
                            }
                            File prog = new File(AppUtils.storePath);
                            if (prog.exists()) {
                                FileUtils.cleanDirectory(prog);
                            }
                            File cachePath = new File(AppUtils.coverPath);
                            if (cachePath.exists()) {
                                FileUtils.cleanDirectory(cachePath);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            SettingFragment.this.mActivity.runOnUiThread(new Runnable() {
                                @Override // java.lang.Runnable
                                public void run() {
                                    // The DOWNLOAD list is emptied on the UI thread even when the
                                    // file work threw, because this step sits in finally.
                                    AppUtils.getSession().getStorage(SettingFragment.this.mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    AppUtils.getSession().refreshStorage(SettingFragment.this.getContext(), true);
                                    regDialog.dismiss();
                                    new StatsLoaderTask(true).executeOnExecutor(AppUtils.workerPool, new Void[0]);
                                }
                            });
                        }
                    }
                }).start();
                return;
            case 2:
                new Thread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // Clearing favorites involves no file work; the thread only posts the list
                        // reset to the UI thread.
                        SettingFragment.this.mActivity.runOnUiThread(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                AppUtils.getSession().getStorage(SettingFragment.this.mActivity).putList("FAVORITES", new ArrayList<>());
                                AppUtils.getSession().refreshStorage(SettingFragment.this.getContext(), true);
                                regDialog.dismiss();
                                new StatsLoaderTask(true).executeOnExecutor(AppUtils.workerPool, new Void[0]);
                            }
                        });
                    }
                }).start();
                return;
            default:
                // Any index outside 0 to 2 closes both dialogs without changing anything.
                regDialog.dismiss();
                dialog.dismiss();
                return;
        }
    }

    private static void onCleanOptionsCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Hands off to the session's remove-ads flow, using the host activity.
     */
    public void removeAds() {
        AppUtils.getSession().showRemoveAds(this.mActivity);
    }
}
