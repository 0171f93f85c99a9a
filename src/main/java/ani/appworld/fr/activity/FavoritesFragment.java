/*
 * Shows the stored favorites as a scrolling list and lets the user narrow it to updated titles or
 * remove entries. A FavoritesLoadTask reads the "FAVORITES" string list on a worker thread. It
 * keeps only titles that AnimeRepository reports as updated when the filter is on, and sorts by
 * the "OTHER_SORT" setting. It then hands the result to showData, which refills the adapter's list
 * on the main thread. onResume loads only when that list is empty, and the menu handlers reload
 * after the filter is toggled or an edit is finished; each load replaces the task in loadDataAsync
 * so onDetach can cancel the latest one.
 */
package ani.appworld.fr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.MyApplication;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.fr.adapter.AnimeAdapter;
import ani.appworld.module.AnimeModel;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import app.support.AnimeRepository;
import app.support.AdManager;

public class FavoritesFragment extends Fragment {
    /**
     * The list handed to the adapter; showData clears and refills this same object instead of
     * replacing it.
     */
    private ArrayList<AnimeModel> arrAnime;
    private RecyclerView animeListView;
    private AnimeAdapter animeAdapter;
    /**
     * Toggled from the menu and read by the load task on its worker thread to decide whether only
     * updated titles are kept.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * Latest load task, kept so onDetach can cancel it; each call to loadData overwrites it.
     */
    private FavoritesLoadTask loadDataAsync;

    public FavoritesFragment() {
    }

