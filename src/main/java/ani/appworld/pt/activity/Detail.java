/*
 * Shows one pt anime and its episode list without the shared detail base class. onCreate shows the
 * cached AppUtils.currentAnime at once, then has SourceFinder fill a copy on dataExecutor, saves
 * that copy and swaps it in on the UI thread for both anime and AppUtils.currentAnime. The episode
 * rows and the header both read the anime field, so showHeader redraws both. Favourite and follow
 * membership are title lists kept by ListStore in AnimeBrasil_preferences.
 */
package ani.appworld.pt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ani.appworld.AppUtils;
import ani.appworld.ListStore;
import ani.appworld.R;
import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;
import app.support.SourceFinder;

/**
 * The anime a list or the search handed over (AppUtils.currentAnime): its header and its episodes,
 * read through SourceFinder.loadDetails. The last episode opened (AnimeBrasilInfo, key = title) is
 * marked; a tap on an episode opens Episode. The menu adds it to or removes it from FAVORITES and
 * FOLLOW.
 */
public class Detail extends AppCompatActivity {

    private AnimeModel anime;
    private ListStore lists;
    /**
     * An inline adapter whose rows are plain padded TextViews, each showing only the episode's
     * title and date.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> episodes = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setPadding(24, 24, 24, 24);
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AnimeModel.EpisodeModel episode = anime.episodes.get(position);
            TextView row = (TextView) holder.itemView;
            row.setText(episode.title + "  " + episode.date);
            // The last opened episode is read from preferences on every bind, so a rebind picks up
            // a title Episode has just written.
            String last = getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE).getString(anime.title, "");
            row.setBackgroundColor(episode.title.equals(last) ? Color.LTGRAY : Color.TRANSPARENT);
            // The position is read when the row is tapped, not when it is bound, and Episode uses
            // it to index the same episodes list through AppUtils.currentAnime.
            row.setOnClickListener(v -> startActivity(new Intent(Detail.this, Episode.class)
                    .putExtra("iPosEpisode", holder.getAdapterPosition()).putExtra("AnimeName", anime.title)));
        }

        @Override
        public int getItemCount() {
            return anime.episodes.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        anime = AppUtils.currentAnime;
        // With no anime handed over there is nothing to show, so the screen closes before any view
        // is set.
        if (anime == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_detail_en);
        lists = new ListStore(this, "AnimeBrasil_preferences");
        RecyclerView list = findViewById(R.id.lstDetail);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(episodes);
        showHeader();
        // The background read fills a copy, so the list the rows are bound from is not changed off
        // the UI thread.
        AnimeModel read = AppUtils.getInstance().copyAnime(anime);
        AppUtils.dataExecutor.execute(() -> {
            SourceFinder.getInstance().loadDetails(read);
            // Seen here: the new-episode mark is cleared.
            read.fetched = false;
            // Saved before the swap, so the stored entry already holds the fresh details and the
            // cleared mark.
            AnimeRepository.saveAnime(read);
            runOnUiThread(() -> {
                anime = read;
                // currentAnime is replaced too, so Episode, which reads it, indexes the same
                // episode list these rows show.
                AppUtils.currentAnime = read;
                showHeader();
            });
        });
    }

    private void showHeader() {
        setTitle(anime.title);
        ((TextView) findViewById(R.id.txtAnime)).setText(anime.title);
        ((TextView) findViewById(R.id.txtUpdate)).setText(anime.status);
        ((TextView) findViewById(R.id.txtGenres)).setText(anime.genres);
        ((TextView) findViewById(R.id.txtDesc)).setText(anime.description);
        // The cover loads only when there is a URL; it is cached under the title plus .jpg in
        // AppUtils.coverPath.
        if (!AppUtils.isEmpty(anime.coverUrl)) {
            new CoverImageLoader((ImageView) findViewById(R.id.imgAnime)).executeOnExecutor(AppUtils.imageExecutor,
                    anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        }
        episodes.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on return redraws the grey mark after Episode changed the last-episode entry.
        episodes.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        // Each check mark shows whether the title is in that stored list.
        menu.findItem(R.id.action_favorites).setChecked(lists.getList("FAVORITES").contains(anime.title));
        menu.findItem(R.id.action_follow).setChecked(lists.getList("FOLLOW").contains(anime.title));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the two list actions are handled here; every other item goes to the base class.
        String key = item.getItemId() == R.id.action_favorites ? "FAVORITES"
                : item.getItemId() == R.id.action_follow ? "FOLLOW" : null;
        if (key == null) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<String> list = lists.getList(key);
        // Toggles the title: remove reports whether it was there, and if not it is added at the
        // front. remove drops only one occurrence. Example: FOLLOW [B, A] for anime A becomes [B];
        // a second tap gives [A, B].
        if (!list.remove(anime.title)) {
            list.add(0, anime.title);
        }
        lists.putList(key, list);
        AnimeRepository.saveAnime(anime);
        // The check mark follows the list as it stands after the toggle.
        item.setChecked(list.contains(anime.title));
        return true;
    }
}
