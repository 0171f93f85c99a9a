/*
 * Shows one German-source anime and keeps it in step with AnimeRepository. On opening, the stored
 * copy (found by title) replaces the one the list handed over, is saved and drawn at once. A
 * DetailTask then reads the site in the background and redraws with the merged result, and
 * onResume redraws from storage again. showAnime rebuilds the header, cover and episode adapter
 * each time, selecting the last watched episode, while the menu toggles the title in the FAVORITES
 * and FOLLOW lists and mirrors that on the model.
 */
package ani.appworld.de.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.de.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;
import app.support.NotificationScheduler2;

/**
 * An anime of the German source (AppUtils.currentAnime, handed on by the lists): its header and its
 * episodes (DetailAdapter; a row opens Episode), read again from the site on opening; the last
 * episode watched (AnimeGermanInfo[title], written by Episode); favourite / follow in the menu.
 */
public class Detail extends AppCompatActivity {

    /**
     * The model on screen. refreshData replaces it with the stored copy and DetailTask with the
     * merged site copy, so code must read it through this field rather than keep a local copy
     * across those points.
     */
    private AnimeModel anime;
    private DetailAdapter adapter;
    private RecyclerView listEpisode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_de);
        AnimeModel stored = AnimeRepository.find(AppUtils.currentAnime.title);
        anime = stored != null ? stored : AppUtils.currentAnime;
        // Seen here: the new-episode mark of the update check is cleared.
        anime.fetched = false;
        AnimeRepository.save(anime);
        listEpisode = findViewById(R.id.listDeEpisode);
        listEpisode.setLayoutManager(new LinearLayoutManager(this));
        showAnime();
        // The task gets the model as it stands now, while the screen already shows the stored data
        // during the site read.
        new DetailTask(this).executeOnExecutor(AppUtils.dataExecutor, anime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the screen is drawn twice on opening, the second time
        // from storage.
        refreshData();
    }

    /** Shows the stored anime again (after Episode or DetailAdapter changed it). */
    public void refreshData() {
        AnimeModel stored = AnimeRepository.find(anime.title);
        if (stored != null) anime = stored;
        showAnime();
    }

    private void showAnime() {
        setTitle(anime.title);
        ((TextView) findViewById(R.id.txtDeTitle)).setText(anime.title);
        ((TextView) findViewById(R.id.txtDeInfo)).setText(anime.status + " · " + anime.genres + " · " + anime.updatedOn);
        ((TextView) findViewById(R.id.txtDeDescription)).setText(anime.description);
        SharedPreferences info = getSharedPreferences("AnimeGermanInfo", MODE_PRIVATE);
        String last = info.getString(anime.title, "");
        ((TextView) findViewById(R.id.txtDeLast)).setText(last.isEmpty() ? "" : getString(R.string.de_last_episode, last));
        ImageView cover = findViewById(R.id.imgDeCover);
        cover.setTag(anime.title);
        new CoverImageLoader(cover).executeOnExecutor(AppUtils.imageExecutor, anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        // The last episode whose title equals the stored one wins; with no match, or nothing
        // stored, row 0 is selected. For example, episodes "1", "2", "3" with last "2" give
        // selected 1.
        int selected = 0;
        for (int i = 0; i < anime.episodes.size(); i++) {
            if (anime.episodes.get(i).title.equals(last)) selected = i;
        }
        // A new adapter is built on every redraw, so its selection follows the current model and
        // isLoading starts cleared.
        adapter = new DetailAdapter(this, anime, selected);
        adapter.isLoading = false;
        listEpisode.setAdapter(adapter);
    }

    private static class DetailTask extends AsyncTask<AnimeModel, Void, AnimeModel> {
        private final WeakReference<Detail> activityRef;

        DetailTask(Detail activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected AnimeModel doInBackground(AnimeModel... models) {
            AnimeModel fresh = AppUtils.getInstance().updateAnime(models[0]);
            // A false from loadDetail yields null, and onPostExecute then leaves the shown anime
            // as it is.
            return NotificationScheduler2.getInstance().loadDetail(fresh) ? fresh : null;
        }

        @Override
        protected void onPostExecute(AnimeModel fresh) {
            Detail activity = activityRef.get();
            if (fresh == null || activity == null || activity.isFinishing()) return;
            // What Episode recorded meanwhile (watched, progress) is kept.
            activity.anime = AppUtils.getInstance().refreshAnime(fresh);
            AnimeRepository.save(activity.anime);
            activity.showAnime();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        menu.findItem(R.id.action_favorites).setIcon(inList("FAVORITES") ? R.drawable.ic_baseline_favorite_24 : R.drawable.ic_baseline_favorite_border_24);
        menu.findItem(R.id.action_follow).setIcon(inList("FOLLOW") ? R.drawable.ic_baseline_notifications_active_24 : R.drawable.ic_baseline_notifications_none_24);
        return true;
    }

    private boolean inList(String list) {
        return AppUtils.getInstance().getStorage(this).getList(list).contains(anime.title);
    }

    /** Favourite / follow: the title goes to the front of the list, or off it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String list = item.getItemId() == R.id.action_favorites ? "FAVORITES" : item.getItemId() == R.id.action_follow ? "FOLLOW" : null;
        if (list == null) return super.onOptionsItemSelected(item);
        ArrayList<String> titles = AppUtils.getInstance().getStorage(this).getList(list);
        // remove returns true when the title was listed, so the click takes it off; otherwise it
        // is added at index 0. For example, ["B","A"] clicked on A gives ["B"], and clicked on C
        // gives ["C","B","A"].
        boolean add = !titles.remove(anime.title);
        if (add) titles.add(0, anime.title);
        AppUtils.getInstance().getStorage(this).putList(list, titles);
        if (list.equals("FAVORITES")) anime.isFavorite = add;
        else anime.isFollowed = add;
        AnimeRepository.save(anime);
        AppUtils.getInstance().setDataChanged(this, true);
        // Rebuilds the menu through onCreateOptionsMenu, which picks the icons from the updated
        // lists.
        invalidateOptionsMenu();
        return true;
    }
}
