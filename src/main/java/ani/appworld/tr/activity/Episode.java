/*
 * Plays one episode of the anime in AppUtils.currentAnime, chosen by the iPosEpisode extra.
 * onCreate marks it watched and builds the ExoPlayer, plus a CastPlayer when the cast framework
 * starts. A background thread then turns each source entry into a video address with
 * playerPageVideo and hands the list to playNext on the UI thread. playNext walks that list
 * through videoIndex, which the error and cast callbacks share. Direct .mp4 or .m3u8 addresses go
 * to the player, any other address is kept as the embed, and once the list runs out the web view
 * loads the first embed or else the episode page.
 */
package ani.appworld.tr.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.gms.cast.framework.CastContext;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.R;
import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;
import app.support.TurkAnimeRepository;

/**
 * Plays episode iPosEpisode of AppUtils.currentAnime: TurkAnimeRepository.fillVideoSources gives
 * the episode page's player entries ("<page>-><onclick>"), each onclick names the player page
 * that holds the video. ExoPlayer plays the videos in turn (the next on an error); a player page
 * without a video, or no video at all, opens in the web player. A Cast session takes the video over.
 * The episode is marked watched and kept as the title's last episode.
 */
public class Episode extends AppCompatActivity implements Player.Listener, SessionAvailabilityListener
{
    /**
     * Captures a single-quoted string containing &v= from an entry's onclick text; for example
     * load('p.php?id=1&v=2') gives p.php?id=1&v=2.
     */
    private static final Pattern PLAYER_PAGE = Pattern.compile("'([^']*&v=[^']*)'");

    private AnimeModel anime;
    private AnimeModel.EpisodeModel episode;
    private ExoPlayer player;
    private CastPlayer castPlayer;
    private StyledPlayerView playerView;
    private WebView webPlayer;
    private final List<String> videos = new ArrayList<>();
    /**
     * Starts at -1 so that playNext's pre-increment begins at index 0.
     */
    private int videoIndex = -1;
    /**
     * Holds the first address met that is neither .mp4 nor .m3u8; the web view tries it before
     * falling back to the episode page.
     */
    private String embed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tr_activity_episode);
        anime = AppUtils.currentAnime;
        int iPosEpisode = getIntent().getIntExtra("iPosEpisode", 0);
        if (anime == null || iPosEpisode >= anime.episodes.size())
        {
            finish();
            return;
        }
        episode = anime.episodes.get(iPosEpisode);
        setTitle(anime.title + " " + episode.title);
        // The episode is marked before any video is found, so it counts as watched even if nothing
        // plays.
        markWatched(iPosEpisode);
        playerView = findViewById(R.id.trPlayerView);
        webPlayer = findViewById(R.id.trWebPlayer);
        // Media requests go through the OkHttp client that AppUtils gives for the episode URL.
        player = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(
                new OkHttpDataSource.Factory(AppUtils.getInstance().getHttpClient(episode.url)))).build();
        player.addListener(this);
        playerView.setPlayer(player);
        try
        {
            // Any failure here leaves castPlayer null, and playNext then always plays on the local
            // player.
            castPlayer = new CastPlayer(CastContext.getSharedInstance(this), new AppUtils.AppMediaItemConverter());
            castPlayer.setSessionAvailabilityListener(this);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        AppUtils.taskExecutor.execute(() -> {
            AnimeModel.SourceModel source = TurkAnimeRepository.getInstance().fillVideoSources(null, anime.title, anime.url, episode.url);
            List<String> found = new ArrayList<>();
            // Entries are handled one after another, each with its own page fetch; an entry that
            // yields no video is dropped.
            for (String link : source.links)
            {
                String video = playerPageVideo(link);
                if (video != null)
                {
                    found.add(video);
                }
            }
            runOnUiThread(() -> {
                videos.addAll(found);
                playNext();
            });
        });
    }

    /** The video (or embed) address on the player page a "<page>-><onclick>" entry names, or null. */
    static String playerPageVideo(String link)
    {
        try
        {
            int arrow = link.indexOf("->");
            String page = link.substring(0, arrow);
            Matcher m = PLAYER_PAGE.matcher(link.substring(arrow + 2));
            if (!m.find())
            {
                return null;
            }
            String playerPage = AppUtils.resolveUrl(page, m.group(1));
            Element src = Jsoup.parse(new HtmlSource(playerPage, page).fetchText()).selectFirst("source[src], video[src], iframe[src]");
            return src == null ? null : AppUtils.resolveUrl(playerPage, src.attr("src"));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** The next video in ExoPlayer; past the last one, the web player (the first embed, else the episode page). */
    private void playNext()
    {
        if (isFinishing() || isDestroyed())
        {
            return;
        }
        // Skips entries that are not direct .mp4 or .m3u8 addresses, keeping the first skipped one
        // as embed. For example, [frame, a.mp4] starting from -1 stops at index 1 with embed =
        // frame. After a player error, the next call runs past the end and opens frame in the web
        // view.
        while (++videoIndex < videos.size() && !videos.get(videoIndex).contains(".mp4") && !videos.get(videoIndex).contains(".m3u8"))
        {
            if (embed == null) embed = videos.get(videoIndex);
        }
        if (videoIndex >= videos.size())
        {
            showWebPlayer(embed != null ? embed : episode.url);
            return;
        }
        Player target = castPlayer != null && castPlayer.isCastSessionAvailable() ? castPlayer : player;
        target.setMediaItem(MediaItem.fromUri(videos.get(videoIndex)));
        target.prepare();
        target.play();
    }

    private void showWebPlayer(String url)
    {
        // ExoPlayer is stopped so it does not keep playing behind the web view.
        player.stop();
        playerView.setVisibility(View.GONE);
        webPlayer.setVisibility(View.VISIBLE);
        webPlayer.getSettings().setJavaScriptEnabled(true);
        webPlayer.loadUrl(url);
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error)
    {
        playNext();
    }

    @Override
    public void onCastSessionAvailable()
    {
        // Acts only while a video is selected. Stepping back one lets playNext land on that same
        // video again, now on the cast player, after the local one is stopped.
        if (videoIndex >= 0 && videoIndex < videos.size())
        {
            videoIndex--;
            player.stop();
            playNext();
        }
    }

    @Override
    public void onCastSessionUnavailable()
    {
    }

    /** Marks the episode watched in the stored anime and keeps its name as the title's last episode. */
    private void markWatched(int index)
    {
        episode.watched = true;
        // If the stored copy's episode count differs, its indices would not line up with this one,
        // so the in-memory anime is saved instead.
        AnimeModel stored = AnimeRepository.load(anime.title);
        if (stored.episodes.size() != anime.episodes.size())
        {
            stored = anime;
        }
        stored.episodes.get(index).watched = true;
        AnimeRepository.save(stored);
        // Detail reads this entry to mark the last watched episode.
        getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).edit().putString(anime.title, episode.title).apply();
    }

    @Override
    protected void onDestroy()
    {
        // Either player can be null if onCreate finished early or the cast setup failed.
        if (player != null)
        {
            player.release();
        }
        if (castPlayer != null)
        {
            castPlayer.setSessionAvailabilityListener(null);
            castPlayer.release();
        }
        super.onDestroy();
    }
}
