/*
 * Lists anime from one of several site pages and loads more pages as the user reaches the bottom.
 * onCreateView picks the starting URL from AppUtils.listUrl, genreFilter or searchQuery, prepares
 * the list and runs SearchFragmentTask for page 1. The task appends the page path for later pages,
 * parses the HTML into AnimeModel cards, updates iPageCount from the pager and leaves out excluded
 * titles and URLs already present. showData appends the cards and adjusts the page counters, while
 * loadingMore keeps the scroll listener from starting a load while one is running. The task is
 * cancelled when the view or fragment goes away.
 */
package ani.appworld.th.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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
import ani.appworld.th.adapter.AnimeAdapter;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.support.AdManager;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchFragment extends Fragment {

    /**
     * Activity given to the adapter; falls back to AppUtils' current activity when getActivity
     * returns null.
     */
    private Activity mActivity;

    private RecyclerView animeListView;
    /**
     * All cards shown so far; the task reads it to skip URLs already listed.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    private SearchFragmentTask loadDataAsync;


    /**
     * Highest page number seen in the pager; more pages are loaded only while it exceeds iPage.
     */
    private int iPageCount;
    private int iPage;
    /**
     * Base URL used as is for page 1; later pages add "/page/N" in the task.
     */
    private String strURL;
    private boolean loadingMore;

    /**
     * Defaults only; onCreateView resets the paging state each time the view is built.
     */
    public SearchFragment() {
        iPageCount = 1;
        iPage = 1;
        strURL = "";
    }

    public static SearchFragment newInstance() {
        return (new SearchFragment());
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    private static class SearchFragmentTask extends
            AsyncTask<String, Void, ArrayList<AnimeModel>> {

        /**
         * Weak reference so a running task does not retain the fragment; if it has been collected,
         * the task's access throws and the error is logged.
         */
        private WeakReference<SearchFragment> fragmentRef;

        private SearchFragmentTask(SearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<AnimeModel> doInBackground(String... strings) {

            ArrayList<AnimeModel> returnList = new ArrayList<>();

            // loadInfo is called with the application context before the FAVORITES list is read
            // from storage.
            AppUtils
                    .getInstance()
                    .loadInfo(MyApplication.getContext(),
                    "AnimeThaiInfo");

            List<String> f_anime = AppUtils.getInstance().getStorage().getList("FAVORITES");

            try {

                String url = strings[0];
                if (fragmentRef.get().iPage >= 2) {
                    url += "/page/" + fragmentRef.get().iPage;
                }

                Element doc;

                // Search results are fetched with fetchDocumentFromPage, every other list with
                // fetchDocumentDefault.
                if(!AppUtils.isNullOrEmpty(AppUtils.searchQuery)) {
                    doc = new HtmlSource(url).fetchDocumentFromPage();
                }else{
                    doc = new HtmlSource(url).fetchDocumentDefault();
                }
                // HtmlSource gives an empty page when the fetch failed.
                if (doc.select("body > *").isEmpty()) {
                    return null;
                }

                Element elementDivPaging = doc.getElementsByClass(
                        "pagination").first();

                // Link texts that are not numeric are skipped, and iPageCount only grows; links 1,
                // 2 and 5 raise it to 5.
                if (elementDivPaging != null) {

                    Element elementA;
                    Elements elementsA = elementDivPaging.getElementsByTag("a");

                    String pageText;
                    int pageNumber;

                    Iterator<Element> iteratorA = elementsA.iterator();

                    while (iteratorA.hasNext()) {
                        
                        elementA = iteratorA.next();
                        
                        pageText = elementA.text();

                        if (StringUtil.isNumeric(pageText)) {
                            
                            pageNumber = Integer.parseInt(pageText);

                            if (fragmentRef.get().iPageCount < pageNumber) {
                                fragmentRef.get().iPageCount = pageNumber;
                            }
                        }
                    }
                }

                // Each element with class col-xs-6 is one anime card; a card without a link or an
                // image is skipped.
                Elements elementDivCol6 = doc.getElementsByClass("col-xs-6");

                Elements elementsCol6 = elementDivCol6;
                
                for (Element elementCol6 : elementsCol6) {

                    // The first link and first image of the card give the title, page URL and
                    // cover.
                    Element elementA = elementCol6.getElementsByTag("a").first();
                    Element elementImg = elementCol6.getElementsByTag("img")
                            .first();

                    if (elementA == null || elementImg == null) {
                        continue;
                    }

                    // Trims the link text and cuts it at the fixed Thai marker, dropping the
                    // marker and everything after it, then trims again.
                    String title = elementA.text().trim().replaceAll("ตอนที่.*",
                            "").trim();
                    // Both href and src are passed with the site root to AppUtils.resolveUrl.
                    String link = AppUtils.resolveUrl(
                            "https://ok-anime.com", elementA.attr("href")
                                    .trim());
                    String imageURL = AppUtils.resolveUrl(
                            "https://ok-anime.com", elementImg.attr("src")
                                    .trim());

                    AnimeModel animeModel = new AnimeModel();

                    animeModel.title = title;

                    // Excluded titles are skipped before the URL and cover are set.
                    if (AppUtils.isExcluded(
                            AppUtils.excludedTitles, title)) {
                        continue;
                    } else {
                        animeModel.url = link;
                        animeModel.coverUrl = imageURL;


                        // Favorite state comes from matching the title against the stored
                        // FAVORITES list.
                        animeModel.isFavorite = f_anime.contains(title);

                        // Skip entries already shown or already collected on this page
                        boolean isExistURL = false;
                        for (AnimeModel animeModel2 : fragmentRef.get().arrAnime) {
                            if (animeModel2.url.contentEquals(animeModel.url)) {
                                isExistURL = true;
                                break;
                            }
                        }

                        if (!isExistURL) {

                            boolean isDupURL = false;

                            for (AnimeModel animeModel2 : returnList) {
                                if (animeModel2.url.contentEquals(animeModel.url)) {
                                    isDupURL = true;
                                    break;
                                }
                            }

                            if (!isDupURL) {
                                returnList.add(animeModel);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Any failure while fetching or parsing discards the whole page, including cards
                // already collected, and reports null.
                return null;
            }

            return (returnList);
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeModel> result) {
            try {
                // Runs on the main thread; if the fragment is gone, the null reference throws and
                // the error is only logged.
                fragmentRef.get().showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a page result to the shared paging state and always clears loadingMore so scrolling
     * can request the next page.
     */
    private void showData(ArrayList<AnimeModel> result) {

        if (result == null) {
            // A failed page steps iPage back so the next bottom scroll retries it, but never below
            // 1; after a failed first load with iPageCount still 1, scrolling requests nothing
            // more.
            if (iPage > 1) {
                iPage--;
            }
        } else if (result.isEmpty()) {

            // An empty page ends paging by setting iPageCount to iPage; the toast appears only
            // when nothing has been shown at all.
            iPageCount = iPage;

            if ((getContext() != null)
                    && (arrAnime.size() == 0)) {
                Toast.makeText(getContext(), "No anime found!",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            arrAnime.addAll(result);
        }

        // The adapter's isLoading flag is cleared once the last known page is loaded, for example
        // after page 5 when iPageCount is 5.
        if (iPage >= iPageCount) {
            animeAdapter.isLoading = false;
        }

        animeAdapter.notifyDataSetChanged();

        loadingMore = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_anime_list, container,
                false);

        iPage = 1;
        iPageCount = 1;
        // Set before the first load so scroll events during it are ignored.
        loadingMore = true;

        mActivity = getActivity();

        if (mActivity == null) {
            mActivity = AppUtils.getInstance().getCurrentActivity();
        }

        animeListView = (RecyclerView) view.findViewById(R.id.animeList);

        arrAnime = new ArrayList<AnimeModel>();

        ToolTipRelativeLayout toolTipRelativeLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);

        animeAdapter = new AnimeAdapter(mActivity, arrAnime, -1, toolTipRelativeLayout);

        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false when the bottom of the list is reached.
                if (!recyclerView.canScrollVertically(1)) {

                    if ((!loadingMore)
                            && (iPageCount > iPage)) {

                        loadingMore = true;

                        iPage++;

                        // Runs on AppUtils.taskExecutor with only the base URL; the page number
                        // travels through iPage.
                        loadData().executeOnExecutor(
                                AppUtils.taskExecutor, strURL);
                    }
                }
            }
        });

        animeListView.setAdapter(animeAdapter);

        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));

        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        strURL = "https://ok-anime.com";

        // Later checks override earlier ones: a search query wins over a genre, which wins over
        // listUrl, which wins over the site root.
        if (!AppUtils.isNullOrEmpty(AppUtils.listUrl)) {
            strURL = AppUtils.listUrl;
        }

        if (!AppUtils.isNullOrEmpty(AppUtils.genreFilter)) {
            strURL = "https://ok-anime.com/genre/" + AppUtils.genreFilter;
        }
        
        if(!AppUtils.isNullOrEmpty(AppUtils.searchQuery)){
            // The query is URL-encoded into the search path.
            strURL = String.format("https://ok-anime.com/searchquery/%s/", AppUtils.urlEncode(AppUtils.searchQuery));
        }

        loadData().executeOnExecutor(
                AppUtils.taskExecutor, strURL);

        return view;
    }
    
    @Override
    public void onDestroy() {
        // The adapter is released here as well as in onDestroyView.
        AdManager.release(animeListView.getAdapter());
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        // A cancelled task does not call onPostExecute, so no late result reaches a view that has
        // been torn down.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        AdManager.release(animeListView.getAdapter());
        super.onDestroyView();
    }
    
    @Override
    public void onDetach() {

        super.onDetach();

        // Cancelled on detach as well; cancelling a task that has already finished or been
        // cancelled has no effect.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    private SearchFragmentTask loadData() {
        // Each load needs a new task because an AsyncTask can run only once; the field keeps the
        // latest one for cancelling.
        return loadDataAsync = new SearchFragmentTask(this);
    }
}
