/*
 * Shows search results as a scrolling list that grows one page at a time. onCreateView resets
 * paging, builds the adapter, writes a filter cookie from the shared AppUtils filters and starts a
 * LoadDataTask for page 1. A scroll listener repeats the URL and cookie steps for the next page
 * once the list reaches the bottom. LoadDataTask fetches and parses the page off the main thread,
 * raises iPageCount from the pagination links and returns new entries that are not already shown.
 * onPostExecute passes the batch to showData, which appends it and clears loadingMore. A new page
 * is only requested while loadingMore is false and iPage is below iPageCount.
 */
package ani.appworld.de.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.MyWebView;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.de.adapter.AnimeAdapter;
import ani.appworld.module.AnimeModel;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.support.AdManager;
import app.support.NotificationScheduler2;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;

public class HomeFragment extends Fragment {
    private Activity mActivity;
    /**
     * Backing list the adapter shows; each loaded batch is appended, and LoadDataTask copies it
     * for its duplicate check.
     */
    private ArrayList<AnimeModel> arrAnime;
    private LoadDataTask loadDataAsync;
    private RecyclerView animeListView;
    private AnimeAdapter animeAdapter;
    /**
     * True from the start of a request until showData handles its result; the scroll listener uses
     * it to allow one open request at a time.
     */
    private boolean loadingMore;

    private String strURL = "";
    /**
     * Highest page number found in the pagination links so far; it starts at 1, so no further page
     * is requested until a loaded page reports a larger number.
     */
    private int iPageCount = 1;
    /**
     * Page currently requested, counting from 1.
     */
    private int iPage = 1;

