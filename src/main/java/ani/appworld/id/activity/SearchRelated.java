package ani.appworld.id.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jsoup.nodes.Element;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.id.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;

import app.support.AnimeIndoSource;

/**
 * The anime related to the one whose page URL Detail passes as the "RelatedURL" extra: the titles
 * of the site's catalogue (AnimeIndoSource.getAnimeList) that this page links to, in page order;
 * a row opens Detail (SearchAdapter).
 */
public class SearchRelated extends AppCompatActivity {

    private final ArrayList<AnimeModel> arrAnime = new ArrayList<>();
    private SearchAdapter searchAdapter;
    private View txtEmpty;
    private RelatedTask loadDataAsync;

    private static class RelatedTask extends AsyncTask<String, Void, List<AnimeModel>> {
        private final WeakReference<SearchRelated> activityRef;

        private RelatedTask(SearchRelated activity) {
            activityRef = new WeakReference<>(activity);
        }

        /** The URL without a trailing slash, so ".../x/" and ".../x" match. */
        private static String key(String url) {
            return url == null ? "" : url.trim().replaceAll("/+$", "");
        }

        @Override
        protected List<AnimeModel> doInBackground(String... urls) {
            List<AnimeModel> found = new ArrayList<>();
            String pageUrl = urls[0];
            if (AppUtils.isBlank(pageUrl)) return found;
            try {
                Element doc = new HtmlSource(pageUrl).fetchDocumentDefault();
                List<String> links = new ArrayList<>();
                for (Element a : doc.select("a[href]")) {
                    String link = key(AppUtils.joinUrl(pageUrl, a.attr("href").trim()));
                    if (!link.equals(key(pageUrl)) && !links.contains(link)) links.add(link);
                }
                List<AnimeModel> catalogue = new ArrayList<>(AnimeIndoSource.getInstance().getAnimeList());
                Set<String> added = new HashSet<>();
                for (String link : links) {
                    for (AnimeModel anime : catalogue) {
                        if (key(anime.url).equals(link) && added.add(anime.title)) found.add(anime);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return found;
        }

        @Override
        protected void onPostExecute(List<AnimeModel> animeModels) {
            SearchRelated activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            activity.arrAnime.addAll(animeModels);
            activity.searchAdapter.isLoading = false;
            activity.searchAdapter.notifyDataSetChanged();
            activity.txtEmpty.setVisibility(animeModels.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.search_related_title);
        }

        RecyclerView animeListView = findViewById(R.id.lstSearchResult);
        txtEmpty = findViewById(R.id.txtSearchEmpty);
        searchAdapter = new SearchAdapter(this, arrAnime, -1);
        animeListView.setLayoutManager(new LinearLayoutManager(this));
        animeListView.setAdapter(searchAdapter);
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        loadDataAsync = new RelatedTask(this);
        loadDataAsync.executeOnExecutor(AppUtils.dataExecutor, getIntent().getStringExtra("RelatedURL"));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadDataAsync != null) loadDataAsync.cancel(true);
    }
}
