/*
 * Shows the titles stored under the "FAVORITES" list as a vertical list. LoadFavoritesTask builds
 * the rows off the main thread and hands them to showData, which refills arrAnime in place; the
 * adapter was built on that same list. The options menu has three jobs. It toggles a filter that
 * keeps only titles AnimeRepository.hasUpdate accepts, switches the adapter's edit mode, and
 * removes the titles collected in the adapter's editList from the stored list and then reloads.
 * onCreateView must run before onResume and the menu handlers, because it creates arrAnime and
 * animeAdapter. The row order comes from the "OTHER_SORT" preference.
 */
package ani.appworld.id.activity;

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
import ani.appworld.id.adapter.AnimeAdapter;
import ani.appworld.module.AnimeModel;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.support.AdManager;
import app.support.AnimeRepository;

public class FavoritesFragment extends Fragment {
    private AnimeAdapter animeAdapter;
    private RecyclerView animeListView;
    /**
     * The single list object the adapter was given. showData changes its contents rather than
     * replacing it, so the adapter always sees the current rows.
     */
    private ArrayList<AnimeModel> arrAnime;
    /**
     * Holds only the most recently started task. onDetach cancels that one; tasks started earlier
     * are no longer referenced here.
     */
    private LoadFavoritesTask loadDataAsync;
    /**
     * Read by the background task through its weak reference when it runs, so it must be set
     * before the reload starts.
     */
    private boolean isShowUpdateOnly = false;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    /**
     * Clears before adding, so each load replaces every row instead of appending. It also clears
     * the adapter's loading flag.
     */
    private void showData(ArrayList<AnimeModel> arrNewAnime) {
        arrAnime.clear();
        arrAnime.addAll(arrNewAnime);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the rows and the adapter data first, so the old rows disappear while the reload runs
     * with the already-flipped flag.
     */
    private void showUpdateOnly() {
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppUtils.taskExecutor);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);

        // Drops any work still queued on the shared thread pool whenever this view is created.
        AppUtils.threadPool.getQueue().clear();

        animeListView = rootView.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        // The adapter receives arrAnime itself, so later clear and addAll calls show up without
        // creating a new adapter.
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
        // Passes the list's current adapter to AdManager.release before the fragment is torn down.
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
        // Cancels the latest load so its result is not delivered after the fragment leaves its
        // activity.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_show_update) {
            // Toggles the filter, with alpha 255 meaning on and 100 meaning off.
            // onPrepareOptionsMenu applies the same alpha from the flag whenever the menu is
            // prepared again.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (itemId == R.id.action_delete_favorite) {
            // Only switches the adapter into selection mode; nothing is removed until the
            // delete-item action.
            animeAdapter.editMode = true;
        }

        if (itemId == R.id.action_cancel_delete_favorite) {
            animeAdapter.editMode = false;
        }

        // Each selected title is removed from the stored list once; ArrayList.remove drops only
        // its first match. The list is written back and refreshed, the adapter leaves edit mode,
        // and a new load shows what remains.
        if (itemId == R.id.action_delete_favorite_item) {
            ArrayList<String> arrFavorites = AppUtils.getInstance().getStore(getActivity()).getList("FAVORITES");
            for (String strValue : animeAdapter.editList) {
                arrFavorites.remove(strValue);
            }
            AppUtils.getInstance().getStore(getActivity()).putList("FAVORITES", arrFavorites);
            AppUtils.getInstance().refreshList(getContext(), true);
            animeAdapter.editMode = false;
            animeAdapter.favoriteMode = true;
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        // Runs for every menu item, so a mode change is redrawn in the visible rows at once.
        animeAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_show_update);
        if (item != null) {
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only while the list is empty, so returning to the fragment keeps the current rows.
        // An empty favorites list triggers a load on every resume.
        if (arrAnime.size() == 0) {
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Creates a new task on each call, because an AsyncTask instance can run only once.
     */
    private LoadFavoritesTask loadData() {
        loadDataAsync = new LoadFavoritesTask(this);
        return loadDataAsync;
    }

    /**
     * Static, and holds the fragment only weakly, so the running task does not keep the fragment
     * alive.
     */
    private static class LoadFavoritesTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        private WeakReference<FavoritesFragment> fragmentRef;

        private LoadFavoritesTask(FavoritesFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... strings) {
            ArrayList<AnimeModel> arrNewAnime = new ArrayList<>();

            try {
                // Reads through getReadStore, while the delete action writes through
                // getStore(activity).
                ArrayList<String> arrFavorites = AppUtils.getInstance().getReadStore().getList("FAVORITES");
                for (String strFavorite : arrFavorites) {
                    // Skip overly long entries
                    if (strFavorite.length() > 100) {
                        continue;
                    }
                    AnimeModel animeData = new AnimeModel();
                    animeData.title = strFavorite;
                    // With the filter off, every stored title is added. With it on, only titles
                    // for which hasUpdate returns true are added.
                    if (!fragmentRef.get().isShowUpdateOnly || AnimeRepository.hasUpdate(strFavorite)) {
                        arrNewAnime.add(animeData);
                    }
                }

                SharedPreferences pref = MyApplication.getContext().getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
                // The default 3, like any value other than 1 or 2, leaves the rows in stored
                // order.
                int sort = pref.getInt("OTHER_SORT", 3);
                // 1: by title, 2: by saved date (newest first)
                switch (sort) {
                    case 1:
                        Collections.sort(arrNewAnime, (a1, a2) -> compareByTitle(a1, a2));
                        break;
                    case 2:
                        // Sorts by the update date Detail stores in the same preferences file
                        // under "DATE-" + title.
                        Collections.sort(arrNewAnime, (a1, a2) -> compareByDate(pref, a1, a2));
                        break;
                }

            } catch (Throwable e) {
                // Whatever was added before a failure is still returned and shown.
                e.printStackTrace();
            }

            return arrNewAnime;
        }

        private static int compareByTitle(AnimeModel a1, AnimeModel a2) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
            // letters have lower code points.
            return a1.title.compareTo(a2.title);
        }

        /**
         * Orders newest first by comparing the second date against the first. A missing date
         * (empty default) or an unparseable one is treated as the latest possible date, so those
         * titles sort as the newest, and two such titles compare equal.
         */
        private static int compareByDate(SharedPreferences pref, AnimeModel d1, AnimeModel d2) {
            // Expects day/month/year followed by a 24-hour hour:minute. A new formatter is made
            // for each comparison, so no formatter is shared between calls.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String strDateOne = pref.getString("DATE-" + d1.title, "");
            String strDateTwo = pref.getString("DATE-" + d2.title, "");

            Date convertedDateOne;
            Date convertedDateTwo;

            try {
                convertedDateOne = formatter.parse(strDateOne);
            } catch (ParseException e) {
                convertedDateOne = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }
            try {
                convertedDateTwo = formatter.parse(strDateTwo);
            } catch (ParseException e) {
                convertedDateTwo = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }

            int result = 0;
            if (convertedDateTwo != null && convertedDateOne != null) {
                // Comparing two against one reverses the natural order: if d2 is the newer date
                // the result is positive, so d1 sorts after d2.
                result = convertedDateTwo.compareTo(convertedDateOne);
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeModel> arrNewData) {
            try {
                fragmentRef.get().showData(arrNewData);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
