package app.support;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;

/**
 * The download the es and ru Details schedule after AddDownload: DownloadRequest2's queued-episode
 * download, with the episodes' video links read through the current source's class (ru AnimeUrls,
 * else es FollowManager).
 */
public class DownloadJob extends DownloadRequest2 {

    public DownloadJob(String title) {
        super(title);
    }

    @Override
    protected AnimeModel.SourceModel resolve(AnimeModel.SourceModel source, AnimeModel.EpisodeModel episode) {
        if ("ru".equalsIgnoreCase(AppUtils.animeSource)) {
            return AnimeUrls.getInstance().loadSource(source, null, episode.title, episode.url, episode.url);
        }
        return FollowManager.getInstance().resolve(source, null, episode.title, episode.url);
    }
}
