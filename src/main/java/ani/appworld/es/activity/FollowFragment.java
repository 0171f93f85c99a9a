/*
 * Lists the titles saved under "FOLLOW" in a RecyclerView, optionally keeping only updated titles
 * and ordering them by a saved sort preference. An empty screen is loaded on resume, and the
 * update-only menu toggle and the delete action reload it. Each load runs as a FollowLoadTask on
 * AppUtils.taskExecutor, which reads, filters and sorts the titles in the background. It then
 * calls showData on the main thread to refill arrAnime, the same list object the adapter was
 * constructed with. The fragment is held weakly by the task, and onDetach cancels the last task
 * started.
 */
package ani.appworld.es.activity;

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
import ani.appworld.es.adapter.AnimeAdapter;
import ani.appworld.module.AnimeModel;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import app.support.AnimeRepository;
import app.support.AdManager;

public class FollowFragment extends Fragment {

    private RecyclerView animeListView;
    /**
     * Shared with animeAdapter; only cleared and refilled after onCreateView, so the adapter keeps
     * seeing the current rows.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    /**
     * Set by loadData each time a load starts, so onDetach cancels only the newest task.
     */
    private FollowLoadTask loadDataAsync;
    /**
     * When true, only titles for which AnimeRepository.hasUpdate returns true are loaded; flipped
     * from the menu.
     */
    private boolean isShowUpdateOnly = false;

    public FollowFragment() {
    }

    /**
     * Static nested class so a running load holds the fragment only through a WeakReference.
     */
    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {

        private WeakReference<FollowFragment> fragmentRef;

        private FollowLoadTask(FollowFragment pFragment) {
            fragmentRef = new WeakReference<>(pFragment);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... params) {
            ArrayList<AnimeModel> result = new ArrayList<>();

            try {
                // Loaded through getPrefs(); the delete action writes the same "FOLLOW" key
                // through getStorage(getActivity()).
                ArrayList<String> arrUpdateFav = AppUtils.getInstance().getPrefs().getList("FOLLOW");
                for (String str : arrUpdateFav) {
                    // Titles longer than 100 characters are dropped; the rest become models with
                    // only a title.
                    if (str.length() > 100) continue;
                    AnimeModel anime = new AnimeModel();
                    anime.title = str;

                    // The fragment's filter flag is read for each title from the background
                    // thread.
                    if (fragmentRef.get().isShowUpdateOnly) {
                        boolean bIsUpdated = AnimeRepository.hasUpdate(str);
                        if (!bIsUpdated) {
                            // hide listed item if it was not updated.
                            continue;
                        }
                    }

                    result.add(anime);
                }

                final SharedPreferences pref15 = MyApplication.getContext().getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
                // OTHER_SORT value 1 orders by title and 2 by stored date; any other value,
                // including the default 3, leaves the stored order.
                final int nOtherSortProperty = pref15.getInt("OTHER_SORT", 3);

                switch (nOtherSortProperty) {

                    case 1:
                        Collections.sort(result, (lhs, rhs) -> compareByTitle(lhs, rhs));
                        break;

                    case 2:
                        Collections.sort(result, (lhs, rhs) -> compareByDate(pref15, lhs, rhs));
                        break;
                }

            } catch (Throwable pThrowable) {
                // On any failure the partly built list is returned, so the screen shows what was
                // collected.
                pThrowable.printStackTrace();
            }

            return result;
        }

        private static int compareByTitle(AnimeModel lhs, AnimeModel rhs) {
            // Case-sensitive comparison, so uppercase initials sort before lowercase ones: "Zeta"
            // before "alpha".
            return lhs.title.compareTo(rhs.title);
        }

        /**
         * Orders newest first by the "dd/MM/yyyy HH:mm" date Detail stores under "DATE-<title>".
         */
        private static int compareByDate(SharedPreferences pref, AnimeModel lhs, AnimeModel rhs) {
            // Created per comparison with the default locale and time zone.
            final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

            String strLhsDate = pref.getString("DATE-" + lhs.title, "");
            String strRhsDate = pref.getString("DATE-" + rhs.title, "");
            Date now = new Date();

            Date lhsDate;
            try {
                // A missing or unparsable date falls back to now, which sorts it ahead of titles
                // with past dates.
                lhsDate = sdf.parse(strLhsDate);
            } catch (ParseException e) {
                lhsDate = now;
                e.printStackTrace();
            }

            Date rhsDate;
            try {
                rhsDate = sdf.parse(strRhsDate);
            } catch (ParseException e) {
                rhsDate = now;
                e.printStackTrace();
            }

            if ((rhsDate != null) && (lhsDate != null)) {
                // Reversed to sort newest first: with lhs "01/01/2024 10:00" and rhs "02/01/2024
                // 10:00", rhsDate.compareTo(lhsDate) is positive, so rhs is placed first.
                return rhsDate.compareTo(lhsDate);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeModel> result) {
            try {
                fragmentRef.get().showData(result);
            } catch (Throwable pThrowable) {
                pThrowable.printStackTrace();
            }
        }
    }

    /**
     * Fills the existing list object so the adapter built over it sees the rows; isLoading is
     * cleared before the redraw.
     */
    private void showData(ArrayList<AnimeModel> pList) {
        arrAnime.clear();

        arrAnime.addAll(pList);

        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    public static FollowFragment newInstance() {
        FollowFragment fragment = new FollowFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Requires the host activity to be a Main and reports section number 3 to it.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        // Needed for this fragment's menu callbacks to be called.
        this.setHasOptionsMenu(true);

        final ThreadPoolExecutor executorService = AppUtils.backgroundExecutor;
        BlockingQueue<Runnable> queue = executorService.getQueue();
        // Removes jobs still queued on the shared backgroundExecutor; running jobs continue, and
        // loads here use taskExecutor.
        queue.clear();

        animeListView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        arrAnime = new ArrayList<>();

        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode = false;
        // Follow mode is set before attaching the adapter so the first bind uses it.
        animeAdapter.followMode = true;

        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));



        return rootView;
    }

