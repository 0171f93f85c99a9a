package ani.appworld.fr.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.fr.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;
import app.support.DownloadManager;

/**
 * The site's titles by the author Detail put in AppUtils.searchAuthor (the catalogue, read off the
 * UI thread); a row opens Detail (SearchAdapter).
 */
public class SearchByAuthor extends AppCompatActivity {

    private final ArrayList<AnimeModel> found = new ArrayList<>();

    /** The rows to show (worker thread). */
    protected List<AnimeModel> find() {
        DownloadManager.getInstance().refresh();
        List<AnimeModel> rows = new ArrayList<>();
        for (AnimeModel anime : AppUtils.allAnime) {
            if (!AppUtils.isBlank(anime.author) && anime.author.equalsIgnoreCase(AppUtils.searchAuthor)) rows.add(anime);
        }
        return rows;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        RecyclerView list = findViewById(R.id.lstSearchResult);
        SearchAdapter adapter = new SearchAdapter(this, found, -1);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        AppUtils.dataExecutor.execute(() -> {
            List<AnimeModel> rows = find();
            runOnUiThread(() -> {
                found.addAll(rows);
                adapter.isLoading = false;
                adapter.notifyDataSetChanged();
                findViewById(R.id.txtSearchEmpty).setVisibility(rows.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
            });
        });
    }
}
