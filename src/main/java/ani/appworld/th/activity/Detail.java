/*
 * Shows one anime taken from AppUtils.currentAnime. onCreate builds the title and episode list,
 * then loads details on AppUtils.dataExecutor and hands back to the UI thread for showData.
 * showData fills the header, empties the episodes of adult-genre titles and marks the last watched
 * episode; onResume repeats it once the first load is done. The favourites and follow menu items
 * toggle the title in the store's lists, copy the result onto the model and save it through
 * AnimeRepository.
 */
package ani.appworld.th.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.module.AnimeModel;
import ani.appworld.th.adapter.DetailAdapter;
import app.support.AnimeRepository;
import app.support.AnimeThaiSource;
import app.support.CoverImageLoader;

/**
 * The anime the lists hand over in AppUtils.currentAnime: its header and episodes, loaded through
 * AnimeThaiSource.loadDetails; the last watched episode (Episode keeps it under the title in
 * AnimeThaiInfo) is marked. The menu toggles FAVORITES and FOLLOW; the author button opens
 * SearchByAuthor with AppUtils.searchAuthor.
 */
public class Detail extends AppCompatActivity {
    private AnimeModel anime;
    private DetailAdapter detailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // The list screen must set currentAnime before starting Detail. If it is null, the first
        // use of anime.title below fails.
        anime = AppUtils.currentAnime;
        // These views of the shared layout are hidden here, and nothing in this screen shows them
        // again.
        for (int id : new int[]{R.id.btnDownload, R.id.txtPercent, R.id.btnStorage, R.id.txtStorage, R.id.layoutRelated, R.id.layoutComment}) {
            findViewById(id).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.txtAnime)).setText(anime.title);
        RecyclerView lstDetail = findViewById(R.id.lstDetail);
        // Passing -1 selects no row until showData finds the last watched episode. The adapter
        // starts in its loading state, so a progress row shows until then.
        detailAdapter = new DetailAdapter(this, anime, -1);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));
        lstDetail.setAdapter(detailAdapter);
        findViewById(R.id.btnSearchByAuthor).setOnClickListener(v -> {
            AppUtils.searchAuthor = anime.author;
            startActivity(new Intent(this, SearchByAuthor.class));
        });
        // The load runs off the UI thread. showData later reads the fields loadDetails fills in on
        // this same object, which the adapter also holds.
        AppUtils.dataExecutor.execute(() -> {
            AnimeThaiSource.getInstance().loadDetails(anime.title, anime, anime.url);
            // loadDetails saves a title only when none is stored yet; what it loaded for a stored
            // one (a list row stores it before opening Detail) is saved here, for the player.
            AnimeRepository.save(anime);
            // Views may only be touched on the main thread. showData checks isFinishing because
            // the screen may be closing by the time the load ends.
            runOnUiThread(this::showData);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws data and the selected episode when the user comes back to this screen. This is
        // skipped while the first load is still running, because the model is not filled in yet.
        if (!detailAdapter.isLoading) showData();
    }

    private void showData() {
        if (isFinishing()) return;
        // If any adult genre matches, the episodes are cleared so none can be opened, and a toast
        // is shown. break stops at the first match, so the toast appears only once.
        for (String genre : AnimeThaiSource.adultGenres) {
            if (AppUtils.containsAdultGenre(anime.genres, genre)) {
                Toast.makeText(this, R.string.lbl_cant_parse_this_anime, Toast.LENGTH_LONG).show();
                anime.episodes.clear();
                break;
            }
        }
        ((TextView) findViewById(R.id.txtGenres)).setText(anime.genres);
        ((TextView) findViewById(R.id.txtAuthor)).setText(anime.author);
        // The author button shows only when there is an author to search for.
        findViewById(R.id.btnSearchByAuthor).setVisibility(AppUtils.isBlank(anime.author) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.txtUpdate)).setText(anime.status);
        ((TextView) findViewById(R.id.txtYear)).setText(anime.releaseDate);
        ((TextView) findViewById(R.id.txtViews)).setText(anime.views);
        ((TextView) findViewById(R.id.txtEpisodes)).setText(String.valueOf(anime.episodes.size()));
        ((TextView) findViewById(R.id.txtDesc)).setText(anime.description);
        ImageView cover = findViewById(R.id.imgAnime);
        // The cover loads on AppUtils.imageExecutor rather than AsyncTask's default serial
        // executor.
        new CoverImageLoader(cover).executeOnExecutor(AppUtils.imageExecutor, anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        SharedPreferences info = getSharedPreferences("AnimeThaiInfo", MODE_PRIVATE);
        // The last watched episode title is stored under this anime's title and compared
        // case-insensitively below.
        String last = info.getString(anime.title, "");
        for (int i = 0; i < anime.episodes.size(); i++) {
            // There is no break, so if titles repeat, the last matching row wins. Each
            // setSelectedPos call also notifies the adapter.
            if (anime.episodes.get(i).title.equalsIgnoreCase(last)) detailAdapter.setSelectedPos(i);
        }
        // Clearing isLoading drops the progress row from getItemCount and lets onResume refresh
        // from now on.
        detailAdapter.isLoading = false;
        detailAdapter.notifyDataSetChanged();
        // Rebuilds the menu so the favourite and follow checks match the stored lists.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        menu.findItem(R.id.action_favorites).setChecked(listed("FAVORITES"));
        menu.findItem(R.id.action_follow).setChecked(listed("FOLLOW"));
        return true;
    }

    private boolean listed(String key) {
        // Membership is tested by title, so these lists hold titles rather than models.
        return AppUtils.getInstance().getStore(this).getList(key).contains(anime.title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than favourites or follow goes to the superclass.
        String key = item.getItemId() == R.id.action_favorites ? "FAVORITES" : item.getItemId() == R.id.action_follow ? "FOLLOW" : null;
        if (key == null) return super.onOptionsItemSelected(item);
        ArrayList<String> list = AppUtils.getInstance().getStore(this).getList(key);
        // remove returns false when the title was absent, so this one line is the toggle. Example:
        // FAVORITES [A, B] with title C becomes [C, A, B]; with title B it becomes [A].
        if (!list.remove(anime.title)) list.add(0, anime.title);
        AppUtils.getInstance().getStore(this).putList(key, list);
        // The flag is read back from the list rather than flipped, so the model and the store
        // always agree.
        if (key.equals("FAVORITES")) anime.isFavorite = list.contains(anime.title);
        else anime.isFollowed = list.contains(anime.title);
        AnimeRepository.save(anime);
        AppUtils.getInstance().setDataChanged(this, true);
        invalidateOptionsMenu();
        return true;
    }
}
