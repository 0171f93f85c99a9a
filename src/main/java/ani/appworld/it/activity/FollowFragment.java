/*
 * Shows the titles stored under the "FOLLOW" string list as a RecyclerView. The titles can be
 * filtered to those with a new episode, and an edit mode removes the selected ones. Opening the
 * view stops AnimeUpdateService if it is running and drops queued background work. It then builds
 * an empty list bound to an adapter in follow mode. onResume starts a FollowLoadTask when the list
 * is empty; the task filters and sorts on a worker thread and passes its result to showData.
 * loadDataAsync tracks the newest task so onDetach can cancel it.
 */
package ani.appworld.it.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import ani.appworld.it.common.AnimeUpdateService;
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

public class FollowFragment extends Fragment {
    private RecyclerView animeListView;
    /**
     * Shared with AnimeAdapter since onCreateView; every update mutates this instance rather than
     * replacing it.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    /**
     * Toggled from the menu; the worker thread reads it while building the list.
     */
    private boolean isShowUpdateOnly = false;
    private FollowLoadTask loadDataAsync;

    /**
     * Runs on the main thread via onPostExecute: swaps in the new rows, clears the adapter's
     * loading flag and redraws.
     */
    private void showData(ArrayList<AnimeModel> anime) {
        arrAnime.clear();
        arrAnime.addAll(anime);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the current rows and adapter data first, so the screen is empty until the reload
     * finishes.
     */
    private void showUpdateOnly() {
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();

        loadData().executeOnExecutor(AppUtils.taskExecutor);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // Reports section 3 to the host; the host activity must be a Main.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_follow, container, false);
        setHasOptionsMenu(true);

        // Stops the update service through the current activity before this list loads, and only
        // when AppUtils reports it running.
        if (AppUtils.getInstance().isServiceRunning(AnimeUpdateService.class))
            AppUtils.getInstance().getCurrentActivity().stopService(new Intent(getContext(), AnimeUpdateService.class));

        // Drops background jobs that were queued but have not started yet.
        AppUtils.backgroundExecutor.getQueue().clear();

        animeListView = root.findViewById(R.id.recyclerView);

        arrAnime = new ArrayList<>();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
        animeAdapter.editMode = false;
        animeAdapter.followMode = true;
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
        // Cancelling with interruption means onPostExecute is skipped, so no rows are written
        // after detach.
        if (loadDataAsync != null) loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Toggles the new-episode filter, updates the icon alpha and reloads with the new setting.
        if (id == R.id.action_show_update_episode_id) {
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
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

        // Deletes every title in the adapter's editList from the stored "FOLLOW" list. Each remove
        // call drops only the first equal entry, so a duplicated title leaves one copy behind.
        if (id == R.id.action_delete_favorite_id) {
            ArrayList<String> arrayList = AppUtils.getInstance().getStore(getActivity()).getStringList("FOLLOW");
            for (String s : animeAdapter.editList) {
                arrayList.remove(s);
            }
            AppUtils.getInstance().getStore(getActivity()).putStringList("FOLLOW", arrayList);
            AppUtils.getInstance().setListChanged(getContext(), true);
            animeAdapter.editMode = false;
            animeAdapter.followMode = true;
            // Reloads so the list reflects the saved deletion, with edit mode already switched
            // off.
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        // Executed for each menu id, so edit-mode changes show immediately.
        animeAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem updateMenuItem = menu.findItem(R.id.action_show_update_episode_id);
        if (updateMenuItem != null) {
            // The icon alpha follows the filter state each time the menu is prepared.
            updateMenuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Skips loading when rows already exist; the menu actions start their own reloads.
        if (arrAnime.size() == 0) {
            loadData().executeOnExecutor(AppUtils.taskExecutor);
        }

        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Always creates a fresh task, since an AsyncTask cannot be executed twice, and remembers it
     * for onDetach.
     */
    private FollowLoadTask loadData() {
        loadDataAsync = new FollowLoadTask(this);
        return loadDataAsync;
    }

    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<AnimeModel>> {
        /**
         * Weak, so the task does not hold the fragment after it is gone.
         */
        private WeakReference<FollowFragment> fragmentRef;

        private FollowLoadTask(FollowFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... strings) {
            ArrayList<AnimeModel> arrAnime = new ArrayList<>();

            try {
                AnimeModel model;

                List<String> list = AppUtils.getInstance().getDefaultStore().getStringList("FOLLOW");
                for (String title : list) {
                    // Any title over 100 characters is left out.
                    if (title.length() > 100) continue;
                    model = new AnimeModel();
                    model.title = title;
                    // When the filter is on, titles without a new episode according to
                    // AnimeRepository are skipped.
                    if (fragmentRef.get().isShowUpdateOnly && !AnimeRepository.hasNewEpisode(title)) continue;
                    arrAnime.add(model);
                }
                SharedPreferences pref = MyApplication.getContext().getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
                // Default 3 matches no case, so the stored order is kept; 1 sorts by title and 2
                // by saved date.
                int iSort = pref.getInt("OTHER_SORT", 3);
                switch (iSort) {
                    case 1:
                        // Case-sensitive ordering: "Zeta" comes before "alpha".
                        Collections.sort(arrAnime, (x, y) -> x.title.compareTo(y.title));
                        break;
                    case 2:
                        // newest saved date first
                        final Date now = new Date();
                        Collections.sort(arrAnime, (x, y) -> {

                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            // Dates are stored in these preferences with the title as key; a
                            // missing key yields "", which fails to parse and becomes now.
                            String strDate1 = pref.getString(x.title, ""), strDate2 = pref.getString(y.title, "");
                            Date xDate, yDate;
                            try {
                                xDate = sdf.parse(strDate1);
                            } catch (ParseException e) {
                                xDate = now;
                                e.printStackTrace();
                            }
                            try {
                                yDate = sdf.parse(strDate2);
                            } catch (ParseException e) {
                                yDate = now;
                                e.printStackTrace();
                            }

                            // Comparing y to x puts the most recent date first.
                            if (yDate != null && xDate != null)
                                return yDate.compareTo(xDate);

                            return 0;
                        });
                        break;
                }
            } catch (Throwable e) {
                // On any failure the titles collected so far are still returned.
                e.printStackTrace();
            }

            return arrAnime;
        }

        protected void onPostExecute(ArrayList<AnimeModel> arrAnime) {
            try {
                // A collected fragment makes get() return null; the resulting exception is caught
                // and printed.
                fragmentRef.get().showData(arrAnime);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public no-argument constructor used when the framework recreates the fragment.
     */
    public FollowFragment() {
    }

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }
}
