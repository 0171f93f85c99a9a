/*
 * Shows the titles stored under the "FOLLOW" list, loading them on a background AsyncTask and
 * passing the result back to the fragment on the main thread. The fragment owns arrAnime and the
 * adapter built in onCreateView; resuming with an empty list, toggling the update-only filter and
 * deleting selected titles each create a FollowLoadTask through loadData and run it on
 * AppUtils.taskExecutor. The task reads isShowUpdateOnly through its weak reference, keeps
 * matching titles, sorts them by the "OTHER_SORT" preference, and onPostExecute swaps them into
 * arrAnime via showData.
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

public class FollowFragment extends Fragment {
    /**
     * Last task made by loadData; onDetach cancels only this one, since each new load replaces the
     * reference.
     */
    private FollowLoadTask loadDataAsync;

    private RecyclerView animeListView;

    /**
     * Same list object the adapter receives in onCreateView; showData refills it rather than
     * replacing it.
     */
    private ArrayList<AnimeModel> arrAnime;

    private AnimeAdapter animeAdapter;

    /**
     * Read in doInBackground to decide whether titles without updates are skipped.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * Being static, the task keeps the fragment only through fragmentRef, a weak reference.
     */
    private static class FollowLoadTask extends AsyncTask <String, Void, ArrayList <AnimeModel>> {
        @Override
        protected ArrayList <AnimeModel> doInBackground(String... params) {
            ArrayList <AnimeModel> model = new ArrayList <> ();

            try {
                String sName;
                // Names over 100 characters are passed over; each remaining name becomes a model
                // carrying just its title.
                ArrayList <String> arrFavorite = AppUtils.getInstance().getStore().getList("FOLLOW");
                for (String anArrFavorite : arrFavorite) {
                    AnimeModel anime;
                    if (anArrFavorite.length() > 100)
                        continue;

                    sName = anArrFavorite;
                    anime = new AnimeModel();
                    anime.title = sName;
                    // When filtering, titles for which AnimeRepository.hasUpdate is false are left
                    // out.
                    if (fragmentRef.get().isShowUpdateOnly && !AnimeRepository.hasUpdate(anime.title))
                        continue;

                    model.add(anime);
                }

                SharedPreferences pref = MyApplication.getContext().getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
                // Mode 1 orders by title, mode 2 by stored date; the default 3 and any other value
                // leave the stored order as it is.
                int iOrder = pref.getInt("OTHER_SORT", 3);
                switch (iOrder)
                {
                    case 1: {
                        Collections.sort(model, (a, b) -> {
                            //By Name
                            return FollowLoadTask.compareByName(a, b);
                        });
                        break;
                    }
                    case 2: {
                        Collections.sort(model, (a, b) -> {
                            //By Date
                            return FollowLoadTask.compareByPrefDate(pref, a, b);
                        });
                        break;
                    }
                }
            } catch (Throwable e) {
                // Only printed; the models gathered so far are still returned.
                e.printStackTrace();
            }
            return model;
        }

        /**
         * Newest first, using per-title dates in "dd/MM/yyyy HH:mm". A missing or bad date becomes
         * the latest possible time, so such titles lead the list.
         */
        private static int compareByPrefDate(SharedPreferences pref, AnimeModel a, AnimeModel b) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date d1, d2;
            String sDate1 = pref.getString("DATE-" + a.title, "");
            String sDate2 = pref.getString("DATE-" + b.title, "");
            try {
                d1 = sdf.parse(sDate1);
            } catch (ParseException e) {
                d1 = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }
            try {
                d2 = sdf.parse(sDate2);
            } catch (ParseException e) {
                d2 = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }
            // Example: a has no date and b has one, so d1 is the far-future time and
            // d2.compareTo(d1) is negative, putting a first; two undated titles both get that time
            // and compare as 0, keeping their order because Collections.sort is stable.
            if (d2 != null && d1 != null)
                return d2.compareTo(d1);
            else
                return 0;
        }

        private static int compareByName(AnimeModel a, AnimeModel b) {
            // Case-sensitive comparison by UTF-16 code units.
            return a.title.compareTo(b.title);
        }

        @Override
        protected void onPostExecute(ArrayList <AnimeModel> model) {
            try {
                // Called on the main thread; errors are printed and the list stays as it was.
                fragmentRef.get().showData(model);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private WeakReference<FollowFragment> fragmentRef;

        private FollowLoadTask(FollowFragment context) {
            fragmentRef = new WeakReference<>(context);
        }
    }

    /**
     * Swaps in the new titles, turns off the adapter's isLoading flag and redraws the whole list.
     */
    private void showData(ArrayList <AnimeModel> models) {
        arrAnime.clear();
        arrAnime.addAll(models);

        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }
    
    /**
     * Public no-argument constructor that Android uses when it recreates this fragment.
     */
    public FollowFragment() {
    }

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_follow, container, false);

        // Makes the framework route menu preparation and item clicks to this fragment.
        setHasOptionsMenu(true);

        ThreadPoolExecutor executor = AppUtils.backgroundExecutor;
        // Empties the waiting queue of the shared background executor; tasks already running are
        // not stopped.
        executor.getQueue().clear();

        animeListView = layout.findViewById(R.id.recyclerView);

        arrAnime = new ArrayList <> ();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode = false;
        // Puts the adapter in follow mode with editing off.
        animeAdapter.followMode = true;

        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return layout;
    }

    @Override
    public void onDestroy() {
        // Passes the list's current adapter to AdManager.release as the fragment is destroyed.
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
        // Each id is tested on its own; every path ends by redrawing the adapter and calling the
        // superclass.
        int id = item.getItemId();
        if (id == R.id.action_show_update_only) {
            isShowUpdateOnly = !isShowUpdateOnly;
            // The icon is fully opaque while the filter is on and dimmed to alpha 100 while it is
            // off; onPrepareOptionsMenu reapplies the same rule.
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
            // Each name the adapter gathered in editList is removed from the stored list (first
            // match only), the list is saved and refreshed, edit mode ends and a reload starts
            // from the saved list.
            ArrayList <String> arrEdit = AppUtils.getInstance().getDataStore(this.getActivity()).getList("FOLLOW");
            for (String sName : animeAdapter.editList) {
                arrEdit.remove(sName);
            }
            AppUtils.getInstance().getDataStore(this.getActivity()).putList("FOLLOW", arrEdit);
            AppUtils.getInstance().refreshList(getContext(), true);

            animeAdapter.editMode = false;
            animeAdapter.followMode = true;
            FollowLoadTask task = loadData();
            task.executeOnExecutor(AppUtils.taskExecutor);
        }

        animeAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuOnlyUpdate = menu.findItem(R.id.action_show_update_only);
        if (menuOnlyUpdate != null) {
            // Brings the icon in line with isShowUpdateOnly each time the menu is prepared.
            menuOnlyUpdate.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // A load starts only when nothing is shown yet, so an empty follow list reloads on every
        // resume.
        if (arrAnime.size() == 0) {
            FollowLoadTask task = loadData();
            task.executeOnExecutor(AppUtils.taskExecutor);
        }
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private void showUpdateOnly() {
        // Empties the list and the adapter's data before the filtered reload, so stale rows do not
        // stay visible.
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();

        FollowLoadTask task = loadData();
        task.executeOnExecutor(AppUtils.taskExecutor);
    }

    /**
     * Creates and remembers the task without starting it; callers run it on AppUtils.taskExecutor.
     */
    private FollowLoadTask loadData() {
        loadDataAsync = new FollowLoadTask(this);

        return loadDataAsync;
    }
}
