package app.support;

import ani.appworld.module.AnimeModel;

/**
 * The download the it Detail starts after AddDownload (AppUtils.startDownload(title, new
 * ProgressListener(title))): DownloadRequest2's download of the queued episodes, with each
 * episode's video links read through NotificationScheduler3.fetchEpisodeLinks.
 */
public class ProgressListener extends DownloadRequest2 {

    private final String title;

    public ProgressListener(String title) {
        super(title);
        this.title = title;
    }

    @Override
    protected AnimeModel.SourceModel resolve(AnimeModel.SourceModel source, AnimeModel.EpisodeModel episode) {
        AnimeModel anime = AnimeRepository.find(title);
        return NotificationScheduler3.getInstance().fetchEpisodeLinks(source, title, episode.title, episode.url, anime == null ? "" : anime.url);
    }
}
