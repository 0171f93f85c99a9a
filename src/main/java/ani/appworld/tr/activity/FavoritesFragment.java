/*
 * Shows the user's saved favorite titles as a list and lets them filter, edit and delete entries.
 * Each load creates a FavoritesLoadTask. It reads the stored title list off the main thread, can
 * keep only titles with updates, and sorts by a stored preference. It then passes the result to
 * showData, which refills the list the adapter was built with. The menu handler and onResume start
 * loads, and onDetach cancels the newest one. isShowUpdateOnly is written by the menu on the main
 * thread and read by the task in the background.
 */
package ani.appworld.tr.activity;

import android.annotation.SuppressLint;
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
import ani.appworld.MyApplication;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.tr.adapter.AnimeAdapter;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.support.AdManager;
import app.support.AnimeRepository;

public class FavoritesFragment extends Fragment {

    private RecyclerView animeListView;
    /**
     * The same instance passed to the adapter in onCreateView; it is emptied and refilled in place
     * and not reassigned afterwards.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    /**
     * When true, a load keeps only titles for which AnimeRepository.hasUpdate returns true; the
     * update menu item toggles it.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * Holds only the most recently started task, because loadData overwrites it; earlier tasks can
     * no longer be cancelled through it.
     */
    private FavoritesLoadTask loadDataAsync;

    public FavoritesFragment() {
    }

    /**
     * Replaces the whole list with a finished load's result, then clears the adapter's loading
     * flag before redrawing.
     */
    private void showData(ArrayList<AnimeModel> arrCur) {
        arrAnime.clear();
        arrAnime.addAll(arrCur);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the list and the adapter's own data and redraws first, so old rows disappear while
     * the reload under the new filter runs.
     */
    private void showUpdateOnly() {
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppUtils.executor);
    }

    /**
     * Reports section 2 to the host; the host must be a Main, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites_layout, container, false);
        setHasOptionsMenu(true);
        ThreadPoolExecutor exe = AppUtils.threadPool;
        // Drops work queued on the shared thread pool but not yet started; tasks already running
        // carry on.
        exe.getQueue().clear();
        animeListView = (RecyclerView) rootView.findViewById(R.id.anime_list_view);
        arrAnime = new ArrayList<>();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode = false;
        animeAdapter.favoriteMode = true;
        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Both onDestroy and onDestroyView pass the adapter to AdManager.release, so one adapter
        // can be released twice.
        AdManager.release(animeListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AdManager.release(animeListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) may interrupt the background work, and a cancelled AsyncTask skips
        // onPostExecute, so no result reaches the detached fragment.
        if (loadDataAsync != null) loadDataAsync.cancel(true);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_update:
                // XOR with true flips the flag; the icon alpha then shows on (255) or off (100),
                // matching onPrepareOptionsMenu.
                isShowUpdateOnly ^= true;
                if (isShowUpdateOnly)
                    item.getIcon().setAlpha(255);
                else
                    item.getIcon().setAlpha(100);

                showUpdateOnly();
                break;
            case R.id.action_edit:
                animeAdapter.editMode = true;
                break;
            case R.id.action_edit_done:
                animeAdapter.editMode = false;
                break;
            case R.id.action_delete:
                // Each title selected in the adapter's editList is removed from the stored
                // FAVORITES list, and the list is written back. The data manager's lists are then
                // refreshed and the favorites reloaded. List.remove drops only the first matching
                // entry for each selected title.
                ArrayList<String> favoriteList = AppUtils.getDataManager().getStore(getActivity()).readList("FAVORITES");
                for (String title : animeAdapter.editList)
                    favoriteList.remove(title);
                AppUtils.getDataManager().getStore(getActivity()).writeList("FAVORITES", favoriteList);
                AppUtils.getDataManager().refreshList(getContext(), true);
                animeAdapter.editMode = false;
                animeAdapter.favoriteMode = true;
                loadData().executeOnExecutor(AppUtils.executor);
                break;
        }
        // Runs for every item id, handled or not, so edit-mode changes are redrawn at once.
        animeAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The icon follows the current filter state whenever the menu is prepared: full alpha
        // when on, dimmed when off.
        MenuItem itemUpdate = menu.findItem(R.id.action_update);
        if (itemUpdate != null)
            itemUpdate.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only while the list is empty: on the first resume after onCreateView, or again
        // whenever the last load returned nothing. Returning to a filled list only redraws it.
        if (arrAnime.size() == 0)
            loadData().executeOnExecutor(AppUtils.executor);
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Each call builds a fresh task, because an AsyncTask can execute only once, and records it
     * for onDetach.
     */
    private FavoritesLoadTask loadData() {
        loadDataAsync = new FavoritesLoadTask(this);
        return loadDataAsync;
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    /**
     * Holds the fragment through a WeakReference, so a pending load does not keep a destroyed
     * fragment in memory; once cleared, get() returns null.
     */
    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        private WeakReference<FavoritesFragment> fragmentRef;

        private FavoritesLoadTask(FavoritesFragment context) {
            super();
            fragmentRef = new WeakReference<>(context);
        }

        /**
         * Orders newest first because rhs is compared to lhs: if rhs's stored time is one day
         * after lhs's, the result is positive and lhs sorts after rhs. Dates are read from
         * preferences keyed by title, in the day/month/year hour:minute pattern. A missing or
         * unparsable entry is replaced by the current time, which places it ahead of any past
         * date.
         */
        private static int compareByDate(SharedPreferences preferences, AnimeModel lhs, AnimeModel rhs) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String sLDB = preferences.getString(lhs.title, "");
            String sRDB = preferences.getString(rhs.title, "");
            Date dateLhs, dateRhs, now = new Date();
            try {
                dateLhs = sdfDate.parse(sLDB);
            } catch (ParseException e) {
                dateLhs = now;
                e.printStackTrace();
            }
            try {
                dateRhs = sdfDate.parse(sRDB);
            } catch (ParseException e) {
                dateRhs = now;
                e.printStackTrace();
            }
            if (dateRhs != null && dateLhs != null) {
                return dateRhs.compareTo(dateLhs);
            } else {
                return 0;
            }
        }

