package app.support;

import ani.appworld.module.AnimeModel;

/**
 * The es download Detail schedules after AddDownload: DownloadRequest2's queued-episode download,
 * with the episodes' video links read through FollowManager.
 */
public class DownloadJob extends DownloadRequest2 {

    public DownloadJob(String title) {
        super(title);
    }

    @Override
    protected AnimeModel.SourceModel resolve(AnimeModel.SourceModel source, AnimeModel.EpisodeModel episode) {
        return FollowManager.getInstance().resolve(source, null, episode.title, episode.url);
    }
}
