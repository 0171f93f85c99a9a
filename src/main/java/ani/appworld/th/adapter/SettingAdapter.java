/*
 * Binds each row of a settings list to its controls and actions, choosing behaviour by the row's
 * icon resource id. A zero icon draws a separator; any other icon shows icon, title and value and
 * hides the extra controls, then a chain of independent icon checks attaches click handlers,
 * spinners, switches or a segment control. Preferences are read and written through
 * AppUtils.getSettings() and the "RootInfo" shared preferences, and some actions call back into
 * the SettingFragment to clean data, remove ads or refresh. The storage spinner switches the
 * download folder, can copy the old folder on a background thread and then refreshes the fragment.
 * The rows share the iItemSelected field, the static AppUtils.storageList and storePath, and fixed
 * row positions 9, 10 and 12 of menuItems.
 */
package ani.appworld.th.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import ani.appworld.module.SettingHolder;
import ani.appworld.th.activity.SettingFragment;
import ani.appworld.th.notifications.NotificationEventReceiver;
import ani.appworld.StorageUtils;
import ani.appworld.StorageUtils.StorageEntry;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ironsource.sdk.mediation.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.AdManager;
import app.support.AnimeThaiSource;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    private Activity mActivity;
    private SettingFragment mFragment;
    /**
     * Rows in display order; row positions 9, 10 and 12 are read or written by index, so inserting
     * or reordering rows changes which row those steps touch.
     */
    private List<SettingItem> menuItems;
    private int layoutResourceId;
    /**
     * Spinner position last accepted for the storage row; onItemSelected ignores a callback for
     * this same position, which stops the initial setSelection and repeated callbacks from
     * restarting a move.
     */
    private int iItemSelected=0;

    public SettingAdapter(SettingFragment fragment, Activity mActivity, int layoutResourceId, List<SettingItem> menuItems) {
        this.mActivity = mActivity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }


    /**
     * A row counts as enabled only when it has an icon; rows whose iconRes is 0 are separators.
     */
    public boolean isEnabled(int itemIndex){
        return menuItems.get(itemIndex).iconRes != 0;
    }

    /**
     * Holders are reused, so every bind first clears the row click listener and resets visibility
     * before the icon-specific blocks add their own handlers; a row with no matching block ends up
     * with no click action.
     */
    @Override
    public void onBindViewHolder(@NonNull final SettingHolder holder, final int pos) {
        // A position past the end of the list, or a null item, leaves the holder as it was.
        if (pos >= menuItems.size())
            return;
        final SettingItem menuItem = menuItems.get(pos);
        if (menuItem == null)
            return;

        try {
            holder.itemView.setOnClickListener(null);
            if (menuItem.iconRes == 0){ //Separator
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
            }
            else {
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(menuItem.iconRes);
                holder.itemTitle.setText(menuItem.title);
                holder.itemValue.setText(menuItem.value);

                // Controls set to INVISIBLE still take their place in the layout, while
                // storageInfo is GONE and takes none; each icon block below makes visible only the
                // control it uses.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            if (menuItem.iconRes == R.drawable.ic_mangaworld) {
                // Open companion app, or its store page when not installed
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // getLaunchIntentForPackage gives null when the package is not installed
                        // or has no launcher activity, which selects the store link; any Throwable
                        // from either start is only printed.
                        Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.mangaworld.appfour");
                        if (launchIntent == null) {
                            startActivityWithLog(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.PLAY_STORE_URL+"com.mangaworld.appfour")));
                        }
                        else {
                            startActivityWithLog(mActivity, launchIntent);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
            if (menuItem.iconRes == R.drawable.ic_cache) {
                // Clean data
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    mFragment.cleanData(false);
                });
            }

            if (menuItem.iconRes == R.drawable.ic_animeindo) {
                // Reset the selected source and restart
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // OK removes the saved "ANIME-SOURCE" key and starts Root with clear-task
                    // flags, then finishes this activity, so the user goes back to choosing a
                    // source; Cancel only closes the dialog.
                    final AlertDialog d = new AlertDialog.Builder(mActivity).create();
                    d.setMessage(mActivity.getString(R.string.reset_source_message));
                    d.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivityWithLog(mActivity, intent);
                        mActivity.finish();
                    });
                    d.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                    d.show();
                });
            }

            if (menuItem.iconRes == R.drawable.ic_block_tags) {
                // Blocked genres button
                holder.itemView.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    builder.setTitle(mActivity.getString(R.string.block_tags));
                    // Every stored tag is listed sorted and starts checked; unchecking a tag marks
                    // it for removal from the block list when OK is pressed.
                    String[] ss = AppUtils.getSettings().getPrefs(mActivity).getStringList("BLOCK").toArray(new String[]{});
                    Arrays.sort(ss);
                    final boolean[] checkedItems = new boolean[ss.length];

                    Arrays.fill(checkedItems, true);
                    builder.setMultiChoiceItems(ss, checkedItems, (dialog, which, isChecked) -> checkedItems[which] = isChecked);
                    builder.setPositiveButton("OK", (dialog, id) -> {
                        // The list is read again from preferences and entries are removed by
                        // value, so the sorted order of ss does not matter. Example: stored [c, a,
                        // b] with b unchecked saves [c, a] and sets row 12's value to "2".
                        ArrayList<String> list = AppUtils.getSettings().getPrefs(mActivity).getStringList("BLOCK");
                        for(int i=0;i< checkedItems.length ;i++) {
                            if (!checkedItems[i]) list.remove(ss[i]);
                        }
                        AppUtils.getSettings().getPrefs(mActivity).putStringList("BLOCK", list);
                        menuItems.get(12).value=""+list.size();
                        // Rebinds only this row; the count is written to row 12, so the shown
                        // number changes only if this row is row 12.
                        notifyItemRangeChanged(pos, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                });
            }

            if (menuItem.iconRes == R.drawable.ic_bds_store) {
                // Open the update page
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    String packageName = mActivity.getPackageName();
                    // Both the try and the catch open the same link; a missing handler in the
                    // catch is only printed.
                    if (AppUtils.isPrimaryPackage(packageName)) {
                        try {
                            startActivityWithLog(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/app_channel/"+packageName)));
                        } catch (ActivityNotFoundException ane) {
                            try {
                                startActivityWithLog(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/app_channel/"+packageName)));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        try {
                            startActivityWithLog(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=sample-store")));
                        } catch (ActivityNotFoundException ignore) {
                            ignore.printStackTrace();
                        }
                    }
                });
            }
            if (menuItem.iconRes == R.drawable.ic_share) {
                // Share app
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        String apkPath = mActivity.getApplicationInfo().sourceDir;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-site.example");
                        Uri finalURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                FileProvider.getUriForFile(mActivity, "ani.appworld.twelve.provider", new File(apkPath)) :
                                Uri.fromFile(new File(apkPath));
                        intent.putExtra(Intent.EXTRA_STREAM, finalURI);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityWithLog(mActivity, Intent.createChooser(intent, "Share app via"));
                    } catch (Throwable t) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-site.example");
                        startActivityWithLog(mActivity, Intent.createChooser(intent, "Share app via"));
                    }
                });
            }

            if (menuItem.iconRes == R.drawable.ic_instagram) {
                // Open app website
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    startActivityWithLog(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.WEBSITE_URL)));
                });
            }

            // When ads are already removed no click handler is attached, so tapping the row does
            // nothing.
            if (menuItem.iconRes == R.drawable.ic_subscribe && !AdManager.adsRemoved) {
                // Remove ads
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    mFragment.removeAds();
                });
            }

            if (menuItem.iconRes == R.drawable.ic_reset_ads) {
                // Ad info
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    AdManager.showAdInfo(mActivity);
                });
            }

            if (menuItem.iconRes == R.drawable.ic_storage) {
                // Storage location
                holder.storageInfo.setText(menuItem.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                });

                // The storage entries are loaded once into the static list and reused by later
                // binds; they are reloaded only while the list is empty.
                if (AppUtils.storageList.size() == 0)
                    AppUtils.storageList = StorageUtils.loadEntries(mActivity);

                int n= 0;
                String[] items = new String[AppUtils.storageList.size()];
                int curDir = -1;
                // The current path is matched against entry names, not entry paths, so curDir is
                // set only when a name equals it exactly.
                String curPath = AppUtils.getStoragePath(mActivity, true);
                for(StorageEntry se: AppUtils.storageList){
                    items[n]=se.getName();
                    if (curPath != null && curPath.contentEquals(items[n]))
                        curDir = n;
                    n++;
                }

                // A current path that matches no entry is appended as an extra last item and
                // selected. Its index equals storageList.size(), so choosing it later goes to
                // the "Invalid selection" branch. Example: 2 entries plus the custom path gives
                // items of length 3 and curDir 2.
                if (curDir == -1 && curPath != null) {
                    String[] newItems = new String[items.length+1];
                    for(int i=0;i<items.length;i++){
                        newItems[i] = items[i];
                    }
                    newItems[items.length] = curPath;
                    items = newItems;
                    curDir = items.length - 1;
                }
                // With no saved path and no match, the first entry is selected.
                if (curDir < 0) curDir = 0;

                ArrayAdapter<String> itemsAdapter =
                        new ArrayAdapter<>(mActivity, R.layout.item_storage, items);
                itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(itemsAdapter);

                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(curDir, false);
                // Storing the position given to setSelection makes the spinner's first callback
                // for it return early in onItemSelected.
                iItemSelected = curDir;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    private void showWarning() {
                        final AlertDialog d = new AlertDialog.Builder(mActivity).create();
                        d.setTitle(mActivity.getString(R.string.single_err));
                        d.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                        d.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dismissAndRefresh(dialog, which));
                        d.show();
                    }

                    private void showError(Exception ex) {
                        if (ex.getLocalizedMessage() != null)
                            Toast.makeText(mActivity, "ERROR: "+ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                    // Runs off the UI thread. The old folder is copied into storePath as read
                    // now and then deleted. Nothing is copied when the old path equals storePath
                    // ignoring case, or when it does not exist. The finally block closes the
                    // progress dialog on the UI thread, even after an error.
                    private void copyInBackground(String dirPath, ProgressDialog pd, int which) {
                        try {
                            File oldDir = new File(dirPath);
                            if (!dirPath.equalsIgnoreCase(AppUtils.storePath) && oldDir.exists()) {
                                FileUtils.copyDirectory(oldDir, new File(AppUtils.storePath));
                                FileUtils.deleteDirectory(oldDir);
                            }
                        }
                        catch (Exception ex) {
                            mActivity.runOnUiThread(()-> showError(ex));
                            ex.printStackTrace();
                        }
                        finally {
                            mActivity.runOnUiThread(()-> finishCopy(pd, which));
                        }
                    }

                    // Runs on the UI thread after the copy, whether it worked or failed;
                    // iItemSelected moves to the new position only here, once the move is over.
                    private void finishCopy(ProgressDialog pd, int which) {
                        pd.dismiss();
                        mFragment.refreshData();
                        iItemSelected = which;
                    }

                    // Called from the dialog's OK button with the old path. A missing old folder
                    // counts as size 0. When hasEnoughSpace refuses the size, only the warning is
                    // shown; the storage chosen by setStorage stays selected and nothing is
                    // copied.
                    private void startMove(String dirPath, int which, DialogInterface dialog, int id) {
                        dialog.dismiss();
                        long space=0;
                        File oldDir = new File(dirPath);
                        if (oldDir.exists())
                            space =  FileUtils.sizeOfDirectory(oldDir);
                        if (!AppUtils.getSettings().hasEnoughSpace(space)) {
                            mActivity.runOnUiThread(()-> showWarning());
                            return;
                        }
                        // The progress dialog cannot be cancelled, so the user waits until
                        // finishCopy dismisses it from the copy thread.
                        ProgressDialog pd = ProgressDialog.show(mActivity, mActivity.getString(R.string.moving_data), mActivity.getString(R.string.plz_wait), false, false);
                        new Thread(()-> copyInBackground(dirPath, pd, which)).start();
                    }

                    private void dismissDialog(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                    private void dismissAndRefresh(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mActivity.runOnUiThread(() -> refreshAfterDialog());
                    }

                    private void refreshFragment() {
                        mFragment.refreshData();
                    }

                    private void refreshAfterDialog() {
                        mFragment.refreshData();
                    }

                    private void refreshSelection(int which) {
                        mFragment.refreshData();
                        iItemSelected = which;
                    }

                    // Cancel keeps the new storage already set by setStorage but copies nothing,
                    // then refreshes and records the position so selecting it again is ignored.
                    private void cancelSelection(int which, DialogInterface dialog, int id) {
                        dialog.dismiss();
                        AppUtils.getSettings().getUiActivity(mActivity).runOnUiThread(() -> refreshSelection(which));
                    }

                    // dirPath is read before setStorage runs, so it holds the old folder while
                    // AppUtils.storePath later holds the new one. Example: moving from entry 0 to
                    // entry 1 copies entry 0's folder into entry 1's path inside copyInBackground.
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        if (position == iItemSelected)
                            return;
                        String dirPath= AppUtils.storePath;
                        if (position < AppUtils.storageList.size() && position >= 0) {
                            StorageEntry se = AppUtils.storageList.get(position);
                            // An unavailable entry is refused: storage is not changed,
                            // iItemSelected keeps the old position and row 10 is rebound.
                            if (se.unavailable){
                                AlertDialog d = new AlertDialog.Builder(mActivity).create();
                                d.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                                d.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dismissDialog(dialog, which));
                                d.show();
                                notifyItemChanged(10);
                                return;
                            }
                            else {
                                AppUtils.setStorage(mActivity, se);
                                AppUtils.logEvent(mActivity, "AnimeThai_DL", "AnimeThai_CV");
                                // The copy prompt appears only when row 9's value does not start
                                // with "0"; otherwise the fragment is only refreshed.
                                if (!menuItems.get(9).value.startsWith("0")){ //app with downloads !!
                                    final AlertDialog d = new AlertDialog.Builder(mActivity).create();
                                    d.setMessage(mActivity.getString(R.string.wanna_copy_folder));
                                    d.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> startMove(dirPath, position, dialog, which));
                                    d.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which) -> cancelSelection(position, dialog, which));
                                    d.show();
                                }
                                else
                                    AppUtils.getSettings().getUiActivity(mActivity).runOnUiThread(()-> refreshFragment());
                            }
                        }
                        else { //Invalid selection
                            // Positions outside storageList, such as the appended custom path,
                            // mark row 10 as unavailable.
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            if (menuItem.iconRes == R.drawable.ic_language) {
                // Sort order
                holder.spinner.setVisibility(View.VISIBLE);
                // The listener is cleared before the new adapter and selection are set, so a
                // recycled holder's earlier listener does not handle this row's setup.
                holder.spinner.setOnItemSelectedListener(null);

                // Spinner positions 0 to 4 follow the order of these labels, and the position
                // itself is what setSortPref saves and getSortPref returns as the selection index.
                String[] item = new String[]{mActivity.getString(R.string.auto), mActivity.getString(R.string.english), mActivity.getString(R.string.hindi), mActivity.getString(R.string.german), mActivity.getString(R.string.french)};

                ArrayAdapter<String> itemsAdapter =
                        new ArrayAdapter<>(mActivity, R.layout.item_storage, item);
                itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(itemsAdapter);
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppUtils.getSettings().getSortPref(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        AppUtils.getSettings().setSortPref(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            if (menuItem.iconRes == R.drawable.ic_quality) {
                // Source list
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                // The saved source preference is used directly as a position in these names, so it
                // must lie within their range.
                String[] item = AppUtils.getSourceNames(mActivity);

                ArrayAdapter<String> itemsAdapter =
                        new ArrayAdapter<>(mActivity, R.layout.item_storage, item);
                itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(itemsAdapter);
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppUtils.getSettings().getSourcePref(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        // Re-selecting the current source does nothing. A change is saved, then
                        // restartCode is set and the activity restarts.
                        if (AppUtils.getSettings().getSourcePref(mActivity) != position) {
                            AppUtils.getSettings().setSourcePref(mActivity, position);
                            AppUtils.saveSourceIndex(mActivity, AppUtils.getSettings().getSourcePref(mActivity));
                            AppUtils.restartCode = 5;
                            AppUtils.restartActivity(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            if (menuItem.iconRes == R.drawable.ic_auto_fullscreen) {
                // Toggle setting
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getSettings().getSwitchPref(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    AppUtils.getSettings().setSwitchPref(mActivity, isChecked);
                });
            }

            if (menuItem.iconRes == R.drawable.ic_orientation) {
                // Screen orientation
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                final int curOrientation = AppUtils.getSettings().getOrientationPref(mActivity);
                switch (curOrientation) {    // 6 - sensor landscape; 7 - sensor portrait; 4 - sensor
                    case 6:
                        holder.segmentControl.check(R.id.segment_b);
                        break;
                    case 7:
                        holder.segmentControl.check(R.id.segment_c);
                        break;
                    default:
                        holder.segmentControl.check(R.id.segment_a);
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(group);
                    // A checkedId matching no segment leaves the preference as it was, but the
                    // saved value is still applied.
                    if (checkedId == R.id.segment_b) {
                        AppUtils.getSettings().setOrientationPref(mActivity, 6);
                    } else if (checkedId == R.id.segment_c) {
                        AppUtils.getSettings().setOrientationPref(mActivity, 7);
                    } else if (checkedId == R.id.segment_a) {
                        AppUtils.getSettings().setOrientationPref(mActivity, 4);
                    }
                    // The saved value is read back and applied at once, so the screen turns
                    // without a restart.
                    mActivity.setRequestedOrientation(AppUtils.getSettings().getOrientationPref(mActivity));
                });
            }

            if (menuItem.iconRes == R.drawable.ic_enable_notifications) {
                // Notifications
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getSettings().getNotifyPref(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    // Above N_MR1 (API 26 and later) the sync is scheduled or cancelled as jobs;
                    // older versions use the alarm from NotificationEventReceiver. The preference
                    // is saved after the schedule changes.
                    if (isChecked)
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            AnimeThaiSource.getInstance().scheduleSyncJob(mActivity);
                        else
                            NotificationEventReceiver.setupAlarm(mActivity);
                    else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                        AnimeThaiSource.getInstance().cancelAllJobs(mActivity);
                    else
                        NotificationEventReceiver.removeAlarm(mActivity);
                    AppUtils.getSettings().setNotifyPref(mActivity, isChecked);
                });
            }

            if (menuItem.iconRes == R.drawable.ic_contacts) {
                // displays help page in web browser
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        startActivityWithLog(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.HELP_URL)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
                // The image button and the whole row open the same help page; a start failure is
                // only printed.
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        startActivityWithLog(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.HELP_URL)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            if (menuItem.iconRes == R.drawable.ic_bug) {
                // displays feedback page in email
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    //launch send email
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","feedback@mail.example", null));
                    // The source name saved in "RootInfo" goes between brackets in the subject; if
                    // none is saved the brackets are empty.
                    String ver = mActivity.getSharedPreferences(
                            "RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "");
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            "[AnimeWorld-Android]["+ver+"] v3.1.2");
                    startActivityWithLog(mActivity, Intent.createChooser(intent, "Choose an Email client :"));
                });
            }

            if (menuItem.iconRes == R.drawable.ic_facebook_square) {
                // Privacy policy
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        startActivityWithLog(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.PRIVACY_URL)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            if (menuItem.iconRes == R.drawable.ic_telegram) {
                // Terms
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        startActivityWithLog(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.TERMS_URL)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            // This check follows the switch blocks, so it replaces nothing they set; performClick
            // toggles the switch and runs its listener, making a row tap the same as a switch tap.
            if (menuItem.iconRes == R.drawable.ic_auto_fullscreen || menuItem.iconRes == R.drawable.ic_enable_notifications) {
                // Whole row toggles the switch
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }
        }
        catch (Throwable t) {
            // Any error while binding is only printed, so the row can stay partly bound; the focus
            // handling below still runs.
            t.printStackTrace();
        }

        // In TV mode focus is shown by turning the row light grey and back to white when it
        // leaves, which also replaces the colour set above.
        if (AppUtils.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) view.setBackgroundColor(Color.LTGRAY);
                else          view.setBackgroundColor(Color.WHITE);
            });
        }
    }

    /**
     * A null intent is skipped after the log line; any exception from startActivity, such as no
     * matching activity, reaches the caller, which is why several callers wrap it.
     */
    public static void startActivityWithLog(Activity mActivity, Intent launchIntent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (launchIntent == null) {
            return;
        }
        mActivity.startActivity(launchIntent);
    }

    @Override
    public int getItemCount() {
        // Counts separator rows too, since they are items in the same list.
        return menuItems.size();
    }

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }
}
