/*
 * Shows the titles saved under the FAVORITES key as a list, built off the main thread by
 * FavoritesLoadTask and handed back through showData. The options menu toggles a filter that keeps
 * only titles with updates, switches the adapter in and out of edit mode, and deletes the titles
 * collected in the adapter's editList. Every load, whether started on resume, on a filter toggle
 * or after a delete, goes through loadData, which records the task so onDetach can cancel it. The
 * task orders results by title or by stored added date, as the OTHER_SORT preference says.
 */
package ani.appworld.th.activity;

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
import ani.appworld.module.AnimeModel;
import ani.appworld.th.adapter.AnimeAdapter;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.support.AnimeRepository;
import app.support.AdManager;

public class FavoritesFragment extends Fragment {
    private RecyclerView animeListView;
    private AnimeAdapter animeAdapter;
    /**
     * Same list object given to the adapter at creation; loads clear and refill it rather than
     * assigning a new list.
     */
    private ArrayList<AnimeModel> arrAnime;
    /**
     * Holds only the most recently started task, which is the one onDetach cancels.
     */
    private FavoritesLoadTask loadDataAsync;
    /**
     * Read by the load task on its background thread to drop titles that have no update.
     */
    private boolean isShowUpdateOnly = false;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be Main, or the cast below throws; 2 is the section number reported to it.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        // Without this flag the fragment gets no onOptionsItemSelected or onPrepareOptionsMenu
        // calls.
        setHasOptionsMenu(true);
        // Drops work still waiting in the shared thread pool's queue before this screen starts its
        // own loads.
        AppUtils.threadPool.getQueue().clear();
        animeListView = view.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode = false;
        animeAdapter.favoriteMode = true;
        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return view;
    }

    @Override
    public void onDestroy() {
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
        // cancel(true) may interrupt a running doInBackground, and onPostExecute is then not
        // called.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_show_update) {
            // Opaque icon (alpha 255) means the filter is on, dimmed (100) means off; the list is
            // then emptied and reloaded under the new setting.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        // Edit and cancel only flip the adapter flag; the notifyDataSetChanged below, run for
        // every item, redraws the rows.
        if (id == R.id.action_delete_favorite) {
            animeAdapter.editMode = true;
        }
        if (id == R.id.action_cancel_delete_favorite) {
            animeAdapter.editMode = false;
        }
        if (id == R.id.action_delete_favorite_item) {
            // ArrayList.remove(Object) drops only the first matching entry, so a title stored
            // twice keeps one copy after one delete.
            ArrayList<String> favoriteList = AppUtils.getInstance().getStore(getActivity()).getStringList("FAVORITES");
            for (String anime : animeAdapter.editList) {
                favoriteList.remove(anime);
            }
            AppUtils.getInstance().getStore(getActivity()).putStringList("FAVORITES", favoriteList);
            // Marks stored data as changed, then leaves edit mode and reloads so the removed
            // titles disappear.
            AppUtils.getInstance().setDataChanged(getContext(), true);
            animeAdapter.editMode = false;
            animeAdapter.favoriteMode = true;
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }
        animeAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_show_update);
        // Sets the filter icon to match isShowUpdateOnly each time the menu is prepared.
        if (menuItem != null)
            menuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only while the list is empty, so returning to a filled list does not refetch; an
        // empty favorites list is reloaded on every resume.
        if (arrAnime.size() == 0) {
            this.loadData().executeOnExecutor(AppUtils.taskExecutor);
        }
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private FavoritesLoadTask loadData() {
        // A new task per call, since an AsyncTask instance can execute only once.
        loadDataAsync = new FavoritesLoadTask(this);
        return loadDataAsync;
    }

    private void showData(ArrayList<AnimeModel> dataAnime) {
        arrAnime.clear();
        arrAnime.addAll(dataAnime);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly() {
        // Empties both the list and the adapter's own data first, so old rows vanish while the
        // filtered load runs.
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppUtils.taskExecutor);
    }

    /**
     * Static with a WeakReference, so a pending task does not keep the fragment reachable.
     */
    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        private WeakReference<FavoritesFragment> fragmentRef;

        private FavoritesLoadTask(FavoritesFragment context) {
            this.fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... params) {
            ArrayList<AnimeModel> animeList = new ArrayList<>();
            try {
                ArrayList<String> favorite = AppUtils.getInstance().getDefaultStore().getStringList("FAVORITES");
                for (String favTitle : favorite) {
                    // Entries longer than 100 characters are skipped and never shown.
                    if (favTitle.length() > 100)
                        continue;
                    AnimeModel anime = new AnimeModel();
                    anime.title = favTitle;
                    if (fragmentRef.get().isShowUpdateOnly && !AnimeRepository.hasUpdate(favTitle)) {
                        continue;
                    }
                    animeList.add(anime);
                }
                SharedPreferences shared = MyApplication.getContext().getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
                // 1 sorts by title and 2 by added date; the default 3, or any other value, keeps
                // the stored order.
                int iSort = shared.getInt("OTHER_SORT", 3);
                switch (iSort) {
                    case 1:
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                        Collections.sort(animeList, (o1, o2) -> compareByTitle(o1, o2));
                        break;

                    case 2:
                        Collections.sort(animeList, (o1, o2) -> compareByAddedDate(shared, o1, o2));
                        break;
                }
            } catch (Throwable e) {
                // Any failure, the sort included, is printed and the list built so far is
                // returned.
                e.printStackTrace();
            }
            return animeList;
        }

        private static int compareByTitle(AnimeModel o1, AnimeModel o2) {
            return o1.title.compareTo(o2.title);
        }

        private static int compareByAddedDate(SharedPreferences shared, AnimeModel o1, AnimeModel o2) {
            // Stored strings are read as day/month/year with a 24-hour time; a new formatter is
            // built for each comparison.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date dt1, dt2;
            // Each added date is stored under the title itself; an absent key gives an empty
            // string, which fails to parse.
            String sDate1 = shared.getString(o1.title, "");
            String sDate2 = shared.getString(o2.title, "");
            try {
                // A missing or unreadable date counts as the latest possible time, so such titles
                // sort as if they were just added.
                dt1 = format.parse(sDate1);
            } catch (ParseException e) {
                dt1 = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }
            try {
                dt2 = format.parse(sDate2);
            } catch (ParseException e) {
                dt2 = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }
            if (dt2 == null || dt1 == null)
                return 0;
            // Reversed order puts newest first: if o2 was added later the result is positive and
            // o2 sorts ahead of o1; undated titles, set to Long.MAX_VALUE, lead the list.
            return dt2.compareTo(dt1);
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeModel> result) {
            try {
                // Runs on the main thread; any exception from the reference or from showData is
                // printed rather than thrown.
                FavoritesFragment fragment = fragmentRef.get();
                fragment.showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
