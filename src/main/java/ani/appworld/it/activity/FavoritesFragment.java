/*
 * Shows the titles stored under the "FAVORITES" string list as a RecyclerView. Each title can be
 * filtered to those with a new episode, and selected titles can be removed in an edit mode.
 * onCreateView builds an empty list and adapter, and onResume starts a FavoritesLoadTask while
 * that list is empty. The task reads, filters and sorts titles on a worker thread, then hands them
 * to showData on the main thread. Menu actions either flip isShowUpdateOnly, which the task reads,
 * or rewrite the stored list; both then start a fresh load.
 */
package ani.appworld.it.activity;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.MyApplication;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.it.adapter.AnimeAdapter;
import ani.appworld.module.AnimeModel;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.support.AdManager;
import app.support.AnimeRepository;

public class FavoritesFragment extends Fragment {
    private RecyclerView animeListView;
    /**
     * The same instance is handed to AnimeAdapter in onCreateView, so showData and showUpdateOnly
     * change it in place instead of assigning a new list.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    /**
     * Read by FavoritesLoadTask on its worker thread to drop titles without a new episode; only
     * the menu toggle changes it.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * Holds only the most recently started task, so onDetach can cancel just that one.
     */
    private FavoritesLoadTask loadDataAsync;

    /**
     * Called from onPostExecute on the main thread: replaces every row with the loaded result,
     * ends the adapter's loading state and redraws.
     */
    private void showData(ArrayList<AnimeModel> anime) {
        arrAnime.clear();
        arrAnime.addAll(anime);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    /**
     * Empties both the list and the adapter's data before reloading, so rows from the previous
     * filter state disappear while the new task runs.
     */
    private void showUpdateOnly() {
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();

        loadData().executeOnExecutor(AppUtils.taskExecutor);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // The cast requires the host activity to be Main; any other host throws ClassCastException
        // here.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);

        // Removes work still waiting in the background executor's queue, so jobs left over from
        // the previous screen do not start.
        AppUtils.backgroundExecutor.getQueue().clear();

        animeListView = root.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        // Favorites mode with editing off; the menu handler switches editMode later.
        animeAdapter.editMode = false;
        animeAdapter.favoriteMode = true;
        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return root;
    }

    @Override
    public void onDestroy() {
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
        // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask does not call
        // onPostExecute, so showData is not reached after detach.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Flips the filter, dims or brightens the icon to match, and then reloads the list with
        // the new filter value.
        if (id == R.id.action_show_update_episode_id) {
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                // A full alpha of 255 marks the filter as active and 100 marks it as inactive.
                // onPrepareOptionsMenu applies the same alpha from isShowUpdateOnly.
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }

            showUpdateOnly();
        }

        if (id == R.id.action_edit_favorite_id) {
            animeAdapter.editMode = true;
        }

        if (id == R.id.action_close_edit_favorite_id) {
            animeAdapter.editMode = false;
        }

        // Removes each title selected in the adapter's editList from the stored list and saves it
        // back. ArrayList.remove(Object) drops only the first match, so a title stored twice keeps
        // one copy.
        if (id == R.id.action_delete_favorite_id) {
            ArrayList<String> arrayList = AppUtils.getInstance().getStore(getActivity()).getStringList("FAVORITES");
            for (String s : animeAdapter.editList) {
                arrayList.remove(s);
            }
            AppUtils.getInstance().getStore(getActivity()).putStringList("FAVORITES", arrayList);
            AppUtils.getInstance().setListChanged(getContext(), true);
            animeAdapter.editMode = false;
            animeAdapter.favoriteMode = true;
            // Reloads so the deleted titles leave the screen; editMode is already off when the
            // task's result arrives.
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        // Runs for every menu item, so a change to editMode redraws the visible rows at once.
        animeAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem updateMenuItem = menu.findItem(R.id.action_show_update_episode_id);
        if (updateMenuItem != null) {
            // Sets the icon alpha each time the menu is prepared, so it matches the filter state
            // held in isShowUpdateOnly.
            updateMenuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Only an empty list triggers a load, so coming back to the fragment keeps existing rows;
        // filter and delete actions start their own reloads.
        if (arrAnime.size() == 0) {
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * A new task is built on each call because an AsyncTask instance can execute only once.
     */
    private FavoritesLoadTask loadData() {
        loadDataAsync = new FavoritesLoadTask(this);
        return loadDataAsync;
    }

    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        /**
         * A weak reference, so a running task does not keep a finished fragment in memory.
         */
        private WeakReference<FavoritesFragment> fragmentRef;

        private FavoritesLoadTask(FavoritesFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... strings) {
            ArrayList<AnimeModel> arrAnime = new ArrayList<>();

            try {
                AnimeModel model;

                List<String> list = AppUtils.getInstance().getDefaultStore().getStringList("FAVORITES");
                for (String title : list) {
                    // Titles longer than 100 characters are skipped and never shown.
                    if (title.length() > 100) continue;
                    model = new AnimeModel();
                    model.title = title;
                    // With the filter on, a title is kept only when AnimeRepository reports a new
                    // episode for it.
                    if (fragmentRef.get().isShowUpdateOnly && !AnimeRepository.hasNewEpisode(title)) continue;
                    arrAnime.add(model);
                }
                SharedPreferences pref = MyApplication.getContext().getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
                // OTHER_SORT defaults to 3. Only 1 and 2 reorder the list; with 3 or any other
                // value, titles keep their stored order.
                int iSort = pref.getInt("OTHER_SORT", 3);
                switch (iSort) {
                    case 1:
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"
                        // because uppercase letters have lower codes.
                        Collections.sort(arrAnime, (x, y) -> x.title.compareTo(y.title));
                        break;
                    case 2:
                        // newest saved date first
                        Collections.sort(arrAnime, (x, y) -> {

                            // Each title's date is read from the same preferences, with the title
                            // itself as the key. A missing key gives "", which fails to parse and
                            // falls back to the current time, so undated titles sort among the
                            // newest.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            String strDate1 = pref.getString(x.title, ""), strDate2 = pref.getString(y.title, "");
                            Date xDate, yDate;
                            try {
                                xDate = sdf.parse(strDate1);
                            } catch (ParseException e) {
                                xDate = new Date();
                                e.printStackTrace();
                            }
                            try {
                                yDate = sdf.parse(strDate2);
                            } catch (ParseException e) {
                                yDate = new Date();
                                e.printStackTrace();
                            }

                            // y before x reverses natural order, placing later dates first.
                            if (yDate != null && xDate != null)
                                return yDate.compareTo(xDate);

                            return 0;
                        });
                        break;
                }
            } catch (Throwable e) {
                // Any error keeps the titles gathered so far; the partial list is still returned
                // and shown.
                e.printStackTrace();
            }

            return arrAnime;
        }

        protected void onPostExecute(ArrayList<AnimeModel> arrAnime) {
            try {
                // If the fragment has already been collected, get() returns null and the resulting
                // exception is caught and printed here.
                fragmentRef.get().showData(arrAnime);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public FavoritesFragment() {
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }
}
