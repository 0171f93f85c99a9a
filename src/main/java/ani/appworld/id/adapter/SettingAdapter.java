/*
 * Binds a list of SettingItem rows into a RecyclerView and turns each row into a settings control,
 * chosen by comparing the row's icon resource id against a fixed set of drawables.
 * onBindViewHolder first resets the recycled holder to either a bare separator (iconRes 0) or a
 * plain row. A chain of independent iconRes checks then attaches click handlers, spinners, a
 * switch or a segment control, which read and write preferences through AppUtils, AdManager and
 * the owning fragment. The storage spinner shares iItemSelected with its listener, so the current
 * entry is not acted on twice, and it moves the old download folder on a worker thread before
 * refreshing the fragment.
 */
package ani.appworld.id.adapter;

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
import ani.appworld.id.activity.SettingFragment;
import ani.appworld.id.notifications.NotificationEventReceiver;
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
import app.support.AnimeIndoSource;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {

    /**
     * Rows to show, kept by reference rather than copied. The storage and block-tag handlers read
     * and write positions 9, 10 and 12 directly, so the order of this list is part of the contract
     * with whoever builds it.
     */
    private List<SettingItem> menuItems;
    /**
     * Layout inflated for every row; supplied by the caller and assumed to contain every view
     * SettingHolder looks up.
     */
    private int layoutResourceId;
    private SettingFragment mFragment;
    private Activity mActivity;
    /**
     * Index of the storage spinner entry that matches the current download path. It is set during
     * bind and again after a move or a cancel, and compared in onItemSelected so that the
     * programmatic selection and repeated picks of the same entry do nothing.
     */
    private int iItemSelected = 0;

    /**
     * Only stores references. Changes the caller later makes to the list appear once a notify call
     * rebinds the rows.
     */
    public SettingAdapter(SettingFragment fragment, Activity activity, int resID,
                          List<SettingItem> menuItems) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = resID;
        this.menuItems = menuItems;
    }

    /**
     * Rows with iconRes 0 are separators and report as not enabled; any other icon id counts as
     * interactive. Example: iconRes 0 gives false, any drawable id gives true.
     */
    public boolean isEnabled(int position) {
        return !(menuItems.get(position).iconRes == 0);
    }


    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the view itself; parent is still passed
        // so the root's layout params are resolved against it.
        View view = inflater.inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SettingHolder holder, final int position) {

        // Guards against a stale position past the end of the list, for example when the list
        // shrank before this bind.
        if (position >= menuItems.size())
            return;

        SettingItem item = menuItems.get(position);

        // A null entry returns early, so the recycled holder keeps whatever it showed for its
        // previous row.
        if (item == null)
            return;
        try {
            // Holders are recycled, so the listener from a previously bound row is cleared first.
            // Rows that attach nothing below stay inert to taps.
            holder.itemView.setOnClickListener(null);
            // Separator row: every child is hidden and only the background drawable remains.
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
                // Normal row: the extra controls are set INVISIBLE rather than GONE, so they keep
                // their layout space. The branches below make visible only the one a row needs.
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

            // When the package is installed, its launch intent opens it. Otherwise
            // getLaunchIntentForPackage returns null and the store page, built from
            // AppUtils.storeUrlPrefix plus the package name, opens instead. Any failure, such as
            // no app handling the URL, is only logged.
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.mangaworld.appfour");
                        if (launchIntent == null) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.storeUrlPrefix + "com.mangaworld.appfour")));
                        } else {
                            mActivity.startActivity(launchIntent);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }


            if (item.iconRes == R.drawable.ic_cache) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // The false flag is passed through as-is; its meaning lies in the fragment's
                    // cleanData.
                    mFragment.cleanData(false);
                });
            }

            // Confirming removes the ANIME-SOURCE key from the RootInfo preferences and relaunches
            // Root in a cleared new task, then finishes this activity, so the app starts again
            // with no chosen source. Cancel only closes the dialog.
            if (item.iconRes == R.drawable.ic_animeindo) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.reset_source_message));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mActivity.startActivity(intent);
                        mActivity.finish();
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                    alertDialog.show();
                });
            }

            if (item.iconRes == R.drawable.ic_block_tags) {
                holder.itemView.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.block_tags));
                    // Every stored BLOCK tag is listed in sorted order. The dialog can only
                    // unblock: pressing OK removes the unchecked tags. Example: stored [b, a, c]
                    // shows as [a, b, c]; unchecking b leaves checked {true, false, true}, so b is
                    // removed and the count becomes "2".
                    final String[] tags = AppUtils.getInstance().getStore(mActivity).getStringList("BLOCK").toArray(new String[0]);
                    Arrays.sort(tags);
                    final boolean[] checked = new boolean[tags.length];
                    // All start checked because each listed tag is currently blocked.
                    Arrays.fill(checked, true);
                    // The callback writes into the same array the dialog displays, so the OK
                    // handler sees the user's final choices by index into tags.
                    builder.setMultiChoiceItems(tags, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // The list is read fresh from the store on OK, and only the unchecked
                        // names are removed from it before it is saved back.
                        final ArrayList<String> blocked = AppUtils.getInstance().getStore(mActivity).getStringList("BLOCK");
                        for (int k = 0; k < checked.length; ++k) {
                            if (!checked[k]) {
                                blocked.remove(tags[k]);
                            }
                        }
                        AppUtils.getInstance().getStore(mActivity).putStringList("BLOCK", blocked);
                        // The remaining count is written into menu item 12's value, and the row at
                        // the currently bound position is redrawn.
                        menuItems.get(12).value = "" + blocked.size();
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                });
            }

            if (item.iconRes == R.drawable.ic_bds_store) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String app = mActivity.getPackageName();
                    boolean play;
                    // Channel builds open a channel link; when no app handles it, the same link is
                    // tried once more and a second failure is logged.
                    if (AppUtils.isChannelBuild(app)) {
                        play = false;
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel/" + app)));
                        } catch (ActivityNotFoundException e) {
                            play = true;
                        }
                        if (play) {
                            try {
                                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel/" + app)));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Non-channel builds open a fixed store page; if no activity can handle
                        // it, the exception is only logged.
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-store.example/?store_name=sample-store")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        String app = mActivity.getApplicationInfo().sourceDir;
                        Uri bmpUri;
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/vnd.android.package-archive");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-download.example");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            bmpUri = FileProvider.getUriForFile(mActivity, "ani.appworld.twelve.provider", new File(app));
                        } else {
                            bmpUri = Uri.fromFile(new File(app));
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        // Grants the receiving app read access to the content URI; without this
                        // grant the receiver cannot open the stream.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mActivity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
                    } catch (Throwable e) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-download.example");
                        mActivity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_instagram) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Opens the URL held in AppUtils.instagramUrl in whatever app handles a VIEW
                    // intent.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.instagramUrl)));
                });
            }

            // The purchase handler is attached only while AdManager.adsRemoved is false. The flag
            // is read at bind time, so the row loses its action only after it is rebound.
            if (item.iconRes == R.drawable.ic_subscribe && !AdManager.adsRemoved) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.removeAds();
                });
            }

            if (item.iconRes == R.drawable.ic_reset_ads) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AdManager.resetAds(mActivity);
                });
            }

            // Storage row: shows the info text, the path spinner and an info button whose toast
            // shows the current AppUtils.storePath.
            if (item.iconRes == R.drawable.ic_storage) {
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                });

                // The storage list is built on first bind only, then kept in the static
                // AppUtils.storageList for later binds and for the listener below.
                if (AppUtils.storageList.size() == 0)
                    AppUtils.storageList = AppUtils2.getStorageList(mActivity);
                int sz = AppUtils.storageList.size();
                int iIndex = -1, i = 0;
                String strDownloadPath;
                strDownloadPath = AppUtils.getDownloadPath(mActivity, true);
                String strArray[] = new String[sz];
                // Copies each storage path into strArray and remembers the entry that exactly
                // equals the download path. contentEquals needs an exact match, so "/storage/a"
                // and "/storage/a/" count as different.
                for (AppUtils2.StorageEntry e : AppUtils.storageList) {
                    strArray[i] = e.getPath();
                    if (null != strDownloadPath) {
                        if (strDownloadPath.contentEquals(strArray[i])) {
                            iIndex = i;
                        }
                    }
                    i++;
                }
                // When the download path matches no storage entry, it is appended as one extra
                // last entry and selected. Example: sz 2 with paths [A, B] and download path C
                // gives [A, B, C] and iIndex 2.
                if (-1 == iIndex) {
                    if (null != strDownloadPath) { // An external position is required, add it to the end of the list
                        String newArray[] = new String[sz + 1];
                        for (i = 0; i < sz; i++)
                            newArray[i] = strArray[i];
                        newArray[sz] = strDownloadPath;
                        iIndex = sz;
                        strArray = newArray;
                    }
                }
                // With no download path at all, the first entry is selected.
                if (iIndex < 0) {
                    iIndex = 0;
                }
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(mActivity, R.layout.item_storage, strArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                // The title is constrained to end left of the spinner so a long title does not run
                // under it.
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // A Spinner can still report its initial selection to a new listener after layout.
                // iItemSelected is therefore set to the same index, and that first callback
                // returns at the guard below.
                holder.spinner.setSelection(iIndex, false);
                iItemSelected = iIndex;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                        if (pos == iItemSelected)
                            return;

                        // Captured before setStorage so the old folder can still be copied after
                        // storePath points at the new storage.
                        String strInternalPath = AppUtils.storePath;
                        // Positions outside storageList, such as the appended download-path entry
                        // at index sz, set "Not Available!" as the info of row 10 and redraw it.
                        if ((pos >= AppUtils.storageList.size()) || (0 > pos)) {
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }
                        AppUtils2.StorageEntry storage = AppUtils.storageList.get(pos);
                        // An unavailable storage only shows a warning. Rebinding row 10 sets the
                        // spinner back to the entry matching the unchanged download path.
                        if (storage.unavailable) {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dlg, which) -> dlg.dismiss());
                            alertDialog.show();
                            notifyItemChanged(10);
                            return;
                        }

                        AppUtils.setStorage(mActivity, storage);

                        // Called right after the storage switch, so the two named folders are
                        // prepared on the new storage before any copy targets it.
                        AppUtils.prepareFolders(mActivity, "AnimeIndo_DL", "AnimeIndo_CV");
                        // Row 9's value starting with "0" is treated as nothing to move, and the
                        // fragment simply refreshes. Otherwise the user is asked whether to copy.
                        // Example: "0 B" skips the dialog, while "12 MB" shows it.
                        if (!menuItems.get(9).value.startsWith("0")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setMessage(mActivity.getString(R.string.wanna_copy_folder));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> {
                                dialog.dismiss();
                                // Measures the old folder, using 0 when it no longer exists, and
                                // checks there is free space for that many bytes before any
                                // copying starts.
                                File fileIndo = new File(strInternalPath);
                                long oldfolderSize = 0;
                                if (fileIndo.exists()) {
                                    oldfolderSize = FileUtils.sizeOfDirectory(fileIndo);
                                }
                                if (!AppUtils.getInstance().hasFreeSpace(oldfolderSize)) {
                                    mActivity.runOnUiThread(this::showConfirmDialog);
                                    return;
                                }

                                // The progress dialog cannot be cancelled, and the copy runs on a
                                // new thread to keep file I/O off the UI thread. The thread always
                                // ends by calling finishCopy on the UI thread, which closes the
                                // dialog.
                                ProgressDialog pd = ProgressDialog.show(mActivity, mActivity.getString(R.string.moving_data), mActivity.getString(R.string.plz_wait), false, false);
                                new Thread(() -> copyAndDeleteDirectory(strInternalPath, pd, pos)).start();
                            });
                            // Cancel keeps the new storage without moving any data, and records
                            // pos as the current selection so picking it again is ignored.
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which) -> {
                                dialog.dismiss();
                                AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                    mFragment.refreshData();
                                    iItemSelected = pos;
                                });
                            });
                            alertDialog.show();
                        } else {
                            AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                mFragment.refreshData();
                            });
                        }
                    }

                    // Shown when free space is smaller than the old folder. Storage has already
                    // been switched at this point, so dismissing only refreshes the fragment.
                    private void showConfirmDialog() {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(mActivity.getString(R.string.single_err));
                        alertDialog.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> {
                            dialog.dismiss();
                            mActivity.runOnUiThread(() -> {
                                mFragment.refreshData();
                            });
                        });
                        alertDialog.show();
                    }

                    // Runs on the worker thread. It copies the old folder into the current
                    // storePath and then deletes the original, but does nothing when the two paths
                    // are equal ignoring case or the old folder is gone. An exception shows a
                    // toast on the UI thread, and the finally block still returns to the UI thread
                    // to finish up.
                    private void copyAndDeleteDirectory(String strInternalPath,
                                                        final ProgressDialog pd, final int pos) {
                        try {
                            try {
                                File x = new File(strInternalPath);
                                if (!strInternalPath.equalsIgnoreCase(AppUtils.storePath) && x.exists()) {
                                    FileUtils.copyDirectory(x, new File(AppUtils.storePath));
                                    FileUtils.deleteDirectory(x);
                                }
                            } catch (Exception e) {
                                mActivity.runOnUiThread(() -> showError(e));
                                e.printStackTrace();
                            }
                        } finally {
                            mActivity.runOnUiThread(() -> finishCopy(pd, pos));
                        }
                    }

                    // The toast is skipped when the exception carries no message.
                    private void showError(Exception e) {
                        if (e.getLocalizedMessage() != null)
                            Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Runs on the UI thread after the worker ends, whether or not it succeeded,
                    // and records pos so a repeat pick of the same storage is ignored.
                    private void finishCopy(ProgressDialog pd, int pos) {
                        pd.dismiss();
                        mFragment.refreshData();
                        iItemSelected = pos;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            }


            if (item.iconRes == R.drawable.ic_language) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is cleared before a new adapter and selection are set, so a
                // listener left on the recycled holder is not fired by this setup.
                holder.spinner.setOnItemSelectedListener(null);

                // The entry order defines the stored index: 0 is auto, 1 to 4 are the listed
                // languages. getLanguage must return a value within 0 to 4 for setSelection.
                String[] languages = {
                        mActivity.getString(R.string.auto),
                        mActivity.getString(R.string.english),
                        mActivity.getString(R.string.hindi),
                        mActivity.getString(R.string.german),
                        mActivity.getString(R.string.french)
                };

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(mActivity, R.layout.item_storage, languages);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppUtils.getInstance().getLanguage(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Saves on every callback, including the initial one the spinner may
                        // report after layout; that one rewrites the same index.
                        AppUtils.getInstance().setLanguage(mActivity, i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_quality) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                // The spinner position doubles as the stored quality index, so the option order
                // from getQualityOptions must match what getQuality and setQuality use.
                String[] quality = AppUtils.getQualityOptions(mActivity);
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(mActivity, R.layout.item_storage, quality);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppUtils.getInstance().getQuality(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // The comparison with the stored value stops the initial callback from
                        // restarting the activity. Only a real change saves the index, applies it,
                        // sets restartCode 5 and restarts the current activity class.
                        if (AppUtils.getInstance().getQuality(mActivity) != i) {
                            AppUtils.getInstance().setQuality(mActivity, i);
                            AppUtils.applyQuality(mActivity, AppUtils.getInstance().getQuality(mActivity));
                            AppUtils.restartCode = 5;
                            AppUtils.restartActivity(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            if (item.iconRes == R.drawable.ic_auto_fullscreen) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.toggle_fullscreen);
                holder.switchButton.setVisibility(View.VISIBLE);
                // The listener is removed before setChecked, so loading the stored state does not
                // fire a save through a listener left on the recycled holder.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getInstance().isAutoFullscreen(mActivity));
                holder.switchButton.setOnCheckedChangeListener((v, b) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AppUtils.getInstance().setAutoFullscreen(mActivity, b);
                });
            }

            if (item.iconRes == R.drawable.ic_orientation) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segment);
                // Sensor landscape maps to segment b and sensor portrait to segment c. Any other
                // stored value, including plain sensor, shows segment a.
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
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                holder.segmentControl.setOnCheckedChangeListener((v, id) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    if (id == R.id.segment_b) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (id == R.id.segment_c) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (id == R.id.segment_a) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    // After saving, the stored value is applied straight to the current activity,
                    // so the change takes effect without a restart.
                    mActivity.setRequestedOrientation(AppUtils.getInstance().getOrientation(mActivity));
                });
            }

            if (item.iconRes == R.drawable.ic_enable_notifications) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.toggle_fullscreen);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppUtils.getInstance().isNotificationsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((v, b) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // Above API 25, meaning API 26 and later, delivery is scheduled as a job
                    // through AnimeIndoSource; at 25 and below an alarm from
                    // NotificationEventReceiver is used. The preference is saved only after the
                    // schedule or cancel call returns.
                    if (b) {
                        if (Build.VERSION.SDK_INT > 25) {
                            AnimeIndoSource.getInstance().scheduleJob(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > 25) {
                            AnimeIndoSource.getInstance().cancelScheduledJobs(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    AppUtils.getInstance().setNotificationsEnabled(mActivity, b);
                });
            }

            // Both the image button and the whole row open AppUtils.contactUrl, and each handler
            // only logs a failure.
            if (item.iconRes == R.drawable.ic_contacts) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.contactUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.contactUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }


            if (item.iconRes == R.drawable.ic_bug) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // The subject carries the source name stored under ANIME-SOURCE-NAME in
                    // RootInfo, which is empty when none is stored. Example: source "X" gives
                    // "[AnimeWorld-Android][X]" followed by the version tag.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@mail.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v3.1.2");
                    mActivity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                });
            }

            if (item.iconRes == R.drawable.ic_facebook_square) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Opens AppUtils.facebookUrl; a missing handler or any other failure is
                        // only logged.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.facebookUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_telegram) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Opens AppUtils.telegramUrl; failures are only logged.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.telegramUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // For the two switch rows, a tap anywhere on the row calls performClick on the switch,
            // which toggles it and fires its checked-change listener. This runs after the branches
            // above, so it is the row listener these rows end up with.
            if (item.iconRes == R.drawable.ic_auto_fullscreen || item.iconRes == R.drawable.ic_enable_notifications) {
                holder.itemView.setOnClickListener(view -> holder.switchButton.performClick());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // In TV mode, focus changes paint the row light gray or white to show which row the remote
        // has reached. This applies to separator rows as well.
        if (AppUtils.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count includes separator rows and null entries, which bind as blank or unchanged
        // rows.
        return menuItems.size();
    }
}
