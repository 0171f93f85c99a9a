/*
 * Shows the titles stored under the "FAVORITES" storage key as a list, loading them off the main
 * thread and sorting them by a stored preference. onResume starts a FavoritesLoadTask when the
 * list is empty. The task builds one model per title in doInBackground and hands the result to
 * showData, which refills arrAnime, the list the adapter was built on. The options menu toggles an
 * updates-only filter, switches the adapter into edit mode, or deletes the selected titles from
 * storage and reloads. The task reads isShowUpdateOnly while it builds the list, and loadDataAsync
 * holds the newest task so onDetach can cancel it.
 */
package ani.appworld.de.activity;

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
import ani.appworld.de.adapter.AnimeAdapter;
import ani.appworld.module.AnimeModel;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import app.support.AdManager;
import app.support.AnimeRepository;

public class FavoritesFragment extends Fragment {

    /**
     * When true, the load task keeps only titles for which AnimeRepository.hasUpdate returns true.
     * The m_all_anime menu item flips it.
     */
    private boolean isShowUpdateOnly = false;

    private RecyclerView animeListView;
    /**
     * Changed only in place by showData and showUpdateOnly. onResume uses its emptiness to decide
     * whether to load.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;

    /**
     * Set by every loadData call, so earlier tasks are no longer reachable and only the latest one
     * can be cancelled.
     */
    private FavoritesLoadTask loadDataAsync;

