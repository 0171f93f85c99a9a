/*
 * Shows the current anime's episodes as a multiple-choice list. Start turns the checked rows into
 * queued downloads, saves the anime and moves it to the front of the stored DOWNLOAD list. List
 * row i matches anime.episodes index i, because titles is built in the same order.
 */
package ani.appworld.es.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.ListStore;
import ani.appworld.R;
import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;

/**
 * Picks the episodes of AppUtils.currentAnime (set by Detail) to download: the ticked ones are
 * queued (downloadState 1), the anime goes first in the DOWNLOAD list and RESULT_OK goes back to
 * Detail, which starts the download. Back returns RESULT_CANCELED.
 */
public class AddDownload extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so leaving by Cancel or back reports no change; only Start replaces it.
        setResult(RESULT_CANCELED);
        AnimeModel anime = AppUtils.currentAnime;
        setContentView(R.layout.activity_add_download);
        ((TextView) findViewById(R.id.txtAddDownloadAnime)).setText(anime.title);
        List<String> titles = new ArrayList<>();
        for (AnimeModel.EpisodeModel episode : anime.episodes) titles.add(episode.title);
        ListView lstEpisodes = findViewById(R.id.lstAddDownload);
        lstEpisodes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        for (int i = 0; i < anime.episodes.size(); i++) {
            // Pre-ticks episodes whose downloadState is above 0 or that are marked selected.
            lstEpisodes.setItemChecked(i, anime.episodes.get(i).downloadState > 0 || anime.episodes.get(i).selected);
        }
        findViewById(R.id.btnAddDownloadAll).setOnClickListener(v -> {
            // Ticks every row only; nothing is queued until Start.
            for (int i = 0; i < titles.size(); i++) lstEpisodes.setItemChecked(i, true);
        });
        findViewById(R.id.btnAddDownloadCancel).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddDownloadStart).setOnClickListener(v -> {
            for (int i = 0; i < anime.episodes.size(); i++) {
                AnimeModel.EpisodeModel episode = anime.episodes.get(i);
                // Only episodes at state 0 are queued. An episode already past 0 keeps its state
                // even when unticked, so unticking does not cancel it.
                if (lstEpisodes.isItemChecked(i) && episode.downloadState == 0) episode.downloadState = 1;
            }
            // Set even when no new episode was ticked.
            anime.downloaded = true;
            AnimeRepository.save(anime);
            ListStore store = AppUtils.getInstance().getStorage(this);
            ArrayList<String> downloads = store.getList("DOWNLOAD");
            // Removing before inserting keeps one copy and moves it to the front; [B, A] becomes
            // [A, B] when A is added again.
            downloads.remove(anime.title);
            downloads.add(0, anime.title);
            store.putList("DOWNLOAD", downloads);
            setResult(RESULT_OK);
            finish();
        });
    }
}
