/*
 * Shows the titles stored under the "FAVORITES" list as a RecyclerView list, building the list on
 * a background AsyncTask and handing it back to the fragment on the main thread. onCreateView
 * creates the arrAnime list and the adapter that reads it. onResume, the update-only toggle and
 * the delete action each start a fresh FavoritesLoadTask on AppUtils.taskExecutor. The task reads
 * the fragment's isShowUpdateOnly flag through a weak reference, filters and sorts the titles, and
 * its onPostExecute replaces arrAnime's contents through showData. Delete writes the edited list
 * back to the store before reloading, so the reload sees the removal.
 */
package ani.appworld.ru.activity;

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
import ani.appworld.ru.adapter.AnimeAdapter;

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
     * Holds the most recently created load task so onDetach can cancel it; every loadData call
     * overwrites it, so earlier tasks are no longer tracked here.
     */
    private FavoritesLoadTask loadDataAsync;

    private RecyclerView animeListView;

    /**
     * The adapter was given this same list object in onCreateView, so showData and showUpdateOnly
     * change its contents in place instead of assigning a new list.
     */
    private ArrayList<AnimeModel> arrAnime;

    private AnimeAdapter animeAdapter;

    /**
     * Toggled by the menu action and read by the background task while it filters, so a load
     * reflects whatever value the flag had when it ran.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * Static nested class that reaches the fragment only through fragmentRef, so a pending task
     * holds no strong reference to the fragment.
     */
    private static class FavoritesLoadTask extends AsyncTask <String, Void, ArrayList <AnimeModel>> {
        @Override
        protected ArrayList <AnimeModel> doInBackground(String... params) {
            ArrayList <AnimeModel> model = new ArrayList <> ();

            try {
                String sName;
                // Each stored name longer than 100 characters is skipped; every other name becomes
                // an AnimeModel with only its title set.
                ArrayList <String> arrFavorite = AppUtils.getInstance().getStore().getList("FAVORITES");
                for (String anArrFavorite : arrFavorite) {
                    AnimeModel anime;
                    if (anArrFavorite.length() > 100)
                        continue;

                    sName = anArrFavorite;
                    anime = new AnimeModel();
                    anime.title = sName;
                    // With the filter on, a title is kept only when AnimeRepository.hasUpdate
                    // returns true for it.
                    if (fragmentRef.get().isShowUpdateOnly && !AnimeRepository.hasUpdate(anime.title))
                        continue;

                    model.add(anime);
                }

                SharedPreferences pref = MyApplication.getContext().getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
                // "OTHER_SORT" defaults to 3; 1 sorts by name and 2 by stored date, while any
                // other value, the default included, keeps the stored list order.
                int iOrder = pref.getInt("OTHER_SORT", 3);
                switch (iOrder)
                {
                    case 1: {
                        Collections.sort(model, (a, b) -> {
                            //By Name
                            return FavoritesLoadTask.compareByName(a, b);
                        });
                        break;
                    }
                    case 2: {
                        Collections.sort(model, (a, b) -> {
                            //By Date
                            return FavoritesLoadTask.compareByPrefDate(pref, a, b);
                        });
                        break;
                    }
                }
            } catch (Throwable e) {
                // The failure is only printed; whatever was added to model before the throw is
                // still returned and shown, unsorted if the sort itself threw.
                e.printStackTrace();
            }
            return model;
        }

        /**
         * Sorts newest first, because d2 is compared with d1. Dates are stored per title under "DATE-" + title in
         * preferences as "dd/MM/yyyy HH:mm". A missing or unparsable date (the default is "")
         * sorts ahead of dated titles, and such titles compare as equal among themselves.
         */
        private static int compareByPrefDate(SharedPreferences pref, AnimeModel a, AnimeModel b) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date d1, d2;
            String sDate1 = pref.getString("DATE-" + a.title, "");
            String sDate2 = pref.getString("DATE-" + b.title, "");
            try {
                d1 = sdf.parse(sDate1);
            } catch (ParseException e) {
                d1 = null;
                e.printStackTrace();
            }
            try {
                d2 = sdf.parse(sDate2);
            } catch (ParseException e) {
                d2 = null;
                e.printStackTrace();
            }
            // Example: if a's date is later than b's, d2.compareTo(d1) is negative and a comes
            // first; if only a has no date, -1 also puts a first. Collections.sort is stable, so
            // ties keep stored order.
            if (d2 != null && d1 != null)
                return d2.compareTo(d1);
            else if (d1 == null && d2 == null)
                return 0;
            else
                return d1 == null ? -1 : 1;
        }

        private static int compareByName(AnimeModel a, AnimeModel b) {
            // String.compareTo compares UTF-16 code units, so the order is case-sensitive and all
            // uppercase letters sort before lowercase ones.
            return a.title.compareTo(b.title);
        }

        @Override
        protected void onPostExecute(ArrayList <AnimeModel> model) {
            try {
                // Runs on the main thread; any error while showing the list is printed, not
                // rethrown.
                fragmentRef.get().showData(model);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Weak, so it no longer returns the fragment once nothing else holds it.
         */
        private WeakReference<FavoritesFragment> fragmentRef;

        private FavoritesLoadTask(FavoritesFragment context) {
            fragmentRef = new WeakReference<>(context);
        }
    }

    /**
     * Replaces the whole list with the task's result, clears the adapter's isLoading flag and
     * redraws; an empty result leaves an empty list.
     */
    private void showData(ArrayList <AnimeModel> models) {
        arrAnime.clear();
        arrAnime.addAll(models);

        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }
    
    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public FavoritesFragment() {
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be Main, or this cast throws ClassCastException; section 2 identifies this
        // screen to it.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Needed for the framework to call onPrepareOptionsMenu and onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true);

        ThreadPoolExecutor executor = AppUtils.backgroundExecutor;
        // Drops jobs still waiting in the shared background queue; jobs already running continue.
        executor.getQueue().clear();

        animeListView = layout.findViewById(R.id.recyclerView);

        arrAnime = new ArrayList <> ();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode = false;
        // The adapter starts in favorite mode with editing off; the edit and done actions switch
        // editMode later.
        animeAdapter.favoriteMode = true;

        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return layout;
    }

    @Override
    public void onDestroy() {
        // Hands whatever adapter the list currently has to AdManager.release before the fragment
        // goes away.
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
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The ids are checked independently, and after any item the adapter is redrawn and the
        // call goes on to the superclass.
        int id = item.getItemId();
        if (id == R.id.action_show_update_only) {
            // Full alpha marks the filter as on, and 100 marks it as off. onPrepareOptionsMenu
            // sets the icon from the current filter state whenever the menu is prepared.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            showUpdateOnly();
        }
        if (id == R.id.action_edit)
            animeAdapter.editMode = true;
        if (id == R.id.action_done)
            animeAdapter.editMode = false;
        if (id == R.id.action_delete) {
            // Removes every name the adapter collected in editList from the stored list
            // (List.remove drops only the first match of a name), saves it, refreshes through
            // AppUtils, then leaves edit mode and reloads.
            ArrayList <String> arrEdit = AppUtils.getInstance().getDataStore(this.getActivity()).getList("FAVORITES");
            for (String sName : animeAdapter.editList) {
                arrEdit.remove(sName);
            }
            AppUtils.getInstance().getDataStore(this.getActivity()).putList("FAVORITES", arrEdit);
            AppUtils.getInstance().refreshList(getContext(), true);

            animeAdapter.editMode = false;
            animeAdapter.favoriteMode = true;
            FavoritesLoadTask task = loadData();
            task.executeOnExecutor(AppUtils.taskExecutor);
        }

        animeAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuOnlyUpdate = menu.findItem(R.id.action_show_update_only);
        if (menuOnlyUpdate != null) {
            // Restores the icon's alpha from the flag whenever the menu is prepared.
            menuOnlyUpdate.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only while the list is empty, so returning to a filled list keeps it; an empty
        // favorites list triggers a new load on every resume.
        if (arrAnime.size() == 0) {
            FavoritesLoadTask task = loadData();
            task.executeOnExecutor(AppUtils.taskExecutor);
        }
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private void showUpdateOnly() {
        // Clears both the list and the adapter's own data first, so old rows vanish while the
        // filtered load runs.
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();

        FavoritesLoadTask task = loadData();
        task.executeOnExecutor(AppUtils.taskExecutor);
    }

    /**
     * Only creates and records the task; the caller must still start it with executeOnExecutor.
     */
    private FavoritesLoadTask loadData() {
        loadDataAsync = new FavoritesLoadTask(this);

        return loadDataAsync;
    }
}