    public HomeFragment() {
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Runs on the main thread from onPostExecute with the parsed batch, or null when the load
     * failed.
     */
    private void showData(List<AnimeModel> addArrAnime) {
        if (addArrAnime == null) {
            // The page could not be loaded; it is requested again on the next scroll to the bottom.
            iPage--;
            loadingMore = false;
            return;
        }
        // An empty list counts as a successful load: nothing is appended, but iPage stays advanced
        // and loadingMore is still cleared below.
        if (!addArrAnime.isEmpty())
            arrAnime.addAll(addArrAnime);
        // Clears the adapter's isLoading flag on the last page or when the batch has 8 or fewer
        // entries. For example, page 3 of 3 clears it, and so does page 2 of 5 that yields only 6
        // new entries.
        if (!(iPage < iPageCount) || !(addArrAnime.size() > 8))
            animeAdapter.isLoading = false;
        if (iPage == 1)
            animeListView.setAdapter(animeAdapter);
        animeAdapter.notifyDataSetChanged();
        loadingMore = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only when no filter and no search query is set; the cast requires
        // the host activity to be a Main.
        if (AppUtils.otherFilter.isEmpty() && AppUtils.genreFilter.isEmpty() && AppUtils.statusFilter.isEmpty() && AppUtils.searchQuery.isEmpty())
            ((Main) activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home, container, false);

        // clearing old tasks
        AppUtils.threadPool.getQueue().clear();
        iPage = 1;
        iPageCount = 1;
        // Set before the first load so the scroll listener cannot request page 2 while page 1 is
        // still in flight.
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null) {
            // Falls back to the activity AppUtils tracks when the fragment has none yet; the
            // preference reads below need a non-null activity.
            mActivity = AppUtils.getInstance().getCurrentActivity();
        }

        animeListView = view.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        ToolTipRelativeLayout mToolTipFrameLayout = view.findViewById(R.id.parent_view);

        // on below line initializing our adapter class.
        animeAdapter = new AnimeAdapter(mActivity, arrAnime, -1, mToolTipFrameLayout);

        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // check if view cannot scroll more vertically in the downward
                // direction. if that is the case then change loading more
                // to true and increase page count.
                if (!recyclerView.canScrollVertically(1) && !loadingMore
                        && iPageCount > iPage) {
                    // Set before the request so repeated scroll-state events at the bottom do not
                    // start a second one; if the load fails, showData undoes the iPage increment.
                    loadingMore = true;
                    iPage++;
                    SharedPreferences prefsAnime = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
                    int savedSort = prefsAnime.getInt("ANIME_SORT", 0);
                    // The saved sort index selects an entry of sortValues, and the default 0 picks
                    // the first entry.
                    String encodedSort = NotificationScheduler2.sortValues[savedSort];
                    // The English locale keeps the %d page number in ASCII digits whatever the
                    // device locale is; page 2 fills "page/2" into the path.
                    strURL = String.format(new Locale("en"),
                            "https://www.anime-loads.org/search/page/%d?q=%s&type=anime&sort=%s",
                            iPage, AppUtils.urlEncode(AppUtils.searchQuery), encodedSort);
                    // Cookie fragment holding safe_search=1 and a JSON filter, with the genre
                    // filter inside the subsidiary_genre braces, the status filter as the status
                    // string and German subtitles fixed to 1.
                    String animeLoadsFilter = String.format(new Locale("en"), "; safe_search=1; filter={\"main_genre\":{},\"subsidiary_genre\":{%s},\"tags\":{},\"hentai_tags\":{},\"alpha\":{},\"year\":{},\"language\":{},\"subtitles\":{\"de\":1},\"status\":\"%s\",\"subsidiary_genre_contains\":1,\"tags_contains\":1,\"hentai_tags_contains\":1}", AppUtils.genreFilter, AppUtils.statusFilter);
                    // With no stored cookie for the site the fragment is stored as it is.
                    // Otherwise the old filter and safe_search parts are cut and the new fragment
                    // appended, so repeated loads do not pile them up. For example, "a=b;
                    // safe_search=1; filter={...}" becomes "a=b" and then "a=b; safe_search=1;
                    // filter={new}".
                    if (AppUtils.isNullOrEmpty(AppUtils.cookieMap.get("https://www.anime-loads.org"))) {
                        AppUtils.cookieMap.put("https://www.anime-loads.org", animeLoadsFilter);
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setCookie("https://www.anime-loads.org", animeLoadsFilter);
                        cookieManager.flush();
                        CookieSyncManager.getInstance().sync();
                    } else {
                        String oldFilterAL = AppUtils.cookieMap.get("https://www.anime-loads.org");
                        // strip the old filter and safe_search parts before appending the new ones
                        String animeLoadsFilterParts = oldFilterAL.replaceAll("; filter=[^;]*", "");
                        String animeLoadsSafeSearchParts = animeLoadsFilterParts.replaceAll("; safe_search=[01]", "");
                        String animeLoadsNewFiler = animeLoadsSafeSearchParts + animeLoadsFilter;
                        // cookieMap keeps the text the next load strips from, and the same text is
                        // written to the WebView cookie store and flushed before the request
                        // starts.
                        AppUtils.cookieMap.put("https://www.anime-loads.org", animeLoadsNewFiler);
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setCookie("https://www.anime-loads.org", animeLoadsNewFiler);
                        cookieManager.flush();
                        CookieSyncManager.getInstance().sync();
                    }


                    // loadData stores the new task in loadDataAsync, so onDetach cancels the most
                    // recent request.
                    loadData().executeOnExecutor(AppUtils.taskExecutor, strURL);
                }
            }
        });

        // on blow line we are
        // setting our adapter.
        animeListView.setAdapter(animeAdapter);

        // Setting the Layout Manager
        animeListView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        // custom divider
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        //SharedPreferences
        SharedPreferences prefsAnime = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
        int savedSort = prefsAnime.getInt("ANIME_SORT", 0);
        String encodedSort = NotificationScheduler2.sortValues[savedSort];
        strURL = String.format(new Locale("en"),
                "https://www.anime-loads.org/search/page/%d?q=%s&type=anime&sort=%s",
                iPage, AppUtils.urlEncode(AppUtils.searchQuery), encodedSort);
        String animeLoadsFilter = String.format(new Locale("en"), "; safe_search=1; filter={\"main_genre\":{},\"subsidiary_genre\":{%s},\"tags\":{},\"hentai_tags\":{},\"alpha\":{},\"year\":{},\"language\":{},\"subtitles\":{\"de\":1},\"status\":\"%s\",\"subsidiary_genre_contains\":1,\"tags_contains\":1,\"hentai_tags_contains\":1}", AppUtils.genreFilter, AppUtils.statusFilter);
        if (AppUtils.isNullOrEmpty(AppUtils.cookieMap.get("https://www.anime-loads.org"))) {
            AppUtils.cookieMap.put("https://www.anime-loads.org", animeLoadsFilter);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie("https://www.anime-loads.org", animeLoadsFilter);
            cookieManager.flush();
            CookieSyncManager.getInstance().sync();
        } else {
            String oldFilterAL = AppUtils.cookieMap.get("https://www.anime-loads.org");
            // strip the old filter and safe_search parts before appending the new ones
            String animeLoadsFilterParts = oldFilterAL.replaceAll("; filter=[^;]*", "");
            String animeLoadsSafeSearchParts = animeLoadsFilterParts.replaceAll("; safe_search=[01]", "");
            String animeLoadsNewFiler = animeLoadsSafeSearchParts + animeLoadsFilter;
            AppUtils.cookieMap.put("https://www.anime-loads.org", animeLoadsNewFiler);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie("https://www.anime-loads.org", animeLoadsNewFiler);
            cookieManager.flush();
            CookieSyncManager.getInstance().sync();
        }
        // The first page is requested here, and later pages only come from the scroll listener.
        loadData().executeOnExecutor(AppUtils.taskExecutor, strURL);

        return view;
    }

    @Override
    public void onDetach() {
        // Cancel the running task
        super.onDetach();
        if (loadDataAsync != null) {
            // cancel(true) may interrupt the background work, and a cancelled AsyncTask does not
            // call onPostExecute, so showData is not reached for it.
            loadDataAsync.cancel(true);
        }
    }

    // create a new load task
    private LoadDataTask loadData() {
        loadDataAsync = new LoadDataTask(this);
        return loadDataAsync;
    }

    @Override
    public void onDestroyView() {
        // Passes whatever adapter the list holds at this point to AdManager.
        AdManager.release(animeListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AdManager.release(animeListView.getAdapter());
        super.onDestroy();
    }

    // Async Task class to load data
    private static class LoadDataTask extends AsyncTask<String, Void, List<AnimeModel>> {
        private WeakReference<HomeFragment> fragmentRef;
        /**
         * Copy taken on the main thread in onPreExecute, so the background duplicate check reads a
         * snapshot instead of the live list the main thread appends to.
         */
        private List<AnimeModel> shownAnime;

        private LoadDataTask(HomeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            fragmentRef.get().loadingMore = true;
            shownAnime = new ArrayList<>(fragmentRef.get().arrAnime);
        }

        @Override
        protected List<AnimeModel> doInBackground(String... strings) {
            final List<AnimeModel> arrAddAnime = new ArrayList<>();

            AppUtils.getInstance().loadInfo(MyApplication.getContext(), "AnimeGermanInfo");
            // Favorite titles are read from the store loaded just above and used to set isFavorite
            // on each entry.
            List<String> favArr = AppUtils.getInstance().getReadStore().getList("FAVORITES");

            try {
                String url = strings[0];
                final HtmlSource source = new HtmlSource(url, MyWebView.getSharedWebView());
                final Element document = source.parseDocumentFrom("panel-body");

                Element pagination = null;
                // Every numeric link text can raise iPageCount, and non-numeric links such as
                // arrows are skipped. Links "1 2 3 12 »" give 12. The count never goes down, and
                // it is written from the background thread.
                if ((pagination = document.getElementsByClass("pagination").first()) != null) {
                    for (final Element link : pagination.getElementsByTag("a")) {
                        if (StringUtil.isNumeric(link.text())) {
                            int iTmp = Integer.parseInt(link.text());
                            if (fragmentRef.get().iPageCount < iTmp) {
                                fragmentRef.get().iPageCount = iTmp;
                            }
                        }
                    }
                }

                // If the page has no element with id list, the loop below throws, and the page is
                // reported as not loaded.
                Element listElem = document.getElementById("list");

                for (Element header : listElem.getElementsByClass("panel-body")) {
                    Element titleElement = header.getElementsByClass("title-list").first();
                    // Entries without a title link or an image are skipped quietly and do not fail
                    // the page.
                    if (titleElement == null || titleElement.getElementsByTag("a").first() == null || header.getElementsByTag("img").first() == null)
                        continue;
                    Element urltitleElement = titleElement.getElementsByTag("a").first();
                    Element imgElement = header.getElementsByTag("img").first();
                    Element statusElement = header.getElementsByClass("list-status").first();
                    // Each entry needs at least three gold labels. If there are fewer, get throws,
                    // the outer catch ends the parse, and the page counts as not loaded.
                    Element audioElement = header.getElementsByClass("label label-gold").get(0);
                    Element qualityElement = header.getElementsByClass("label label-gold").get(1);
                    Element subElement = header.getElementsByClass("label label-gold").get(2);
                    // first and last return null when nothing matches, so a missing list-status,
                    // mt10 or label-group element makes the text calls below throw, and the whole
                    // page fails.
                    Element genreElement = header.getElementsByClass("mt10").first();
                    Element lastupdateElement = header.getElementsByClass("label-group").last();

                    String sTitle = urltitleElement.text().trim();
                    String sUrl = AppUtils.resolveUrl("https://www.anime-loads.org", urltitleElement.attr("href").trim());
                    String sImg = AppUtils.resolveUrl("https://www.anime-loads.org", imgElement.attr("src").trim());
                    String sStatus = statusElement.text().trim();
                    String sAudio = audioElement.text().trim();
                    String sQuality = qualityElement.text().trim();
                    String sSub = subElement.text().trim();
                    String sGenre = genreElement.text().trim();
                    String sLUp = lastupdateElement.text().trim();


                    // add anime objects in array list
                    AnimeModel animeModel = new AnimeModel();
                    animeModel.title = sTitle;

                    // The title is set before this check, and excluded titles are dropped only
                    // after all fields have been parsed.
                    if (AppUtils.isExcluded(AppUtils.excludedTitles, sTitle)) continue;

                    animeModel.url = sUrl;
                    animeModel.coverUrl = sImg;
                    animeModel.status = sStatus;
                    // The three gold labels go, in page order, to sub, dub and hd.
                    animeModel.sub = sAudio;
                    animeModel.dub = sQuality;
                    animeModel.hd = sSub;
                    animeModel.genres = sGenre;
                    animeModel.updatedOn = sLUp;
                    // A favorite is an exact title match against the stored list.
                    animeModel.isFavorite = favArr.contains(sTitle);

                    // Duplicates are found by URL text, first against the entries already shown
                    // and then against this batch. A repeated URL on the same page is therefore
                    // kept only once, at its first occurrence.
                    boolean blDup = false;
                    for (AnimeModel animeModel1 : shownAnime) {
                        if (animeModel1.url.contentEquals(animeModel.url)) {
                            blDup = true;
                            break;
                        }
                    }

                    if (!blDup) {
                        //check duplicate
                        for (AnimeModel animeModel2 : arrAddAnime) {
                            if (animeModel2.url.contentEquals(animeModel.url)) {
                                blDup = true;
                                break;
                            }
                        }
                        if (!blDup) {
                            arrAddAnime.add(animeModel);
                        }
                    }

                }
            } catch (Throwable e) {
                // Any failure, including a fragment already gone, turns into a null result, which
                // makes showData roll back iPage.
                e.printStackTrace();
                return null;
            }
            return arrAddAnime;
        }

        @Override
        protected void onPostExecute(List<AnimeModel> addArrAnime) {
            try {
                // The catch also covers a fragment that was collected while the load ran, because
                // get() then returns null.
                fragmentRef.get().showData(addArrAnime);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
