/*
 * Binds the settings screen's rows to a RecyclerView and wires up what each row does. Rows are
 * told apart only by their icon resource value: onBindViewHolder first resets the holder's shared
 * child views, then sets a row's visible controls and listeners based on that icon. Click handlers
 * open dialogs, links, shares and spinners, and some write back into menuItems before calling
 * notify methods so the changed row redraws. The storage spinner moves the old storage folder on a
 * background thread and hands the result back to the UI thread through runOnUiThread. All Activity
 * launches go through startActivitySafely.
 */
package ani.appworld.vi.adapter;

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
import ani.appworld.StorageUtils;
import ani.appworld.module.SettingHolder;
import ani.appworld.vi.activity.SettingFragment;
import ani.appworld.vi.notifications.NotificationEventReceiver;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ironsource.sdk.mediation.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.AdManager;
import app.support.NotificationScheduler;
import app.support.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
	/**
	 * Index of the storage spinner entry that is currently in effect; the storage listener ignores
	 * a selection equal to it. It is updated only after a storage switch has finished or been
	 * accepted without copying.
	 */
	private int iItemSelected = 0;
	private Activity mActivity;
	private SettingFragment mFragment;
    /**
     * Shared with the owning fragment and changed in place by the dialogs below, which write into
     * items 9, 10 and 12, so the list must hold at least 13 entries for those paths.
     */
    private List<SettingItem> menuItems;
    /**
     * Layout inflated for every row in onCreateViewHolder; all rows use one view type.
     */
    private int layoutResourceId;

    public SettingAdapter(SettingFragment aFragment, Activity activityContext, int layResId, List<SettingItem> itemlist) {
        mActivity = activityContext;
        mFragment = aFragment;
		layoutResourceId = layResId;
		menuItems = itemlist;
    }

	/**
	 * A row counts as enabled only when it has a nonzero icon, so icon-0 rows report as not
	 * selectable.
	 */
	public boolean isEnabled(int i) {
		return menuItems.get(i).iconRes != 0;
	}
	
	@Override
	public void onBindViewHolder(@NonNull SettingHolder holder, int position) {
		// Guards against a bind arriving for a position past the current list size, and against
		// null entries, before any view is touched.
		if (position >= menuItems.size()) return;
		SettingItem currItem = menuItems.get(position);
		if (currItem == null) return;
		try {
			// Icon-0 rows get a fixed background and hide every child view with GONE, so they take
			// no space for controls.
			if (currItem.iconRes == 0) {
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
				holder.itemView.setOnClickListener(null);
			}
			else {
				holder.itemView.setBackgroundColor(Color.WHITE);
				holder.itemIcon.setVisibility(View.VISIBLE);
				holder.itemTitle.setVisibility(View.VISIBLE);
				holder.itemValue.setVisibility(View.VISIBLE);

				holder.itemIcon.setImageResource(currItem.iconRes);
				holder.itemTitle.setText(currItem.title);
				holder.itemValue.setText(currItem.value);

				// Resets controls a recycled holder may still show from another row; the icon
				// blocks below make only their own control visible again.
				holder.btnInfo.setVisibility(View.INVISIBLE);
				holder.storageInfo.setVisibility(View.GONE);
				holder.segmentControl.setVisibility(View.INVISIBLE);
				holder.switchButton.setVisibility(View.INVISIBLE);
				holder.imageButton.setVisibility(View.INVISIBLE);
				holder.spinner.setVisibility(View.INVISIBLE);
				holder.itemView.setOnClickListener(null);
				holder.switchButton.setOnCheckedChangeListener(null);
			}

			// This row gets its own background colour, and a click opens the given package if it
			// is installed.
			if (currItem.iconRes == R.drawable.ic_mangaworld) {
				holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);

					try {
						Intent i = mActivity.getPackageManager().getLaunchIntentForPackage("com.mangaworld.appfour");
						// getLaunchIntentForPackage returns null when that package is not
						// installed, so the click falls back to its store page built from
						// AppUtils.storeUrlPrefix.
						if (i == null)
							startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.storeUrlPrefix + "com.mangaworld.appfour")));
						else startActivitySafely(mActivity, i);
					}
					catch (Throwable e) { e.printStackTrace(); }
				});
			}

			if (currItem.iconRes == R.drawable.ic_cache) {
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);
					mFragment.cleanData(false);
				});
			}

			if (currItem.iconRes == R.drawable.ic_animeindo) {
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.setMessage(mActivity.getString(R.string.reset_source_message));
					// Confirming drops the saved source key, so Root starts without a chosen
					// source and must ask again.
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> {
						dialog.dismiss();
						SharedPreferences pref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
						pref.edit().remove("ANIME-SOURCE").apply();
						// NEW_TASK with CLEAR_TASK discards the existing back stack, and finish()
						// closes this activity as well, so no screen keeps state from the old
						// source.
						Intent changeserver = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivitySafely(mActivity, changeserver);
						mActivity.finish();
					});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
					alertDialog.show();
				});
			}

			if (currItem.iconRes == R.drawable.ic_block_tags) {
				holder.itemView.setOnClickListener(view -> {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(mActivity.getString(R.string.block_tags));

					// The block list is copied into an array and sorted for display, so the index
					// in checkedItems matches this sorted array and not the stored list's order.
					final String[] array = AppUtils.getInstance().getListStore(mActivity).getList("BLOCK").toArray(new String[]{});
					Arrays.sort(array);

					final boolean[] checkedItems = new boolean[array.length];
					// Every entry starts checked, so pressing OK with no changes removes nothing.
					Arrays.fill(checkedItems, true);

					// Only records the toggle; nothing is saved until OK is pressed.
					DialogInterface.OnMultiChoiceClickListener listener = (dialog, which, isChecked) -> checkedItems[which] = isChecked;

					// List the black list entries, all checked
					builder.setMultiChoiceItems(array, checkedItems, listener);
					builder.setPositiveButton("OK", (dialog, which) -> {
						// Get the list of items in the black list
						ArrayList<String> items = AppUtils.getInstance().getListStore(mActivity).getList("BLOCK");

						// Remove items that were unchecked
						for (int i = 0; i < checkedItems.length; i++) {
							// Removal is by value, so the stored list's own order does not matter.
							// For a duplicated value, only its first occurrence is removed for
							// each unchecked row.
							if (!checkedItems[i]) items.remove(array[i]);
						}
						// Save the updated list of items in the black list
						AppUtils.getInstance().getListStore(mActivity).putList("BLOCK", items);
						// The new count goes into item 12's value. The notify call refreshes the
						// row at this binding's position.
						menuItems.get(12).value = "" + items.size();
						// Refresh the row in the settings UI
						notifyItemRangeChanged(position, 1);
					});

					// Add a listener to the negative button
					builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

					// Create and show the dialog
					AlertDialog dialog = builder.create();
					dialog.show();
				});
			}

			if (currItem.iconRes == R.drawable.ic_bds_store) {
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);

					String UItem = mActivity.getPackageName();
					// When the helper reports a channel for this package name, a channel link
					// ending in the package name is opened. Otherwise a fixed store link is
					// opened.
					if (AppUtils.hasTelegramChannel(UItem)) {
						try {
							startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel/" + UItem)));
						}
						catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
					else {
						try { startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse("https://store.example/?store_name=example-store"))); }
						catch (ActivityNotFoundException e) { e.printStackTrace(); }
					}
				});
			}

			if (currItem.iconRes == R.drawable.ic_share) {
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);

					try {
						// sourceDir is the path of the installed APK, which is the file attached
						// to the share.
						String apkPath = mActivity.getApplicationInfo().sourceDir;
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("application/vnd.android.package-archive");
						intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");

						if (Build.VERSION.SDK_INT >= 24)
							intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example")
								.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity, "ani.appworld.twelve.provider", new File(apkPath)));
						else intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example")
								 .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(apkPath)));

						// Lets the chosen receiving app read the content Uri that FileProvider
						// produced.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
					}
					catch (Throwable e) {
						// If anything above throws, for example when FileProvider can't map the
						// path, the share falls back to subject and text with no attachment.
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
						intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
						startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
					}
				});
			}

			if (currItem.iconRes == R.drawable.ic_instagram) {
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);
					startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.homeUrl)));
				});
			}

			// The click listener is attached only while ads are still shown.
			if (currItem.iconRes == R.drawable.ic_subscribe && !AdManager.adsRemoved) {
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);
					mFragment.removeAds();
				});
			}

			if (currItem.iconRes == R.drawable.ic_reset_ads) {
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);
					AdManager.showAdOptions(mActivity);
				});
			}

			// Storage folder selection
			if (currItem.iconRes == R.drawable.ic_storage) {
				holder.storageInfo.setText(currItem.info);
				holder.storageInfo.setVisibility(View.VISIBLE);
				holder.spinner.setVisibility(View.VISIBLE);
				holder.btnInfo.setVisibility(View.VISIBLE);
				holder.btnInfo.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);
					Toast.makeText(mActivity, AppUtils.storePath, Toast.LENGTH_SHORT).show();
				});

				// The storage list is read once and cached in AppUtils; later binds reuse it
				// unless it is empty.
				if (AppUtils.storageList.size() == 0) AppUtils.storageList = StorageUtils.getStorageList(mActivity);
				String[] itemArray = new String[AppUtils.storageList.size()];
				int nrItem = 0;
				int selectedItem = -1;
				String currentStore = AppUtils.getStoragePath(mActivity, true);
				for (StorageUtils.StorageEntry item : AppUtils.storageList) {
					itemArray[nrItem] = item.getPath();
					// Exact, case-sensitive match of the current storage path against each listed
					// path picks the preselected entry.
					if (currentStore != null && currentStore.contentEquals(itemArray[nrItem])) {
						selectedItem = nrItem;
					}
					nrItem++;
				}
				// The current folder is not in the list: append it and select it
				if (selectedItem == -1 && currentStore != null) {
					// The current path is appended when the list lacks it. Example: list ["/a",
					// "/b"] and current "/c" give ["/a", "/b", "/c"] with selection 2. The
					// appended index equals storageList.size(), so picking it later hits the
					// out-of-range branch in onItemSelected.
					String[] itemArray_ = new String[itemArray.length + 1];
					for (nrItem = 0; nrItem < itemArray.length; nrItem++)
						itemArray_[nrItem] = itemArray[nrItem];
					itemArray_[nrItem] = currentStore;
					itemArray = itemArray_;
					selectedItem = nrItem;
				}
				// With a null current path nothing is selected, so the first entry is shown.
				if (selectedItem < 0) selectedItem = 0;

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.item_storage, itemArray);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				RelativeLayout.LayoutParams itemTitleParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				// Keeps the title from running under the spinner.
				itemTitleParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
				holder.spinner.setSelection(selectedItem, false);
				// Setting the selection without animation and recording it here means the
				// listener's first callback for this index is ignored, rather than starting a
				// storage switch.
				iItemSelected = selectedItem;
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Runs after the out-of-space notice is acknowledged; it only refreshes the
					// fragment. The storage path set in onItemSelected stays in place.
					private void confirmDialogAndRefresh(DialogInterface dialog, int which) {
						dialog.dismiss();
						SettingAdapter.this.mActivity.runOnUiThread(this::refreshFragmentData);
					}

					private void showConfirmDialog() {
						final AlertDialog copyError = new AlertDialog.Builder(SettingAdapter.this.mActivity).create();
						copyError.setTitle(SettingAdapter.this.mActivity.getString(R.string.single_err));
						copyError.setMessage(SettingAdapter.this.mActivity.getString(R.string.insufficient_disk_copy));
						copyError.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", this::confirmDialogAndRefresh);
						copyError.show();
					}

					private void showCopyError(Exception error) {
						// A null message produces no toast, only the stack trace printed by the
						// caller.
						if (error.getLocalizedMessage() != null) Toast.makeText(SettingAdapter.this.mActivity, "ERROR: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}

					// Always reached through the finally block below, so the progress dialog is
					// dismissed and the selection recorded even when the copy failed.
					private void finishCopyStorage(ProgressDialog progress, int item) {
						progress.dismiss();
						SettingAdapter.this.mFragment.refreshData();
						SettingAdapter.this.iItemSelected = item;
					}

					// Runs on a worker thread. Any UI work is posted to the activity with
					// runOnUiThread.
					private void copyStorageInBackground(final String lastFolder, final ProgressDialog progress, final int item) {
						try {
							final File lfDir = new File(lastFolder);
							// Copies only when the old folder differs from the new one, ignoring
							// case, and still exists. The old folder is deleted only after
							// copyDirectory returned without throwing.
							if (!lastFolder.equalsIgnoreCase(AppUtils.storePath) && lfDir.exists()) {
								FileUtils.copyDirectory(lfDir, new File(AppUtils.storePath));
								FileUtils.deleteDirectory(lfDir);
							}
						} catch (final Exception err) {
							SettingAdapter.this.mActivity.runOnUiThread(() -> showCopyError(err));
							err.printStackTrace();
						} finally {
							SettingAdapter.this.mActivity.runOnUiThread(() -> finishCopyStorage(progress, item));
						}
					}

					private void confirmStorageMove(final String lastFolder, final int positionItem, DialogInterface dialog, int which) {
						dialog.dismiss();
						final File lfDir = new File(lastFolder);
						long fileSize = 0;
						// The size is 0 when the old folder is missing, so the free-space check
						// then passes for any value the helper accepts for 0.
						if (lfDir.exists()) fileSize = FileUtils.sizeOfDirectory(lfDir);
						if (!AppUtils.getInstance().hasFreeSpace(fileSize)) {
							// Out of space: no copy and no progress dialog. The new storage path
							// set earlier remains, and iItemSelected is not changed.
							SettingAdapter.this.mActivity.runOnUiThread(this::showConfirmDialog);
							return;
						}
						// Not cancelable, so the user can't leave during the copy; only
						// finishCopyStorage dismisses it.
						ProgressDialog progress = ProgressDialog.show(SettingAdapter.this.mActivity, SettingAdapter.this.mActivity.getString(R.string.moving_data), SettingAdapter.this.mActivity.getString(R.string.plz_wait), false, false);
						Thread mThread = new Thread(() -> copyStorageInBackground(lastFolder, progress, positionItem));
						mThread.start();
					}

					private void onStorageSwitched(final int positionItem) {
						SettingAdapter.this.mFragment.refreshData();
						SettingAdapter.this.iItemSelected = positionItem;
					}

					// Declining the move keeps the new storage path without copying, then
					// refreshes and records the new index on the UI thread.
					private void applyStorageSelection(int positionItem, DialogInterface dialog, int which) {
						dialog.dismiss();
						AppUtils.getInstance().getActivity(SettingAdapter.this.mActivity).runOnUiThread(() -> onStorageSwitched(positionItem));
					}

					@Override
					public void onItemSelected(AdapterView<?> arg0, View selectedItemView, int position, long id) {
						// Ignores repeats of the active index, including the callback produced by
						// setSelection during binding.
						if (position == iItemSelected) return;
						// Captured before setStorage changes AppUtils.storePath, so it still
						// names the old folder that may be copied.
						final String lastFolder = AppUtils.storePath;
						// Positions outside storageList, such as the appended current-path entry,
						// can't be applied, so item 10's info is marked unavailable and redrawn.
						if (position >= AppUtils.storageList.size() || position < 0) {
							menuItems.get(10).info = "Not Available!";
							notifyItemChanged(10);
							return;
						}

						StorageUtils.StorageEntry folderItem = AppUtils.storageList.get(position);
						// Legacy entries are refused with a message. The row is redrawn, and
						// because binding sets the selection again, the spinner returns to the
						// previous entry.
						if (folderItem.unavailable) {
							final AlertDialog legacyError = new AlertDialog.Builder(SettingAdapter.this.mActivity).create();
							legacyError.setMessage(SettingAdapter.this.mActivity.getString(R.string.invalid_ext_folder_selected));
							legacyError.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
							legacyError.show();
							notifyItemChanged(10);
							return;
						}

						// The new storage is applied and its folders are created before the user
						// decides whether to move old data, so both answers below work on the new
						// path.
						AppUtils.setStorage(SettingAdapter.this.mActivity, folderItem);
						AppUtils.createFolders(SettingAdapter.this.mActivity, "AnimeViet_DL", "AnimeViet_CV");

						// When item 9's value starts with "0", no move is offered and the fragment
						// is just refreshed.
						if (menuItems.get(9).value.startsWith("0")) {
							AppUtils.getInstance().getActivity(SettingAdapter.this.mActivity).runOnUiThread(() -> refreshFragmentAfterMove());
							return;
						}

						final AlertDialog confirmDialog = new AlertDialog.Builder(SettingAdapter.this.mActivity).create();
						confirmDialog.setMessage(SettingAdapter.this.mActivity.getString(R.string.wanna_copy_folder));
						// Positive runs the size check and the background copy. Negative keeps the
						// switch without copying.
						confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, SettingAdapter.this.mActivity.getString(R.string.ok), (d, w) -> confirmStorageMove(lastFolder, position, d, w));
						confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, SettingAdapter.this.mActivity.getString(R.string.cancel), (d, w) -> applyStorageSelection(position, d, w));
						confirmDialog.show();
					}

					private void refreshFragmentData() {
						SettingAdapter.this.mFragment.refreshData();
					}

					private void refreshFragmentAfterMove() {
						SettingAdapter.this.mFragment.refreshData();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) { }
				});
			}
			

			if (currItem.iconRes == R.drawable.ic_language) {
				holder.spinner.setVisibility(View.VISIBLE);
				// Cleared before the adapter and selection change, so a listener left on a
				// recycled holder is not fired during this bind.
				holder.spinner.setOnItemSelectedListener(null);
				String[] itemArray = { mActivity.getString(R.string.auto), mActivity.getString(R.string.english), mActivity.getString(R.string.hindi), mActivity.getString(R.string.german), mActivity.getString(R.string.french) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.item_storage, itemArray);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				RelativeLayout.LayoutParams itemTitleParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				itemTitleParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
				// The saved language index picks the shown entry, and the five strings map to
				// indices 0 to 4 in this order.
				holder.spinner.setSelection(AppUtils.getInstance().getLanguageIndex(mActivity), false);
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
						// animation
						YoYo.with(Techniques.Shake).duration(500L).playOn(v);
						// Only the index is saved; nothing here restarts or redraws the screen.
						AppUtils.getInstance().setLanguageIndex(mActivity, position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) { }
				});
			}

			if (currItem.iconRes == R.drawable.ic_quality) {
				holder.spinner.setVisibility(View.VISIBLE);
				holder.spinner.setOnItemSelectedListener(null);
				String[] itemArray = AppUtils.getSourceNames(mActivity);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.item_storage, itemArray);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				RelativeLayout.LayoutParams itemTitleParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				itemTitleParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
				holder.spinner.setSelection(AppUtils.getInstance().getSourceIndex(mActivity), false);
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
						// animation
						YoYo.with(Techniques.Shake).duration(500L).playOn(v);
						// Returns early when the saved index already matches, so the callback
						// caused by setSelection during binding doesn't restart the activity.
						if (AppUtils.getInstance().getSourceIndex(mActivity) == position) return;
						AppUtils.getInstance().setSourceIndex(mActivity, position);
						AppUtils.applySource(mActivity, AppUtils.getInstance().getSourceIndex(mActivity));
						// The reason code is set before restartActivity, which relaunches the
						// current activity class.
						AppUtils.restartCode = 5;
						AppUtils.restartActivity(mActivity, mActivity.getClass());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) { }
				});
			}

            if (currItem.iconRes == R.drawable.ic_auto_fullscreen) {
				RelativeLayout.LayoutParams itemTitleParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				itemTitleParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				// The switch is set from the saved value first, and only then is the new listener
				// attached.
				holder.switchButton.setChecked(AppUtils.getInstance().isSwitchEnabled(mActivity));
				holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(buttonView);
					AppUtils.getInstance().setSwitchEnabled(mActivity, isChecked);
				});
			}

			if (currItem.iconRes == R.drawable.ic_orientation) {
				RelativeLayout.LayoutParams itemTitleParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				itemTitleParams.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
				// Stored values 6 and 7 check their own segment; any other value, including 4,
				// checks the third one.
				switch (AppUtils.getInstance().getOrientation(mActivity)) {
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
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(group);

					if (checkedId == R.id.segment_b) AppUtils.getInstance().setOrientation(mActivity, 6);
					else if (checkedId == R.id.segment_c) AppUtils.getInstance().setOrientation(mActivity, 7);
					else if (checkedId == R.id.segment_a) AppUtils.getInstance().setOrientation(mActivity, 4);
					// The stored value is read back and applied right away, so the choice takes
					// effect without a restart.
					mActivity.setRequestedOrientation(AppUtils.getInstance().getOrientation(mActivity));
				});
			}

			// Switch to notification
			if (currItem.iconRes == R.drawable.ic_enable_notifications) {
				RelativeLayout.LayoutParams itemTitleParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				itemTitleParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setChecked(AppUtils.getInstance().isNotificationEnabled(mActivity));
				holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(buttonView);
					if (isChecked) {
						// Above API 25 the scheduler is used; older versions use the alarm
						// receiver. Disabling cancels with the same mechanism.
						if (Build.VERSION.SDK_INT > 25) NotificationScheduler.getInstance().schedule(mActivity);
						else NotificationEventReceiver.setupAlarm(mActivity);
					}
					else {
						if (Build.VERSION.SDK_INT > 25) NotificationScheduler.getInstance().cancel(mActivity);
						else NotificationEventReceiver.removeAlarm(mActivity);
					}
					// The preference is saved after scheduling or cancelling, whichever way the
					// switch went.
					AppUtils.getInstance().setNotificationEnabled(mActivity, isChecked);
				});
			}

			if (currItem.iconRes == R.drawable.ic_contacts) {
				holder.imageButton.setVisibility(View.VISIBLE);
				holder.imageButton.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);
					try { startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.projectUrl))); }
					catch (Throwable e) { e.printStackTrace(); }
				});

				// The whole row and its image button open the same link.
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);
					try { startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.projectUrl))); }
					catch (Throwable e) { e.printStackTrace(); }
				});
			}

			// Mail setting
			if (currItem.iconRes == R.drawable.ic_bug) {
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);

					// SENDTO with a mailto Uri limits the chooser to email apps.
					Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
							"contact@app.example", null));
					SharedPreferences pref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
					// The saved source name goes into the subject and is empty when none is
					// stored.
					String msnam = pref.getString("ANIME-SOURCE-NAME", "");
					email.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + msnam + "] v3.1.2");
					startActivitySafely(mActivity, Intent.createChooser(email, "Choose an Email client :"));
				});
			}

			if (currItem.iconRes == R.drawable.ic_facebook_square) {
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);
					try { startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.bugReportUrl))); }
					catch (Throwable e) { e.printStackTrace(); }
				});
			}

			if (currItem.iconRes == R.drawable.ic_telegram) {
				holder.itemView.setOnClickListener(view -> {
					// animation
					YoYo.with(Techniques.Shake).duration(500L).playOn(view);
					try { startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.communityUrl))); }
					catch (Throwable e) { e.printStackTrace(); }
				});
			}

			// Clicking a switch row toggles its switch
			if (currItem.iconRes == R.drawable.ic_auto_fullscreen || currItem.iconRes == R.drawable.ic_enable_notifications) {
				// This block runs after the icon blocks above, so for switch rows it replaces any
				// earlier row listener. performClick toggles the switch, which fires its
				// checked-change listener.
				holder.itemView.setOnClickListener(view -> {
					holder.switchButton.performClick();
				});
			}
		} catch (Throwable e) {
			 // Any failure while binding is only logged. The row keeps whatever state was set
			 // before the throw.
			 e.printStackTrace();
		}

		// Outside the try, so on TV devices the focus colouring is attached even when binding
		// failed partway. Focus sets light grey, and losing focus sets white, or the special row's
		// own colour back.
		if (AppUtils.isTvDevice()) {
			holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
				if (hasFocus) v.setBackgroundColor(Color.LTGRAY);
				else v.setBackgroundColor(currItem.iconRes == R.drawable.ic_mangaworld ? Color.parseColor("#FFFFCC") : Color.WHITE);
			});
		}
    }

	@Override
	@NonNull
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the view itself, while parent still
		// supplies the layout params.
		View v = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent,false);
		return new SettingHolder(mActivity, v);
	}

	/**
	 * Logs a fixed line, ignores a null intent, and otherwise calls startActivity. Exceptions such
	 * as ActivityNotFoundException reach the caller, which is why most click handlers wrap calls
	 * in try/catch.
	 */
	public static void startActivitySafely(Activity context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) return;
		context.startActivity(intent);
	}

    /**
     * Counts every entry, including icon-0 rows and null entries, which bind as empty.
     */
    @Override
    public int getItemCount() { return this.menuItems.size(); }

}