    /**
     * Called from onPostExecute on the main thread; clearing first means each load replaces the
     * whole list rather than appending to it.
     */
    private void showData(ArrayList<AnimeModel> animeModelList) {
        this.arrAnime.clear();
        this.arrAnime.addAll(animeModelList);
        this.animeAdapter.isLoading = false;
        this.animeAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the list and the adapter at once so the old entries vanish while the filtered set
     * loads.
     */
    private void showUpdateOnly() {
        this.arrAnime.clear();
        this.animeAdapter.cleanData();
        this.animeAdapter.notifyDataSetChanged();
        this.loadData().executeOnExecutor(AppUtils.taskExecutor);
    }

    /**
     * The cast requires the host activity to be Main, otherwise it throws ClassCastException.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        this.setHasOptionsMenu(true);
        // Drops work still queued in the shared AppUtils thread pool before the list is built.
        AppUtils.threadPool.getQueue().clear();
        this.animeListView = rootView.findViewById(R.id.recyclerView);
        this.arrAnime = new ArrayList<>();
        this.animeAdapter = new AnimeAdapter(this.getActivity(), this.arrAnime, -1, null);
        this.animeAdapter.editMode = false;
        this.animeAdapter.favoriteMode = true;
        this.animeListView.setAdapter(this.animeAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
        this.animeListView.setLayoutManager(mLayoutManager);
        this.animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(), 0));
        this.animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return rootView;
    }

    public void onDestroy() {
        AdManager.release(this.animeListView.getAdapter());
        super.onDestroy();
    }

    public void onDestroyView() {
        // onDestroyView and onDestroy both pass the list's adapter to AdManager.release.
        AdManager.release(this.animeListView.getAdapter());
        super.onDestroyView();
    }

    public void onDetach() {
        super.onDetach();
        // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask does not call
        // onPostExecute, so showData is skipped.
        if (this.loadDataAsync != null) {
            this.loadDataAsync.cancel(true);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each menu id is tested on its own, and the adapter is notified after every item, even
        // one none of these branches handles.
        if (itemId == R.id.action_show_update_list) {
            this.isShowUpdateOnly = !this.isShowUpdateOnly;
            if (this.isShowUpdateOnly) {
                // Full opacity (255) marks the filter as on; 100 of 255 dims the icon when it is
                // off.
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }

            this.showUpdateOnly();
        }

        if (itemId == R.id.action_edit) {
            this.animeAdapter.editMode = true;
        }

        if (itemId == R.id.action_cancel) {
            this.animeAdapter.editMode = false;
        }

        if (itemId == R.id.action_done) {
            // Removes each entry of the adapter's edit list from the stored list; ArrayList.remove
            // drops only the first equal entry, so a title stored twice keeps one copy.
            ArrayList<String> oldFavoritesList = AppUtils.getInstance().getStorage(this.getActivity()).getStringList("FAVORITES");
            Iterator<String> newFavoritesList = this.animeAdapter.editList.iterator();
            while (newFavoritesList.hasNext()) {
                String animeUrl = newFavoritesList.next();
                oldFavoritesList.remove(animeUrl);
            }
            AppUtils.getInstance().getStorage(this.getActivity()).putStringList("FAVORITES", oldFavoritesList);
            // Flags the stored data as changed, leaves edit mode and reloads so the list shows the
            // removals.
            AppUtils.getInstance().setDataChanged(this.getContext(), true);
            this.animeAdapter.editMode = false;
            this.animeAdapter.favoriteMode = true;
            this.loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        this.animeAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // Reapplies the icon opacity whenever the menu is rebuilt, since the toggle state lives
        // only in isShowUpdateOnly.
        MenuItem item = menu.findItem(R.id.action_show_update_list);
        if (item != null) {
            item.getIcon().setAlpha(this.isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        // Loads only when nothing is shown, so coming back keeps the current list; a load that
        // produced no entries runs again on every resume.
        if (this.arrAnime.size() == 0) {
            this.loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        this.animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * An AsyncTask can execute only once, so every load needs a new task.
     */
    private FavoritesLoadTask loadData() {
        this.loadDataAsync = new FavoritesLoadTask(this);
        return this.loadDataAsync;
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        /**
         * Weak reference so a running task does not keep a detached fragment alive.
         */
        private WeakReference<FavoritesFragment> fragmentRef;

        private FavoritesLoadTask(FavoritesFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        private static int compareByTitle(AnimeModel first, AnimeModel second) {
            return first.title.compareTo(second.title);
        }

        // Newest stored date first; an unparsable date counts as the latest possible date
        private static int compareByDate(SharedPreferences settings, AnimeModel first, AnimeModel second) {
            // A title with no "DATE-" entry reads as "", which fails to parse, so it counts as
            // latest and sorts ahead of every dated title.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String animeDate0 = settings.getString("DATE-" + first.title, "");
            String animeDate1 = settings.getString("DATE-" + second.title, "");

            Date date0;
            try {
                date0 = df.parse(animeDate0);
            } catch (ParseException e) {
                date0 = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }

            Date date1;
            try {
                date1 = df.parse(animeDate1);
            } catch (ParseException e) {
                date1 = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }

            // Compares date1 to date0, so the later date sorts first; two unparsable dates both
            // become the latest possible date and compare equal.
            return date1 != null && date0 != null ? date1.compareTo(date0) : 0;
        }

        /**
         * Any failure is caught and printed, and whatever was collected so far is returned,
         * possibly an empty list.
         */
        protected ArrayList<AnimeModel> doInBackground(String... strings) {
            ArrayList<AnimeModel> animeModelList = new ArrayList<AnimeModel>();

            try {
                ArrayList<String> favoritesList = AppUtils.getInstance().defaultListStore().getStringList("FAVORITES");
                Iterator<String> iterator = favoritesList.iterator();

                while (iterator.hasNext()) {
                    String title = iterator.next();
                    // Stored entries longer than 100 characters are skipped.
                    if (title.length() <= 100) {
                        AnimeModel animeModel = new AnimeModel();
                        animeModel.title = title;
                        // Reads the fragment's filter flag through the weak reference from the
                        // worker thread.
                        if (this.fragmentRef.get().isShowUpdateOnly) {
                            if (AnimeRepository.hasUpdate(title)) {
                                animeModelList.add(animeModel);
                            }
                        } else {
                            animeModelList.add(animeModel);
                        }
                    }
                }

                SharedPreferences settings = MyApplication.getContext().getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
                // The default 3 matches neither branch, so the stored order is kept; 1 sorts by
                // title, 2 by stored date with the newest first.
                int sortOrder = settings.getInt("OTHER_SORT", 3);
                if (sortOrder == 1) {
                    Collections.sort(animeModelList, (first, second) -> compareByTitle(first, second));
                } else if (sortOrder == 2) {
                    Collections.sort(animeModelList, (first, second) -> compareByDate(settings, first, second));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return animeModelList;
        }

        protected void onPostExecute(ArrayList<AnimeModel> animeModelList) {
            // If the fragment has been collected, the weak reference yields null and the resulting
            // exception is caught and printed.
            try {
                (this.fragmentRef.get()).showData(animeModelList);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }
}
