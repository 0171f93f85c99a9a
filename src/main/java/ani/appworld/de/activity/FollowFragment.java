/*
 * Lists the titles stored under the "FOLLOW" storage key, building the list in a background task
 * and ordering it by the "OTHER_SORT" preference. When the list is empty, onResume runs a
 * FollowLoadTask. The task creates a model per title, optionally keeps only titles with updates,
 * sorts them, and returns them to showData on the main thread. Menu actions toggle that filter,
 * enter or leave edit mode, or remove the selected titles from storage and reload. The update-only
 * flag is written by the menu and read by the task, and loadDataAsync keeps the newest task for
 * cancellation in onDetach.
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

public class FollowFragment extends Fragment {

    /**
     * Read by FollowLoadTask to keep only titles AnimeRepository.hasUpdate reports as updated. It
     * is flipped by the m_all_anime item.
     */
    private boolean isShowUpdateOnly = false;

    private RecyclerView animeListView;
    /**
     * The list handed to the adapter. It is refilled in place, and onResume loads only while it is
     * empty.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;

    /**
     * Overwritten by each loadData call, so onDetach cancels only the latest task.
     */
    private FollowLoadTask loadDataAsync;

    /**
     * Called from onPostExecute. It swaps in the full new result, turns off the adapter's loading
     * flag and redraws.
     */
    private void showData(ArrayList<AnimeModel> arrData) {
        arrAnime.clear();
        arrAnime.addAll(arrData);

        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }
    /**
     * Clears the current rows and the adapter's data before reloading, so the screen is empty
     * until the filtered result arrives.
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

        // Removes the shared pool's queued, not yet started jobs. Running jobs continue.
        ThreadPoolExecutor threadPoolExecutor = AppUtils.threadPool;
        threadPoolExecutor.getQueue().clear();


        animeListView = rootView.findViewById(R.id.recyclerView);

        arrAnime = new ArrayList<>();

        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode=false;
        animeAdapter.followMode=true;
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
        // A cancelled AsyncTask skips onPostExecute, so no list update reaches the fragment once
        // it is detached.
        if(loadDataAsync!=null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.m_all_anime:{
                // The icon alpha reflects the filter state; onPrepareOptionsMenu applies the same
                // alpha from the flag.
                isShowUpdateOnly = !isShowUpdateOnly;
                if(isShowUpdateOnly)
                    item.getIcon().setAlpha(255);
                else
                    item.getIcon().setAlpha(100);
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
                // Each selected title removes its first matching stored entry, and unmatched
                // titles change nothing. The result is saved back under "FOLLOW" and the list is
                // reloaded.
                ArrayList<String> arrAnimeTitles = AppUtils.getInstance().getStorage(getActivity()).getList("FOLLOW");
                ArrayList<String> tempList = animeAdapter.editList;
                for (String name: tempList) {
                    arrAnimeTitles.remove(name);
                }
                AppUtils.getInstance().getStorage(getActivity()).putList("FOLLOW", arrAnimeTitles);
                AppUtils.getInstance().setDataChanged(getContext(), true);
                animeAdapter.editMode=false;
                animeAdapter.followMode=true;
                loadData().executeOnExecutor(AppUtils.taskExecutor);
                break;
            }

        }
        // Needed even for the edit-mode items, which only flip adapter flags, so the rows redraw
        // in the new mode.
        animeAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A null check, because findItem returns null if the menu lacks this item.
        MenuItem itemUpdateOnly = menu.findItem(R.id.m_all_anime);
        if(itemUpdateOnly!=null)
            itemUpdateOnly.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        // Only an empty list triggers a load. Otherwise the rows already held are redrawn.
        if(arrAnime.size()==0){
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        animeAdapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Returns a new task each time, because an AsyncTask can run only once.
     */
    private FollowLoadTask loadData(){
        this.loadDataAsync = new FollowLoadTask(this);
        return this.loadDataAsync;
    }

    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {

        /**
         * Weakly held, so get() returns null once the fragment is collected. The catch blocks
         * absorb the resulting exception.
         */
        private WeakReference<FollowFragment> fragmentRef;

        private FollowLoadTask(FollowFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... params) {
            ArrayList<AnimeModel> arrModels = new ArrayList<>();
            try {

                ArrayList<String> arrAnimeNames = AppUtils.getInstance().getStorage().getList("FOLLOW");
                for (String animeName : arrAnimeNames) {
                    // Skips titles over 100 characters.
                    if(animeName.length()>100)
                        continue;

                    AnimeModel tempAnime = new AnimeModel();
                    tempAnime.title = animeName;
                    // A collected fragment makes this throw. The loop then stops, and the titles
                    // added so far are returned unsorted.
                    if(fragmentRef.get().isShowUpdateOnly) {
                       if(AnimeRepository.hasUpdate(animeName))
                           arrModels.add(tempAnime);
                    }
                    else
                        arrModels.add(tempAnime);
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
                // 1 sorts by title and 2 by update time. The default 3, or any other value, keeps
                // the stored order.
                final int other_sort = prefs.getInt("OTHER_SORT", 3);
                switch (other_sort){
                    case 1: // Title
                        // Ordinal comparison, so capital letters sort before lowercase.
                        Collections.sort(arrModels, (lhs, rhs) -> compareByName(lhs, rhs));
                        break;
                    case 2: // Update Time
                        Collections.sort(arrModels, (a1, a2) -> compareByDate(prefs, a1, a2));
                        break;
                }

            } catch (final Throwable e) {
                // Errors are logged only, and the list built so far is still delivered.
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
         * Newest first. Each title's date comes from the prefs key equal to the title, formatted
         * "dd/MM/yyyy HH:mm". Missing or bad dates count as newest and compare equal to each other.
         */
        private static int compareByDate(SharedPreferences prefs, AnimeModel lhs, AnimeModel rhs) {
            Date lhsDate, rhsDate;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String lhsString = prefs.getString(lhs.title, "");
            String rhsString = prefs.getString(rhs.title, "");

            try {
                rhsDate = sdf.parse(rhsString);
            } catch (ParseException e) {
                rhsDate = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }

            try {
                lhsDate = sdf.parse(lhsString);
            }  catch (ParseException e) {
                lhsDate = new Date(Long.MAX_VALUE);
                e.printStackTrace();
            }

            // Example: lhs "05/03/2021 14:30" and rhs "01/01/2020 00:00" return a negative value,
            // placing lhs first. Two titles with no saved date both map to Date(Long.MAX_VALUE)
            // and return 0.
            return rhsDate == null || lhsDate == null ? 0 : rhsDate.compareTo(lhsDate);
        }
        private static int compareByName(AnimeModel lhs, AnimeModel rhs) {
            String nameLeft = lhs.title;
            String nameRight = rhs.title;
            return nameLeft.compareTo(nameRight);
        }
    }

    /**
     * No arguments are passed. The list, adapter and task are set up later in the lifecycle.
     */
    public static FollowFragment newInstance() {
        FollowFragment fragment = new FollowFragment();
        return fragment;
    }
}
