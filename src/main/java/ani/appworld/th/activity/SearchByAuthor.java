/*
 * Lists the anime of one author page by page. onCreate builds the author URL from
 * AppUtils.searchAuthor and runs SearchByAuthorTask for page 1, and scrolling to the bottom runs
 * the next page while more are known. The task fetches the HTML, raises iPageCount to the highest
 * page number in the pager, and turns each row into an AnimeModel whose cover and plot come from a
 * linked tooltip block, dropping excluded titles and URLs already shown. showData then appends the
 * results, adjusts the page counters and clears loadingMore, which gates the next load. iPage,
 * iPageCount and loadingMore are shared between the task, showData and the scroll listener.
 */
package ani.appworld.th.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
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

/**
 * Paged list of anime by AppUtils.searchAuthor, which loads the next page when the list is scrolled
 * to the bottom.
 */
public class SearchByAuthor extends AppCompatActivity {

    private RecyclerView animeListView;
    /**
     * Holds every row shown so far across pages; the task reads it to skip URLs already present.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    private SearchByAuthorTask loadDataAsync;

    /**
     * Highest page number seen in any pager so far; paging continues only while it exceeds iPage.
     */
    private int iPageCount;
    /**
     * Page currently loaded or being loaded, starting at 1.
     */
    private int iPage;
    /**
     * Author URL ending in "/page/", to which the task appends the page number.
     */
    private String strURL;
    /**
     * True while a page is loading, so bottom-of-list scroll events do not start overlapping
     * loads.
     */
    private boolean loadingMore;

    /**
     * Defaults for the paging state; onCreate sets the same values again before the first load.
     */
    public SearchByAuthor() {
        iPageCount = 1;
        iPage = 1;
        strURL = "";
    }


    private static class SearchByAuthorTask extends
            AsyncTask<String, Void, List<AnimeModel>> {

        /**
         * Weak reference so the task does not keep a destroyed activity alive; if get() returns
         * null, the task throws and the catch blocks log it.
         */
        private WeakReference<SearchByAuthor> authorRef;

        private SearchByAuthorTask(SearchByAuthor author) {
            this.authorRef = new WeakReference<>(author);
        }

        @Override
        protected List<AnimeModel> doInBackground(String... strings) {

            List<AnimeModel> returnList = new ArrayList<>();

            List<String> f_anime = AppUtils.getInstance().getStorage().getList("FAVORITES");

            // A failed fetch (no list on the page) returns null and a row that fails to parse is
            // skipped; any other parse failure returns whatever rows were collected before it.
            boolean fetched = false;
            try {
                String url = strings[0] + strings[1];

                Element doc = new HtmlSource(url).fetchDocumentDefault();

                Element elementDivPaging = doc.getElementsByClass(
                        "paging-new").first();

                // Only link texts that are numeric count, and iPageCount only grows; links "1 2 3
                // Next" make it 3 unless it was already higher.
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

                            if (authorRef.get().iPageCount < pageNumber) {
                                authorRef.get().iPageCount = pageNumber;
                            }
                        }
                    }
                }

                // If there is no list element, children() throws before fetched is set, so the
                // task returns null and showData steps iPage back.
                Element elementDivList = doc.getElementsByClass("list").first();

                ArrayList<Element> elementsLi = elementDivList.children();
                fetched = true;

                // The first child is dropped before rows are read; with no children this throws
                // after fetched is set, so the empty list is returned and paging stops.
                elementsLi.remove(0);

                for (Element elementLi : elementsLi) {
                    try {

                    // Only p elements are rows; any other child tag is skipped.
                    if (!elementLi.tagName().toLowerCase().equals("p")) {
                        continue;
                    }

                    // The first span's data-tiptip attribute is the id of a separate element in
                    // the page that holds the cover image and, in its last div, the plot text.
                    String tagSearch = elementLi.getElementsByTag("span").first().attr("data-tiptip");

                    Element elementTTRun = doc.getElementById(tagSearch);

                    Element elementImg = elementTTRun.getElementsByTag("img").first();

                    Element elementA = elementLi.getElementsByTag("span").first().getElementsByTag("a").first();

                    Element elementFullPlot = elementTTRun.getElementsByTag("div").last();

                    // The second and third spans hold rating and view count; a row with fewer
                    // spans throws and is skipped by the inner catch.
                    Element elementRating = elementLi.getElementsByTag("span")
                            .get(1);
                    Element elementViews = elementLi.getElementsByTag("span")
                            .get(2);

                    String title = elementA.text();
                    String link = "https://ok-anime.com"
                            + elementA.attr("href");
                    String shortPlot = elementFullPlot.text();
                    String rating = AppUtils.getString(R.string.rating) + ": "
                            + elementRating.text();
                    String imageURL = elementImg.attr("src");
                    // Dots in the count become commas and the word views is appended, so 1.234
                    // becomes "1,234 views".
                    String totalViews = elementViews.text()
                            .replace(".", ",") + " views";


                    String likeId = elementImg.id().replaceAll("tiptip-content-", "");



                    AnimeModel animeModel = new AnimeModel();

                    animeModel.title = title;

                    // Excluded titles are dropped before any other field is filled.
                    if (AppUtils.isListed(
                            AppUtils.excludedTitles,
                            title)) {
                        continue;
                    } else {
                        animeModel.url = link;
                        animeModel.description = shortPlot;
                        animeModel.score = rating;
                        animeModel.coverUrl = imageURL;
                        animeModel.views = totalViews;
                        

                        // Favorite state is matched by title against the stored FAVORITES list,
                        // not by URL.
                        animeModel.isFavorite = f_anime.contains(title);
                        

                        // Skip entries already shown or already collected on this page
                        boolean isExistURL = false;
                        for (AnimeModel animeModel2 : authorRef.get().arrAnime) {
                            if (animeModel2.url
                                    .contentEquals(animeModel.url)) {
                                isExistURL = true;
                                break;
                            }
                        }

                        if (!isExistURL) {

                            boolean isDupURL = false;

                            for (AnimeModel animeModel2 : returnList) {
                                if (animeModel2.url
                                        .contentEquals(animeModel.url)) {
                                    isDupURL = true;
                                    break;
                                }
                            }

                            if (!isDupURL) {
                                returnList.add(animeModel);
                            }
                        }
                    }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Only a failure before the list element was found turns the result into null;
                // after that, rows collected so far are kept.
                if (!fetched) {
                    returnList = null;
                }
            }
            
            
            return (returnList);
        }

