/*
 * Binds a settings list into a RecyclerView, one row per SettingItem, and picks each row's look
 * and behaviour from the item's iconRes. Each bind first resets the recycled holder to a default
 * state, then attaches the click, spinner, switch or segment handlers for that icon. The handlers
 * read and write preferences through AppUtils, start intents, show dialogs, or call back into the
 * owning SettingFragment (cleanData, removeAds, refreshData). Rows that hold a value can update
 * menuItems in place and rebind themselves. The storage row also moves the old download folder on
 * a background thread and then refreshes the fragment on the UI thread.
 */
package ani.appworld.de.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import ani.appworld.AppUtils2;
import ani.appworld.de.activity.SettingFragment;
import ani.appworld.de.notifications.NotificationEventReceiver;
import ani.appworld.module.SettingHolder;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ironsource.sdk.mediation.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.AdManager;
import app.support.NotificationScheduler2;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

/**
 * Adapter over a caller-supplied list that it keeps and edits in place (the value and info fields
 * of fixed rows). It needs both the Activity, for intents, dialogs and preferences, and the
 * SettingFragment, for actions that refresh or clean data.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Backing rows. Handlers write back to fixed indexes (9, 10, 12) of this list, so the list's
     * order must stay stable.
     */
    private List<SettingItem> menuItems;
    private int layoutResourceId;
    private Activity mActivity;
    private SettingFragment mFragment;
    /**
     * Storage spinner index last treated as current. It is shared by all binds and listeners, set
     * on bind and after a folder move or cancel, and used to ignore repeat selections of the same
     * index.
     */
    private int iItemSelected = 0;

    public SettingAdapter(SettingFragment oFragment, Activity activity, int resource, List<SettingItem> objects) {
        this.mActivity = activity;
        this.mFragment = oFragment;
        this.layoutResourceId = resource;
        this.menuItems = objects;
    }

    /**
     * True only for rows with a non-zero icon. Rows with icon 0 are the blank rows that
     * onBindViewHolder draws with every child hidden.
     */
    public boolean isEnabled(int position) {
        if( menuItems.get(position).iconRes != 0 ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
        // Returns early for a position past the end of the list, leaving the holder as it was.
        if(position >= menuItems.size()) {
            return;
        }

        final SettingItem menuItem = menuItems.get(position);
        if(menuItem == null) {
            return;
        }

        // All per-row setup sits in one try, so an exception while binding a row is printed and
        // skipped. The TV focus listener below still gets attached.
        try{
            // Holders are recycled, so the listener from a previous row is cleared first. A row
            // that matches none of the icon cases below ends up with no click action.
            holder.itemView.setOnClickListener(null);
            // Icon 0 gives an empty row: every child is gone and only the background drawable
            // shows. Any other icon shows icon, title and value, and keeps the optional controls
            // INVISIBLE (space kept) until a case below shows them.
            if( menuItem.iconRes == 0 ) {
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
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(menuItem.iconRes);
                holder.itemTitle.setText(menuItem.title);
                holder.itemValue.setText(menuItem.value);
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // Opens a fixed package if it is installed, since getLaunchIntentForPackage returns
            // null when it isn't. Otherwise it opens AppUtils.storeUrlPrefix with that package
            // name appended. Any failure is printed.
            if(menuItem.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        Intent appStartIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.mangaworld.appfour");
                        if (null != appStartIntent) {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, appStartIntent);
                        } else {
                            appStartIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.storeUrlPrefix + "com.mangaworld.appfour"));
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, appStartIntent);
                        }
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    }
                });
            }

            if( menuItem.iconRes == R.drawable.ic_cache ) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    mFragment.cleanData(false);
                });
            }

            // After confirmation, removes "ANIME-SOURCE" from the "RootInfo" preferences and
            // restarts Root in a cleared new task. Finishing this activity leaves no old screens
            // on the back stack.
            if( menuItem.iconRes == R.drawable.ic_animeindo ) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
                    AlertDialog alertDialog = build.create();
                    alertDialog.setMessage(mActivity.getString(R.string.reset_source_message));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, whichButton) -> {
                        dialog.dismiss();
                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
                        Intent i = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, i);
                        mActivity.finish();
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, whichButton) -> {
                        dialog.dismiss();
                    });
                    alertDialog.show();
                });
            }

            // Lists the stored "BLOCK" entries, sorted, with every box checked. Unchecking a box
            // means that entry is removed on OK.
            if( menuItem.iconRes == R.drawable.ic_block_tags ) {
                holder.itemView.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.block_tags));

                    String[] temp = AppUtils.getInstance().getPrefs(mActivity).getList("BLOCK").toArray(new String[0]);
                    Arrays.sort(temp);
                    final String[] badgeArray = temp;
                    final boolean[] checkedGenres = new boolean[badgeArray.length];
                    Arrays.fill(checkedGenres, true);
                    builder.setMultiChoiceItems(badgeArray, checkedGenres, (dialog, which, isChecked) -> checkedGenres[which] = isChecked);

                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // The list is read again at OK time and only the unchecked names are
                        // removed. Example: stored [b, a] is shown as [a, b]; unchecking b saves
                        // [a], and the count "1" goes into row 12's value.
                        ArrayList<String> result = AppUtils.getInstance().getPrefs(mActivity).getList("BLOCK");
                        for (int i = 0; i < checkedGenres.length; i++) {
                            if (!checkedGenres[i]) result.remove(badgeArray[i]);
                        }
                        AppUtils.getInstance().getPrefs(mActivity).putList("BLOCK", result);
                        menuItems.get(12).value = result.size() + "";
                        notifyItemRangeChanged(position, 1); // refresh the blocked count
                    });
                    builder.setNegativeButton("Cancel", (dialog, i) -> dialog.dismiss());

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                });
            }

            if( menuItem.iconRes == R.drawable.ic_bds_store ) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String packageName = mActivity.getPackageName();
                    // Picks the link by AppUtils.isChannelBuild: channel builds open a channel
                    // page with the package name appended, and other builds open a fixed store
                    // page. A missing handler is caught and printed.
                    if( AppUtils.isChannelBuild(packageName) ) {
                        try {
                            Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://t.me/example_channel/" + packageName));
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, tel);
                        } catch ( android.content.ActivityNotFoundException anfe ) {
                            try {
                                Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://t.me/example_channel/" + packageName));
                                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, tel);
                            } catch( android.content.ActivityNotFoundException e ) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example-app.en.aptoide.com/?store_name=example-store")));
                        } catch( android.content.ActivityNotFoundException anfe ) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }

            // Shares the installed APK file at sourceDir. From API 24 on, a file Uri can't be
            // passed to other apps, so a content Uri from FileProvider is used along with a read
            // grant.
            if( menuItem.iconRes == R.drawable.ic_share ) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        String sap = mActivity.getApplicationInfo().sourceDir;

                        Intent share = new Intent(Intent.ACTION_SEND);
                        /* Set the MIME type */
                        share.setType("application/vnd.android.package-archive");
                        /* Add the message with a extra string */
                        share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");

                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(mActivity, "ani.appworld.twelve.provider", new File(sap));
                        } else {
                            uri = Uri.fromFile(new File(sap));
                        }

                        // add the attachment by specifying a reference to our custom ContentProvider and the specific file of interest
                        share.putExtra(Intent.EXTRA_STREAM, uri);

                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        Intent chooser = Intent.createChooser(share, "Share app via");

                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, chooser);


                    } catch (Throwable ex) {
                        /* If something is wrong use this way */
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        /* Add the message with a extra string */
                        share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");

                        Intent chooser = Intent.createChooser(share, "Share app via");

                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, chooser);
                    }
                });
            }

            if( menuItem.iconRes == R.drawable.ic_instagram ) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.facebookUrl)));
                });
            }

            // The subscribe row only becomes clickable while AdManager.adsRemoved is false.
            if( menuItem.iconRes == R.drawable.ic_subscribe && !AdManager.adsRemoved ) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    mFragment.removeAds();
                });
            }

            if( menuItem.iconRes == R.drawable.ic_reset_ads ) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AdManager.showAdOptions(mActivity);
                });
            }

            // Storage row: shows menuItem.info, the spinner of storage paths, and an info button
            // that toasts the current AppUtils.storePath.
            if( menuItem.iconRes == R.drawable.ic_storage ) {
                holder.storageInfo.setText(menuItem.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);

                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                });

                // The storage list is scanned once and then cached in AppUtils.storageList. An empty
                // list triggers a rescan on the next bind.
                if( AppUtils.storageList.size() == 0 ) {
                    AppUtils.storageList = AppUtils2.getStorages(mActivity);
                }

                // Builds the spinner labels from storageList and finds the index whose path equals
                // the current download path.
                int count = AppUtils.storageList.size();
                String[] items = new String[count];
                int iSelIdx = -1;
                int i = 0;
                String sSelected = AppUtils.getDownloadPath(mActivity, true);
                for(AppUtils2.StorageEntry entry : AppUtils.storageList) {
                    items[i] = entry.getPath();
                    if(null!=sSelected && sSelected.contentEquals(items[i])) {
                        iSelIdx = i;
                    }
                    i++;
                }

                // If the current path isn't one of the scanned storages, it is appended as an
                // extra last entry and selected. Example: list [A, B] with current path C gives
                // items [A, B, C] and index 2. A null path matches nothing and falls back to index
                // 0 below.
                if( iSelIdx == -1 && null != sSelected ) {
                    String[] temp = new String[count + 1];
                    for (int j = 0; j < count; j++) {
                        temp[j] = items[j];
                    }
                    temp[count] = sSelected;
                    items = temp;
                    iSelIdx = count;
                }
                if( iSelIdx < 0 ) {
                    iSelIdx = 0;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.item_storage, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                // Keeps the title from running under the spinner. The rule is added to the
                // holder's own layout params.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // Passing false for animate sets the selection without animating. Recording the
                // index lets the listener treat that index as already applied.
                holder.spinner.setSelection(iSelIdx, false);
                iItemSelected = iSelIdx;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        // A report of the index already in effect, such as on the first layout or
                        // after a rebind, does nothing.
                        if( position == iItemSelected ) {
                            return;
                        }

                        String oldDownload = AppUtils.storePath;
                        // The appended current-path entry has no StorageEntry, so picking it, or
                        // any index outside storageList, ends here. Row 10's info becomes "Not
                        // Available!" and row 10 is rebound.
                        if( position >= AppUtils.storageList.size() || position < 0 ) {
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }

                        AppUtils2.StorageEntry entry = AppUtils.storageList.get(position);
                        // Storages flagged unavailable are refused with a dialog, and nothing is
                        // changed.
                        if(entry.unavailable) {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
                            AlertDialog alertDialog = alertBuilder.create();
                            alertDialog.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> {
                                dialog.dismiss();
                            });
                            alertDialog.show();

                            notifyItemChanged(10);//back to old selection
                            return;
                        }

                        // The new storage is applied and its folders are prepared before the user
                        // is asked about moving. oldDownload was read before this so the path in
                        // use before the switch is kept.
                        AppUtils.setStorage(mActivity, entry);
                        Context context = mActivity;
                        AppUtils.prepareFolders(context, "AnimeGerman_DL", "AnimeGerman_CV");

                        // No move is offered when row 9's value starts with "0"; the fragment is
                        // only refreshed.
                        if( !menuItems.get(9).value.startsWith("0") ) {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder( mActivity );
                            AlertDialog alertDialog = alertBuilder.create();
                            alertDialog.setMessage( mActivity.getString(R.string.wanna_copy_folder));

                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                    mActivity.getString(R.string.ok),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        File oldDownloadFolder = new File(oldDownload);
                                        // The old folder's size is measured on the UI thread
                                        // before the progress dialog. A missing folder counts as 0
                                        // bytes.
                                        long folderSize = oldDownloadFolder.exists() ? FileUtils.sizeOfDirectory(oldDownloadFolder) : 0L;
                                        // If there isn't enough free space, the new storage stays
                                        // selected and only the move is skipped. An error dialog
                                        // shows, and the fragment refreshes when it is dismissed.
                                        if (!AppUtils.getInstance().hasFreeSpace(folderSize)) {
                                            // not enough space to move the files
                                            mActivity.runOnUiThread(() -> {
                                                AlertDialog spaceDialog = new AlertDialog.Builder(mActivity).create();
                                                spaceDialog.setTitle(mActivity.getString(R.string.single_err));
                                                spaceDialog.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                                                spaceDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (noSpaceDialog, button) -> {
                                                    noSpaceDialog.dismiss();
                                                    mActivity.runOnUiThread(() -> mFragment.refreshData());
                                                });
                                                spaceDialog.show();
                                            });
                                            return;
                                        }
                                        // The progress dialog can't be cancelled (last argument
                                        // false), so the user waits until the copy thread
                                        // finishes.
                                        ProgressDialog pd = ProgressDialog.show(mActivity,mActivity.getString(R.string.moving_data),mActivity.getString(R.string.plz_wait), false, false);

                                        // Copy and delete run off the UI thread. Every UI update
                                        // from the thread goes back through runOnUiThread.
                                        new Thread(() -> {
                                            try {
                                                File oldDownload_file = new File(oldDownload);
                                                // Moves only when the path really changed and the
                                                // old folder exists. The copy happens before the
                                                // delete, so a failed copy throws before the old
                                                // folder is removed.
                                                if ( !oldDownload.equalsIgnoreCase(AppUtils.storePath) && oldDownload_file.exists() ) {
                                                    FileUtils.copyDirectory(oldDownload_file, new File(AppUtils.storePath));
                                                    FileUtils.deleteDirectory(oldDownload_file);
                                                }
                                            } catch (Exception ex) {
                                                mActivity.runOnUiThread(() -> {
                                                    if(ex.getLocalizedMessage() != null) {
                                                        Toast.makeText(mActivity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                ex.printStackTrace();
                                            } finally {
                                                mActivity.runOnUiThread(() -> {
                                                    pd.dismiss();
                                                    mFragment.refreshData();
                                                    iItemSelected = position;
                                                });
                                            }
                                        }).start();

                                    });

                            // Cancel keeps the new storage without moving files, and still records
                            // the index.
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                    mActivity.getString(R.string.cancel),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                            mFragment.refreshData();
                                            iItemSelected = position;
                                        });
                                    });

                            alertDialog.show();
                        } else {
                            AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                mFragment.refreshData();
                            });
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

            }

            if( menuItem.iconRes == R.drawable.ic_language ) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before swapping the adapter and selection, so
                // restoring the saved value on a recycled holder doesn't save a language again.
                holder.spinner.setOnItemSelectedListener(null);
                // The spinner position is what gets stored, so this order (auto, English, Hindi,
                // German, French) must match the indexes getLanguage and setLanguage use.
                String[] items = new String[]{ mActivity.getString(R.string.auto), mActivity.getString(R.string.english), mActivity.getString(R.string.hindi), mActivity.getString(R.string.german), mActivity.getString(R.string.french)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.item_storage, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setSelection(AppUtils.getInstance().getLanguage(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View v, int arg2, long arg3) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        AppUtils.getInstance().setLanguage(mActivity, arg2);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

            }

            if( menuItem.iconRes == R.drawable.ic_quality ) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                // Spinner positions map directly to the source index stored by getSourcePref and
                // setSourcePref.
                String[] items = AppUtils.getSourceNames(mActivity);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.item_storage, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setSelection(AppUtils.getInstance().getSourcePref(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View v, int arg2, long arg3) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        // Only a real change acts: it stores and applies the new source, sets
                        // restartCode to 5, and restarts the current activity class.
                        if (AppUtils.getInstance().getSourcePref(mActivity) != arg2) {
                            AppUtils.getInstance().setSourcePref(mActivity, arg2);
                            AppUtils.applySourceChange(mActivity, AppUtils.getInstance().getSourcePref(mActivity));
                            AppUtils.restartCode = 5;
                            AppUtils.restartActivity(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

            }

            if( menuItem.iconRes == R.drawable.ic_auto_fullscreen ) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // The listener is detached before setChecked so showing the stored value doesn't
                // call setSwitchValue.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getInstance().getSwitchValue(mActivity));
                holder.switchButton.setOnCheckedChangeListener((arg, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(arg);
                    AppUtils.getInstance().setSwitchValue(mActivity, isChecked);
                });
            }

            if( menuItem.iconRes == R.drawable.ic_orientation ) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                int iOrientation = AppUtils.getInstance().getOrientation(mActivity);
                // Maps the stored orientation to a segment: sensor landscape to b, sensor portrait
                // to c, and anything else to a. Picking a segment stores the matching constant (a
                // stores SCREEN_ORIENTATION_SENSOR) and applies it right away by reading it back.
                switch(iOrientation) {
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
                holder.segmentControl.setOnCheckedChangeListener((arg, checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(arg);
                    if( checkedId == R.id.segment_b ) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if( checkedId == R.id.segment_c ) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if( checkedId == R.id.segment_a ) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    mActivity.setRequestedOrientation(AppUtils.getInstance().getOrientation(mActivity));
                });
            }

            if( menuItem.iconRes == R.drawable.ic_enable_notifications ) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((arg, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(arg);
                    // Above API 25 (N_MR1) the scheduler in NotificationScheduler2 is used, and
                    // older devices use NotificationEventReceiver alarms. The preference is saved
                    // after scheduling or cancelling in either case.
                    if (isChecked) {
                        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ) {
                            NotificationScheduler2.getInstance().schedule(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ) {
                            NotificationScheduler2.getInstance().cancel(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    AppUtils.getInstance().setNotificationsEnabled(mActivity, isChecked);
                });
            }

            // Both the image button and the whole row open AppUtils.helpUrl. Failures, such as no
            // app to handle the link, are caught and printed.
            if( menuItem.iconRes == R.drawable.ic_contacts ) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v-> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.helpUrl)));
                    } catch( Throwable exc ) {
                        exc.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(v-> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.helpUrl)));
                    } catch( Throwable exc ) {
                        exc.printStackTrace();
                    }
                });
            }

            if( menuItem.iconRes == R.drawable.ic_bug ) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration( 500).playOn(v);
                    // Opens a mail chooser with a fixed address. The subject includes the stored
                    // "ANIME-SOURCE-NAME", or an empty string if none is stored.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@app.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v3.1.2");
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, Intent.createChooser(intent, "Choose an Email client :"));
                });
            }
            if( menuItem.iconRes == R.drawable.ic_facebook_square ) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration( 500).playOn(v);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse( AppUtils.githubUrl)));
                    } catch( Throwable exc ) {
                        exc.printStackTrace();
                    }
                });
            }

            if( menuItem.iconRes == R.drawable.ic_telegram ) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration( 500).playOn(v);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.telegramUrl)));
                    } catch( Throwable exc ) {
                        exc.printStackTrace();
                    }
                });
            }
            // Runs last, so for these two switch rows a tap anywhere on the row toggles the
            // switch. performClick then fires the switch's checked listener.
            if( menuItem.iconRes == R.drawable.ic_auto_fullscreen || menuItem.iconRes == R.drawable.ic_enable_notifications ) {
                holder.itemView.setOnClickListener(v -> {
                    holder.switchButton.performClick();
                });
            }
        }catch(Throwable ex) {
            ex.printStackTrace();
        }

       // In TV mode, focus is shown by a grey background, and the row's own colour (light yellow
       // or white) is restored when focus leaves the row.
       if( AppUtils.isTvMode() ) {
           holder.itemView.setOnFocusChangeListener((v, isFocused) -> {
               if (isFocused) {
                   v.setBackgroundColor(Color.LTGRAY);
               } else {
                   v.setBackgroundColor(menuItem.iconRes == R.drawable.ic_mangaworld ? Color.parseColor("#FFFFCC") : Color.WHITE);
               }
           });
       }

    }

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, v);
    }

    @Override
    public  int getItemCount() {
        return menuItems.size();
    }

    /**
     * Logs a fixed message, then ignores a null intent and otherwise calls startActivity. An
     * ActivityNotFoundException still reaches the caller, which is why several click handlers
     * catch it.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if ((intent == null)) {
            return;
        }
        activity.startActivity(intent);
    }
}
