/*
 * Shows the user's favorite titles as a list. A background FavoritesLoadTask reads the stored
 * "FAVORITES" keys and wraps each as an AnimeModel holding only a title. It can keep just the keys
 * AnimeRepository reports as updated, sorts them by the "OTHER_SORT" preference, and hands the
 * result to showData on the main thread. The list arrAnime is shared by reference with the
 * adapter, so it is refilled in place rather than replaced. Menu actions toggle the update filter,
 * switch the adapter's edit mode, or delete the adapter's edited keys from storage and reload.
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

public class FavoritesFragment extends Fragment {
    private RecyclerView animeListView;
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    /**
     * Holds only the most recently started load task, so onDetach can cancel that one; earlier
     * tasks are not tracked.
     */
    private FavoritesFragment.FavoritesLoadTask loadDataAsync;
    /**
     * Read by the load task on its worker thread while filtering, so a change only takes effect on
     * the next load.
     */
    private boolean isShowUpdateOnly = false;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // The cast requires the host activity to be Main; section index 2 identifies this screen
        // to it.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);

        // Drops any jobs still waiting in the shared pool's queue before this screen builds its
        // list; jobs already running keep going.
        AppUtils.threadPool.getQueue().clear();
        animeListView = rootView.findViewById(R.id.recyclerView);

        arrAnime = new ArrayList<>();
        // The adapter keeps this same list object, which is why showData clears and refills it
        // instead of assigning a new list.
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
        // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask does not call
        // onPostExecute, so showData is not reached after detach.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }
    
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem menuUpdate = menu.findItem(R.id.menuShowUpdateOnly);
        // Reapplies the icon opacity whenever the menu is rebuilt so it matches isShowUpdateOnly:
        // 255 when the filter is on, 100 when off.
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
            // Reads the saved key list, strips every key the adapter collected in editList, and
            // writes the list back before reloading.
            ArrayList<String> arrAnimeKey = AppUtils.getInstance().getStore(getActivity()).getStringList("FAVORITES");

            // ArrayList.remove drops only the first matching entry, so a key stored twice keeps
            // one copy.
            for (String key : this.animeAdapter.editList) {
                arrAnimeKey.remove(key);
            }

            AppUtils.getInstance().getStore(getActivity()).putStringList("FAVORITES", arrAnimeKey);
            AppUtils.getInstance().refreshList(getContext(), true);
            animeAdapter.editMode = false;
            animeAdapter.favoriteMode = true;
            // The reload rebuilds the rows from the updated stored keys, replacing what was shown
            // before the removal.
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        // Runs for every selected item, including ones not handled above, so edit-mode changes are
        // redrawn at once.
        animeAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Loads only when the list is empty, so returning to the screen keeps the current rows
        // until a filter change or removal reloads them.
        if (arrAnime.size() == 0) {
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private FavoritesLoadTask loadData() {
        loadDataAsync = new FavoritesLoadTask(this);
        return loadDataAsync;
    }

    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        private WeakReference<FavoritesFragment> fragmentRef;

        private FavoritesLoadTask(FavoritesFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... angs){
            ArrayList<AnimeModel> arrAnime = new ArrayList<>();
            try {
                ArrayList<String> arrAnimeKey = AppUtils.getInstance().getDefaultStore().getStringList("FAVORITES");

                for (String key : arrAnimeKey) {
                    // Keys longer than 100 characters are skipped and never shown.
                    if (key.length() > 100) continue;
                    AnimeModel anime = new AnimeModel();
                    anime.title = key;

                    // With the flag on, a key is kept only if AnimeRepository.hasUpdate returns
                    // true for it.
                    if (fragmentRef.get().isShowUpdateOnly) {
                        if (AnimeRepository.hasUpdate(key)) arrAnime.add(anime);
                    } else {
                        arrAnime.add(anime);
                    }
                }

                SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
                // The default 3 matches neither branch, so the list keeps stored key order; 1
                // sorts by title and 2 by stored date.
                int otherSort = preferences.getInt("OTHER_SORT", 3);
                if (otherSort == 1) {
                    Collections.sort(arrAnime, (a1, a2) -> compareByName(a1, a2));
                } else if (otherSort == 2) {
                    Collections.sort(arrAnime, (a1, a2) -> compareByDate(preferences, a1, a2));
                }

            } catch (Throwable e) {
                // Any failure, including one during sorting, is printed and the task still returns
                // whatever was collected so far.
                e.printStackTrace();
            }

            return arrAnime;
        }
        private static int compareByName(AnimeModel a1, AnimeModel a2) {
            // String.compareTo orders by character code, so uppercase titles come before lowercase
            // ones, e.g. "Zeta" before "alpha".
            return a1.title.compareTo(a2.title);
        }
        // Newest stored date first; unparsable dates count as newest
        private static int compareByDate(SharedPreferences preferences, AnimeModel a1, AnimeModel a2) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // Each title's date is read from the preference stored under the title itself; a
            // missing entry yields "".
            String t1 = preferences.getString(a1.title, "");
            String t2 = preferences.getString(a2.title, "");

            Date d1, d2;
            try {
                d1 =  dateFormat.parse(t1);
            } catch (ParseException e) {
                // Long.MAX_VALUE lies after every real date, and because the result is
                // d2.compareTo(d1), that entry sorts to the front.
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
                // Reversed order: if a2's date is later than a1's, the result is positive and a2
                // is placed first.
                return d2.compareTo(d1);
            }

            return 0;
        }
        @Override
        protected void onPostExecute(ArrayList<AnimeModel> results){
            try {
                // Runs on the main thread; if the fragment is gone or showData fails, the error is
                // printed rather than thrown.
                fragmentRef.get().showData(results);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    private void showData(ArrayList<AnimeModel> results) {
        // Refills the adapter's own list in place and clears its isLoading flag before redrawing.
        arrAnime.clear();
        arrAnime.addAll(results);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly() {
        arrAnime.clear();
        // The rows are emptied and redrawn before the new load starts, so old rows disappear while
        // the filtered set is computed.
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppUtils.taskExecutor);
    }

}
