package app.support;

import ani.appworld.module.AnimeModel;

/**
 * The download the vi Detail starts after AddDownload (AppUtils.addDownload(title, new
 * DownloadRequest(title))): DownloadRequest2's download of the queued episodes, with each
 * episode's video links read through NotificationScheduler.resolveSource.
 */
public class DownloadRequest extends DownloadRequest2 {

    private final String title;

    public DownloadRequest(String title) {
        super(title);
        this.title = title;
    }

    @Override
    protected AnimeModel.SourceModel resolve(AnimeModel.SourceModel source, AnimeModel.EpisodeModel episode) {
        return NotificationScheduler.getInstance().resolveSource(source, title, episode.title, episode.url);
    }
}
