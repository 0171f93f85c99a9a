/*
 * Shows the detail screen for one anime: its metadata, its episode list, a comments web page, and
 * controls to download or delete its files. onCreate fills the views from the shared model, binds
 * a DetailAdapter and, when online, starts LoadDataTask. That task checks which episode files
 * exist on disk, then calls showData on the UI thread to refresh the views and scroll to the last
 * watched episode. While a download runs, the loadDataInfo runnable polls progress and storage
 * every 30 seconds; onResume starts it and onPause stops it. The field anime is replaced by
 * AppUtils.refreshAnime many times and saved through AnimeRepository, and btnDownload's Integer
 * tag (0, 1 or 2) carries the download state between handlers.
 */
package ani.appworld.fr.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.MyWebView;
import ani.appworld.MyWebViewClient;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.AppUtils;
import ani.appworld.fr.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import ani.appworld.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.support.AdManager;
import app.support.AnimeDownloadTask;
import app.support.AnimeRepository;
import app.support.DownloadManager;
import app.support.CoverImageLoader;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

import org.apache.commons.io.FileUtils;

public class Detail extends AppCompatActivity {
    /**
     * Does the disk checks off the UI thread. The activity is held through a WeakReference so a
     * running task does not keep a closed screen in memory. The model is captured once, in the
     * constructor. onPostExecute ignores the returned list and only calls showData.
     */
    private static class LoadDataTask extends AsyncTask<String, Void, List<AnimeModel.EpisodeModel>> {
        private WeakReference<Detail> activityRef;
        private AnimeModel anime;

        /**
         * Dereferences the activity straight away, so the activity and its anime must be non-null
         * when this runs. loadData only calls it from onCreate, after the model has been
         * refreshed.
         */
        private LoadDataTask(Detail detail) {
            this.activityRef = new WeakReference<>(detail);
            this.anime = this.activityRef.get().anime;
        }

        @Override
        protected List<AnimeModel.EpisodeModel> doInBackground(String... urls) {
            try {
                // Any exception from here to the return is caught below, so a failure in prepare
                // also skips the episode file checks.
                DownloadManager.getInstance().prepare(this.anime.title, this.anime, this.anime.url);
                // Only ids in the default pref store's "DOWNLOAD" list get their episode files
                // checked. Every other anime has its storage size cleared to "", which later makes
                // onResume and loadDataInfo measure the folder again.
                if (AppUtils.getInstance().defaultListStore().getStringList("DOWNLOAD").contains(this.anime.title)) {
                    for (AnimeModel.EpisodeModel episodeModel : this.anime.episodes) {
                        // An episode marked 2 is first lowered to 1 and is raised back to 2 only
                        // if its file is still found, so a file deleted outside the app drops back
                        // to 1. For example, episode file name "ep01" of anime "X" is looked up as
                        // "X/ep01.mp4" under storePath.
                        if (episodeModel.downloadState == 2) {
                            episodeModel.downloadState = 1;
                        }
                        File findFile = AppUtils.findFile(this.anime.title + "/" + episodeModel.title + ".mp4", AppUtils.storePath);
                        if (findFile != null) {
                            episodeModel.downloadState = 2;
                        }
                    }
                    AnimeModel animeModel = this.anime;
                    // The text shown in txtStorage comes from this folder, storePath + "/" + id.
                    animeModel.storageSize = AppUtils.getInstance().getStorageSize(AppUtils.storePath + "/" + this.anime.title);
                } else {
                    this.anime.storageSize = "";
                }
                // The episodes are changed in place on the shared model, so the adapter sees the
                // new states without the list being passed on.
                return this.anime.episodes;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AnimeModel.EpisodeModel> list) {
            // cancel(true) from onDestroy, or a collected activity, skips the UI update. Nothing
            // else guards showData against a closed screen.
            if (!isCancelled() && this.activityRef.get() != null) {
                this.activityRef.get().showData();
            }
        }
    }

