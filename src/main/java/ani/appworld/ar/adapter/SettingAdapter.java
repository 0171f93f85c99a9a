/*
 * Builds the rows of a settings list from a list of SettingItem objects, choosing each row's
 * widgets and behaviour by comparing the item's icon resource with known drawables. A row with
 * icon 0 becomes a separator. Every other row first shows its icon, title and value with all extra
 * controls hidden, and then any matching icon block reveals a spinner, switch, segmented control
 * or button and attaches listeners. Those listeners save choices through AppUtils preferences and
 * call back into the owning SettingFragment (cleanData, removeAds, refreshData) so it can rebuild
 * the list. The storage spinner shares the iItemSelected field between binding and its listener,
 * so a selection made in code is not mistaken for a user choice.
 */
package ani.appworld.ar.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import ani.appworld.ar.activity.SettingFragment;
import ani.appworld.ar.notifications.NotificationEventReceiver;
import ani.appworld.module.SettingHolder;
import ani.appworld.StorageUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ironsource.sdk.mediation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.AdManager;
import app.support.AnimeTracker;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the caller's list by reference, so values written here (the block count, the storage "Not
 * Available!" text) change the same SettingItem objects the fragment holds.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder>{
    /**
     * One layout is inflated for every row; each row type hides the widgets it does not use
     * instead of having its own view type.
     */
    private int layoutResourceId;
    private SettingFragment mFragment;
    private Activity mActivity;
    private List<SettingItem> menuItems;
    /**
     * Index of the storage spinner entry that is currently applied. The storage listener ignores a
     * selection equal to it, which stops the setSelection made during binding from starting a
     * move. It is overwritten each time the storage row is bound.
     */
    private int iItemSelected = 0;

    public SettingAdapter(SettingFragment fragment, Activity activity, int layoutResourceId, List<SettingItem> data) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = data;
    }

    /**
     * Separators are recognised only by an icon resource of 0, so only they report false here.
     */
    public boolean isEnabled(int position) {
        return menuItems.get(position).iconRes != 0;
    }

    @NonNull
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the view itself; attaching it here
        // would add it twice.
        View view = layoutInflater.inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
        // A position past the end of the list leaves the holder showing whatever it was last bound
        // to.
        if(position >= menuItems.size()){
            return;
        }
        SettingItem item = menuItems.get(position);
        if(item == null)
            return;

        // The whole binding is wrapped so that any exception is only logged. Even then, the TV
        // focus listener after the try block is still attached.
        try {
            // Holders are recycled, so the previous row's click and switch listeners are removed
            // first. Otherwise a reused view would run the old row's action, and the setChecked
            // calls below would fire the old switch callback.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            if(item.iconRes == 0){
                // separator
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
            }else{
                // INVISIBLE rather than GONE keeps space in the layout for the right-hand
                // controls. Only the storage row shows storageInfo, so it stays GONE here.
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

            // highlighted row: open the companion app, or its store page if it is not installed
            if(item.iconRes == R.drawable.ic_mangaworld) {
                // This colour replaces the white set above, and the TV focus listener restores it
                // when the row loses focus.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // getLaunchIntentForPackage returns null when the package has no
                        // launchable entry. In that case the store page is built from
                        // AppUtils.storeUrlPrefix plus the package name. Any failure, such as no
                        // app handling the view intent, is caught and logged.
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.mangaworld.appfour");
                        if (intent == null) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(AppUtils.storeUrlPrefix + "com.mangaworld.appfour")));
                        } else {
                            mActivity.startActivity(intent);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            if(item.iconRes == R.drawable.ic_cache) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // The argument false is passed straight to the fragment; what it controls is
                    // decided in cleanData.
                    mFragment.cleanData(false);
                });
            }

            // change the anime source and restart from the root screen
            if(item.iconRes == R.drawable.ic_animeindo) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // The source is not reset until the user confirms; Cancel only closes the
                    // dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.reset_source_message));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                            (dialog, pos) -> {
                                dialog.dismiss();
                                // The ANIME-SOURCE key is removed from the RootInfo preferences.
                                // Root is then started with CLEAR_TASK and NEW_TASK, which drop
                                // the existing back stack, and this activity is finished, so the
                                // app starts again from the Root screen.
                                SharedPreferences.Editor editor = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit();
                                editor.remove("ANIME-SOURCE");
                                editor.apply();
                                Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                mActivity.startActivity(intent);
                                mActivity.finish();
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel),
                            (dialog, pos) -> dialog.dismiss());
                    alertDialog.show();
                });
            }

            // blocked items: unchecked entries are removed from the block list
            if(item.iconRes == R.drawable.ic_block_tags) {
                holder.itemView.setOnClickListener((View v) -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.block_tags));

                    // The block list is read when the row is clicked, so the dialog shows the
                    // current preference. The items are sorted for display and all start checked;
                    // an entry stays blocked while it is checked, and unchecking it marks it for
                    // removal.
                    ArrayList<String> bItems = AppUtils.getInstance().getPreferenceStore(mActivity).getList("BLOCK");
                    final String[] items = bItems.toArray(new String[0]);
                    Arrays.sort(items);
                    final boolean[] checkedItems = new boolean[items.length];
                    Arrays.fill(checkedItems, true);

                    // The indices here refer to the sorted array, not to the stored order.
                    builder.setMultiChoiceItems(items, checkedItems, (dialog, indexSelected, isChecked) -> {
                                checkedItems[indexSelected] = isChecked;
                            }
                    );

                    builder.setPositiveButton("OK", (dialog, pos) -> {
                        // The list is reloaded from preferences and entries are removed by value,
                        // so the sorted display order does not matter. Example: stored [b, a, c]
                        // is shown as [a, b, c]; unchecking b removes "b", so [a, c] is stored and
                        // the count becomes "2". List.remove deletes only the first copy of a
                        // duplicate value.
                        ArrayList<String> blockList = AppUtils.getInstance().getPreferenceStore(mActivity).getList("BLOCK");
                        for (int indexSelected = 0; indexSelected < checkedItems.length; indexSelected++) {
                            if (!checkedItems[indexSelected]) {
                                blockList.remove(items[indexSelected]);
                            }
                        }
                        AppUtils.getInstance().getPreferenceStore(mActivity).putList("BLOCK", blockList);
                        // The block count is written into the item at index 12, but only the
                        // clicked row is re-bound. The count appears at once only if the
                        // block-tags row sits at index 12.
                        menuItems.get(12).value = "" + blockList.size();
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, pos) -> dialog.dismiss());

                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }

            if(item.iconRes == R.drawable.ic_bds_store) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // The package name decides which page opens. When the AppUtils build check
                    // passes, a channel page with the package name appended is opened; otherwise a
                    // fixed store page is opened. Both branches catch and log a missing handler.
                    String sID = mActivity.getPackageName();

                    if (AppUtils.isTelegramBuild(sID)) {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://t.me/ExampleChannel/" + sID)));
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    } else {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://store.example/?store_name=example-store")));
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }

            // share the installed APK, falling back to a text-only share
            if(item.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // sourceDir is the path of the installed APK, which is shared as the
                        // stream.
                        String appPath = mActivity.getApplicationInfo().sourceDir;
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/vnd.android.package-archive");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                        FileProvider.getUriForFile(mActivity,
                                                "ani.appworld.twelve.provider",
                                                new File(appPath))
                                        : Uri.fromFile(new File(appPath)));
                        // This flag lets the receiving app read the content URI without holding
                        // storage permission.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mActivity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
                    } catch (Throwable t) {
                        // The fallback shares only the subject and the download text, with no
                        // attachment.
                        Intent intent1 = new Intent(Intent.ACTION_SEND);
                        intent1.setType("text/plain");
                        intent1.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent1.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        mActivity.startActivity(Intent.createChooser(intent1, "Share app via"));
                    }
                });
            }

            if(item.iconRes == R.drawable.ic_instagram) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // Unlike most link rows, this startActivity is not wrapped in a try block.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppUtils.websiteUrl)));
                });
            }

            // The remove-ads click is attached only if ads were not already removed when the row
            // was bound. Otherwise the row keeps the null listener set at the start of binding.
            if(item.iconRes == R.drawable.ic_subscribe && !AdManager.adsRemoved) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    mFragment.removeAds();
                });
            }

            if(item.iconRes == R.drawable.ic_reset_ads) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    AdManager.showAdOptions(mActivity);
                });
            }

            // download storage picker
            if(item.iconRes == R.drawable.ic_storage) {
                // The storage row shows its info line and the spinner. The info button shows the
                // current AppUtils.storePath as a toast.
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);

                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                });

                // The storage list is loaded once and cached in AppUtils.storageList. If loading
                // returns an empty list, it is loaded again on the next bind.
                if(AppUtils.storageList.size() == 0)
                    AppUtils.storageList = StorageUtils.getStorageList(mActivity);

                // paths mirrors storageList in order. i_selected becomes the index whose path
                // equals the current download path, compared exactly with contentEquals.
                int i = 0;
                int i_selected = -1;
                String[] paths = new String[AppUtils.storageList.size()];
                String dl_path = AppUtils.getDownloadPath(mActivity, true);
                for (StorageUtils.StorageEntry se: AppUtils.storageList) {
                    paths[i] = se.getPath();
                    if(dl_path != null && dl_path.contentEquals(paths[i])){
                        i_selected = i;
                    }
                    i++;
                }

                // If the download path is not among the detected storages, it is added as an extra
                // last entry and selected. Example: storages [/a, /b] with download path /c give
                // [/a, /b, /c] and index 2. That index is not inside storageList, so choosing it
                // takes the listener's "Not Available!" branch.
                if(i_selected == -1 && dl_path != null){
                    String[] paths2 = new String[AppUtils.storageList.size()+1];
                    for(int j = 0; j < AppUtils.storageList.size(); j++){
                        paths2[j] = paths[j];
                    }
                    paths2[paths2.length - 1] = dl_path;
                    paths = paths2;
                    i_selected = paths2.length-1;
                }

                // With no download path and no match, the first entry is selected. An empty
                // storage list with a null path gives an empty spinner.
                i_selected = i_selected < 0 ? 0 : i_selected;

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_storage, paths);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(arrayAdapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                // Adding this rule to the existing layout params keeps the title from running
                // under the spinner.
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // setSelection is called with animate false, and iItemSelected gets the same
                // index. The listener then ignores the callback this selection can cause.
                holder.spinner.setSelection(i_selected, false);
                iItemSelected = i_selected;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Runs on a background thread. It copies the old folder into
                    // AppUtils.storePath and then deletes the old folder. It skips both steps when
                    // the paths are equal ignoring case, or when the old folder does not exist.
                    // Errors show a toast only when they have a message. The finally block always
                    // returns to the UI thread to close the progress dialog, refresh the fragment
                    // and record the new index.
                    private void moveDirectoryInBackground(String path, ProgressDialog progressDialog, int position){
                        try {
                            File folder = new File(path);
                            if(!path.equalsIgnoreCase(AppUtils.storePath) && folder.exists()) {
                                FileUtils.copyDirectory(folder, new File(AppUtils.storePath));
                                FileUtils.deleteDirectory(folder);
                            }
                        } catch (Exception e) {
                            mActivity.runOnUiThread(
                                    () -> {
                                        if(e.getLocalizedMessage() != null)
                                            Toast.makeText(mActivity,"ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    });
                            e.printStackTrace();
                        } finally {
                            mActivity.runOnUiThread(
                                    () -> {
                                        progressDialog.dismiss();
                                        mFragment.refreshData();
                                        iItemSelected = position;
                                    });
                        }
                    }

                    // Shown when there is not enough free space for the move. Its single button
                    // closes it and refreshes the fragment's data.
                    private void showConfirmDialog(){
                        AlertDialog confirmDialog = new AlertDialog.Builder(mActivity).create();
                        confirmDialog.setTitle(mActivity.getString(R.string.single_err));
                        confirmDialog.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                        confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", this::onConfirmDismissed);
                        confirmDialog.show();
                    }

                    private void onConfirmDismissed(DialogInterface dialog, int pos1){
                        dialog.dismiss();
                        mActivity.runOnUiThread(() -> refreshAfterSelect());
                    }

                    // Measures the old folder (0 if it is missing) and checks
                    // AppUtils.hasFreeSpace for that size. If space is short, the error dialog is
                    // shown. Otherwise a progress dialog that cannot be cancelled is shown, and
                    // the copy runs on a new thread so the UI thread is not blocked.
                    private void startMoveWithProgress(String path, int posi, DialogInterface dialog, int pos) {
                        dialog.dismiss();
                        File folder = new File(path);
                        long size = 0;
                        if (folder.exists()) {
                            size = FileUtils.sizeOfDirectory(folder);
                        }

                        if (!AppUtils.getInstance().hasFreeSpace(size)) {
                            mActivity.runOnUiThread(() -> showConfirmDialog());
                        } else {
                            ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.moving_data), mActivity.getString(R.string.plz_wait), false, false);
                            Thread bckgThread = new Thread(() -> moveDirectoryInBackground(path, progressDialog, posi));
                            bckgThread.start();
                        }
                    }

                    // Cancel keeps the storage already set by setStorage. It closes the dialog and
                    // refreshes the data on the host activity's UI thread.
                    private void cancelSelection(int position, DialogInterface dialog, int pos1){
                        dialog.dismiss();
                        AppUtils.getInstance().getHostActivity(mActivity).runOnUiThread(() -> revertSelection(position));
                    }

                    private void refreshAfterSelect(){
                        mFragment.refreshData();
                    }

                    private void refreshAfterUnavailable(){
                        mFragment.refreshData();
                    }

                    // refreshData lets the fragment rebuild the list, and iItemSelected records
                    // the given index so that index is not handled again.
                    private void revertSelection(int position){
                        mFragment.refreshData();
                        iItemSelected = position;
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        // Selecting the index already applied does nothing. This includes the
                        // selection made during binding.
                        if(position == iItemSelected)
                            return;

                        String new_path = AppUtils.storePath;
                        // Only indices inside storageList map to a real storage entry. The extra
                        // download-path entry and any other index take the "Not Available!"
                        // branch.
                        if(position < AppUtils.storageList.size() && position >= 0) {
                            StorageUtils.StorageEntry se = AppUtils.storageList.get(position);
                            // When the chosen storage is unavailable, nothing is changed.
                            // Re-binding item 10 resets the spinner to the current download path,
                            // which assumes the storage row is at index 10.
                            if(se.unavailable){
                                // se is unavailable, show popup to inform user the storage is unavailable, the item in spinner should be restored to previous selection
                                AlertDialog alertDialog1 = new AlertDialog.Builder(mActivity).create();
                                alertDialog1.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                                alertDialog1.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, pos) -> dialog.dismiss());
                                alertDialog1.show();
                                notifyItemChanged(10);
                                return;
                            }

                            // The new storage is applied and its folders are created before the
                            // user is asked about moving existing downloads.
                            AppUtils.setStorage(mActivity, se);

                            // Creates the two named folders under the newly set storage.
                            AppUtils.createFolders(mActivity, "AnimeArabic_DL", "AnimeArabic_CV");

                            // Item 9's value is taken as the download summary. A value beginning
                            // with "0" means nothing to move; any other value brings up the move
                            // prompt. Example: "0" only refreshes, while "3" asks whether to copy.
                            if(!menuItems.get(9).value.startsWith("0")) {
                                // there is downloaded items, ask for user confirmation, and move the downloaded items to new destination
                                AlertDialog alertDialog1 = new AlertDialog.Builder(mActivity).create();
                                alertDialog1.setMessage(mActivity.getString(R.string.wanna_copy_folder));
                                alertDialog1.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                                        (dialog, pos) -> startMoveWithProgress(new_path, position, dialog, pos));
                                alertDialog1.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel),
                                        (dialog, pos) -> cancelSelection(position, dialog, pos));
                                alertDialog1.show();
                            } else {
                                // refresh the item
                                AppUtils.getInstance().getHostActivity(mActivity).runOnUiThread(() -> refreshAfterUnavailable());
                            }
                        } else {
                            // invalid selection, mark the storage info as not available
                            menuItems.get(10).info = "Not Available!";
                            // Item 10 is assumed to be the storage row, so re-binding it shows the
                            // "Not Available!" text in its info line.
                            notifyItemChanged(10);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}
                });
            }

            // view mode picker
            if(item.iconRes == R.drawable.ic_language) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The listener is cleared before the adapter and selection change, so a recycled
                // spinner does not fire another row's listener.
                holder.spinner.setOnItemSelectedListener(null);

                // The stored view mode is an index into this array, so the order of these five
                // entries must match the values getViewMode returns, from 0 to 4.
                String[] paths = new String[] {
                        mActivity.getString(R.string.auto),
                        mActivity.getString(R.string.english),
                        mActivity.getString(R.string.hindi),
                        mActivity.getString(R.string.german),
                        mActivity.getString(R.string.french),
                };

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_storage, paths);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(arrayAdapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setSelection(AppUtils.getInstance().getViewMode(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        // The mode is saved on every callback without comparing it to the stored
                        // value. Repeating the same index only rewrites that value.
                        AppUtils.getInstance().setViewMode(mActivity, i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}
                });
            }

            // language picker, restarts the activity on change
            if(item.iconRes == R.drawable.ic_quality) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                // The position in this array is the value saved as the source preference.
                String[] paths = AppUtils.getLanguageNames(mActivity);

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_storage, paths);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(arrayAdapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setSelection(AppUtils.getInstance().getSourcePref(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        // Only a change from the stored value acts, so a callback repeating the
                        // stored index does not restart. A change saves the preference, applies
                        // it, sets restartCode to 5 and restarts this activity's class.
                        if(AppUtils.getInstance().getSourcePref(mActivity) != position) {
                            AppUtils.getInstance().setSourcePref(mActivity, position);
                            AppUtils.applySourceChange(mActivity, AppUtils.getInstance().getSourcePref(mActivity));
                            AppUtils.restartCode = 5;
                            AppUtils.restartActivity(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }

            if(item.iconRes == R.drawable.ic_auto_fullscreen) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // setChecked runs while the switch has no listener (it was cleared at the start of
                // binding), so setting the stored state saves nothing.
                holder.switchButton.setChecked(AppUtils.getInstance().isOptionEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked)->{
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    AppUtils.getInstance().setOptionEnabled(mActivity, isChecked);
                });
            }

            // screen orientation: 6 and 7 are locked modes, 4 follows the sensor
            if(item.iconRes == R.drawable.ic_orientation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                // Stored 6 checks segment b and stored 7 checks segment c. Any other value,
                // including 4, checks segment a.
                int tmp_or = AppUtils.getInstance().getScreenOrientation(mActivity);
                switch (tmp_or) {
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
                    if(checkedId == R.id.segment_b)
                        AppUtils.getInstance().setScreenOrientation(mActivity, 6);
                    else if(checkedId == R.id.segment_c)
                        AppUtils.getInstance().setScreenOrientation(mActivity, 7);
                    else if(checkedId == R.id.segment_a)
                        AppUtils.getInstance().setScreenOrientation(mActivity, 4);
                    // The stored value is read back and applied at once. A checked id matching
                    // none of the three segments saves nothing, and the current value is applied
                    // again.
                    mActivity.setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(mActivity));
                });
            }

            // notifications: job scheduling on newer systems, alarms on older ones
            if(item.iconRes == R.drawable.ic_enable_notifications) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppUtils.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked)->{
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    if (isChecked) {
                        // SDK_INT > 25 means API 26 and up use AnimeTracker job scheduling, and
                        // older versions use alarms. Either way the enabled flag is saved
                        // afterwards.
                        if (Build.VERSION.SDK_INT > 25)
                            AnimeTracker.getInstance().scheduleJob(mActivity);
                        else
                            NotificationEventReceiver.setupAlarm(mActivity);
                    } else {
                        if (Build.VERSION.SDK_INT > 25)
                            AnimeTracker.getInstance().cancel(mActivity);
                        else
                            NotificationEventReceiver.removeAlarm(mActivity);
                    }
                    AppUtils.getInstance().setNotificationEnabled(mActivity, isChecked);
                });
            }

            if(item.iconRes == R.drawable.ic_contacts) {
                // The image button and the whole row open the same external page, and both catch
                // and log any failure.
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v->{
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.externalPageUrl)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(v-> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.externalPageUrl)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            // feedback e-mail
            if(item.iconRes == R.drawable.ic_bug) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // The subject is built from the stored ANIME-SOURCE-NAME (empty if missing)
                    // and a fixed version label.
                    String subject = "[AnimeWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v3.1.2";

                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                    // addresses.
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@mail.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    mActivity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                });
            }

            if(item.iconRes == R.drawable.ic_facebook_square) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // Opens AppUtils.groupUrl; a failure to start is only logged.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.groupUrl)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            if(item.iconRes == R.drawable.ic_telegram) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // Opens AppUtils.channelUrl; a failure to start is only logged.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.channelUrl)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            // rows with a switch toggle it when the row itself is clicked
            if(item.iconRes == R.drawable.ic_auto_fullscreen ||
                    item.iconRes == R.drawable.ic_enable_notifications) {
                // No earlier block sets a row click for these two icons, so this is their only
                // one. It forwards the click to the switch, whose toggle then runs the listener
                // attached above.
                holder.itemView.setOnClickListener((View v) -> holder.switchButton.performClick());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // TV devices have no touch, so the focused row is highlighted in grey, and losing focus
        // turns it back to white (light yellow for the highlighted row).
        if(AppUtils.isTvDevice()){
            // The listener is replaced on every bind and uses the current item, so a recycled row
            // restores the colour of the row it now shows.
            holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus)
                        v.setBackgroundColor(Color.LTGRAY);
                    else
                        v.setBackgroundColor(item.iconRes == R.drawable.ic_mangaworld ? Color.parseColor("#FFFFCC") : Color.WHITE);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count includes separator rows, which are bound like any other position.
        return menuItems.size();
    }
}