    @Override
    public void onDestroy() {
        // Called from both onDestroyView and onDestroy, each time with the RecyclerView's current
        // adapter.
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
        {
            // cancel(true) may interrupt the newest task's background thread; older tasks are not
            // referenced.
            FollowLoadTask localTask = this.loadDataAsync;
            if (localTask != null)
                localTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int nId = item.getItemId();
        if (nId == R.id.show_update_only) {
            // Each press flips the filter, sets the icon alpha to 255 when on or 100 when off, and
            // reloads from an empty list.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        if (nId == R.id.edit_menu) {
            animeAdapter.editMode = true;
        }
        if (nId == R.id.done_menu) {
            animeAdapter.editMode = false;
        }
        if (nId == R.id.delete_menu) {
            // Each title in editList loses one stored occurrence, the list is written back, the
            // data is flagged changed and the screen reloads.
            ArrayList<String> list= AppUtils.getInstance().getStorage(getActivity()).getList("FOLLOW");
            for(String s:animeAdapter.editList){
                list.remove(s);
            }
            AppUtils.getInstance().getStorage(getActivity()).putList("FOLLOW",list);
            AppUtils.getInstance().setDataChanged(getContext(),true);
            animeAdapter.editMode = false;
            animeAdapter.followMode = true;
            loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{});
        }
        // Runs after every menu item so edit-mode changes redraw at once.
        animeAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The icon alpha follows the filter flag each time the menu is prepared.
        MenuItem uoItem = menu.findItem(R.id.show_update_only);
        if (uoItem != null) {
            uoItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when empty, so a filled list is kept across resumes while an empty follow
        // list reloads every time.
        if(arrAnime.size()==0){
            loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{ });
        }
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private void showUpdateOnly() {
        arrAnime.clear();
        // Old rows are cleared at once; loadData then replaces loadDataAsync with the filtered
        // load.
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();

        loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{ });

    }

    /**
     * New task per call because an AsyncTask instance runs only once.
     */
    private FollowLoadTask loadData() {
        this.loadDataAsync = new FollowLoadTask(this);
        return this.loadDataAsync;
    }
}
