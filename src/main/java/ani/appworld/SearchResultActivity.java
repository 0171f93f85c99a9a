package ani.appworld;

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

import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;

/**
 * The result screens every language's Detail opens (search by author, related anime): a titled
 * list of the language's own rows (createAdapter), found once off the UI thread (find), with an
 * empty note when nothing is found. byAuthor and relatedTo are the two searches, over the
 * source's catalogue.
 */
public abstract class SearchResultActivity extends AppCompatActivity
{
    protected final ArrayList<AnimeModel> arrAnime = new ArrayList<>();
    private RecyclerView.Adapter<?> adapter;
    private View txtEmpty;
    private FindTask loadDataAsync;

    /** The language's adapter over rows. */
    protected abstract RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows);

    /** The screen's title. */
    protected abstract CharSequence title();

    /** The rows; called once, off the UI thread. */
    protected abstract List<AnimeModel> find();

    /** The rows are in place. */
    protected void onResults(RecyclerView.Adapter<?> adapter)
    {
        adapter.notifyDataSetChanged();
    }

    /** The titles of catalogue whose author or alternate author (as stored from their detail pages, or as the catalogue gives it) names author, case ignored. */
    public static List<AnimeModel> byAuthor(List<AnimeModel> catalogue, String author)
    {
        List<AnimeModel> found = new ArrayList<>();
        if (AppUtils.isBlank(author)) return found;
        for (AnimeModel anime : new ArrayList<>(catalogue))
        {
            AnimeModel stored = AnimeRepository.find(anime.title);
            AnimeModel model = stored != null ? stored : anime;
            if ((names(model.author, author) || names(model.alternateAuthor, author)) && !found.contains(model))
                found.add(model);
        }
        return found;
    }

    /** True when the (comma-separated) authors text names author. */
    private static boolean names(String authors, String author)
    {
        if (AppUtils.isBlank(authors)) return false;
        for (String name : authors.split(","))
        {
            if (name.trim().equalsIgnoreCase(author.trim())) return true;
        }
        return false;
    }

    /** The titles of catalogue that the page at pageUrl links to, in page order. */
    public static List<AnimeModel> relatedTo(String pageUrl, List<AnimeModel> catalogue)
    {
        List<AnimeModel> found = new ArrayList<>();
        if (AppUtils.isBlank(pageUrl)) return found;
        try
        {
            Element doc = new HtmlSource(pageUrl).fetchDocumentDefault();
            List<String> links = new ArrayList<>();
            for (Element a : doc.select("a[href]"))
            {
                String link = key(AppUtils.joinUrl(pageUrl, a.attr("href").trim()));
                if (!link.equals(key(pageUrl)) && !links.contains(link)) links.add(link);
            }
            List<AnimeModel> all = new ArrayList<>(catalogue);
            Set<String> added = new HashSet<>();
            for (String link : links)
            {
                for (AnimeModel anime : all)
                {
                    if (key(anime.url).equals(link) && added.add(anime.title)) found.add(anime);
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return found;
    }

    /** The URL without a trailing slash, so ".../x/" and ".../x" match. */
    private static String key(String url)
    {
        return url == null ? "" : url.trim().replaceAll("/+$", "");
    }

    private static class FindTask extends AsyncTask<Void, Void, List<AnimeModel>>
    {
        private final WeakReference<SearchResultActivity> activityRef;

        private FindTask(SearchResultActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeModel> doInBackground(Void... voids)
        {
            SearchResultActivity activity = activityRef.get();
            return activity == null ? new ArrayList<>() : activity.find();
        }

        @Override
        protected void onPostExecute(List<AnimeModel> animeModels)
        {
            SearchResultActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            activity.arrAnime.addAll(animeModels);
            activity.onResults(activity.adapter);
            activity.txtEmpty.setVisibility(animeModels.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title());
        }

        RecyclerView animeListView = findViewById(R.id.lstSearchResult);
        txtEmpty = findViewById(R.id.txtSearchEmpty);
        adapter = createAdapter(arrAnime);
        animeListView.setLayoutManager(new LinearLayoutManager(this));
        animeListView.setAdapter(adapter);
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        loadDataAsync = new FindTask(this);
        loadDataAsync.executeOnExecutor(AppUtils.dataExecutor);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (loadDataAsync != null) loadDataAsync.cancel(true);
    }
}