    /**
     * Its tag is always set in onCreate before any click can happen. The click handler reads 0 as
     * "start a download" and any other value as "stop it".
     */
    private ImageButton btnDownload;
    private ImageButton btnSearchByAuthor;
    private ImageButton btnShowFullDesc;
    private ImageButton btnStorage;
    private DetailAdapter detailAdapter;
    private String htmlComment;
    private ImageView imgAnime;
    private ImageView imgStatus;
    private LinearLayout layoutComment;
    private LinearLayout layoutEpisode;
    private LinearLayout layoutRelated;
    private TextView lblComment;
    private TextView lblCommentCount;
    private TextView lblEpisode;
    /**
     * Holds the latest task made by loadData so onDestroy can cancel it.
     */
    private LoadDataTask loadDataAsync;
    private RecyclerView lstDetail;
    /**
     * One dialog is shared by the main comment WebView and any popup WebView. Each page start
     * dismisses the previous dialog before showing a new one, and progress 100 dismisses it.
     */
    private ProgressDialog mProgress;
    private ToolTipRelativeLayout toolTipRelativeLayout;
    private TextView txtAnime;
    private TextView txtAuthor;
    private TextView txtDesc;
    private TextView txtEpisodes;
    private TextView txtGenres;
    private TextView txtPercent;
    private TextView txtStorage;
    private TextView txtUpdate;
    private TextView txtViews;
    private TextView txtYear;
    private MyWebView webComment;
    private RelativeLayout webLayout;
    /**
     * Copied from the static AppUtils.currentAnime when the activity is constructed. It is null
     * after the process has been restarted, in which case onCreate restores it through
     * onRestoreData. It is reassigned from refreshAnime throughout, so any code holding the
     * earlier object may see stale data.
     */
    private AnimeModel anime = AppUtils.currentAnime;
    /**
     * Stays -1 here and is only passed to the DetailAdapter constructor.
     */
    private int selected_position = -1;
    /**
     * True while the list is not idle, and after the automatic scroll to the last watched episode.
     * It stops that scroll from repeating and holds back the deferred notify in onScrolled.
     */
    private boolean isScroll = false;
    /**
     * Marks a pending refresh. The next onScrolled call, made while isScroll is false, runs
     * notifyDataSetChanged once and clears this flag.
     */
    private boolean isNotifyData = false;
    /**
     * Created during construction on the main thread, so the runnables it posts run on the UI
     * thread and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * True only until the first onResume ends, so that first resume skips the storage refresh that
     * onCreate and LoadDataTask already cover.
     */
    private boolean isInit = true;
    // While a download runs, refreshes progress and storage size every 30 seconds
    private Runnable loadDataInfo = new Runnable() {
        @Override
        public void run() {
            // Clears any queued copy first. onResume and onActivityResult also call run()
            // directly, and without this each direct call would start another 30-second chain.
            Detail.this.mHandler.removeCallbacks(Detail.this.loadDataInfo);
            // While downloading, the model is refreshed, the percent and storage tasks start, and
            // a new run is scheduled 30000 ms later. Once downloading is false, the button is
            // reset to tag 0 and nothing is rescheduled, so polling stops by itself.
            if (Detail.this.anime.downloaded) {
                Detail detail = Detail.this;
                detail.anime = AppUtils.getInstance().refreshAnime(detail.anime);
                new AppUtils.PercentTask(Detail.this.txtPercent).executeOnExecutor(AppUtils.dataExecutor, new AnimeModel[]{Detail.this.anime});
                new AppUtils.StorageSizeTask(Detail.this.txtStorage).executeOnExecutor(AppUtils.dataExecutor, new String[]{AppUtils.storePath + "/" + Detail.this.anime.title});
                Detail.this.mHandler.postDelayed(Detail.this.loadDataInfo, 30000);
                return;
            }
            Detail.this.txtPercent.setText("");
            Detail.this.btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
            Detail.this.btnDownload.setTag(Integer.valueOf(0));
            // An empty size or "0 bytes" is measured again from disk. Any other cached text is
            // shown as it is.
            if (Detail.this.anime.storageSize.isEmpty() || Detail.this.anime.storageSize.contentEquals("0 bytes")) {
                new AppUtils.StorageSizeTask(Detail.this.txtStorage).executeOnExecutor(AppUtils.dataExecutor, new String[]{AppUtils.storePath + "/" + Detail.this.anime.title});
            } else {
                Detail.this.txtStorage.setText(Detail.this.anime.storageSize);
            }
        }
    };

