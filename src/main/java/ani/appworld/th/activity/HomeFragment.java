/*
 * Builds a paged list of titles by scraping a website's listing pages with HomeLoadTask on a
 * background thread and appending each page through showData. onCreateView picks the start address
 * from AppUtils' search query, genre filter or list URL, falling back to the home page. Scrolling
 * to the bottom fetches the next page while iPage is below iPageCount, which the task raises from
 * the page's pagination links, and loadingMore keeps a second load from starting while one runs.
 * Titles already listed, excluded or too short are dropped, and favorites are flagged.
 */
package ani.appworld.th.activity;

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

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.th.adapter.AnimeAdapter;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.support.AdManager;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {
    private RecyclerView animeListView;
    private AnimeAdapter animeAdapter;

    /**
     * Base listing address; later pages are fetched at strURL + "/page/" + n.
     */
    private String strURL = "";
    /**
     * Highest page number seen in pagination links so far; it only grows.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private boolean loadingMore;
    private Activity mActivity;

    private HomeLoadTask loadDataAsync;
    private ArrayList<AnimeModel> arrAnime;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only when no list URL, genre, category or search query is set.
        if (AppUtils.listUrl.isEmpty() && AppUtils.genreFilter.isEmpty() && AppUtils.selectedCategory.isEmpty() && AppUtils.searchQuery.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        AppUtils.threadPool.getQueue().clear();
        // Paging restarts at page 1 on each view creation, and loadingMore starts true so
        // scrolling cannot load before the first page arrives.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();
        // Falls back to the activity AppUtils reports as current when none is attached yet.
        if (mActivity == null)
            mActivity = AppUtils.getInstance().getCurrentActivity();
        animeListView = view.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        ToolTipRelativeLayout tooltipView = view.findViewById(R.id.parent_view);
        animeAdapter = new AnimeAdapter(mActivity, arrAnime, -1, tooltipView);
        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // At the bottom with no load running, fetches the next known page: with iPage 2
                // and iPageCount 5, iPage becomes 3 and the task reads strURL/page/3.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    if (iPageCount > iPage) {
                        loadingMore = true;
                        iPage += 1;
                        loadData().executeOnExecutor(AppUtils.taskExecutor, strURL);
                    }
                }

            }
        });
        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        strURL = "https://ok-anime.com";
        // Later checks overwrite earlier ones, so a search query wins over a genre, and a genre
        // over a list URL.
        if (!AppUtils.isNullOrEmpty(AppUtils.listUrl)) {
            strURL = AppUtils.listUrl;
        }
        if (!AppUtils.isNullOrEmpty(AppUtils.genreFilter)) {
            strURL = "https://ok-anime.com/genre/" + AppUtils.genreFilter;
        }
        if (!AppUtils.isNullOrEmpty(AppUtils.searchQuery)) {
            // The query is URL-encoded into the path.
            strURL = String.format("https://ok-anime.com/searchquery/%s/", URLEncoder.encode(AppUtils.searchQuery));
        }
        loadData().executeOnExecutor(AppUtils.taskExecutor, strURL);
        return view;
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
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    private HomeLoadTask loadData() {
        loadDataAsync = new HomeLoadTask(this);
        return loadDataAsync;
    }

    private void showData(List<AnimeModel> dataAnime) {
        // Appends rather than replaces, since each call brings one more page.
        if (!dataAnime.isEmpty())
            arrAnime.addAll(dataAnime);
        // isLoading is cleared on the last known page or when a page brings 8 items or fewer, for
        // example page 3 of 3, or page 1 with 6 items.
        if (iPage >= iPageCount || dataAnime.size() <= 8) {
            animeAdapter.isLoading = false;
        }
        if (iPage == 1) {
            animeListView.setAdapter(animeAdapter);
        }
        animeAdapter.notifyDataSetChanged();

        loadingMore = false;
    }

    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeModel>> {
        private WeakReference<HomeFragment> fragmentRef;

        private HomeLoadTask(HomeFragment context) {
            this.fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch, so the scroll guard is closed even for the
            // first load.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<AnimeModel> doInBackground(String... params) {
            List<AnimeModel> animeList = new ArrayList<>();
            // Favorites are read once per load so each scraped title can be flagged.
            AppUtils.getInstance().loadInfo(MyApplication.getContext(), "AnimeThaiInfo");
            List<String> favoriteList = AppUtils.getInstance().getDefaultStore().getStringList("FAVORITES");
            try {
                String strURL = params[0];
                if (fragmentRef.get().iPage > 1) {
                    strURL = params[0] + "/page/" + fragmentRef.get().iPage;
                }
                Element overallContent = new HtmlSource(strURL).fetchDocumentDefault();
                // HtmlSource gives an empty page when the fetch failed.
                if (overallContent.select("body > *").isEmpty()) {
                    return null;
                }


                // iPageCount becomes the largest numeric link text: links 1, 2, 3 and a
                // non-numeric Next give 3; no pagination block leaves it unchanged.
                Element content = overallContent.getElementsByClass("pagination").first();
                if (content != null) {
                    Elements pages = content.getElementsByTag("a");
                    for (Element el : pages) {
                        String text = el.text();
                        if (StringUtil.isNumeric(text)) {
                            int number = Integer.parseInt(text);
                            if (fragmentRef.get().iPageCount < number) {
                                fragmentRef.get().iPageCount = number;
                            }
                        }
                    }
                }
                Elements animes = overallContent.getElementsByClass("col-xs-4");
                String title, url, imgurl;
                for (Element anime : animes) {
                    // A card without a title link is skipped, and the rest of the page is still read.
                    Element titleEl = anime.getElementsByClass("movie-title").first();
                    Element aurl = titleEl == null ? null : titleEl.getElementsByTag("a").first();
                    if (aurl == null) {
                        continue;
                    }
                    Node imgdiv = anime.getElementsByTag("img").first();


                    // Cuts the title at the first match of the fixed pattern, dropping all after
                    // it; titles under 2 characters after trimming are skipped.
                    title = aurl.text().trim().replaceAll("ตอนที่.*", "").trim();
                    if (title.length() < 2) {
                        continue;
                    }
                    url = AppUtils.resolveUrl("https://ok-anime.com", aurl.attr("href").trim());
                    // data-src is preferred, and src is read only when data-src is empty.
                    imgurl = imgdiv.attr("data-src");
                    if (AppUtils.isNullOrEmpty(imgurl)) {
                        imgurl = imgdiv.attr("src");
                    }
                    imgurl = AppUtils.resolveUrl("https://ok-anime.com", imgurl);
                    AnimeModel singleAnime = new AnimeModel();
                    singleAnime.title = title;
                    boolean titleFound = AppUtils.isExcluded(AppUtils.excludedTitles, singleAnime.title);
                    if (!titleFound) {
                        singleAnime.url = url;
                        singleAnime.coverUrl = imgurl;
                        // Favorite status is an exact title match against the stored list.
                        singleAnime.isFavorite = favoriteList.contains(title);
                        boolean alreadyHas = false;

                        // Duplicates are judged by url: first against rows shown from earlier
                        // pages, then against this page's batch, so a title listed twice is added
                        // once.
                        for (AnimeModel a : fragmentRef.get().arrAnime) {
                            alreadyHas = a.url.contentEquals(singleAnime.url);
                            if (alreadyHas)
                                break;
                        }
                        if (!alreadyHas) {
                            for (AnimeModel a : animeList) {
                                alreadyHas = a.url.contentEquals(singleAnime.url);
                                if (alreadyHas)
                                    break;
                            }
                            if (alreadyHas)
                                continue;
                            animeList.add(singleAnime);
                        }
                    }

                }
            } catch (Throwable e) {
                // After a failure the cards collected so far are returned, not null, so the page
                // rollback below does not apply.
                e.printStackTrace();
            }
            return animeList;
        }

        @Override
        protected void onPostExecute(List<AnimeModel> result) {
            try {
                HomeFragment fragment = fragmentRef.get();
                if (result == null) {
                    // A failed load rolls back the bumped page, so that the next scroll retries it.
                    if (fragment.iPage > 1) fragment.iPage--;
                    fragment.loadingMore = false;
                    return;
                }
                // Any non-null result, even an empty one, goes to showData, which also resets
                // loadingMore.
                fragment.showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
