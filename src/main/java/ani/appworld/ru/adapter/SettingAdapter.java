/*
 * Builds the rows of a settings list in a RecyclerView and attaches the behaviour behind each row.
 * onBindViewHolder picks each row's behaviour by comparing the item's iconRes with known drawable
 * ids, so the icon acts as the row's type. Separator rows (iconRes 0) are blanked, and other rows
 * show spinners, switches, a segmented control or click handlers that open links, dialogs or other
 * apps. Settings are read from and written to AppUtils, and the owning fragment is called back to
 * clear data, remove ads or refresh the list. The storage row can also copy downloaded data to a
 * new base folder on a background thread and report back on the UI thread.
 */
package ani.appworld.ru.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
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
import ani.appworld.ru.activity.SettingFragment;
import ani.appworld.ru.notifications.NotificationEventReceiver;
import ani.appworld.StorageUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ironsource.sdk.mediation.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.AdManager;
import app.support.AnimeUrls;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Host activity used for dialogs, preferences, toasts and starting other activities; every
     * handler below depends on it.
     */
    private Activity mActivity;
    /**
     * Owning fragment, called back for cleanData, removeAds and refreshData; refreshData is how
     * the list is rebuilt after a setting changes.
     */
    private SettingFragment mFragment;

    private int layoutResourceId;
    /**
     * Shared row list; handlers read and write some rows by fixed index (9, 10 and 12), so the row
     * order must keep those indices in place.
     */
    private List<SettingItem> menuItems;
    /**
     * Index of the storage spinner entry currently in effect; it is set each time the storage row
     * is bound and after a move, and it lets the spinner ignore a callback for the entry already
     * chosen.
     */
    private int iItemSelected = 0;

    /**
     * Keeps references only; all rows use the same layout resource, and each row's look is set
     * later in onBindViewHolder.
     */
    public SettingAdapter(SettingFragment fragment, Activity act, int layoutResourceId, List<SettingItem> menuItems) {
        mActivity = act;
        mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }

    /**
     * A row counts as enabled only when it has an icon; rows with iconRes 0 are the blank
     * separators drawn in onBindViewHolder.
     */
    public boolean isEnabled(int position) {
        return menuItems.get(position).iconRes != 0;
    }

    /**
     * Every row inflates the same layout with no view types, so each holder carries all possible
     * controls and binding decides which ones show.
     */
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, int position) {
        // Guards against a position past the end of the list; the row is left as it is.
        if (position >= menuItems.size()) return;

        SettingItem item = menuItems.get(position);
        // A null item leaves the recycled holder with whatever it showed before.
        if (item == null) return;

        // Any failure while binding is printed and the rest of this row's setup is skipped, so a
        // bad row cannot crash the list.
        try {
            // Holders are recycled, so the previous row's listeners are cleared first; clearing
            // the switch listener before setChecked below also stops setChecked from firing the
            // old row's handler and saving the wrong setting.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // A separator row hides every control and keeps only the background drawable.
            if (item.iconRes == 0) {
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
                // A normal row starts with its optional controls INVISIBLE, so they keep their
                // space in the layout; the per-icon blocks below make the needed ones visible.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(item.iconRes);
                holder.itemTitle.setText(item.title);
                holder.itemValue.setText(item.value);
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            //custom action handlers
            if (item.iconRes == R.drawable.ic_mangaworld) {//open the companion app or its store page
                // Highlights this row; clicking it launches a fixed package if it can be launched
                // and otherwise opens the store page built from AppUtils.storeUrlPrefix plus that
                // package name.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        String packageName = "com.mangaworld.appfour";
                        // getLaunchIntentForPackage gives null when the package is not installed
                        // or has no launcher activity, which is what selects the store fallback.
                        Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                        if (launchIntent != null) safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, launchIntent);//null pointer check in case package name was not found
                        else {//open the store page
                            String tagStore = AppUtils.storeUrlPrefix + packageName;
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(tagStore)));

                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            // Clearing is delegated to the fragment with false as its flag.
            if (item.iconRes == R.drawable.ic_cache) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.cleanData(false);
                });
            }

            // Asks for confirmation before dropping the saved source and restarting the app from
            // Root.
            if (item.iconRes == R.drawable.ic_animeindo) {//change source
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AlertDialog exitPanel = new AlertDialog.Builder(mActivity).create();
                    exitPanel.setMessage(mActivity.getString(R.string.reset_source_message));
                    exitPanel.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();

                        //clear source out
                        SharedPreferences preferences = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Only the ANIME-SOURCE key is removed from RootInfo; apply writes it
                        // asynchronously, and the other stored values stay.
                        editor.remove("ANIME-SOURCE");
                        editor.apply();

                        // NEW_TASK with CLEAR_TASK starts Root in a fresh task with no other
                        // activities, and finishing this activity removes the old screen as well.
                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, intent);
                        mActivity.finish();
                    });
                    exitPanel.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                    exitPanel.show();
                });
            }

            // Shows every blocked title checked; the user unchecks titles to unblock them, and OK
            // writes the reduced list back.
            if (item.iconRes == R.drawable.ic_block_tags) {//blocked titles
                holder.itemView.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.block_tags));
                    // The dialog uses a sorted copy, so checkedItems indices follow the sorted
                    // order and not the stored order.
                    String []items = AppUtils.getInstance().getStore(mActivity).getStringList("BLOCK").toArray(new String[0]);
                    Arrays.sort(items);

                    boolean[] checkedItems = new boolean[items.length];
                    // Everything starts checked, so pressing OK without changes removes nothing.
                    Arrays.fill(checkedItems, true);
                    builder.setMultiChoiceItems(items, checkedItems, (dialog, which, isChecked) -> {
                        checkedItems[which] = isChecked;
                    });

                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // The stored list is read again here and entries are removed by value, so
                        // the sorted order of the dialog does not matter; for example BLOCK [b, a,
                        // c] shows a, b, c, unchecking b leaves [a, c] and the row value becomes
                        // 2.
                        ArrayList<String> arrayListBlocks = AppUtils.getInstance().getStore(mActivity).getStringList("BLOCK");

                        for (int i = 0; i < checkedItems.length; i++) {
                            if (!checkedItems[i]) {
                                // ArrayList.remove(Object) drops only the first equal entry, so a
                                // title stored twice keeps one copy after a single uncheck.
                                arrayListBlocks.remove( items[i] );
                            }
                        }

                        AppUtils.getInstance().getStore(mActivity).putStringList("BLOCK", arrayListBlocks);

                        // The new count is written into row 12, and the row at the clicked
                        // position is refreshed.
                        menuItems.get(12).value = "" + arrayListBlocks.size();
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                });
            }

            //open the channel or the store page
            if (item.iconRes == R.drawable.ic_bds_store) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String myPackageName = mActivity.getPackageName();
                    // The package name decides which of two fixed links opens; both catch
                    // ActivityNotFoundException, which is thrown when no app can handle the view
                    // intent.
                    if(AppUtils.isChannelBuild(myPackageName)) {
                        String tagStore = "https://t.me/SampleChannel/" + myPackageName;
                        try {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(tagStore)));
                        } catch (ActivityNotFoundException exn) {
                            exn.printStackTrace();
                        }
                    } else {
                        try {
                            String tagStore = "https://store.example/?store_name=sample-store";
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(tagStore)));
                        } catch (ActivityNotFoundException exn) {
                            exn.printStackTrace();
                        }
                    }                });
            }

            //share the app
            if (item.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);

                    try {
                        ApplicationInfo api = mActivity.getApplicationInfo();
                        // sourceDir is the path of this app's own installed APK, which is what
                        // gets shared.
                        String apkPath = api.sourceDir;
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/vnd.android.package-archive");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");

                        // content URI on SDK 24+
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The authority string must match a FileProvider declared in the
                            // manifest, and that provider must cover the APK path, or
                            // getUriForFile throws and the fallback below runs.
                            uri = FileProvider.getUriForFile(mActivity, "ani.appworld.twelve.provider", new File(apkPath));
                        } else {
                            uri = Uri.fromFile(new File(apkPath));
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Grants the receiving app read access to the content URI for this share
                        // only.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, Intent.createChooser(shareIntent, "Share app via"));
                    } catch (Throwable _ex) {
                        //if it fail to retrieve app share this link
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // Fallback when sharing the APK fails for any reason: shares only the
                        // subject and the download text.
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, Intent.createChooser(intent, "Share app via"));
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_instagram) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Opens AppUtils.websiteUrl; this call is not wrapped, so a missing browser
                    // throws into the outer catch of the click path.
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.websiteUrl)));
                });
            }

            if (item.iconRes == R.drawable.ic_subscribe) {
                // The remove-ads handler is attached only while ads are still on; otherwise the
                // row has no click action, because the listener was cleared at the top of binding.
                if (!AdManager.adsRemoved ) {
                    //custom action handlers
                    holder.itemView.setOnClickListener(view -> {
                        //remove ads
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        mFragment.removeAds();
                    });
                }
            }

            if (item.iconRes == R.drawable.ic_reset_ads) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Resetting is delegated to AdManager with the activity.
                    AdManager.resetAds(mActivity);
                });
            }

            if (item.iconRes == R.drawable.ic_storage) {//storage location
                // The storage row shows its info text, an info button that toasts
                // AppUtils.storePath, and a spinner of storage locations.
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                });
                //set adapter list
                if (AppUtils.storageList.size() == 0) AppUtils.storageList = StorageUtils.getStorageList(mActivity);
                // storageList is filled once just above when it is empty; the loop then copies
                // every entry path and records in extraItem the index matching the current
                // download path, or -1 when none matches.
                int extraItem = -1;
                int position1 = 0;
                String[] list = new String[AppUtils.storageList.size()];
                String currentPath = AppUtils.getDownloadPath(mActivity, true);
                for (StorageUtils.StorageEntry entry: AppUtils.storageList) {
                    list[position1] = entry.getPath();
                    if (currentPath != null && currentPath.contentEquals(list[position1])) extraItem = position1;
                    position1 ++;
                }
                // When the current path is not among the entries it is appended as an extra last
                // entry and selected; for example entries [/a, /b] with current path /c give list
                // [/a, /b, /c] and extraItem 2.
                if (extraItem == -1 && currentPath != null) {//add current path
                    int position2 = AppUtils.storageList.size();
                    String []listTemp = new String[position2+1];
                    for (int maxPos = 0; maxPos < position2; maxPos ++) listTemp[maxPos] = list[maxPos];
                    listTemp[position2] = currentPath;//just add in case to proper path in case for some reason it does not exists
                    extraItem = position2;
                    list = listTemp;
                }
                // Only reached with -1 when the current path is null, in which case the first
                // entry is selected.
                if (extraItem < 0) extraItem = 0;//make sure it is not negative

                //assign to spinner
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.item_storage, list);
                // item_storage draws the closed spinner, and the platform dropdown layout draws
                // the open list.
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                //change layout alignment
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();;
                // Puts the title to the left of the spinner so the two do not overlap.
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The selection is set before the listener and recorded in iItemSelected, so a
                // callback for this same index is ignored by the check below.
                holder.spinner.setSelection(extraItem, false);
                iItemSelected = extraItem;//what is currently selected
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Choosing the entry already in effect does nothing.
                        if (i == iItemSelected) return ;//ignore in case does not change position

                        // The old base path is captured before setStorage changes
                        // AppUtils.storePath, so the move copies from the old place to the new
                        // one.
                        String fullPath = AppUtils.storePath;//current path
                        // An index past storageList is the appended current-path entry, which has
                        // no StorageEntry; row 10 is marked Not Available and rebound, which is
                        // assumed to be this storage row.
                        if (i >= AppUtils.storageList.size() || i < 0) {//in case path is invalid then print a message
                            menuItems.get(10).info = "Not Available!";//selected path is unknow
                            notifyItemChanged(10);

                            return ;
                        }
                        StorageUtils.StorageEntry entry = AppUtils.storageList.get(i);//now selected entry
                        // Removable storage is refused with a message, and rebinding row 10 puts
                        // the spinner back on the path in effect.
                        if (entry.removable) {
                            AlertDialog exitPanel = new AlertDialog.Builder(mActivity).create();
                            exitPanel.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                            exitPanel.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
                            exitPanel.show();

                            //not optimal but need reset selection
                            notifyItemChanged(10);

                            return ;
                        }

                        //base folder set
                        AppUtils.setStorage(mActivity, entry);
                        //refresh the folders for the new base
                        AppUtils.prepareFolders(mActivity, "AnimeRussian_DL", "AnimeRussian_CV");

                        //need to copy new data to new location
                        if (!menuItems.get(9).value.startsWith("0")) {//Size:0
                            // Row 9's value is checked first: when it starts with 0 there is no
                            // data to move and the fragment is just refreshed; otherwise the user
                            // is asked whether to copy the old data.
                            AlertDialog exitPanel = new AlertDialog.Builder(mActivity).create();
                            exitPanel.setMessage(mActivity.getString(R.string.wanna_copy_folder));
                            exitPanel.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which1) -> {
                                dialog.dismiss();

                                long size = 0;
                                File oldFolder = new File(fullPath);
                                // The old folder's size is measured here, on the UI thread, before
                                // any copy starts, and it stays 0 when the folder is missing.
                                if (oldFolder.exists()) size = FileUtils.sizeOfDirectory(oldFolder);//computed before the folder is moved
                                // When the new location lacks room for that size an error dialog
                                // is shown and nothing is copied; the new base folder set above
                                // stays in effect.
                                if (!AppUtils.getInstance().hasEnoughSpace(size)) {//verify if we have enough space
                                    mActivity.runOnUiThread(this::showConfirmDialog);
                                    return ;
                                }

                                // The progress dialog cannot be cancelled; it is dismissed only by
                                // finishMigration.
                                ProgressDialog progress = ProgressDialog.show(mActivity, mActivity.getString(R.string.moving_data), mActivity.getString(R.string.plz_wait), false, false);
                                // The copy runs on a new thread so the UI thread is not blocked; i
                                // is passed through so iItemSelected is updated only when the move
                                // ends.
                                new Thread( () -> migrateData(fullPath, progress, i) ).start();
                            });
                            // Cancel keeps the new base folder but leaves the old data where it
                            // was, then refreshes and records the new index.
                            exitPanel.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which1) -> {
                                dialog.dismiss();

                                AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                    mFragment.refreshData();//update settings on UI

                                    iItemSelected = i;//update position
                                });
                            });
                            exitPanel.show();
                        } else AppUtils.getInstance().getActivity(mActivity).runOnUiThread(this::refreshFragmentOnUi);
                    }

                    // Shown when the new location lacks space; closing it refreshes the settings
                    // so they show the storage now in effect.
                    private void showConfirmDialog() {
                        AlertDialog exitPanel = new AlertDialog.Builder(mActivity).create();
                        exitPanel.setTitle(mActivity.getString(R.string.single_err));
                        exitPanel.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                        exitPanel.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> {
                            dialog.dismiss();

                            //update setting on UI
                            mActivity.runOnUiThread(this::refreshFragment);
                        });
                        exitPanel.show();
                    }

                    // Method-reference target for the error dialog's refresh.
                    private void refreshFragment() {
                        mFragment.refreshData();
                    }

                    // Method-reference target for the no-data branch's refresh.
                    private void refreshFragmentOnUi() {
                        mFragment.refreshData();//update settings on UI
                    }

                    // Runs off the UI thread; every UI work it causes is posted back with
                    // runOnUiThread.
                    private void migrateData(String fullPath, ProgressDialog progress, int iSelectedItem) {
                        try {
                            File oldFolder = new File(fullPath);
                            // The copy is skipped when the old and new paths are equal ignoring
                            // case or the old folder no longer exists.
                            if (!fullPath.equalsIgnoreCase(AppUtils.storePath) && oldFolder.exists()) {
                                FileUtils.copyDirectory(oldFolder, new File(AppUtils.storePath));
                                // The old folder is deleted only after copyDirectory returns; if
                                // the copy throws, the delete is skipped and the old data stays.
                                FileUtils.deleteDirectory(oldFolder);
                            }
                        } catch (Exception ex) {
                            // A failure is shown as a toast and printed, and the finally block
                            // still closes the progress dialog.
                            mActivity.runOnUiThread(() -> showError(ex));
                            ex.printStackTrace();
                        } finally {
                            // Runs whether or not the copy failed, so the progress dialog is
                            // always dismissed and the fragment refreshed.
                            mActivity.runOnUiThread(() -> finishMigration(progress, iSelectedItem));
                        }
                    }

                    // Shows no toast when the exception has no message.
                    private void showError(Exception ex) {
                        if (ex.getLocalizedMessage() != null)
                            Toast.makeText(mActivity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Must run on the UI thread because it dismisses a dialog and refreshes the
                    // list; it also records the chosen spinner index.
                    private void finishMigration(ProgressDialog progress, int iSelectedPath) {//this should be executed on UI thread
                        progress.dismiss();
                        mFragment.refreshData();
                        iItemSelected = iSelectedPath;
                    }

                    // No action when the spinner selection is cleared.
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            // Language spinner with five fixed entries; the stored language is treated as an index
            // into this array, so their order must match the stored values.
            if (item.iconRes == R.drawable.ic_language) {//language
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before the adapter and selection change, so the
                // rebind does not fire it.
                holder.spinner.setOnItemSelectedListener(null);

                //what to select
                String[] tabMenu = {
                        mActivity.getString(R.string.auto),
                        mActivity.getString(R.string.english),
                        mActivity.getString(R.string.hindi),
                        mActivity.getString(R.string.german),
                        mActivity.getString(R.string.french),
                };
                //assign to spinner
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.item_storage, tabMenu);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                //change layout alignment
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();;
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                //what is currently selected
                holder.spinner.setSelection(AppUtils.getInstance().getLanguage(mActivity), false);

                // Attached after setSelection, and each selection stores its index as the
                // language.
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppUtils.getInstance().setLanguage(mActivity, i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            // Quality spinner whose options come from AppUtils; the stored quality is used
            // directly as the selected index.
            if (item.iconRes == R.drawable.ic_quality) {//domain
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                //what to select
                String[] tabMenu = AppUtils.getQualityOptions(mActivity);
                //assign to spinner
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.item_storage, tabMenu);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                //change layout alignment
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();;
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setSelection(AppUtils.getInstance().getQuality(mActivity), false);//current selected

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Only a changed choice is saved, applied and followed by an activity
                        // restart, so reselecting the current option does nothing.
                        if (AppUtils.getInstance().getQuality(mActivity) != i) {
                            AppUtils.getInstance().setQuality(mActivity, i);
                            AppUtils.applyQuality(mActivity, AppUtils.getInstance().getQuality(mActivity));//set proper domain
                            // restartCode is set to 5 before restartActivity recreates the current
                            // activity class.
                            AppUtils.restartCode = 5;
                            AppUtils.restartActivity(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            //preferences
            if (item.iconRes == R.drawable.ic_auto_fullscreen) {
                //change layout alignment
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();;
                // Auto fullscreen switch; the title is placed left of the switch, and the switch
                // shows the stored value before its listener is attached.
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppUtils.getInstance().isAutoFullscreen(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppUtils.getInstance().setAutoFullscreen(mActivity, isChecked);
                });
            }
            // Three-way orientation control backed by ActivityInfo orientation constants.
            if (item.iconRes == R.drawable.ic_orientation) {//screen orientation
                //change layout alignment
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                // Sensor landscape maps to segment_b and sensor portrait to segment_c; any other
                // stored value, including plain sensor, shows segment_a.
                switch (AppUtils.getInstance().getOrientation(mActivity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.segment_b);//sensor landscape
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.segment_c);//sensor portrait
                        break;
                    default:
                        holder.segmentControl.check(R.id.segment_a);//sensor
                        break;
                }

                holder.segmentControl.setVisibility(View.VISIBLE);
                // Saves the chosen constant, then reads it back and applies it to the current
                // activity at once.
                holder.segmentControl.setOnCheckedChangeListener((radioGroup, i) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);
                    if (i == R.id.segment_b) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (i == R.id.segment_c) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (i == R.id.segment_a) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    mActivity.setRequestedOrientation(AppUtils.getInstance().getOrientation(mActivity));
                });
            }
            // Notifications switch, shown with the stored state before its listener is attached.
            if (item.iconRes == R.drawable.ic_enable_notifications) {//notifications
                //change layout alignment
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();;
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppUtils.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if (isChecked) {
                        // API 26 and up use AnimeUrls scheduling and lower levels use the
                        // receiver's alarm; the flag is saved only after scheduling or cancelling,
                        // so a failure there leaves the old flag stored.
                        if (Build.VERSION.SDK_INT > 25) AnimeUrls.getInstance().schedule(mActivity);
                        else NotificationEventReceiver.setupAlarm(mActivity);
                    } else {
                        if (Build.VERSION.SDK_INT > 25) AnimeUrls.getInstance().cancel(mActivity);
                        else NotificationEventReceiver.removeAlarm(mActivity);
                    }

                    //save option after set notification
                    AppUtils.getInstance().setNotificationsEnabled(mActivity, isChecked);
                });
            }

            // The image button and the whole row both open AppUtils.DONATE_URL, and any failure is
            // printed.
            if (item.iconRes == R.drawable.ic_contacts) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.DONATE_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });

                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.DONATE_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_bug) {
                //custom action handlers
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    //send email
                    Uri uriOne = Uri.fromParts( "mailto","feedback@mail.example", null);
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                    // mailto links.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uriOne);
                    // The subject includes the stored source name from RootInfo, which is empty
                    // when none is saved.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android]["+
                            mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v3.1.2"
                    );
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, Intent.createChooser(emailIntent, "Choose an Email client :"));
                });
            }
            // Opens AppUtils.facebookUrl; failures, including no matching activity, are printed.
            if (item.iconRes == R.drawable.ic_facebook_square) {
                //custom action handlers
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.facebookUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // Opens AppUtils.telegramUrl the same way.
            if (item.iconRes == R.drawable.ic_telegram) {
                //custom action handlers
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.telegramUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // For the two switch rows a tap anywhere on the row toggles the switch through
            // performClick, which in turn runs the switch's change listener; no earlier block sets
            // a row click for these icons.
            if (item.iconRes == R.drawable.ic_auto_fullscreen || item.iconRes == R.drawable.ic_enable_notifications) {//open when you press anywhere
                holder.itemView.setOnClickListener(view -> {
                    holder.switchButton.performClick();
                });
            }

        } catch (Throwable e) {
            //print what fail
            e.printStackTrace();
        }

        // Set outside the try so TV focus highlighting works even if binding failed; focus gives
        // light gray and losing focus gives white.
        if (AppUtils.isTvDevice()) {
            holder.itemView.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                if (hasFocus) v.setBackgroundColor(Color.LTGRAY);
                else v.setBackgroundColor(Color.WHITE);
            });
        }
    }

    /**
     * The count is read from the shared list on each call, so changes to that list need a notify
     * call to show.
     */
    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * Every navigation in this adapter goes through this helper, which logs a fixed debug line and
     * starts the intent.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored.
        if (intent == null) return;

        // Exceptions such as ActivityNotFoundException reach the caller, which is why most click
        // handlers wrap their calls in try.
        activity.startActivity(intent);
    }
}
