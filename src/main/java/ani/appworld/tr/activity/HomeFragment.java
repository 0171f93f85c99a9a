/*
 * Shows a paged list of titles scraped from a remote site and loads the next page when the user
 * scrolls to the bottom. onCreateView builds a base URL from the stored sort choice or the genre
 * filter and starts the first HomeLoadTask. Each task appends the current page number and parses
 * the HTML with Jsoup. It raises the known page count and returns new, de-duplicated items to
 * showData. iPage, iPageCount and loadingMore are shared between the scroll listener, the task and
 * showData. loadingMore keeps requests from overlapping.
 */
package ani.appworld.tr.activity;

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
import ani.appworld.module.AnimeModel;
import ani.appworld.tr.adapter.AnimeAdapter;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.TurkAnimeRepository;

import org.jsoup.Jsoup;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {

    private RecyclerView animeListView;
    /**
     * Accumulates all pages shown so far; it is appended to and also read by the task to skip URLs
     * already listed.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    /**
     * The fragment's activity, or the data manager's current activity when getActivity returns
     * null during onCreateView.
     */
    private Activity mActivity;
    /**
     * iPage is the last page requested and iPageCount the highest page total parsed so far; both
     * start at 1 for each new view.
     */
    private int iPageCount = 1, iPage = 1;
    /**
     * Base URL without a page number; each request appends iPage to it.
     */
    private String strURL = "";
    /**
     * True while a page request is in flight, so the scroll listener does not start a second one.
     */
    private boolean loadingMore;
    private HomeLoadTask loadDataAsync;

    public HomeFragment() {
    }

    /**
     * Appends a page's items and ends the adapter's loading state once the last known page is
     * reached or a page brought 8 or fewer items. For example, page 2 of 5 with 20 items keeps
     * loading on, while 6 items turns it off.
     */
    private void showData(List<AnimeModel> arrCur) {
        if (!arrCur.isEmpty()) {
            arrAnime.addAll(arrCur);
        }
        if (iPage >= iPageCount || arrCur.size() <= 8)
            animeAdapter.isLoading = false;

        // On the first page the adapter is set on the RecyclerView again before notifying.
        if (iPage == 1)
            animeListView.setAdapter(animeAdapter);
        animeAdapter.notifyDataSetChanged();
        // Clearing the flag lets the next scroll to the bottom request another page.
        loadingMore = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only when no type, genre, year or status filter is set.
        if (AppUtils.typeFilter.isEmpty() && AppUtils.genreFilter.isEmpty() && AppUtils.yearFilter.isEmpty() && AppUtils.statusFilter.isEmpty())
            ((Main) activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_layout, container, false);
        ThreadPoolExecutor exe = AppUtils.threadPool;
        exe.getQueue().clear();
        iPage = 1;
        iPageCount = 1;
        // Set before the first load, so a scroll event during the initial fetch cannot request
        // page 2.
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null) {
            mActivity = AppUtils.getDataManager().getCurrentActivity();
        }
        animeListView = (RecyclerView) rootView.findViewById(R.id.anime_list_view);
        arrAnime = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
        animeAdapter = new AnimeAdapter(mActivity, arrAnime, -1, toolTipRelativeLayout);
        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false only at the bottom; the page is bumped before
                // the task starts, and a failed load rolls it back.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    if (iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        loadData().executeOnExecutor(AppUtils.executor, strURL);
                    }
                }
            }
        });
        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences prefs = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
        int nSort = prefs.getInt("ANIME_SORT",0);
        // A stored index past the end of recentSlugs falls back to index 0.
        if (nSort>= TurkAnimeRepository.recentSlugs.length) nSort = 0;
        String sort = TurkAnimeRepository.recentSlugs[ nSort];
        strURL = String.format(Locale.getDefault(), TurkAnimeRepository.ajaxUrlTemplate, sort);
        // A genre filter replaces the recent list URL with the genre list URL, using
        // ANIME_GENRES_SORT, default 2, as the index into sortSuffixes.
        if (!AppUtils.isNullOrEmpty(AppUtils.genreFilter)) {
            nSort = prefs.getInt("ANIME_GENRES_SORT",2);
            String genreSort = TurkAnimeRepository.sortSuffixes[ nSort];
            strURL = String.format(Locale.getDefault(), TurkAnimeRepository.animeListUrlTemplate, AppUtils.genreFilter, genreSort);
        }

        loadData().executeOnExecutor(AppUtils.executor, strURL);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The adapter is released through AdManager here and again in onDestroyView.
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
        // Cancels only the newest task; a cancelled AsyncTask skips onPostExecute.
        if (loadDataAsync != null) loadDataAsync.cancel(true);
    }

    /**
     * Builds a new task per request, since an AsyncTask runs once, and keeps it for onDetach.
     */
    private HomeLoadTask loadData() {
        loadDataAsync = new HomeLoadTask(this);
        return loadDataAsync;
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onResume() {
       // Nothing is loaded on resume; loads start in onCreateView and in the scroll listener.
       super.onResume();
    }

    /**
     * Holds the fragment weakly; get() returns null once the fragment has been collected.
     */
    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeModel>> {
        private WeakReference<HomeFragment> fragmentRef;

        private HomeLoadTask(HomeFragment context) {
            super();
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected List<AnimeModel> doInBackground(String... strings) {
            List<AnimeModel> listOfAnimeModel = new ArrayList<>();
            AppUtils.getDataManager().loadInfo(MyApplication.getContext(), "AnimeTurkishInfo");
            // Read once per page, so each new item can be flagged as a favorite by exact title
            // match.
            List<String> favoriteList = AppUtils.getDataManager().getReadStore().readList("FAVORITES");
            String sName, sDesc = "", sURL, sImgURL, sCategory, sRating, sTooltip;
            try {
                TurkAnimeRepository.getInstance().getAnimeList();
                // The page number is appended directly: base URL plus iPage 3 requests base + "3".
                String url = strings[0] + fragmentRef.get().iPage;
                HtmlSource data = new HtmlSource(url, TurkAnimeRepository.primaryHost);
                Document myHtml = Jsoup.parse(data.fetchText());
                // HtmlSource gives an empty page when the fetch failed.
                if (myHtml.body().children().isEmpty()) {
                    // Returning null makes onPostExecute roll back the page instead of showing an
                    // empty page.
                    return null;
                }
                // The page label is split on "/", so a text such as "1 / 12" yields 12. The count
                // only ever grows, and a non-numeric or missing part leaves it unchanged.
                String sPage = AppUtils.textOf(myHtml.getElementsByClass("label-default").first(),"");
                String[] splitSet = sPage.split("/");
                if (splitSet.length>1) {
                    String sPageCount = splitSet[1].trim();
                    if (StringUtil.isNumeric(sPageCount)) {
                        int nPageCount = Integer.parseInt(sPageCount);
                        if (nPageCount > fragmentRef.get().iPageCount)
                            fragmentRef.get().iPageCount = nPageCount;
                    }
                }
                Elements elems = myHtml.getElementsByClass("col-md-6 col-sm-6 col-xs-12");
                for (Element elem : elems) {
                    // Each card is parsed in its own try, so one malformed card is skipped without
                    // losing the rest of the page.
                    try {
                        Element elemTitle = elem.getElementsByTag("a").first();
                        Element elemImg = elem.getElementsByTag("img").first();
                        Element elemDesc = elem.getElementsByClass("media-object").first();
                        Element elemRate = elem.getElementsByClass("rank-s").first();
                        Element elemCategory = elem.getElementsByClass("pull-right").first();
                        Element elemTip = elem.getElementsByClass("ikon-clock").first();

                        sName = elemTitle.text();
                        // Cuts everything from a number followed by ". Bölüm" onward, so "Name 12.
                        // Bölüm Final" becomes "Name".
                        sName = sName.trim().replaceAll("\\d+\\. Bölüm.*", "").trim();
                        sURL = elemTitle.attr("href").trim();
                        sURL = AppUtils.resolveUrl(TurkAnimeRepository.primaryHost, sURL);
                        // data-src is preferred and src is used only when it is empty; the result
                        // is resolved against the site host.
                        sImgURL = AppUtils.attrOf(elemImg, "data-src");
                        if( AppUtils.isNullOrEmpty(sImgURL))
                            sImgURL = AppUtils.attrOf(elemImg, "src");
                        sImgURL = AppUtils.resolveUrl(TurkAnimeRepository.siteHost, sImgURL);
                        sDesc = AppUtils.textOf(elemDesc,"");
                        sRating = AppUtils.textOf(elemRate,"")+"/10";
                        sCategory = AppUtils.textOf(elemCategory,"");
                        sTooltip = AppUtils.attrOf(elemTip,"data-original-title");
                        AnimeModel animeModel = new AnimeModel();
                        animeModel.title = sName;
                        // Links into a "/video/" page are replaced by the title's page URL, found
                        // first in TurkAnimeRepository and then in AnimeRepository. When neither
                        // finds the title, the video URL is kept.
                        if( sURL.contains("/video/")) {
                            AnimeModel foundAnimePage = TurkAnimeRepository.getInstance().findAnimeByTitle(sName);
                            if (foundAnimePage != null)
                                sURL = foundAnimePage.url;
                            else {
                                foundAnimePage = AnimeRepository.find(sName);
                                if( foundAnimePage!= null)
                                    sURL = foundAnimePage.url;
                            }
                        }
                        animeModel.url = sURL;
                        animeModel.coverUrl = sImgURL;
                        animeModel.description = sDesc;
                        animeModel.score = sRating;
                        animeModel.genres = sCategory;
                        animeModel.updatedOn = sTooltip;
                        boolean isFav = favoriteList.contains(sName);
                        animeModel.isFavorite = isFav;
                        boolean isFound = false;
                        // An item is added only if its URL appears neither in the rows already
                        // shown nor earlier in this page's results.
                        for (AnimeModel item : fragmentRef.get().arrAnime) {
                            if (item.url.contentEquals(animeModel.url)) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            for (AnimeModel itemLoaded : listOfAnimeModel) {
                                if (itemLoaded.url.contentEquals(animeModel.url)) {
                                    isFound = true;
                                    break;
                                }
                            }
                            if (!isFound) {
                                listOfAnimeModel.add(animeModel);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                // Any other failure, such as a fetch or parse error or a cleared fragment
                // reference, also returns null so the page is rolled back.
                return null;
            }
            return listOfAnimeModel;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch, marking a request as in flight.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected void onPostExecute(List<AnimeModel> listOfAnimeModel) {
            try {
                if (listOfAnimeModel == null) {
                    // A failed load rolls back the bumped page, so that the next scroll retries it.
                    if (fragmentRef.get().iPage > 1) fragmentRef.get().iPage--;
                    fragmentRef.get().loadingMore = false;
                    return;
                }
                // A cleared fragment reference throws here, and the catch drops the result.
                fragmentRef.get().showData(listOfAnimeModel);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

    }
}
