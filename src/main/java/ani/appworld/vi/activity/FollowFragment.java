/*
 * Shows the titles the user follows as a list. FollowLoadTask reads the stored "FOLLOW" keys on a
 * worker thread and turns each into an AnimeModel carrying only its title. When the update filter
 * is on, it keeps only keys AnimeRepository flags as updated, then orders them by the "OTHER_SORT"
 * preference and passes them to showData on the main thread. arrAnime is the same object the
 * adapter displays, so every reload clears and refills it in place. The options menu toggles the
 * filter, enters or leaves edit mode, or removes the selected keys from storage and reloads.
 */
package ani.appworld.vi.activity;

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
import ani.appworld.module.AnimeModel;
import ani.appworld.vi.adapter.AnimeAdapter;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.support.AdManager;
import app.support.AnimeRepository;

public class FollowFragment extends Fragment {

    private RecyclerView animeListView;
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    /**
     * Points at the latest task started by loadData, the only one onDetach can cancel.
     */
    private FollowFragment.FollowLoadTask loadDataAsync;
    /**
     * Captured by the worker thread when it filters, so flipping it has no effect until the next
     * load runs.
     */
    private boolean isShowUpdateOnly = false;

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // Requires the hosting activity to be Main, otherwise the cast throws; 3 is the section
        // index this screen reports.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        setHasOptionsMenu(true);
        // Clears tasks still waiting in the shared pool's queue; running tasks are not affected.
        AppUtils.threadPool.getQueue().clear();
        animeListView = rootView.findViewById(R.id.recyclerView);

        arrAnime = new ArrayList<>();
        // arrAnime is handed to the adapter by reference, so later code must mutate this list
        // rather than reassign the field.
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode = false;
        animeAdapter.followMode = true;

        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return rootView;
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
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem menuUpdate = menu.findItem(R.id.menuShowUpdateOnly);
        // Restores the icon opacity after the menu is recreated: 255 means only updated titles are
        // shown, 100 means all.
        if (menuUpdate != null)
            menuUpdate.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuShowUpdateOnly) {
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (id == R.id.menuEdit) {
            animeAdapter.editMode = true;
        }

        if (id == R.id.menuCancel) {
            animeAdapter.editMode = false;
        }

        if (id == R.id.menuRemove) {
            // Loads the followed keys, removes each key listed in the adapter's editList, and
            // saves the reduced list back under "FOLLOW".
            ArrayList<String> arrAnimeKey = AppUtils.getInstance().getStore(getActivity()).getStringList("FOLLOW");

            for (String key : this.animeAdapter.editList) {
                // Only the first occurrence of a key is removed, so duplicated keys survive one
                // removal.
                arrAnimeKey.remove(key);
            }

            AppUtils.getInstance().getStore(getActivity()).putStringList("FOLLOW", arrAnimeKey);
            AppUtils.getInstance().refreshList(getContext(), true);
            animeAdapter.editMode = false;
            animeAdapter.followMode = true;
            // Reloads from storage so the removed titles disappear from the list.
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        // Called after every menu item, so switching editMode immediately redraws the rows.
        animeAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // An empty list triggers a load; a filled one is kept as is, so resuming does not resort
        // or refilter.
        if (arrAnime.size() == 0) {
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private FollowLoadTask loadData() {
        this.loadDataAsync = new FollowLoadTask(this);
        return this.loadDataAsync;
    }

    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        private WeakReference<FollowFragment> fragmentRef;

        private FollowLoadTask(FollowFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... angs){
            ArrayList<AnimeModel> arrAnime = new ArrayList<>();
            try {
                ArrayList<String> arrAnimeKey = AppUtils.getInstance().getDefaultStore().getStringList("FOLLOW");

                for (String key : arrAnimeKey) {
                    // Skips any stored key longer than 100 characters.
                    if (key.length() > 100) continue;
                    AnimeModel anime = new AnimeModel();
                    anime.title = key;

                    // With the filter on, only keys for which AnimeRepository.hasUpdate is true
                    // are added.
                    if (fragmentRef.get().isShowUpdateOnly) {
                        if (AnimeRepository.hasUpdate(key)) arrAnime.add(anime);
                    } else {
                        arrAnime.add(anime);
                    }
                }

                SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
                // With no stored value the sort mode is 3, which leaves the stored key order; 1
                // sorts by title, 2 by date.
                int otherSort = preferences.getInt("OTHER_SORT", 3);
                if (otherSort == 1) {
                    Collections.sort(arrAnime, (a1, a2) -> compareByName(a1, a2));
                } else if (otherSort == 2) {
                    Collections.sort(arrAnime, (a1, a2) -> compareByDate(preferences, a1, a2));
                }

            } catch (Throwable e) {
                // Errors are printed and the partially built list is still returned to
                // onPostExecute.
                e.printStackTrace();
            }

            return arrAnime;
        }
        private static int compareByName(AnimeModel a1, AnimeModel a2) {
            // Plain code-point comparison: case matters, and "Zeta" sorts ahead of "alpha".
            return a1.title.compareTo(a2.title);
        }
        // Newest stored date first; unparsable dates count as newest
        private static int compareByDate(SharedPreferences preferences, AnimeModel a1, AnimeModel a2) {
            // Uses the same "dd/MM/yyyy HH:mm" pattern as the favorites screen. A missing value
            // ("") fails to parse and counts as newest.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // The date text for each title is kept in the preferences under the title as its key.
            String t1 = preferences.getString(a1.title, "");
            String t2 = preferences.getString(a2.title, "");

            Date d1, d2;
            try {
                d1 =  dateFormat.parse(t1);
            } catch (ParseException e) {
                // Long.MAX_VALUE is later than any parsed date, so with the reversed comparison
                // below it lands first.
                d1 = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }
            try {
                d2 =  dateFormat.parse(t2);
            } catch (ParseException e) {
                d2 = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }

            if (d2 != null && d1 != null) {
                // Arguments are swapped to sort newest first: a later a2 gives a positive result,
                // moving a2 ahead of a1.
                return d2.compareTo(d1);
            }

            return 0;
        }
        @Override
        protected void onPostExecute(ArrayList<AnimeModel> results){
            try {
                // Executes on the main thread; a cleared reference or failing showData only prints
                // the error.
                fragmentRef.get().showData(results);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    private void showData(ArrayList<AnimeModel> results) {
        // Replaces the adapter's rows in place and sets isLoading to false before notifying it.
        arrAnime.clear();
        arrAnime.addAll(results);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly() {
        arrAnime.clear();
        // Empties the list and the adapter's data first, so the screen is blank until the reload
        // with the new filter finishes.
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppUtils.taskExecutor);
    }
}
