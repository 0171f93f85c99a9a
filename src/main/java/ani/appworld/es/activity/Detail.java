/*
 * Shows one anime's detail screen: header fields, a RecyclerView of episodes, a comments WebView,
 * and controls to start, cancel or delete downloads and to toggle the favorite and follow lists.
 * The anime arrives through the static AppUtils.currentAnime, or is rebuilt from JSON in the
 * "CurrentAnime" preferences after process recreation, and it is reloaded through
 * AppUtils.refreshAnime before most uses. onCreate fills the header from cached data and starts
 * LoadDataTask, whose background load ends in showData redrawing the screen with fresh details.
 * The loadDataInfo runnable polls download progress on mHandler between onResume and onPause. The
 * isScroll and isNotifyData flags hold back an adapter refresh until a programmatic scroll to the
 * last recorded episode settles.
 */
package ani.appworld.es.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.MyWebView;
import ani.appworld.MyWebViewClient;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.es.R;
import ani.appworld.es.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.support.AnimeRepository;
import app.support.CoverImageLoader;
import app.support.AdManager;
import app.support.TouchFeedbackListener;
import app.support.FollowManager;
import app.support.DownloadJob;
import app.support.SwipeBackHelper;
import app.support.SwipeBackConfig;
import app.support.SwipeDirection;

import org.apache.commons.io.FileUtils;

public class Detail extends AppCompatActivity {
    private LoadDataTask loadDataAsync;
    /**
     * Captured when the activity object is constructed, so it holds whatever AppUtils.currentAnime
     * held at that moment. It is null after process recreation, which onCreate handles through
     * onRestoreData.
     */
    private AnimeModel anime = AppUtils.currentAnime;
    /**
     * Passed once to the DetailAdapter constructor. At -1 no episode is preselected before the
     * recorded episode is looked up.
     */
    private int selected_position = -1;
    /**
     * isScroll is true while lstDetail is scrolling, and it also blocks repeated jumps to the
     * recorded episode. isNotifyData marks an adapter refresh that the scroll listener still owes.
     */
    private boolean isScroll = false, isNotifyData = false;
    /**
     * Created while the activity is constructed on the main thread, so loadDataInfo reposts run
     * where touching views is allowed.
     */
    private Handler mHandler = new Handler();
    /**
     * True only until the end of the first onResume, which lets that pass skip its own
     * storage-size refresh.
     */
    private boolean isInit = true;
    private DetailAdapter detailAdapter;
    private ToolTipRelativeLayout toolTipRelativeLayout;
    private TextView txtUpdate, txtAnime, txtGenres, txtEpisodes, txtAuthor, txtYear, txtViews, txtDesc, txtStorage, txtPercent;
    private ImageView imgAnime;

    private ImageView imgStatus;
    private ImageButton btnStorage, btnShowFullDesc, btnDownload, btnSearchByAuthor;
    private RecyclerView lstDetail;
    private LinearLayout layoutRelated, layoutEpisode, layoutComment;
    private TextView lblCommentCount, lblEpisode, lblComment;

    private MyWebView webComment;
    private RelativeLayout webLayout;