        /**
         * Plain String.compareTo, so the order is case-sensitive by UTF-16 code unit: "Zeta" comes
         * before "alpha".
         */
        private static int compareByTitle(AnimeModel lhs, AnimeModel rhs) {
            return lhs.title.compareTo(rhs.title);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... strings) {
            ArrayList<AnimeModel> listOfAnimeModel = new ArrayList<>();

            String sName;
            try {
                List<String> favoriteList = AppUtils.getDataManager().getReadStore().readList("FAVORITES");
                for (String favorite : favoriteList) {
                    // Stored entries longer than 100 characters are skipped and never shown.
                    if (favorite.length() > 100)
                        continue;
                    AnimeModel animeModel = new AnimeModel();
                    sName = favorite;
                    animeModel.title = sName;
                    // Reads the fragment's filter on the background thread. If the fragment has
                    // been collected, get() returns null and the resulting exception ends the loop
                    // through the outer catch.
                    if (fragmentRef.get().isShowUpdateOnly) {
                        if (!AnimeRepository.hasUpdate(sName))
                            continue;
                    }
                    listOfAnimeModel.add(animeModel);
                }

                SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                // 1 sorts by title and 2 by stored date; the default 3, like any other value,
                // keeps the stored order.
                int nSort = prefs.getInt("OTHER_SORT",3);
                switch (nSort) {
                    case 1:
                        Collections.sort(listOfAnimeModel, FavoritesFragment.FavoritesLoadTask::compareByTitle);
                        break;
                    case 2:
                        Collections.sort(listOfAnimeModel, (item1, item2) -> compareByDate(prefs, item1, item2));
                        break;
                }

            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            // After any throwable, the list built so far is returned, unsorted if the failure came
            // before the sort.
            return listOfAnimeModel;
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeModel> listOfAnimeModel) {
            try {
                // If the fragment is gone or its view is not built, the exception is caught and
                // the result is dropped.
                fragmentRef.get().showData(listOfAnimeModel);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

    }
}
