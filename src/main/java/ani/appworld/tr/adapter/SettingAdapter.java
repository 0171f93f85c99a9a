/*
 * Binds a list of setting rows into a RecyclerView and decides, for each row, which widgets to
 * show and what a tap does by comparing the row's iconRes with fixed resource ids.
 * onCreateViewHolder inflates the layout given to the constructor. onBindViewHolder first resets
 * every widget to a default visibility, then runs a chain of separate if-checks, so one row can
 * pick up several handlers. Handlers open external intents, call back into the owning
 * SettingFragment, or read and write preferences through AppUtils.getPrefs(). The storage row
 * keeps the last accepted spinner index in the shared field iItemSelected, so its listener can
 * tell a real change from a re-bind and can roll back a refused one.
 */
package ani.appworld.tr.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import ani.appworld.module.SettingHolder;
import ani.appworld.tr.activity.SettingFragment;
import ani.appworld.tr.notifications.NotificationEventReceiver;
import ani.appworld.AppUtils2;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ironsource.sdk.mediation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.AdManager;
import app.support.TurkAnimeRepository;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

/**
 * Row behaviour is keyed only on SettingItem.iconRes, so two items with the same icon get the same
 * handlers. Rows with iconRes 0 get no widgets at all.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Held by reference and never copied, so changes the fragment makes to this list show up once
     * a notify call rebinds. Handlers index into it directly at 9, 10 and 12, so the list order
     * must keep those rows at those positions.
     */
    private List<SettingItem> menuItems;
    /**
     * Layout inflated for every row; all rows share one view type.
     */
    private int layoutResourceId;
    /**
     * Used as the Context for inflation, dialogs, preferences and intents, and to post work back
     * to the UI thread from the copy thread.
     */
    private Activity mActivity;
    /**
     * Callback target for actions that need the settings screen itself, such as clearing data,
     * removing ads or reloading rows.
     */
    private SettingFragment mFragment;
    /**
     * Index of the storage spinner entry last accepted. It is written on bind, after a finished
     * move and after a cancelled switch. onItemSelected compares against it to ignore callbacks
     * that repeat the current choice.
     */
    private int iItemSelected = 0;


    /**
     * Stores the references as given. menuResource must be non-null, because getItemCount and
     * every bind read it without a check.
     */
    public SettingAdapter(SettingFragment fragment, Activity mActivity, int resId, List<SettingItem> menuResource) {
        this.mActivity = mActivity;
        this.mFragment = fragment;
        this.layoutResourceId = resId;
        this.menuItems = menuResource;
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        // One row per SettingItem, including iconRes 0 rows and any null entries, which
        // onBindViewHolder skips.
        return menuItems.size();
    }

    /**
     * A row counts as enabled only if it has an icon. iconRes 0 marks the rows that
     * onBindViewHolder draws with every widget hidden.
     */
    public boolean isEnabled(int position) {
        return menuItems.get(position).iconRes != 0;
    }


    /**
     * Every row inflates the same layout, so each holder carries all possible controls, and
     * binding chooses which to show.
     */
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself. Passing parent
        // still lets the layout params from the XML apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        // The holder also gets the activity, not only the inflated view.
        return new SettingHolder(mActivity, v);
    }


    /**
     * Binding must fully rewrite visibilities, because holders are recycled between rows of
     * different kinds. The iconRes checks that follow only add controls and listeners on top of
     * that reset.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
        // Guards against a position that is stale after the list shrank without a matching notify.
        if (position >= menuItems.size()) {
            return;
        }

        // A null entry binds nothing, so the recycled holder keeps whatever it last showed.
        SettingItem item = menuItems.get(position);
        if (item == null)
            return;

        // Catching Throwable around the whole bind means one faulty row only logs a stack trace.
        // Any steps after the failing line are simply skipped for that row.
        try {
            // iconRes 0 rows show only the background resource, with every child control removed
            // from layout.
            if (item.iconRes == 0) {
                // Background comes from a drawable resource here; the other rows use a plain white
                // colour.
                holder.itemView.setBackgroundResource(R.drawable.ic_background);
                holder.itemView.setOnClickListener(null);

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
                // Icon rows start white, with icon, title and value shown. The optional controls
                // are INVISIBLE, not GONE, so they keep their layout space until a later check
                // turns one of them on.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemView.setOnClickListener(null);

                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);

                holder.itemIcon.setImageResource(item.iconRes);
                holder.itemTitle.setText(item.title);
                holder.itemValue.setText(item.value);

                // storageInfo is the only optional control set to GONE; only the storage row shows
                // it again.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // This row also gets a pale yellow background, and tapping it opens another installed
            // app or, if that app is missing, its store page.
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    // Every tap handler plays the same 500 ms shake animation on the tapped view
                    // before it acts.
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    try {
                        // Check if the companion app is installed on device.
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.mangaworld.appfour");
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity, which is what sends the user to the store
                        // instead.
                        if (intent == null)
                            // Open the store listing.
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.PLAY_STORE_URL + "com.mangaworld.appfour")));
                        else
                            mActivity.startActivity(intent);
                    } catch (Throwable e) {
                        // Any failure to start either activity is only logged, so a device with no
                        // store or browser app does not crash.
                        e.printStackTrace();
                    }
                });
            }

            // Delegates to the fragment, passing false.
            if (item.iconRes == R.drawable.ic_cache) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    mFragment.cleanData(false);
                });
            }

            // Asks for confirmation before resetting the chosen source; the negative button only
            // closes the dialog.
            if (item.iconRes == R.drawable.ic_animeindo) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    // create() is called first and buttons are added with setButton on the
                    // finished dialog, not through the Builder.
                    final AlertDialog dialogBuilder = new AlertDialog.Builder(mActivity).create();
                    dialogBuilder.setMessage(mActivity.getString(R.string.reset_source_message));
                    dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                            (dialog, which) -> {
                                // The dialog is dismissed before the restart so it does not
                                // outlive the activity.
                                dialog.dismiss();
                                // Remove Selected To Trigger Selection Screen On Re-Launch.
                                mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();

                                // Restart App
                                Intent it = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK +
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // The intent flags are distinct bits, so adding them equals OR-ing
                                // them. Together they clear the task so Root starts alone, finds
                                // the source key gone, and shows its selection screen again.
                                mActivity.startActivity(it);
                                // finish() also closes this activity in case it is not in the
                                // cleared task.
                                mActivity.finish();
                            }
                    );
                    dialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel),
                            (dialog, which) -> {
                                dialog.dismiss();
                            });
                    dialogBuilder.show();
                });
            }

            // Opens a multi-choice dialog listing the stored "BLOCK" entries; unchecking an entry
            // and pressing OK removes it from the list.
            if (item.iconRes == R.drawable.ic_block_tags) {
                holder.itemView.setOnClickListener(v -> {
                    // Open Filter Dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.block_tags));

                    // Sort Array.
                    ArrayList<String> list = AppUtils.getPrefs().getStorage(mActivity).getList("BLOCK");
                    // The dialog shows a sorted copy, so the indices in itemCheckArray refer to
                    // listItems, not to the stored list's order.
                    String[] listItems = list.toArray(new String[0]);
                    Arrays.sort(listItems);

                    // Every box starts checked, meaning keep. Only boxes the user clears are acted
                    // on.
                    final boolean[] itemCheckArray = new boolean[listItems.length];
                    Arrays.fill(itemCheckArray, true);
                    // which is an index into the sorted array. For example, a stored ["b","a"]
                    // shows as ["a","b"], and clearing the first box sets itemCheckArray[0] to
                    // false for "a".
                    builder.setMultiChoiceItems(listItems, itemCheckArray, (dialog, which, isChecked) -> {
                        itemCheckArray[which] = isChecked;
                    });

                    builder.setPositiveButton("OK", (dialog1, which) -> {
                        // The list is reloaded from storage when OK is pressed and entries are
                        // removed by value. ArrayList.remove(Object) drops only the first equal
                        // element, so for a duplicated entry one copy remains.
                        ArrayList<String> updatedList = AppUtils.getPrefs().getStorage(mActivity).getList("BLOCK");
                        for (int i = 0; i < itemCheckArray.length; ++i) {
                            if (!itemCheckArray[i]) {
                                updatedList.remove(listItems[i]);
                            }
                        }
                        // Writes the reduced list back under the same key.
                        AppUtils.getPrefs().getStorage(mActivity).putList("BLOCK", updatedList);
                        // Update Item.
                        menuItems.get(12).value = "" + updatedList.size();
                        // Rebinds the row that was tapped.
                        notifyItemRangeChanged(position, 1);
                    });

                    // Cancel leaves storage untouched.
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }

            // Opens one of two links depending on whether AppUtils.isOfficialBuild accepts the
            // package name. The first link is built from that package name.
            if (item.iconRes == R.drawable.ic_bds_store) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // The running app's own package name, which can differ between builds.
                    String packageName = mActivity.getPackageName();
                    if (AppUtils.isOfficialBuild(packageName)) {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel/" + packageName)));
                        } catch (ActivityNotFoundException activityNotFoundException) {
                            //Open in browser
                            try {
                                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel/" + packageName)));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // A missing handler for the second link is only logged.
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?store_name=example-store")));
                        } catch (ActivityNotFoundException activityNotFoundException) {
                            activityNotFoundException.printStackTrace();
                        }
                    }
                });
            }

            // Shares the installed APK file together with a text link through the system chooser.
            if (item.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // sourceDir is the path of the installed APK, which is the file attached
                        // to the share.
                        String fileLocation = mActivity.getApplicationInfo().sourceDir;
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        Uri uri = null;
                        String text = "Download latest version at link: https://app.example";
                        shareIntent.setType("application/vnd.android.package-archive");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            uri = FileProvider.getUriForFile(mActivity, "ani.appworld.twelve.provider", new File(fileLocation));
                        else
                            uri = Uri.fromFile(new File(fileLocation));

                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Gives the receiving app read access to the content URI for the shared
                        // APK.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The chooser lets the user pick the target app each time.
                        mActivity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
                    } catch (Throwable e) {
                        // Share only the link.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        String text = "Download latest version at link: https://app.example";
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        mActivity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
                    }
                });
            }


            // Opens AppUtils.SUPPORT_URL. Unlike most other link rows, this call is not wrapped in
            // a try, so a missing handler reaches the outer catch only if it is thrown during
            // binding, not on tap.
            if (item.iconRes == R.drawable.ic_instagram) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.SUPPORT_URL)));

                });
            }
            // The handler is attached only if the user is not ad-free when the row is bound. A
            // purchase made later takes effect on the next bind.
            if (item.iconRes == R.drawable.ic_subscribe && !AdManager.adsRemoved) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    mFragment.removeAds();
                });
            }
            // Shows the ad dialog from AdManager for the current activity.
            if (item.iconRes == R.drawable.ic_reset_ads) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    AdManager.showAdDialog(mActivity);
                });
            }
            // Storage row: shows the info text, an info button and a spinner of storage locations.
            // Picking a location can trigger a copy of existing downloads to the new location.
            if (item.iconRes == R.drawable.ic_storage) {
                // Handle data update.
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // The info button only shows the current download directory in a toast.
                    Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                });
                // Fill spinner
                // Choose based on AppUtils.storePath & app selection from dialog.
                if (AppUtils.storageList.size() == 0)
                    AppUtils.storageList = AppUtils2.loadStorageEntries(mActivity);

                // -1 means the saved path matched no entry name.
                int iCurSelected = -1;
                int iIndex = 0;
                int iCount = AppUtils.storageList.size();
                String[] options_array = new String[iCount];

                // Gets the saved selection by calling AppUtils.getSelectedSource with true; a null
                // result selects the first entry.
                String savedPath = AppUtils.getSelectedSource(mActivity, true);
                for (AppUtils2.StorageEntry entry : AppUtils.storageList) {
                    options_array[iIndex] = entry.getName();
                    // contentEquals is an exact, case-sensitive comparison against the entry's
                    // name.
                    if (savedPath != null && savedPath.contentEquals(options_array[iIndex]))
                        iCurSelected = iIndex;

                    iIndex++;
                }
                // Handle Cases Where Downloaded Path Is Not In System.
                if (iCurSelected == -1 && savedPath != null) {
                    // When the saved path matches no entry, it is appended as an extra option and
                    // selected. For example, with 3 entries the array grows to 4, and index 3
                    // holds the saved path. That extra option has no StorageEntry behind it, so
                    // onItemSelected treats it as unavailable.
                    String[] new_options_array = new String[options_array.length + 1];
                    for (int i = 0; i < options_array.length; i++)
                        new_options_array[i] = options_array[i];
                    new_options_array[options_array.length] = savedPath;
                    options_array = new_options_array;
                    // iCount is the original entry count, which is the index of the appended
                    // option.
                    iCurSelected = iCount;
                }

                // Handle all states.
                if (iCurSelected < 0)
                    iCurSelected = 0;

                // The spinner uses a custom item layout for the closed view and the platform
                // layout for the drop-down.
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(mActivity,
                        R.layout.item_storage, options_array);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter2);

                // Place the title view to the left of the spinner.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                // Keeps the title from running under the spinner. The same rule is added on every
                // bind of this row.
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // Passing false selects without animating.
                holder.spinner.setSelection(iCurSelected, false);
                // The listener is attached after this, but Spinner can still deliver
                // onItemSelected for this initial position on layout. Setting iItemSelected to the
                // same index makes that callback return early.
                iItemSelected = iCurSelected;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Asks the fragment to reload its rows, which rebinds this spinner from the
                    // stored state.
                    private void refreshFragment() {
                        mFragment.refreshData();
                    }

                    // Shown when the new location lacks room for the old contents; OK dismisses it
                    // and reloads the rows.
                    private void showNoSpaceDialog() {
                        final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                        dialog.setTitle(mActivity.getString(R.string.single_err));
                        dialog.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog1, which) -> {
                            dismissAndRefresh(dialog1, which);
                        });
                        dialog.show();
                    }

                    // Errors without a message produce no toast; they are still printed by the
                    // caller.
                    private void showError(Exception ex) {
                        if (ex.getLocalizedMessage() != null)
                            Toast.makeText(mActivity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Posted to the UI thread once the copy thread ends. It dismisses the progress
                    // dialog, reloads rows and accepts the new index, whether or not the copy
                    // succeeded.
                    private void finishMove(ProgressDialog progressDialog, int iPosition) {
                        progressDialog.dismiss();
                        mFragment.refreshData();
                        iItemSelected = iPosition;
                    }

                    // Runs on a background thread. The old directory is deleted only after
                    // copyDirectory returns, because a failed copy throws and skips the delete.
                    private void moveDirectory(String curRemoveDownloadPath, ProgressDialog progressDialog, int iPosition) {
                        try {
                            File fCurDownloadPath = new File(curRemoveDownloadPath);
                            // Move all data from previous location to new location and delete old data.
                            if (!curRemoveDownloadPath.equalsIgnoreCase(AppUtils.storePath) && fCurDownloadPath.exists()) {
                                FileUtils.copyDirectory(fCurDownloadPath, new File(AppUtils.storePath));
                                FileUtils.deleteDirectory(fCurDownloadPath);
                            }
                        } catch (Exception ex) {
                            // UI work from this thread must be posted with runOnUiThread.
                            mActivity.runOnUiThread(() -> showError(ex));
                            ex.printStackTrace();
                        } finally {
                            // finally ensures the progress dialog is always dismissed, even after
                            // an exception.
                            mActivity.runOnUiThread(() -> finishMove(progressDialog, iPosition));
                        }
                    }

                    // Runs from a dialog button on the UI thread. It measures the old directory,
                    // checks free space, then hands the copy to a new thread behind a progress
                    // dialog.
                    private void confirmMove(String curRemoveDownloadPath, int iPosition, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Move Old Content To New Directory If exists!
                        // Requires checking the space the old directory content uses and
                        // the available space on the target directory.
                        File currentDir = new File(curRemoveDownloadPath);
                        // A missing old directory needs 0 bytes, so the space check is expected to
                        // pass in that case.
                        long spaceNeeded = 0;
                        if (currentDir.exists())
                            spaceNeeded = FileUtils.sizeOfDirectory(currentDir);

                        // On too little space the move is abandoned and iItemSelected is left
                        // unchanged.
                        if (!AppUtils.getPrefs().hasEnoughSpace(spaceNeeded)) {
                            mActivity.runOnUiThread(() -> showNoSpaceDialog());
                            return;
                        }

                        // We have enough space, start copying.
                        ProgressDialog progressDialog = ProgressDialog.show(mActivity,
                                mActivity.getString(R.string.moving_data),
                                mActivity.getString(R.string.plz_wait), false, false);
                        // The thread is not tracked; its only link back to the screen is the
                        // finishMove post.
                        new Thread(() -> {
                            moveDirectory(curRemoveDownloadPath, progressDialog, iPosition);
                        }).start();
                    }

                    // Used when the user declines the move. The fragment reloads, and the chosen
                    // index is still recorded as the accepted one.
                    private void revertSelection(int iPosition) {
                        mFragment.refreshData();
                        iItemSelected = iPosition;
                    }

                    private void cancelSelection(int iPosition, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Posts through the activity returned by getUiActivity instead of
                        // mActivity.
                        AppUtils.getPrefs().getUiActivity(mActivity).runOnUiThread(() -> {
                            revertSelection(iPosition);
                        });
                    }

                    private void dismissAndRefresh(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.runOnUiThread(() -> {
                            refreshFragment();
                        });
                    }

                    private void dismissDialog(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // Spinner calls onItemSelected on layout and on repeat selections too;
                        // only a new index proceeds.
                        if (position == iItemSelected)
                            return;

                        // Captured before setActiveSource runs, so it names the directory the data
                        // should move from.
                        String curRemoveDownloadPath = AppUtils.storePath;
                        // Any index beyond storageList, such as the appended saved path, marks
                        // row 10 as not available and rebinds it.
                        if (position >= AppUtils.storageList.size() || position < 0) {
                            menuItems.get(10).info = "Not Available!";
                            // Set prev item.
                            notifyItemChanged(10);
                            return;
                        }

                        // Switch directory
                        AppUtils2.StorageEntry selectedEntry = AppUtils.storageList.get(position);
                        // Read-only locations are refused with a message. No preference is
                        // changed, and row 10 is rebound.
                        if (selectedEntry.unavailable) {
                            final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                            dialog.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog1, which) -> {
                                dismissDialog(dialog1, which);
                            });
                            dialog.show();

                            // Set Prev Item.
                            notifyItemChanged(10);
                            return;
                        }

                        // Set new path preference.
                        AppUtils.setActiveSource(mActivity, selectedEntry);
                        // The new location is saved and download state reset before the user is
                        // asked about moving, so declining still keeps the switch.
                        AppUtils.resetDownloadState(mActivity, "AnimeTurkish_DL", "AnimeTurkish_CV");

                        // Ask user to move old directory data.
                        if (!menuItems.get(9).value.startsWith("0")) {
                            // Handle Dialog Presentation
                            final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                            // The move prompt appears only when row 9's value does not start with
                            // "0"; otherwise the rows are just reloaded.
                            dialog.setMessage(mActivity.getString(R.string.wanna_copy_folder));
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                                    (dialog1, which) -> {
                                        // position is the index that becomes iItemSelected once
                                        // the copy finishes.
                                        confirmMove(curRemoveDownloadPath, position, dialog1, which);
                                    }
                            );
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel),
                                    (dialog1, which) -> {
                                        // Declining skips the copy but still reloads the rows and
                                        // accepts the index.
                                        cancelSelection(position, dialog1, which);
                                    });
                            dialog.show();
                        } else {
                            // Nothing to move, so the rows are only reloaded, through the activity
                            // from getUiActivity.
                            AppUtils.getPrefs().getUiActivity(mActivity).runOnUiThread(() -> {
                                refreshFragment();
                            });
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Do Nothing...
                    }

                });

            }
            // Quality row: a spinner of five labels whose index is stored as the quality
            // preference.
            if (item.iconRes == R.drawable.ic_language) {
                // Handle data update.
                holder.spinner.setVisibility(View.VISIBLE);

                // Spinner Removes Listener, so that it won't call onItemSelected between repeat clicks.
                holder.spinner.setOnItemSelectedListener(null);
                // Fill spinner
                String[] languageQ = new String[]{mActivity.getString(R.string.auto), mActivity.getString(R.string.english),
                        mActivity.getString(R.string.hindi), mActivity.getString(R.string.german),
                        mActivity.getString(R.string.french)};
                // The order of these labels defines the stored index, so reordering them changes
                // what saved values mean.
                ArrayAdapter<String> lang = new ArrayAdapter<>(mActivity, R.layout.item_storage, languageQ);
                lang.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(lang);

                // Place the title view to the left of the spinner.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // The stored index is applied without animation before the new listener is
                // attached.
                holder.spinner.setSelection(AppUtils.getPrefs().getQualityIndex(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(selectedItemView);
                        // Every callback stores its position, including the first one Spinner
                        // fires for the current value, which rewrites the same index.
                        AppUtils.getPrefs().setQualityIndex(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Do Nothing...
                    }

                });
            }

            // Source row: a spinner of AppUtils.getSourceNames, where a change applies the source
            // and restarts the activity.
            if (item.iconRes == R.drawable.ic_quality) {
                // Handle data update.
                holder.spinner.setVisibility(View.VISIBLE);

                // Fill spinner
                // Spinner Removes Listener, so that it won't call onItemSelected between repeat clicks.
                holder.spinner.setOnItemSelectedListener(null);

                String[] languageSource = AppUtils.getSourceNames(mActivity);
                ArrayAdapter<String> lang = new ArrayAdapter<>(mActivity, R.layout.item_storage, languageSource);
                lang.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(lang);

                // Place the title view to the left of the spinner.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // The stored selection index must match a position in getSourceNames' array.
                holder.spinner.setSelection(AppUtils.getPrefs().getSourceSelection(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(selectedItemView);
                        // Check for changes.
                        if (AppUtils.getPrefs().getSourceSelection(mActivity) != position) {
                            // Only a real change saves and restarts. Without this check, the first
                            // callback Spinner fires after binding would restart the activity
                            // again and again.
                            AppUtils.getPrefs().setSourceSelection(mActivity, position);
                            // The value passed is read back from preferences after being written.
                            AppUtils.applySourceChange(mActivity, AppUtils.getPrefs().getSourceSelection(mActivity));

                            // restartCode is set before the restart call.
                            AppUtils.restartCode = 5;
                            AppUtils.restartActivity(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Do Nothing...
                    }

                });
            }
            // Switch row whose state is the feature flag in preferences.
            if (item.iconRes == R.drawable.ic_auto_fullscreen) {
                // Handle data update.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Shows the stored flag; the new listener is set after this call.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getPrefs().isFeatureEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    // Each toggle writes the new state straight to preferences.
                    AppUtils.getPrefs().setFeatureEnabled(mActivity, isChecked);
                });
            }

            // Orientation row: a segmented control with three buttons that map to sensor
            // landscape, sensor portrait and plain sensor.
            if (item.iconRes == R.drawable.ic_orientation) {
                // Handle data update.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                // Set the correct option.
                switch (AppUtils.getPrefs().getOrientationPref(mActivity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.segment_b);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.segment_c);
                        break;
                    default:
                        holder.segmentControl.check(R.id.segment_a);
                        break;
                }

                holder.segmentControl.setVisibility(View.VISIBLE);
                // The change listener is attached after check() above, and it saves the preference
                // and applies it to the activity at once.
                holder.segmentControl.setOnCheckedChangeListener((group, buttonId) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(group);

                    // Update state preference.
                    if (buttonId == R.id.segment_b) {
                        // A button id outside the three known ids saves nothing, but the stored
                        // orientation is still reapplied below.
                        AppUtils.getPrefs().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (buttonId == R.id.segment_c) {
                        AppUtils.getPrefs().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (buttonId == R.id.segment_a) {
                        AppUtils.getPrefs().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    // Update UI state.
                    mActivity.setRequestedOrientation(AppUtils.getPrefs().getOrientationPref(mActivity));
                });
            }

            // Notification switch: turning it on schedules background checks, and turning it off
            // cancels them.
            if (item.iconRes == R.drawable.ic_enable_notifications) {
                // Handle data update.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getPrefs().isNotificationsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    if (isChecked) {
                        // Show Notifications.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            // On API 26 and above, scheduling goes through TurkAnimeRepository;
                            // older versions use the alarm in NotificationEventReceiver.
                            TurkAnimeRepository.getInstance().scheduleSync(mActivity);
                        } else {
                            // Configure the notification's delivery time.
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        // Hide Notifications.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            // The cancel path must use the same mechanism as the schedule path, so
                            // it branches on the same SDK check.
                            TurkAnimeRepository.getInstance().cancelJobs(mActivity);
                        } else {
                            // Cancel the scheduled alarm.
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }

                    // The preference is saved after scheduling or cancelling, in both cases.
                    AppUtils.getPrefs().setNotificationsEnabled(mActivity, isChecked);
                });
            }

            // Donate row: both the image button and the whole row open AppUtils.DONATE_URL.
            if (item.iconRes == R.drawable.ic_contacts) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // Failures to open the link are only logged.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.DONATE_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });

                // Also invoke action when tapping the text.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.DONATE_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // Opens a mail chooser with a subject that carries the saved source name and a fixed
            // version string.
            if (item.iconRes == R.drawable.ic_bug) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.fromParts(
                            "mailto", "support@mail.example", null));
                    // Add source name and app version to the subject.
                    String devDate = "[AnimeWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v3.1.2";
                    intent.putExtra(Intent.EXTRA_SUBJECT, devDate);
                    mActivity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                });
            }

            // Opens AppUtils.PRIVACY_URL; failures are only logged.
            if (item.iconRes == R.drawable.ic_facebook_square) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.PRIVACY_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // Opens AppUtils.TERMS_URL; failures are only logged.
            if (item.iconRes == R.drawable.ic_telegram) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.TERMS_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            // Placed after the switch rows' own setup so the row tap forwards to the switch.
            // performClick toggles it and runs the change listener set above.
            if (item.iconRes == R.drawable.ic_auto_fullscreen || item.iconRes == R.drawable.ic_enable_notifications) {
                // Also invoke action when tapping the text.
                holder.itemView.setOnClickListener(v -> {
                    holder.switchButton.performClick();
                });
            }

        } catch (Throwable ignored) {
            // Errors are only logged, and the row stays as far as binding got.
            ignored.printStackTrace();
        }

        // On TV devices, focus is shown by changing the row background, since there is no touch.
        // This runs outside the try, so it applies even when binding threw.
        if (AppUtils.isTvDevice()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
            });
        }

    }


}
