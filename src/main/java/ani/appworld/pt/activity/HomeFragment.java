/*
 * Fetches listing pages from the source site, parses them with jsoup into AnimeModel rows and
 * appends them to a list that loads more as it is scrolled. onCreateView picks the first URL from
 * the home, search or genre format according to AppUtils.searchQuery and AppUtils.genreFilter. The
 * scroll listener builds the next page's URL once the list is scrolled to its bottom. HomeLoadTask
 * fetches and parses off the main thread, raises iPageCount from the pagination links and skips
 * excluded or already listed titles; onPostExecute passes rows to showData or, on failure, rolls
 * iPage back. loadingMore is true while a load is pending, which stops the scroll listener from
 * starting another.
 */
package ani.appworld.pt.activity;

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
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.pt.adapter.AnimeAdapter;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.support.AdManager;
import app.support.SourceFinder;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class HomeFragment extends Fragment {
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    /**
     * Highest page number seen in pagination links; starting at 1 means no further page is
     * requested until a fetched page reports more.
     */
    private int iPageCount = 1;
    /**
     * Page last requested; the scroll listener raises it before a load and onPostExecute lowers it
     * again when that load fails.
     */
    private int iPage = 1;
    private RecyclerView animeListView;
    private HomeLoadTask loadDataAsync;
    /**
     * True from the start of a load until showData or the failure path clears it.
     */
    private boolean loadingMore;
    /**
     * Falls back to AppUtils' current activity when getActivity returns null.
     */
    private Activity mActivity;
    private String strURL = "";

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Rows are appended and never cleared, so each page adds to those already shown.
     */
    private void showData(List<AnimeModel> arrTemp) {
        if (!arrTemp.isEmpty()) {
            arrAnime.addAll(arrTemp);
        }

        // isLoading turns off at the last known page or when a page yields 8 rows or fewer; e.g.
        // page 2 of 5 with 9 new rows keeps it on, and with 8 rows turns it off.
        if (iPage >= iPageCount || arrTemp.size() <= 8)
            animeAdapter.isLoading = false;

        if (iPage == 1)
            animeListView.setAdapter(animeAdapter);

        animeAdapter.notifyDataSetChanged();

        // Cleared last so the next scroll to the bottom may start a load.
        loadingMore = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only when no list, genre, sort filter or search query is set; the
        // cast needs a Main host.
        if (AppUtils.listFilter.isEmpty() && AppUtils.genreFilter.isEmpty() && AppUtils.sortFilter.isEmpty() && AppUtils.searchQuery.isEmpty())
            ((Main) activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        // Drops jobs queued in the shared pool that have not started yet; running jobs continue.
        AppUtils.threadPool.getQueue().clear();

        // Paging state is reset for each new view, and loadingMore starts true so scrolling cannot
        // load until the first page has arrived.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null)
            mActivity = AppUtils.getInstance().getCurrentActivity();

        animeListView = (RecyclerView) v.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        ToolTipRelativeLayout tipRelativeLayout = (ToolTipRelativeLayout) v.findViewById(R.id.parent_view);
        animeAdapter = new AnimeAdapter(mActivity, arrAnime, -1, tipRelativeLayout);

        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int scrollState) {
                // canScrollVertically(1) is true while content remains below, so a load starts
                // only at the bottom.
                if (recyclerView.canScrollVertically(1)) {
                    return;
                }
                if (loadingMore) {
                    return;
                }

                // No page beyond iPageCount is requested; e.g. with 3 pages known and iPage at 3
                // the listener returns.
                if ((iPageCount == iPage) || (iPageCount <= iPage)) {
                    return;
                }

                // loadingMore is set at once, so later scroll events return before the task runs.
                loadingMore = true;
                iPage++;
                // Change url to load next page
                strURL = String.format(new Locale("en"), SourceFinder.homePageFormat, iPage);

                // A search query wins over a genre, which wins over the home format; the search
                // format receives only the query and no page number.
                if (!AppUtils.isNullOrEmpty(AppUtils.searchQuery))
                    strURL = String.format(new Locale("en"), SourceFinder.searchPageFormat, AppUtils.searchQuery);
                else if (!AppUtils.isNullOrEmpty(AppUtils.genreFilter))
                    strURL = String.format(new Locale("en"), SourceFinder.categoryPageFormat, AppUtils.genreFilter, iPage);

                loadData().executeOnExecutor(AppUtils.taskExecutor, strURL);
            }
        });
        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        ShadowVerticalSpaceItemDecorator shadowVerticalSpaceItemDecorator = new ShadowVerticalSpaceItemDecorator(getContext(), 0);
        animeListView.addItemDecoration(shadowVerticalSpaceItemDecorator);
        VerticalSpaceItemDecorator verticalSpaceItemDecorator = new VerticalSpaceItemDecorator(2);
        animeListView.addItemDecoration(verticalSpaceItemDecorator);

        // Same URL choice as the scroll listener, here for page 1.
        strURL = String.format(new Locale("en"), SourceFinder.homePageFormat, iPage);

        if (!AppUtils.isNullOrEmpty(AppUtils.searchQuery))
            strURL = String.format(new Locale("en"), SourceFinder.searchPageFormat, AppUtils.searchQuery);
        else if (!AppUtils.isNullOrEmpty(AppUtils.genreFilter))
            strURL = String.format(new Locale("en"), SourceFinder.categoryPageFormat, AppUtils.genreFilter, iPage);
        loadData().executeOnExecutor(AppUtils.taskExecutor, strURL);

        return v;
    }

    @Override
    public void onDestroy() {
        // onDestroyView already released this same adapter, since animeListView still refers to
        // the old view.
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
        // A cancelled task skips onPostExecute, so the fragment is not touched after detaching.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    /**
     * Each load gets a new task because an AsyncTask instance runs only once; the field keeps the
     * latest one for onDetach.
     */
    private HomeLoadTask loadData() {
        loadDataAsync = new HomeLoadTask(this);
        return loadDataAsync;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Static, with a WeakReference to the fragment, so a pending download does not keep the
     * fragment alive.
     */
    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeModel>> {
        private WeakReference<HomeFragment> fragmentRef;
        private HomeLoadTask(HomeFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<AnimeModel> doInBackground(String... strings) {
            List<AnimeModel> arrTempAnime = new ArrayList<>();
            // Loads the "AnimeBrasilInfo" preferences before "FAVORITES" is read, and each row's
            // isFavorite is set from that list.
            AppUtils.getInstance().loadSharedPreferences(MyApplication.getContext(), "AnimeBrasilInfo");
            ArrayList<String> arrFavorites = AppUtils.getInstance().getStorage().getStringList( "FAVORITES");

            try {
                String strURL = strings[0];
                Element mDoc = new HtmlSource(strURL).fetchDocumentRaw();

                //region Set total page count
                Element divPagination = mDoc.getElementsByClass("pagination").first();
                // Every link whose text is numeric is a candidate; iPageCount only rises, e.g.
                // links "1", "2", "3" and "Next" raise a count of 1 to 3.
                if (divPagination != null) {
                    Iterator<Element> pageLinks = divPagination.getElementsByTag("a").iterator();

                    while (pageLinks.hasNext()) {
                        Element aPagination = pageLinks.next();

                        String found = aPagination.text();
                        if (StringUtil.isNumeric(found)) {
                            int pageCount = Integer.parseInt(found);
                            if (fragmentRef.get().iPageCount < pageCount)
                                fragmentRef.get().iPageCount = pageCount;
                        }
                    }
                }
                //endregion

                boolean fCheckAnime = AppUtils.isNullOrEmpty(AppUtils.searchQuery) && AppUtils.isNullOrEmpty(AppUtils.genreFilter);

                //region Get Updates
                for (Element divUpdate : mDoc.getElementsByClass(fCheckAnime ? "col-sm-6 col-md-4 col-lg-4" : "col-lg-3 col-md-4 col-sm-6 col-xs-12")) {
                    // fCheckAnime is true only on the plain home page, which uses another
                    // container class and field layout than search and genre pages.
                    Node aUpdate = divUpdate.getElementsByTag("a").first();
                    Node imgUpdate = divUpdate.getElementsByTag("img").first();

                    String animeName, animeURL, updateStatus = null, animeImageURL;
                    if (fCheckAnime) {
                        //region Get Anime Info
                        updateStatus = aUpdate.attr("href").trim();
                        // Keeps the text after the last slash and cuts from "-ep-" onward, e.g.
                        // ".../show-name-ep-12" gives "show-name", which is joined under baseUrl
                        // plus "/anime/" to form the row's url.
                        updateStatus = updateStatus.replaceAll(".*/", "")
                                .replaceAll("-ep-.*", "");
                        animeName = AppUtils.joinUrl(SourceFinder.baseUrl + "/anime/", updateStatus);

                        String titleFull = imgUpdate.attr("title").trim();
                        // Cuts the image title from " ep " onward, e.g. "Show Name ep 12" becomes
                        // "Show Name"; that is the row title checked against the exclusion and
                        // favorites lists.
                        animeURL = titleFull.replaceAll(" ep .*", "");

                        AnimeModel objAnime = new AnimeModel();
                        objAnime.title = animeURL;
                        // Skip anime found in the skip list
                        if (AppUtils.listContains(AppUtils.excludedTitles, animeURL))
                            continue;

                        // The uncut image title is kept as firstEpisodeTitle.
                        objAnime.firstEpisodeTitle = titleFull;
                        objAnime.url = animeName;
                        objAnime.isFavorite = arrFavorites.contains(animeURL);

                        boolean fFound = false;

                        // A title already shown from an earlier page, or already taken from this
                        // page, is not added again; this branch matches by title.
                        for (AnimeModel webAnime : fragmentRef.get().arrAnime) {
                            if (webAnime.title.contentEquals(objAnime.title)) {
                                fFound = true;
                                break;
                            }
                        }

                        if (!fFound)
                            for (AnimeModel webAnime : arrTempAnime) {
                                if (webAnime.title.contentEquals(objAnime.title)) {
                                    fFound = true;
                                    break;
                                }
                            }

                        if (!fFound)
                            arrTempAnime.add(objAnime);

                        //endregion
                    } else {
                        //region Get Anime Info
                        animeName = aUpdate.attr("title").trim();
                        animeName = animeName.replaceAll(" \u2013 Todo.*", "");

                        animeURL = aUpdate.attr("href").trim();
                        // Both the link and the image source are joined with baseUrl.
                        animeURL = AppUtils.joinUrl(SourceFinder.baseUrl, animeURL);

                        animeImageURL = imgUpdate.attr("src").trim();
                        animeImageURL = AppUtils.joinUrl(SourceFinder.baseUrl, animeImageURL);
                        //endregion

                        //region Create new objAnime
                        AnimeModel objAnime = new AnimeModel();
                        objAnime.title = animeName;
                        // Skip anime found in the skip list
                        if (AppUtils.listContains(AppUtils.excludedTitles, animeName))
                            continue;

                        objAnime.url = animeURL;
                        objAnime.coverUrl = animeImageURL;
                        objAnime.isFavorite = arrFavorites.contains(animeName);

                        boolean fFound = false;

                        // Here duplicates are matched by url rather than title, against shown rows
                        // and this page's rows alike.
                        for (AnimeModel webAnime : fragmentRef.get().arrAnime) {
                            if (webAnime.url.contentEquals(objAnime.url)) {
                                fFound = true;
                                break;
                            }
                        }

                        if (!fFound)
                            for (AnimeModel webAnime : arrTempAnime) {
                                if (webAnime.url.contentEquals(objAnime.url)) {
                                    fFound = true;
                                    break;
                                }
                            }

                        if (!fFound)
                            arrTempAnime.add(objAnime);

                        //endregion
                    }
                }
                // endregion
            } catch (Throwable ex) {
                // Any parse or network error drops the page so that it can be requested again.
                ex.printStackTrace();
                // Returning null rather than a partial list lets onPostExecute tell a failure
                // apart from a page with no rows.
                return null;
            }
            return arrTempAnime;
        }

        @Override
        protected void onPostExecute(List<AnimeModel> arrTempAnime) {
            try {
                // When a page after the first fails, iPage steps back and loadingMore clears, so
                // the next scroll to the bottom requests the same page; a failed first page
                // reaches showData as an empty list.
                if (arrTempAnime == null) {
                    HomeFragment fragment = fragmentRef.get();
                    if (fragment.iPage > 1) {
                        fragment.iPage--;
                        fragment.loadingMore = false;
                        return;
                    }
                    arrTempAnime = new ArrayList<>();
                }
                // If the fragment has been collected, the NullPointerException from get() is
                // caught and printed.
                fragmentRef.get().showData(arrTempAnime);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
}
