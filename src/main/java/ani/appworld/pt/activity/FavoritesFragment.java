/*
 * Lists the titles stored under the "FAVORITES" key and lets the user filter, sort and remove
 * them. A FavoritesLoadTask builds the rows off the main thread from the stored names. It can keep
 * only titles that AnimeRepository reports as updated, and it orders them by the "OTHER_SORT"
 * preference. Its onPostExecute passes the result to showData, which refills the list the adapter
 * draws. Loads start from onResume when the list is empty, from the update-only menu toggle and
 * after a removal, and onDetach cancels the most recent task.
 */
package ani.appworld.pt.activity;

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
import ani.appworld.pt.adapter.AnimeAdapter;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.support.AdManager;
import app.support.AnimeRepository;

public class FavoritesFragment extends Fragment {
    /**
     * Row data handed to the adapter in onCreateView; showData refills this list in place and
     * never assigns a new one, so the reference given to the adapter stays the one being changed.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    private RecyclerView animeListView;
    /**
     * Holds only the task started last, because loadData overwrites it; onDetach can cancel just
     * that one.
     */
    private FavoritesLoadTask loadDataAsync;
    /**
     * Read by the background task inside its loop, so it has to be changed before a reload is
     * started.
     */
    private boolean isShowUpdateOnly = false;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    /**
     * Runs on the main thread from onPostExecute and replaces the rows wholesale, so no row from
     * an earlier load remains.
     */
    private void showData(ArrayList<AnimeModel> arrTemp) {
        arrAnime.clear();
        arrAnime.addAll(arrTemp);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the fragment's list and the adapter's data and redraws before the reload starts, so
     * rows from the previous filter do not stay visible while the new load runs.
     */
    private void showUpdateOnly() {
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{});
    }

    /**
     * Reports section 2 to the host; the cast requires a Main activity as host, otherwise a
     * ClassCastException is thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        // Drops jobs still waiting in the shared pool's queue so they do not run after this screen
        // opens; jobs already running are not stopped.
        AppUtils.threadPool.getQueue().clear();

        animeListView = (RecyclerView) v.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode = false;
        animeAdapter.favoriteMode = true;
        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        ShadowVerticalSpaceItemDecorator shadowVerticalSpaceItemDecorator = new ShadowVerticalSpaceItemDecorator(getContext(),0);
        animeListView.addItemDecoration(shadowVerticalSpaceItemDecorator);
        VerticalSpaceItemDecorator verticalSpaceItemDecorator = new VerticalSpaceItemDecorator(2);
        animeListView.addItemDecoration(verticalSpaceItemDecorator);

        return v;
    }

    @Override
    public void onDestroy() {
        // onDestroyView has already run by now, and animeListView still refers to the old view, so
        // the same adapter is released again here.
        AdManager.releaseAdapter(animeListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AdManager.releaseAdapter(animeListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With cancel(true) the worker thread may be interrupted, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so showData is not reached after detach.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int iId = item.getItemId();
        if (iId == R.id.update_only) {
            // The flag flips before showUpdateOnly so the new task reads the new value; alpha 255
            // shows the filter is on and 100 shows it is off.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly){
                item.getIcon().setAlpha(255);
            }else {
                item.getIcon().setAlpha(100);
            }

            showUpdateOnly();
        }
        if (iId == R.id.selection_mode) {
            animeAdapter.editMode = true;
        }
        if (iId == R.id.selection_all) {
            animeAdapter.editMode = false;
        }
        // Removes each name in the adapter's editList from the stored list, one occurrence per
        // name because ArrayList.remove(Object) drops the first match. It then saves the list,
        // calls notifyListChanged, leaves selection mode and reloads.
        if (iId == R.id.selection_remove) {
            ArrayList<String> arrFavorites =
                    AppUtils.getInstance().getStorageFor(getActivity()).getStringList("FAVORITES");
            for (String name : animeAdapter.editList) {
                arrFavorites.remove(name);
            }
            AppUtils.getInstance().getStorageFor(getActivity()).putStringList("FAVORITES", arrFavorites);
            AppUtils.getInstance().notifyListChanged(getContext(), true);
            animeAdapter.editMode = false;
            animeAdapter.favoriteMode = true;

            loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{});
        }

        // Runs for every menu item, so the mode changes made above are redrawn at once.
        animeAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the menu has no update_only item, hence the check.
        MenuItem gotoSource = menu.findItem(R.id.update_only);
        if (gotoSource != null) {
            // The icon is opaque while the filter is on and dimmed otherwise.
            gotoSource.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Only an empty list triggers a reload, so returning to a filled screen keeps its rows;
        // the notify call still redraws them.
        if (arrAnime.size() == 0) {
            loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{});
        }
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * A new task is made each time because an AsyncTask instance can execute only once.
     */
    private FavoritesLoadTask loadData() {
        loadDataAsync = new FavoritesLoadTask(this);
        return loadDataAsync;
    }