    /**
     * Binds every view field and sets the two button handlers. It must run after setContentView
     * and before any other method here touches these fields.
     */
    private void initPage() {
        this.imgAnime = findViewById(R.id.imgAnime);
        this.imgStatus = findViewById(R.id.imgStatus);
        this.txtUpdate = findViewById(R.id.txtUpdate);
        this.txtAnime = findViewById(R.id.txtAnime);
        this.txtGenres = findViewById(R.id.txtGenres);
        this.txtEpisodes = findViewById(R.id.txtEpisodes);
        this.txtAuthor = findViewById(R.id.txtAuthor);
        this.txtYear = findViewById(R.id.txtYear);
        this.txtViews = findViewById(R.id.txtViews);
        this.txtDesc = findViewById(R.id.txtDesc);
        this.txtStorage = findViewById(R.id.txtStorage);
        this.txtPercent = findViewById(R.id.txtPercent);
        this.lstDetail = findViewById(R.id.lstDetail);
        this.layoutRelated = findViewById(R.id.layoutRelated);
        this.btnStorage = findViewById(R.id.btnStorage);
        this.btnDownload = findViewById(R.id.btnDownload);
        this.btnShowFullDesc = findViewById(R.id.btnShowFullDesc);
        this.btnSearchByAuthor = findViewById(R.id.btnSearchByAuthor);
        this.layoutEpisode = findViewById(R.id.layoutEpisode);
        this.layoutComment = findViewById(R.id.layoutComment);
        this.lblEpisode = findViewById(R.id.lblEpisode);
        this.lblComment = findViewById(R.id.lblComment);
        this.lblCommentCount = findViewById(R.id.lblCommentCount);
        this.webLayout = findViewById(R.id.webLayout);
        this.webComment = findViewById(R.id.webComment);
        // A transparent background lets the layout behind show through the comment page.
        this.webComment.setBackgroundColor(Color.TRANSPARENT);
        this.layoutRelated.setVisibility(View.GONE);
        this.btnStorage.setOnTouchListener(new TouchFeedbackListener());
        this.btnDownload.setOnTouchListener(new TouchFeedbackListener());
        // Opens a dialog with three buttons: positive wipes everything for this anime,
        // neutral deletes only the selected episodes, and negative closes the dialog.
        this.btnStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                AlertDialog alertDialog = new AlertDialog.Builder(Detail.this).create();
                alertDialog.setMessage(AppUtils.getString(R.string.lbl_if_delete_download_data));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.lbl_remove_download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the download and resets the stored copy of the anime: not
                        // downloading, every episode back to state 0 with no bytes and no parts,
                        // and an empty size. this.anime itself is refreshed afterwards in the
                        // runOnUiThread block.
                        AppUtils.getInstance().clearDownloadRecord(Detail.this.anime.title);
                        AppUtils.getInstance();
                        AppUtils.getInstance().refreshDownloadState();
                        AnimeModel savedAnime = AnimeRepository.find(Detail.this.anime.title);
                        if (savedAnime != null) {
                            savedAnime.downloaded = false;
                            for (EpisodeModel episode : savedAnime.episodes) {
                                episode.downloadState = 0;
                                episode.downloadedBytes = 0;
                                episode.chunks.clear();
                            }
                            savedAnime.storageSize = "";
                            savedAnime.lastFetched = 0;
                            AnimeRepository.save(savedAnime);
                        }
                        // Keep only word characters, Cyrillic letters and path characters
                        String replaceAll = (AppUtils.storePath + "/" + Detail.this.anime.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File file = new File(replaceAll);
                        try {
                            // cleanDirectory empties the folder but keeps it. A failure, such as a
                            // folder that does not exist, is logged and the remaining steps still
                            // run.
                            FileUtils.cleanDirectory(file);
                        } catch (Throwable e) {
                            Log.e("cleanDirectory", e.getMessage());
                            e.printStackTrace();
                        }
                        // Removes the id from the "DOWNLOAD" list, so the next LoadDataTask skips
                        // the file checks and clears the storage size.
                        ArrayList<String> stringList = AppUtils.getInstance().listStore(Detail.this).getStringList("DOWNLOAD");
                        stringList.remove(Detail.this.anime.title);
                        AppUtils.getInstance().listStore(Detail.this).putStringList("DOWNLOAD", stringList);
                        AppUtils.getInstance().setDataChanged(Detail.this.getApplicationContext(), true);
                        // Measures the same cleaned path that was just emptied, so the label shows
                        // what is left on disk.
                        new AppUtils.StorageSizeTask(Detail.this.txtStorage).executeOnExecutor(AppUtils.dataExecutor, new String[]{replaceAll});
                        // The dialog callback already runs on the UI thread, where runOnUiThread
                        // runs the block at once. The model is refreshed before the adapter is
                        // told to redraw.
                        Detail.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Detail.this.anime = AppUtils.getInstance().refreshAnime(Detail.this.anime);
                                Detail.this.detailAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, AppUtils.getString(R.string.lbl_remove_file_only), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For each selected episode, removes the file storePath/id/fileName.mp4
                        // and the directory storePath/id/fileName after the same character
                        // filter. A failed delete is printed, and the loop goes on to the next
                        // episode.
                        for (EpisodeModel episode : Detail.this.anime.episodes) {
                            if (episode.selected) {
                                String episodePath = (AppUtils.storePath + "/" + Detail.this.anime.title + "/" + episode.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File file = new File(episodePath);
                                try {
                                    FileUtils.deleteQuietly(new File(episodePath + ".mp4"));
                                    FileUtils.deleteDirectory(file);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Measures the anime folder after the deletions. A missing folder counts
                        // as 0 and gives "0 bytes", and a failure leaves totalSize as "".
                        // byteCountToDisplaySize rounds down to whole units, so 1536000 bytes
                        // becomes "1 MB".
                        String totalSize = "";
                        String storeFolder = AppUtils.storePath + "/" + Detail.this.anime.title;
                        try {
                            long sizeStorage = 0;
                            File storeFile = new File(storeFolder.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
                            if (storeFile.exists()) {
                                sizeStorage = FileUtils.sizeOfDirectory(storeFile);
                            }
                            totalSize = FileUtils.byteCountToDisplaySize(sizeStorage);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Refreshes first so the per-episode reset below, and the save, land on
                        // the object that is current now. The episodes reset are the ones flagged
                        // selected on this refreshed model.
                        Detail.this.anime = AppUtils.getInstance().refreshAnime(Detail.this.anime);
                        for (EpisodeModel episode : Detail.this.anime.episodes) {
                            if (episode.selected) {
                                episode.downloadState = 0;
                                episode.downloadedBytes = 0;
                                episode.chunks.clear();
                            }
                        }
                        Detail.this.anime.storageSize = totalSize;
                        // Stores the new size with lastChecked reset to 0, as the delete-all
                        // branch does.
                        Detail.this.anime.lastFetched = 0;
                        AnimeRepository.save(Detail.this.anime);
                        Detail.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Detail.this.txtStorage.setText(Detail.this.anime.storageSize);
                                Detail.this.detailAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.action_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        // Tag 0 runs the ad hook, stores the refreshed model in AppUtils.currentAnime and starts
        // AddDownload with request code 0, whose result comes back in onActivityResult. Tags 1 and
        // 2 reset the button to 0, remove the anime from the downloads, clear the cache and save
        // the stored copy as not downloading.
        this.btnDownload.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            // The cast assumes the tag is an Integer. Every place here that sets it stores Integer
            // 0, 1 or 2.
            if (((Integer) this.btnDownload.getTag()).intValue() == 0) {
                AdManager.prepareDownloadAd(this);
                AppUtils.currentAnime = AppUtils.getInstance().refreshAnime(this.anime);
                startActivityForResult(new Intent(this, AddDownload.class), 0);
            } else {
                this.btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
                this.btnDownload.setTag(Integer.valueOf(0));
                AppUtils.getInstance().clearDownloadRecord(this.anime.title);
                AppUtils.getInstance();
                AppUtils.getInstance().refreshDownloadState();
                AnimeModel savedAnime = AnimeRepository.find(this.anime.title);
                if (savedAnime != null) {
                    savedAnime.downloaded = false;
                    AnimeRepository.save(savedAnime);
                }
            }
        });
    }

    /**
     * Runs on the UI thread from LoadDataTask.onPostExecute. It refreshes the model, saves it with
     * needsRefresh false, fills the views again and restores the last watched episode. Its view
     * updates largely repeat those in onCreate.
     */
    private void showData() {
        this.anime = AppUtils.getInstance().refreshAnime(this.anime);
        if (!AppUtils.isNullOrEmpty(this.anime.genres) && !AppUtils.getInstance().isOffline(this)) {
            // Sets hasBlockedGenre when any entry of DownloadManager.blockedGenres appears in the genres text,
            // ignoring case. A match shows a toast and empties the episode list before the adapter
            // is notified.
            Iterator it = DownloadManager.blockedGenres.iterator();
            boolean hasBlockedGenre = false;
            while (true) {
                if (it.hasNext()) {
                    if (AppUtils.containsText(this.anime.genres, (String) it.next())) {
                        hasBlockedGenre = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (hasBlockedGenre) {
                Toast.makeText(AppUtils.getInstance().getCurrentActivity(), AppUtils.getString(R.string.lbl_cant_parse_this_anime), Toast.LENGTH_LONG).show();
                this.anime.episodes.clear();
            }
        }
        this.detailAdapter.notifyDataSetChanged();
        // Cleared before saving, so the saved copy records that this refresh has been done.
        this.anime.fetched = false;
        AnimeRepository.save(this.anime);
        // The status is compared, ignoring case, with one localized string to choose between two
        // icons.
        if (AppUtils.getString(R.string.lbl_present).equalsIgnoreCase(this.anime.status)) {
            this.imgStatus.setImageResource(R.drawable.status_present);
        } else {
            this.imgStatus.setImageResource(R.drawable.status_not_completed);
        }
        if (AppUtils.isNullOrEmpty(this.anime.updatedOn)) {
            this.txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            this.txtUpdate.setVisibility(View.VISIBLE);
            this.txtUpdate.setText(this.anime.updatedOn);
        }
        // Shows the count followed by the lowercased label, for example 12 episodes gives "12 "
        // plus the label.
        TextView textView = this.txtEpisodes;
        StringBuilder sb = new StringBuilder();
        sb.append(this.anime.episodes.size());
        sb.append(" ");
        sb.append(AppUtils.getString(R.string.lbl_episodes).toLowerCase());
        textView.setText(sb.toString());
        this.txtViews.setText(this.anime.views);
        if (!AppUtils.isNullOrEmpty(this.anime.views)) {
            try {
                // Strips every non-digit and parses what is left. For example, "12 345 vues" gives
                // 12345, shown as "12,345 views" in an English locale. If no digits are left, or
                // the number is too long for a long, parseLong throws and the raw text set just
                // above stays.
                long viewCount = Long.parseLong(this.anime.views.replaceAll("[^\\d]", ""));
                TextView viewsLabel = this.txtViews;
                StringBuilder viewsText = new StringBuilder();
                viewsText.append(new DecimalFormat("#,###,###").format(viewCount));
                viewsText.append(" views");
                viewsLabel.setText(viewsText.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppUtils.isNullOrEmpty(this.anime.rawViews)) {
            this.txtViews.setText(AppUtils.formatViews(this.anime.rawViews));
        }
        this.txtGenres.setText(this.anime.genres);
        this.txtAuthor.setText(this.anime.author);
        if (AppUtils.isNullOrEmpty(this.anime.author)) {
            this.txtAuthor.setText(this.anime.alternateAuthor);
        }
        // A year such as "2019" is shown as "[2019]". An empty year hides the field here, while
        // onCreate leaves it visible.
        if (!AppUtils.isNullOrEmpty(this.anime.releaseDate)) {
            TextView yearLabel = this.txtYear;
            StringBuilder yearText = new StringBuilder();
            yearText.append("[");
            yearText.append(this.anime.releaseDate);
            yearText.append("]");
            yearLabel.setText(yearText.toString());
        } else {
            this.txtYear.setVisibility(View.GONE);
        }
        if (!AppUtils.isNullOrEmpty(this.anime.coverUrl)) {
            // The cover is cached under the file name id + ".jpg" in coverPath. The same four
            // arguments are used in onCreate and showImageFull.
            new CoverImageLoader(this.imgAnime).executeOnExecutor(AppUtils.imageExecutor, new String[]{this.anime.coverUrl, this.anime.title + ".jpg", AppUtils.coverPath, "1"});
        }
        this.txtDesc.setText(this.anime.description);
        this.txtDesc.setMovementMethod(new ScrollingMovementMethod());
        // Descriptions shorter than 100 characters hide the full-description button. INVISIBLE
        // keeps its space in the layout. description must be non-null here.
        if (this.anime.description.length() < 100) {
            this.btnShowFullDesc.setVisibility(View.INVISIBLE);
        } else {
            this.btnShowFullDesc.setVisibility(View.VISIBLE);
        }
        // When the author field is empty, the search-by-author button is removed from the layout.
        if (this.anime.author.isEmpty()) {
            this.btnSearchByAuthor.setVisibility(View.GONE);
        } else {
            this.btnSearchByAuthor.setVisibility(View.VISIBLE);
        }
        // Selecting a single-line TextView is what lets a marquee ellipsis set in the layout start
        // scrolling long genre and author text.
        this.txtGenres.setSingleLine();
        this.txtGenres.setSelected(true);
        this.txtAuthor.setSingleLine();
        this.txtAuthor.setSelected(true);
        // The update text is saved under "DATE-" + title. The value stored under the bare title
        // (the last episode Episode played) is compared below with episode titles.
        SharedPreferences sharedPreferences = getSharedPreferences("AnimeFrenchInfo", MODE_PRIVATE);
        sharedPreferences.edit().putString("DATE-" + this.anime.title, this.anime.updatedOn).apply();
        String selectedEpisode = sharedPreferences.getString(this.anime.title, "");
        if (!selectedEpisode.isEmpty()) {
            // Position of the last watched episode
            int i = 0;
            // Linear search that ignores case. When nothing matches, i ends at episodes.size(), no
            // scroll happens, and that value is still passed to setSelectedPos.
            while (i < this.anime.episodes.size() && !this.anime.episodes.get(i).title.equalsIgnoreCase(selectedEpisode)) {
                i++;
            }
            if (i < this.anime.episodes.size() && !this.isScroll) {
                // Scrolls only once per resume cycle: isScroll is set here and is cleared again in
                // onResume and refreshData.
                this.lstDetail.smoothScrollToPosition(i);
                this.isScroll = true;
            }
            this.detailAdapter.setSelectedPos(i);
        }
        // Setting isNotifyData asks the next onScrolled call to redraw the list once with the
        // final data.
        this.detailAdapter.isLoading = false;
        this.isNotifyData = true;
    }

    /**
     * With an empty list the target position is -1. Any exception from the scroll call is caught
     * and printed.
     */
    public void gotoBottom(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        try {
            if (this.lstDetail != null) {
                this.lstDetail.smoothScrollToPosition(this.anime.episodes.size() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (this.lstDetail != null) {
            this.lstDetail.smoothScrollToPosition(0);
        }
    }

    /**
     * Sets up the comment WebView and loads the comment page for this anime. showComment calls it
     * every time, so the page is reloaded on each switch to comments.
     */
    public void initDataComment() {
        WebSettings settings = this.webComment.getSettings();
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        int currentVersion = Build.VERSION.SDK_INT;
        // Third-party cookies are accepted for this WebView only. The SDK value read above is used
        // later for the renderer priority check.
        instance.setAcceptThirdPartyCookies(this.webComment, true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        this.webComment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // http media loads inside https pages, http scripts do not.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportZoom(true);
        if (currentVersion >= Build.VERSION_CODES.O) {
            // true waives that priority while the view is not visible.
            this.webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }
        this.webComment.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Each page start closes any open progress dialog before showing a new one, so at most one
        // is ever on screen.
        this.webComment.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                try {
                    if (Detail.this.mProgress != null) {
                        Detail.this.mProgress.dismiss();
                    }
                    Detail detail = Detail.this;
                    detail.mProgress = ProgressDialog.show(AppUtils.getInstance().getCurrentActivity(), null, AppUtils.getString(R.string.plz_wait), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Supports popup windows: onCreateWindow stacks a new MyWebView at index 0 of webLayout
        // and hides the main one, and onCloseWindow removes index 0, hides the keyboard and shows
        // the main view again.
        this.webComment.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView webView) {
                Detail.this.webLayout.removeViewAt(0);
                ((InputMethodManager) AppUtils.getInstance().getCurrentActivity().getSystemService("input_method")).hideSoftInputFromWindow(webView.getWindowToken(), 0);
                Detail.this.webComment.setVisibility(View.VISIBLE);
                Detail.this.webComment.requestFocus();
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
                // The popup gets the same JavaScript, zoom, storage and mixed-content settings as
                // the main view, but its cookie settings are not changed here.
                MyWebView myWebView = new MyWebView(AppUtils.getInstance().getCurrentActivity());
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.getSettings().setSupportZoom(true);
                myWebView.getSettings().setBuiltInZoomControls(true);
                myWebView.getSettings().setDomStorageEnabled(true);
                myWebView.getSettings().setLoadWithOverviewMode(true);
                myWebView.getSettings().setUseWideViewPort(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    myWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
                }
                myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                myWebView.setWebViewClient(new MyWebViewClient() {
                    @Override
                    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                        try {
                            if (Detail.this.mProgress != null) {
                                Detail.this.mProgress.dismiss();
                            }
                            Detail.this.mProgress = ProgressDialog.show(AppUtils.getInstance().getCurrentActivity(), null, AppUtils.getString(R.string.plz_wait), false, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Reuses this chrome client, so popups opened or closed from inside the popup go
                // through the same handlers.
                myWebView.setWebChromeClient(this);
                myWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                // Index 0 puts the popup first among webLayout's children, which is the child
                // onCloseWindow removes.
                Detail.this.webLayout.addView(myWebView, 0);
                myWebView.requestFocus();
                Detail.this.webComment.setVisibility(View.GONE);
                ((WebView.WebViewTransport) message.obj).setWebView(myWebView);
                // The transport hands the new view to the WebView engine. Returning true tells it
                // the window was created.
                message.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // Only full progress closes the dialog, and a load that never reaches 100 leaves
                // it open.
                if (newProgress == 100 && Detail.this.mProgress != null) {
                    Detail.this.mProgress.dismiss();
                }
            }
        });
        // Builds a locale tag from the source name. For example, "fr" gives "fr_FR", "vi" gives
        // "vi_VN" and "zh" gives "zh_CN". For "ar", the country of Locale("en") is empty, giving
        // "ar_". sourceName must be non-null, which onCreate makes sure of.
        String country = AppUtils.animeSource.toUpperCase();
        if (country.equalsIgnoreCase("AR")) {
            country = new Locale("en").getCountry().toUpperCase();
        }
        if (country.equalsIgnoreCase("VI")) {
            country = "VN";
        }
        if (country.equalsIgnoreCase("ZH")) {
            country = "CN";
        }
        String language = AppUtils.animeSource.toLowerCase() + "_" + country;
        StringBuilder sb = new StringBuilder();
        sb.append(AppUtils.webRoot);
        sb.append("AnimeFrench/");
        // Spaces in the id become dashes before URL encoding. For example, id "One Piece" becomes
        // baseDir + "AnimeFrench/One-Piece", and the whole string, slashes included, is then
        // percent-encoded.
        sb.append(this.anime.title.replaceAll(" ", "-"));
        String permalink = sb.toString();
        try {
            permalink = URLEncoder.encode(permalink, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // commentUrlFormat receives the encoded identifier twice and then the locale tag.
        String format = String.format(AppUtils.commentUrlFormat, new Object[]{permalink, permalink, language});
        this.webComment.loadUrl(format);
    }

    /**
     * The request code is not checked. Result -1 (RESULT_OK) marks the anime as downloading,
     * queues an AnimeDownloadTask for its id and shows the result ad. Any result then updates the
     * button while downloading and starts polling through loadDataInfo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            this.anime.downloaded = true;
            AppUtils instance = AppUtils.getInstance();
            String animeId = this.anime.title;
            instance.scheduleDownload(animeId, new AnimeDownloadTask(animeId));
            AdManager.showDownloadAd(this);
        }
        if (this.anime.downloaded) {
            if (AppUtils.getInstance().isDownloaded(this.anime.title)) {
                // Tag 2 when this id is already fully downloaded, otherwise tag 1. Both count as
                // "stop" in the click handler.
                this.btnDownload.setTag(Integer.valueOf(2));
                this.btnDownload.setImageResource(R.drawable.ic_baseline_done_24);
            } else {
                this.btnDownload.setImageResource(R.drawable.ic_baseline_get_app_24);
                this.btnDownload.setTag(Integer.valueOf(1));
            }
            this.loadDataInfo.run();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AdManager.lockLandscape(this);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            AdManager.lockPortrait(this);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.applyTheme(this, AppUtils.getInstance().getThemeMode(this));
        // The static source name is null after a process restart. It is restored from
        // "ANIME-SOURCE" in "RootInfo", lowercased, or "" when missing.
        if (AppUtils.animeSource == null) {
            String lowerCase = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.initSource(getApplicationContext(), lowerCase);
            AppUtils.animeSource = lowerCase;
        }
        // These static names are set for as long as this screen's settings apply, and other code
        // reading AppUtils.userPrefsName sees them.
        AppUtils.userPrefsName = "AnimeFrenchInfo";
        AppUtils.prefsName = "AnimeFrench_preferences";
        setContentView(R.layout.activity_detail);
        // Swiping from the left edge closes the screen.
        SwipeBackHelper.attach(this, new SwipeBackConfig.SwipeBackConfigBuilder().direction(SwipeDirection.LEFT).sensitivity(1.0f).scrimColor(Color.BLACK).shadowAlpha(0.8f).shadowOffset(0.0f).maxDistance(2400.0f).threshold(0.25f).enabled(true).edgeSize(0.1f).build());
        initPage();
        this.lblEpisode.setText(AppUtils.getString(R.string.lbl_episodes));
        this.lblComment.setText(AppUtils.getString(R.string.lbl_comments));
        // Restores the model only when a saved bundle exists. Otherwise anime stays as it was
        // taken from AppUtils.currentAnime.
        if (this.anime == null) {
            onRestoreData(bundle);
        }
        this.anime = AppUtils.getInstance().refreshAnime(this.anime);
        // Turns the "&amp;" entity back into "&", so "Tom &amp; Jerry" shows as "Tom & Jerry". The
        // action bar title below uses the raw id.
        this.txtAnime.setText(this.anime.title.replaceAll("&amp;", "&"));
        this.txtGenres.setText(this.anime.genres);
        this.txtAuthor.setText(this.anime.author);
        if (AppUtils.isNullOrEmpty(this.anime.author)) {
            this.txtAuthor.setText(this.anime.alternateAuthor);
        }
        if (!AppUtils.isNullOrEmpty(this.anime.releaseDate)) {
            TextView textView = this.txtYear;
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(this.anime.releaseDate);
            sb.append("]");
            textView.setText(sb.toString());
        }
        TextView episodesLabel = this.txtEpisodes;
        StringBuilder episodesText = new StringBuilder();
        episodesText.append(this.anime.episodes.size());
        episodesText.append(" ");
        episodesText.append(AppUtils.getString(R.string.lbl_episodes).toLowerCase());
        episodesLabel.setText(episodesText.toString());
        this.txtViews.setText(this.anime.views);
        if (!AppUtils.isNullOrEmpty(this.anime.views)) {
            try {
                long viewCount = Long.parseLong(this.anime.views.replaceAll("[^\\d]", ""));
                TextView viewsLabel = this.txtViews;
                StringBuilder viewsText = new StringBuilder();
                viewsText.append(new DecimalFormat("#,###,###").format(viewCount));
                viewsText.append(" views");
                viewsLabel.setText(viewsText.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppUtils.isNullOrEmpty(this.anime.rawViews)) {
            this.txtViews.setText(AppUtils.formatViews(this.anime.rawViews));
        }
        this.txtDesc.setText(this.anime.description);
        // Placeholder until a storage task or showData sets the real size.
        this.txtStorage.setText("...KB");
        if (AppUtils.isNullOrEmpty(this.anime.updatedOn)) {
            this.txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            this.txtUpdate.setVisibility(View.VISIBLE);
            this.txtUpdate.setText(this.anime.updatedOn);
        }
        if (this.anime.description.length() < 100) {
            this.btnShowFullDesc.setVisibility(View.INVISIBLE);
        } else {
            this.btnShowFullDesc.setVisibility(View.VISIBLE);
        }
        if (AppUtils.isNullOrEmpty(this.anime.author)) {
            this.btnSearchByAuthor.setVisibility(View.GONE);
        } else {
            this.btnSearchByAuthor.setVisibility(View.VISIBLE);
        }
        this.imgAnime.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (!AppUtils.isNullOrEmpty(this.anime.coverUrl)) {
            new CoverImageLoader(this.imgAnime).executeOnExecutor(AppUtils.imageExecutor, new String[]{this.anime.coverUrl, this.anime.title + ".jpg", AppUtils.coverPath, "1"});
        }
        if (AppUtils.getString(R.string.lbl_present).equalsIgnoreCase(this.anime.status)) {
            this.imgStatus.setImageResource(R.drawable.status_present);
        } else {
            this.imgStatus.setImageResource(R.drawable.status_not_completed);
        }
        this.detailAdapter = new DetailAdapter(this, this.anime, this.selected_position);
        this.lstDetail.setAdapter(this.detailAdapter);
        this.lstDetail.setLayoutManager(new LinearLayoutManager(this));
        this.lstDetail.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        this.lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // onScrollStateChanged sets isScroll for any state other than idle. onScrolled, which
        // also fires after layout passes, applies a pending refresh only when the list is idle.
        this.lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (Detail.this.isNotifyData && !Detail.this.isScroll) {
                    Detail.this.detailAdapter.notifyDataSetChanged();
                    Detail.this.isNotifyData = false;
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                boolean scrolling = false;
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = true;
                }
                Detail.this.isScroll = scrolling;
            }
        });
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle((CharSequence) this.anime.title);
        // When offline, LoadDataTask and showData never run, so the file checks, the blocked-genre
        // check and the last-watched scroll happen only in onResume.
        if (AppUtils.isOnline(this)) {
            loadData().executeOnExecutor(AppUtils.dataExecutor, new String[]{this.anime.url});
        }
        this.txtDesc.setMovementMethod(new ScrollingMovementMethod());
        // Sets the starting tag: 2 when downloading and already downloaded, 1 when downloading,
        // and 0 otherwise.
        if (this.anime.downloaded) {
            if (AppUtils.getInstance().isDownloaded(this.anime.title)) {
                this.btnDownload.setTag(Integer.valueOf(2));
                this.btnDownload.setImageResource(R.drawable.ic_baseline_done_24);
            } else {
                this.btnDownload.setImageResource(R.drawable.ic_baseline_get_app_24);
                this.btnDownload.setTag(Integer.valueOf(1));
            }
        } else {
            this.btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
            this.btnDownload.setTag(Integer.valueOf(0));
        }
        StringBuilder referURL = new StringBuilder();
        referURL.append(AppUtils.webRoot);
        referURL.append("AnimeFrench/");
        referURL.append(this.anime.title.replaceAll(" ", "-"));
        // Fetches the comment count for the same identifier used by the comment page, before
        // encoding, and reveals the count label once the callback gives the value.
        new AppUtils.CommentCountTask(referURL.toString(), count -> {
            this.lblCommentCount.setVisibility(View.VISIBLE);
            this.lblCommentCount.setText(count);
        }).executeOnExecutor(AppUtils.imageExecutor, new Void[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        if (AppUtils.getInstance().listStore(this).getStringList("FAVORITES").contains(this.anime.title)) {
            MenuItem findItem = menu.findItem(R.id.action_favorites);
            findItem.setIcon(R.drawable.ic_baseline_favorite_24);
            findItem.setChecked(true);
        }
        if (AppUtils.getInstance().listStore(this).getStringList("FOLLOW").contains(this.anime.title)) {
            MenuItem findItem2 = menu.findItem(R.id.action_follow);
            findItem2.setIcon(R.drawable.ic_baseline_notifications_active_24);
            findItem2.setChecked(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.releaseAds(this);
        if (this.loadDataAsync != null) {
            this.loadDataAsync.cancel(true);
        }
        if (this.mProgress != null) {
            this.mProgress.dismiss();
        }
        AppUtils.getInstance().destroyWebView(this.webComment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                finish();
            }
            return true;
        } else if (itemId == R.id.action_favorites) {
            if (menuItem.isChecked()) {
                menuItem.setIcon(R.drawable.ic_baseline_favorite_border_24);
                menuItem.setChecked(false);
                ArrayList<String> favoriteList = AppUtils.getInstance().listStore(this).getStringList("FAVORITES");
                favoriteList.remove(this.anime.title);
                AppUtils.getInstance().listStore(this).putStringList("FAVORITES", favoriteList);
                AppUtils.getInstance().setDataChanged(this, true);
            } else {
                menuItem.setIcon(R.drawable.ic_baseline_favorite_24);
                menuItem.setChecked(true);
                ArrayList<String> favoriteList = AppUtils.getInstance().listStore(this).getStringList("FAVORITES");
                // Removing before inserting at 0 prevents duplicates and moves the id to the
                // front. For example, [B, A] with A checked becomes [A, B].
                favoriteList.remove(this.anime.title);
                favoriteList.add(0, this.anime.title);
                AppUtils.getInstance().listStore(this).putStringList("FAVORITES", favoriteList);
                AnimeRepository.save(this.anime);
            }
            return true;
        } else if (itemId != R.id.action_follow) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            if (menuItem.isChecked()) {
                menuItem.setIcon(R.drawable.ic_baseline_notifications_none_24);
                menuItem.setChecked(false);
                ArrayList<String> followList = AppUtils.getInstance().listStore(this).getStringList("FOLLOW");
                followList.remove(this.anime.title);
                AppUtils.getInstance().listStore(this).putStringList("FOLLOW", followList);
                AppUtils.getInstance().setDataChanged(this, true);
            } else {
                menuItem.setIcon(R.drawable.ic_baseline_notifications_active_24);
                menuItem.setChecked(true);
                ArrayList<String> followList = AppUtils.getInstance().listStore(this).getStringList("FOLLOW");
                // Same front-insert rule as favorites. Unchecking removes the id and signals the
                // data change, and checking also saves the model.
                followList.remove(this.anime.title);
                followList.add(0, this.anime.title);
                AppUtils.getInstance().listStore(this).putStringList("FOLLOW", followList);
                AnimeRepository.save(this.anime);
            }
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mHandler.removeCallbacks(this.loadDataInfo);
    }

    /**
     * Reads back what onSaveInstanceState wrote: the model from the "CurrentAnime" preferences as
     * JSON, and the paths and ad flag from the bundle. The ad flag can only be turned on here,
     * never off.
     */
    public void onRestoreData(Bundle bundle) {
        if (bundle != null) {
            if (this.anime == null) {
                this.anime = AnimeRepository.fromJson(getSharedPreferences("CurrentAnime", MODE_PRIVATE).getString("AnimeInfo", ""));
            }
            AppUtils.coverPath = bundle.getString("COVER_PATH");
            AppUtils.storePath = bundle.getString("STORE_PATH");
            if (bundle.getBoolean("DisableAds", false)) {
                AdManager.adsRemoved = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AdManager.lockPortrait(this);
        } else {
            AdManager.lockLandscape(this);
        }
        this.isScroll = false;
        this.detailAdapter.notifyDataSetChanged();
        this.loadDataInfo.run();
        if (!this.isInit) {
            this.anime = AppUtils.getInstance().refreshAnime(this.anime);
            if (this.anime.storageSize.isEmpty() || this.anime.storageSize.contentEquals("0 bytes")) {
                new AppUtils.StorageSizeTask(this.txtStorage).executeOnExecutor(AppUtils.dataExecutor, new String[]{AppUtils.storePath + "/" + this.anime.title});
            } else {
                this.txtStorage.setText(this.anime.storageSize);
            }
        }
        this.isInit = false;
        try {
            // A failure from setRequestedOrientation is caught and printed, so the rest of
            // onResume still runs.
            setRequestedOrientation(AppUtils.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Same last-watched lookup as in showData. Here isNotifyData is set only when a saved
        // episode name exists.
        if (this.anime.episodes.size() != 0) {
            String selectedEpisode = getSharedPreferences("AnimeFrenchInfo", MODE_PRIVATE).getString(this.anime.title, "");
            if (!selectedEpisode.isEmpty()) {
                int i = 0;
                while (i < this.anime.episodes.size() && !this.anime.episodes.get(i).title.equalsIgnoreCase(selectedEpisode)) {
                    i++;
                }
                if (i < this.anime.episodes.size() && !this.isScroll) {
                    this.lstDetail.smoothScrollToPosition(i);
                    this.isScroll = true;
                }
                this.detailAdapter.setSelectedPos(i);
                this.isNotifyData = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        String json = AnimeRepository.toJson(this.anime);
        getSharedPreferences("CurrentAnime", MODE_PRIVATE).edit().putString("AnimeInfo", json).apply();
        bundle.putString("COVER_PATH", AppUtils.coverPath);
        bundle.putString("STORE_PATH", AppUtils.storePath);
        bundle.putBoolean("DisableAds", AdManager.adsRemoved);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Clears isScroll and marks a pending refresh, so the next idle scroll event redraws the list
     * again. It also remeasures the storage folder and notifies the adapter at once.
     */
    public void refreshData() {
        this.isScroll = false;
        this.isNotifyData = true;
        this.anime = AppUtils.getInstance().refreshAnime(this.anime);
        new AppUtils.StorageSizeTask(this.txtStorage).executeOnExecutor(AppUtils.dataExecutor, new String[]{AppUtils.storePath + "/" + this.anime.title});
        this.detailAdapter.notifyDataSetChanged();
    }

    /**
     * Passes the author through the static AppUtils.searchAuthor field, not through an Intent
     * extra.
     */
    public void searchByAuthor(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        AppUtils.searchAuthor = this.anime.author;
        startActivity(new Intent(this, SearchByAuthor.class));
    }

    /**
     * Sends the anime URL to SearchRelated as the "RelatedURL" extra.
     */
    public void searchRelated(View view) {
        YoYo.with(Techniques.Tada).duration(500).playOn(view);
        Intent intent = new Intent(this, SearchRelated.class);
        intent.putExtra("RelatedURL", this.anime.url);
        startActivity(intent);
    }

    /**
     * Highlights the comment tab: it gets the first resolved theme color and the episode tab gets
     * the theme background color. It then shows the WebView over the hidden list and reloads the
     * comments. A null view skips the shake animation.
     */
    public void showComment(View view) {
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValueBg = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        theme.resolveAttribute(R.attr.backgroundColor, typedValueBg, true);
        int colorPrimary = typedValue.data;
        int backgroundColor = typedValueBg.data;
        if (view != null) {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
        }
        this.layoutEpisode.setBackgroundColor(backgroundColor);
        this.layoutComment.setBackgroundColor(colorPrimary);
        this.webComment.setVisibility(View.VISIBLE);
        this.lstDetail.setVisibility(View.INVISIBLE);
        initDataComment();
    }

    /**
     * Removes any tooltip already in the tooltip layout, so only one is shown, then shows the full
     * description in a tooltip attached to the tapped view.
     */
    public void showDescription(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (this.toolTipRelativeLayout != null) {
            this.toolTipRelativeLayout.removeAllViews();
        }
        this.toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip().withText(this.anime.description).withColor(Color.DKGRAY).withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        this.toolTipRelativeLayout.showToolTipForView(toolTip, view);
    }

    /**
     * The reverse of showComment: the episode tab is highlighted, the list is shown over the
     * hidden WebView, and the soft keyboard is closed if any view has focus.
     */
    public void showEpisode(View view) {
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValueBg = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        theme.resolveAttribute(R.attr.backgroundColor, typedValueBg, true);
        int colorPrimary = typedValue.data;
        int backgroundColor = typedValueBg.data;
        if (view != null) {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
        }
        this.layoutEpisode.setBackgroundColor(colorPrimary);
        this.layoutComment.setBackgroundColor(backgroundColor);
        this.webComment.setVisibility(View.INVISIBLE);
        this.lstDetail.setVisibility(View.VISIBLE);
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Shows the cover at full size in a tooltip. The image's minimum size matches the episode
     * list, so it covers at least that area, and the cover is loaded again from the same cache
     * name.
     */
    public void showImageFull(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        View inflate = getLayoutInflater().inflate(R.layout.dialog_popup_tooltip_image, null);
        if (this.toolTipRelativeLayout != null) {
            this.toolTipRelativeLayout.removeAllViews();
        }
        this.toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip().withContentView(inflate).withColor(Color.DKGRAY).withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        ImageView imageView = inflate.findViewById(R.id.imgAnimePopup);
        imageView.setMinimumWidth(this.lstDetail.getWidth());
        imageView.setMinimumHeight(this.lstDetail.getHeight());
        new CoverImageLoader(imageView).executeOnExecutor(AppUtils.imageExecutor, new String[]{this.anime.coverUrl, this.anime.title + ".jpg", AppUtils.coverPath, "1"});
        this.toolTipRelativeLayout.showToolTipForView(toolTip, view);
    }

    /**
     * Creates a new task and keeps it for cancellation in onDestroy. The caller must start it.
     */
    private LoadDataTask loadData() {
        LoadDataTask loadDataTask = new LoadDataTask(this);
        this.loadDataAsync = loadDataTask;
        return this.loadDataAsync;
    }
}
