/*
 * Shows a paged list of titles scraped from the site's listing pages. onCreateView builds the
 * page-1 URL, or the genre listing URL when AppUtils.genreFilter is set, and starts LoadHomeTask.
 * Scrolling to the bottom requests the next page while iPageCount is ahead of iPage. The task
 * reads the highest page number from the pagination links and collects title, link and cover from
 * each node. It drops invalid, excluded and duplicate titles and marks favorites. onPostExecute
 * raises iPageCount and appends through showData, or on failure steps iPage back; loadingMore
 * keeps loads from overlapping.
 */
package ani.appworld.id.activity;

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
import ani.appworld.MyWebView;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.id.adapter.AnimeAdapter;
import ani.appworld.module.AnimeModel;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.support.AdManager;
import app.support.AnimeIndoSource;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {
    private ArrayList<AnimeModel> arrAnime;
    private LoadHomeTask loadDataAsync;
    private AnimeAdapter animeAdapter;
    private RecyclerView animeListView;
    /**
     * True while a page is being fetched. The scroll listener starts no new load while it is set.
     */
    private boolean loadingMore;

    /**
     * Highest page believed available. Starting at 1, a page-1 result with items and no pagination
     * makes it 2, so scrolling asks for page 2. An empty page leaves it unchanged and loading
     * stops.
     */
    private int iPageCount = 1;
    /**
     * The page most recently requested.
     */
    private int iPage = 1;

    private String strURL = "";
    private Activity mActivity;

    private void showData(List<AnimeModel> arrNewAnime) {
        // Non-empty pages are appended, and iPageCount is bumped by one on top of any value taken
        // from pagination.
        if (!arrNewAnime.isEmpty()) {
            arrAnime.addAll(arrNewAnime);
            iPageCount++;
        }

        // Clears the adapter's loading flag once the last known page is reached or a page returns
        // nothing.
        if (iPage >= iPageCount || arrNewAnime.size() == 0) {
            animeAdapter.isLoading = false;
        }
        // Page 1 sets the adapter again on the list.
        if (iPage == 1) {
            animeListView.setAdapter(animeAdapter);
        }

        animeAdapter.notifyDataSetChanged();
        loadingMore = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // When any sort, genre, year or status filter is set, the section is not reported to Main.
        if (!AppUtils.sortFilter.isEmpty() || !AppUtils.genreFilter.isEmpty() ||
                !AppUtils.yearFilter.isEmpty() || !AppUtils.statusFilter.isEmpty()) {
            return;
        }

        ((Main) activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        AppUtils.threadPool.getQueue().clear();

        // Resets paging for each new view. loadingMore starts true so a scroll cannot launch a
        // second load before page 1 arrives.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        mActivity = getActivity();
        if (mActivity == null) {
            // Used when the fragment has no activity yet; the adapter needs it.
            mActivity = AppUtils.getInstance().getFallbackActivity();
        }

        animeListView = rootView.findViewById(R.id.recyclerView);
        arrAnime = new ArrayList<>();
        ToolTipRelativeLayout itemView = rootView.findViewById(R.id.parent_view);
        animeAdapter = new AnimeAdapter(mActivity, arrAnime, -1, itemView);

        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Load the next page when scrolled to the bottom
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    if (iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        strURL = String.format(Locale.getDefault(), AnimeIndoSource.pageUrlFormat, iPage);
                        if (!AppUtils.genreFilter.isEmpty()) {
                            // The genre URL replaces the plain page URL whenever a genre filter is
                            // set, here and for page 1.
                            strURL = String.format(Locale.getDefault(), AnimeIndoSource.genreUrlFormat, AppUtils.genreFilter, iPage);
                        }
                        loadData().executeOnExecutor(AppUtils.taskExecutor, strURL);
                    }
                }
            }
        });

        animeListView.setAdapter(animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));

        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        strURL = String.format(Locale.getDefault(), AnimeIndoSource.pageUrlFormat, iPage);
        if (!AppUtils.genreFilter.isEmpty()) {
            strURL = String.format(Locale.getDefault(), AnimeIndoSource.genreUrlFormat, AppUtils.genreFilter, iPage);
        }
        loadData().executeOnExecutor(AppUtils.taskExecutor, strURL);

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
        // Cancelling here as well stops a load from delivering into a destroyed view.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    private LoadHomeTask loadData() {
        loadDataAsync = new LoadHomeTask(this);
        return loadDataAsync;
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onResume() {
        // Does nothing beyond the superclass, so resuming does not reload pages.
        super.onResume();
    }

    private static class LoadHomeTask extends AsyncTask<String, Void, List<AnimeModel>> {
        private WeakReference<HomeFragment> fragmentRef;
        /**
         * Per-task results, applied to the fragment only in onPostExecute on the main thread.
         */
        private int iNPagesFound;
        private boolean failed;

        private LoadHomeTask(HomeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // Set on the main thread before the fetch, so the scroll listener sees the load as
            // running.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<AnimeModel> doInBackground(String... strings) {
            List<AnimeModel> arrNewAnime = new ArrayList<>();

            AppUtils.getInstance().loadInfo(MyApplication.getContext(), "AnimeIndoInfo");
            // Read once per page and used only to set isFavorite on each row.
            List<String> arrFavorites = AppUtils.getInstance().getReadStore().getList("FAVORITES");

            try {
                String strURL = strings[0];
                HtmlSource docSource = new HtmlSource(strURL, MyWebView.getSharedWebView());
                Element docElement = docSource.parseDocumentFrom("sct_content");

                // Only the first pagination block is read.
                Element pages = docElement.getElementsByClass("pagination").first();
                if (pages != null) {
                    Elements eles = pages.getElementsByTag("a");
                    for (Element link : eles) {
                        String pageNumber = link.text();
                        // Links whose text is not all digits are skipped, so only page numbers
                        // count toward the maximum.
                        if (StringUtil.isNumeric(pageNumber)) {
                            int iNPages = Integer.parseInt(pageNumber);
                            // Kept on the task and applied to iPageCount on the main thread.
                            if (iNPagesFound < iNPages) {
                                iNPagesFound = iNPages;
                            }
                        }
                    }
                }

                Elements nodeEles;
                // The container class depends on the genre filter, matching the URL that was
                // chosen.
                if (AppUtils.genreFilter.isEmpty()) {
                    nodeEles = docElement.getElementById("sct_content").getElementsByClass("node");
                } else {
                    nodeEles = docElement.getElementById("sct_content").getElementsByClass("node_gen");
                }

                for (Element node : nodeEles) {
                    Element a = node.getElementsByTag("a").first();
                    Element title = node.getElementsByClass("title").first();
                    Element image = node.getElementsByTag("img").first();

                    String animeTitle = "";

                    // The title element's text is preferred, and the link text is the fallback.
                    if (title != null) {
                        animeTitle = AppUtils.textOf(title, "");
                    } else {
                        animeTitle = AppUtils.textOf(a, "");
                    }

                    String animeLink = AppUtils.attrOf(a, "href");
                    // Nodes without a usable link are dropped before any model is built.
                    if (AppUtils.isInvalidLink(animeLink)) {
                        continue;
                    }

                    String imageSrc = AppUtils.attrOf(image, "src");
                    // Relative image paths are resolved against siteHost.
                    String imageSrcAbsolute = AppUtils.resolveUrl(AnimeIndoSource.siteHost, imageSrc);

                    AnimeModel animeData = new AnimeModel();
                    animeData.title = animeTitle;
                    if (AppUtils.isExcluded(AppUtils.excludedTitles, animeTitle)) {
                        continue;
                    }
                    animeData.url = animeLink;
                    animeData.coverUrl = imageSrcAbsolute;
                    animeData.isFavorite = arrFavorites.contains(animeTitle);

                    // Skip titles already shown or already found on this page
                    boolean isDuplicated = false;
                    // Titles must match exactly. Rows already shown and rows found earlier on this
                    // page are both checked, so a title listed on two pages appears once.
                    for (AnimeModel animeModel : fragmentRef.get().arrAnime) {
                        if (animeModel.title.contentEquals(animeData.title)) {
                            isDuplicated = true;
                            break;
                        }
                    }

                    if (!isDuplicated) {
                        for (AnimeModel animeModel : arrNewAnime) {
                            if (animeModel.title.contentEquals(animeData.title)) {
                                isDuplicated = true;
                                break;
                            }
                        }

                        if (!isDuplicated) {
                            arrNewAnime.add(animeData);
                        }
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
                // Marks the page as failed; onPostExecute then discards everything collected from
                // it.
                failed = true;
            }

            return arrNewAnime;
        }

        @Override
        protected void onPostExecute(List<AnimeModel> arrNewData) {
            try {
                HomeFragment fragment = fragmentRef.get();
                if (failed) {
                    // A failed page is not counted, so the next scroll to the bottom requests it again.
                    fragment.iPage--;
                    fragment.loadingMore = false;
                    return;
                }
                // Only raises iPageCount. A page with fewer pagination links never lowers it.
                if (fragment.iPageCount < iNPagesFound) {
                    fragment.iPageCount = iNPagesFound;
                }
                // Reached only for pages that did not fail. An unreachable fragment causes an
                // exception that is caught below.
                fragment.showData(arrNewData);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
