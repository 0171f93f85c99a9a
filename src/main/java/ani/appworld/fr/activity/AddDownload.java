package ani.appworld.fr.activity;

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
import ani.appworld.module.AnimeModel.EpisodeModel;
import app.support.AnimeRepository;

/**
 * The episodes of AppUtils.currentAnime (set by Detail) to download: the ticked ones are queued
 * (downloadState 1), the anime is marked downloaded, put first in DOWNLOAD and saved, and
 * RESULT_OK goes back to Detail, which queues AnimeDownloadTask. Cancel returns RESULT_CANCELED.
 */
public class AddDownload extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnimeModel anime = AppUtils.getInstance().refreshAnime(AppUtils.currentAnime);
        if (anime == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_add_download);
        ((TextView) findViewById(R.id.txtAddDownloadAnime)).setText(anime.title);
        List<String> names = new ArrayList<>();
        for (EpisodeModel episode : anime.episodes) names.add(episode.title);
        ListView episodes = findViewById(R.id.lstAddDownload);
        episodes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        episodes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        findViewById(R.id.btnAddDownloadAll).setOnClickListener(v -> {
            for (int i = 0; i < names.size(); i++) episodes.setItemChecked(i, true);
        });
        findViewById(R.id.btnAddDownloadCancel).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddDownloadStart).setOnClickListener(v -> {
            for (int i = 0; i < anime.episodes.size(); i++) {
                EpisodeModel episode = anime.episodes.get(i);
                if (episodes.isItemChecked(i) && episode.downloadState == 0) episode.downloadState = 1;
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
        });
    }
}
