/*
 * Lists the titles stored under the "FOLLOW" key with an update-only filter, a configurable sort
 * and multi-select removal. A FollowLoadTask turns the stored names into AnimeModel rows on a
 * background thread. It consults the fragment's isShowUpdateOnly flag and
 * AnimeRepository.hasUpdate while it builds them, then sorts by the "OTHER_SORT" preference.
 * onPostExecute hands the rows to showData on the main thread. onResume, the update-only toggle
 * and a removal each start a new task through loadData, and onDetach cancels the latest one.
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

public class FollowFragment extends Fragment {
    /**
     * The same list object is passed to the adapter; showData clears and refills it rather than
     * replacing the reference.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    private RecyclerView animeListView;
    /**
     * Replaced by every loadData call, so it always refers to the newest task only.
     */
    private FollowLoadTask loadDataAsync;
    /**
     * The running task reads this flag through its weak reference, so the toggle must happen
     * before the reload it triggers.
     */
    private boolean isShowUpdateOnly = false;

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    /**
     * Called from onPostExecute on the main thread; it swaps in the whole new row set, then clears
     * the adapter's isLoading flag before redrawing.
     */
    private void showData(ArrayList<AnimeModel> arrTemp) {
        arrAnime.clear();
        arrAnime.addAll(arrTemp);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    /**
     * The list and the adapter's data are emptied and redrawn first, so entries from the old
     * filter vanish before the new results arrive.
     */
    private void showUpdateOnly() {
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{});
    }

    /**
     * Tells the host it is section 3; a host that is not Main makes the cast throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_follow, container, false);
        // Needed for this fragment to receive onPrepareOptionsMenu and onOptionsItemSelected
        // calls.
        setHasOptionsMenu(true);

        // Empties the shared pool's queue of jobs that have not started; running jobs continue.
        AppUtils.threadPool.getQueue().clear();

        animeListView = (RecyclerView) v.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode = false;
        animeAdapter.followMode = true;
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
        // By this point onDestroyView has released the adapter of the same old view, which
        // animeListView still references.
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
        // A cancelled AsyncTask never calls onPostExecute, so the fragment gets no showData call
        // after detaching.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int iId = item.getItemId();
        if (iId == R.id.update_only) {
            // Toggled before showUpdateOnly starts the task that reads it; the icon goes to alpha
            // 255 when on and 100 when off.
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
        // Each name selected in editList is removed once from the stored "FOLLOW" list. The list
        // is written back, notifyListChanged is called, selection mode ends and the rows reload.
        if (iId == R.id.selection_remove) {
            ArrayList<String> arrFollow;
            arrFollow = AppUtils.getInstance().getStorageFor(getActivity()).getStringList("FOLLOW");
            for (String name : animeAdapter.editList) {
                arrFollow.remove(name);
            }
            AppUtils.getInstance().getStorageFor(getActivity()).putStringList("FOLLOW", arrFollow);
            AppUtils.getInstance().notifyListChanged(getContext(), true);
            animeAdapter.editMode = false;
            animeAdapter.followMode = true;

            loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{});
        }

        // Reached for any menu item, so editMode changes above are reflected immediately.
        animeAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Guards against a menu that has no update_only item, where findItem returns null.
        MenuItem gotoSource = menu.findItem(R.id.update_only);
        if (gotoSource != null) {
            // The icon is opaque while the filter is on and dimmed otherwise.
            gotoSource.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Reloads only when there are no rows; otherwise the existing rows are just redrawn.
        if (arrAnime.size() == 0) {
            loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{});
        }
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * A fresh task per call, since one AsyncTask instance cannot be executed twice.
     */
    private FollowLoadTask loadData() {
        loadDataAsync = new FollowLoadTask(this);
        return loadDataAsync;
    }

    /**
     * Static with a WeakReference to the fragment so an unfinished task does not keep it
     * reachable.
     */
    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        private WeakReference<FollowFragment> fragmentRef;
        private FollowLoadTask(FollowFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... strings) {
            ArrayList<AnimeModel> arrTempAnime = new ArrayList<>();
            try {
                ArrayList<String> arrFollow = AppUtils.getInstance().getStorage().getStringList( "FOLLOW");

                for (String name : arrFollow) {
                    // Any stored name over 100 characters is left out.
                    if (name.length() > 100)
                        continue;

                    AnimeModel objAnime = new AnimeModel();
                    objAnime.title = name;
                    // With the filter on, only titles for which hasUpdate is true survive.
                    if (fragmentRef.get().isShowUpdateOnly)
                        if (! AnimeRepository.hasUpdate(name))
                            continue;
                    arrTempAnime.add(objAnime);
                }
                SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
                // Value 1 sorts alphabetically, 2 by stored date, and anything else, including the
                // default 3, leaves storage order.
                final int iOtherOrder = prefs.getInt("OTHER_SORT", 3);
                switch (iOtherOrder) {
                    case 1:
                        // Ordering follows String.compareTo, which is case-sensitive, so "Beta"
                        // sorts ahead of "alpha".
                        Collections.sort(arrTempAnime, (anime1, anime2) -> anime1.title.compareTo(anime2.title));
                        break;
                    case 2:
                        // Newest stored date first
                        Collections.sort(arrTempAnime, (anime1, anime2) -> {
                            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            Date date1, date2;
                            // Dates are looked up with the title as the preference key; no entry
                            // means the empty string, which fails to parse.
                            String dateS1 = prefs.getString(anime1.title, ""),
                                    dateS2 = prefs.getString(anime2.title, "");
                            try {
                                date1 = formatter.parse(dateS1);
                            } catch (ParseException e) {
                                // A missing or unparsable date counts as the latest possible
                                // time, so those entries sort first.
                                date1 = new Date(Long.MAX_VALUE);
                                e.printStackTrace();
                            }
                            try {
                                date2 = formatter.parse(dateS2);
                            } catch (ParseException e) {
                                date2 = new Date(Long.MAX_VALUE);
                                e.printStackTrace();
                            }
                            // date2.compareTo(date1) sorts descending, so the later of two dates
                            // comes first; two unparsable dates tie at Long.MAX_VALUE.
                            if (date2 != null && date1 != null)
                                return date2.compareTo(date1);
                            else
                                return 0;
                        });
                        break;
                }
            } catch (Throwable ex) {
                // On any error the rows collected so far are still returned, possibly unsorted.
                ex.printStackTrace();
            }

            return arrTempAnime;
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeModel> arrTempAnime) {
            try {
                // A collected fragment makes get() return null; the NullPointerException is caught
                // and printed.
                fragmentRef.get().showData(arrTempAnime);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
}
