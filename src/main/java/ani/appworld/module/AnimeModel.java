package ani.appworld.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One anime of a source: what the site shows about it plus the app's local state for it
 * (favourite, download, new-episode flag). Field names follow the Indonesian source
 * (AnimeIndoSource, ani.appworld.id); /work/parts/MODEL-NAMES.md lists the other files' synonyms.
 * Persisted as JSON by app.support.AnimeRepository under these field names.
 */
public class AnimeModel implements Serializable {

    // ─── from the site ──────────────────────────────────────────────────────────
    public String title = "";
    public String url = "";
    public String coverUrl = "";
    public String description = "";
    public String score = "";
    public String info = "";
    public String genres = "";
    public String studio = "";
    public String extraInfo = "";
    /** Update date text: the page's "Updated on", else the newest episode's date. */
    public String updatedOn = "";
    public String status = "";
    /** The newest episode (episodes are kept newest first). */
    public String firstEpisodeTitle = "";
    public String firstEpisodeUrl = "";
    public String releaseDate = "";
    public String type = "";
    public String views = "";
    public String rawViews = "";
    public String author = "";
    public String alternateAuthor = "";
    public String altTitle = "";
    public String episodeCount = "";
    public String duration = "";
    public String broadcast = "";
    /** The site list's labels (de): audio language, video quality, subtitles. */
    public String sub = "";
    public String dub = "";
    public String hd = "";
    public List<EpisodeModel> episodes = new ArrayList<>();

    // ─── local state ────────────────────────────────────────────────────────────
    /** A new episode was found by the update check and not yet seen in Detail. */
    public boolean fetched = false;
    /** When the details were last read from the site (ms); details are re-read after 3 hours. */
    public long lastFetched = 0;
    public boolean isFavorite = false;
    public boolean isFollowed = false;
    /** Left out of the new-episode check. */
    public boolean isAdult = false;
    public boolean downloaded = false;
    /** Size of the downloaded files, as display text ("12 MB"). */
    public String storageSize = "";
    public int downloadTime = 0;

    public AnimeModel() { }

    /** Two entries of a list are the same anime when title and page url match. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnimeModel)) return false;
        AnimeModel a = (AnimeModel) o;
        return eq(title, a.title) && eq(url, a.url);
    }

    @Override
    public int hashCode() {
        return 31 * (title == null ? 0 : title.hashCode()) + (url == null ? 0 : url.hashCode());
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static class EpisodeModel implements Serializable {
        public String title = "";
        public String url = "";
        public String date = "";
        public String number = "";
        public List<SourceModel> sources = new ArrayList<>();
        public boolean watched = false;
        /** Watched fraction 0..1 (position / duration). */
        public float progress = 0;
        public String durationText = "";
        /** Picked in Detail's multi-select (download / delete). */
        public boolean selected = false;
        /** 0 none, 1 queued or partly downloaded, 2 downloaded. */
        public int downloadState = 0;
        public long downloadedBytes = 0;
        /** The whole file's size when known (bytes), for the download percentage. */
        public long fileSize = 0;
        /** Downloaded part files of this episode. */
        public List<String> chunks = new ArrayList<>();

        public EpisodeModel() { }
    }

    public static class SourceModel implements Serializable {
        public String name = "";
        public String url = "";
        /** Video/embed URLs found for the episode page. */
        public List<String> links = new ArrayList<>();
        public String info = "";
        /** Player position and duration (ms), kept to resume. */
        public long position = 0;
        public long duration = 0;

        public SourceModel() { }
    }
}
