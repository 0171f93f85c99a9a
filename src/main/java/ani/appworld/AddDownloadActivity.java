package ani.appworld;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;

import app.support.AnimeRepository;

/**
 * What every language's AddDownload shows (each language's Detail starts its own subclass).
 * Picks the episodes of AppUtils.currentAnime (set by Detail) to download. "Download" queues the
 * ticked episodes (downloadState 1; finished ones stay 2, unticked queued ones go back to 0),
 * marks the anime downloaded, puts it first in the DOWNLOAD list, saves it and returns RESULT_OK;
 * Detail then schedules the download. Cancel (or back) returns RESULT_CANCELED.
 */
public class AddDownloadActivity extends AppCompatActivity {

    private AnimeModel anime;
    private ListView lstEpisodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        anime = AppUtils.getInstance().refreshAnime(AppUtils.currentAnime);
        if (anime == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(R.layout.activity_add_download);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.add_download_title);
        }

        TextView txtAnime = findViewById(R.id.txtAddDownloadAnime);
        txtAnime.setText(anime.title.replaceAll("&amp;", "&"));

        List<String> names = new ArrayList<>();
        for (EpisodeModel episode : anime.episodes) names.add(episode.title);
        lstEpisodes = findViewById(R.id.lstAddDownload);
        lstEpisodes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lstEpisodes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < anime.episodes.size(); i++) {
            lstEpisodes.setItemChecked(i, anime.episodes.get(i).downloadState > 0);
        }

        Button btnAll = findViewById(R.id.btnAddDownloadAll);
        btnAll.setOnClickListener(v -> {
            for (int i = 0; i < anime.episodes.size(); i++) lstEpisodes.setItemChecked(i, true);
        });
        Button btnCancel = findViewById(R.id.btnAddDownloadCancel);
        btnCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button btnStart = findViewById(R.id.btnAddDownloadStart);
        btnStart.setOnClickListener(v -> startDownload());
    }

    /** Queues the ticked episodes and returns RESULT_OK; with none ticked it only says so. */
    private void startDownload() {
        boolean any = false;
        for (int i = 0; i < anime.episodes.size(); i++) {
            if (lstEpisodes.isItemChecked(i)) any = true;
        }
        if (!any) {
            Toast.makeText(this, R.string.add_download_none, Toast.LENGTH_SHORT).show();
            return;
        }
        AppUtils.getInstance().refreshAnime(anime);
        for (int i = 0; i < anime.episodes.size(); i++) {
            EpisodeModel episode = anime.episodes.get(i);
            if (lstEpisodes.isItemChecked(i)) {
                if (episode.downloadState == 0) episode.downloadState = 1;
            } else if (episode.downloadState == 1) {
                episode.downloadState = 0;
                episode.downloadedBytes = 0;
            }
        }
        anime.downloaded = true;
        AnimeRepository.save(anime);

        ListStore store = AppUtils.getInstance().listStore(this);
        ArrayList<String> downloads = store.getList("DOWNLOAD");
        downloads.remove(anime.title);
        downloads.add(0, anime.title);
        store.setList("DOWNLOAD", downloads);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
