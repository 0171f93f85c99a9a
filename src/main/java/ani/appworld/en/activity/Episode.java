/*
 * Plays one episode. onCreate resolves the anime, checks the episode index and records the episode
 * as watched. It then fetches the server links on AppUtils.dataExecutor and calls play(0) back on
 * the UI thread. play walks the shared links list and is re-entered from each player's error
 * listener, so every attempt shares the list and the single player field. releasePlayer runs
 * before each new player is built and again in onDestroy.
 */
package ani.appworld.en.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MyWebView;
import ani.appworld.MyWebViewClient;
import ani.appworld.R;
import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;
import app.support.AnimeSiteManager;

/**
 * Plays an episode of AppUtils.currentAnime (extras "iPosEpisode", "AnimeName"): the episode
 * page's server links come from AnimeSiteManager.fetchServers; the first link of a supported
 * video kind (AppUtils.videosSupport) plays in ExoPlayer, the next one on an error, and a page
 * link (or no playable link left) opens in the web player. The episode is marked watched and kept
 * as the anime's last episode (AnimeOnlineInfo, key = title).
 */
public class Episode extends AppCompatActivity
{
    /**
     * Filled once, on the UI thread after the fetch; play indexes into it.
     */
    private final List<String> links = new ArrayList<>();
    private ExoPlayer player;
    private StyledPlayerView playerView;
    private MyWebView webPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode_en);
        playerView = findViewById(R.id.playerView);
        webPlayerView = findViewById(R.id.webPlayerView);
        webPlayerView.getSettings().setJavaScriptEnabled(true);
        webPlayerView.setWebViewClient(new MyWebViewClient());

        // Falls back to the stored anime, looked up by the name extra, when no anime is current in
        // memory.
        AnimeModel anime = AppUtils.currentAnime != null ? AppUtils.currentAnime
                : AnimeRepository.load(getIntent().getStringExtra("AnimeName"));
        // A missing extra gives 0, so an anime with no episodes also fails the check below and the
        // screen closes before anything is marked.
        int iPosEpisode = getIntent().getIntExtra("iPosEpisode", 0);
        if (iPosEpisode < 0 || iPosEpisode >= anime.episodes.size())
        {
            finish();
            return;
        }
        AnimeModel.EpisodeModel episode = anime.episodes.get(iPosEpisode);
        setTitle(episode.title);
        // The episode is marked and saved before any link is fetched, so it counts as watched even
        // if nothing plays.
        episode.watched = true;
        AnimeRepository.saveAnime(anime);
        // Keyed by title, so each anime keeps only its last opened episode.
        getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE).edit().putString(anime.title, episode.title).apply();

        // The network fetch runs off the UI thread; views and links are touched only inside
        // runOnUiThread.
        AppUtils.dataExecutor.execute(() -> {
            AnimeModel.SourceModel source = AnimeSiteManager.getInstance().fetchServers(null, episode.title, episode.url, episode.url);
            runOnUiThread(() -> {
                // Drops the result if the screen was left during the fetch, so a closing activity
                // never builds a player.
                if (isFinishing() || isDestroyed()) return;
                links.addAll(source.links);
                play(0);
            });
        });
    }

    /** Plays the first supported video link from index i on; without one, the first link in the web player. */
    private void play(int i)
    {
        // i is advanced in place, so the scan starts at the given index; play(2) on three links
        // checks only the third.
        for (; i < links.size(); i++)
        {
            // A link is tried in ExoPlayer when AppUtils.containsAny matches it against
            // videosSupport, split on ';'.
            if (AppUtils.containsAny(links.get(i), AppUtils.videosSupport, ";"))
            {
                // next lets an error resume after this link. Example with links [a.mp4, page,
                // b.mp4]: a fails, play(1) skips page and plays b; b fails, play(3) finds no video
                // and falls to the web player.
                final int next = i + 1;
                releasePlayer();
                player = new ExoPlayer.Builder(this).build();
                player.addListener(new Player.Listener()
                {
                    @Override
                    public void onPlayerError(@NonNull PlaybackException error)
                    {
                        play(next);
                    }
                });
                playerView.setPlayer(player);
                player.setMediaItem(MediaItem.fromUri(links.get(i)));
                player.prepare();
                player.play();
                return;
            }
        }
        // Reached when no video link remains from i on; with no links at all, both views are left
        // unchanged.
        if (!links.isEmpty())
        {
            releasePlayer();
            playerView.setVisibility(View.GONE);
            webPlayerView.setVisibility(View.VISIBLE);
            // Loads the first non-video link as a page; if every link is a video kind, the first
            // link is loaded instead.
            String page = links.get(0);
            for (String link : links)
            {
                if (!AppUtils.containsAny(link, AppUtils.videosSupport, ";"))
                {
                    page = link;
                    break;
                }
            }
            webPlayerView.loadUrl(page);
        }
    }

    /**
     * Clears the field after release, so repeated calls do nothing.
     */
    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Playback only pauses here; the player is released in onDestroy.
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }
}
