/*
 * Shows a paged catalogue read from HTML pages: onCreateView builds the list URL from the filter
 * strings in AppUtils and the "ANIME_SORT" preference, then HomeLoadTask fetches page iPage,
 * parses the anime cards with jsoup and appends the new ones to arrAnime. A scroll listener asks
 * for the next page once the list cannot scroll further down, no load is pending and iPageCount
 * shows more pages. loadingMore is the guard shared by the listener, the task's onPreExecute and
 * showData, while the task reads and updates iPage and iPageCount through its weak reference to
 * the fragment.
 */
package ani.appworld.ru.activity;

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
import ani.appworld.R;
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.ru.adapter.AnimeAdapter;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.support.AdManager;
import app.support.AnimeUrls;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {
    /**
     * Largest page number seen in any pagination block so far; starts at 1 and only grows.
     */
    private int iPageCount = 1;

    /**
     * Page being or last loaded; it is appended to strURL, raised before each next-page load and
     * lowered again when that load fails.
     */
    private int iPage = 1;

    /**
     * List URL without the page number; doInBackground concatenates iPage directly onto its end.
     */
    private String strURL = "";

    /**
     * True while a page load is pending, which stops the scroll listener from starting a second
     * one.
     */
    private boolean loadingMore;

    /**
     * Activity used for the adapter and preferences; falls back to AppUtils' current activity when
     * getActivity returns null.
     */
    private Activity mActivity;

    private HomeLoadTask loadDataAsync;

    private RecyclerView animeListView;

    private AnimeAdapter animeAdapter;

    private ArrayList<AnimeModel> arrAnime;

    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeModel>> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch, so the guard is set even for the first
            // load started from onCreateView.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<AnimeModel> doInBackground(String... params) {
            List<AnimeModel> arrAnimeModel = new ArrayList<>();

            AppUtils.getInstance().loadInfo(MyApplication.getContext(), "AnimeRussianInfo");
            // Stored favorite names, used only to set isFavorite on each parsed card.
            ArrayList <String> arrFavorite = AppUtils.getInstance().getStore().getList("FAVORITES");

            try {
                // The page number is appended as text, so with iPage 3 the URL is strURL followed
                // by "3".
                Element doc = new HtmlSource(params[0] + fragmentRef.get().iPage).parseDocumentFrom("anime-column");

                // Every numeric pagination link can raise iPageCount; for links "1", "2", "5" and
                // a non-numeric arrow, the arrow is skipped and iPageCount becomes 5.
                Element ePagination = doc.getElementsByClass("pagination").first();
                if (ePagination != null) {
                    Elements elementA = ePagination.getElementsByTag("a");
                    for (Element elPage : elementA) {
                        String sPage = elPage.text();
                        if (StringUtil.isNumeric(sPage)) {
                            int iNewPage = Integer.parseInt(sPage);
                            if (fragmentRef.get().iPageCount < iNewPage)
                                fragmentRef.get().iPageCount = iNewPage;
                        }
                    }
                }

                ArrayList <Element> arrElement = doc.getElementsByClass("anime-column");
                for (Element eAnime : arrElement) {
                    String strName, strLink, strCover, strYear, strRating;

                    Element eTilte = eAnime.getElementsByClass("anime-title").first();
                    Node eCover = eAnime.getElementsByTag("img").first();
                    Element eYear = eAnime.getElementsByClass("year-block").first();
                    Element eRating = eAnime.getElementsByClass("main-rating").first();

                    // A card missing its title, image or year block is skipped, and the rest of
                    // the page is still read.
                    if (eTilte == null || eCover == null || eYear == null)
                        continue;
                    strName = eTilte.text().trim();
                    strLink = eTilte.attr("href").trim();
                    // Relative link and cover paths are resolved against AnimeUrls.baseUrl.
                    strLink = AppUtils.resolveUrl(AnimeUrls.baseUrl, strLink);
                    strCover = eCover.attr("src").trim();
                    strCover = AppUtils.resolveUrl(AnimeUrls.baseUrl, strCover);
                    strYear = eYear.text().trim();
                    // A card without a rating shows "0/10"; otherwise a decimal comma becomes a
                    // dot, so "7,8" turns into "7.8/10".
                    strRating = "0/10";
                    if (eRating != null)
                        strRating = eRating.text().trim().replace(",", ".") + "/10";

                    AnimeModel animeModel = new AnimeModel();
                    animeModel.title = strName;
                    // Titles matched by AppUtils.isExcluded are dropped before any other field is
                    // filled in.
                    if (AppUtils.isExcluded(AppUtils.excludedTitles, animeModel.title))
                        continue;
                    animeModel.url = strLink;
                    animeModel.coverUrl = strCover;
                    animeModel.releaseDate = strYear;
                    animeModel.score = strRating;
                    // Exact title match against the stored favorites list.
                    animeModel.isFavorite = arrFavorite.contains(strName);

                    // A card is added only if its URL is absent both from the rows already shown
                    // and from this page's results, so a title repeated across pages or within one
                    // page appears once.
                    boolean bFound = false;

                    for (AnimeModel model : fragmentRef.get().arrAnime) {
                        if (model.url.contentEquals(animeModel.url)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        for (AnimeModel model2 : arrAnimeModel) {
                            if (model2.url.contentEquals(animeModel.url)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (!bFound)
                            arrAnimeModel.add(animeModel);
                    }
                }
            } catch (Throwable e) {
                // Cards parsed before the error are still returned, and onPostExecute uses this
                // flag to step iPage back.
                failed = true;
                e.printStackTrace();
            }
            return arrAnimeModel;
        }

        @Override
        protected void onPostExecute(List<AnimeModel> listAnime) {
            try {
                fragmentRef.get().showData(listAnime);
                // A failed page is requested again on the next scroll to the bottom.
                if (failed && fragmentRef.get().iPage > 1)
                    fragmentRef.get().iPage--;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private WeakReference<HomeFragment> fragmentRef;

        private boolean failed;

        private HomeLoadTask(HomeFragment context) {
            fragmentRef = new WeakReference<>(context);
        }
    }

    /**
     * Appends instead of replacing, since each call carries one more page.
     */
    private void showData(List<AnimeModel> models) {
        if (!models.isEmpty())
            arrAnime.addAll(models);

        // Loading stops when the last known page is reached or a page adds 8 or fewer new cards;
        // for example 8 new cards on page 2 of 5 still turn isLoading off.
        if (iPage >= iPageCount || models.size() <= 8)
            animeAdapter.isLoading = false;

        // The adapter is set again only after the first page.
        if (iPage == 1)
            animeListView.setAdapter(animeAdapter);

        animeAdapter.notifyDataSetChanged();
        // Cleared last so the scroll listener can request the next page.
        loadingMore = false;
    }
    
    public HomeFragment() {
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported to Main only when all four filter strings are empty, so a filtered
        // list does not claim the home section.
        if ((AppUtils.queryFilter.isEmpty() && AppUtils.firstUrlFilter.isEmpty() && AppUtils.secondUrlFilter.isEmpty() && AppUtils.extraFilter.isEmpty()))
            ((Main) activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_home, container, false);

        ThreadPoolExecutor executor = AppUtils.backgroundExecutor;
        executor.getQueue().clear();

        // Paging state is reset on every view creation; loadingMore starts true so the scroll
        // listener cannot fire before the first page arrives.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null)
            mActivity = AppUtils.getInstance().getCurrentActivity();

        animeListView = layout.findViewById(R.id.recyclerView);

        arrAnime = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = layout.findViewById(R.id.parent_view);

        animeAdapter = new AnimeAdapter(mActivity, arrAnime, -1, toolTipRelativeLayout);

        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int scrollState) {
                // canScrollVertically(1) is false at the bottom of the list; this is checked only
                // when the scroll state changes.
                if (!view.canScrollVertically(1) && !loadingMore) {
                    if (iPageCount > iPage) {
                        loadingMore = true;

                        // Raised before the task starts because doInBackground reads iPage to
                        // build the page URL.
                        ++iPage;

                        HomeLoadTask task = loadData();
                        task.executeOnExecutor(AppUtils.taskExecutor, strURL);
                    }
                }
            }
        });

        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences sharedPref = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
        // "ANIME_SORT" defaults to 2 and indexes AnimeUrls.sortParams, so the stored value must be
        // a valid index.
        int iSort = sharedPref.getInt("ANIME_SORT", 2);

        String strSort = AnimeUrls.sortParams[iSort];

        // The English locale keeps the formatting of the filters and sort parameter independent of
        // the device language.
        strURL = String.format(new Locale("en"), AnimeUrls.listUrlFormat, AppUtils.firstUrlFilter, AppUtils.secondUrlFilter, strSort);
        HomeLoadTask task = loadData();
        task.executeOnExecutor(AppUtils.taskExecutor, strURL);

        return layout;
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
        // Cancels only the most recent task; loadData replaces the reference on every load.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    /**
     * Creates and records the task without starting it; callers pass strURL when they execute it.
     */
    private HomeLoadTask loadData() {
        loadDataAsync = new HomeLoadTask(this);

        return loadDataAsync;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
