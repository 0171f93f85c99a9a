/*
 * Renders a list of settings rows in a RecyclerView and wires each row's behaviour when it is
 * bound. The icon resource id of each SettingItem decides both how the row looks and what it does.
 * onBindViewHolder first resets every widget in the recycled holder to a default state. It then
 * runs a chain of independent if-blocks keyed on that icon, which attach click handlers, dialogs,
 * spinners, switches or a segment control. The menuItems list is shared and written back by some
 * handlers, which then call notify methods, and iItemSelected remembers the storage spinner
 * position already acted on. Changing the storage spinner goes through several steps: switch the
 * storage, optionally ask to move the data, copy it on a worker thread, then refresh the fragment
 * on the UI thread.
 */
package ani.appworld.es.adapter;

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

import ani.appworld.AppUtils;
import ani.appworld.Root;
import ani.appworld.StorageUtils;
import ani.appworld.es.activity.SettingFragment;
import ani.appworld.es.notifications.NotificationEventReceiver;
import ani.appworld.module.SettingHolder;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import ani.appworld.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.support.AdManager;
import app.support.FollowManager;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Receives the callbacks that act beyond this list: cleanData, removeAds and refreshData.
     */
    private SettingFragment mFragment;
    /**
     * Layout inflated for every row; all rows share this one layout whatever their item.
     */
    private int layoutResourceId;
    /**
     * The caller's list, kept by reference, so entries changed here or by the caller show up after
     * a notify call. Handlers write into the value and info fields of entries at fixed indices.
     */
    private List<SettingItem> menuItems;
    /**
     * Context for dialogs, intents, preferences and toasts, and the thread used to post work back
     * to the UI.
     */
    private Activity mActivity;
    /**
     * Last storage spinner position that has been handled. onItemSelected returns early when the
     * spinner reports this same position, so re-reporting the current storage does nothing.
     */
    private int iItemSelected = 0;

    /**
     * Stores the references only; nothing is copied or validated, so a null list fails later in
     * getItemCount or on bind.
     */
    public SettingAdapter(SettingFragment fragment, Activity activity, int layoutResourceId, List<SettingItem> menuItems) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }

    /**
     * The second parameter is the view type, named position here; it is ignored because every row
     * uses the same layout.
     */
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }

    /**
     * Returns false for rows whose icon is 0, the same rows that onBindViewHolder strips of all
     * widgets and content.
     */
    public boolean isEnabled(int position) {
        if (menuItems.get(position).iconRes == 0) {
            return false;
        } else
            return true;
    }

    /**
     * Holders are recycled, so visibility is reset first for every row and only then changed by
     * the matching icon block. Any exception inside the try is printed and skips the remaining
     * blocks for that row. The TV focus handling after the try still runs.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, int position) {
        // A position past the end leaves the holder showing whatever it was last bound to.
        if (position >= menuItems.size())
            return;

        SettingItem item = menuItems.get(position);
        // A null entry also leaves the holder untouched rather than clearing it.
        if (item == null) return;

        try {
            holder.itemView.setOnClickListener(null);
            // Icon 0 rows get a background resource and every child widget GONE, so they show no
            // text or controls at all.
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
                // Normal rows show icon, title and value. The optional controls are INVISIBLE,
                // keeping their space, while storageInfo is GONE. The blocks below make visible
                // only the control their row needs.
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

            // This row gets a highlight background and opens another app by its fixed package
            // name.
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        Intent launchIntent;
                        launchIntent = mActivity.getPackageManager().
                                getLaunchIntentForPackage("com.mangaworld.appfour");
                        // getLaunchIntentForPackage returns null when that package is not
                        // installed or has no launcher entry. In that case a view intent opens
                        // AppUtils.storeUrlPrefix followed by the same package name.
                        if (launchIntent == null)
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(AppUtils.storeUrlPrefix + "com.mangaworld.appfour")));
                        else
                            mActivity.startActivity(launchIntent);
                    } catch (Throwable e) {
                        // Any failure to start either intent is only printed, so the tap silently
                        // does nothing.
                        e.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_cache) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // Clearing is delegated to the fragment; false is passed through unchanged.
                    mFragment.cleanData(false);
                });
            }

            // Asks for confirmation before dropping the chosen source; the negative button only
            // dismisses.
            if (item.iconRes == R.drawable.ic_animeindo) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                            .create();
                    alertDialog.setMessage(mActivity.getString(R.string.reset_source_message));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                            (dialog, which) -> {
                                dialog.dismiss();

                                // apply() updates the in-memory preferences at once and writes to
                                // disk later, so Root, started just below, already sees
                                // "ANIME-SOURCE" removed.
                                SharedPreferences.Editor appRootEditor = mActivity.
                                        getSharedPreferences("RootInfo", Activity.MODE_PRIVATE).edit();
                                appRootEditor.remove("ANIME-SOURCE");
                                appRootEditor.apply();

                                // CLEAR_TASK with NEW-task style clearing drops the existing back
                                // stack, and finish() closes this activity too, so nothing built
                                // for the old source stays reachable with Back.
                                Intent i = new Intent(mActivity, Root.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                mActivity.startActivity(i);
                                mActivity.finish();
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel),
                            (dialog, which) -> dialog.dismiss());
                    alertDialog.show();
                });
            }

            // Shows the "BLOCK" list as a multi-choice dialog with every entry checked. Unchecking
            // an entry and pressing OK removes it from the stored list.
            if (item.iconRes == R.drawable.ic_block_tags) {
                holder.itemView.setOnClickListener(v -> {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
                    dialogBuilder.setTitle(mActivity.getString(R.string.block_tags));
                    List<String> array = AppUtils.getInstance().getStore(mActivity).getList("BLOCK");
                    String[] listItems = array.toArray(new String[0]);
                    // Sorting only changes display order. Removal below goes by name, so the
                    // stored order of the remaining entries is kept.
                    Arrays.sort(listItems);
                    boolean[] checkedItems = new boolean[listItems.length];
                    // All boxes start checked, so pressing OK without changes removes nothing.
                    Arrays.fill(checkedItems, true);
                    dialogBuilder.setMultiChoiceItems(
                            listItems,
                            checkedItems,
                            (dialog, which, isChecked) -> checkedItems[which] = isChecked);
                    dialogBuilder.setPositiveButton(
                            "OK",
                            (dialog, id) -> {
                                // The list is read again at OK time and entries are removed by
                                // value, matching the sorted labels. For example, stored [b, a, c]
                                // shows a, b, c; unchecking b gives flags [true, false, true];
                                // remove("b") leaves [a, c], and the row value becomes "2".
                                List<String> updatedArray = AppUtils.getInstance().getStore(mActivity).getList("BLOCK");
                                for (int iIndex = 0; iIndex < checkedItems.length; iIndex++) {
                                    if (!checkedItems[iIndex])
                                        updatedArray.remove(listItems[iIndex]);
                                }
                                AppUtils.getInstance().getStore(mActivity).putList("BLOCK", updatedArray);
                                // The count is written into entry 12 while the refresh targets the
                                // position this row was bound at. The displayed count updates only
                                // when this row is entry 12.
                                menuItems.get(12).value = "" + updatedArray.size();
                                notifyItemRangeChanged(position, 1);
                            });

                    dialogBuilder.setNegativeButton(
                            "Cancel",
                            (dialog, id) -> dialog.dismiss());

                    AlertDialog layoutDialog = dialogBuilder.create();
                    layoutDialog.show();
                });
            }

            // Opens a link chosen by AppUtils.isTelegramPackage on this app's own package name.
            // When it matches, the package name is appended to a channel URL; otherwise a fixed
            // store page is opened.
            if (item.iconRes == R.drawable.ic_bds_store) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    String appPkg = mActivity.getPackageName();
                    if (AppUtils.hasTelegramChannel(appPkg)) {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://t.me/SampleChannel/" + appPkg)));
                        } catch (ActivityNotFoundException anfe) {
                            try {
                                mActivity.startActivity(
                                        new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://t.me/SampleChannel/" + appPkg)));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            mActivity.startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://store.example/?store_name=sample-store")));
                        } catch (ActivityNotFoundException anfe) {
                            // When no activity can handle the store link, the error is only
                            // printed.
                            anfe.printStackTrace();
                        }
                    }
                });
            }

            // Shares the installed APK file from ApplicationInfo.sourceDir together with a subject
            // and a download text.
            if (item.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        ApplicationInfo api = mActivity.getApplicationInfo();
                        String apkPath = api.sourceDir;
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("application/vnd.android.package-archive");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        share.putExtra(Intent.EXTRA_TEXT,
                                "Download latest version at link: https://app-site.example");
                        if (Build.VERSION.SDK_INT >= 24) share.putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(
                                        mActivity,
                                        "ani.appworld.twelve.provider",
                                        new File(apkPath)
                                ));
                        else share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(apkPath)));
                        // Grants the receiving app read access to the content URI; without it the
                        // receiver cannot open the stream.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mActivity.startActivity(Intent.createChooser(share, "Share app via"));
                    } catch (Throwable e) {
                        // Any failure, for example getUriForFile rejecting a path its provider is
                        // not configured for, falls back to sharing the text alone.
                        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT,
                                "Download latest version at link: https://app-site.example");
                        mActivity.startActivity(Intent.createChooser(intent, "Share app via"));
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_instagram) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // Not wrapped in a try, unlike the other link rows, so a missing handler
                    // raises inside the click listener.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppUtils.telegramUrl)));
                });
            }

            // AdManager.adsRemoved is read at bind time. If it becomes true later, the listener
            // stays attached until the row is bound again.
            if (item.iconRes == R.drawable.ic_subscribe && !AdManager.adsRemoved) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    mFragment.removeAds();
                });
            }

            if (item.iconRes == R.drawable.ic_reset_ads) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // Delegates entirely to AdManager with this activity as context.
                    AdManager.showAdOptions(mActivity);
                });
            }

            // Storage row: shows item.info, an info button that toasts the current
            // AppUtils.storePath, and a spinner listing storage paths.
            if (item.iconRes == R.drawable.ic_storage) {
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v ->
                        Toast.makeText(mActivity, AppUtils.storePath,
                                Toast.LENGTH_SHORT).show()
                );

                // The detected storage list is cached in AppUtils and filled lazily. If detection
                // returns an empty list, it runs again on every bind.
                if (AppUtils.storageList.size() == 0)
                    AppUtils.storageList = StorageUtils.getStorageList(mActivity);

                int listSize = AppUtils.storageList.size();
                int iStorageDirSel = -1;
                int iIndex = 0;
                // Builds one label per detected entry and finds the index whose path exactly
                // equals the current storage root. contentEquals is case-sensitive.
                String[] lstItem = new String[listSize];
                String storageRoot = AppUtils.getDownloadPath(mActivity, true);
                for (StorageUtils.StorageEntry entry : AppUtils.storageList) {
                    lstItem[iIndex] = entry.getPath();
                    if (storageRoot != null && storageRoot.contentEquals(lstItem[iIndex])) {
                        iStorageDirSel = iIndex;
                    }
                    iIndex++;
                }

                // The current storage root is not among the detected ones: append it to the list
                if (iStorageDirSel == -1 && storageRoot != null) {
                    // Example: detected [/a, /b] with root /c gives labels [/a, /b, /c] and
                    // selection 2. Index 2 has no entry in AppUtils.storageList, so onItemSelected
                    // treats it as out of range.
                    String[] tmpItems = new String[listSize + 1];
                    for (iIndex = 0; iIndex < listSize; iIndex++)
                        tmpItems[iIndex] = lstItem[iIndex];
                    tmpItems[listSize] = storageRoot;
                    lstItem = tmpItems;
                    iStorageDirSel = listSize;
                }

                // With a null root and no match, the first path is shown as selected.
                if (iStorageDirSel < 0)
                    iStorageDirSel = 0;

                ArrayAdapter<String> mAdapterStorageDir = new ArrayAdapter<>(mActivity,
                        R.layout.item_storage, lstItem);
                mAdapterStorageDir.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);

                // The shared title is laid out to the left of the spinner so long titles do not
                // run under it.
                holder.spinner.setAdapter(mAdapterStorageDir);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The spinner and iItemSelected are set to the same index before the listener is
                // attached, so the callback for the initial selection returns at the guard.
                holder.spinner.setSelection(iStorageDirSel, false);
                iItemSelected = iStorageDirSel;
                holder.spinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {

                            // Dismisses the dialog and posts a fragment refresh to the UI thread.
                            private void dismissAndRefresh(DialogInterface dialog, int wichButton) {
                                dialog.dismiss();
                                mActivity.runOnUiThread(() -> refreshFragment());
                            }

                            // Shown when there is not enough free space to move the data. The
                            // storage has already been switched in onItemSelected; only the copy
                            // is skipped, and Ok refreshes the fragment.
                            private void showConfirmDialog() {
                                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                                        .create();
                                dialog.setTitle(mActivity.getString(R.string.single_err));
                                dialog.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok",
                                        (dialog1, wichButton) -> dismissAndRefresh(dialog1, wichButton));
                                dialog.show();
                            }

                            // Exceptions with a null message produce no toast at all.
                            private void showCopyError(Exception ex) {
                                if (ex.getLocalizedMessage() != null) {
                                    Toast.makeText(mActivity, "ERROR: "
                                            + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            }

                            // Runs on the UI thread after the copy thread ends, whether it
                            // succeeded or not. It dismisses the progress dialog, refreshes the
                            // fragment and records the new position as handled.
                            private void onCopyFinished(ProgressDialog dialog, int position) {
                                dialog.dismiss();
                                mFragment.refreshData();
                                iItemSelected = position;
                            }

                            // Runs on the worker thread. It copies the old data directory into the
                            // current AppUtils.storePath and then deletes the old one. It skips both
                            // steps when the paths are equal ignoring case or the old directory
                            // does not exist.
                            private void moveDataInBackground(String dataDir, ProgressDialog dialog, int position) {
                                try {
                                    File fData = new File(dataDir);
                                    // If the copy succeeds and the delete fails, the data exists
                                    // in both places and the error is toasted.
                                    if (!dataDir.equalsIgnoreCase(AppUtils.storePath) && fData.exists()) {
                                        FileUtils.copyDirectory(fData, new File(AppUtils.storePath));
                                        FileUtils.deleteDirectory(fData);
                                    }
                                } catch (Exception e) {
                                    // Posted before the finally block's post, so the error toast
                                    // is queued ahead of closing the progress dialog.
                                    mActivity.runOnUiThread(() ->
                                            showCopyError(e));
                                    e.printStackTrace();
                                } finally {
                                    // Always posted, so the non-cancelable progress dialog is
                                    // dismissed even after an exception.
                                    mActivity.runOnUiThread(() ->
                                            onCopyFinished(dialog, position));
                                }
                            }

                            // Positive answer to the move question. It measures the old directory
                            // (0 when it is missing) and checks the free space, then either
                            // reports too little space or starts the copy.
                            private void moveData(String dataDir, int position, DialogInterface dialog, int wichButton) {
                                dialog.dismiss();
                                long dataSize = 0;
                                File fData = new File(dataDir);
                                if (fData.exists()) {
                                    dataSize = FileUtils.sizeOfDirectory(fData);
                                }
                                // With dataSize 0, the check still goes through hasFreeSpace; its
                                // result alone decides whether the copy starts.
                                if (!AppUtils.getInstance().hasFreeSpace(dataSize)) {
                                    mActivity.runOnUiThread(() ->
                                            showConfirmDialog());
                                    return;
                                }
                                // The last two arguments make the dialog determinate-flagged false
                                // and not cancelable, so the user cannot leave it while the thread
                                // copies.
                                final ProgressDialog mProgress = ProgressDialog.show(
                                        mActivity,
                                        mActivity.getString(R.string.moving_data),
                                        mActivity.getString(R.string.plz_wait),
                                        false,
                                        false
                                );
                                // The copy runs off the UI thread; all UI updates from it are
                                // posted back through runOnUiThread.
                                Thread thread = new Thread(() -> moveDataInBackground(dataDir, mProgress, position));
                                thread.start();
                            }

                            // Refreshes the fragment and marks the position as handled without
                            // moving any data.
                            private void refreshSelection(int position) {
                                mFragment.refreshData();
                                iItemSelected = position;
                            }

                            // Negative answer to the move question. The storage stays switched,
                            // the data stays in the old directory and the position is accepted.
                            private void cancelSelection(int position,
                                                         DialogInterface dialog, int wichButton) {
                                dialog.dismiss();
                                AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() ->
                                        refreshSelection(position));
                            }

                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                                       int position, long id) {
                                // Ignores reports of the position already handled, including the
                                // spinner re-announcing its current selection.
                                if (position == iItemSelected) return;

                                // Remember the current data directory before switching storage
                                String anifyDir = AppUtils.storePath;

                                // Only positions backed by a detected entry switch storage. The
                                // appended current-root label and any other index fall to the else
                                // branch.
                                if (position < AppUtils.storageList.size() && position >= 0) {
                                    StorageUtils.StorageEntry storageEntry =
                                            AppUtils.storageList.get(position);
                                    // Read-only storage is refused with a message. Row 10 is then
                                    // rebound, which rebuilds the spinner from the unchanged
                                    // storage root and selects it again.
                                    if (storageEntry.unavailable) {
                                        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                                                .create();
                                        alertDialog.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok",
                                                (dialog, wichButton) -> dismissDialog(dialog, wichButton));
                                        alertDialog.show();
                                        notifyItemChanged(10);
                                        return;
                                    }
                                    // The storage is switched and its folders are created before
                                    // any data is moved, so cancelling the move does not undo the
                                    // switch.
                                    AppUtils.setStorage(mActivity, storageEntry);
                                    AppUtils.prepareFolders(mActivity,
                                            "AnimeSpanish_DL",
                                            "AnimeSpanish_CV");

                                    // When entry 9's value text does not start with "0", the user
                                    // is asked whether to move the existing data. Otherwise the
                                    // fragment is simply refreshed.
                                    if (!menuItems.get(9).value.startsWith("0")) {
                                        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                                                .create();
                                        alertDialog.setMessage(mActivity.getString(R.string.wanna_copy_folder));
                                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                                                (dialog, which) -> moveData(anifyDir, position, dialog, which));
                                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel),
                                                (dialog, which) -> cancelSelection(position, dialog, which));
                                        alertDialog.show();
                                    } else AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() -> refreshFragment());
                                } else {
                                    // Marks entry 10 as not available and rebinds it. This assumes
                                    // the storage row sits at index 10.
                                    menuItems.get(10).info = "Not Available!";
                                    notifyItemChanged(10);
                                }
                            }

                            private static void dismissDialog(DialogInterface dialog, int wichButton) {
                                dialog.dismiss();
                            }

                            // Reloads the fragment's data; AppUtils.storePath and other storage
                            // state are already updated when this runs.
                            private void refreshFragment() {
                                mFragment.refreshData();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parentView) {
                            }
                        });
            }

            // Language row: the spinner offers five localized labels, and the chosen index is
            // stored with setLanguage.
            if (item.iconRes == R.drawable.ic_language) {
                holder.spinner.setVisibility(View.VISIBLE);
                // Clears any listener left on this recycled spinner, so setting the adapter and
                // selection below does not trigger another row's handler.
                holder.spinner.setOnItemSelectedListener(null);
                String[] langList = {
                        mActivity.getString(R.string.auto),
                        mActivity.getString(R.string.english),
                        mActivity.getString(R.string.hindi),
                        mActivity.getString(R.string.german),
                        mActivity.getString(R.string.french),
                };
                ArrayAdapter<String> langArrayAdapter = new ArrayAdapter<>(mActivity,
                        R.layout.item_storage, langList);
                langArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(langArrayAdapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The stored language index must lie in 0..4 to match the five labels.
                holder.spinner.setSelection(AppUtils.getInstance().getLanguage(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(selectedItemView);
                        // Every reported selection is stored, even one equal to the stored index.
                        AppUtils.getInstance().setLanguage(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }

            // Site row: the spinner lists the names from AppUtils.getSiteNames. Choosing a
            // different site stores it, applies it and restarts the activity.
            if (item.iconRes == R.drawable.ic_quality) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] langList = AppUtils.getSourceNames(mActivity);
                ArrayAdapter<String> langArrayAdapter = new ArrayAdapter<>(mActivity,
                        R.layout.item_storage, langList);
                langArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(langArrayAdapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppUtils.getInstance().getSourcePref(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                               int position, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(selectedItemView);
                        // Without this check, the spinner reporting the current site would restart
                        // the activity again after every restart.
                        if (AppUtils.getInstance().getSourcePref(mActivity) == position) return;

                        AppUtils.getInstance().setSourcePref(mActivity, position);
                        AppUtils.applySourceChange(mActivity, AppUtils.getInstance().getSourcePref(mActivity));
                        // The restart code is set before restarting, so it is already in place
                        // when the activity starts again.
                        AppUtils.restartCode = 5;
                        AppUtils.restartActivity(mActivity, mActivity.getClass());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }

            // App-lock switch: the title is laid out left of the switch, and the switch starts
            // from the stored setting.
            if (item.iconRes == R.drawable.ic_auto_fullscreen) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getInstance().getSwitchValue(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    // Toggling only stores the flag; nothing else happens here.
                    AppUtils.getInstance().setSwitchValue(mActivity, isChecked);
                });
            }

            // Orientation row: one of three segment buttons is checked from the stored
            // orientation. Any stored value other than sensor landscape or sensor portrait checks
            // the third button.
            if (item.iconRes == R.drawable.ic_orientation) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                int iOrientation = AppUtils.getInstance().getOrientation(mActivity);
                switch (iOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.segment_b);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.segment_c);
                        break;
                    default:
                        holder.segmentControl.check(R.id.segment_a);
                }

                holder.segmentControl.setVisibility(View.VISIBLE);

                // Maps the checked button back to a SCREEN_ORIENTATION constant and stores it. It
                // then applies the stored value at once, so an unknown button id reapplies the
                // previous orientation.
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(group);
                    if (checkedId == R.id.segment_b) {
                        AppUtils.getInstance().setOrientation(mActivity,
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.segment_c) {
                        AppUtils.getInstance().setOrientation(mActivity,
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.segment_a) {
                        AppUtils.getInstance().setOrientation(mActivity,
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    mActivity.setRequestedOrientation(AppUtils.getInstance().getOrientation(mActivity));
                });
            }

            // Notifications switch: the title is laid out left of the switch, and the switch
            // starts from the stored setting.
            if (item.iconRes == R.drawable.ic_enable_notifications) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    if (isChecked) {

                        // N_MR1 is API 25, so API 26 and above schedule or cancel through
                        // FollowManager, and API 25 and below use NotificationEventReceiver
                        // alarms.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            FollowManager.getInstance().schedule(mActivity);
                        } else NotificationEventReceiver.setupAlarm(mActivity);
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            FollowManager.getInstance().cancel(mActivity);
                        } else NotificationEventReceiver.removeAlarm(mActivity);
                    }
                    // The flag is stored after scheduling or cancelling, whichever branch ran.
                    AppUtils.getInstance().setNotificationsEnabled(mActivity, isChecked);
                });
            }

            // Both the image button and the whole row open AppUtils.helpUrl. Failures are only
            // printed.
            if (item.iconRes == R.drawable.ic_contacts) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.helpUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.helpUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_bug) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // Opens an email chooser addressed to a fixed contact. The subject joins a
                    // fixed prefix, the "ANIME-SOURCE-NAME" preference in brackets (empty brackets
                    // when unset) and a fixed suffix.
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "contact@app-site.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android]"
                            + "[" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                            .getString("ANIME-SOURCE-NAME", "") + "]"
                            + " v3.1.2");
                    mActivity.startActivity(
                            Intent.createChooser(intent, "Choose an Email client :"));
                });
            }

            if (item.iconRes == R.drawable.ic_facebook_square) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // A failure to open AppUtils.facebookUrl is only printed.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.facebookUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_telegram) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // Same pattern as the row above, with AppUtils.rateAppUrl as the target.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.rateAppUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // Rows with a switch toggle it when the whole row is clicked
            if (item.iconRes == R.drawable.ic_auto_fullscreen
                    || item.iconRes == R.drawable.ic_enable_notifications) {
                // This block must stay after the switch blocks: for these rows it replaces any row
                // listener set earlier. performClick toggles the switch, which fires its own
                // change listener.
                holder.itemView.setOnClickListener(v -> {
                    holder.switchButton.performClick();
                });
            }
        } catch (Throwable e) {
            // Swallows any bind failure so one bad row does not crash the list; the row keeps
            // whatever was set before the failure.
            e.printStackTrace();
        }

        // On TV a focused row turns light gray. Losing focus sets the row's own colour back
        // (light yellow or white).
        if (AppUtils.isTv()) {
            holder.itemView.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    view.setBackgroundColor(item.iconRes == R.drawable.ic_mangaworld ? Color.parseColor("#FFFFCC") : Color.WHITE);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, including the icon-0 rows that display nothing.
        return menuItems.size();
    }
}
