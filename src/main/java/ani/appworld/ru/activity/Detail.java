/*
 * Shows one anime title, taken from AppUtils.currentAnime, and lets the user queue, cancel or
 * delete its downloads, mark it as a favorite or followed, and read a web comment thread. onCreate
 * first paints the cached fields, then starts LoadDataTask; its onPostExecute calls showData,
 * which repaints the screen with the fetched details. Between onResume and onPause, the
 * loadDataInfo runnable keeps the download percent and storage size current on a 30-second Handler
 * loop. Every handler shares the anime field, and many of them replace it with an
 * AppUtils.refreshAnime result, so read it after such a call rather than keeping a copy. To
 * survive recreation, onSaveInstanceState writes the encoded anime to the CurrentAnime
 * preferences, and onRestoreData reads it back.
 */
package ani.appworld.ru.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.LayoutInflater;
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

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.MyWebView;
import ani.appworld.MyWebViewClient;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.ru.adapter.DetailAdapter;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeUrls;
import app.support.DownloadJob;
import app.support.CoverImageLoader;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

import org.apache.commons.io.FileUtils;

/**
 * Extends AppCompatActivity because onCreate needs the support action bar, where it shows an up
 * arrow and the anime title.
 */
public class Detail extends AppCompatActivity
{
    /**
     * The view fields are bound in initPage, so they stay null until onCreate has called
     * setContentView and then initPage.
     */
    private TextView txtAnime, txtGenres, txtEpisodes, txtAuthor, txtYear, txtDesc, txtViews;
    private TextView txtStorage, txtPercent, txtUpdate;
    private ImageView imgAnime;
    private ImageView imgStatus;
    private ImageButton btnStorage, btnDownload, btnShowFullDesc, btnSearchByAuthor;
    private LinearLayout layoutRelated, layoutEpisode, layoutComment;
    private RecyclerView lstDetail;
    private DetailAdapter detailAdapter;
    private TextView lblEpisode, lblComment, lblCommentCount;

    // web view
    private MyWebView webComment;
    private RelativeLayout webLayout;
    private String htmlComment;

    /**
     * Read from the static AppUtils.currentAnime when the activity is constructed. It can be null
     * when the activity is recreated without that static set, which is why onCreate falls back to
     * onRestoreData.
     */
    private AnimeModel anime = AppUtils.currentAnime;
    private ProgressDialog mProgress;
    /**
     * Passed once to the DetailAdapter constructor and never reassigned in this class.
     */
    private int selected_position = -1;
    /**
     * isScroll is true while the list is moving or a programmatic scroll has been started.
     * isNotifyData marks that new data is waiting; the scroll listener does one adapter refresh
     * for it once isScroll is false.
     */
    private boolean isScroll = false, isNotifyData = false;
    private ToolTipRelativeLayout toolTipRelativeLayout;
    /**
     * Created during construction on the main thread, so loadDataInfo always runs there and may
     * touch views directly.
     */
    private Handler mHandler = new Handler();
    /**
     * Stays true until the first onResume finishes, so that first resume skips the storage-size
     * refresh.
     */
    private boolean isInit = true;
    /**
     * Kept so that onDestroy can cancel the load if it is still running.
     */
    private LoadDataTask loadDataAsync;

    /**
     * Binds every view and wires the storage and download buttons. It must run after
     * setContentView, because findViewById only searches the inflated layout.
     */
    private void initPage()
    {
        // findView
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
        // A transparent background lets the surrounding layout colour show through the comment
        // page area.
        webComment.setBackgroundColor(Color.TRANSPARENT);

        // event
        layoutRelated.setVisibility(View.GONE);
        btnStorage.setOnTouchListener(new TouchFeedbackListener());
        btnDownload.setOnTouchListener(new TouchFeedbackListener());
        // Opens a three-way dialog. The positive button wipes every downloaded episode of the
        // title, the neutral button deletes only the episodes marked selected, and the negative
        // button just closes the dialog.
        btnStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view)
            {
                YoYo.with(Techniques.Wave).duration(500).playOn(view);
                final AlertDialog dialog = new AlertDialog
                        .Builder(Detail.this)
                        .create();
                dialog.setMessage(AppUtils.getString(R.string.lbl_if_delete_download_data));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.lbl_remove_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stops tracking the title's download and flushes preferences,
                                // then resets the stored record. After this, both preferences and
                                // the repository say nothing is downloaded.
                                AppUtils.getInstance().clearDownloadRecord(anime.title);
                                AppUtils.getInstance().refreshDownloadState();
                                final AnimeModel animeFind = AnimeRepository.findAnime(anime.title);
                                if (animeFind != null) {
                                    animeFind.downloaded = false;
                                    // Every episode goes back to state 0 with zero bytes and no
                                    // parts. The neutral button applies the same reset, but only
                                    // to selected episodes.
                                    for (AnimeModel.EpisodeModel episode : animeFind.episodes) {
                                        episode.downloadState = 0;
                                        episode.downloadedBytes = 0;
                                        episode.chunks.clear();
                                    }
                                    animeFind.storageSize = "";
                                    animeFind.downloadTime = 0;
                                    AnimeRepository.saveAnime(animeFind);
                                }
                                String dirPath = AppUtils.storePath + "/" + anime.title;
                                // Removes every character that is not a word character, a Cyrillic
                                // letter, a digit, '_', '/', '.' or '-'. Spaces are removed too,
                                // so a title of "A: B 2" gives storePath + "/AB2".
                                dirPath = dirPath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", ""); // remove symbols not allowed in the dir path
                                File mDir = new File(dirPath);

                                try {
                                    // cleanDirectory empties the folder but keeps the folder
                                    // itself. Any failure, such as a missing folder, is only
                                    // logged, so the list and size updates below still run.
                                    FileUtils.cleanDirectory(mDir);
                                } catch (Throwable e) {
                                    Log.e("cleanDirectory", e.getMessage());
                                    e.printStackTrace();
                                }

                                ArrayList<String> listDown;
                                // Read, modify, write of the DOWNLOAD list.
                                // ArrayList.remove(Object) drops only the first occurrence of the
                                // title.
                                listDown = AppUtils.getInstance().getPrefs(Detail.this).getList("DOWNLOAD");
                                listDown.remove(anime.title);
                                AppUtils.getInstance().getPrefs(Detail.this).putList("DOWNLOAD", listDown);
                                AppUtils.getInstance().refreshStorage(getApplicationContext(), true);

                                // Recomputes the folder size off the main thread and writes the
                                // result into txtStorage.
                                new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.downloadExecutor, dirPath);

