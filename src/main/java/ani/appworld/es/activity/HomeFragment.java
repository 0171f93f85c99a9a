/*
 * Shows a paged list of titles scraped from web pages whose URL is built from the global year,
 * type, status and genre filters plus a saved sort order. onCreateView starts the load of page 1.
 * A scroll listener then requests the next page whenever the list hits bottom, no load is running
 * and more pages are known. Each HomeLoadTask fetches one page and parses it with jsoup. It raises
 * iPageCount from the pagination links and drops titles that are excluded or whose URL is already
 * listed. showData appends the new rows, or on failure steps iPage back so the same page is
 * retried on the next scroll.
 */
package ani.appworld.es.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.es.adapter.AnimeAdapter;
import ani.appworld.module.AnimeModel;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import app.support.AdManager;
import app.support.FollowManager;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {

    private RecyclerView animeListView;
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;

    private HomeLoadTask loadDataAsync;
    /**
     * URL of the most recently requested page.
     */
    private String strURL = "";
    /**
     * Largest page number seen in any pagination link; it starts at 1 and only grows.
     */
    private int iPageCount = 1;
    /**
     * One-based number of the page last requested.
     */
    private int iPage = 1;

    /**
     * True from the start of a request until showData finishes, which keeps the scroll listener
     * from requesting twice.
     */
    private boolean loadingMore;

    /**
     * Falls back to AppUtils' current activity when getActivity returns null.
     */
    private Activity mActivity;

    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeModel>> {

        private WeakReference<HomeFragment> fragmentRef;
        /**
         * Copy of the rows already shown, taken on the main thread, so the background check for
         * repeated URLs does not read arrAnime.
         */
        private List<AnimeModel> shownAnime;

        private HomeLoadTask(HomeFragment pFragment) {
            fragmentRef = new WeakReference<>(pFragment);
        }

        @Override
        protected void onPreExecute() {
            // Set again here on the main thread, since not every request comes from the scroll
            // listener.
            fragmentRef.get().loadingMore = true;
            shownAnime = new ArrayList<>(fragmentRef.get().arrAnime);
        }

        @Override
        protected List<AnimeModel> doInBackground(String... params) {
            List<AnimeModel> list = new ArrayList<>();

            AppUtils.getInstance().loadInfo(MyApplication.getContext(), "AnimeSpanishInfo");
            // Favorite titles, used below to set isFavorite by exact title match.
            List<String> arrFavUpdates = AppUtils.getInstance().getPrefs().getList("FAVORITES");

            try {
                String strPage = params[0];
                Element element = new HtmlSource(strPage).fetchDocumentRaw();

                if (element.getElementsByClass("ListAnimes").size() == 0) {
                    // When the first fetch has no element with class "ListAnimes", the page is
                    // fetched again the other way.
                    element = new HtmlSource(strPage).fetchDocumentFromPage();
                }

                Element elementSection = element.getElementsByClass("pagination").first();
                // Numeric link texts raise iPageCount: links "1", "2", "3" and "Next" move a count
                // of 1 to 3, and "Next" is ignored. This field is written from the background
                // thread.
                if (elementSection != null) {
                    Elements pages = elementSection.getElementsByTag("a");
                    for (Element page : pages) {
                        String strNum = page.text();
                        if (StringUtil.isNumeric(strNum)) {
                            int nPage = Integer.parseInt(strNum);
                            if (fragmentRef.get().iPageCount < nPage) {
                                fragmentRef.get().iPageCount = nPage;
                            }
                        }
                    }
                }

                Element elementAnimes = element.getElementsByClass("ListAnimes").first();
                // If "ListAnimes" is still missing, first() is null and this call throws; the
                // catch below then returns null.
                Elements elementAnime = elementAnimes.children();
                for (Element elementLi : elementAnime) {
                    Elements elements = elementLi.getElementsByTag("a");
                    if (elements.first() == null) {
                        continue;
                    }
                    Elements elementTitle = elements.first().getElementsByClass("Title");
                    Elements elementImg = elementLi.getElementsByTag("img");
                    // Each entry needs a link holding a "Title" element and an image; entries
                    // lacking one are skipped.
                    if (elementTitle.first() == null || elementImg.first() == null) {
                        continue;
                    }

                    String strName = elementTitle.first().text().trim();
                    String strURL = elements.first().attr("href").trim();
                    // Link and image paths are resolved against FollowManager.BASE_URL.
                    strURL = AppUtils.resolveUrl(FollowManager.BASE_URL, strURL);

                    String strImgURL = elementImg.first().attr("src").trim();
                    strImgURL = AppUtils.resolveUrl(FollowManager.BASE_URL, strImgURL);

                    AnimeModel anime = new AnimeModel();

                    anime.title = strName;
                    if (AppUtils.isExcluded(AppUtils.excludedTitles, strName))
                    {
                        // hidden titles are skipped
                        continue;
                    }
                    else
                    {
                        anime.url = strURL;
                        anime.coverUrl = strImgURL;
                        anime.isFavorite = arrFavUpdates.contains(strName);

                        // A title is added only if its URL is not already shown and not earlier on
                        // this page; if page 2 repeats a URL from page 1, it is dropped.
                        boolean bIsExists = false;
                        for (AnimeModel model2 : shownAnime) {
                            if (model2.url.contentEquals(anime.url)) {
                                bIsExists = true;
                                break;
                            }
                        }
                        if (!bIsExists) {
                            // check list
                            for (AnimeModel model2 : list) {
                                if (model2.url.contentEquals(anime.url)) {
                                    bIsExists = true;
                                    break;
                                }
                            }
                            if (!bIsExists) {
                                list.add(anime);
                            }
                        }
                    }
                }

            } catch (Throwable pThrowable) {
                pThrowable.printStackTrace();
                // A null result tells showData the page failed, unlike an empty list, which means
                // no new titles.
                return null;
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<AnimeModel> list) {
            try {
                fragmentRef.get().showData(list);
            } catch (Throwable pThrowable) {
                pThrowable.printStackTrace();
            }
        }
    }

    private void showData(List<AnimeModel> list) {

        if (list == null) {
            // The page could not be loaded; it is requested again on the next scroll to the bottom.
            iPage--;
            loadingMore = false;
            return;
        }

        if (!list.isEmpty()) {
            arrAnime.addAll(list);
        }

        // Loading stops at the last known page or when a page brings 8 or fewer new titles. For
        // example, on page 1 of 5 with 6 new titles, isLoading becomes false.
        if (iPage >= this.iPageCount) {
            animeAdapter.isLoading = false;
        } else if (list.size() <= 8) {
            animeAdapter.isLoading = false;
        }

        if (iPage == 1) {
            // Setting the adapter again for page 1 discards the RecyclerView's recycled views and
            // rebinds every row.
            animeListView.setAdapter(animeAdapter);
        }

        animeAdapter.notifyDataSetChanged();
        loadingMore = false;
    }

    public HomeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only when no year, type, status or genre filter is set.
        if ((AppUtils.yearFilter.isEmpty()) && (AppUtils.typeFilter.isEmpty()) && (AppUtils.statusFilter.isEmpty()) && (AppUtils.genreFilter.isEmpty())) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        final ThreadPoolExecutor executorService = AppUtils.backgroundExecutor;
        BlockingQueue<Runnable> queue = executorService.getQueue();
        // Removes jobs still waiting on the shared backgroundExecutor; running jobs and
        // taskExecutor are unaffected.
        queue.clear();

        iPage=1;
        iPageCount=1;

        // Paging restarts at page 1, and loadingMore blocks the scroll listener until the first
        // page arrives.
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null) {
            mActivity = AppUtils.getInstance().getCurrentActivity();
        }

        animeListView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        arrAnime = new ArrayList<>();

        ToolTipRelativeLayout layout = (ToolTipRelativeLayout) rootView.findViewById(R.id.parent_view);

        animeAdapter = new AnimeAdapter(mActivity, arrAnime, -1, layout);

        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only when the list can no longer scroll down, no load is running and iPageCount
                // exceeds iPage; with iPage 1 and iPageCount 4, page 2 is requested.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!HomeFragment.this.loadingMore) {
                        if (HomeFragment.this.iPageCount > HomeFragment.this.iPage) {
                            HomeFragment.this.loadingMore = true;
                            HomeFragment.this.iPage++;

                            final SharedPreferences animeSpanishInfo = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);

                            // ANIME_SORT indexes FollowManager.SORT_ORDERS, with 0 when unset.
                            int nSortIndex = animeSpanishInfo.getInt("ANIME_SORT", 0);
                            String strSort = FollowManager.SORT_ORDERS[nSortIndex];
                            // An English locale keeps the formatted URL independent of the device
                            // locale.
                            HomeFragment.this.strURL = String.format(new Locale("en"), FollowManager.LIST_URL_FORMAT, AppUtils.joinFilter(AppUtils.genreFilter), AppUtils.typeFilter, AppUtils.statusFilter, AppUtils.yearFilter, strSort, HomeFragment.this.iPage);

                            // The field strURL, just assigned, is the page requested.
                            loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{strURL});
                        }
                    }
                }
            }
        });

        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        final SharedPreferences animeSpanishInfo = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);

        int nSortIndex = animeSpanishInfo.getInt("ANIME_SORT", 0);
        String strSort = FollowManager.SORT_ORDERS[nSortIndex];
        strURL = String.format(new Locale("en"), FollowManager.LIST_URL_FORMAT, AppUtils.joinFilter(AppUtils.genreFilter), AppUtils.typeFilter, AppUtils.statusFilter, AppUtils.yearFilter, strSort, iPage);

        // Requests page 1; later pages come only from the scroll listener.
        loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{strURL});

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
        {
            // Cancels the newest page request only.
            HomeLoadTask localTask = this.loadDataAsync;
            if (localTask != null)
                localTask.cancel(true);
        }
    }

    /**
     * An AsyncTask runs once, so each request gets a new task, kept in loadDataAsync for onDetach.
     */
    private HomeLoadTask loadData() {
        this.loadDataAsync = new HomeLoadTask(this);
        return this.loadDataAsync;
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