        @Override
        protected void onPostExecute(List<AnimeModel> result) {
            try {
                // Runs on the main thread; if the activity is gone, get() returns null and the
                // resulting exception is only logged.
                authorRef.get().showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the three outcomes of a page load and always clears loadingMore at the end so the
     * next scroll can load again.
     */
    private void showData(List<AnimeModel> result) {

        if (result == null) {
            // A failed fetch steps back one page, so the next bottom scroll requests the same page
            // again; a failure on page 3 leaves iPage at 2 and the next scroll asks for 3.
            iPage--;
        } else if (result.isEmpty()) {

            // An empty page is treated as the end: setting iPageCount to iPage stops further
            // loads, and the toast shows on every empty result, even when earlier pages filled the
            // list.
            iPageCount = iPage;

            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No anime found!",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            arrAnime.addAll(result);
        }

        // The adapter's isLoading flag is cleared once the last known page is in; with iPageCount
        // 4 it stays set after pages 1 to 3 and is cleared after page 4.
        if (iPage >= iPageCount) {
            animeAdapter.isLoading = false;
        }

        animeAdapter.notifyDataSetChanged();

        loadingMore = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(SearchByAuthor.this, AppUtils.getInstance().getThemeId(SearchByAuthor.this));

        // One-time source setup: the stored choice is used only when no source has been recorded
        // yet.
        if (AppUtils.animeSource == null) {

            SharedPreferences prefs0 = getSharedPreferences("RootInfo",
                    Context.MODE_PRIVATE);

            String appSource0 = prefs0.getString("ANIME-SOURCE", "")
                    .toLowerCase();
            AppUtils.initAnimeSource(
                    getApplicationContext(),
                    appSource0);
            AppUtils.animeSource = appSource0;
        }

        setContentView(R.layout.activity_anime_list);

        // A failure to read or apply the stored orientation is logged and does not stop the screen
        // from opening.
        try {
            int currentOrientation = AppUtils.getInstance().getOrientation(this);
            setRequestedOrientation(currentOrientation);
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }

        ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(AppUtils.getString(R.string.byAuthor) + " " + AppUtils.searchAuthor);

        iPage = 1;
        iPageCount = 1;
        // Set before the first load so a scroll event during it cannot start a second one.
        loadingMore = true;

        animeListView = (RecyclerView) findViewById(R.id.animeList);

        arrAnime = new ArrayList<AnimeModel>();

        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        animeAdapter = new AnimeAdapter(this, arrAnime, -1, toolTipRelativeLayout);

        animeListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false when the list cannot move further down, meaning
                // the last row is reached.
                if (!recyclerView.canScrollVertically(1)) {

                    if ((!loadingMore)
                            && (iPageCount > iPage)) {

                        loadingMore = true;

                        // Incremented before the task runs, and the new number is passed as the
                        // page parameter.
                        iPage++;

                        loadData()
                                .executeOnExecutor(
                                AppUtils.executor, strURL, String.valueOf(iPage));
                    }
                }
            }
        });

        animeListView.setAdapter(animeAdapter);

        animeListView.setLayoutManager(new LinearLayoutManager(this));

        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));


        // Spaces in the author name become plus signs in the path.
        strURL = String.format(
                "https://ok-anime.com/author/%s/page/",
                AppUtils.searchAuthor.replaceAll(" ", "+"));

        // loadData creates a new task for each load because an AsyncTask runs only once.
        loadData().executeOnExecutor(
                AppUtils.executor, strURL, String.valueOf(iPage));
    }

    @Override
    protected void onDestroy() {

        // The ad manager is released for this activity before the superclass teardown, and for the
        // list adapter after it.
        AdManager.releaseActivity(SearchByAuthor.this);

        super.onDestroy();

        AdManager.releaseAdapter(animeListView.getAdapter());

        if (loadDataAsync != null) {
            // A cancelled task does not call onPostExecute, so a page still in flight is never
            // delivered to the destroyed activity.
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return (true);
        }

        return (super.onOptionsItemSelected(item));
    }

    private SearchByAuthorTask loadData() {
        return loadDataAsync = new SearchByAuthorTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_author, menu);
        return (true);
    }
}