                                // refresh adapter
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        anime = AppUtils.getInstance().refreshAnime(anime);
                                        detailAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });

                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, AppUtils.getString(R.string.lbl_remove_file_only),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Holds the display size string written into storageSize. It stays
                                // empty if the size computation below throws.
                                String selection = "";
                                for (AnimeModel.EpisodeModel episode : anime.episodes) {
                                    if (episode.selected)
                                    {
                                        // Each selected episode has its own subfolder under the
                                        // title folder, cleaned with the same character filter.
                                        String dirPath = AppUtils.storePath + "/" + anime.title + "/" + episode.title;
                                        dirPath = dirPath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", ""); // remove symbols not allowed in the dir path
                                        File mDir = new File(dirPath);
                                        try {
                                            // deleteDirectory removes the folder and its contents.
                                            // Errors are swallowed per episode, so one failure
                                            // does not stop the other deletions.
                                            FileUtils.deleteDirectory(mDir);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                try {
                                    String dirPath = AppUtils.storePath + "/" + anime.title;
                                    dirPath = dirPath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", ""); // remove symbols not allowed in the dir path
                                    File mDir = new File(dirPath);
                                    // byteCountToDisplaySize rounds down to whole units. For
                                    // example, 1536000 bytes gives "1 MB", and a missing folder
                                    // counts as 0, giving "0 bytes".
                                    selection = FileUtils.byteCountToDisplaySize((mDir.exists() ? FileUtils.sizeOfDirectory(mDir) : 0));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // After this refresh, the selected flags of the refreshed copy
                                // decide which episodes are reset and then saved.
                                anime = AppUtils.getInstance().refreshAnime(anime);

                                // change state & remove parts byte
                                for (AnimeModel.EpisodeModel episode : anime.episodes) {
                                    if (episode.selected)
                                    {
                                        episode.downloadState = 0;
                                        episode.downloadedBytes = 0;
                                        episode.chunks.clear();
                                    }
                                }

                                // storageSize keeps the display string; sizeBytes is zeroed rather
                                // than recomputed.
                                anime.storageSize = selection;
                                anime.downloadTime = 0;
                                AnimeRepository.saveAnime(anime);

                                // refresh adapter
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        txtStorage.setText(anime.storageSize);
                                        detailAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.action_close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });

        // The button tag encodes the state. Tag 0 means not queued, so a tap opens AddDownload;
        // tags 1 and 2 cancel the download instead.
        btnDownload.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);

            // The cast to int needs the tag to already hold an Integer. onCreate sets it before
            // the user can tap the button.
            if ((int) btnDownload.getTag() == 0) { // not download
                AdManager.prepareDownloadAd(this);
                // AddDownload is started without extras, so this static field is the only visible
                // way the refreshed anime reaches it.
                AppUtils.currentAnime = AppUtils.getInstance().refreshAnime(anime);
                Intent iAddDown = new Intent(this, AddDownload.class);
                // The request code is 0. onActivityResult ignores the code and acts only on the
                // result code.
                startActivityForResultWithLog(this, iAddDown, 0);
            } else {
                // The cancel branch resets the icon and tag and clears the download job. It marks
                // the stored record as not downloaded but leaves files on disk.
                btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
                btnDownload.setTag(0);
                AppUtils.getInstance().clearDownloadRecord(anime.title);
                AppUtils.getInstance().refreshDownloadState();
                AnimeModel animeFind = AnimeRepository.findAnime(anime.title);
                if (animeFind != null) {
                    animeFind.downloaded = false;
                    AnimeRepository.saveAnime(animeFind);
                }
            }
        });
    }

    /**
     * Refreshes the percent and storage labels. While the title is marked downloaded, it
     * reschedules itself on mHandler; otherwise it shows the not-downloaded state once.
     */
    private Runnable loadDataInfo = new Runnable() {
        public void run() {
            // Drops any pending copy first, so calls from onResume and onActivityResult never
            // stack into several parallel 30-second loops.
            mHandler.removeCallbacks(loadDataInfo);

            if (anime.downloaded) {
                anime = AppUtils.getInstance().refreshAnime(anime);
                new AppUtils.PercentTask(txtPercent).executeOnExecutor(AppUtils.downloadExecutor, anime);
                new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.downloadExecutor, AppUtils.storePath + "/" + anime.title);

                // Polls again every 30000 ms until downloaded turns false or onPause removes the
                // callback.
                mHandler.postDelayed(loadDataInfo, 30000);
            } else {
                txtPercent.setText("");
                btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
                btnDownload.setTag(0);

                // An empty string or "0 bytes" (the zero output of byteCountToDisplaySize) is
                // treated as unknown and recomputed from disk. Any other value is shown as stored.
                if (anime.storageSize.isEmpty() || anime.storageSize.contentEquals("0 bytes")) {
                    new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.downloadExecutor, AppUtils.storePath + "/" + anime.title);
                } else {
                    txtStorage.setText(anime.storageSize);
                }
            }
        }
    };

    /**
     * Runs on the main thread from LoadDataTask.onPostExecute, after loadDetails has filled the
     * anime. It repaints every header field, saves the record and restores the last-watched
     * episode position.
     */
    private void showData()
    {
        anime = AppUtils.getInstance().refreshAnime(anime);
        if (!AppUtils.isNullOrEmpty(anime.genres) && !AppUtils.getInstance().isOffline(this))
        {
            boolean isBlock = false;
            for (String item : AnimeUrls.blockedGenres) {
                if (AppUtils.containsAdultGenre(anime.genres, item)) {
                    isBlock = true;
                    break;
                }
            }
            // On a blocked-genre match, the toast is shown and the episode list emptied before the
            // adapter refresh and save below. The saved record then has no episodes either.
            if (isBlock) {
                Toast.makeText(AppUtils.getInstance().getCurrentActivity(), AppUtils.getString(R.string.lbl_cant_parse_this_anime),Toast.LENGTH_LONG).show();
                anime.episodes.clear();
            }
        }
        detailAdapter.notifyDataSetChanged();
        // Clearing needsRefresh before saving marks this record as freshly loaded.
        anime.fetched = false;
        AnimeRepository.saveAnime(anime);

        // The status is compared case-insensitively with a localized string resource to choose
        // between two status icons.
        if (AppUtils.getString(R.string.lbl_present).equalsIgnoreCase(anime.status)) {
            imgStatus.setImageResource(R.drawable.status_present);
        } else {
            imgStatus.setImageResource(R.drawable.status_not_completed);
        }

        if (AppUtils.isNullOrEmpty(anime.updatedOn))
        {
            txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(anime.updatedOn);
        }

        // For example, 12 episodes shows "12 " followed by the lower-cased episode label.
        txtEpisodes.setText(anime.episodes.size() + " " + AppUtils.getString(R.string.lbl_episodes).toLowerCase());
        txtViews.setText(anime.views);
        if (!AppUtils.isNullOrEmpty(anime.views)) {
            try {
                // Keeps only the digits and reformats them with grouping. "12.345 views" becomes
                // "12345" and then "12,345 views". With no digits, Long.valueOf("") throws, the
                // exception is caught, and the raw text set above stays.
                String s = anime.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                txtViews.setText(formatter.format(Long.valueOf(s)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppUtils.isNullOrEmpty(anime.rawViews)) {
            txtViews.setText(AppUtils.formatViews(anime.rawViews));
        }
        txtGenres.setText(anime.genres);
        txtAuthor.setText(anime.author);
        if (AppUtils.isNullOrEmpty(anime.author)) {
            txtAuthor.setText(anime.alternateAuthor);
        }
        if (!AppUtils.isNullOrEmpty(anime.releaseDate)) {
            txtYear.setText("["+ anime.releaseDate + "]");
        } else {
            txtYear.setVisibility(View.GONE);
        }
        // The cover is loaded from imageUrl on the image executor and stored as title + ".jpg"
        // under AppUtils.coverPath.
        if (!AppUtils.isNullOrEmpty(anime.coverUrl)) new CoverImageLoader(imgAnime).executeOnExecutor(AppUtils.imageExecutor, anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        txtDesc.setText(anime.description);
        txtDesc.setMovementMethod(new ScrollingMovementMethod());

        // Descriptions shorter than 100 characters fit without the expand button, so the button is
        // hidden but keeps its space.
        if (anime.description.length() < 100) {
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        } else {
            btnShowFullDesc.setVisibility(View.VISIBLE);
        }

        if (anime.author.isEmpty())
            btnSearchByAuthor.setVisibility(View.GONE);
        else
            btnSearchByAuthor.setVisibility(View.VISIBLE);

        // Single-line text plus setSelected(true) is what a TextView needs for marquee scrolling,
        // when its layout sets that ellipsize mode.
        txtGenres.setSingleLine();
        txtGenres.setSelected(true);
        txtAuthor.setSingleLine();
        txtAuthor.setSelected(true);

        // notify data
        SharedPreferences prefs = getSharedPreferences("AnimeRussianInfo", MODE_PRIVATE);
        // Records the update date under "DATE-" + title in the same preferences file that holds
        // the last-watched episode name.
        prefs.edit().putString("DATE-" + anime.title, anime.updatedOn).apply();
        // The name of the last-watched episode is stored under the bare title key. An empty value
        // means nothing to restore.
        String value = prefs.getString(anime.title, "");
        if (!value.isEmpty())
        {
            // Finds the index of the first episode whose name matches, ignoring case. With
            // episodes E1, E2, E3 and a value of "e2", pos is 1. With no match, pos ends at 3, the
            // episode count.
            int pos = 0;
            for (AnimeModel.EpisodeModel item : anime.episodes) {
                if (item.title.equalsIgnoreCase(value))
                    break;
                else
                    pos += 1;
            }
            // Scrolls only if a match was found and no scroll is running. isScroll stays true
            // until the scroll listener sees the idle state.
            if (pos < anime.episodes.size() && !isScroll) {
                lstDetail.smoothScrollToPosition(pos);
                isScroll = true;
            }
            // The index is passed even when nothing matched, in which case it equals the episode
            // count.
            detailAdapter.setSelectedPos(pos);
        }

        // Marks loading as finished and owes one adapter refresh, which the scroll listener
        // delivers on the next onScrolled while the list is not mid-scroll.
        detailAdapter.isLoading = false;
        isNotifyData = true;
    }

    /**
     * Scroll button handler. It targets the last episode index, guarded by a try block.
     */
    public void gotoBottom(View view)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        try {
            if (lstDetail != null) lstDetail.smoothScrollToPosition(anime.episodes.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gotoTop(View view)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (lstDetail != null) lstDetail.smoothScrollToPosition(0);
    }

    /**
     * Stores the new task in loadDataAsync so onDestroy can cancel it, then returns it for the
     * caller to execute.
     */
    private LoadDataTask loadData()
    {
        loadDataAsync = new LoadDataTask(this); // save to var
        return loadDataAsync;
    }

    /**
     * Fetches the title's details in the background. For downloaded titles it also checks which
     * episode files exist on disk, then asks the activity to repaint.
     */
    private static class LoadDataTask extends AsyncTask<String, Void, List<AnimeModel.EpisodeModel>>
    {
        /**
         * A weak reference keeps the task from holding the activity alive after it is destroyed.
         */
        private WeakReference<Detail> detailRef;
        private AnimeModel anime;

        private LoadDataTask(Detail context) {
            detailRef = new WeakReference<>(context);
            // Captures the activity's current anime object. doInBackground fills that object in
            // place, and showData later rereads it through refreshAnime.
            anime = detailRef.get().anime;
        }

        @Override
        protected List<AnimeModel.EpisodeModel> doInBackground(String... params) {
            try {
                // loadDetails fills the passed model from anime.url, including its episodes list,
                // which is returned below.
                AnimeUrls.getInstance().loadDetails(anime.title, anime, anime.url);
                final List<AnimeModel.EpisodeModel> episodeModels = anime.episodes;
                // The file check runs only for titles in the DOWNLOAD list. Other titles get an
                // empty storageSize, which loadDataInfo treats as unknown.
                if (AppUtils.getInstance().defaultListStore().getList("DOWNLOAD").contains(anime.title)) {
                    // check file exist
                    for (AnimeModel.EpisodeModel episode : anime.episodes) {
                        // Every state-2 episode is first lowered to 1, then raised to 2 only if
                        // its mp4 is found. A finished episode whose file was deleted ends at
                        // state 1, and an episode in state 0 whose file exists becomes 2.
                        if (episode.downloadState == 2)
                            episode.downloadState = 1;

                        File mFile = AppUtils.findFile(anime.title + "/" + episode.title + ".mp4", AppUtils.storePath);
                        if (mFile != null){
                            episode.downloadState = 2; // file found in storage
                        }
                    }
                    // Stores the folder size string for the title, read by showData and
                    // loadDataInfo.
                    anime.storageSize = AppUtils.getInstance().getStorageSize(AppUtils.storePath + "/" + anime.title);
                } else {
                    anime.storageSize = "";
                }
                return episodeModels;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Does nothing if onDestroy cancelled the task or the activity has already been collected.
         */
        @Override
        protected void onPostExecute(List<AnimeModel.EpisodeModel> aVoid) {
            /* check cancel */
            if (isCancelled())
                return;

            if (detailRef.get() != null)
                detailRef.get().showData();
        }
    }

    /**
     * Configures the comment WebView (cookies, scripts, popups, progress dialog), builds the
     * comment URL and loads it. showComment calls this each time the comments tab is opened.
     */
    public void initDataComment()
    {
        WebSettings webSettings = webComment.getSettings();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this view, so content embedded from other hosts on
        // the comment page can keep its cookies.
        cookieManager.setAcceptThirdPartyCookies(webComment, true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Allowing multiple windows routes popup requests from the page to onCreateWindow below,
        // instead of opening them in place.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webComment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // use in API 21 or above

        webSettings.setSupportZoom(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }

        webComment.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Each page start closes any open progress dialog and opens a new one, so only one is ever
        // shown.
        webComment.setWebViewClient(new MyWebViewClient(){
            /**
             * Page load Start : show progress bar
             * @param view : WebView
             * @param url : URL of loading
             * @param favicon : Bitmap
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try{
                    if (mProgress != null) mProgress.dismiss();
                    // The dialog is shown non-indeterminate and cancelable, so the user can back
                    // out of a slow load.
                    mProgress = ProgressDialog.show(AppUtils.getInstance().getCurrentActivity(), null, AppUtils.getString(R.string.plz_wait), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webComment.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                /* Page load complete : progress dismiss */
                if (newProgress == 100){
                    if (mProgress != null) mProgress.dismiss();
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                final WebView newWebView = new MyWebView(AppUtils.getInstance().getCurrentActivity());
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setSupportZoom(true);
                newWebView.getSettings().setBuiltInZoomControls(true);
                newWebView.getSettings().setDomStorageEnabled(true);
                newWebView.getSettings().setLoadWithOverviewMode(true);
                newWebView.getSettings().setUseWideViewPort(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    newWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
                }
                newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // use in API 21 or above

                newWebView.setWebViewClient(new MyWebViewClient(){
                    /**
                     * Page load Start : show progress bar
                     * @param view : WebView
                     * @param url : URL of loading
                     * @param favicon : Bitmap
                     */
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        try{
                            if (mProgress != null) mProgress.dismiss();
                            mProgress = ProgressDialog.show(AppUtils.getInstance().getCurrentActivity(), null, AppUtils.getString(R.string.plz_wait), false, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Reusing this chrome client gives the popup the same progress, popup and close
                // handling as the main view.
                newWebView.setWebChromeClient(this);
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                newWebView.setLayoutParams(relativeParams);
                // Always inserted at index 0, because onCloseWindow removes the child at index 0.
                webLayout.addView(newWebView, 0);
                newWebView.requestFocus();
                webComment.setVisibility(View.GONE);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                // The transport hands the new view to the WebView that asked, and sending the
                // message completes the request. Returning true reports that a window was created.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // Assumes the popup is still child 0 of webLayout, as placed by onCreateWindow.
                webLayout.removeViewAt(0);

                // hide keyboard soft
                InputMethodManager imm = (InputMethodManager) AppUtils.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard the popup may have opened before the main comment view
                // is shown again.
                imm.hideSoftInputFromWindow(window.getWindowToken(), 0);

                webComment.setVisibility(View.VISIBLE);
                webComment.requestFocus();
            }
        });

        String code = AppUtils.animeSource.toUpperCase();
        if (code.equalsIgnoreCase("AR")) // language for arabic
            code = "AR";

        if (code.equalsIgnoreCase("VI")) // language for vietnamese
            code = "VN";

        if (code.equalsIgnoreCase("ZH")) // language for china
            code = "CN";

        // Builds the locale string from sourceName and the adjusted code. Source "zh" gives
        // "zh_CN", "vi" gives "vi_VN", and "ru" gives "ru_RU".
        String language = AppUtils.animeSource.toLowerCase() + "_" + code;
        // Spaces become hyphens, so a title of "One Piece" gives baseUrl +
        // "AnimeRussian/One-Piece".
        String referURL = AppUtils.webRoot + "AnimeRussian/" + anime.title.replaceAll(" ", "-");
        try {
            referURL = URLEncoder.encode(referURL, "UTF-8"); // escape char in title
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // commentFormat takes the encoded refer URL twice, then the language string.
        String commentURL = String.format(AppUtils.commentUrlFormat, referURL, referURL, language);

        webComment.loadUrl(commentURL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            anime.downloaded = true;
            AppUtils.getInstance().startDownload(anime.title, new DownloadJob(anime.title));

            AdManager.showDownloadAd(this);
        }

        // Tag 2 means fully downloaded and tag 1 means in progress; the download button reads
        // these tags on its next tap. loadDataInfo then restarts the progress polling.
        if (anime.downloaded) {
            if (AppUtils.getInstance().isDownloaded(anime.title)) {
                btnDownload.setTag(2);
                btnDownload.setImageResource(R.drawable.ic_baseline_done_24);
            } else {
                btnDownload.setImageResource(R.drawable.ic_baseline_get_app_24);
                btnDownload.setTag(1);
            }
            loadDataInfo.run(); // refresh progress
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AdManager.lockLandscape(this);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AdManager.lockPortrait(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Apply current app theme
        AppUtils.applyTheme(this, R.style.AppTheme);

        // Restore source from shared prefs
        if (AppUtils.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String source = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.initSource(getApplicationContext(), source);
            AppUtils.animeSource = source;
        }

        // These are global statics, so they switch the preference names for every user of AppUtils
        // that reads them.
        AppUtils.userPrefsName = "AnimeRussianInfo";
        AppUtils.prefsName = "AnimeRussian_preferences";

        setContentView(R.layout.activity_detail);

        // Swipe to go back
        SwipeBackConfig config = new SwipeBackConfig.SwipeBackConfigBuilder()
                .direction(SwipeDirection.LEFT)    // Detection direction
                .scrimAlpha(1.0f)                   // Overlay alpha value
                .scrimColor(Color.BLACK)            // Shadow color
                .shadowAlpha(0.8f)                  // Shadow alpha value
                .shadowOffset(0)                    // Shadow margin to screen edge
                .maxDistance(2400)                   // Fling Speed threshold
                .threshold(0.25f)                   // Threshold
                .enabled(true)                      // Enabled swipe or not
                .edgeSize(0.10f)                    // Edge swipe sensitivity
                .build();
        // Attaches left-edge swipe-to-go-back before the views are bound.
        SwipeBackHelper.attach(this, config);

        initPage();
        lblEpisode.setText(AppUtils.getString(R.string.lbl_episodes));
        lblComment.setText(AppUtils.getString(R.string.lbl_comments));

        // No anime came through the static field, so onRestoreData tries the saved state.
        if (anime == null) onRestoreData(savedInstanceState);

        anime = AppUtils.getInstance().refreshAnime(anime);

        // Turns the HTML entity "&amp;" into "&" for display only; the stored title is unchanged.
        txtAnime.setText(anime.title.replaceAll("&amp;", "&"));
        txtGenres.setText(anime.genres);
        txtAuthor.setText(anime.author);
        if (AppUtils.isNullOrEmpty(anime.author)) {
            txtAuthor.setText(anime.alternateAuthor);
        }
        if (!AppUtils.isNullOrEmpty(anime.releaseDate)) {
            txtYear.setText("["+ anime.releaseDate + "]");
        }

        txtEpisodes.setText(anime.episodes.size() + " " + AppUtils.getString(R.string.lbl_episodes).toLowerCase());
        txtViews.setText(anime.views);
        if (!AppUtils.isNullOrEmpty(anime.views)) {
            try {
                String s = anime.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                txtViews.setText(formatter.format(Long.valueOf(s)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppUtils.isNullOrEmpty(anime.rawViews)) {
            txtViews.setText(AppUtils.formatViews(anime.rawViews));
        }
        txtDesc.setText(anime.description);
        // A placeholder until loadDataInfo or StorageSizeTask writes the real size.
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

        if (AppUtils.isNullOrEmpty(anime.author))
            btnSearchByAuthor.setVisibility(View.GONE);
        else
            btnSearchByAuthor.setVisibility(View.VISIBLE);

        if (!AppUtils.isNullOrEmpty(anime.coverUrl)) new CoverImageLoader(imgAnime).executeOnExecutor(AppUtils.imageExecutor, anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        if (AppUtils.getString(R.string.lbl_present).equalsIgnoreCase(anime.status)) {
            imgStatus.setImageResource(R.drawable.status_present);
        } else {
            imgStatus.setImageResource(R.drawable.status_not_completed);
        }

        // The adapter is created with the current anime and the initial selected position; later
        // notifyDataSetChanged calls redraw from it.
        detailAdapter = new DetailAdapter(this, anime, selected_position);
        lstDetail.setAdapter(detailAdapter);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));
        lstDetail.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // onScrolled delivers the one refresh owed by isNotifyData, and only while no scroll is
        // active. onScrollStateChanged keeps isScroll true from any movement until the list is
        // idle.
        lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                if (isNotifyData && !isScroll) {
                    detailAdapter.notifyDataSetChanged();
                    isNotifyData = false;
                }
            }
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScroll = false;
                } else  {
                    isScroll = true;
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(anime.title);

        // Details are fetched only when online. Offline, the cached fields painted above stay and
        // showData never runs.
        if (AppUtils.isOnline(this))
            loadData().executeOnExecutor(AppUtils.dataExecutor, anime.url);

        txtDesc.setMovementMethod(new ScrollingMovementMethod());

        // Sets the download button tag before the user can tap it: 2 when fully downloaded, 1 when
        // queued, and 0 otherwise.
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

        // Comment Title
        String referURL = AppUtils.webRoot + "AnimeRussian/" + anime.title.replaceAll(" ", "-");
        // Fetches the comment count for the same refer URL used by the comment page. The callback
        // shows the label with the count text.
        AppUtils.CommentCountTask asyncTask = new AppUtils.CommentCountTask(referURL, countComment -> {
            lblCommentCount.setVisibility(View.VISIBLE);
            lblCommentCount.setText(countComment);
        });
        asyncTask.executeOnExecutor(AppUtils.imageExecutor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        ArrayList<String> keys = AppUtils.getInstance().getPrefs(this).getList("FAVORITES");
        if (keys.contains(anime.title)) {
            MenuItem favoriteItem = menu.findItem(R.id.action_favorites);
            favoriteItem.setIcon(R.drawable.ic_baseline_favorite_24);
            favoriteItem.setChecked(true);
        }

        keys = AppUtils.getInstance().getPrefs(this).getList("FOLLOW");
        if (keys.contains(anime.title)) {
            MenuItem followItem = menu.findItem(R.id.action_follow);
            followItem.setIcon(R.drawable.ic_baseline_notifications_active_24);
            followItem.setChecked(true);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AdManager.releaseAds(this);
        if (loadDataAsync != null) loadDataAsync.cancel(true);
        AppUtils.getInstance().destroyWebView(webComment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // super.onBackPressed can throw IllegalStateException after the instance state has
                // been saved, so this falls back to finish().
                try {
                    super.onBackPressed();
                } catch (IllegalStateException e) {
                    finish();
                }
                return true;
            case R.id.action_favorites:
                // A checked item means the title is in the list, so this branch removes it and
                // unchecks the item.
                if (item.isChecked()) {
                    item.setIcon(R.drawable.ic_baseline_favorite_border_24);
                    item.setChecked(false);
                    ArrayList<String> keys = AppUtils.getInstance().getPrefs(this).getList("FAVORITES");
                    keys.remove(anime.title);
                    AppUtils.getInstance().getPrefs(this).putList("FAVORITES", keys);
                    AppUtils.getInstance().refreshStorage(this, true);
                } else {
                    item.setIcon(R.drawable.ic_baseline_favorite_24);
                    item.setChecked(true);
                    ArrayList<String> keys = AppUtils.getInstance().getPrefs(this).getList("FAVORITES");
                    // Removing before inserting at index 0 avoids duplicates and moves the title
                    // to the front. For example, [A, B, C] with B becomes [B, A, C].
                    keys.remove(anime.title);
                    keys.add(0, anime.title);
                    AppUtils.getInstance().getPrefs(this).putList("FAVORITES", keys);
                    AnimeRepository.saveAnime(anime);
                }
                return true;
            case R.id.action_follow:
                if (item.isChecked()) {
                    item.setIcon(R.drawable.ic_baseline_notifications_none_24);
                    item.setChecked(false);
                    ArrayList<String> keys = AppUtils.getInstance().getPrefs(this).getList("FOLLOW");
                    keys.remove(anime.title);
                    AppUtils.getInstance().getPrefs(this).putList("FOLLOW", keys);
                    AppUtils.getInstance().refreshStorage(this, true);
                } else {
                    item.setIcon(R.drawable.ic_baseline_notifications_active_24);
                    item.setChecked(true);
                    ArrayList<String> keys = AppUtils.getInstance().getPrefs(this).getList("FOLLOW");
                    keys.remove(anime.title);
                    keys.add(0, anime.title);
                    AppUtils.getInstance().getPrefs(this).putList("FOLLOW", keys);
                    AnimeRepository.saveAnime(anime);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mHandler.removeCallbacks(loadDataInfo);
    }

    /**
     * Restores the anime only from the CurrentAnime preferences, and only when a saved-state
     * bundle exists. The storage paths and the ads flag come from the bundle itself.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (anime == null) {
                SharedPreferences prefs = getSharedPreferences("CurrentAnime", MODE_PRIVATE);
                String value = prefs.getString("AnimeInfo", "");
                // Parses the string that onSaveInstanceState wrote with
                // AnimeRepository.encodeAnime.
                anime = AnimeRepository.parseAnime(value);
            }
            // Paths are read without defaults, so a bundle missing these keys sets them to null.
            AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            AppUtils.storePath = savedInstanceState.getString("STORE_PATH");
            if (savedInstanceState.getBoolean("DisableAds", false))
                AdManager.adsRemoved = true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // check orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            AdManager.lockPortrait(this);
        else
            AdManager.lockLandscape(this);

        // Clearing isScroll lets the restore scroll below start even if a scroll was marked active
        // before the pause.
        isScroll = false;
        detailAdapter.notifyDataSetChanged();

        loadDataInfo.run();

        // The first resume follows onCreate, which already shows a size placeholder and lets
        // loadDataInfo handle it, so the extra refresh only runs on later resumes.
        if (!isInit)
        {
            anime = AppUtils.getInstance().refreshAnime(anime);
            if (anime.storageSize.isEmpty() || anime.storageSize.contentEquals("0 bytes")) {
                new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.downloadExecutor, AppUtils.storePath + "/" + anime.title);
            } else {
                txtStorage.setText(anime.storageSize);
            }
        }
        isInit = false;

        // Apply Orientation
        try {
            int orientation = AppUtils.getInstance().getOrientation(this);
            setRequestedOrientation(orientation);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // nothing to select without episodes
        if (anime.episodes.size() == 0) return;

        // Same last-watched lookup as in showData. It also marks one adapter refresh as owed, for
        // the scroll listener to deliver.
        SharedPreferences prefs = getSharedPreferences("AnimeRussianInfo", MODE_PRIVATE);
        String value = prefs.getString(anime.title, "");

        if (!value.isEmpty())
        {
            int pos = 0;
            for (AnimeModel.EpisodeModel item : anime.episodes) {
                if (item.title.equalsIgnoreCase(value)){
                    break;
                }
                else pos += 1;
            }

            if (pos < anime.episodes.size() && !isScroll) {
                lstDetail.smoothScrollToPosition(pos);
                isScroll = true;
            }
            detailAdapter.setSelectedPos(pos);
            isNotifyData = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        String fileContent = AnimeRepository.encodeAnime(anime);

        SharedPreferences prefs = getSharedPreferences("CurrentAnime", MODE_PRIVATE);
        prefs.edit().putString("AnimeInfo", fileContent).apply();

        outState.putString("COVER_PATH", AppUtils.coverPath);
        outState.putString("STORE_PATH", AppUtils.storePath);
        outState.putBoolean("DisableAds", AdManager.adsRemoved);

        super.onSaveInstanceState(outState);
    }

    /**
     * Public refresh entry point. It re-reads the anime, recomputes the storage size and redraws
     * the list. It also owes one scroll-gated refresh, with no scroll marked active.
     */
    public void refreshData()
    {
        isScroll  = false;
        isNotifyData = true;

        anime = AppUtils.getInstance().refreshAnime(anime);
        new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.downloadExecutor, AppUtils.storePath + "/" + anime.title);
        detailAdapter.notifyDataSetChanged();
    }

    /**
     * Passes the author to SearchByAuthor through the static AppUtils.searchAuthor instead of an
     * extra.
     */
    public void searchByAuthor(View view)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        AppUtils.searchAuthor = anime.author;
        startActivityWithLog(this, new Intent(this, SearchByAuthor.class));
    }

    /**
     * Passes the anime URL to SearchRelated as the RelatedURL extra.
     */
    public void searchRelated(View view)
    {
        YoYo.with(Techniques.Tada).duration(500).playOn(view);
        Intent iSearchRelated = new Intent(this, SearchRelated.class);
        iSearchRelated.putExtra("RelatedURL", anime.url);
        startActivityWithLog(this, iSearchRelated);
    }

    /**
     * Switches to the comments tab by swapping the two tab backgrounds between the themed tint and
     * background colours. It then reloads the comment page on every call.
     */
    public void showComment(View view)
    {
        Resources.Theme theme = getTheme();
        TypedValue tv = new TypedValue();
        TypedValue background = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, tv, true);
        theme.resolveAttribute(com.google.android.material.R.attr.backgroundColor, background, true);
        // tv.data and background.data hold the resolved colour values, because resolveAttribute
        // was called with resolveRefs set to true.
        int colorControlTint = tv.data;
        int backgroundColor = background.data;

        // view may be null when this is called from code rather than from a click, so the
        // animation is skipped then.
        if (view != null) YoYo.with(Techniques.Shake).duration(500).playOn(view);
        layoutEpisode.setBackgroundColor(backgroundColor);
        layoutComment.setBackgroundColor(colorControlTint);
        webComment.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list's layout space, so switching tabs does not resize the screen.
        lstDetail.setVisibility(View.INVISIBLE);

        initDataComment();
    }

    /**
     * Clears any tooltip already shown in the overlay, then shows the full description as a
     * tooltip anchored to the tapped view.
     */
    public void showDescription(View view)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (toolTipRelativeLayout != null) toolTipRelativeLayout.removeAllViews();

        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip()
                .withText(anime.description)
                .withColor(0xff444444)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        toolTipRelativeLayout.showToolTipForView(toolTip, view);
    }

    /**
     * Mirror of showComment. It gives the episode tab the tint colour, shows the list and hides
     * the comment view.
     */
    public void showEpisode(View view)
    {
        Resources.Theme theme = getTheme();
        TypedValue tv = new TypedValue();
        TypedValue background = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, tv, true);
        theme.resolveAttribute(com.google.android.material.R.attr.backgroundColor, background, true);
        int colorControlTint = tv.data;
        int backgroundColor = background.data;

        if (view != null) YoYo.with(Techniques.Shake).duration(500).playOn(view);
        layoutEpisode.setBackgroundColor(colorControlTint);
        layoutComment.setBackgroundColor(backgroundColor);
        webComment.setVisibility(View.INVISIBLE);
        lstDetail.setVisibility(View.VISIBLE);

        // hide keyboard soft
        View focusView = getCurrentFocus();
        // getCurrentFocus can be null, and then there is no window token to hide the keyboard
        // with.
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * Shows the cover image at full size in a tooltip. The image uses the same URL and cache name
     * as the header cover.
     */
    public void showImageFull(View view)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        LayoutInflater inflater = getLayoutInflater();
        View view2 = inflater.inflate(R.layout.dialog_popup_tooltip_image, null);
        if (toolTipRelativeLayout != null) toolTipRelativeLayout.removeAllViews();
        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip()
                .withContentView(view2)
                .withColor(0xff444444)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        ImageView img = view2.findViewById(R.id.imgAnimePopup);
        // Setting the minimum size to the list's current dimensions makes the tooltip image
        // roughly as large as the episode list.
        img.setMinimumWidth(lstDetail.getWidth());
        img.setMinimumHeight(lstDetail.getHeight());

        new CoverImageLoader(img).executeOnExecutor(AppUtils.imageExecutor, anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        toolTipRelativeLayout.showToolTipForView(toolTip, view);
    }

    // logs the call, then starts the activity if an intent is given
    public static void startActivityWithLog(Activity activity, Intent intent) {
        // Called by searchByAuthor and searchRelated. The log line is always written, even when
        // the intent is null and nothing starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    // logs the call, then starts the activity for a result if an intent is given
    public static void startActivityForResultWithLog(ComponentActivity activity, Intent intent, int requestCode) {
        // Used by the download button with request code 0; the result comes back through
        // onActivityResult.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

}
