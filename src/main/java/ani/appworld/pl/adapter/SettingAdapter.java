/*
 * Drives a settings screen as a RecyclerView list, where each SettingItem is recognised only by
 * its icon resource and onBindViewHolder shows the matching control (switch, segment group,
 * spinner or button) and attaches its handler. Rows whose icon is 0 are drawn as separators with
 * every control hidden. Handlers read and write preferences through AppUtils.getPrefs(), open
 * outside activities through startActivitySafely, and call back into the owning SettingFragment to
 * clean data, remove ads or reload the list. The menuItems list is shared with the caller, and
 * some handlers edit entries at fixed indices and then ask for a rebind. A storage change can move
 * the old download folder on a worker thread, and results come back to the UI thread through
 * runOnUiThread.
 */
package ani.appworld.pl.adapter;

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
import ani.appworld.module.SettingHolder;
import ani.appworld.pl.activity.SettingFragment;
import ani.appworld.pl.notifications.NotificationEventReceiver;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ironsource.sdk.mediation.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.support.AdManager;
import app.support.FavoriteTracker;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

/**
 * One adapter instance serves every row, and the behaviour a row gets depends only on
 * item.iconRes, so two items that share an icon get the same controls and handlers.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {

        /**
         * Host activity used as the context for dialogs, string lookups, preferences, animations
         * and every activity launch made from a row.
         */
        private Activity mActivity;
        /**
         * Owning fragment; handlers call it to clean data, remove ads and reload rows after a
         * storage change or a cancelled move.
         */
        private SettingFragment mFragment;
        /**
         * Layout inflated for every row whatever the view type, so each holder carries all
         * controls and the bind step decides which of them are visible.
         */
        private int layoutResourceId;
        /**
         * The list object the caller passed in, kept by reference; handlers read the entry at
         * index 9 and change value or info of the entries at indices 10 and 12 before notifying,
         * so the row order must keep those entries at those positions.
         */
        private List<SettingItem> menuItems;
    /**
     * Index of the storage spinner entry last taken as current. It is set on every bind of the
     * storage row and after a move or a cancel, and the storage listener uses it to ignore a
     * selection of the entry already in use.
     */
    private  int iItemSelected = 0;

        public SettingAdapter(SettingFragment SettingFragment, Activity activity, int layoutResourceId, List<SettingItem> menuItems) {
            this.mActivity = activity;
            this.mFragment = SettingFragment;
            this.layoutResourceId = layoutResourceId;
            this.menuItems = menuItems;
        }

        /**
         * Separator rows (icon 0) report false and every other row reports true.
         * RecyclerView.Adapter has no such method to override, so only code that calls it directly
         * sees this, and a position outside the list throws instead of being guarded as in
         * onBindViewHolder.
         */
        public boolean isEnabled(int position) {
            boolean ret = true;
            if(menuItems.get(position).iconRes == 0)
                ret = false;
            return ret;
        }




    @Override
    public void onBindViewHolder (@NonNull SettingHolder holder, final int position){

            // A position at or past the list size binds nothing, and a null entry is skipped the
            // same way, so such a holder keeps whatever it showed before.
            if(position >= menuItems.size())
                return;
            final SettingItem item = menuItems.get(position);
            if (item == null) return;
        try {
            // Holders are recycled between rows, so the row click and switch listeners are cleared
            // first; otherwise a row would keep the handler of the item it showed before, and the
            // setChecked calls further down would fire that old switch listener.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // Every bind resets visibility: separators hide all controls, while other rows show
            // icon, title and value and leave the controls INVISIBLE, so they still take layout
            // space until a matching branch below makes one visible.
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


            // If the other app's launch intent is found it is opened directly; otherwise its store
            // page is opened using AppUtils.storeUrlPrefix plus the package name. The Throwable
            // catch also covers a failed launch, because startActivitySafely lets exceptions from
            // startActivity through.
            if (item.iconRes == R.drawable.ic_mangaworld){
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> {
                            {
                                YoYo.with(Techniques.Shake)
                                        .duration(500)
                                        .playOn(view);
                                try{
                                    Intent bestAnimeApp = mActivity.getPackageManager().getLaunchIntentForPackage("com.mangaworld.appfour");
                                    if (bestAnimeApp == null) {
                                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.storeUrlPrefix + "com.mangaworld.appfour")));
                                    } else {
                                        startActivitySafely(mActivity, bestAnimeApp);
                                    }
                                }catch (Throwable t){
                                    t.printStackTrace();
                                }
                            }
                        }
                );
            }

            if (item.iconRes == R.drawable.ic_cache){
            holder.itemView.setOnClickListener(view -> {
                {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    mFragment.cleanData(false);
                }
            }
            );
        }


            if (item.iconRes == R.drawable.ic_animeindo){
            holder.itemView.setOnClickListener(view -> {
                {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                    // Nothing is removed until the user confirms; the negative button only closes
                    // the dialog and leaves the saved source in place.
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.reset_source_message));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> {
                                dialog.dismiss();
                                // Removing the saved source and restarting Root with NEW_TASK, CLEAR_TOP
                                // and CLEAR_TASK clears the back stack, so the app starts over and
                                // asks for a source again.
                                SharedPreferences prefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                                prefs.edit().remove("ANIME-SOURCE").apply();
                                Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivitySafely(mActivity, intent);
                                mActivity.finish();
                            }
                    );
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which) -> {
                                dialog.dismiss();
                            }
                    );
                    alertDialog.show();
                }
            }
            );
        }


            if (item.iconRes == R.drawable.ic_block_tags) {
                //noinspection Convert2Lambda
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        {
                            AlertDialog.Builder categorySingleBuilder = new AlertDialog.Builder(mActivity);
                            categorySingleBuilder.setTitle(mActivity.getString(R.string.block_tags));

                            // The dialog lists the saved block list sorted alphabetically with
                            // every entry checked, so it can only shrink the list: unchecking an
                            // entry marks it for removal, and no entry can be added here.
                            final String[] items = AppUtils.getPrefs().getListPrefs(mActivity).getList("BLOCK").toArray(new String[0]);
                            Arrays.sort(items);
                            final boolean[] checked = new boolean[items.length];
                            Arrays.fill(checked, true);
                            categorySingleBuilder.setMultiChoiceItems(items, checked,
                                    (dialog, which, isChecked) -> checked[which] = isChecked);

                            // On OK the list is read again and each unchecked name is removed by
                            // value, which drops only its first occurrence. Example: saved
                            // ["b","a","c"] shows as a, b, c; unchecking b saves ["a","c"] and
                            // writes "2" into the value of the entry at index 12.
                            categorySingleBuilder.setPositiveButton("OK", (dialog, which) -> {
                                ArrayList<String> blackList = AppUtils.getPrefs().getListPrefs(mActivity).getList("BLOCK");
                                for (int i = 0; i < checked.length; i++)
                                    if (!checked[i])
                                        blackList.remove(items[i]);
                                AppUtils.getPrefs().getListPrefs(mActivity).putList("BLOCK", blackList);
                                menuItems.get(12).value = "" + blackList.size();
                                // notifyItemRangeChanged with a count of 1 rebinds only the tapped
                                // row.
                                notifyItemRangeChanged(position, 1);
                            });

                            categorySingleBuilder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());


                            AlertDialog alert = categorySingleBuilder.create();
                            alert.show();
                        }
                    }
                });
            }


        if (item.iconRes == R.drawable.ic_bds_store){
            //noinspection Convert2Lambda
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        {
                            YoYo.with(Techniques.Shake)
                                    .duration(500)
                                    .playOn(view);
                        final String packageName = mActivity.getPackageName();
                        // The link opened depends on AppUtils.isInstalledFromStore for this app's
                        // package name; in the store case the package name is appended to the
                        // link.
                        if (AppUtils.isInstalledFromStore(packageName))
                        {
                            try {
                                startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel/" + packageName)));
                            }catch(ActivityNotFoundException ignored){
                                try {
                                    startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel/" + packageName)));
                                }catch(ActivityNotFoundException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        else
                        {
                            try{
                                startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example-app.en.aptoide.com/?store_name=example-store")));
                            }catch(ActivityNotFoundException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }


        if (item.iconRes == R.drawable.ic_share) {
            //noinspection Convert2Lambda
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        try {
                            // Shares the installed package file found at the application's
                            // sourceDir as an attachment, with a subject and a download link in
                            // the text.
                            File file = new File(mActivity.getApplicationInfo().sourceDir);

                            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                            intentShareFile.setType("application/vnd.android.package-archive");
                            intentShareFile.putExtra(Intent.EXTRA_SUBJECT,  "Anime World - Best Anime App");
                            intentShareFile.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-download.example");
                            Uri fileUri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                fileUri = FileProvider.getUriForFile(mActivity,  "ani.appworld.twelve.provider", file);
                            } else {
                                fileUri = Uri.fromFile(file);
                            }

                            intentShareFile.putExtra(Intent.EXTRA_STREAM, fileUri);
                            // The read grant lets the app chosen in the chooser open the content
                            // URI.
                            intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivitySafely(mActivity, Intent.createChooser(intentShareFile, "Share app via"));

                        }catch (Throwable t){
                            // Any failure while building or launching the file share falls back to
                            // a share of subject and text only, with no attachment.
                            Intent shareApp = new Intent(Intent.ACTION_SEND);
                            shareApp.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                            shareApp.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-download.example");
                            startActivitySafely(mActivity, Intent.createChooser(shareApp, "Share app via"));
                        }
                    }
                }
            });
        }

            if (item.iconRes == R.drawable.ic_instagram) {
                //noinspection Convert2Lambda
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {

                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW,  Uri.parse(AppUtils.pageUrl)));
                    }
                });
            }

            // The ad-removal handler is attached only while AdManager.adsRemoved is false at bind
            // time; otherwise the row keeps the null click listener set at the start of the bind
            // and tapping it does nothing.
            if (item.iconRes == R.drawable.ic_subscribe  && !AdManager.adsRemoved){
                //noinspection Convert2Lambda
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        //Remove AD
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        mFragment.removeAds();
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_reset_ads){
                    //noinspection Convert2Lambda
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View view) {
                            YoYo.with(Techniques.Shake)
                                    .duration(500)
                                    .playOn(view);

                            AdManager.showAdOptions(mActivity);
                        }
                    });
        }

            if(item.iconRes== R.drawable.ic_storage){
                // The storage row is the only one that shows the info text, the info button and a
                // spinner of storage names together.
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);

                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // The info button toasts the current download path held in AppUtils.storePath.
                    Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                });



                // The storage list is loaded from StorageUtils and kept in AppUtils; it is loaded
                // again only while it is empty, so later binds reuse the same entries.
                if(AppUtils.storageList.size() == 0){
                    AppUtils.storageList = StorageUtils.getStorages(mActivity);
                }

                // Spinner names follow storageList order, and the current storage name is looked
                // up among them by exact content match; if several match, the last one wins.
                int size = AppUtils.storageList.size();
                String[] storages = new String[size];
                int iSelected = -1;

                String name = AppUtils.getStorageName(mActivity, true);


                int i = 0;
                Iterator<StorageUtils.StorageEntry> iterator = AppUtils.storageList.iterator();
                while (iterator.hasNext()){

                    storages[i] = iterator.next().getName();
                    if(name != null && name.contentEquals(storages[i])){
                        iSelected = i;
                    }
                    i++;
                }

                // When the current name is not in the list it is appended as an extra entry.
                // Example: storages ["Internal","SD"] with current name "Custom" give
                // ["Internal","SD","Custom"] and select index 2; if the name matched "SD" instead,
                // index 1 is kept.
                if(iSelected == -1 && name != null){
                    size++;
                    String[] items = new String[size];
                    int index;
                    for(index = 0; index < (size-1); index++){
                        items[index] = storages[index];
                    }
                    items[size - 1] = name;
                    storages = items;
                    // the current storage was not listed, so select the appended entry
                    iSelected = size - 1;
                } else {
                    // A found index stays as it is; when the name is null the selection falls back
                    // to index 0.
                    iSelected = Math.max(iSelected, 0);
                }

                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(mActivity, R.layout.item_storage, storages);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter (spinnerAdapter);

                // The title is kept to the left of the spinner so the two do not overlap in the
                // RelativeLayout.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(iSelected, false);
                // Recording the shown index here lets the listener below ignore the selection
                // event for the entry already displayed.
                iItemSelected = iSelected;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Selecting the entry already in use does nothing, which also swallows a
                        // selection event that repeats the bound index.
                        if(position == iItemSelected)
                            return;

                        // The old download path is captured before switchStorage changes
                        // AppUtils.storePath, because the move copies from this old directory.
                        final String dirPath = AppUtils.storePath;

                        // Only indices inside storageList map to a real entry; the appended name
                        // from the bind step sits at storageList.size(), so with two storages
                        // index 2 falls to the else branch.
                        if( (position < AppUtils.storageList.size()) && (position >= 0) ) {
                            final StorageUtils.StorageEntry se = AppUtils.storageList.get(position);
                            // An unavailable entry is refused before switchStorage runs, so
                            // storePath is unchanged; notifyItemChanged(10) rebinds the row at
                            // index 10, and that bind rebuilds the spinner from the current
                            // storage name.
                            if(se.unavailable){
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> {
                                            dialog.dismiss();
                                        }
                                );
                                alertDialog.show();
                                notifyItemChanged(10);
                                return;
                            }

                            // switchStorage runs before any move is offered, so AppUtils.storePath
                            // already names the new location when the worker thread copies into
                            // it.
                            AppUtils.switchStorage(mActivity, se);

                            AppUtils.setPreferenceKeys(mActivity, "AnimePolish_DL", "AnimePolish_CV");

                            // existing downloads: ask whether to move them from the previous location
                            if (!menuItems.get(9).value.startsWith("0")) {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setMessage(mActivity.getString(R.string.wanna_copy_folder));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                                        (dialog, which) -> {
                                            dialog.dismiss();
                                            // The size of the old folder, or 0 if it no longer
                                            // exists, is checked against free space before
                                            // anything is copied; this walk over the folder runs
                                            // on the UI thread inside the click.
                                            File tempFile = new File(dirPath);
                                            long size = 0;
                                            if(tempFile.exists())
                                                size = FileUtils.sizeOfDirectory(tempFile);
                                            // If the data does not fit, an error dialog is shown
                                            // and nothing is moved, while the storage switch above
                                            // stays in effect; the list is reloaded when that
                                            // dialog is closed.
                                            if (!AppUtils.getPrefs().hasSpaceFor(size)) {
                                                mActivity.runOnUiThread(() -> {
                                                            AlertDialog alertDialog1 = new AlertDialog.Builder(mActivity).create();
                                                            alertDialog1.setTitle(mActivity.getString(R.string.single_err));
                                                            alertDialog1.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                                                            alertDialog1.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog1, which1) -> {
                                                                        dialog1.dismiss();
                                                                        mActivity.runOnUiThread(() -> {
                                                                                    mFragment.refreshData();
                                                                                }
                                                                        );
                                                                    }
                                                            );
                                                            alertDialog1.show();
                                                        }
                                                );
                                                return;
                                            }

                                            // The progress dialog cannot be cancelled and stays up
                                            // until the finally block of the worker thread
                                            // dismisses it.
                                            final ProgressDialog progress = ProgressDialog.show(mActivity, mActivity.getString(R.string.moving_data), mActivity.getString(R.string.plz_wait), false, false);
                                            final Thread thread = new Thread() {
                                                public void run() {
                                                    try {
                                                        File tempFile = new File(dirPath);
                                                        // Copies only when the old path still exists and
                                                        // differs from the new one, ignoring case; the old
                                                        // folder is deleted only after copyDirectory returns
                                                        // without an exception, so a failed copy leaves the
                                                        // source in place.
                                                        if(!dirPath.equalsIgnoreCase(AppUtils.storePath)  && tempFile.exists()){
                                                            FileUtils.copyDirectory(tempFile, new File(AppUtils.storePath));
                                                            FileUtils.deleteDirectory(tempFile);
                                                        }
                                                    } catch (Exception e) {
                                                        // The toast runs on the UI thread and appears only
                                                        // when the exception carries a message; the stack
                                                        // trace is printed in every case.
                                                        mActivity.runOnUiThread(() -> {
                                                                    if(e.getLocalizedMessage() != null){
                                                                        Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                        );
                                                        e.printStackTrace();
                                                    }finally {
                                                        // Runs after success or failure alike: dismisses the
                                                        // progress, reloads the rows and records the new
                                                        // position as current, all through runOnUiThread
                                                        // because the worker thread may not touch views.
                                                        mActivity.runOnUiThread(() -> {
                                                                    progress.dismiss();
                                                                    mFragment.refreshData();
                                                                    iItemSelected = position;
                                                                }
                                                        );
                                                    }
                                                }
                                            };
                                            thread.start();
                                        }
                                );
                                // Cancel keeps the new storage without moving anything, then
                                // reloads the list and records the new position as current.
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which) -> {
                                            dialog.dismiss();
                                            AppUtils.getPrefs().getActivity(mActivity).runOnUiThread(() -> {
                                                        mFragment.refreshData();
                                                        iItemSelected = position;
                                                    }
                                            );
                                        }
                                );
                                alertDialog.show();
                            } else {
                                // When the entry at index 9 starts with "0" no move is offered and
                                // the list is only reloaded.
                                AppUtils.getPrefs().getActivity(mActivity).runOnUiThread(() -> {
                                            mFragment.refreshData();
                                        }
                                );
                            }
                        } else {
                            // A position outside storageList marks the row at index 10 as not
                            // available and rebinds it so the text shows.
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


            }


        if (item.iconRes == R.drawable.ic_language){

                holder.spinner.setVisibility(View.VISIBLE);
                // The listener is removed before the adapter and selection are set, so that setup
                // cannot trigger the handler of a previous bind.
                holder.spinner.setOnItemSelectedListener(null);
                // The stored display choice is the position in this array, so 0 means auto and the
                // rest follow this order; reordering or inserting options changes what saved
                // values mean.
                String[] screenOptions = new String[] {
                        mActivity.getString(R.string.auto),
                        mActivity.getString(R.string.english),
                        mActivity.getString(R.string.hindi),
                        mActivity.getString(R.string.german),
                        mActivity.getString(R.string.french)
                };

                ArrayAdapter<String> rotAdapter = new ArrayAdapter<String> (mActivity,
                        R.layout.item_storage, screenOptions );
                rotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(rotAdapter);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                int userPrefer = AppUtils.getPrefs().getDisplayChoice(mActivity);
                // The saved index is used directly as the spinner position, so it must lie within
                // the five options above.
                holder.spinner.setSelection(userPrefer, false);

            holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                            {
                                YoYo.with(Techniques.Shake)
                                        .duration(500)
                                        .playOn(view);

                                // Every selection is stored, including one equal to the saved
                                // value; nothing here restarts or recreates the activity.
                                AppUtils.getPrefs().setDisplayChoice(mActivity, position);
                            }
                        }

                        @Override
                        public void onNothingSelected(final AdapterView<?> parent) {
                        }
                    }
            );

        }

        if(item.iconRes == R.drawable.ic_quality){

            holder.spinner.setVisibility(View.VISIBLE);
            holder.spinner.setOnItemSelectedListener(null);

            // Spinner entries come from AppUtils.getSourceNames, and the saved source choice is
            // used as the index into them.
            String[] items = AppUtils.getSourceNames(mActivity);
            ArrayAdapter<String> rotAdapter = new ArrayAdapter<String> (mActivity,
                    R.layout.item_storage, items );
            rotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.spinner.setAdapter(rotAdapter);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

            int userPrefer = AppUtils.getPrefs().getSourceChoice(mActivity);
            holder.spinner.setSelection(userPrefer, false);
            holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                            {
                                YoYo.with(Techniques.Shake)
                                        .duration(500)
                                        .playOn(view);

                                // Comparing with the saved choice ignores the selection event a
                                // spinner can deliver for the position set above, so binding the
                                // row does not restart the activity; only a real change saves the
                                // index, sets restartCode and restarts the current activity class.
                                if (AppUtils.getPrefs().getSourceChoice(mActivity) !=  position) {
                                    AppUtils.getPrefs().setSourceChoice(mActivity, position);

                                    AppUtils.saveSourceIndex(mActivity, AppUtils.getPrefs().getSourceChoice(mActivity));
                                    AppUtils.restartCode = 5;
                                    AppUtils.restartActivity(mActivity, mActivity.getClass());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(final AdapterView<?> parent) {
                        }
                    }
            );
        }

        // The checked state is set before the listener is attached, so showing the saved value
        // does not write it back or replay the animation.
        if(item.iconRes == R.drawable.ic_auto_fullscreen){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

            holder.switchButton.setVisibility(View.VISIBLE);
            holder.switchButton.setChecked(AppUtils.getPrefs().getSwitchOne(mActivity));
            holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(buttonView);
                AppUtils.getPrefs().setSwitchOne(mActivity, isChecked);
            });

        }
        if(item.iconRes == R.drawable.ic_orientation){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

            // Saved sensor landscape shows segment b and sensor portrait shows segment c; any
            // other value, including plain sensor, shows segment a.
            int ori = AppUtils.getPrefs().getOrientation(mActivity);
            switch (ori) {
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
            holder.segmentControl.setOnCheckedChangeListener((radioGroup, rid) -> {
                YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(radioGroup);

                // Segment a stores SCREEN_ORIENTATION_SENSOR, so a saved value other than the
                // three written here keeps showing a until the user picks a segment.
                if(rid == R.id.segment_b)
                    AppUtils.getPrefs().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else if(rid == R.id.segment_c)
                    AppUtils.getPrefs().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                else if(rid == R.id.segment_a)
                    AppUtils.getPrefs().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                // The orientation is read back from preferences and applied to the host activity
                // at once, without waiting for a restart.
                mActivity.setRequestedOrientation(AppUtils.getPrefs().getOrientation(mActivity));
            });
        }
        if(item.iconRes == R.drawable.ic_enable_notifications){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

            holder.switchButton.setVisibility(View.VISIBLE);
            holder.switchButton.setChecked(AppUtils.getPrefs().getNotifications(mActivity));
            holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);

                // On API 26 and later (SDK above 25) the on and off paths go through
                // FavoriteTracker, and on older versions through the alarm in
                // NotificationEventReceiver; the same test picks both paths, so turning off undoes
                // the mechanism turning on used on that device. The preference is saved after
                // either path.
                if (isChecked) {
                    if(Build.VERSION.SDK_INT > 25)
                        FavoriteTracker.getInstance().startTracking(mActivity);
                    else
                        NotificationEventReceiver.setupAlarm(mActivity);

                } else {
                    if(Build.VERSION.SDK_INT > 25)
                        FavoriteTracker.getInstance().stopTracking(mActivity);
                    else
                        NotificationEventReceiver.removeAlarm(mActivity);
                }

                AppUtils.getPrefs().setNotifications(mActivity, isChecked);
            });
        }
        if(item.iconRes == R.drawable.ic_contacts){
            // Both the small image button and the whole row open AppUtils.playerUrl, each inside
            // its own Throwable catch.
            holder.imageButton.setVisibility(View.VISIBLE);
            holder.imageButton.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(v);
                        try {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.playerUrl)));
                        }catch (Throwable t){
                            t.printStackTrace();
                        }
                    }
            );

            //noinspection Convert2Lambda
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.playerUrl)));
                    }catch (Throwable t){
                        t.printStackTrace();
                    }
                }
            });
        }

        if (item.iconRes == R.drawable.ic_bug) {
            //noinspection Convert2Lambda
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);


                        // Uses a mailto ACTION_SENDTO intent inside a chooser, so only email apps
                        // are offered.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "contact@mail.example", null));
                        // The subject carries the source name saved under ANIME-SOURCE-NAME in
                        // RootInfo, with nothing between the brackets when no name is saved.
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v3.1.2");
                        startActivitySafely(mActivity, Intent.createChooser(emailIntent, "Choose an Email client :"));
                    }
                }
            });
        }

        if (item.iconRes == R.drawable.ic_facebook_square) {
            //noinspection Convert2Lambda
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        try {
                            // Opens AppUtils.websiteUrl; a failed launch is printed and ignored.
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.websiteUrl)));
                        }catch (Throwable t){
                            t.printStackTrace();
                        }
                    }
                }
            });
        }

        if (item.iconRes == R.drawable.ic_telegram) {
            //noinspection Convert2Lambda
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        try {
                            // Opens AppUtils.repositoryUrl; a failed launch is printed and
                            // ignored.
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.repositoryUrl)));
                        }catch (Throwable t){
                            t.printStackTrace();
                        }
                    }
                }
            });
        }


            // Comes after every branch above so it replaces any row click set earlier; tapping the
            // row calls performClick on the switch, which toggles it and fires the checked
            // listener bound above.
            if (item.iconRes == R.drawable.ic_auto_fullscreen || item.iconRes == R.drawable.ic_enable_notifications)
                //noinspection Convert2Lambda
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        holder.switchButton.performClick();
                    }
                });

        }catch (Throwable t){
            // Any exception while binding is printed and the rest of the bind skipped, leaving the
            // row partly set up; the TV focus handling below is outside the try and still runs.
            t.printStackTrace();
        }


            // On TV devices the focused row turns light gray and goes back to white when focus
            // leaves, which also repaints separator and highlighted rows white.
            if (AppUtils.isTvDevice()) {
                holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {

                    if (hasFocus) {
                        view.setBackgroundColor(Color.LTGRAY);
                    } else {
                        view.setBackgroundColor(Color.WHITE);
                    }

                });
            }
        }

        @Override
        public SettingHolder onCreateViewHolder (ViewGroup parent,int viewType){
            // viewType is ignored, so every row, separators included, uses the same inflated
            // layout.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(layoutResourceId, parent, false);
            return new SettingHolder(mActivity, view);
        }

        @Override
        public int getItemCount () {
            // The count includes separator rows, since they are entries of the same list.
            return menuItems.size();

        }


    // Logs the call and ignores a null intent before starting the activity
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // The log line above runs even when the intent is null. Exceptions from startActivity,
        // such as ActivityNotFoundException, are not caught here and reach the caller, which is
        // why several handlers wrap the call in a try.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
