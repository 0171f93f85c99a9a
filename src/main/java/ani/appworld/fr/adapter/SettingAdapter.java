/*
 * Binds one settings row per item to a RecyclerView, inflating every row from the same layout and
 * then showing, hiding and wiring its widgets according to the item's icon resource. A zero icon
 * marks a section title, and every other icon id selects the row's action. These actions open
 * links or other apps, confirm resets in dialogs, edit a stored blocked list, write preferences
 * through AppUtils, or call back into SettingFragment to clean data, remove ads and refresh. The
 * storage row also moves the download folder on a background thread after a free-space check, and
 * it keeps its applied choice in a field shared across binds.
 */
package ani.appworld.fr.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import ani.appworld.fr.activity.SettingFragment;
import ani.appworld.fr.notifications.NotificationEventReceiver;
import ani.appworld.module.SettingHolder;
import ani.appworld.AppUtils2;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ironsource.sdk.mediation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.AdManager;
import app.support.DownloadManager;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Used for every dialog, intent, toast, preference read and resource string in the row
     * handlers, and passed on to the holder.
     */
    private Activity mActivity;
    /**
     * Layout inflated for every row regardless of view type, so each holder carries all widgets
     * and binding decides which are visible.
     */
    private int layoutResourceId;
    /**
     * Backing rows, held by reference rather than copied, so value and info edits made by the
     * handlers below are visible to the owner; a zero iconRes means a title row.
     */
    private List<SettingItem> menuItems;
    /**
     * Receives callbacks that reload or alter the screen: cleanData, removeAds and refreshData.
     */
    private SettingFragment mFragment;
    /**
     * Index of the storage spinner entry currently applied; the storage listener ignores a
     * selection equal to it, including the callback a Spinner may deliver for the entry set
     * programmatically during binding.
     */
    private int iItemSelected = 0;

    public SettingAdapter(SettingFragment fragment, Activity activity, int layoutResourceId, List<SettingItem> listItem) {
        mActivity = activity;
        mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        menuItems = listItem;
    }

    /**
     * Reports title rows (iconRes 0) as not enabled and every other row as enabled; throws if
     * position is outside the list, since there is no bounds check here.
     */
    public boolean isEnabled(int position){
        SettingItem item = menuItems.get(position);
        return item.iconRes != 0;
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
        // Guards against a stale position after the list shrinks; getItemCount reads the same list
        // size.
        if (position >= menuItems.size())
            return;

        final SettingItem item = menuItems.get(position);
        if (item == null)
            return;

        // Everything up to the focus handling runs inside one catch-all, so an exception while
        // wiring one row is only printed and leaves that row partly bound.
        try {
            // Holders are recycled, so a click listener from a row previously shown in this holder
            // must be dropped before deciding whether this row gets one.
            holder.itemView.setOnClickListener(null);
            // Title rows hide every widget and use the drawable background, so only the layout's
            // remaining content stays visible.
            if (item.iconRes == 0) // We have a title
            {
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
                // Extra controls are made INVISIBLE rather than GONE so they keep their space,
                // while storageInfo is GONE unless the storage row turns it on below.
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

            // Open the companion app, or its store page when it is not installed
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.mangaworld.appfour");

                        if (intent == null)
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.storeUrlPrefix + "com.mangaworld.appfour")));
                        else
                            mActivity.startActivity(intent);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                });
            }


            // Clear cached data
            if (item.iconRes == R.drawable.ic_cache) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Passes false to the fragment's cleanData; what the flag controls lives in
                    // SettingFragment.
                    mFragment.cleanData(false);
                });
            }

            // Forget the selected source and restart from the root screen
            if (item.iconRes == R.drawable.ic_animeindo) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);

                    AlertDialog alert0 = new AlertDialog.Builder(mActivity).create();
                    alert0.setMessage(mActivity.getString(R.string.reset_source_message));
                    alert0.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog0, which) -> {
                        dialog0.dismiss();
                        // Removing ANIME-SOURCE from the RootInfo preferences makes the stored
                        // source unset, and the Root activity is then started with NEW_TASK and
                        // CLEAR_TASK so the existing back stack is discarded before this activity
                        // finishes.
                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
                        Intent i = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mActivity.startActivity(i);
                        mActivity.finish();
                    });
                    alert0.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog0, which) -> {
                        dialog0.dismiss();
                    });
                    alert0.show();
                });
            }

            // Edit the blocked list
            if (item.iconRes == R.drawable.ic_block_tags) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.block_tags));
                    // The dialog shows a sorted copy of the stored BLOCK list with every entry
                    // pre-checked, so unchecking an entry means removing it.
                    String [] animeList = AppUtils.getInstance().listStore(mActivity).getList("BLOCK").toArray(new String[0]);
                    Arrays.sort(animeList);
                    final boolean[] checkedAnime = new boolean[animeList.length];

                    Arrays.fill(checkedAnime, true);

                    builder.setMultiChoiceItems(animeList, checkedAnime, (dialog, which, isChecked) -> checkedAnime[which] = isChecked);

                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // A fresh copy of the list is loaded and entries are removed by value,
                        // because the sorted array's order no longer matches the stored order; for
                        // example stored [b, a, c] shows as [a, b, c], and unchecking b leaves [a,
                        // c] with a count of 2.
                        ArrayList<String> list = AppUtils.getInstance().listStore(mActivity).getList("BLOCK");
                        for (int i = 0; i < checkedAnime.length; i++) {
                            if (!checkedAnime[i])
                                list.remove(animeList[i]);
                        }
                        AppUtils.getInstance().listStore(mActivity).putList("BLOCK", list);
                        // The count is written to the row at fixed index 12, while the rebind
                        // request covers only the clicked position.
                        SettingItem item1 = menuItems.get(12);
                        item1.value = ""+list.size();
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                });
            }

            // Chooses between two web links depending on AppUtils.isValidPackage for this app's
            // package name; the first link has the package name appended, and a missing browser
            // only prints the exception.
            if (item.iconRes == R.drawable.ic_bds_store) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String actualName = mActivity.getPackageName();
                    if (AppUtils.isValidPackage(actualName))
                    {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel/" + actualName)));
                        }
                        catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                    else
                    {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?store_name=example-store")));
                        }
                        catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            // Share the installed APK, or just a text message if that fails
            if (item.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // sourceDir is the path of the installed APK, which is attached to a send
                        // intent together with the same subject and text as the fallback.
                        String apkPath = mActivity.getApplicationInfo().sourceDir;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
                        Uri uriForFile = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                ? FileProvider.getUriForFile(mActivity, "ani.appworld.twelve.provider", new File(apkPath))
                                : Uri.fromFile(new File(apkPath));

                        intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                        // Lets the receiving app read the content URI without holding storage
                        // permission.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        mActivity.startActivity(Intent.createChooser(intent, "Share app via"));
                    }
                    catch (Throwable t) {
                        // Fallback share with plain text only, used when anything above throws,
                        // such as FileProvider rejecting the path.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
                        mActivity.startActivity(Intent.createChooser(intent, "Share app via"));
                    }
                });
            }


            if (item.iconRes == R.drawable.ic_instagram) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Opens AppUtils.helpUrl; unlike most link rows, this call has no catch of its
                    // own, so a missing handler falls to the outer catch-all.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.helpUrl)));
                });
            }

            // The subscribe row only becomes clickable while AdManager.adsRemoved is false;
            // otherwise it keeps the cleared listener.
            if (item.iconRes == R.drawable.ic_subscribe && !AdManager.adsRemoved) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.removeAds();
                });
            }


            if (item.iconRes == R.drawable.ic_reset_ads) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Delegates entirely to AdManager.resetAds with the activity.
                    AdManager.resetAds(mActivity);
                });
            }

            // Storage location chooser
            if (item.iconRes == R.drawable.ic_storage) {

                // The storage row also uses the info text, the spinner and the info button, which
                // every other row keeps hidden or invisible.
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);

                holder.btnInfo.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Shows the path currently held in AppUtils.storePath.
                    Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                });

                // The storage list is loaded lazily on first bind and cached in AppUtils; if the
                // lookup yields nothing, it is retried on every bind.
                if (AppUtils.storageList.size() == 0) {
                    AppUtils.storageList = AppUtils2.getStorageList(mActivity);
                }

                // Builds spinner labels from the storage paths and finds the entry equal to the
                // current storage path; contentEquals needs an exact match, so a trailing slash
                // difference counts as no match.
                int nSize = AppUtils.storageList.size();
                String [] stringStorage = new String[nSize];
                int i = 0;
                int iSelected= -1;
                String sCurrentPath = AppUtils.getStoragePath(mActivity, true);

                for (AppUtils2.StorageEntry se : AppUtils.storageList) {
                    stringStorage[i] = se.getPath();
                    if (sCurrentPath != null && sCurrentPath.contentEquals(stringStorage[i])) {
                        iSelected = i;
                    }
                    i++;
                }

                // When the current path is not among the detected storages, it is appended as an
                // extra entry and selected; for example with 2 storages and no match, the array
                // grows to 3 and iSelected becomes 2.
                if (iSelected == -1 && sCurrentPath != null) {
                    String [] stringStorage2 = new String[nSize+1];
                    for (i = 0; i< nSize; i++) {
                        stringStorage2[i] = stringStorage[i];
                    }
                    stringStorage2[nSize] = sCurrentPath;
                    stringStorage = stringStorage2;
                    iSelected = nSize;
                }

                // A null current path with no match leaves iSelected at -1, so the first storage
                // is shown instead.
                if (iSelected < 0)
                    iSelected = 0;

                ArrayAdapter<String> adapterStorage = new ArrayAdapter<>(mActivity, R.layout.item_storage, stringStorage);
                adapterStorage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapterStorage);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Passing false sets the selection without animation; iItemSelected is recorded
                // right after so the listener can tell a real user change from this binding.
                holder.spinner.setSelection(iSelected, false);
                iItemSelected = iSelected;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position == iItemSelected)
                            return;

                        // Captures storePath before AppUtils.setStorage runs, so the copy below
                        // can compare it with whatever storePath holds afterwards and move data
                        // from it.
                        final String sNewStorage = AppUtils.storePath;
                        AlertDialog alert;
                        // Only detected storages can be applied; the appended extra entry has
                        // position equal to storageList.size() and falls to the else branch.
                        if (position<AppUtils.storageList.size() && position >=0) {
                            AppUtils2.StorageEntry se = AppUtils.storageList.get(position);
                            // Removable storage is refused with a message, and the row at index 10
                            // is rebound so its spinner returns to the stored selection;
                            // iItemSelected is left unchanged.
                            if (se.removable) { // SD Card
                                alert = new AlertDialog.Builder(mActivity).create();
                                alert.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog0, which) ->
                                        dialog0.dismiss()
                                );
                                alert.show();
                                notifyItemChanged(10);
                                return ;
                            }
                            AppUtils.setStorage(mActivity, se);
                            // Creates the two app folders under the newly applied storage before
                            // any data is moved.
                            AppUtils.prepareFolders(mActivity, "AnimeFrench_DL", "AnimeFrench_CV"); // Init directories

                            // When the value of the row at index 9 starts with "0", there is
                            // nothing to move, so the screen is only refreshed.
                            if (menuItems.get(9).value.startsWith("0")) { // nothing to move
                                AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() -> mFragment.refreshData());
                                return ;
                            }

                            alert = new AlertDialog.Builder(mActivity).create();
                            alert.setMessage(mActivity.getString(R.string.wanna_copy_folder));
                            alert.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog0, which) -> {
                                dialog0.dismiss();
                                // Measures the old folder so the move is refused up front when the
                                // new storage lacks room; a missing folder counts as size 0.
                                final File from = new File(sNewStorage);
                                long size = 0;
                                if (from.exists()) {
                                    size = FileUtils.sizeOfDirectory(from);
                                }

                                if (!AppUtils.getInstance().hasFreeSpace(size)) {
                                    mActivity.runOnUiThread(() -> {
                                        AlertDialog alert1 = new AlertDialog.Builder(mActivity).create();
                                        alert1.setTitle(mActivity.getString(R.string.single_err));
                                        alert1.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                                        alert1.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog2, which1) -> {
                                            dialog2.dismiss();
                                            mActivity.runOnUiThread(() -> mFragment.refreshData());
                                        });
                                        alert1.show();
                                    });
                                    return;
                                }
                                // A non-cancelable progress dialog blocks the screen while the
                                // copy thread runs.
                                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.moving_data), mActivity.getString(R.string.plz_wait), false, false);

                                // The copy and delete run off the UI thread, and every UI change
                                // goes back through runOnUiThread.
                                new Thread(() -> {
                                    try {
                                        File fromFile = new File(sNewStorage);
                                        // Skips the move when the path did not change (compared
                                        // ignoring case) or the old folder is missing; the old
                                        // folder is deleted only after copyDirectory returns
                                        // without throwing.
                                        if (!sNewStorage.equalsIgnoreCase(AppUtils.storePath) && fromFile.exists()) {
                                            FileUtils.copyDirectory(fromFile, new File(AppUtils.storePath));
                                            FileUtils.deleteDirectory(fromFile);
                                        }
                                    } catch (Exception ex) {
                                        // Errors are shown as a toast only when they carry a
                                        // message, and are always printed.
                                        mActivity.runOnUiThread(() -> {
                                            if (ex.getLocalizedMessage() != null)
                                                Toast.makeText(mActivity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        });
                                        ex.printStackTrace();
                                    } finally {
                                        // Runs whether the move succeeded or failed, so the dialog
                                        // always closes and the new index is recorded as applied.
                                        mActivity.runOnUiThread(() -> {
                                            progressDialog.dismiss();
                                            mFragment.refreshData();
                                            iItemSelected = position;
                                        });
                                    }
                                }).start();
                            });

                            // Declining the move keeps the new storage setting but leaves the old
                            // files in place.
                            alert.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog0, which) -> {
                                dialog0.dismiss();
                                AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                    mFragment.refreshData();
                                    iItemSelected = position;
                                });
                            });
                            alert.show();
                        }
                        else {
                            // Marks the row at index 10 as unavailable and rebinds it.
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // Language chooser
            if (item.iconRes == R.drawable.ic_language) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before setting the adapter and selection, so binding
                // cannot write a language back through a recycled listener.
                holder.spinner.setOnItemSelectedListener(null);
                // Spinner positions 0 to 4 are the values stored by setLanguage and read by
                // getLanguage, so this order must stay in step with AppUtils.
                String[] stringLanguage = {mActivity.getString(R.string.auto), mActivity.getString(R.string.english), mActivity.getString(R.string.hindi), mActivity.getString(R.string.german), mActivity.getString(R.string.french)};
                ArrayAdapter<String> adapterLanguage = new ArrayAdapter<>(mActivity, R.layout.item_storage, stringLanguage);
                adapterLanguage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapterLanguage);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // getLanguage must return an index within these five entries.
                holder.spinner.setSelection(AppUtils.getInstance().getLanguage(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppUtils.getInstance().setLanguage(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // Sort order chooser
            if (item.iconRes == R.drawable.ic_quality) {
                holder.spinner.setVisibility(View.VISIBLE);
                // Cleared for the same reason as the language spinner: setting the selection must
                // not reach a listener from a recycled row.
                holder.spinner.setOnItemSelectedListener(null);
                String[] stringSort = AppUtils.getSortOptions(mActivity);
                ArrayAdapter<String> adapterSort = new ArrayAdapter<>(mActivity, R.layout.item_storage, stringSort);
                adapterSort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapterSort);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppUtils.getInstance().getSortOrder(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Only a real change is saved, applied and followed by an activity
                        // restart, so a selection callback repeating the stored order cannot start
                        // a restart loop.
                        if (AppUtils.getInstance().getSortOrder(mActivity) != position) {
                            AppUtils.getInstance().setSortOrder(mActivity, position);
                            AppUtils.applySortOrder(mActivity, AppUtils.getInstance().getSortOrder(mActivity));
                            // Sets restartCode to 5 in AppUtils before the restart; how it is read
                            // is outside this adapter.
                            AppUtils.restartCode = 5;
                            AppUtils.restartActivity(mActivity, mActivity.getClass());
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            if (item.iconRes == R.drawable.ic_auto_fullscreen) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                // The switch shows and writes AppUtils' download-enabled preference; clearing the
                // listener first stops setChecked from firing the previous row's handler.
                holder.switchButton.setChecked(AppUtils.getInstance().isDownloadEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppUtils.getInstance().setDownloadEnabled(mActivity, isChecked);
                });
            }

            // Screen orientation
            if (item.iconRes == R.drawable.ic_orientation) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                // Maps the stored orientation to a segment: sensor landscape to b, sensor portrait
                // to c, and anything else, including unspecified, to a.
                int iOrientation = AppUtils.getInstance().getOrientation(mActivity);
                switch (iOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        // The checks happen before the listener is set, so this row's new listener
                        // does not fire for the initial segment.
                        holder.segmentControl.check(R.id.segment_b);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.segment_c);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                    default:
                        holder.segmentControl.check(R.id.segment_a);
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                holder.segmentControl.setOnCheckedChangeListener((radioGroup, i) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);
                    // Segment a writes SCREEN_ORIENTATION_SENSOR, which the mapping above also
                    // shows as a.
                    if (i == R.id.segment_c)
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    else if (i == R.id.segment_b)
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    else if (i == R.id.segment_a)
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    // Applies the stored orientation to the current activity at once, reading it
                    // back from AppUtils.
                    mActivity.setRequestedOrientation(AppUtils.getInstance().getOrientation(mActivity));
                });
            }

            // Notifications on/off
            if (item.iconRes == R.drawable.ic_enable_notifications) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    // Above API 25 (N_MR1), notifications are scheduled or cancelled through
                    // DownloadManager; on older versions an alarm is set or removed through
                    // NotificationEventReceiver, and the preference is saved in either case.
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            DownloadManager.getInstance().scheduleNotifications(mActivity);
                        else
                            NotificationEventReceiver.setupAlarm(mActivity);
                    }  else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            DownloadManager.getInstance().cancelNotifications(mActivity);
                        else
                            NotificationEventReceiver.removeAlarm(mActivity);
                    }
                    AppUtils.getInstance().setNotificationsEnabled(mActivity, isChecked);
                });
            }

            if (item.iconRes == R.drawable.ic_contacts) {
                // Both the image button and the whole row open AppUtils.DONATE_URL, and each
                // prints any failure.
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.DONATE_URL)));
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.DONATE_URL)));
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                });
            }

            // Bug report by e-mail
            if (item.iconRes == R.drawable.ic_bug) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","support@app.example", null));
                    // The subject includes the source name from the RootInfo preferences, which is
                    // empty when none is stored.
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") +"] v3.1.2");
                    // Wrapping in a chooser lets the user pick a mail client for the mailto
                    // address.
                    mActivity.startActivity(Intent.createChooser(sendIntent, "Choose an Email client :"));
                });
            }

            if (item.iconRes == R.drawable.ic_facebook_square) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Opens the URL held in AppUtils.telegramUrl, printing any failure.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.telegramUrl)));
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_telegram) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Opens the URL held in AppUtils.twitterUrl, printing any failure.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.twitterUrl)));
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                });
            }

            // Rows with a switch toggle it when the row itself is clicked
            if (item.iconRes == R.drawable.ic_auto_fullscreen || item.iconRes == R.drawable.ic_enable_notifications) {
                // Placed after the per-row blocks so a row click on either switch row toggles the
                // switch, which then runs the switch's own listener.
                holder.itemView.setOnClickListener(view -> holder.switchButton.performClick());
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        // With focus navigation, focus turns the row light gray and losing it sets white,
        // replacing any title drawable or highlight color set above.
        if (AppUtils.hasFocusNavigation())
        {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if( hasFocus ) {
                    v.setBackgroundColor( Color.LTGRAY );
                } else {
                    v.setBackgroundColor( Color.WHITE );
                }
            });
        }
    }

    @NonNull
    @Override
    public SettingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The same layout is used for every row and viewType is ignored, so all rows share one
        // holder shape.
        View view = inflater.inflate(layoutResourceId, parent, false);
        SettingHolder holder = new SettingHolder(mActivity, view);

        return holder;
    }

    @Override
    public int getItemCount() {
        // The size of the live list, which is the same list onBindViewHolder bounds-checks
        // against.
        return menuItems.size();
    }
}
