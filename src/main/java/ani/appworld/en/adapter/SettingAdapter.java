/*
 * Binds a list of settings rows into a RecyclerView and gives each row its views and actions based
 * on the icon resource of its SettingItem. Rows with icon 0 are drawn as plain section headers.
 * Every other row shows its icon, title and value, and each known icon adds its own click action,
 * spinner, switch or segmented control. The actions read and write settings through AppUtils and
 * shared preferences, and they open links or share intents through safeStartActivity. They also
 * call back into the owning SettingFragment to clean data, remove ads or refresh the list, while
 * the storage row tracks its last applied spinner index in iItemSelected and may copy the old
 * download folder on a background thread.
 */
package ani.appworld.en.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.Root;
import ani.appworld.AppUtils;
import ani.appworld.StorageUtils;
import ani.appworld.en.activity.SettingFragment;
import ani.appworld.en.notifications.NotificationEventReceiver;
import ani.appworld.module.SettingHolder;

import app.support.AdManager;
import app.support.AnimeSiteManager;
import app.support.SettingItem;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ironsource.sdk.mediation.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Apart from iItemSelected, no per-row state is kept here. Visibility, layout rules and listeners
 * are set again on every bind, because the same holder is reused for different rows.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Context for every dialog, toast, preference read and activity launch made by the rows. Its
     * finish is called when the anime source is reset.
     */
    private Activity mActivity;
    /**
     * Receives the cache cleanup, remove-ads and refresh callbacks. refreshData is how the storage
     * row asks for the list to be redrawn after a change.
     */
    private SettingFragment mFragment;

    /**
     * Layout inflated for every row by onCreateViewHolder. Only one view type exists, so header
     * and normal rows share this layout and differ only by which child views are visible.
     */
    private int layoutResourceId;
    /**
     * Kept by reference from the constructor, so value and info fields changed by the handlers
     * here appear on the next bind of that row.
     */
    private List<SettingItem> menuItems;

    /**
     * Index of the storage spinner entry last applied. onItemSelected ignores callbacks for this
     * index. It is set on each bind of the storage row and again once a move finishes or is
     * cancelled.
     */
    private int iItemSelected = 0;

    public SettingAdapter(SettingFragment fragment, Activity activity, int layoutResourceId, List<SettingItem> menuItemTitles) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItemTitles;
    }

    /**
     * A row counts as enabled only when its item has a nonzero icon, since icon 0 marks a header
     * that gets no action.
     */
    public boolean isEnabled(final int position) {
        return (menuItems.get(position).iconRes != 0);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final SettingHolder holder, final int position) {

        // A bind for a position at or past the end of the list leaves the holder untouched.
        if (position < menuItems.size()) {

            // Captured so the anonymous spinner listener below can reach the adapter and list,
            // because inside that listener this refers to the listener itself.
            final SettingAdapter mAdapter = this;
            final List<SettingItem> mList = menuItems;

            final SettingItem settingItem = menuItems.get(position);

            // A null entry returns before any listener or visibility is reset.
            if (settingItem == null) return;

            // A Throwable from any row branch is only printed, so one failing row does not stop
            // binding. The TV focus code after this block still runs.
            try {
                // Only some rows below set a click action. Clearing it first stops a reused holder
                // from keeping the action of the row it showed before. Clearing the switch
                // listener also keeps the later setChecked calls from firing a previous row's
                // toggle handler.
                holder.itemView.setOnClickListener(null);
                holder.switchButton.setOnCheckedChangeListener(null);
                // Icon 0 marks a header. It gets the header background, and every child view is
                // hidden with GONE.
                if (settingItem.iconRes == 0) {

                    holder.itemView.setBackgroundResource(R.drawable.ic_background);
                    holder.itemIcon.setVisibility(View.GONE);
                    holder.itemTitle.setVisibility(View.GONE);
                    holder.itemValue.setVisibility(View.GONE);

                    holder.storageInfo.setVisibility(View.GONE);
                    holder.btnInfo.setVisibility(View.GONE);

                    holder.segmentControl.setVisibility(View.GONE);
                    holder.switchButton.setVisibility(View.GONE);
                    holder.imageButton.setVisibility(View.GONE);
                    holder.spinner.setVisibility(View.GONE);

                } else {
                        // Normal rows show icon, title and value. The extra controls are set
                        // INVISIBLE, so they keep their space, while storageInfo is GONE. The icon
                        // blocks below make visible only the control that row uses.
                        holder.itemView.setBackgroundColor(Color.WHITE);
                    holder.itemIcon.setVisibility(View.VISIBLE);
                    holder.itemTitle.setVisibility(View.VISIBLE);
                    holder.itemValue.setVisibility(View.VISIBLE);

                    holder.itemIcon.setImageResource(settingItem.iconRes);
                    holder.itemTitle.setText(settingItem.title);
                    holder.itemValue.setText(settingItem.value);


                    holder.btnInfo.setVisibility(View.INVISIBLE);
                    holder.storageInfo.setVisibility(View.GONE);

                    holder.segmentControl.setVisibility(View.INVISIBLE);
                    holder.switchButton.setVisibility(View.INVISIBLE);
                    holder.imageButton.setVisibility(View.INVISIBLE);
                    holder.spinner.setVisibility(View.INVISIBLE);
                }

                // Each block below matches one icon and is a separate if. When an icon matches
                // twice, the later listener replaces the earlier one, which the two switch rows
                // rely on at the end.
                if (settingItem.iconRes == R.drawable.ic_mangaworld) {


                    // This row keeps a light yellow background, and the TV focus handler restores
                    // that colour on focus loss.
                    holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC")); // light yellow

                    holder.itemView.setOnClickListener(v -> {

                        // Each click action first plays a 500 ms shake animation on the touched
                        // view.
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);

                        try {

                            String appName = "com.mangaworld.appfour";
                            // When the package has a launch intent it is started. Otherwise a
                            // store link made from AppUtils.storeUrlPrefix plus the package name
                            // is opened.
                            Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(appName);
                            if (launchIntent == null) {
                                safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(AppUtils.storeUrlPrefix + appName)));
                            } else {
                                safeStartActivity(mActivity, launchIntent);
                            }

                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                    });

                }

                if (settingItem.iconRes == R.drawable.ic_cache) {

                    holder.itemView.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        // The fragment performs the cleanup itself, called here with false.
                        mFragment.cleanData(false);

                    });

                }

                if (settingItem.iconRes == R.drawable.ic_animeindo) {

                    holder.itemView.setOnClickListener(v -> {

                                YoYo.with(Techniques.Shake).duration(500).playOn(v);

                                // Asks for confirmation before the stored anime source is cleared.
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                AlertDialog alert = builder.create();

                                alert.setMessage(mActivity.getString(R.string.reset_source_message));

                                alert.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> {
                                    alert.dismiss();
                                    // Removing ANIME-SOURCE from the RootInfo preferences comes
                                    // before the restart. Root is then started with CLEAR_TOP and
                                    // no animation, and this activity is finished, so the app
                                    // reopens at Root with no source stored.
                                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                                    sharedPreferences.edit().remove("ANIME-SOURCE").apply();

                                    Intent intent = new Intent(mActivity, Root.class).addFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION
                                    );
                                    safeStartActivity(mActivity, intent);
                                    mActivity.finish();


                                });

                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which) -> {
                                    alert.dismiss();
                                });

                                alert.show();

                            }

                    );

                }

                if (settingItem.iconRes == R.drawable.ic_block_tags) {

                    holder.itemView.setOnClickListener(v -> {

                        // Shows the stored BLOCK list as a multi-choice list with every box
                        // checked. Unchecking a tag and pressing OK removes it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(mActivity.getString(R.string.block_tags));


                        ArrayList<String> items = AppUtils.getSettings().getPrefs(mActivity).getList("BLOCK");
                        final String[] blockedUsers = items.toArray(new String[0]);
                        // Only this display copy is sorted, and checkedItems indexes follow the
                        // sorted array.
                        Arrays.sort(blockedUsers);
                        final boolean[] checkedItems = new boolean[blockedUsers.length];
                        Arrays.fill(checkedItems, true);

                        builder.setMultiChoiceItems(blockedUsers, checkedItems, (dialogInterface, which, isChecked) -> {
                            checkedItems[which] = isChecked;

                        });

                        builder.setPositiveButton("OK", (dialogInterface, which) -> {
                            // On OK the stored list is read again, and each unchecked tag is
                            // removed from it by value. Example: stored [b, a, c] is shown as a,
                            // b, c; unchecking b saves [a, c], which keeps the stored order.
                            ArrayList<String> currentBlocks = AppUtils.getSettings().getPrefs(mActivity).getList("BLOCK");
                            for (int i = 0; i < checkedItems.length; i++) {
                                if (!checkedItems[i]) {
                                    currentBlocks.remove(blockedUsers[i]);
                                }
                            }
                            AppUtils.getSettings().getPrefs(mActivity).putList("BLOCK", currentBlocks);

                            // The remaining tag count is written as text into menuItems entry 12,
                            // and the row at the tapped position is rebound.
                            menuItems.get(12).value = ("" + currentBlocks.size());
                            notifyItemRangeChanged(position, 1);
                        });

                        builder.setNegativeButton("Cancel", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    });


                }


                if (settingItem.iconRes == R.drawable.ic_bds_store) {

                    holder.itemView.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);

                        String packageName = mActivity.getPackageName();
                        // An official package name opens a fixed web link ending in that package
                        // name. Any other name opens a fixed store link.
                        if (AppUtils.isOfficialPackage(packageName)) {
                            try {
                                safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://t.me/samplechannel/" + packageName)));
                            } catch (ActivityNotFoundException anf) {
                                anf.printStackTrace();
                            }

                        } else {
                            try {
                                safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://apps.example/?store_name=sample-store")));
                            } catch (ActivityNotFoundException anf) {
                                anf.printStackTrace();
                            }
                        }

                    });

                }

                if (settingItem.iconRes == R.drawable.ic_share) {
                    holder.itemView.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);

                        try {
                            // sourceDir is the path of the installed APK, which is attached to the
                            // share intent.
                            String appPath = mActivity.getApplicationInfo().sourceDir;

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("application/vnd.android.package-archive");

                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://downloads.example");


                            // From API 24 (N) on, a file URI passed in an intent can raise
                            // FileUriExposedException, so a content URI from the FileProvider
                            // authority is used there. Older versions pass a plain file URI.
                            Uri apkURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    ?
                                    FileProvider.getUriForFile(
                                            mActivity,
                                            "ani.appworld.twelve.provider",
                                            new File(appPath))
                                    : Uri.fromFile(new File(appPath));

                            sendIntent.putExtra(Intent.EXTRA_STREAM, apkURI);
                            // Lets the receiving app read the content URI for this share.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            safeStartActivity(mActivity, Intent.createChooser(sendIntent, "Share app via"));

                        } catch (Throwable ex) {

                            // A failure above, such as FileProvider not covering the APK path,
                            // falls back to sharing only the subject and link text.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                            intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://downloads.example");
                            safeStartActivity(mActivity, Intent.createChooser(intent, "Share app via"));
                        }

                    });
                }

                if (settingItem.iconRes == R.drawable.ic_instagram) {
                    holder.itemView.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);

                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.siteUrl)));

                    });
                }

                // Bound only while AdManager.adsRemoved is false. Otherwise the row has no click
                // action, because the listener was cleared at the top of the bind.
                if (settingItem.iconRes == R.drawable.ic_subscribe && !AdManager.adsRemoved) {
                    holder.itemView.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        mFragment.removeAds();

                    });
                }

                if (settingItem.iconRes == R.drawable.ic_reset_ads) {
                    holder.itemView.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        AdManager.showRemoveAdsDialog(mActivity);

                    });
                }

                if (settingItem.iconRes == R.drawable.ic_storage) {

                    // The storage row shows its info text, an info button and a spinner of storage
                    // locations.
                    holder.storageInfo.setText(settingItem.info);

                    holder.storageInfo.setVisibility(View.VISIBLE);
                    holder.spinner.setVisibility(View.VISIBLE);
                    holder.btnInfo.setVisibility(View.VISIBLE);

                    holder.btnInfo.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        // The info button shows the current AppUtils.storePath as a toast.
                        Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                    });

                    // Storage is scanned once and cached in AppUtils.storageList. Later binds
                    // reuse the cached list while it is not empty.
                    if(AppUtils.storageList.size() == 0) {
                        AppUtils.storageList = StorageUtils.scanStorage(mActivity);
                    }

                    String[] arr = new String[AppUtils.storageList.size()];

                    // Finds the spinner index whose entry label equals the selected storage path.
                    // Labels are compared, not the entries themselves.
                    String downloadPath = AppUtils.getSelectedStoragePath(mActivity, true);
                    int iCurrentIndex = -1;
                    int i = 0;
                    for (StorageUtils.StorageEntry item : AppUtils.storageList) {
                        arr[i] = item.getLabel();
                        if (downloadPath != null && downloadPath.contentEquals(arr[i])) {
                            iCurrentIndex = i;
                        }
                        i++;
                    }

                    // The current path is not among the scanned entries: append it as an extra choice
                    if(iCurrentIndex == -1 &&  downloadPath != null) {
                        // Example: labels [A, B] and a path P that matches neither become [A, B,
                        // P], with P selected at index 2.
                        String[] arrX = new String[arr.length + 1];

                        for (int ix=0; ix < arr.length; ix++) {
                            arrX[ix] = arr[ix];
                        }

                        arrX[arr.length] = downloadPath;

                        iCurrentIndex = arr.length;
                        arr = arrX;
                    }

                    // When nothing matches and the path is null, the first entry is shown.
                    if(iCurrentIndex < 0) {
                        iCurrentIndex = 0;
                    }

                    ArrayAdapter<String> adapterDD = new ArrayAdapter(mActivity, R.layout.item_storage, arr);
                    adapterDD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.spinner.setAdapter(adapterDD);
                    ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                    // Passing false selects the entry without animation.
                    holder.spinner.setSelection(iCurrentIndex, false);
                    // Recording this index lets onItemSelected ignore a callback for the already
                    // selected entry, such as one a Spinner can deliver after its first layout.
                    iItemSelected = iCurrentIndex;

                    holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, long id) {
                            // This position is the spinner's own, which shadows the bind position.
                            if (position == iItemSelected) return;

                            // The folder is read before setDownloadEntry runs. The move step
                            // copies only when this value differs from AppUtils.storePath
                            // afterwards.
                            final String downloadPath = AppUtils.storePath;

                            // The path appended as an extra choice has index equal to
                            // storageList.size(), so picking it lands here. Item 10's info is
                            // then set to "Not Available!".
                            if (position >= AppUtils.storageList.size() || position < 0) {
                                SettingItem item = mList.get(10);
                                item.info = "Not Available!";
                                mAdapter.notifyItemChanged(10);
                                return;
                            }

                            // Only indexes inside storageList reach this point, so the lookup
                            // cannot go out of range.
                            StorageUtils.StorageEntry entry = AppUtils.storageList.get(position);

                            // An entry flagged unavailable is refused with a message. Row 10 is
                            // rebound, and no storage change is saved.
                            if (entry.unavailable) {
                                AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                                dialog.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                        (d, which) -> d.dismiss());

                                dialog.show();

                                mAdapter.notifyItemChanged(10);
                                return;
                            }

                            // The new entry is stored before the copy prompt, so
                            // AppUtils.storePath names the new folder from here on, while
                            // downloadPath still holds the old one.
                            AppUtils.setDownloadEntry(mActivity, entry);
                            AppUtils.logEvent(mActivity, "AnimeOnline_DL", "AnimeOnline_CV");

                            // When the value text of menu item 9 does not start with "0", the user
                            // is asked whether to copy the existing folder. Otherwise the fragment
                            // only refreshes.
                            if (!mList.get(9).value.startsWith("0")) {

                                    AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                                    alert.create();
                                    alert.setMessage(mActivity.getString(R.string.wanna_copy_folder));

                                    alert.setPositiveButton(mActivity.getString(R.string.ok), (dialog, which) -> {
                                        // Move files
                                        dialog.dismiss();
                                        // Measures the old folder, counting a missing folder as
                                        // size 0. When hasEnoughSpace rejects that size, an error
                                        // dialog is shown and nothing is copied.
                                        long dataSize = 0;

                                        final File downloadDirectory = new File(downloadPath);

                                        if (downloadDirectory.exists()) {
                                            dataSize = FileUtils.sizeOfDirectory(downloadDirectory);
                                        }

                                        if (!AppUtils.getSettings().hasEnoughSpace(dataSize)) {
                                            mActivity.runOnUiThread(() -> {
                                                AlertDialog dialog1 = new AlertDialog.Builder(mActivity).create();
                                                dialog1.setTitle(mActivity.getString(R.string.single_err));
                                                dialog1.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                                                dialog1.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                                        (d, which1) -> {
                                                            d.dismiss();
                                                            mActivity.runOnUiThread(() -> {
                                                                mFragment.refreshData();
                                                            });
                                                        });
                                                dialog1.show();

                                            });
                                            return;
                                        }

                                        // The progress dialog cannot be cancelled, so it stays up
                                        // until the copy thread's finally block dismisses it.
                                        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.moving_data), mActivity.getString(R.string.plz_wait), false, false);

                                        // Copying runs off the UI thread, and each UI change from
                                        // this thread goes through runOnUiThread.
                                        new Thread(() -> {
                                            try {

                                                final File downloadDir = new File(downloadPath);

                                                // The copy is skipped when the paths are equal
                                                // ignoring case or the old folder is missing. The
                                                // old folder is deleted only after copyDirectory
                                                // returns, so a copy that throws leaves it in place.
                                                if (!downloadPath.equalsIgnoreCase(AppUtils.storePath) && downloadDir.exists()) {
                                                    // only if the paths are different
                                                     FileUtils.copyDirectory(downloadDir, new File(AppUtils.storePath));
                                                     FileUtils.deleteDirectory(downloadDir);
                                                }

                                            } catch (Exception etc) {
                                                mActivity.runOnUiThread(() -> {

                                                    // The toast is shown only when the exception has a
                                                    // message, and the stack trace is printed either
                                                    // way.
                                                    if (etc.getLocalizedMessage() != null) {
                                                        Toast.makeText(mActivity, "ERROR: " + etc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                    }

                                                });
                                                etc.printStackTrace();
                                            } finally {
                                                // clean up
                                                mActivity.runOnUiThread(() -> {
                                                    // Runs after both success and failure. It closes the
                                                    // progress dialog, refreshes the list and records
                                                    // the new position as applied.
                                                    progressDialog.dismiss();
                                                    mFragment.refreshData();
                                                    iItemSelected = position;
                                                });
                                            }
                                        }).start();
                                    });

                                    alert.setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> {
                                        dialog.dismiss();
                                        // Cancelling keeps the new storage choice without copying
                                        // anything, and records the position as applied.
                                        AppUtils.getSettings().getContextActivity(mActivity).runOnUiThread(() -> {
                                            mFragment.refreshData();
                                            iItemSelected = position;
                                        });
                                    });

                                    alert.show();


                            } else {

                                    // With no copy prompt, the fragment is only refreshed so the
                                    // new storage shows.
                                    AppUtils.getSettings().getContextActivity(mActivity).runOnUiThread(() -> {
                                            mFragment.refreshData();
                                    });


                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }

                    });
                }

                if (settingItem.iconRes == R.drawable.ic_language) {

                    holder.spinner.setVisibility(View.VISIBLE);
                    // The old listener is removed before setAdapter and setSelection, so those
                    // calls cannot run a handler left on this reused spinner by another row.
                    holder.spinner.setOnItemSelectedListener(null);

                    // Five fixed choices. The value saved with setIndexPrefA is the position in
                    // this array.
                    String[] downloadDelays = new String[]{mActivity.getString(R.string.auto),
                            mActivity.getString(R.string.english),
                            mActivity.getString(R.string.hindi),
                            mActivity.getString(R.string.german),
                            mActivity.getString(R.string.french),
                    };

                    ArrayAdapter<String> adapterDD = new ArrayAdapter(mActivity, R.layout.item_storage, downloadDelays);
                    adapterDD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.spinner.setAdapter(adapterDD);
                    ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                    // The stored index chooses the entry that is shown.
                    int iCurrentIndex = AppUtils.getSettings().getIndexPrefA(mActivity);

                    holder.spinner.setSelection(iCurrentIndex, false);
                    holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, long id) {

                            YoYo.with(Techniques.Shake).duration(500).playOn(selectedItemView);
                            // Every selection is saved, including the callback for the entry
                            // already shown.
                            AppUtils.getSettings().setIndexPrefA(mActivity, position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }

                    });
                }

                if (settingItem.iconRes == R.drawable.ic_quality) {

                    holder.spinner.setVisibility(View.VISIBLE);
                    holder.spinner.setOnItemSelectedListener(null);

                    // The choices come from AppUtils.getStorageLabels, and the stored index B
                    // chooses the shown entry.
                    final String[] storagePreferences = AppUtils.getStorageLabels(mActivity);

                    ArrayAdapter<String> adapterDD = new ArrayAdapter(mActivity, R.layout.item_storage, storagePreferences);
                    adapterDD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.spinner.setAdapter(adapterDD);
                    ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                    int iCurrentIndex = AppUtils.getSettings().getIndexPrefB(mActivity);
                    holder.spinner.setSelection(iCurrentIndex, false);
                    holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, long id) {

                            YoYo.with(Techniques.Shake).duration(500).playOn(selectedItemView);

                            // Only a changed index is applied, so the callback for the stored
                            // entry does not restart the activity again. On a change the index is
                            // saved and applied, restartCode is set to 5, and the activity is
                            // restarted.
                            if (AppUtils.getSettings().getIndexPrefB(mActivity) != position) {
                                AppUtils.getSettings().setIndexPrefB(mActivity, position);
                                AppUtils.applyIndexPrefB(mActivity, AppUtils.getSettings().getIndexPrefB(mActivity));
                                AppUtils.restartCode = 5;
                                AppUtils.restartActivity(mActivity, mActivity.getClass());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }

                    });
                }


                if (settingItem.iconRes == R.drawable.ic_auto_fullscreen) {

                    ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    // The switch shows the stored switch value, and each toggle is saved at once.
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.switchButton.setChecked(AppUtils.getSettings().getSwitchValue(mActivity));

                    holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                        AppUtils.getSettings().setSwitchValue(mActivity, isChecked);

                    });

                }

                if (settingItem.iconRes == R.drawable.ic_orientation) {
                    ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                    // Checks a segment from the stored mode. SENSOR_LANDSCAPE checks btnPortrait,
                    // SENSOR_PORTRAIT checks btnReverse, and any other value checks btnLandscape.
                    int iOrientationMode = AppUtils.getSettings().getOrientationMode(mActivity);

                    switch (iOrientationMode) {

                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                            holder.segmentControl.check(R.id.btnPortrait);
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                            holder.segmentControl.check(R.id.btnReverse);
                            break;
                        default:
                            holder.segmentControl.check(R.id.btnLandscape);
                            break;

                    }

                    holder.segmentControl.setVisibility(View.VISIBLE);
                    // Writes the same mapping back, storing SENSOR for btnLandscape.
                    holder.segmentControl.setOnCheckedChangeListener((radioGroup, which) -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);
                        if (which == R.id.btnPortrait) {
                            AppUtils.getSettings().setOrientationMode(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else if (which == R.id.btnReverse) {
                            AppUtils.getSettings().setOrientationMode(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else if (which == R.id.btnLandscape) {
                            AppUtils.getSettings().setOrientationMode(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                        // Applies the saved mode to the current activity right away.
                        mActivity.setRequestedOrientation(AppUtils.getSettings().getOrientationMode(mActivity));
                    });
                }
                if (settingItem.iconRes == R.drawable.ic_enable_notifications) {

                    ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    holder.switchButton.setVisibility(View.VISIBLE);

                    holder.switchButton.setChecked(AppUtils.getSettings().getNotificationsEnabled(mActivity));

                    holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);

                        // Turning the switch on schedules the background check, and turning it off
                        // cancels it.
                        if (isChecked) {

                            // Check for android version
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                // Above API 25 (N_MR1), a scheduled sync job from AnimeSiteManager
                                // is used. API 25 and below use an alarm from
                                // NotificationEventReceiver, and disabling cancels whichever of
                                // the two applies.
                                AnimeSiteManager.getInstance().scheduleSyncJob(mActivity);
                            } else {
                                NotificationEventReceiver.setupAlarm(mActivity);
                            }

                        } else {

                            // Check for android version
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                AnimeSiteManager.getInstance().cancelScheduledSync(mActivity);
                            } else {
                                NotificationEventReceiver.removeAlarm(mActivity);
                            }
                        }

                        // The preference is saved after scheduling or cancelling, for both states.
                        AppUtils.getSettings().setNotificationsEnabled(mActivity, isChecked);

                    });

                }
                if (settingItem.iconRes == R.drawable.ic_contacts) {

                    // Both the image button and the whole row open AppUtils.helpUrl, and a failure
                    // to start is only printed.
                    holder.imageButton.setVisibility(View.VISIBLE);
                    holder.imageButton.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);

                        try {
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(AppUtils.helpUrl)));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                    });

                    holder.itemView.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);

                        try {
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(AppUtils.helpUrl)));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                    });

                }

                if (settingItem.iconRes == R.drawable.ic_bug) {

                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);

                        // Builds a mailto intent. The subject joins a fixed prefix, the bracketed
                        // source name stored under ANIME-SOURCE-NAME in RootInfo (empty when
                        // absent), and a fixed version text.
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", "contact@mail.example", null));
                        final SharedPreferences connectionInfo = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);

                        String animeId = connectionInfo.getString("ANIME-SOURCE-NAME", "");
                        String subject = "[AnimeWorld-Android][" + animeId + "] " + "v3.1.2";
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        safeStartActivity(mActivity, Intent.createChooser(intent, "Choose an Email client :"));
                    });

                }

                if (settingItem.iconRes == R.drawable.ic_facebook_square) {

                    // Opens the link held in the AppUtils field named below, and a failure to
                    // start is only printed.
                    holder.itemView.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);

                        try {
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(AppUtils.githubUrl)));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                    });
                }

                if (settingItem.iconRes == R.drawable.ic_telegram) {

                    holder.itemView.setOnClickListener(v -> {

                        YoYo.with(Techniques.Shake).duration(500).playOn(v);

                        try {
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(AppUtils.discordUrl)));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                    });

                }

                // For the two switch rows, a click anywhere on the row toggles the switch.
                // performClick runs the switch's change listener just like a direct tap.
                if (settingItem.iconRes == R.drawable.ic_auto_fullscreen
                        || settingItem.iconRes == R.drawable.ic_enable_notifications) {

                    holder.itemView.setOnClickListener(v -> {
                        holder.switchButton.performClick();
                    });
                }
            } catch (final Throwable ex) {
                ex.printStackTrace();
            }

            // On TV devices, a focused row turns light gray. Losing focus restores light yellow
            // for the row with the ic_mangaworld icon and white for every other row.
            if (AppUtils.isTvDevice()) {
                holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        v.setBackgroundColor(Color.LTGRAY);
                    } else {
                        v.setBackgroundColor(settingItem.iconRes == R.drawable.ic_mangaworld ? Color.parseColor("#FFFFCC") : Color.WHITE);
                    }
                });
            }

        }
    }



    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, itemView);
    }

    // Logs the call and starts the activity, skipping a null intent
    public static void safeStartActivity(Activity activity, Intent intent) {
        // The log line is written before the null check, so it also appears for skipped calls.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // No check is made that any activity can handle the intent. In that case startActivity
        // throws ActivityNotFoundException, which some callers catch.
        activity.startActivity(intent);
    }
}