    /**
     * Single loading dialog shared by the comment WebView and any popup WebView. Each page start
     * dismisses the previous dialog before showing a new one, so at most one stays on screen.
     */
    private ProgressDialog mProgress;
    private String htmlComment;

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed before the
     * comparison. A separator is appended to the base so that "/sdcard/Ani2/x" does not match a
     * base of "/sdcard/Ani". The store directory itself returns false, because its canonical form
     * lacks the trailing separator. An IOException while resolving counts as outside.
     */
    private static boolean isUnderStorePath(File f) {
        try {
            // The store path goes through the same character filter as the deletion paths, so both
            // sides of the comparison are built the same way.
            String basePath = new File((AppUtils.storePath + "/").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Must run after setContentView, because every lookup assumes activity_detail is already
     * inflated. Later methods rely on these fields being non-null.
     */
    private void initPage() {
        imgAnime = findViewById(R.id.imgAnime);
        imgStatus = findViewById(R.id.imgStatus);
        txtUpdate = findViewById(R.id.txtUpdate);
        txtAnime = findViewById(R.id.txtAnime);
        txtGenres = findViewById(R.id.txtGenres);
        txtEpisodes = findViewById(R.id.txtEpisodes);
        txtAuthor = findViewById(R.id.txtAuthor);
        txtYear = findViewById(R.id.txtYear);
        txtViews = findViewById(R.id.txtViews);
        txtDesc = findViewById(R.id.txtDesc);
        txtStorage = findViewById(R.id.txtStorage);
        txtPercent = findViewById(R.id.txtPercent);
        lstDetail = findViewById(R.id.lstDetail);
        layoutRelated = findViewById(R.id.layoutRelated);

        btnStorage = findViewById(R.id.btnStorage);
        btnDownload = findViewById(R.id.btnDownload);
        btnShowFullDesc = findViewById(R.id.btnShowFullDesc);
        btnSearchByAuthor = findViewById(R.id.btnSearchByAuthor);

        layoutEpisode = findViewById(R.id.layoutEpisode);
        layoutComment = findViewById(R.id.layoutComment);

        lblEpisode = findViewById(R.id.lblEpisode);
        lblComment = findViewById(R.id.lblComment);
        lblCommentCount = findViewById(R.id.lblCommentCount);

        webLayout = findViewById(R.id.webLayout);
        webComment = findViewById(R.id.webComment);
        // Zero is a fully transparent color, so the layout behind the comment page shows through.
        webComment.setBackgroundColor(Color.TRANSPARENT);

        layoutRelated.setVisibility(View.GONE);

        btnStorage.setOnTouchListener(new TouchFeedbackListener());
        btnDownload.setOnTouchListener(new TouchFeedbackListener());

        // The dialog offers three choices: remove the whole download with its data, delete only
        // the files of checked episodes, or close.
        btnStorage.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            AlertDialog dialog = new AlertDialog.Builder(Detail.this).create();
            dialog.setMessage(AppUtils.getString(R.string.lbl_if_delete_download_data));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.lbl_remove_download), (dialog1, which) -> {
                // Full removal drops and syncs the download job first, then resets the stored
                // model's episode progress, empties the folder, and takes the name out of the
                // DOWNLOAD preference list.
                String path = AppUtils.storePath + "/" + anime.title;
                AppUtils.getInstance().removeDownload(anime.title);
                AppUtils.getInstance();
                AppUtils.getInstance().refreshDownloadState();
                // Looks up the stored copy by name instead of editing this.anime. When nothing is
                // stored under that name, only the file and preference steps run.
                AnimeModel tmpAnime = AnimeRepository.findByName(this.anime.title);
                if (tmpAnime != null) {
                    tmpAnime.downloaded = false;

                    for (AnimeModel.EpisodeModel item : tmpAnime.episodes) {
                        item.downloadState = 0;
                        item.downloadedBytes = 0;
                        item.chunks.clear();
                    }

                    tmpAnime.storageSize = "";
                    tmpAnime.downloadTime = 0;

                    AnimeRepository.save(tmpAnime);
                }

                // Strips every character that is not a word character, a Cyrillic letter, a digit,
                // "_", "/", "." or "-". For example, storePath "/sdcard/Ani" and name "One Piece!"
                // give "/sdcard/Ani/OnePiece", because the space and "!" are dropped.
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                final File f = new File(path);

                try {
                    // cleanDirectory empties the anime folder but keeps the folder itself. The
                    // guard limits it to folders inside the store path, and any failure, including
                    // a missing folder, is only logged.
                    if (isUnderStorePath(f)) {
                        FileUtils.cleanDirectory(f);
                    }
                } catch (Throwable ex) {
                    Log.e("cleanDirectory", ex.getMessage());
                    ex.printStackTrace();
                }

                // remove takes out the first entry equal to the name. The list is then written
                // back and user data is saved with the second argument true.
                ArrayList<String> animeDownload = AppUtils.getInstance().getPrefs(Detail.this).getList("DOWNLOAD");
                animeDownload.remove(anime.title);
                AppUtils.getInstance().getPrefs(Detail.this).putList("DOWNLOAD", animeDownload);
                AppUtils.getInstance().refreshStorage(getApplicationContext(), true);
                // Recomputes the displayed size from the sanitized folder path in the background;
                // the task writes its result into txtStorage.
                new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.taskExecutor, path);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads the model so the adapter shows the reset episode states.
                        anime = AppUtils.getInstance().refreshAnime(anime);
                        detailAdapter.notifyDataSetChanged();
                    }
                });
            });
            // Only episodes whose isChecked flag is set lose their file (the episode's name with
            // ".mp4") and folder inside the anime folder, filtered the same way. A deletion failure
            // is printed and the loop moves on.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, AppUtils.getString(R.string.lbl_remove_file_only), (dialog12, which) -> {
                for (AnimeModel.EpisodeModel item : anime.episodes) {
                    if (!item.selected) continue;
                    String path13 = AppUtils.storePath + "/" + anime.title + "/" + item.title;
                    path13 = path13.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File f13 = new File(path13);

                    try {
                        if (isUnderStorePath(f13)) {
                            FileUtils.deleteQuietly(new File(path13 + ".mp4"));
                            FileUtils.deleteDirectory(f13);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

                String path1 = AppUtils.storePath + "/" + anime.title;

                // Stays empty if measuring the folder throws, so storageSize becomes empty in that
                // case.
                String size = "";

                try {
                    path1 = path1.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File f1 = new File(path1);
                    long fileSize = 0;
                    // A missing anime folder is measured as 0 bytes, which byteCountToDisplaySize
                    // renders as "0 bytes". loadDataInfo and onResume treat that text like an
                    // empty size and measure again.
                    if (f1.exists()) {
                        fileSize = org.apache.commons.io.FileUtils.sizeOfDirectory(f1);
                    }
                    size = org.apache.commons.io.FileUtils.byteCountToDisplaySize(fileSize);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                // The model is refreshed after the files are gone. The checked episodes of the
                // refreshed model then have their progress reset before it is saved with the new
                // size.
                anime = AppUtils.getInstance().refreshAnime(anime);

                for (AnimeModel.EpisodeModel item : anime.episodes) {
                    if (!item.selected) continue;
                    item.downloadState = 0;
                    item.downloadedBytes = 0;
                    item.chunks.clear();
                }

                anime.storageSize = size;
                anime.downloadTime = 0;

                AnimeRepository.save(anime);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtStorage.setText(anime.storageSize);
                        detailAdapter.notifyDataSetChanged();
                    }
                });
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.lbl_close), (dialog14, which) -> dialog14.dismiss());
            dialog.show();
        });

        btnDownload.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            // The tag encodes the button state set elsewhere in this class: 0 means not
            // downloading, 1 downloading, 2 finished. Only 0 starts a new download; any other
            // value cancels.
            if ((int) btnDownload.getTag() == 0) {
                AdManager.prepareDownloadAd(this);
                // AddDownload reads the anime through the shared static, so it is refreshed before
                // that activity starts. The result comes back in onActivityResult with request
                // code 0.
                AppUtils.currentAnime = AppUtils.getInstance().refreshAnime(anime);
                startActivityForResult(new Intent(Detail.this, AddDownload.class), 0);
            } else {
                // Cancelling resets the button to state 0, removes the job and clears
                // downloaded on the stored copy. Downloaded files stay in place.
                btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
                btnDownload.setTag(0);
                AppUtils.getInstance().removeDownload(anime.title);
                AppUtils.getInstance();
                AppUtils.getInstance().refreshDownloadState();

                AnimeModel tmpAnime = AnimeRepository.findByName(this.anime.title);
                if (tmpAnime != null) {
                    tmpAnime.downloaded = false;
                    AnimeRepository.save(tmpAnime);
                }
            }

        });
    }

    // Refreshes download progress and storage size; repeats every 30 s while downloading
    private Runnable loadDataInfo = new Runnable() {
        @Override
        public void run() {
            // Removing pending posts first keeps a single 30-second chain alive, even though
            // onResume and onActivityResult both call run directly.
            mHandler.removeCallbacks(loadDataInfo);

            if (anime.downloaded) {
                // The model is reloaded on each tick so PercentTask sees current episode progress.
                anime = AppUtils.getInstance().refreshAnime(anime);

                new AppUtils.PercentTask(txtPercent).executeOnExecutor(AppUtils.taskExecutor, anime);

                new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.taskExecutor, AppUtils.storePath + "/" + anime.title);
                mHandler.postDelayed(loadDataInfo, 30000);
            } else {
                // Once the anime is not downloading, the percent text is cleared and the button
                // returns to state 0. This branch does not repost, so the chain ends.
                txtPercent.setText("");
                btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
                btnDownload.setTag(0);

                // A cached size is shown directly unless it is empty or "0 bytes", in which case
                // the folder is measured again.
                if (anime.storageSize.isEmpty() || anime.storageSize.contentEquals("0 bytes")) {
                    new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.taskExecutor, AppUtils.storePath + "/" + anime.title);
                } else {
                    txtStorage.setText(anime.storageSize);
                }
            }
        }
    };

    /**
     * Keeps the task in loadDataAsync so onDestroy can cancel it. The caller must start it.
     */
    private LoadDataTask loadData() {
        loadDataAsync = new LoadDataTask(Detail.this);
        return loadDataAsync;
    }

    /**
     * A static nested class holding only a weak reference, so a pending task does not keep a
     * finished activity alive. It mutates the same AnimeModel object the activity held when the
     * task was built.
     */
    private static class LoadDataTask extends AsyncTask<String, Void, List<AnimeModel.EpisodeModel>> {
        private WeakReference<Detail> activityRef;
        private AnimeModel anime;

        private LoadDataTask(Detail context) {
            activityRef = new WeakReference<>(context);
            // Reads the activity's model immediately, so the task is bound to the anime present
            // when loadData was called.
            this.anime = activityRef.get().anime;
        }

        @Override
        protected List<AnimeModel.EpisodeModel> doInBackground(String... strings) {
            try {
                // Fills the model in place from its URL. Episodes and the other fields are read
                // afterward from the same object.
                FollowManager.getInstance().loadDetail(anime.title, anime, anime.url);

                ArrayList<String> animeDownload = AppUtils.getInstance().defaultListStore().getList("DOWNLOAD");
                // For an anime in the DOWNLOAD list, every episode marked 2 is first demoted to 1.
                // It goes back to 2 only if its .mp4 file is found under the store path, and any
                // other episode whose file exists also becomes 2. For an anime not in the list,
                // episode states stay unchanged and only the size is cleared.
                if (animeDownload.contains(anime.title)) {
                    for (AnimeModel.EpisodeModel item : anime.episodes) {
                        if (item.downloadState == 2) item.downloadState = 1;
                        if (AppUtils.findFile(anime.title + "/" + item.title + ".mp4", AppUtils.storePath) != null) {
                            item.downloadState = 2;
                        }
                    }
                    anime.storageSize = AppUtils.getInstance().getStorageSize(AppUtils.storePath + "/" + anime.title);
                } else {
                    anime.storageSize = "";
                }

                return anime.episodes;

            } catch (Throwable ex) {
                // Any failure, including one inside loadDetail, returns null. onPostExecute does
                // not look at the result.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<AnimeModel.EpisodeModel> episodes) {
            // A cancelled task does nothing. Together with the weak-reference check, this keeps
            // showData from running on a destroyed or collected activity.
            if (isCancelled()) return;

            if (activityRef.get() == null) return;

            // The returned list is ignored; showData reloads the model through refreshAnime
            // instead.
            activityRef.get().showData();
        }
    }

    /**
     * Called after the background load. It redraws every header field from the refreshed model and
     * moves the episode list to the recorded episode.
     */
    private void showData() {
        anime = AppUtils.getInstance().refreshAnime(anime);

        if (!AppUtils.isNullOrEmpty(anime.genres) && !AppUtils.getInstance().isOffline(this)) {
            boolean isOK = false;
            for (String item : FollowManager.blockedKeywords) {
                if (!AppUtils.containsAdultGenre(anime.genres, item)) continue;
                isOK = true;
                break;
            }
            if (isOK) {
                Toast.makeText(AppUtils.getInstance().getCurrentActivity(), AppUtils.getString(R.string.lbl_cant_parse_this_anime), Toast.LENGTH_LONG).show();
                anime.episodes.clear();
            }
        }

        // The model is saved with fetched (the new-episode mark) cleared, so opening this screen consumes the update
        // marker.
        detailAdapter.notifyDataSetChanged();
        anime.fetched = false;
        AnimeRepository.save(anime);

        // The status text is compared, ignoring case, with the localized "present" string.
        // Anything else, including null, shows the not-completed icon.
        if (AppUtils.getString(R.string.lbl_present).equalsIgnoreCase(anime.status)) {
            imgStatus.setImageResource(R.drawable.status_present);
        } else {
            imgStatus.setImageResource(R.drawable.status_not_completed);
        }

        if (AppUtils.isNullOrEmpty(anime.updatedOn)) {
            txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(anime.updatedOn);
        }

        txtEpisodes.setText(anime.episodes.size() + " " + AppUtils.getString(R.string.lbl_episodes).toLowerCase());
        txtViews.setText(anime.views);

        if (!AppUtils.isNullOrEmpty(anime.views)) {
            try {
                // Keeps the digits only and groups them: "12345 vistas" becomes "12345" and then
                // "12,345 views". Text without digits makes Long.valueOf throw; the exception is
                // caught and the raw views text set just above stays.
                String viewsCount = anime.views.replaceAll("[^\\d]", "");

                DecimalFormat formatter = new DecimalFormat("#,###,###");
                String strViews = formatter.format(Long.valueOf(viewsCount)) + " views";
                txtViews.setText(strViews);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (!AppUtils.isNullOrEmpty(anime.rawViews)) {
            // rawViews is used only when views is null or empty, and then through
            // AppUtils.formatCount.
            txtViews.setText(AppUtils.formatViews(anime.rawViews));
        }

        txtGenres.setText(anime.genres);
        txtAuthor.setText(anime.author);
        // altAuthor is shown when author is null or empty.
        if (AppUtils.isNullOrEmpty(anime.author)) {
            txtAuthor.setText(anime.alternateAuthor);
        }
        if (!AppUtils.isNullOrEmpty(anime.releaseDate)) {
            txtYear.setText("[" + anime.releaseDate + "]");
        } else {
            // Once hidden here, the year view is not made visible again anywhere in this class.
            txtYear.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(anime.coverUrl)) {
            // Loads the cover in the background, passing the anime name plus ".jpg" and coverPath
            // as further arguments and "1" as the last one.
            new CoverImageLoader(imgAnime).executeOnExecutor(AppUtils.imageExecutor, new String[]{anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1"});
        }

        txtDesc.setText(anime.description);
        txtDesc.setMovementMethod(new ScrollingMovementMethod());

        // Descriptions under 100 characters keep the expand button invisible, though it still
        // takes space.
        if (anime.description.length() < 100) {
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        } else {
            btnShowFullDesc.setVisibility(View.VISIBLE);
        }

        // A null or empty author hides the search button.
        if (AppUtils.isNullOrEmpty(anime.author)) {
            btnSearchByAuthor.setVisibility(View.GONE);
        } else {
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        }

        txtGenres.setSingleLine();
        txtGenres.setSelected(true);

        txtAuthor.setSingleLine();
        txtAuthor.setSelected(true);

        SharedPreferences settings = getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
        // Stores the update date under "DATE-" plus the name, in the same preference file whose
        // plain-name key holds the recorded episode.
        settings.edit().putString("DATE-" + anime.title, anime.updatedOn).apply();

        // An empty value means no episode was recorded for this anime.
        String episodeIdx = settings.getString(anime.title, "");

        // Select the episode stored for this anime and scroll to it once
        if (!episodeIdx.isEmpty()) {
            // Linear search by name, ignoring case. If nothing matches, idx ends equal to the
            // episode count, the scroll is skipped, and setSelectedPos receives that count.
            int idx = 0;
            for (AnimeModel.EpisodeModel item : anime.episodes) {
                if (item.title.equalsIgnoreCase(episodeIdx)) break;
                idx++;
            }
            if (idx < anime.episodes.size()) {
                // The jump happens at most once until isScroll is reset by onResume, refreshData,
                // or the scroll listener reaching idle.
                if (!isScroll) {
                    lstDetail.smoothScrollToPosition(idx);
                    isScroll = true;
                }
            }
            detailAdapter.setSelectedPos(idx);
        }

        detailAdapter.isLoading = false;
        // Asks the scroll listener for one adapter refresh once it sees the list not scrolling.
        isNotifyData = true;
    }

    /**
     * Takes a View like the other public navigation methods, and none of them is called from this
     * class. Each animates the tapped view before acting.
     */
    public void gotoBottom(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        try {
            if (lstDetail != null) {
                // With no episodes the target position is -1; the surrounding catch absorbs any
                // resulting exception.
                lstDetail.smoothScrollToPosition(anime.episodes.size() - 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void gotoTop(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        if (lstDetail != null) {
            lstDetail.smoothScrollToPosition(0);
        }
    }

    /**
     * Builds and loads the comments page. It is called on every showComment, so the settings and
     * clients are applied again each time.
     */
    public void initDataComment() {
        // Spaces in the name become hyphens, so "One Piece" gives baseUrl +
        // "AnimeSpanish/One-Piece". The comment count request in onCreate uses the same form.
        String packageName = AppUtils.webRoot + "AnimeSpanish/" + anime.title.replaceAll(" ", "-");

        WebSettings settings = webComment.getSettings();

        // --Cookies support
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        int currentVersion = Build.VERSION.SDK_INT;

        if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are set per WebView and need API 21, hence the version check.
            cookieManager.setAcceptThirdPartyCookies(webComment, true);
        }

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        webComment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Lets a page loaded over HTTPS also load HTTP subresources in this WebView.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportZoom(true);
        if (currentVersion >= Build.VERSION_CODES.O) {
            // Bound priority, waived while the view is not visible, keeps the renderer from
            // holding raised priority while the view is hidden.
            webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }

        webComment.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webComment.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    // Shown with the context from AppUtils and cancelable set, so the user can
                    // dismiss it with back.
                    mProgress = ProgressDialog.show(
                            AppUtils.getInstance().getCurrentActivity(), null,
                            AppUtils.getString(R.string.lbl_loading), false, true);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        });

        webComment.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView view) {
                // Index 0 is where onCreateWindow placed the popup, so closing removes that view
                // and brings back the original comment page.
                webLayout.removeViewAt(0);

                ((InputMethodManager) AppUtils.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                webComment.setVisibility(View.VISIBLE);
                webComment.requestFocus();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // A window requested by the page gets its own WebView with a subset of the main
                // settings. The popup shares this chrome client, so its own popups and close
                // requests follow the same paths.
                WebView newWebView = new MyWebView(AppUtils.getInstance().getCurrentActivity());
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setSupportZoom(true);
                newWebView.getSettings().setBuiltInZoomControls(true);
                newWebView.getSettings().setDomStorageEnabled(true);
                newWebView.getSettings().setLoadWithOverviewMode(true);
                newWebView.getSettings().setUseWideViewPort(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    newWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
                }
                newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                newWebView.setWebViewClient(new MyWebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        try {
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                            mProgress = ProgressDialog.show(
                                    AppUtils.getInstance().getCurrentActivity(), null,
                                    AppUtils.getString(R.string.lbl_loading), false, true);
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                    }
                });
                newWebView.setWebChromeClient(this);
                newWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                // Added at index 0 and filling the layout, while the main view is hidden with
                // GONE.
                webLayout.addView(newWebView, 0);
                newWebView.requestFocus();

                webComment.setVisibility(View.GONE);
                // Handing the new view back through the transport and sending the message attaches
                // the opened window to it. Returning true confirms that a window was created.
                final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Dismisses the shared dialog only at full progress; intermediate values leave it
                // showing.
                if (progress == 100 && mProgress != null) {
                    mProgress.dismiss();
                }
            }
        });


        // Builds a locale tag from the source language: "es" gives "es_ES", and "vi" and "zh" map
        // to "vi_VN" and "zh_CN". For "ar", the country comes from the US English locale.
        String country = AppUtils.animeSource.toUpperCase();
        if (country.equalsIgnoreCase("AR")) {
            country = Locale.US.getCountry().toUpperCase();
        }

        if (country.equalsIgnoreCase("VI")) {
            country = "VN";
        }

        if (country.equalsIgnoreCase("ZH")) {
            country = "CN";
        }

        String lang = AppUtils.animeSource.toLowerCase() + "_" + country;

        try {
            // Encodes the whole address, slashes and colon included, so it can be passed as a
            // query value. If encoding fails, the unencoded form is used.
            packageName = URLEncoder.encode(packageName, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        // The format receives the encoded address twice and the locale tag last, so
        // commentUrlFormat needs three matching placeholders.
        String url = String.format(AppUtils.commentUrlFormat, packageName, packageName, lang);

        webComment.loadUrl(url);

    }

    /**
     * The request code is not checked. Any RESULT_OK marks the anime as downloading and registers
     * a DownloadJob keyed by its name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            anime.downloaded = true;
            AppUtils cur = AppUtils.getInstance();
            String animeId = anime.title;
            cur.scheduleDownload(animeId, new DownloadJob(animeId));
            AdManager.showDownloadAd(this);
        }

        // Runs on every return, even without OK, so the button reflects an earlier download and
        // the progress chain restarts.
        if (anime.downloaded) {
            if (AppUtils.getInstance().isDownloaded(anime.title)) {
                btnDownload.setTag(2);
                btnDownload.setImageResource(R.drawable.ic_baseline_done_24);

            } else {
                btnDownload.setImageResource(R.drawable.ic_baseline_get_app_24);
                btnDownload.setTag(1);
            }
            loadDataInfo.run();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait reach AdManager; other orientation values and other
        // configuration fields are ignored.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                AdManager.lockLandscape(this);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                AdManager.lockPortrait(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applySettings(this, AppUtils.getInstance().getSettings(this));
        // A null source language means the static state was lost. It is reloaded from "RootInfo"
        // and applied before the layout is inflated.
        if (AppUtils.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String src = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.initSource(getApplicationContext(), src);
            AppUtils.animeSource = src;
        }
        // Overwrites the static preference file names held in AppUtils with this screen's names.
        AppUtils.userPrefsName = "AnimeSpanishInfo";
        AppUtils.prefsName = "AnimeSpanish_preferences";

        setContentView(R.layout.activity_detail);

        // Swipe-back gesture configuration
        SwipeBackHelper.attach(this, new SwipeBackConfig.SwipeBackConfigBuilder()
                .position(SwipeDirection.LEFT)
                .sensitivity(1.0f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0.0f)
                .velocityThreshold(2400)
                .distanceThreshold(0.25f)
                .edge(true)
                .edgeSize(0.1f)
                .build());

        initPage();

        lblEpisode.setText(AppUtils.getString(R.string.lbl_episodes));
        lblComment.setText(AppUtils.getString(R.string.lbl_comments));

        // A null model means the static handoff was empty. onRestoreData fills it only when a
        // saved-state bundle exists.
        if (anime == null) {
            onRestoreData(savedInstanceState);
        }

        anime = AppUtils.getInstance().refreshAnime(anime);

        // Turns HTML-escaped ampersands back into "&" for display; the action bar title below uses
        // the raw name.
        txtAnime.setText(anime.title.replaceAll("&amp;", "&"));
        txtGenres.setText(anime.genres);
        txtAuthor.setText(anime.author);
        if (AppUtils.isNullOrEmpty(anime.author)) {
            txtAuthor.setText(anime.alternateAuthor);
        }
        if (!AppUtils.isNullOrEmpty(anime.releaseDate)) {
            txtYear.setText("[" + anime.releaseDate + "]");
        }
        txtEpisodes.setText(anime.episodes.size() + " " + AppUtils.getString(R.string.lbl_episodes).toLowerCase());
        txtViews.setText(anime.views);

        if (!AppUtils.isNullOrEmpty(anime.views)) {
            try {
                String viewsCount = anime.views.replaceAll("[^\\d]", "");

                DecimalFormat formatter = new DecimalFormat("#,###,###");
                String strViews = formatter.format(Long.valueOf(viewsCount)) + " views";
                txtViews.setText(strViews);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (!AppUtils.isNullOrEmpty(anime.rawViews)) {
            txtViews.setText(AppUtils.formatViews(anime.rawViews));
        }

        txtDesc.setText(anime.description);
        // Placeholder until loadDataInfo or a size task writes the real value.
        txtStorage.setText("...KB");

        if (AppUtils.isNullOrEmpty(anime.updatedOn)) {
            txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(anime.updatedOn);
        }

        if (anime.description.length() < 100) {
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        } else {
            btnShowFullDesc.setVisibility(View.VISIBLE);
        }

        if (AppUtils.isNullOrEmpty(anime.author)) {
            btnSearchByAuthor.setVisibility(View.GONE);
        } else {
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        }

        if (!AppUtils.isNullOrEmpty(anime.coverUrl)) {
            new CoverImageLoader(imgAnime).executeOnExecutor(AppUtils.imageExecutor, new String[]{anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1"});
        }

        if (AppUtils.getString(R.string.lbl_present).equalsIgnoreCase(anime.status)) {
            imgStatus.setImageResource(R.drawable.status_present);
        } else {
            imgStatus.setImageResource(R.drawable.status_not_completed);
        }

        detailAdapter = new DetailAdapter(this, anime, selected_position);

        lstDetail.setAdapter(detailAdapter);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));
        lstDetail.addItemDecoration(new ShadowVerticalSpaceItemDecorator(Detail.this, 0));
        lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));

        lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Applies a deferred refresh on the first scroll callback seen while the list is
                // not mid-scroll, then clears the flag so it runs only once.
                if (isNotifyData && !isScroll) {
                    detailAdapter.notifyDataSetChanged();
                    isNotifyData = false;
                }

            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any non-idle state, dragging or settling, counts as scrolling.
                isScroll = (newState != RecyclerView.SCROLL_STATE_IDLE);
            }
        });


        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is used without a null check, so the theme must provide an action
        // bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(anime.title);

        // Without a network connection the details are not reloaded, and showData is not reached
        // from here.
        if (AppUtils.isNetworkAvailable(this)) {
            loadData().executeOnExecutor(AppUtils.dataExecutor, anime.url);
        }

        txtDesc.setMovementMethod(new ScrollingMovementMethod());

        // Uses the same button-state mapping as onActivityResult: 2 with a check icon when the job
        // is finished, 1 while it runs, 0 otherwise.
        if (anime.downloaded) {
            if (AppUtils.getInstance().isDownloaded(anime.title)) {
                btnDownload.setTag(2);
                btnDownload.setImageResource(R.drawable.ic_baseline_done_24);

            } else {
                btnDownload.setImageResource(R.drawable.ic_baseline_get_app_24);
                btnDownload.setTag(1);
            }
        } else {
            btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
            btnDownload.setTag(0);
        }

        String uri = AppUtils.webRoot + "AnimeSpanish/" + anime.title.replaceAll(" ", "-");

        // Fetches the comment count for the same address the comments page uses, and reveals the
        // label when the callback delivers its text.
        new AppUtils.CommentCountTask(uri, countString -> {
            lblCommentCount.setVisibility(View.VISIBLE);
            lblCommentCount.setText(countString);
        }).executeOnExecutor(AppUtils.imageExecutor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);

        // Both menu items keep their inflated icons and switch to the filled state only for names
        // found in the saved lists.
        ArrayList<String> animeFavorite = AppUtils.getInstance().getPrefs(this).getList("FAVORITES");

        if (animeFavorite.contains(anime.title)) {
            MenuItem item = menu.findItem(R.id.action_favorites);
            item.setIcon(R.drawable.ic_baseline_favorite_24);
            item.setChecked(true);
        }

        ArrayList<String> animeFollow = AppUtils.getInstance().getPrefs(this).getList("FOLLOW");

        if (animeFollow.contains(anime.title)) {
            MenuItem item = menu.findItem(R.id.action_follow);
            item.setIcon(R.drawable.ic_baseline_notifications_active_24);
            item.setChecked(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.releaseAds(this);

        // cancel(true) also interrupts the background thread, and AsyncTask then skips
        // onPostExecute.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        if (mProgress != null) {
            mProgress.dismiss();
        }
        AppUtils.getInstance().destroyWebView(webComment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_favorites:
                // The checked flag set in onCreateOptionsMenu decides the direction. Unchecking
                // removes the name and saves user data; checking moves the name to the front and
                // saves the model to the repository.
                if (item.isChecked()) {
                    item.setIcon(R.drawable.ic_baseline_favorite_border_24);
                    item.setChecked(false);

                    ArrayList<String> myFavorites = AppUtils.getInstance().getPrefs(this).getList("FAVORITES");
                    myFavorites.remove(anime.title);
                    AppUtils.getInstance().getPrefs(Detail.this).putList("FAVORITES", myFavorites);
                    AppUtils.getInstance().refreshStorage(this, true);
                } else {
                    item.setIcon(R.drawable.ic_baseline_favorite_24);
                    item.setChecked(true);

                    ArrayList<String> myFavorites = AppUtils.getInstance().getPrefs(this).getList("FAVORITES");
                    // Removing before inserting at 0 keeps the name exactly once and first: adding
                    // B to [A, B, C] gives [B, A, C].
                    myFavorites.remove(anime.title);
                    myFavorites.add(0, anime.title);
                    AppUtils.getInstance().getPrefs(Detail.this).putList("FAVORITES", myFavorites);

                    AnimeRepository.save(anime);
                }
                return true;

            case R.id.action_follow:
                if (item.isChecked()) {
                    item.setIcon(R.drawable.ic_baseline_notifications_none_24);
                    item.setChecked(false);

                    ArrayList<String> myFollow = AppUtils.getInstance().getPrefs(this).getList("FOLLOW");
                    myFollow.remove(anime.title);
                    AppUtils.getInstance().getPrefs(this).putList("FOLLOW", myFollow);
                    AppUtils.getInstance().refreshStorage(this, true);
                } else {
                    item.setIcon(R.drawable.ic_baseline_notifications_active_24);
                    item.setChecked(true);

                    ArrayList<String> myFollow = AppUtils.getInstance().getPrefs(this).getList("FOLLOW");
                    myFollow.remove(anime.title);
                    myFollow.add(0, anime.title);
                    AppUtils.getInstance().getPrefs(this).putList("FOLLOW", myFollow);

                    AnimeRepository.save(anime);
                }
                return true;

            case android.R.id.home:

                try {
                    // onBackPressed can throw IllegalStateException once fragment state is saved;
                    // in that case finish is the fallback.
                    super.onBackPressed();
                } catch (java.lang.IllegalStateException ex) {
                    finish();
                }

                return true;
        }

        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the progress chain while the screen is hidden; onResume starts it again.
        mHandler.removeCallbacks(loadDataInfo);
    }

    /**
     * With a null bundle nothing is restored and anime keeps its current value.
     */
    public void onRestoreData(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            if (anime == null) {
                SharedPreferences settings = getSharedPreferences("CurrentAnime", Context.MODE_PRIVATE);
                String jsonString = settings.getString("AnimeInfo", "");

                anime = AnimeRepository.fromJson(jsonString);
            }

            // Overwrites the static paths with the values written in onSaveInstanceState, even if
            // those values are null.
            AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            AppUtils.storePath = savedInstanceState.getString("STORE_PATH");

            if (savedInstanceState.getBoolean("DisableAds", false)) {
                AdManager.adsRemoved = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The ad layout follows the current orientation on every resume.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AdManager.lockPortrait(this);
        } else {
            AdManager.lockLandscape(this);
        }

        isScroll = false;
        // Resets the scroll flag and redraws the list before loadDataInfo restarts the progress
        // chain.
        detailAdapter.notifyDataSetChanged();
        loadDataInfo.run();

        // The first resume skips this because loadDataInfo.run, just above, already updates
        // txtStorage.
        if (!isInit) {
            anime = AppUtils.getInstance().refreshAnime(anime);
            if (anime.storageSize.isEmpty() || anime.storageSize.contentEquals("0 bytes")) {
                new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.taskExecutor, AppUtils.storePath + "/" + anime.title);
            } else {
                txtStorage.setText(anime.storageSize);
            }
        }
        isInit = false;
        try {
            // The orientation preference is applied on every resume; a failure here is only
            // printed.
            setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // With no episodes there is no recorded position to restore.
        if (anime.episodes.size() == 0) return;

        SharedPreferences settings = getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
        String episodeIdx = settings.getString(anime.title, "");

        if (!episodeIdx.isEmpty()) {
            int idx = 0;
            for (AnimeModel.EpisodeModel item : anime.episodes) {
                if (item.title.equalsIgnoreCase(episodeIdx)) break;
                idx++;
            }
            if (idx < anime.episodes.size()) {
                if (!isScroll) {
                    lstDetail.smoothScrollToPosition(idx);
                    isScroll = true;
                }
            }

            // The selection is applied even when the recorded name was not found. isNotifyData
            // asks the scroll listener for the adapter refresh.
            detailAdapter.setSelectedPos(idx);
            isNotifyData = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The model is kept as JSON in preferences rather than in the bundle, and apply writes it
        // asynchronously. The bundle carries only the two paths and the ad flag.
        String jsonString = AnimeRepository.toJson(anime);

        SharedPreferences settings = getSharedPreferences("CurrentAnime", Context.MODE_PRIVATE);
        settings.edit().putString("AnimeInfo", jsonString).apply();

        outState.putString("COVER_PATH", AppUtils.coverPath);
        outState.putString("STORE_PATH", AppUtils.storePath);
        outState.putBoolean("DisableAds", AdManager.adsRemoved);

        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads the model, measures the folder again and redraws the list. Resetting the flags lets
     * the scroll listener issue one more refresh.
     */
    public void refreshData() {
        isScroll = false;
        isNotifyData = true;
        anime = AppUtils.getInstance().refreshAnime(anime);

        new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.taskExecutor, AppUtils.storePath + "/" + anime.title);
        detailAdapter.notifyDataSetChanged();
    }

    public void searchByAuthor(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        // The author goes through a static field rather than intent extras, so it must be set
        // before SearchByAuthor starts.
        AppUtils.searchAuthor = anime.author;
        startActivity(new Intent(this, SearchByAuthor.class));
    }

    public void searchRelated(View v) {
        YoYo.with(Techniques.Tada).duration(500).playOn(v);
        Intent intent = new Intent(this, SearchRelated.class);
        // The related search receives the anime page URL under "RelatedURL".
        intent.putExtra("RelatedURL", anime.url);
        startActivity(intent);
    }

    public void showComment(View v) {
        // colorPrimary paints the active tab and the Material backgroundColor attribute paints the
        // inactive one; showEpisode swaps the two.
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValueBg = new TypedValue();

        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        theme.resolveAttribute(com.google.android.material.R.attr.backgroundColor, typedValueBg, true);

        int colorPrimary = typedValue.data;
        int colorPrimaryBg = typedValueBg.data;

        // v may be null, so code with no view to animate can still switch tabs.
        if (v != null) {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
        }

        layoutEpisode.setBackgroundColor(colorPrimaryBg);
        layoutComment.setBackgroundColor(colorPrimary);

        webComment.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list's layout size while the comments are shown.
        lstDetail.setVisibility(View.INVISIBLE);

        initDataComment();
    }

    public void showDescription(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        // Clears any earlier tooltip so only one is shown at a time.
        if (toolTipRelativeLayout != null) {
            toolTipRelativeLayout.removeAllViews();
        }
        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTipBuilder = new ToolTip()
                .withText(anime.description)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        toolTipRelativeLayout.showToolTipForView(toolTipBuilder, v);
    }

    public void showEpisode(View v) {
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValueBg = new TypedValue();

        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        theme.resolveAttribute(com.google.android.material.R.attr.backgroundColor, typedValueBg, true);

        int colorPrimary = typedValue.data;
        int colorPrimaryBg = typedValueBg.data;

        if (v != null) {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
        }

        layoutEpisode.setBackgroundColor(colorPrimary);
        layoutComment.setBackgroundColor(colorPrimaryBg);

        webComment.setVisibility(View.INVISIBLE);
        lstDetail.setVisibility(View.VISIBLE);

        // Hides the keyboard that may have opened while the user was typing in the comment page.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showImageFull(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        final View popupView = getLayoutInflater().inflate(R.layout.dialog_popup_tooltip_image, null);

        if (toolTipRelativeLayout != null) {
            toolTipRelativeLayout.removeAllViews();
        }
        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTipBuilder = new ToolTip()
                .withContentView(popupView)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        ImageView imgPopup = popupView.findViewById(R.id.imgAnimePopup);
        // The popup image is at least as large as the episode list, so it covers that area.
        imgPopup.setMinimumWidth(lstDetail.getWidth());
        imgPopup.setMinimumHeight(lstDetail.getHeight());
        // Loads the same cover, with the same arguments, as the header image.
        new CoverImageLoader(imgPopup).executeOnExecutor(AppUtils.imageExecutor, new String[]{anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1"});
        toolTipRelativeLayout.showToolTipForView(toolTipBuilder, v);
    }
}
