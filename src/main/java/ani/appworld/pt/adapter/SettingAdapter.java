/*
 * Binds a list of settings rows into a RecyclerView and wires each row to its action by matching
 * the row's icon resource id, not its position. Every bind first resets the holder's click
 * listener and widget visibility, then turns on only the controls that row needs (spinner, switch,
 * segment control, info or image button). Actions read and write settings through AppUtils, shared
 * preferences and the owning SettingFragment, which is asked to refresh after storage changes. The
 * storage spinner is the most involved path: picking a new location can prompt for confirmation,
 * check free space and move the old folder on a worker thread before refreshing. Rows whose icon
 * resource is 0 are drawn as bare spacers with every child hidden.
 */
package ani.appworld.pt.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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
import ani.appworld.AppUtils2;
import ani.appworld.module.SettingHolder;
import ani.appworld.pt.activity.SettingFragment;
import ani.appworld.pt.notifications.NotificationEventReceiver;

import app.support.AdManager;
import app.support.SettingItem;
import app.support.SourceFinder;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ironsource.sdk.mediation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Position of the storage spinner that is currently accepted. The storage listener returns at
     * once when the reported position equals this value, so reselecting the current entry never
     * starts a move. It is updated after a move finishes, after a cancel and on every bind of the
     * storage row.
     */
    private int iItemSelected = 0;
    /**
     * Host activity used for dialogs, toasts, preferences, intents and posting work back to the UI
     * thread from the move thread.
     */
    private Activity mActivity;
    private int layoutResourceId;
    /**
     * Held as passed in. Some handlers read or write fixed indices in it (9, 10 and 12), so the
     * row order built by the caller matters to this class.
     */
    private List<SettingItem> menuItems;
    /**
     * Receives cleanData, removeAds and refreshData calls from row actions.
     */
    private SettingFragment mFragment;

    public SettingAdapter(SettingFragment sf, Activity context, int resource, List<SettingItem> data) {
        this.mActivity = context;
        this.mFragment = sf;
        this.layoutResourceId = resource;
        this.menuItems = data;
    }

    /**
     * Spacer rows are built with iconRes 0, so only rows with a real icon report as enabled.
     */
    public boolean isEnabled(int position) {
        return menuItems.get(position).iconRes != 0;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, int position) {
        // Captured so the blocked-words OK handler can redraw the row this holder was bound to.
        int i = position;
        if (i >= this.menuItems.size()) {
            return;
        }
        SettingItem object = this.menuItems.get(i);
        if (object == null) {
            return;
        }
        try {
            // Holders are recycled, so a listener left from a row bound earlier would otherwise
            // fire for this row. The branches below set a new listener only for the icons they
            // handle.
            holder.itemView.setOnClickListener(null);
            // An iconRes of 0 marks a spacer: background only, every child hidden. Other rows show
            // icon, title and value and hide the optional controls as INVISIBLE, so they keep
            // their layout space, until a branch below turns one on.
            if (object.iconRes == 0) {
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
                holder.itemIcon.setImageResource(object.iconRes);
                holder.itemTitle.setText(object.title);
                holder.itemValue.setText(object.value);
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }
            // Runs after the white background is set, so this row ends up with the pale yellow
            // background instead.
            if (object.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        // A launch intent exists only when the package named here is installed.
                        // Otherwise a view intent for the store URL prefix plus the same package
                        // name is opened. Any failure is only logged.
                        Intent bds = mActivity.getPackageManager().getLaunchIntentForPackage("com.mangaworld.appfour");
                        if (bds == null) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.storeUrlPrefix + "com.mangaworld.appfour")));
                        } else {
                            mActivity.startActivity(bds);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            }
            // Clear cache
            if (object.iconRes == R.drawable.ic_cache) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // The false argument is passed through to SettingFragment.cleanData unchanged.
                    mFragment.cleanData(false);
                });
            }
            // Reset the selected source and restart
            if (object.iconRes == R.drawable.ic_animeindo) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // Nothing changes until the user confirms. Cancel only dismisses the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.reset_source_msg));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialogInterface, i1) -> {
                        dialogInterface.dismiss();

                        SharedPreferences sp = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        // Removing the stored source key before relaunching means Root starts with
                        // no source chosen.
                        sp.edit().remove("ANIME-SOURCE").apply();

                        // CLEAR_TASK together with NEW_TASK drops the whole current task, so Root
                        // becomes its only activity. finish() then closes this activity as well.
                        Intent intent = new Intent(mActivity, Root.class)
                                .addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                        mActivity.finish();
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialogInterface, i1) -> dialogInterface.dismiss());
                    alertDialog.show();
                });
            }
            // Set Blocked Words
            if (object.iconRes == R.drawable.ic_block_tags) {
                holder.itemView.setOnClickListener(view -> {

                    AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                    alert.setTitle(mActivity.getString(R.string.blocked_words));

                    // The dialog shows a sorted copy with every entry checked. Unchecking an entry
                    // and pressing OK removes that word.
                    final String[] blockWords =
                            AppUtils.getInstance().getPrefs(mActivity).getList("BLOCK").toArray(new String[0]);
                    Arrays.sort(blockWords);

                    final boolean[] selectedWords = new boolean[blockWords.length];
                    Arrays.fill(selectedWords, true);

                    // The lambda writes into the same array the dialog was given, so selectedWords
                    // mirrors the checkboxes by sorted index.
                    alert.setMultiChoiceItems(blockWords, selectedWords, (dialog, id, selected) -> selectedWords[id] = selected);

                    alert.setPositiveButton("OK", (dialog, whichButton) -> {

                        // The list is read again from preferences, so its saved order is kept, and
                        // each unchecked word is removed from it with ArrayList.remove(Object),
                        // which drops the first match only. Example: saved [b, a, c] is shown as
                        // a, b, c. Unchecking b saves [a, c], and the count becomes "2".
                        ArrayList<String> allBlockWords =
                                AppUtils.getInstance().getPrefs(mActivity).getList("BLOCK");
                        for (int i1 = 0; i1 < selectedWords.length; i1++) {
                            if (!selectedWords[i1])
                                allBlockWords.remove(blockWords[i1]);
                        }
                        AppUtils.getInstance().getPrefs(mActivity).putList("BLOCK", allBlockWords);
                        // The new word count is written into the item at index 12, and the row
                        // this holder was bound to is redrawn.
                        menuItems.get(12).value = "" + allBlockWords.size() + "";
                        notifyItemRangeChanged(i, 1);
                    });

                    alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss());

                    alert.create().show();
                });
            }
            // New Releases
            if (object.iconRes == R.drawable.ic_bds_store) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    String pkg = mActivity.getPackageName();
                    // AppUtils.isTelegramPackage on this app's package name picks between the two
                    // destination URLs. A missing handler activity is logged instead of crashing.
                    if (AppUtils.isTelegramPackage(pkg)) {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel/" + pkg)));
                        } catch (ActivityNotFoundException activityNotFoundException) {
                            activityNotFoundException.printStackTrace();
                        }
                    } else {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=example-store")));
                        } catch (ActivityNotFoundException exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
            // App share
            if (object.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        // Shares the installed APK file at the application's sourceDir.
                        String inFileName = mActivity.getApplicationInfo().sourceDir;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        intent.putExtra(Intent.EXTRA_STREAM, (Build.VERSION.SDK_INT >= 24)
                                ? FileProvider.getUriForFile(mActivity, "ani.appworld.twelve.provider", new File(inFileName)) : Uri.fromFile(new File(inFileName)));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mActivity.startActivity(Intent.createChooser(intent, "Share app via"));
                    } catch (Throwable e) {
                        // On any failure, including a FileProvider authority that doesn't match
                        // the file, the fallback shares only the subject and text, without the
                        // APK.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        mActivity.startActivity(Intent.createChooser(intent, "Share app via"));
                    }
                });
            }
            // Help go pro
            if (object.iconRes == R.drawable.ic_instagram) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.donateUrl)));
                });
            }
            // Go Pro
            if (object.iconRes == R.drawable.ic_subscribe && !AdManager.adsRemoved) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    mFragment.removeAds();
                });
            }
            // Ad remove
            if (object.iconRes == R.drawable.ic_reset_ads) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    AdManager.purchase(mActivity);
                });
            }
            // Change Source Folder
            if (object.iconRes == R.drawable.ic_storage) {
                // The storage row shows its info text, an info button and a spinner listing the
                // storage locations.
                holder.storageInfo.setText(object.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // The info button only shows the current AppUtils.storePath in a toast.
                    Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                });
                // The storage list is built lazily and cached in AppUtils.storageList, so later
                // binds reuse it.
                if (AppUtils.storageList.size() == 0)
                    AppUtils.storageList = AppUtils2.getStorageEntries(mActivity);

                int arSize = AppUtils.storageList.size();
                int spinnerPosition = 0;
                String[] spinnerArray = new String[arSize];
                // Label of the location in use. It may not match any entry, or it may be null.
                String defMemLabel = AppUtils.getStorageLabel(mActivity, true);
                Iterator<AppUtils2.StorageEntry> iterator = AppUtils.storageList.iterator();
                int i1 = 0;
                int defMemIndex = -1;
                while (iterator.hasNext()) {
                    spinnerArray[i1] = iterator.next().getLabel();
                    if (defMemLabel != null && defMemLabel.contentEquals(spinnerArray[i1]))
                        defMemIndex = i1;
                    i1++;
                }
                // When the label in use matches no entry, it is appended as one extra spinner item
                // and selected. Example: entries "A" and "B" with label "C" give ["A", "B", "C"]
                // and position 2. Picking that extra position later reaches the "Not Available!"
                // branch in onItemSelected, because it is not below storageList.size(). A null
                // label adds nothing and leaves position 0.
                if (defMemIndex == -1 && defMemLabel != null) {
                    String[] array1 = new String[arSize + 1];
                    for (int i2 = 0; i2 < arSize; i2++) {
                        array1[i2] = spinnerArray[i2];
                    }
                    array1[arSize] = defMemLabel;
                    spinnerArray = array1;
                    defMemIndex = arSize; //default memory
                }
                if (defMemIndex >= 0) spinnerPosition = defMemIndex;

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity,
                        R.layout.item_storage, spinnerArray);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(arrayAdapter);

                // Keeps the title from running under the spinner by placing it left of the
                // spinner.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // Passing false selects without animation. iItemSelected is set to the same
                // position right after, so the listener's guard ignores this selection.
                holder.spinner.setSelection(spinnerPosition, false);
                iItemSelected = spinnerPosition;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    // Used by the no-space dialog. The which argument is not used.
                    private void dismissAndRefresh(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.runOnUiThread(() -> refreshAfterMove());
                    }

                    private void showNoSpace() {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(mActivity.getString(R.string.cconfirm));
                        alertDialog.setMessage(mActivity.getString(R.string.Err_no_space_left_on_device_title));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dismissAndRefresh(dialog, which));
                        alertDialog.show();
                    }

                    private void showError(Exception e) {
                        if (e.getLocalizedMessage() != null)
                            Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Runs on the UI thread after every move attempt, success or failure. The
                    // accepted position becomes the newly chosen one in both cases.
                    private void finishMove(ProgressDialog progressDialog, int position) {
                        progressDialog.dismiss();
                        mFragment.refreshData();
                        iItemSelected = position;
                    }

                    // Runs on the worker thread. Nothing is copied when src equals the current
                    // AppUtils.storePath (case-insensitive) or when the old folder doesn't exist.
                    // deleteDirectory runs only after copyDirectory returns normally, so a failed
                    // copy leaves the original in place.
                    private void moveDirectory(String src, ProgressDialog progressDialog, int position) {
                        try {
                            File originDir = new File(src);
                            if (!src.equalsIgnoreCase(AppUtils.storePath) && originDir.exists()) {
                                FileUtils.copyDirectory(originDir, new File(AppUtils.storePath));
                                FileUtils.deleteDirectory(originDir);
                            }
                        } catch (Exception e) {
                            // Toasts must be shown on the UI thread, so the error is posted there.
                            // A null localized message shows nothing.
                            mActivity.runOnUiThread(() -> showError(e));
                            e.printStackTrace();
                        } finally {
                            // In finally, so the non-cancelable progress dialog is always
                            // dismissed, even after an exception.
                            mActivity.runOnUiThread(() -> finishMove(progressDialog, position));
                        }
                    }

                    private void confirmMove(String src, int position, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File originDir = new File(src);
                        // A missing origin counts as 0 bytes, and the free-space check is still
                        // made with that size.
                        long originSize = originDir.exists() ? FileUtils.sizeOfDirectory(originDir) : 0;
                        if (!AppUtils.getInstance().hasFreeSpace(originSize)) {
                            mActivity.runOnUiThread(() -> showNoSpace());
                        } else {
                            // Not cancelable, so the user can't leave the dialog while the copy
                            // runs. Only finishMove dismisses it.
                            final ProgressDialog progressDialog = ProgressDialog.show(mActivity,
                                    mActivity.getString(R.string.Source_Directory),
                                    mActivity.getString(R.string.Processing_please_wait), false, false);
                            // The copy and delete run off the UI thread. Every UI update they
                            // cause is posted back through runOnUiThread.
                            Thread thread = new Thread(() -> moveDirectory(src, progressDialog, position));
                            thread.start();
                        }
                    }

                    private void revertSelection(int position) {
                        mFragment.refreshData();
                        iItemSelected = position;
                    }

                    // Cancel only refreshes the fragment and records the chosen position. The
                    // storage set through AppUtils.setStorage before the prompt is not changed
                    // back here.
                    private void cancelSelection(int position, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Activity a = AppUtils.getInstance().getActivity(mActivity);
                        a.runOnUiThread(() -> revertSelection(position));
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position == iItemSelected) return;
                        // Read before setStorage runs, so it holds the location being left.
                        // confirmMove and moveDirectory use it as the origin of the move.
                        String source = AppUtils.storePath;
                        if (position < AppUtils.storageList.size() && position >= 0) {
                            AppUtils2.StorageEntry entry = AppUtils.storageList.get(position);
                            // An entry marked unavailable is refused with a permission-denied
                            // dialog before anything is stored. Row 10 is then redrawn.
                            if (entry.unavailable) { //internal and no access
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setMessage(mActivity.getString(R.string.Err_Permission_denied));
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
                                alertDialog.show();
                                notifyItemChanged(10);
                                return;
                            }
                            // The new storage is applied and its folders created before the user
                            // confirms any move.
                            AppUtils.setStorage(mActivity, entry);
                            AppUtils.createFolders(mActivity, "AnimeBrasil_DL", "AnimeBrasil_CV");
                            // When the value of the item at index 9 starts with "0", no move
                            // prompt is shown and the fragment is only refreshed.
                            if (!menuItems.get(9).value.startsWith("0")) {
                                AlertDialog diagBox = new AlertDialog.Builder(mActivity).create();
                                diagBox.setMessage(mActivity.getString(R.string.message_confirm));
                                diagBox.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> confirmMove(source, position, dialog, which));
                                diagBox.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which) -> cancelSelection(position, dialog, which));
                                diagBox.show();
                            } else {
                                Activity activity = AppUtils.getInstance().getActivity(mActivity);
                                activity.runOnUiThread(() -> refreshAfterSelect());
                            }
                        } else {
                            // Covers any position outside storageList, such as the extra label
                            // appended during bind. Only row 10's info text changes, and that row
                            // is redrawn.
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                        }
                    }

                    private void refreshAfterMove() {
                        mFragment.refreshData();
                    }

                    private void refreshAfterSelect() {
                        mFragment.refreshData();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            // Language
            if (object.iconRes == R.drawable.ic_language) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before the adapter and selection are set, so those
                // calls can't trigger a language change on a recycled holder.
                holder.spinner.setOnItemSelectedListener(null);
                // Spinner positions are language indices. getLanguage and setLanguage must use
                // this same 0 to 4 order.
                String[] spinnerArray = new String[]{mActivity.getString(R.string.en),
                        mActivity.getString(R.string.it),   // italian
                        mActivity.getString(R.string.ptbr), // brasile
                        mActivity.getString(R.string.es),   // spagnolo
                        mActivity.getString(R.string.tr)    // turco
                };
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity,
                        R.layout.item_storage, spinnerArray);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(arrayAdapter);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // The stored language index is used directly as the spinner position, so it must
                // fall within the five entries.
                int spinnerPosition = AppUtils.getInstance().getLanguage(mActivity);
                holder.spinner.setSelection(spinnerPosition, false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);

                        // Saves on every selection callback, even when the index hasn't changed.
                        AppUtils.getInstance().setLanguage(mActivity, pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            // Source
            if (object.iconRes == R.drawable.ic_quality) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                // Positions are source indices, in the order AppUtils.getSourceNames returns them,
                // matching getSource and setSource.
                String[] spinnerArray = AppUtils.getSourceNames(mActivity);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity,
                        R.layout.item_storage, spinnerArray);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(arrayAdapter);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                int spinnerPosition = AppUtils.getInstance().getSource(mActivity);
                holder.spinner.setSelection(spinnerPosition, false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        // Reselecting the current source returns without doing anything. A real
                        // change is saved, applied, and followed by an activity restart with
                        // restart code 5.
                        if (AppUtils.getInstance().getSource(mActivity) != pos) { // change for real only if needed
                            AppUtils.getInstance().setSource(mActivity, pos);
                            AppUtils.applySource(mActivity, AppUtils.getInstance().getSource(mActivity));

                            AppUtils.restartCode = 5;
                            AppUtils.restartActivity(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });
            }
            // Internal Browser
            if (object.iconRes == R.drawable.ic_auto_fullscreen) {
                // The title is placed left of the switch so the two don't overlap.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Clearing the listener before setChecked keeps the restored state from being
                // saved back, or fed into another row's listener left on a recycled holder.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getInstance().isInternalBrowser(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    AppUtils.getInstance().setInternalBrowser(mActivity, isChecked);
                });
            }
            // SCREEN ORIENTATION portrait/landscape
            if (object.iconRes == R.drawable.ic_orientation) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                // Maps the stored orientation to a segment: sensor landscape to segment_b, sensor
                // portrait to segment_c, and sensor or any other value to segment_a.
                int orientation = AppUtils.getInstance().getOrientation(mActivity);
                switch (orientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.segment_b);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.segment_c);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                    default:
                        holder.segmentControl.check(R.id.segment_a);
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(group);
                    // Each segment is saved as its orientation constant. The value is then read
                    // back from AppUtils and applied to the activity at once.
                    if (checkedId == R.id.segment_c)
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    else if (checkedId == R.id.segment_b)
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    else if (checkedId == R.id.segment_a)
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    mActivity.setRequestedOrientation(AppUtils.getInstance().getOrientation(mActivity));
                });
            }
            // Enable Pushups
            if (object.iconRes == R.drawable.ic_enable_notifications) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                // Shows the saved flag. The listener is attached only after the switch is set, so
                // restoring the state doesn't reschedule anything.
                holder.switchButton.setChecked(AppUtils.getInstance().isNotificationsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    if (isChecked) {
                        // On API 26 and above (SDK above 25) the check is scheduled as a
                        // SourceFinder job. Older versions use the NotificationEventReceiver
                        // alarm. Turning the switch off cancels whichever of the two this version
                        // uses.
                        if (Build.VERSION.SDK_INT > 25) {
                            SourceFinder.getInstance().scheduleJob(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > 25) {
                            SourceFinder.getInstance().cancel(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    // The flag is saved after scheduling or cancelling, whichever outcome the
                    // calls above had.
                    AppUtils.getInstance().setNotificationsEnabled(mActivity, isChecked);
                });
            }
            // Open page link
            if (object.iconRes == R.drawable.ic_contacts) {
                // The image button and the whole row open the same page URL. Failures are only
                // logged.
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.pageUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.pageUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            // Contact by email
            if (object.iconRes == R.drawable.ic_bug) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // The mailto URI fixes the recipient. The subject carries the saved source
                    // name, or an empty string when none is saved.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                            "support@mail.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            "[AnimeWorld-Android][" + mActivity.getSharedPreferences("RootInfo",
                                    Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v3.1.2");
                    // Unlike the URL rows, this call is not wrapped in its own try, so a failure
                    // here has no local handler.
                    mActivity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                });
            }
            // Facebook group
            if (object.iconRes == R.drawable.ic_facebook_square) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        // Opens AppUtils.groupUrl. Any failure, such as no app to view it, is only
                        // logged.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.groupUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            // Telegram
            if (object.iconRes == R.drawable.ic_telegram) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        // Opens AppUtils.channelUrl. Any failure is only logged.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.channelUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            // OCCUPY CLICK AREA ON SWITCH
            if ((object.iconRes == R.drawable.ic_auto_fullscreen) || (object.iconRes == R.drawable.ic_enable_notifications)) {
                // For switch rows, a tap anywhere on the row is forwarded to the switch.
                // performClick toggles it and fires its checked-change listener, just like a
                // direct tap.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.switchButton.performClick();
                    }
                });
            }
        } catch (Throwable e) {
            // Any failure while binding is logged, so one bad row leaves the rest of the list
            // intact. The TV focus setup below runs outside this try.
            e.printStackTrace();
        }
        // SETUP CONTROLLER BUTTON
        if (AppUtils.isTvMode()) {
            // In TV mode, focus moved by a remote or controller is shown by a light gray
            // background. Losing focus sets white again, for every row type.
            holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setBackgroundColor(Color.LTGRAY);
                    } else {
                        v.setBackgroundColor(Color.WHITE);
                    }
                }
            });
        }
    }

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same layout is inflated for every view type. attachToRoot is false because
        // RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, itemView);
    }

}
