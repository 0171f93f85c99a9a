/*
 * Downloads an anime's queued episodes in the background. run checks the stored anime and hands
 * downloadQueued to the task pool. downloadQueued walks the episodes, videoUrlOf picks a link
 * through resolve (which subclasses override), download streams the file, and record writes
 * progress back into the stored anime. All of them share the title's download record in AppUtils:
 * every exit from run ends it, and the loops stop once it is gone.
 */
package app.support;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.MyApplication;
import ani.appworld.module.AnimeModel;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The download Detail schedules after AddDownload (AppUtils.scheduleDownload(title, new
 * DownloadRequest2(title))): queues one low-priority task on the app's TaskPool that fetches the
 * anime's queued episodes (downloadState 1), oldest first, into
 * storePath/<anime title>/<episode title>.mp4 (path cleaned like every stored path). An episode's
 * video link comes from AnimeIndoSource.loadVideoLinks; only direct video files (.mp4) can be
 * saved. While a file is written it is "<name>.mp4.download"; finished episodes get state 2.
 * Dropping the title's download record (Detail's cancel) stops the task between blocks.
 */
public class DownloadRequest2 implements Runnable {

    private static final String TAG = "DownloadRequest2";

    private final String title;

    public DownloadRequest2(String title) {
        this.title = title;
    }

    @Override
    public void run() {
        AnimeModel anime = AnimeRepository.find(title);
        // When there is nothing to download, the record is ended at once so it does not stay
        // registered.
        if (anime == null || !anime.downloaded || AppUtils.storePath == null) {
            AppUtils.getInstance().finishDownloadRecord(title, this);
            return;
        }
        // Inside the anonymous task below, "this" would be the task, so the request is captured
        // here for finishDownloadRecord.
        final DownloadRequest2 request = this;
        // Any exception from doWork reaches this listener, so the record is ended on failure as
        // well as on success.
        DownloadTask<String, Integer> task = new DownloadTask<String, Integer>(th -> {
            Log.w(TAG, "download of '" + title + "' failed: " + th);
            AppUtils.getInstance().finishDownloadRecord(title, request);
        }) {
            @Override
            protected Integer doWork() throws Exception {
                return downloadQueued();
            }

            @Override
            protected void onSuccess(Integer count) {
                Log.d(TAG, "'" + title + "': " + count + " episode(s) downloaded");
                AppUtils.getInstance().finishDownloadRecord(title, request);
            }
        };
        task.setInput(title);
        task.setPriority(DownloadTask.Priority.LOW);
        MyApplication.getApp().getTaskPool().submit(task);
    }

    /** Downloads every queued episode; returns how many were finished. */
    private int downloadQueued() throws Exception {
        AnimeModel anime = AnimeRepository.find(title);
        if (anime == null) return 0;
        int done = 0;
        // Works on a copy of the episode list taken once, so the saves made by record do not
        // change the list being walked.
        List<AnimeModel.EpisodeModel> episodes = new ArrayList<>(anime.episodes);
        for (int i = episodes.size() - 1; i >= 0; i--) {
            // Once the record is dropped, no further episode starts, and the count finished so far
            // is returned.
            if (!AppUtils.getInstance().hasDownloadRecord(title)) break;
            AnimeModel.EpisodeModel episode = episodes.get(i);
            if (episode.downloadState != 1) continue;
            String videoUrl = videoUrlOf(episode);
            if (videoUrl == null) {
                Log.w(TAG, "no downloadable video for '" + title + "' / '" + episode.title + "'");
                continue;
            }
            if (download(episode.title, videoUrl)) done++;
        }
        return done;
    }

    /** The first direct video file among the episode's links (resolved through the source). */
    private String videoUrlOf(AnimeModel.EpisodeModel episode) {
        List<AnimeModel.SourceModel> sources = new ArrayList<>(episode.sources);
        // With no stored source, one null entry is tried, so resolve still runs once and builds a
        // new source.
        if (sources.isEmpty()) sources.add(null);
        for (AnimeModel.SourceModel source : sources) {
            AnimeModel.SourceModel resolved = source;
            // Stored sources that already have links are used as they are; only empty or null ones
            // are looked up again.
            if (resolved == null || resolved.links.isEmpty()) {
                resolved = resolve(source, episode);
            }
            if (resolved == null) continue;
            for (String link : resolved.links) {
                // The query string is cut off before testing the extension: "a/b.MP4?t=1" becomes
                // "a/b.mp4" and matches.
                if (link != null && link.toLowerCase().split("\\?")[0].endsWith(".mp4")) return link;
            }
        }
        return null;
    }

    /** The episode's video links, read through the source's class (it: ProgressListener). */
    protected AnimeModel.SourceModel resolve(AnimeModel.SourceModel source, AnimeModel.EpisodeModel episode) {
        return AnimeIndoSource.getInstance().loadVideoLinks(source, title, episode.title, episode.url);
    }

    private boolean download(String episodeTitle, String videoUrl) throws Exception {
        // Every character other than ASCII word characters, Cyrillic letters, "_", "/", "." and
        // "-" is removed, spaces included: "Ep 1: Start" becomes "Ep1Start".
        String base = (AppUtils.storePath + "/" + title + "/" + episodeTitle)
                .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        File target = new File(base + ".mp4");
        File part = new File(base + ".mp4.download");
        File folder = target.getParentFile();
        // If the folder cannot be created, the episode counts as not downloaded.
        if (folder != null && !folder.exists() && !folder.mkdirs()) return false;

        long written = 0;
        long lastSaved = 0;
        Request httpRequest = new Request.Builder().url(videoUrl).build();
        try (Response response = AppUtils.getInstance().httpClientFor(videoUrl).newCall(httpRequest).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, videoUrl + " answered " + response.code());
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The record is checked before each block of up to 64 KiB, so a cancel stops
                    // the write within one block.
                    if (!AppUtils.getInstance().hasDownloadRecord(title)) return false;
                    out.write(buffer, 0, n);
                    written += n;
                    // Progress is saved about once per MiB: a 3.5 MiB file saves state 1 at about
                    // 1, 2 and 3 MiB.
                    if (written - lastSaved >= 1024 * 1024) {
                        lastSaved = written;
                        record(episodeTitle, 1, written, null);
                    }
                }
            }
        }
        // An earlier file with the same name is replaced. The rename happens only after both
        // streams are closed.
        if (target.exists() && !target.delete()) return false;
        if (!part.renameTo(target)) return false;
        record(episodeTitle, 2, written, target.getAbsolutePath());
        return true;
    }

    /** Writes the episode's state into the stored anime (re-read, so other screens' changes stay). */
    private void record(String episodeTitle, int state, long bytes, String file) {
        // The class-wide lock makes every instance, subclasses included, run this read, change and
        // save one at a time.
        synchronized (DownloadRequest2.class) {
            AnimeModel stored = AnimeRepository.find(title);
            if (stored == null) return;
            for (AnimeModel.EpisodeModel ep : stored.episodes) {
                // Every episode with this title gets the new state.
                if (!ep.title.equals(episodeTitle)) continue;
                ep.downloadState = state;
                ep.downloadedBytes = bytes;
                if (file != null && !ep.chunks.contains(file)) ep.chunks.add(file);
            }
            if (state == 2) {
                // The storage size is recomputed only when an episode finishes, from the whole
                // folder of the anime.
                stored.storageSize = AppUtils.getInstance().getStorageSize(AppUtils.storePath + "/" + title);
            }
            AnimeRepository.save(stored);
        }
    }
}