    /**
     * Runs on the main thread from onPostExecute. It replaces the whole list, clears the adapter's
     * loading flag and redraws.
     */
    private void showData(ArrayList<AnimeModel> arrData) {
        arrAnime.clear();
        arrAnime.addAll(arrData);

        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }
    /**
     * Empties both the list and the adapter's data and redraws first, so rows from the previous
     * filter are not shown while the new task runs.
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

        // Clearing the queue drops jobs on the shared pool that have not started yet. Jobs already
        // running are not stopped.
        ThreadPoolExecutor threadPoolExecutor = AppUtils.threadPool;
        threadPoolExecutor.getQueue().clear();


        animeListView = rootView.findViewById(R.id.recyclerView);

        arrAnime = new ArrayList<>();

        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode=false;
        animeAdapter.favoriteMode=true;
        animeListView.setAdapter(animeAdapter);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        animeListView.setLayoutManager(mLayoutManager);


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
        // cancel(true) may interrupt a running doInBackground. A cancelled AsyncTask never calls
        // onPostExecute, so showData is not reached after detach.
        if(loadDataAsync!=null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.m_all_anime:{
                // Full alpha marks the filter as on and alpha 100 marks it as off.
                // onPrepareOptionsMenu sets the icon from isShowUpdateOnly.
                isShowUpdateOnly = !isShowUpdateOnly;
                if(isShowUpdateOnly)
                    item.getIcon().setAlpha(255);
                else
                    item.getIcon().setAlpha(100);
                // Reloads from storage so the new filter state takes effect.
                showUpdateOnly();
                break;
            }
            case R.id.m_edit:
            {
                animeAdapter.editMode=true;
                break;
            }

            case R.id.m_edit_cancel:
            {
                animeAdapter.editMode=false;
                break;
            }

            case R.id.m_edit_delete:
            {
                // For each title selected in the adapter, remove drops the first equal entry. A
                // selected title missing from the stored list is ignored. The trimmed list is then
                // written back under the same key before the reload.
                ArrayList<String> arrAnimeTitles = AppUtils.getInstance().getStorage(getActivity()).getList("FAVORITES");
                ArrayList<String> tempList = animeAdapter.editList;
                for (String name: tempList) {
                    arrAnimeTitles.remove(name);
                }
                AppUtils.getInstance().getStorage(getActivity()).putList("FAVORITES", arrAnimeTitles);
                AppUtils.getInstance().setDataChanged(getContext(), true);
                animeAdapter.editMode=false;
                animeAdapter.favoriteMode=true;
                // Reloads from storage so the deleted titles leave the screen.
                loadData().executeOnExecutor(AppUtils.taskExecutor);
                break;
            }

        }
        // Runs for every menu item, because the edit-mode switches change no list data but still
        // need a redraw.
        animeAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the inflated menu has no such item, hence the check.
        MenuItem itemUpdateOnly = menu.findItem(R.id.m_all_anime);
        if(itemUpdateOnly!=null)
            itemUpdateOnly.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        // Loads only when the list is empty, so returning to this screen keeps the rows already
        // shown.
        if(arrAnime.size()==0){
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        animeAdapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Creates a fresh task on each call, since an AsyncTask instance can be executed only once.
     */
    private FavoritesLoadTask loadData(){
        this.loadDataAsync = new FavoritesLoadTask(this);
        return this.loadDataAsync;
    }

    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {

        /**
         * A weak reference, so the task does not keep a detached fragment alive. get() can then
         * return null, and the resulting NullPointerException is caught in doInBackground and in
         * onPostExecute.
         */
        private WeakReference<FavoritesFragment> fragmentRef;

        private FavoritesLoadTask(FavoritesFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... params) {
            ArrayList<AnimeModel> arrModels = new ArrayList<>();
            try {

                ArrayList<String> arrAnimeNames = AppUtils.getInstance().getStorage().getList("FAVORITES");
                for (String animeName : arrAnimeNames) {
                    // Titles longer than 100 characters are left out.
                    if(animeName.length()>100)
                        continue;

                    AnimeModel tempAnime = new AnimeModel();
                    tempAnime.title = animeName;
                    // If the fragment has been collected, this throws. The catch below then ends
                    // the loop, and only the titles gathered so far are returned.
                    if(fragmentRef.get().isShowUpdateOnly) {
                       if(AnimeRepository.hasUpdate(animeName))
                           arrModels.add(tempAnime);
                    }
                    else
                        arrModels.add(tempAnime);
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
                // The default 3 matches no case, so the stored order is kept. Only 1 and 2 sort.
                final int other_sort = prefs.getInt("OTHER_SORT", 3);
                switch (other_sort){
                    case 1: // Title
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                        Collections.sort(arrModels, (lhs, rhs) -> compareByName(lhs, rhs));
                        break;
                    case 2: // Update Time
                        Collections.sort(arrModels, (a1, a2) -> compareByDate(prefs, a1, a2));
                        break;
                }

            } catch (final Throwable e) {
                // Any failure is only logged. The possibly partial list is still returned and
                // shown.
                e.printStackTrace();
            }
            return arrModels;
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeModel> arrAnimeModel) {
            try {
                fragmentRef.get().showData(arrAnimeModel);
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Sorts newest first by comparing rhs against lhs. The date for each title is read from
         * the prefs key equal to the title, in "dd/MM/yyyy HH:mm" format, for example "05/03/2021
         * 14:30". A missing or unparsable date counts as the current time, read once per call
         * and used for both sides.
         */
        private static int compareByDate(SharedPreferences prefs, AnimeModel lhs, AnimeModel rhs) {
            Date lhsDate, rhsDate;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String lhsString = prefs.getString(lhs.title, "");
            String rhsString = prefs.getString(rhs.title, "");
            Date now = new Date();

            try {
                rhsDate = sdf.parse(rhsString);
            } catch (ParseException e) {
                rhsDate = now;
                e.printStackTrace();
            }

            try {
                lhsDate = sdf.parse(lhsString);
            }  catch (ParseException e) {
                lhsDate = now;
                e.printStackTrace();
            }

            // Example: lhs "05/03/2021 14:30" against rhs "01/01/2020 00:00" gives a negative
            // result, so lhs comes first. A title with no date counts as the current time and goes
            // ahead of both.
            return rhsDate == null || lhsDate == null ? 0 : rhsDate.compareTo(lhsDate);
        }
        private static int compareByName(AnimeModel lhs, AnimeModel rhs) {
            String nameLeft = lhs.title;
            String nameRight = rhs.title;
            return nameLeft.compareTo(nameRight);
        }
    }

    /**
     * Takes no arguments. All state is built in onCreateView and onResume.
     */
    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }
}
