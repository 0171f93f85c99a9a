/*
 * Shows a paged list of anime: the latest updates, or one genre's titles when AppUtils.genreFilter
 * is set. load builds the page URL from that filter and iPage, then starts a LoadHomeTask, and
 * showData appends its result to arrAnime, the list the adapter displays. A scroll listener asks
 * for the next page when the list can scroll no further. loadingMore blocks a second request while
 * one runs, and the adapter's isLoading flag, cleared by an empty page, ends the paging.
 */
package ani.appworld.vi.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.vi.adapter.AnimeAdapter;
import app.support.NotificationScheduler;

/**
 * The site's latest updates (or a drawer genre's titles, AppUtils.genreFilter), page by page: the
 * next page loads when the list is scrolled to its end, until a page comes back empty.
 */
public class HomeFragment extends Fragment {
    /**
     * The same list object is handed to the adapter, so rows added here appear after
     * notifyDataSetChanged.
     */
    private final ArrayList<AnimeModel> arrAnime = new ArrayList<>();
    private AnimeAdapter animeAdapter;
    private LoadHomeTask loadDataAsync;
    private int iPage = 1;
    private boolean loadingMore;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // A genre list is titled by its genre, not as the home section.
        if (AppUtils.genreFilter.isEmpty()) ((Main) activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        RecyclerView animeListView = rootView.findViewById(R.id.recyclerView);
        ToolTipRelativeLayout toolTips = rootView.findViewById(R.id.parent_view);
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, toolTips);
        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) returns false once the bottom is reached. iPage is raised
                // only when a request will follow.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && animeAdapter.isLoading) {
                    iPage++;
                    load();
                }
            }
        });
        iPage = 1;
        load();
        return rootView;
    }

    private void load() {
        loadingMore = true;
        // Locale.ROOT keeps the page number in ASCII digits whatever the device locale. The genre
        // format takes the slug first, then the page.
        String url = AppUtils.genreFilter.isEmpty()
                ? String.format(Locale.ROOT, NotificationScheduler.listUrlFormat, iPage)
                : String.format(Locale.ROOT, NotificationScheduler.genreUrlFormat, AppUtils.genreFilter, iPage);
        loadDataAsync = new LoadHomeTask(this);
        loadDataAsync.executeOnExecutor(AppUtils.taskExecutor, url);
    }

    private void showData(List<AnimeModel> rows) {
        arrAnime.addAll(rows);
        // An empty page is past the last one: no more pages are asked for.
        if (rows.isEmpty()) animeAdapter.isLoading = false;
        // loadingMore is cleared only after the rows are in, so a scroll during the request cannot
        // ask for the same page twice.
        animeAdapter.notifyDataSetChanged();
        loadingMore = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled AsyncTask does not run onPostExecute, so a pending page is never delivered
        // to a detached fragment.
        if (loadDataAsync != null) loadDataAsync.cancel(true);
    }

    private static class LoadHomeTask extends AsyncTask<String, Void, List<AnimeModel>> {
        /**
         * The weak reference lets the fragment be collected while a request runs; onPostExecute
         * then does nothing, and the isAdded check also skips a detached fragment.
         */
        private final WeakReference<HomeFragment> fragmentRef;

        private LoadHomeTask(HomeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<AnimeModel> doInBackground(String... urls) {
            return NotificationScheduler.getInstance().loadList(urls[0]);
        }

        @Override
        protected void onPostExecute(List<AnimeModel> rows) {
            HomeFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) fragment.showData(rows);
        }
    }
}