    /**
     * Static, holding the fragment through a WeakReference, so a pending task does not keep the
     * fragment alive.
     */
    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        private WeakReference<FavoritesFragment> fragmentRef;
        private FavoritesLoadTask(FavoritesFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... strings) {
            ArrayList<AnimeModel> arrTempAnime = new ArrayList<>();
            try {
                ArrayList<String> arrFavorites =
                        AppUtils.getInstance().getStorage().getStringList( "FAVORITES");

                for (String name : arrFavorites) {
                    // Names longer than 100 characters are skipped and never listed.
                    if (name.length() > 100)
                        continue;

                    AnimeModel objAnime = new AnimeModel();
                    objAnime.title = name;
                    // While the filter is on, a title is kept only when AnimeRepository.hasUpdate
                    // returns true for it.
                    if (fragmentRef.get().isShowUpdateOnly)
                        if (! AnimeRepository.hasUpdate(name))
                            continue;
                    arrTempAnime.add(objAnime);
                }
                SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
                // 1 sorts by title and 2 by stored date; any other value, the default 3 included,
                // keeps the stored order.
                final int iOtherOrder = prefs.getInt("OTHER_SORT", 3);
                switch (iOtherOrder) {
                    case 1:
                        // String.compareTo compares UTF-16 code units, so capitalised titles come
                        // before lowercase ones, e.g. "Zeta" before "alpha".
                        Collections.sort(arrTempAnime, (anime1, anime2) -> anime1.title.compareTo(anime2.title));
                        break;
                    case 2:
                        // Newest stored date first
                        Collections.sort(arrTempAnime, (anime1, anime2) -> {
                            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            Date date1, date2;
                            // A title's date is the preference stored under the title itself; a
                            // missing key gives the empty string, which fails to parse.
                            String dateS1 = prefs.getString(anime1.title, ""),
                                    dateS2 = prefs.getString(anime2.title, "");
                            try {
                                date1 = formatter.parse(dateS1);
                            } catch (ParseException e) {
                                // A missing or unparsable date counts as the latest possible
                                // time, so those entries sort with the newest.
                                date1 = new Date(Long.MAX_VALUE);
                                e.printStackTrace();
                            }
                            try {
                                date2 = formatter.parse(dateS2);
                            } catch (ParseException e) {
                                date2 = new Date(Long.MAX_VALUE);
                                e.printStackTrace();
                            }
                            // Comparing date2 with date1 reverses natural order, so the later date
                            // returns negative and is placed first; two failed parses both become
                            // Long.MAX_VALUE and compare equal.
                            if (date2 != null && date1 != null)
                                return date2.compareTo(date1);
                            else
                                return 0;
                        });
                        break;
                }
            } catch (Throwable ex) {
                // An error here, sorting included, still returns whatever list was built so far,
                // which may be unsorted.
                ex.printStackTrace();
            }

            return arrTempAnime;
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeModel> arrTempAnime) {
            try {
                // If the fragment has been collected, get() returns null and the resulting
                // NullPointerException is caught and printed here.
                fragmentRef.get().showData(arrTempAnime);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
}
