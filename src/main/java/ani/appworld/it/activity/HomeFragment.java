/*
 * Loads a paged, filtered anime list from a web page into a RecyclerView that grows as the user
 * scrolls. onCreateView builds a URL from the drawer filters, the saved sort and a zero-based page
 * index, then starts a HomeLoadTask. The task downloads and parses the page with jsoup, marks
 * favorites and drops duplicates. It also raises iPageCount from the page's total. showData
 * appends the rows on the main thread. Scrolling to the bottom increments iPage and loads the next
 * page while more pages remain. loadingMore keeps a second request from starting until the current
 * one finishes or is rolled back.
 */
package ani.appworld.it.activity;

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
import ani.appworld.it.adapter.AnimeAdapter;
import ani.appworld.module.AnimeModel;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.support.AdManager;
import app.support.NotificationScheduler3;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {
    /**
     * Falls back to the current activity from AppUtils when getActivity() is null.
     */
    private Activity mActivity;
    private RecyclerView animeListView;
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    /**
     * Raised from each page's "total" element but never lowered; the scroll listener stops
     * requesting once iPage reaches it.
     */
    private int iPageCount = 1;
    /**
     * One-based, while the URL takes iPage - 1, so page 1 requests index 0.
     */
    private int iPage = 1;
    private String strURL = "";
    /**
     * Set before any request and cleared in showData or in the failure rollback; the scroll
     * listener requests nothing while it is true.
     */
    private boolean loadingMore;
    private HomeLoadTask loadDataAsync;

    /**
     * Appends rather than replaces. The adapter's loading state ends on the last page or on any
     * page with 8 or fewer items: iPage 2 of 5 returning 6 items ends it.
     */
    private void showData(List<AnimeModel> result) {
        if (!result.isEmpty()) {
            arrAnime.addAll(result);
        }

        if (iPage >= iPageCount || result.size() <= 8) {
            animeAdapter.isLoading = false;
        }

        // The first page re-sets the adapter on the list.
        if (iPage == 1) {
            animeListView.setAdapter(animeAdapter);
        }

        animeAdapter.notifyDataSetChanged();
        loadingMore = false;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // Section 1 is reported only when no genre, type, status or search filter is active.
        if (AppUtils.genreFilter.isEmpty() && AppUtils.typeFilter.isEmpty() && AppUtils.statusFilter.isEmpty() && AppUtils.searchQuery.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        AppUtils.backgroundExecutor.getQueue().clear();
        // Counters reset on each view creation because the fragment object, with its fields, can
        // outlive its view.
        iPage = 1;
        iPageCount = 1;

        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null) {
            mActivity = AppUtils.getInstance().getCurrentActivity();
        }
        animeListView = root.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        ToolTipRelativeLayout rootLayout = root.findViewById(R.id.parent_view);
        animeAdapter = new AnimeAdapter(mActivity, arrAnime, -1, rootLayout);
        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Fires only when the list cannot scroll further down, no load is running and more
                // pages exist.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;

                    // Incremented before the URL is built: after page 1, iPage becomes 2 and index
                    // 1 is requested.
                    iPage++;

                    SharedPreferences pref = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
                    // ANIME_SORT defaults to 0 and indexes SORT_PARAMS directly; a stored value
                    // outside the array throws.
                    int sortIndex = pref.getInt("ANIME_SORT", 0);
                    final String sort = NotificationScheduler3.SORT_PARAMS[sortIndex];
                    String genre = filterArgument();
                    // Later pages use the same status default as page 1.
                    String status = AppUtils.isNullOrEmpty(AppUtils.statusFilter) ? "0&status=1&status=3" : AppUtils.statusFilter;
                    // The English locale keeps the formatted page index in ASCII digits.
                    strURL = String.format(new Locale("en"), NotificationScheduler3.filterUrl, genre, status, sort, iPage - 1);
                    loadData().executeOnExecutor(AppUtils.taskExecutor, strURL);
                }
            }
        });
        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // The initial request for page 1 uses the same parameters as the scroll listener.
        SharedPreferences pref = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
        int sortIndex = pref.getInt("ANIME_SORT", 0);
        final String sort = NotificationScheduler3.SORT_PARAMS[sortIndex];
        String genre = filterArgument();
        String status = AppUtils.isNullOrEmpty(AppUtils.statusFilter) ? "0&status=1&status=3" : AppUtils.statusFilter;
        strURL = String.format(new Locale("en"), NotificationScheduler3.filterUrl, genre, status, sort, iPage - 1);
        loadData().executeOnExecutor(AppUtils.taskExecutor, strURL);

        return root;
    }

    /** The filter URL's genre slot, followed by the type and the searched text, so every drawer filter reaches the page. */
    private static String filterArgument() {
        return AppUtils.genreFilter + "&type=" + AppUtils.typeFilter + "&keyword=" + AppUtils.encode(AppUtils.searchQuery);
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
        // Cancels the newest task; a cancelled AsyncTask skips onPostExecute.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    /**
     * A new task on each call, since an AsyncTask runs only once; kept for onDetach.
     */
    private HomeLoadTask loadData() {
        loadDataAsync = new HomeLoadTask(this);
        return loadDataAsync;
    }

    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeModel>> {
        private WeakReference<HomeFragment> fragmentRef;

        private HomeLoadTask(HomeFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the download, so the scroll listener sees a load in
            // progress.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<AnimeModel> doInBackground(String... strings) {
            List<AnimeModel> arrAnime = new ArrayList<>();
            AppUtils.getInstance().loadSettings(MyApplication.getContext(), "AnimeItalianInfo");
            // Favorites are matched to parsed items by exact title.
            List<String> listFav = AppUtils.getInstance().getDefaultStore().getStringList("FAVORITES");
            // Separates a failed download, which returns null, from a later parse error, which
            // returns the items parsed so far.
            boolean fetched = false;
            try {

                String urlHtml = strings[0];

                Element doc = new HtmlSource(urlHtml).fetchDocumentRaw();
                fetched = true;
                Element eTotalPage = doc.getElementsByClass("total").first();
                // Missing "total" text counts as "1". Only numeric text can raise the count: with
                // iPageCount 3, a total of 5 gives 5, while 2 keeps 3.
                String strTotalPage = AppUtils.getTextOrDefault(eTotalPage, "1");

                if (StringUtil.isNumeric(strTotalPage)) {
                    final int iValue = Integer.parseInt(strTotalPage);
                    if (fragmentRef.get().iPageCount < iValue) {
                        fragmentRef.get().iPageCount = iValue;
                    }
                }

                // A page without "film-list" throws here. That is caught below after fetched is
                // set, so an empty list is returned.
                Element eAnimeList = doc.getElementsByClass("film-list").first();
                Elements uAnimeList = eAnimeList.getElementsByClass("item");

                for (Element uAnime : uAnimeList) {
                    // Each item has its own try block, so one malformed entry is skipped without
                    // losing the rest.
                    try {
                        Element eTitle = uAnime.getElementsByClass("name").first();
                        Element eUrl = uAnime.getElementsByTag("a").first();
                        Element eImg = uAnime.getElementsByTag("img").first();

                        final String title = AppUtils.getTextOrDefault(eTitle, "");
                        final String url = AppUtils.getAttribute(eUrl, "href");
                        final String uUrl = AppUtils.resolveUrl(NotificationScheduler3.siteHost, url);

                        final String imgUrl = AppUtils.getAttribute(eImg, "src");
                        final String uImgUrl = AppUtils.resolveUrl(NotificationScheduler3.imageHost, imgUrl);

                        AnimeModel model = new AnimeModel();
                        model.title = title;
                        model.url = uUrl;
                        model.coverUrl = uImgUrl;

                        model.isFavorite = listFav.contains(title);

                        // skip entries already shown or already in this page
                        boolean isExist = false;
                        // Duplicates are found by URL, first among rows already shown, then within
                        // this batch. The fragment's list is read from the worker thread.
                        for (AnimeModel uItem : fragmentRef.get().arrAnime) {
                            if (uItem.url.contentEquals(model.url)) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            for (AnimeModel uItem : arrAnime) {
                                if (uItem.url.contentEquals(model.url)) {
                                    isExist = true;
                                    break;
                                }
                            }
                            if (!isExist)
                                arrAnime.add(model);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // A download failure returns null, which onPostExecute treats as a page to retry.
                if (!fetched) {
                    return null;
                }
            }

            return arrAnime;
        }

        protected void onPostExecute(List<AnimeModel> aN) {
            try {
                if (aN == null) {
                    // The page could not be fetched, so the counter goes back and the next
                    // scroll to the bottom asks for the same page again.
                    if (fragmentRef.get().iPage > 1) {
                        fragmentRef.get().iPage--;
                        fragmentRef.get().loadingMore = false;
                        return;
                    }
                    // When page 1 fails, an empty list still goes through showData, which ends the
                    // adapter's loading state.
                    aN = new ArrayList<>();
                }
                fragmentRef.get().showData(aN);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public HomeFragment() {
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onResume() {
        // Loading starts in onCreateView, so resuming does not request data.
        super.onResume();
    }
}
