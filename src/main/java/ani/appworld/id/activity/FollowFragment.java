/*
 * Shows the titles stored under the "FOLLOW" list, loading them with LoadFollowTask off the main
 * thread and passing the result to showData. showData refills the list the adapter was built on.
 * The options menu can limit the rows to titles that AnimeRepository.hasUpdate reports, and can
 * switch the adapter into edit mode. It can also drop the titles gathered in the adapter's
 * editList from the stored "FOLLOW" list and reload. onCreateView creates the list and adapter
 * that every later callback uses, so it must come first. The "OTHER_SORT" preference chooses the
 * order.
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

public class FollowFragment extends Fragment {
    private AnimeAdapter animeAdapter;
    private RecyclerView animeListView;
    /**
     * Shared with the adapter as the same object, so showData mutates it in place.
     */
    private ArrayList<AnimeModel> arrAnime;
    /**
     * Only the newest task is kept, so only that one can be cancelled in onDetach.
     */
    private LoadFollowTask loadDataAsync;
    /**
     * Checked by the task when its background work runs, not when the task is created.
     */
    private boolean isShowUpdateOnly = false;

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    /**
     * Replaces every row rather than appending, then clears the adapter's loading flag.
     */
    private void showData(ArrayList<AnimeModel> arrNewAnime) {
        arrAnime.clear();
        arrAnime.addAll(arrNewAnime);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the old rows and adapter data before the reload, so they are not left on screen
     * during the filtered load.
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
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        setHasOptionsMenu(true);

        // Clears pending work on the shared thread pool each time the view is built.
        AppUtils.threadPool.getQueue().clear();

        animeListView = rootView.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode = false;
        // followMode is set here and set again after a delete, so the adapter stays in follow
        // mode.
        animeAdapter.followMode = true;

        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));

        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Hands the list's adapter to AdManager.release as the fragment is destroyed.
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
        // Stops the latest load once the fragment is detached.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_show_update) {
            // Alpha 255 means the filter is on and 100 means off. onPrepareOptionsMenu sets the
            // icon from isShowUpdateOnly.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        // Entering edit mode lets the adapter collect selections into editList; nothing is stored
        // yet.
        if (itemId == R.id.action_delete_favorite) {
            animeAdapter.editMode = true;
        }

        if (itemId == R.id.action_cancel_delete_favorite) {
            animeAdapter.editMode = false;
        }

        if (itemId == R.id.action_delete_favorite_item) {
            // The stored "FOLLOW" list is edited although the menu ids carry the favorite name.
            // Each selected title removes one matching entry, then the list is saved, refreshed
            // and reloaded.
            ArrayList<String> arrFavorites = AppUtils.getInstance().getStore(getActivity()).getList("FOLLOW");
            for (String strValue : animeAdapter.editList) {
                arrFavorites.remove(strValue);
            }
            AppUtils.getInstance().getStore(getActivity()).putList("FOLLOW", arrFavorites);
            AppUtils.getInstance().refreshList(getContext(), true);
            animeAdapter.editMode = false;
            animeAdapter.followMode = true;
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        // Redraws after any menu item so mode changes appear immediately.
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
        // Loads only when no rows are held. An empty follow list therefore reloads on each resume.
        if (arrAnime.size() == 0) {
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private LoadFollowTask loadData() {
        // A fresh task each time, since an AsyncTask runs only once.
        loadDataAsync = new LoadFollowTask(this);
        return loadDataAsync;
    }

    /**
     * The weak reference keeps the task from holding the fragment.
     */
    private static class LoadFollowTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        private WeakReference<FollowFragment> fragmentRef;

        private LoadFollowTask(FollowFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... strings) {
            ArrayList<AnimeModel> arrNewAnime = new ArrayList<>();

            try {
                ArrayList<String> arrFavorites = AppUtils.getInstance().getReadStore().getList("FOLLOW");
                for (String strFavorite : arrFavorites) {
                    // Skip overly long entries
                    if (strFavorite.length() > 100) {
                        continue;
                    }
                    AnimeModel animeData = new AnimeModel();
                    animeData.title = strFavorite;
                    // Filter off: every title is kept. Filter on: only titles whose hasUpdate is
                    // true.
                    if (!fragmentRef.get().isShowUpdateOnly || AnimeRepository.hasUpdate(strFavorite)) {
                        arrNewAnime.add(animeData);
                    }
                }

                SharedPreferences pref = MyApplication.getContext().getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
                // Any value other than 1 or 2, including the default 3, keeps stored order.
                int sort = pref.getInt("OTHER_SORT", 3);
                // 1: by title, 2: by saved date (newest first)
                switch (sort) {
                    case 1:
                        Collections.sort(arrNewAnime, (a1, a2) -> compareByTitle(a1, a2));
                        break;
                    case 2:
                        // Dates come from the same preferences file, under "DATE-" followed by the
                        // title.
                        Collections.sort(arrNewAnime, (a1, a2) -> compareByDate(pref, a1, a2));
                        break;
                }

            } catch (Throwable e) {
                // Titles gathered before a failure are still returned.
                e.printStackTrace();
            }

            return arrNewAnime;
        }

        private static int compareByTitle(AnimeModel a1, AnimeModel a2) {
            // Case-sensitive comparison, so uppercase initials sort ahead of lowercase ones.
            return a1.title.compareTo(a2.title);
        }

        /**
         * Newest first. A missing or unparseable date becomes the latest possible date, so undated
         * titles sort to the top and compare equal.
         */
        private static int compareByDate(SharedPreferences pref, AnimeModel d1, AnimeModel d2) {
            // The format is day/month/year then a 24-hour hour:minute. A formatter is created per
            // call.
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
                // The second date is compared with the first. A newer d2 gives a positive result,
                // so d1 sorts after d2.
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
