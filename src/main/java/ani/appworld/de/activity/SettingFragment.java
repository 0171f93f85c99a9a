/*
 * Builds the settings screen: a list of setting rows in a RecyclerView, plus an account panel for
 * Google sign-in, cloud backup sync, sign-out, account deletion and clearing local data. A sign-in
 * result arrives through onActivityResult and is stored in the account preferences under "Email"
 * and "EmailName". It then leads to a restore prompt that starts SyncTask. Sign-out and account
 * deletion both end by removing those keys, turning the remove-ads flags off and calling
 * cleanData(true). The inner tasks SyncTask and LoadInfoTask share the fragment's mActivity,
 * rootView and mItems. LoadInfoTask either refreshes row values in place or replaces the whole
 * fragment with a fresh instance.
 */
package ani.appworld.de.activity;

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
import ani.appworld.de.adapter.SettingAdapter;
import ani.appworld.de.common.AnimeUpdateService;
import ani.appworld.AppUtils2;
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
import app.support.NotificationScheduler2;
import app.support.SettingItem;
import app.support.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {
    /**
     * Host activity used for dialogs, preferences and storage. It is set in onCreateView, falling
     * back to the app's current activity when getActivity() returns null.
     */
    Activity mActivity;
    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;
    /**
     * False while a LoadInfoTask is between onPreExecute and onPostExecute, true once it has
     * finished.
     */
    Boolean isLoaded = false;
    /**
     * Inflated layout that every view lookup in this class, including those inside the tasks, goes
     * through.
     */
    private View rootView;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;
    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Rows handed to the adapter, in the order onCreateView adds them (24 per call). Index 9 is
     * the data-size row, index 10 the row whose info holds the backup path, and index 14 the
     * remove-ads row, whose value is a price or a check mark. Other methods write to these indices
     * directly, so adding or removing a row in front of them changes which row gets updated.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * Asks for confirmation, then deletes the remote account for the stored email off the UI
     * thread and reports the outcome back on it.
     */
    private void deleteAcc() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        AlertDialog alert = alertDialog.create();
        alert.setMessage(AppUtils.getString(R.string.dialog_delete_acc));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.txt_ok), (dialog, which) -> {
            dialog.dismiss();
            SharedPreferences userSettings = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
            new Thread(() -> {
            boolean deleted = AppUtils.deleteAccount("AnimeGerman", userSettings.getString("Email", ""));
            // Dialogs and views may only be touched on the UI thread, so the result is handled
            // after posting back to it.
            mActivity.runOnUiThread(() -> {
            if (!deleted) {
                AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(mActivity);
                AlertDialog alert1 = alertDialog1.create();
                alert1.setTitle("Action failed");
                alert1.setMessage("Failed to delete account. Please check your connection and try again!");
                alert1.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog1, which1) -> dialog1.dismiss());
                alert1.show();
            } else {
                // Success does the same clean-up as SyncTask's sign-out path. It forgets the
                // account keys and turns the persisted and static remove-ads flags off. It puts
                // the cached "removeads" price text (default "$14.99") back on row 14, offers the
                // full data wipe and shows the logged-out panel.
                SharedPreferences.Editor editor = userSettings.edit();
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    mItems.get(14).value = userSettings.getString("removeads", "$14.99");
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Revoking access and signing out are attempted even when the local clean-up
                    // above threw, so the sign-in session is ended either way.
                    try {
                        revokeAccess();
                        AppUtils.getInstance().getSignInClient().signOut();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
            });
            }).start();
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.txt_cancel), (dialog, which) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Reads the Google account from the sign-in result intent. On success it shows the display
     * name, stores the email and name in the account preferences and checks for an earlier
     * remove-ads purchase. It then offers the restore choice, switches the panel and saves the
     * account. On failure it shows the sign-in panel and a toast.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> {
                    // Signed in successfully, show authenticated UI.
                    TextView txtName = rootView.findViewById(R.id.textAccName);
                    txtName.setText(account.getDisplayName());
                    SharedPreferences recentInfo = mActivity.getSharedPreferences("AnimeGermanInfo", 0);
                    SharedPreferences.Editor editor = recentInfo.edit();
                    editor.putString("Email", account.getEmail());
                    editor.putString("EmailName", account.getDisplayName());
                    editor.apply();
                    // The callback only changes row 14's value in mItems. It does not notify the
                    // adapter itself.
                    AppUtils.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mItems.get(14).value = "✔";
                        }
                    });
                    // Right after sign-in the user chooses between replacing local data with the
                    // cloud copy and merging the two.
                    msgDataInfo();
                    updateUI(true);  //Update UI

                    AppUtils.getInstance().saveAccount(account);
                })
                .addOnFailureListener(e -> {
                    // Sign-in failed, show unauthenticated UI.
                    updateUI(false);  //Update UI
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Only request code 1, the one signIn uses, is handled; other codes are ignored. Any error
     * while reading the result is printed and swallowed, leaving the panel as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
         */

        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The positive ("get") button runs SyncTask with false, the replace mode: fetch the backup,
     * wipe local files and storage, then import. The negative ("merge") button passes true, which
     * imports the cloud copy without wiping first and then uploads. Both clear the data-changed
     * flag before the task starts.
     */
    private void msgDataInfo() {
        //show dialog info
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        AlertDialog alert = alertDialog.create();
        alert.setMessage(AppUtils.getString(R.string.dialog_restore_acc));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.txt_sync_get), (dialog, which) -> {
            dialog.dismiss();
            AppUtils.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, false);
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.txt_sync_merge), (dialog, which) -> {
            dialog.dismiss();
            AppUtils.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
        });
        alert.show();
    }

    /**
     * Revokes the app's Google access. The complete listener fires on success or failure, so
     * either way the panel ends on the sign-in view. Exceptions from getting the client are
     * printed and swallowed.
     */
    private void revokeAccess() {
        try {
            AppUtils.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * After confirmation, runs SyncTask in account mode, which imports and uploads the backup for
     * the stored email. Its onPostExecute then clears the account. No argument is passed because
     * account mode never reads one.
     */
    private void signOut() {
        //show dialog info
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        AlertDialog alert = alertDialog.create();
        alert.setMessage(AppUtils.getString(R.string.dialog_signout));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.txt_ok), (dialog, which) -> {
            dialog.dismiss();
            new SyncTask(true).executeOnExecutor(AppUtils.syncExecutor);
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.txt_cancel), (dialog, which) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Toggles the three panels together. With an account, login is hidden and account details plus
     * logout are shown; without one, the reverse.
     */
    private void updateUI(boolean isAcc) {
        if (isAcc) {
            rootView.findViewById(R.id.layoutLogin).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutAcc).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layoutLogout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.layoutLogin).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layoutAcc).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutLogout).setVisibility(View.GONE);
        }
    }

    /**
     * With isSignOut true, only confirms and then wipes the cover and store folders plus all
     * stored data. Otherwise it offers three separate clean-ups. Every path ends with
     * LoadInfoTask(true), which rebuilds the fragment from the new state.
     */
    public void cleanData(boolean isSignOut) {
        if (isSignOut) {
            //show dialog info
            AlertDialog.Builder alertdialog = new AlertDialog.Builder(mActivity);
            AlertDialog alert1 = alertdialog.create();
            alert1.setMessage(AppUtils.getString(R.string.dialog_cleardata));
            alert1.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.txt_ok), (dialog, which1) -> {
                // The progress dialog cannot be cancelled, so it stays up until the UI-thread step
                // below dismisses it.
                ProgressDialog dialog1 = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.msg_processing), false, false);
                new Thread(() -> {
                    try {
                        File pictureFile = new File(AppUtils.coverPath);
                        if (pictureFile.exists())
                            FileUtils.cleanDirectory(pictureFile);
                        File pictureFile2 = new File(AppUtils.storePath);
                        if (pictureFile2.exists())
                            FileUtils.cleanDirectory(pictureFile2);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // The storage clear and reload run in finally, so a failure while deleting
                        // files does not leave the progress dialog open.
                        mActivity.runOnUiThread(() -> {
                            //Clear all pref data
                            AppUtils.getInstance().getStorage(mActivity).clear();
                            dialog1.dismiss();

                            // LoadInfoTask(true) replaces this fragment with a new instance, which
                            // rebuilds the rows and counters from the emptied storage.
                            new LoadInfoTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                        });
                    }
                }).start();
            });
            alert1.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.txt_cancel), (dialog, which) -> dialog.dismiss());
            alert1.show();
        } else {
            // The switch below acts by position. 0 wipes the cover and store folders and all
            // stored data, 1 clears downloads, and 2 empties the FAVORITES list.
            CharSequence[] animelist = {AppUtils.getString(R.string.clear_favorite), AppUtils.getString(R.string.clear_download), AppUtils.getString(R.string.clear_history)};
            AlertDialog.Builder alertdialog = new AlertDialog.Builder(mActivity);
            alertdialog.setTitle(AppUtils.getString(R.string.dlg_dataclean_title));
            alertdialog.setItems(animelist, (dialog, which) -> {
                // One progress dialog is shown for every choice. Each case dismisses it on the UI
                // thread when its work is done.
                ProgressDialog dialog12 = ProgressDialog.show(mActivity, null, AppUtils.getString(R.string.msg_processing), false, false);
                switch (which) {
                    case 0:
                        //Clear cached files and all stored data
                        new Thread(() -> {
                            try {
                                File pictureFile = new File(AppUtils.coverPath);
                                if (pictureFile.exists())
                                    FileUtils.cleanDirectory(pictureFile);
                                File pictureFile2 = new File(AppUtils.storePath);
                                if (pictureFile2.exists())
                                    FileUtils.cleanDirectory(pictureFile2);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    //Clear all pref data
                                    AppUtils.getInstance().getStorage(mActivity).clear();
                                    // Unlike the sign-out wipe, these clean-ups mark the data as
                                    // changed.
                                    AppUtils.getInstance().setDataChanged(getContext(), true);
                                    dialog12.dismiss();

                                    new LoadInfoTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                                });
                            }
                        }).start();

                        break;
                    case 1:
                        //Remove all data in download pref
                        new Thread(() -> {
                            try {
                                // Each downloaded title is removed from the download registry. Its
                                // saved model, when one exists, is reset to not downloaded (state
                                // 0, zero bytes, no chunks, empty size) and saved back. A title
                                // without a saved model is only removed from the registry.
                                ArrayList<String> dm = AppUtils.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                                for (String anm : dm) {
                                    AppUtils.getInstance().removeDownload(anm);
                                    AnimeModel animeInfo = AnimeRepository.load(anm);
                                    if (animeInfo != null) {
                                        animeInfo.downloaded = false;
                                        animeInfo.episodes.forEach(episode -> {
                                            episode.downloadState = 0;
                                            episode.downloadedBytes = 0;
                                            episode.chunks.clear();
                                        });
                                        animeInfo.storageSize = "";

                                        AnimeRepository.save(animeInfo);
                                    }
                                }

                                // After the models are reset, the cover and store folders are
                                // emptied as well.
                                File voices = new File(AppUtils.coverPath);
                                if (voices.exists())
                                    FileUtils.cleanDirectory(voices);
                                voices = new File(AppUtils.storePath);
                                if (voices.exists())
                                    FileUtils.cleanDirectory(voices);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    //Empty the download list
                                    AppUtils.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    AppUtils.getInstance().setDataChanged(getContext(), true);
                                    dialog12.dismiss();

                                    new LoadInfoTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                                });
                            }
                        }).start();

                        break;
                    case 2:
                        //Remove all data in favorites pref
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            ArrayList<String> hist = new ArrayList<>();
                            AppUtils.getInstance().getStorage(mActivity).putList("FAVORITES", hist);
                            AppUtils.getInstance().setDataChanged(getContext(), true);
                            dialog12.dismiss();

                            new LoadInfoTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                        })).start();

                        break;
                    // Reached only with an index beyond the three entries; it closes both dialogs.
                    default:
                        dialog12.dismiss();
                        dialog.dismiss();
                        break;
                }
            });

            alertdialog.setNegativeButton(AppUtils.getString(R.string.cancel), (dialog, id) -> dialog.dismiss());

            alertdialog.show();
        }
    }

    /**
     * The host must be Main, since the cast throws for any other activity. Section 6 is reported
     * to it on attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting_de, container, false);
        // getActivity() can be null at this point, so the app-wide current activity is used
        // instead.
        mActivity = getActivity() == null ? AppUtils.getInstance().getCurrentActivity() : getActivity();
        rootView.findViewById(R.id.layoutLogin).setOnClickListener(v -> signIn());
        rootView.findViewById(R.id.layoutLogoutButton).setOnClickListener(v -> signOut());
        rootView.findViewById(R.id.layoutDelete).setOnClickListener(v -> deleteAcc());

        //setup account info textview
        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
        btnSync = rootView.findViewById(R.id.btnSync);
        // The sync button plays a 500 ms wave animation and starts a merge sync (argument true).
        btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            new SyncTask(false).executeOnExecutor(AppUtils.syncExecutor, true);
        });

        SharedPreferences userSettings = mActivity.getSharedPreferences("AnimeGermanInfo", 0);
        // The remove-ads price starts from the cached preference, defaulting to "$14.99". While
        // ads are still shown and billing details are loaded, the price of the "removeads" SKU
        // overwrites both the cache and this local value. For example, a SKU price of "€4.99" is
        // stored and then displayed on row 14.
        String removeads = userSettings.getString("removeads", "$14.99");
        // appData is a static shared object, created here only if nothing has created it yet.
        if (AppUtils.appData == null)
            AppUtils.appData = AppUtils2.create(mActivity);
        if (!AdManager.adsRemoved && (AppUtils.getInstance().skuDetails != null)) {
            for (SkuDetails details : AppUtils.getInstance().skuDetails) {
                String sku = details.getSku();
                String price = details.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = userSettings.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    removeads = price;
                }
            }
        }

        listSetting = rootView.findViewById(R.id.recycler_gchooser);
        SharedPreferences prefrertwo = mActivity.getSharedPreferences("RootInfo", 0);
        // The source name is upper-cased and padded with two spaces, e.g. "sub" becomes "SUB  ". A
        // missing key gives just the two spaces.
        String audio_sp = prefrertwo.getString("ANIME-SOURCE", "");
        audio_sp = audio_sp.toUpperCase() + "  ";

        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_animeindo, AppUtils.getString(R.string.chrome_cast_options), audio_sp));
        // Rows with icon 0 and empty title and value sit between the groups of rows.
        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.ic_orientation, AppUtils.getString(R.string.menu_rate_app), ""));
        mItems.add(new SettingItem(R.drawable.ic_language, AppUtils.getString(R.string.txt_header_account), ""));
        mItems.add(new SettingItem(R.drawable.ic_quality, AppUtils.getString(R.string.txt_share_title), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_fullscreen, AppUtils.getString(R.string.menu_about), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_notifications, AppUtils.getString(R.string.menu_updates), ""));
        mItems.add(new SettingItem(0, "", ""));

        // The "...KB" placeholder stays until LoadInfoTask writes the measured data size into this
        // row.
        mItems.add(new SettingItem(R.drawable.ic_cache, AppUtils.getString(R.string.menu_data_clean), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage, AppUtils.getString(R.string.menu_clear_restore_vpn), ""));
        mItems.add(new SettingItem(R.drawable.delete, AppUtils.getString(R.string.title_activity_downloads), ""));
        // The value is the number of entries in the BLOCK list, as text.
        mItems.add(new SettingItem(R.drawable.ic_block_tags, AppUtils.getString(R.string.name_filter), AppUtils.getInstance().getStorage(mActivity).getList("BLOCK").size() + ""));

        mItems.add(new SettingItem(0, "", ""));

        // Row 14 shows a check mark once ads are removed, otherwise the price worked out above.
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.txt_removead), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_subscribe, AppUtils.getString(R.string.txt_removead), removeads));
        }

        mItems.add(new SettingItem(R.drawable.ic_reset_ads, AppUtils.getString(R.string.txt_restoread), ""));

        mItems.add(new SettingItem(R.drawable.ic_bds_store, AppUtils.getString(R.string.menu_privacy_policy), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppUtils.getString(R.string.menu_policy_share), ""));
        mItems.add(new SettingItem(R.drawable.ic_instagram, AppUtils.getString(R.string.menu_feedback), ""));

        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_facebook_square, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_bug, AppUtils.getString(R.string.menu_telegram), ""));
        mItems.add(new SettingItem(R.drawable.ic_telegram, AppUtils.getString(R.string.menu_google_plus), ""));
        mItems.add(new SettingItem(R.drawable.ver, AppUtils.getString(R.string.menu_app_version), "3.1.2"));

        //setup setting adapter
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.setting_item, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Fills the counters and row values in place, without replacing the fragment.
        new LoadInfoTask(false).executeOnExecutor(AppUtils.backgroundExecutor);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // AdManager.adsRemoved is static and can change while the fragment is off screen. Row 14
        // is set to the check mark, and the list redrawn, only when it is not already showing.
        if (AdManager.adsRemoved) {
            if (!mItems.get(14).value.equalsIgnoreCase("✔")) {
                mItems.get(14).value = "✔";
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs a cloud sync on AppUtils.syncExecutor behind a horizontal progress dialog. In account
     * mode (sign-out) it imports the backup and uploads it, and onPostExecute then signs the user
     * out. Otherwise the first argument picks merge (true) or replace (false); on success the
     * update service is restarted and the fragment reloaded.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        /**
         * True only for the sign-out sync started by signOut.
         */
        boolean accountMode;

        public SyncTask(boolean accountMode) {
            this.accountMode = accountMode;
        }

        @Override
        protected void onPreExecute() {

            //Stop the update service while syncing
            if (AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                // The update service is stopped before syncing. Only the non-account success path
                // in onPostExecute starts it again.
                AppUtils.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getString(R.string.msg_processing));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... accs) {
            //Clear download info of stored manga entries
            try {
                // First step: for every stored "MANGA-" entry whose title is not in the DOWNLOAD
                // list, download chunks are cleared and the model is saved. The scan over all
                // stored keys sits inside the loop over DOWNLOAD, so with an empty DOWNLOAD list
                // nothing is touched. Errors here are printed and do not stop the sync.
                ArrayList<String> dowitems = AppUtils.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                for (String anm : dowitems) {
                    HashMap<String, ?> keys = (HashMap<String, ?>) AppUtils.getInstance().getStorage(mActivity).getAll();
                    for (String key : keys.keySet()) {
                        if (key.startsWith("MANGA-")) {
                            if (!dowitems.contains(key.replaceFirst("MANGA-", ""))) {
                                // Values under "MANGA-" keys are cast to AnimeModel. A value of
                                // another type throws, which the catch below swallows.
                                AnimeModel info = (AnimeModel) keys.get(key);
                                //Remove all downloading info
                                for (int i = 0; i < info.episodes.size(); i++) {
                                    info.episodes.get(i).chunks.clear();
                                    //Save data
                                    AnimeRepository.save(info);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                SharedPreferences userInfo = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
                String email = userInfo.getString("Email", "");

                // Account mode imports the backup and then uploads. An upload failure returns
                // false, so onPostExecute shows the failure dialog and the account stays signed
                // in.
                if (accountMode) {
                    NotificationScheduler2.getInstance().importData(AppUtils.fetchBackup("AnimeGerman", email), this);
                    publishProgress(80);

                    if (!AppUtils.uploadBackup("AnimeGerman", email))
                        return false;
                } else {
                    // The first argument is required in this mode. Executing without one throws,
                    // and the catch below turns that into a failed sync.
                    boolean getMode = accs[0];
                    // Replace mode fetches the cloud copy first, then wipes temp and cache files
                    // and all stored data. If the fetch fails, local data is left untouched.
                    HashMap<String, Object> info = null;
                    if (!getMode) {
                        info = AppUtils.fetchBackup("AnimeGerman", email);
                        if (info == null)
                            return false;

                        File pictureFile = new File(AppUtils.coverPath);
                        if (pictureFile.exists())
                            FileUtils.cleanDirectory(pictureFile);
                        File pictureFile2 = new File(AppUtils.storePath);
                        if (pictureFile2.exists())
                            FileUtils.cleanDirectory(pictureFile2);

                        //Clear all stored data
                        AppUtils.getInstance().getStorage(mActivity).clear();
                    }

                    // Progress for replace mode goes 10, 30, 90, 100; merge mode posts 10, 80,
                    // 100; account mode posts 80, 100. Values posted through updateProgress come
                    // on top of these.
                    publishProgress(10);

                    // Get cloud info for account
                    if (getMode) {
                        // Merge mode fetches the backup here, after the 10% mark, and must also
                        // upload successfully to count as done.
                        NotificationScheduler2.getInstance().importData(AppUtils.fetchBackup("AnimeGerman", email), this);
                        publishProgress(80);
                        if (!AppUtils.uploadBackup("AnimeGerman", email))
                            return false;
                    } else {
                        publishProgress(30);

                        // Replace mode imports the copy fetched before the wipe rather than
                        // fetching again.
                        NotificationScheduler2.getInstance().importData(info, this);

                        publishProgress(90);
                    }
                }

                publishProgress(100);

            } catch (Throwable e) {
                // Any exception, including a failed folder wipe or import, ends the sync as
                // failed.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * publishProgress is protected in AsyncTask. This public wrapper lets code outside the
         * task, such as the importData calls that receive this task, post progress values.
         */
        public void updateProgress(int value) {
            publishProgress(value);
        }

        @Override
        protected void onProgressUpdate(Integer... value) {
            // Runs on the UI thread. Only the first value of each batch is used, read as a
            // percentage since setMax(100).
            progressDialog.setProgress(value[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success in account mode, the account keys and remove-ads state are reset as in
            // deleteAcc. Otherwise the update service is restarted and the fragment rebuilt.
            if (result) {
                SharedPreferences userInfo = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userInfo.edit();

                if (accountMode) {
                    try {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();
                        AppUtils.getInstance().getSettings().putBoolean("removeads", false);
                        AdManager.adsRemoved = false;
                        mItems.get(14).value = userInfo.getString("removeads", "$14.99");
                        cleanData(true);
                        updateUI(false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The dialog is dismissed, access revoked and the user signed out even
                            // if the clean-up above threw.
                            progressDialog.dismiss();
                            revokeAccess();
                            AppUtils.getInstance().getSignInClient().signOut();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    progressDialog.dismiss();
                    //Check if services are running
                    if (!AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            //start services
                            Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppUtils.getInstance().getStorage(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppUtils.getInstance().getStorage(getActivity()).getList("FOLLOW"));
                            mActivity.startService(intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Rebuilds this fragment so the counters and rows reflect the synced data.
                    new LoadInfoTask(true).executeOnExecutor(AppUtils.backgroundExecutor);
                }
            } else {
                // On failure the method returns before the final line, so the data-changed flag is
                // left as it was.
                progressDialog.dismiss();
                //Failed
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
                AlertDialog alert = alertDialog.create();
                alert.setTitle("Sync Failed");
                alert.setMessage("Can't synchronize data. Please check your connection and try again!");
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alert.show();
                return;
            }
            // Reached only after a successful sync, in either mode.
            AppUtils.getInstance().setDataChanged(getContext(), false);
        }
    }

    /**
     * Measures the app's data folder and looks up the backup directory in the background, with a
     * spinner shown meanwhile. It then writes both into mItems, and either redraws the list or
     * replaces the fragment.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {
        boolean refreshFragment;
        ProgressDialog progressDialog;

        public LoadInfoTask(boolean refreshFragment) {
            this.refreshFragment = refreshFragment;
        }

        @Override
        protected String[] doInBackground(Void... urls) {
            // Slot 0 holds the display size of the app folder and slot 1 the backup directory
            // text. If anything throws, the slots not yet set stay null.
            String[] info = new String[2];

            //Get Data Info - Update version
            String datasize;
            String updateVersion;
            try {
                //Get Data Info
                String dataPath = AppUtils.getStorageDir(mActivity, false);
                String appDirPath = AppUtils.getInstance().joinPath(dataPath, AppUtils.getString(R.string.app_name));
                File pictureFile = new File(appDirPath);
                long size = 0;
                if (pictureFile.exists())
                    size = FileUtils.sizeOfDirectory(pictureFile);
                // byteCountToDisplaySize rounds down to whole units, e.g. 1,536,000 bytes gives "1
                // MB". A missing folder gives "0 bytes".
                datasize = FileUtils.byteCountToDisplaySize(size);
                info[0] = datasize;

                // Get Updates info
                String path = AppUtils.getInstance().getBackupDir(dataPath);
                // A null backup directory is shown as "Not Available!".
                updateVersion = (path == null ? "Not Available!" : path);
                info[1] = updateVersion;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return info;
        }

        @Override
        protected void onPostExecute(String[] info) {
            try {
                isLoaded = true;
                mItems.get(9).value = info[0];
                mItems.get(10).info = info[1];

                // The spinner is dismissed before the fragment is replaced or the list is redrawn.
                progressDialog.dismiss();
                if (refreshFragment) {
                    //Reload this fragment
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Commits a replacement of the container's fragment with a fresh instance,
                    // whose onCreateView rebuilds every row and starts its own
                    // LoadInfoTask(false).
                    ft.replace(com.smaato.sdk.R.id.container, SettingFragment.newInstance());
                    ft.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;
            SharedPreferences userInfo = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
            if (!userInfo.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppUtils.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppUtils.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppUtils.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppUtils.getInstance().getStorage(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText("[" + AppUtils.getInstance().getLastSyncDate(mActivity) + "]");
                    // The sync date is drawn at 10sp.
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppUtils.getString(R.string.msg_loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Picks the panel from the stored email on each start. The name field shows the email here,
     * while a fresh sign-in shows the display name.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences userInfo = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
        if (userInfo.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) rootView.findViewById(R.id.textAccName)).setText(userInfo.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Request code 1 must match the check in onActivityResult.
     */
    private void signIn() {
        // Open the Google sign-in screen
        startActivityForResult(AppUtils.getInstance().getSignInClient().getSignInIntent(), 1);
    }

    /**
     * Re-reads the counters and row values without replacing the fragment.
     */
    public void refreshData() {
        new LoadInfoTask(false).executeOnExecutor(AppUtils.backgroundExecutor);
    }

    /**
     * Used by LoadInfoTask to swap in a fresh copy; it takes no arguments.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * Row 14 switches to the check mark in onResume once AdManager.adsRemoved is true.
     */
    public void removeAds() {
        // Start billing purchase flow
        AppUtils.getInstance().purchaseRemoveAds(mActivity);
    }
}
