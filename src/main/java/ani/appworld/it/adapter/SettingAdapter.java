/*
 * Shows a list of setting rows in a RecyclerView and gives each row its look and behaviour by
 * comparing the row's icon resource against a fixed set of drawables. onCreateViewHolder inflates
 * the layout passed to the constructor. onBindViewHolder first resets every widget to a neutral
 * state, then turns on only the widgets and listeners for the matching row. Clicks open external
 * pages or apps, show confirmation dialogs, call back into the owning SettingFragment, or write
 * preferences through AppUtils. The storage row shares iItemSelected with its spinner listener,
 * and moving the download folder copies it on a worker thread before returning to the UI thread to
 * dismiss progress and refresh.
 */
package ani.appworld.it.adapter;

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
import ani.appworld.it.activity.SettingFragment;
import ani.appworld.it.notifications.NotificationEventReceiver;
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
import app.support.NotificationScheduler3;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Layout resource inflated for every row in onCreateViewHolder, whatever the row type.
     */
    private int layoutResourceId;
    /**
     * The caller's list, stored by reference. Code below reads and writes positions 9, 10 and 12
     * by index, so the row order must keep those rows at those positions.
     */
    private List<SettingItem> menuItems;
    private Activity mActivity;
    /**
     * Spinner position of the storage row that was last accepted. Bind sets it to the position it
     * selects, and onItemSelected ignores that same position, so a redraw does not start a storage
     * switch.
     */
    private int iItemSelected = 0;
    private SettingFragment mFragment;
    /**
     * The fragment receives callbacks such as cleanData, removeAds and refreshData. The activity
     * is used for intents, dialogs, toasts and preferences.
     */
    public SettingAdapter(SettingFragment f, Activity mActivity, int layoutResourceId, List<SettingItem> menuItems) {
        this.mActivity = mActivity;
        this.mFragment = f;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }

    /**
     * Returns false for separator rows, whose icon resource is 0. The index must be inside
     * menuItems or get throws.
     */
    public boolean isEnabled(int i) {
        return this.menuItems.get(i).iconRes != 0;
    }

    /**
     * Opens a fixed store page with ACTION_VIEW. If no activity can handle it, the exception is
     * only logged and the user sees nothing.
     */
    private void on_bds(View v) {
        try {
            String url = "https://store.example/?store_name=example-store";
            Intent apto = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(apto);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Out-of-range positions and null items return before anything is reset, so the recycled view
     * keeps whatever it showed before.
     */
    public void onBindViewHolder(@NonNull SettingHolder holder, int i) {
        if (i >= menuItems.size()) return;
        SettingItem mi = menuItems.get(i);
        if (mi == null) return;
        try {
            holder.itemView.setOnClickListener(null);
            // An icon resource of 0 marks a separator: every child is hidden and only the
            // background drawable remains.
            if (mi.iconRes == 0) {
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
                // Optional widgets are made INVISIBLE rather than GONE here, so they keep their
                // layout space. The storage info text is GONE. The branches below turn on only
                // what their row needs.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(mi.iconRes);
                holder.itemTitle.setText(mi.title);
                holder.itemValue.setText(mi.value);
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }
            // Each row is told apart by its icon resource, so two rows must never share an icon;
            // listeners are set per row, after the recycled view's old one was cleared above.
            if (mi.iconRes == R.drawable.ic_mangaworld) {
                // This row is tinted pale yellow. A click launches another installed app by
                // package name; when getLaunchIntentForPackage returns null, because that app is
                // missing, it opens the store page built from AppUtils.storeUrlPrefix instead. Any
                // throwable is logged.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    Intent launchIntent = null;
                    try {
                        launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.mangaworld.appfour");
                        if (launchIntent == null) {
                            this.mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.storeUrlPrefix + "com.mangaworld.appfour")));
                        } else {
                            this.mActivity.startActivity(launchIntent);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            if (mi.iconRes == R.drawable.ic_cache) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    // The work is delegated to the fragment with the flag false; the adapter keeps
                    // no state for this row.
                    mFragment.cleanData(false);
                });
            }
            if (mi.iconRes == R.drawable.ic_animeindo) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    // The OK button removes the "ANIME-SOURCE" key from the "RootInfo" preferences
                    // and starts Root with NEW_TASK and CLEAR_TASK, which clears the existing
                    // task. It then finishes this activity so nothing stays on the back stack.
                    // Cancel only dismisses the dialog.
                    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                    dialog.setMessage(mActivity.getString(R.string.reset_source_message));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog1, which) -> {
                        dialog1.dismiss();
                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mActivity.startActivity(intent);
                        mActivity.finish();
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog2, which) -> dialog2.dismiss());
                    dialog.show();
                });
            }

            if (mi.iconRes == R.drawable.ic_block_tags) {
                holder.itemView.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.block_tags));
                    // The tags are read from the "BLOCK" list preference and sorted only for
                    // display. Every box starts checked because every listed tag is currently
                    // blocked, so unchecking a box marks that tag for removal. The listener and
                    // the OK handler share checkedItems.
                    String[] genres = AppUtils.getInstance().getPrefs(mActivity).getList("BLOCK").toArray(new String[0]);
                    Arrays.sort(genres);
                    boolean[] checkedItems = new boolean[genres.length];
                    Arrays.fill(checkedItems, true);
                    builder.setMultiChoiceItems(genres, checkedItems, (dialogInterface, which, isChecked) -> checkedItems[which] = isChecked);
                    builder.setPositiveButton("OK", (dialogInterface, which) -> {
                        // On OK the list is read again and entries are removed by value, not by
                        // index, so the sorted display order does not matter. Example: the stored
                        // list is [B, A] and is shown as [A, B]; unchecking A gives checkedItems
                        // [false, true], so "A" is removed, [B] is saved, and the count becomes
                        // "1".
                        ArrayList<String> genere = AppUtils.getInstance().getPrefs(mActivity).getList("BLOCK");
                        for (int i1 = 0; i1 < checkedItems.length; i1++) {
                            if (!checkedItems[i1]) genere.remove(genres[i1]);
                        }
                        AppUtils.getInstance().getPrefs(mActivity).putList("BLOCK", genere);
                        // The new count is written as text into the row at position 12, and
                        // notifyItemRangeChanged rebinds the position this row held when it was
                        // bound.
                        menuItems.get(12).value = "" + genere.size();
                        notifyItemRangeChanged(i, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.dismiss());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }
            if (mi.iconRes == R.drawable.ic_bds_store) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    String pkg = mActivity.getPackageName();
                    // The AppUtils check on the package name chooses between the store page and a
                    // channel link that ends with the package name.
                    if (!AppUtils.hasTelegramChannel(pkg)) {
                        on_bds(v);
                    } else {
                        try {
                            Uri uri = Uri.parse("https://t.me/ExampleChannel/" + pkg);
                            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(likeIng);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            if (mi.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    try {
                        String apkPackageName = mActivity.getApplicationInfo().sourceDir;
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("application/vnd.android.package-archive");
                        String shareBody = "Download latest version at link: https://app-site.example";
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        Uri shareableUri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            shareableUri = FileProvider.getUriForFile(mActivity, "ani.appworld.twelve.provider", new File(apkPackageName));
                        } else {
                            shareableUri = Uri.fromFile(new File(apkPackageName));
                        }
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, shareableUri);
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mActivity.startActivity(Intent.createChooser(sharingIntent, "Share app via"));
                    } catch (Throwable e) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        String shareBody = "Download latest version at link: https://app-site.example";
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        mActivity.startActivity(Intent.createChooser(sharingIntent, "Share app via"));
                    }
                });
            }
            if (mi.iconRes == R.drawable.ic_instagram) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.rateAppUrl)));
                });
            }
            if (mi.iconRes == R.drawable.ic_subscribe) {
                // The click listener is attached only while ads are not removed. The listener was
                // cleared at the start of binding, so after ads are removed and the row is
                // rebound, a tap does nothing. The flag is read at bind time, not at click time.
                if (!AdManager.adsRemoved) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                        mFragment.removeAds();
                    });
                }
            }
            if (mi.iconRes == R.drawable.ic_reset_ads) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    AdManager.showAdOptions(mActivity);
                });
            }
            if (mi.iconRes == R.drawable.ic_storage) {
                // The storage row shows the info text, the folder spinner and an info button. The
                // button toasts the current AppUtils.storePath.
                holder.storageInfo.setText(mi.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
                });
                // The storage list is loaded on first use into the static AppUtils.storageList and
                // reused on later binds.
                if (AppUtils.storageList.size() == 0) {
                    AppUtils.storageList = StorageUtils.getStorageList(mActivity);
                }
                int size = AppUtils.storageList.size();
                String[] items = new String[size];
                // The saved path is matched against each entry with contentEquals, which is an
                // exact, case-sensitive comparison, to find the spinner position to select.
                final String svedi = AppUtils.getStoragePath(mActivity, true);
                int sel_dirCorrente = -1;
                int i1 = 0;
                for (StorageUtils.StorageEntry sei : AppUtils.storageList) {
                    items[i1] = sei.getPath();
                    if (svedi != null) {
                        if (svedi.contentEquals(items[i1])) sel_dirCorrente = i1;
                    }
                    i1++;
                }
                // crea items da usare in spinner
                if (sel_dirCorrente == -1 && svedi != null) {
                    // A saved path that matches no entry is added as an extra last item and
                    // selected. Example: entries [/a, /b] and saved path /c give items [/a, /b,
                    // /c] and selection 2. That extra index equals storageList.size(), which the
                    // listener treats as out of range.
                    String[] itemsCustom = new String[size + 1];
                    for (i1 = 0; i1 < size; i1++) {
                        itemsCustom[i1] = items[i1];
                    }
                    itemsCustom[size] = svedi;
                    items = itemsCustom;
                    sel_dirCorrente = size;
                }
                // When there is no saved path and no match, the first entry is selected.
                if (sel_dirCorrente < 0) sel_dirCorrente = 0;
                // imposta e inizializza adapter per spinner
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mActivity, R.layout.item_storage, items);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);
                // The title is laid out to the left of the spinner so the two do not overlap. The
                // rule is added to the title's existing layout params in place.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                int s = sel_dirCorrente;
                // Spinner may deliver this selection after the listener below is attached. Setting
                // iItemSelected to the same position makes the guard in onItemSelected drop that
                // event.
                holder.spinner.setSelection(sel_dirCorrente, false);
                iItemSelected = s;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Reselecting the position already accepted, including the one set during
                        // bind, does nothing.
                        if (i == iItemSelected) return;
                        // The old download folder is captured before setStorage runs, because
                        // setStorage and setupDirectories change AppUtils.storePath and the move
                        // below needs both the old and the new path.
                        final String defDir = AppUtils.storePath;
                        // A position outside storageList, such as the appended custom path, sets
                        // the storage row's info to "Not Available!" and rebinds position 10. The
                        // storage row must stay at position 10.
                        if (i >= AppUtils.storageList.size() || i < 0) {
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }
                        StorageUtils.StorageEntry sei_sel = AppUtils.storageList.get(i);
                        // An entry marked unavailable only shows a warning. Rebinding position 10
                        // puts the spinner back on the saved path, since storage was not changed.
                        if (sei_sel.unavailable) {
                            AlertDialog dialog1 = new AlertDialog.Builder(mActivity).create();
                            dialog1.setMessage(mActivity.getString(R.string.invalid_ext_folder_selected));
                            dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog11, which11) -> dialog11.dismiss());
                            dialog1.show();
                            notifyItemChanged(10);
                            return;
                        }
                        // Storage is switched to the chosen entry before the copy question is
                        // asked, so AppUtils.storePath already points at the new location by the
                        // time the copy runs. setupDirectories is then called with the two folder
                        // names.
                        AppUtils.setStorage(mActivity, sei_sel);
                        AppUtils.setupDirectories(mActivity, "AnimeItalian_DL", "AnimeItalian_CV");
                        // The row at position 9 is read as the download usage. A value beginning
                        // with "0" is taken to mean there is nothing to move, so no dialog is
                        // shown and the data is only refreshed.
                        if (!menuItems.get(9).value.startsWith("0")) {
                            AlertDialog dialog1 = new AlertDialog.Builder(mActivity).create();
                            dialog1.setMessage(mActivity.getString(R.string.wanna_copy_folder));
                            dialog1.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog12, which12) -> {
                                dialog12.dismiss();
                                // The old folder's size is measured on the UI thread before the
                                // free-space check. A missing folder counts as 0 bytes.
                                final File sourcedir = new File(defDir);
                                long downloadsSize;  // calcola spazio download occupato
                                if (sourcedir.exists()) {
                                    downloadsSize = FileUtils.sizeOfDirectory(sourcedir);
                                } else downloadsSize = 0;
                                if (AppUtils.getInstance().hasFreeSpace(downloadsSize)) {
                                    //move folder
                                    final ProgressDialog progress = ProgressDialog.show(mActivity, mActivity.getString(R.string.moving_data), mActivity.getString(R.string.plz_wait), false, false);
                                    // Copy and delete run on a worker thread. They are skipped
                                    // when the old and new paths are equal ignoring case, or when
                                    // the old folder does not exist. The delete runs only if
                                    // copyDirectory returns without throwing, so a failed copy
                                    // leaves the source in place. The error toast and the finally
                                    // block are posted back to the UI thread.
                                    new Thread(() -> {
                                        try {
                                            if (!defDir.equalsIgnoreCase(AppUtils.storePath) && sourcedir.exists()) {
                                                FileUtils.copyDirectory(sourcedir, new File(AppUtils.storePath));
                                                FileUtils.deleteDirectory(sourcedir);
                                            }
                                        } catch (Exception ex) {
                                            mActivity.runOnUiThread(() -> showError(ex));

                                            ex.printStackTrace();
                                        } finally

                                        {
                                            mActivity.runOnUiThread(() -> {
                                                progress.dismiss();   //refresh all data
                                                mFragment.refreshData();

                                                iItemSelected = i;     // memorizza elemento selezionato nello spinner
                                            });
                                        }

                                    }

                                    ).

                                            start();
                                } else {
                                    // When there is not enough space, nothing is copied, but
                                    // storage stays switched to the new location from the step
                                    // above. The dialog explains this and then refreshes the data.
                                    mActivity.runOnUiThread(() -> showConfirmDialog());
                                }
                            });
                            // Cancel keeps the new storage location without moving any files,
                            // refreshes, and records the new position.
                            dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog13, which1) -> {
                                dialog13.dismiss();
                                AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                    mFragment.refreshData();
                                    iItemSelected = i;     // memorizza elemento selezionato nello spinner
                                });
                            });
                            dialog1.show();
                        } else

                        {
                            // With nothing to move, only a refresh is needed. iItemSelected is not
                            // updated on this path.
                            AppUtils.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                mFragment.refreshData();
                            });
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                    // The toast is shown only when the exception has a localized message.
                    void showError(Exception ex) {
                        if (ex.getLocalizedMessage() != null)
                            Toast.makeText(mActivity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Informs the user that there was not enough space, and refreshes the data
                    // once the dialog is dismissed.
                    void showConfirmDialog() {
                        final AlertDialog dialogOk = new AlertDialog.Builder(mActivity).create();
                        dialogOk.setTitle(mActivity.getString(R.string.single_err));
                        dialogOk.setMessage(mActivity.getString(R.string.insufficient_disk_copy));
                        dialogOk.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog2, which2) -> {
                            dialog2.dismiss();
                            mActivity.runOnUiThread(() -> mFragment.refreshData());
                        });
                        dialogOk.show();
                    }
                });

            }
            if (mi.iconRes == R.drawable.ic_language) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null); /* Clear the old listener, otherwise setting a new selection fires a wrong onItemSelected */
                // The spinner position is stored as it is through setThemeMode, so the order of
                // this array is what the stored number means. Reordering it changes how saved
                // values are read back.
                String[] items = {mActivity.getString(R.string.auto), mActivity.getString(R.string.english), mActivity.getString(R.string.hindi), mActivity.getString(R.string.german), mActivity.getString(R.string.french)};
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mActivity, R.layout.item_storage, items);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // The stored value is used directly as the position, so it must lie between 0 and
                // 4 to match the five entries.
                holder.spinner.setSelection(AppUtils.getInstance().getThemeMode(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                             @Override
                                                             public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                                 YoYo.with(Techniques.Shake).duration(500L).playOn(view);
                                                                 AppUtils.getInstance().setThemeMode(mActivity, i);
                                                             }

                                                             @Override
                                                             public void onNothingSelected(AdapterView<?> arg0) {
                                                             }
                                                         }
                );
            }
            if (mi.iconRes == R.drawable.ic_quality) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null); /* Clear the old listener, otherwise setting a new selection fires a wrong onItemSelected */
                // The theme names come from AppUtils, and the spinner position is the stored color
                // theme index.
                String[] items = AppUtils.getColorThemeNames(mActivity);

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mActivity, R.layout.item_storage, items);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setSelection(AppUtils.getInstance().getColorTheme(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                             @Override
                                                             public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                                 YoYo.with(Techniques.Shake).duration(500L).playOn(view);
                                                                 // The compare with the stored theme keeps the
                                                                 // selection event from binding from restarting the
                                                                 // activity. A real change stores the theme, applies
                                                                 // it, sets restartCode to 5 and restarts the current
                                                                 // activity class.
                                                                 if (AppUtils.getInstance().getColorTheme(mActivity) != i) {
                                                                     AppUtils.getInstance().setColorTheme(mActivity, i);
                                                                     AppUtils.applyColorTheme(mActivity, AppUtils.getInstance().getColorTheme(mActivity));
                                                                     AppUtils.restartCode = 5;
                                                                     AppUtils.restartActivity(mActivity, mActivity.getClass());
                                                                 }
                                                             }

                                                             @Override
                                                             public void onNothingSelected(AdapterView<?> arg0) {
                                                             }
                                                         }
                );
            }
            if (mi.iconRes == R.drawable.ic_auto_fullscreen) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                // The checked-change listener is cleared before setChecked, so a recycled switch
                // does not fire the previous row's listener with this row's state.
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                // The switch state comes from isThemedNotification, and toggling it writes back
                // through setThemedNotification.
                holder.switchButton.setChecked(AppUtils.getInstance().isThemedNotification(mActivity));
                holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(button);
                    AppUtils.getInstance().setThemedNotification(mActivity, isChecked);
                });
            }
            if (mi.iconRes == R.drawable.ic_orientation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                // Sensor landscape maps to segment b and sensor portrait to segment c. Any other
                // stored value, including plain sensor, shows segment a.
                int it = AppUtils.getInstance().getOrientation(mActivity);
                switch (it) {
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
                holder.segmentControl.setOnCheckedChangeListener((radioGroup, i1) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(radioGroup);
                    if (i1 == R.id.segment_b) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (i1 == R.id.segment_c) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (i1 == R.id.segment_a) {
                        AppUtils.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    // The stored value is read back and applied to the activity at once. If the
                    // checked id matches none of the three segments, the previous stored value is
                    // applied again.
                    mActivity.setRequestedOrientation(AppUtils.getInstance().getOrientation(mActivity));
                });
            }
            if (mi.iconRes == R.drawable.ic_enable_notifications) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                // The switch shows the stored flag. Toggling it schedules or cancels the
                // background check first and then saves the new flag.
                holder.switchButton.setChecked(AppUtils.getInstance().isNotificationsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(button);
                    if (isChecked) {
                        // Above API 25 the notification check is scheduled through
                        // NotificationScheduler3; older versions use an alarm set by
                        // NotificationEventReceiver.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) NotificationScheduler3.getInstance().scheduleJob(mActivity);
                        else
                            NotificationEventReceiver.setupAlarm(mActivity);
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) NotificationScheduler3.getInstance().cancelJobs(mActivity);
                        else
                            NotificationEventReceiver.removeAlarm(mActivity);
                    }
                    AppUtils.getInstance().setNotificationsEnabled(mActivity, isChecked);
                });
            }
            // The image button and the whole row both open AppUtils.moreInfoUrl. Failures are only
            // logged.
            if (mi.iconRes == R.drawable.ic_contacts) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.moreInfoUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.moreInfoUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            if (mi.iconRes == R.drawable.ic_bug) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    // Builds a mailto intent whose subject holds the saved source name (empty when
                    // none is stored) and a fixed label, and lets the user pick an email client.
                    Intent ib = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                    String SOURCE = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "");
                    ib.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + SOURCE + "] v3.1.2");
                    mActivity.startActivity(Intent.createChooser(ib, "Choose an Email client :"));
                });
            }
            if (mi.iconRes == R.drawable.ic_facebook_square) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.websiteUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            if (mi.iconRes == R.drawable.ic_telegram) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.socialPageUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            // For the two switch rows, a tap anywhere on the row is passed to the switch.
            // performClick toggles the switch, which fires its checked-change listener.
            if (mi.iconRes == R.drawable.ic_auto_fullscreen || mi.iconRes == R.drawable.ic_enable_notifications) {
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }
        } catch (Throwable e) {
            // Any error during binding is only logged, so the row may be left partly bound.
            e.printStackTrace();
        }

        // highlight the item that has focus
        if (AppUtils.hasFocusNavigation()) {
            // The focus listener is attached only when AppUtils reports focus navigation. On
            // losing focus the background becomes white whatever colour the row had before.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) v.setBackgroundColor(Color.LTGRAY);
                else v.setBackgroundColor(Color.WHITE);
            });
        }
    }

    @NonNull
    public SettingHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflating with the parent but with attachToRoot false gives the parent's layout params
        // while leaving attachment to the RecyclerView.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResourceId, viewGroup, false);
        return new SettingHolder(mActivity, inflate);
    }

    @Override
    public int getItemCount() {
        // The count includes separator rows, since they are items in the same list.
        return menuItems.size();
    }
}
