/*
 * Starts a background download of every queued episode of one stored anime record, looked up by
 * id. run() first rejects a missing record, one whose downloaded flag is false, or a state where
 * canDownload() is false; each rejection clears the download record, refreshes download state and
 * shows a message. Otherwise it builds a DownloadTask, gives it the record through setInput, and
 * submits it at low priority to the application's TaskPool. The task resolves a stream for each
 * queued episode, downloads it into storePath/<id>/<title>.mp4, and saves progress back through
 * AnimeRepository after each step. Success and error both end by clearing the download record and
 * refreshing state.
 */
package app.support;

import android.util.Log;

import ani.appworld.AppUtils;
import ani.appworld.MyApplication;
import ani.appworld.module.AnimeModel;
import ani.appworld.R;

public class AnimeDownloadTask implements Runnable {

    /**
     * Used both as the repository key and as the folder name under AppUtils.storePath.
     */
    private String animeId;

    public AnimeDownloadTask(String id) {
        this.animeId = id;
    }

    @Override
    public void run() {
        AnimeModel anime = AnimeRepository.load(this.animeId);
        if (anime == null || !anime.downloaded) {
            if (anime != null) {
                AppUtils.getInstance().clearDownloadRecord(anime.title);
            }
            AppUtils.getInstance();
            AppUtils.getInstance().refreshDownloadState();
            AppUtils.getInstance().showMessage("'" + this.animeId + "' has some error. Can't download it!");
            return;
        }
        if (!AppUtils.getInstance().canDownload()) {
            AppUtils.getInstance().clearDownloadRecord(anime.title);
            AppUtils.getInstance();
            AppUtils.getInstance().refreshDownloadState();
            AppUtils.getInstance().showMessage(AppUtils.getResString(R.string.txt_download_error));
            return;
        }
        TaskPool taskPool = MyApplication.getApp().getTaskPool();
        // This listener is not inside the DownloadTask subclass, so its anime refers to run()'s
        // local record, not the task's field.
        DownloadTask<AnimeModel, AnimeModel> animeDownloadTask = new DownloadTask<AnimeModel, AnimeModel>(new TaskListeners.ErrorListener() {
            @Override
            public void onError(Throwable th) {
                Log.w(getClass().getSimpleName(), "error => " + th);
                AppUtils.getInstance().clearDownloadRecord(anime.title);
                AppUtils.getInstance();
                AppUtils.getInstance().refreshDownloadState();
            }
        }) {
            // Set by setInput before submission; doWork, getKey and onSuccess read this field
            // rather than run()'s local.
            private AnimeModel anime;

            @Override
            protected void onSuccess(AnimeModel anime) {
                if (anime != null) {
                    // Clearing the flag means a later run() for the same id is rejected by its
                    // first check.
                    anime.downloaded = false;
                    AnimeRepository.save(anime);
                }
                AppUtils.getInstance().clearDownloadRecord(this.anime.title);
                AppUtils.getInstance();
                AppUtils.getInstance().refreshDownloadState();
            }

            @Override
            protected AnimeModel doWork() throws Exception {
                // Walks the episodes from last to first and handles only those whose downloadState
                // is 1.
                for (int j = anime.episodes.size() - 1; j >= 0; j--) {
                    AnimeModel.EpisodeModel item = anime.episodes.get(j);
                    if (item.downloadState == 1) {
                        try {
                            // The global source lookup is best-effort with a 10000 timeout: any
                            // Throwable is printed and the code goes on to DownloadManager
                            // resolution. A fetched source is appended only when it has at least
                            // one link.
                            if (AppUtils.globalSourceEnabled) {
                                String response = AppUtils.httpGet(String.format(AppUtils.globalSourceUrlFormat, "AnimeFrench", AppUtils.encode(anime.title), AppUtils.encode(item.title), AppUtils.encode(item.url)), 10000);
                                if (response != null && !response.isEmpty()) {
                                    AnimeModel.SourceModel fetchedSource = AnimeRepository.parseSource(response);
                                    if (fetchedSource != null && fetchedSource.links.size() > 0) {
                                        item.sources.add(fetchedSource);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // With no sources, one is resolved from scratch. If the first source has
                        // no links, it is re-resolved from that source and replaced in place, so
                        // index 0 is the source used below.
                        if (item.sources.size() == 0) {
                            item.sources.add(DownloadManager.getInstance().resolveSources(null, AnimeDownloadTask.this.animeId, item.title, item.url));
                        } else if (item.sources.get(0).links.size() == 0) {
                            AnimeModel.SourceModel source = item.sources.get(0);
                            item.sources.set(0, DownloadManager.getInstance().resolveSources(source, AnimeDownloadTask.this.animeId, item.title, item.url));
                        }
                        if (item.sources.size() == 0) {
                            continue;
                        }
                        StreamModel stream = AppUtils.getInstance().selectStream(item.sources.get(0).links);
                        // The size is saved before the transfer starts, so the stored record holds
                        // the expected length while the file is downloading.
                        item.downloadedBytes = 0;
                        item.fileSize = AppUtils.getInstance().getContentLength(stream.url, stream.referer);
                        saveEpisode(item, AppUtils.getInstance().getStorageSize(AppUtils.storePath + "/" + AnimeDownloadTask.this.animeId));
                        String title = AnimeDownloadTask.this.animeId + "/" + item.title + ".mp4";
                        // An existing file is taken as complete: both counters are set to its
                        // length, so the check below marks it done if the file is not empty.
                        if (AppUtils.findFile(title, AppUtils.storePath) != null) {
                            item.downloadedBytes = AppUtils.getFileLength(title, AppUtils.storePath);
                            item.fileSize = item.downloadedBytes;
                        } else {
                            try {
                                if (AppUtils.getInstance().downloadFile(stream.url, stream.referer, title, AppUtils.storePath)) {
                                    item.downloadedBytes = AppUtils.getFileLength(title, AppUtils.storePath);
                                    item.fileSize = item.downloadedBytes;
                                } else if (!AppUtils.getInstance().canDownload()) {
                                    AppUtils.getInstance().clearDownloadRecord(anime.title);
                                    AppUtils.getInstance().getCurrentActivity().runOnUiThread(() -> this.showDownloadError());
                                    android.util.Log.w("AnimeDownloadTask", AppUtils.getResString(R.string.txt_download_error));
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                android.util.Log.w("AnimeDownloadTask", e.getLocalizedMessage());
                            }
                        }
                        // For example, fileSize 5000000 with 5000000 bytes on disk sets state 2. A
                        // zero content length or a failed transfer leaves the episode at state 1.
                        if (item.downloadedBytes == item.fileSize && item.fileSize > 0L) {
                            item.downloadState = 2;
                        }
                        anime.storageSize = AppUtils.getInstance().getStorageSize(AppUtils.storePath + "/" + AnimeDownloadTask.this.animeId);
                        saveEpisode(item, anime.storageSize);
                    }
                }
                // Reloads so that onSuccess gets the record with every episode's saved changes.
                return AnimeRepository.load(AnimeDownloadTask.this.animeId);
            }

            /**
             * Reloads the stored record, so other episodes' stored changes are kept, and saves it
             * with item in its episode's place; item keeps the stored watched flag.
             */
            private void saveEpisode(AnimeModel.EpisodeModel item, String storageSize) {
                AnimeModel animeModel = AnimeRepository.load(AnimeDownloadTask.this.animeId);
                animeModel.storageSize = storageSize;
                for (int i = 0; i < animeModel.episodes.size(); i++) {
                    AnimeModel.EpisodeModel episode = animeModel.episodes.get(i);
                    // Episodes are matched by url, and only the first match is replaced. With no
                    // match, only storageSize changes in the saved record.
                    if (item.url.contentEquals(episode.url)) {
                        item.watched |= episode.watched;
                        animeModel.episodes.set(i, item);
                        break;
                    }
                }
                AnimeRepository.save(animeModel);
            }

            private void showDownloadError() {
                AppUtils.getInstance().showMessage(AppUtils.getResString(R.string.txt_download_error));
            }

            @Override
            public void setInput(AnimeModel anime) {
                this.anime = anime;
            }

            @Override
            public String getKey() {
                // Reads the input field, so it needs setInput to have run first, as run() does
                // before submitting.
                return anime.title;
            }
        };
        // Must come before submit, because doWork and getKey read the input field.
        animeDownloadTask.setInput(anime);
        animeDownloadTask.setPriority(DownloadTask.Priority.LOW);
        taskPool.submit(animeDownloadTask);
    }
}
