/*
 * Shows one anime's detail screen: cover, metadata, the episode list, download and storage
 * controls, and a comment page in a WebView. onCreate fills the header straight from the shared
 * anime model and starts LoadDataTask; the task fills in episode details in the background, then
 * showData redraws from the refreshed model and restores the last-watched position. While a
 * download is queued, the loadDataInfo runnable polls the percent and folder size every 30 seconds
 * on mHandler; onPause stops the polling and onResume restarts it. The episode and comment tabs
 * swap the RecyclerView and the WebView in the same area, and the comment WebView can open popup
 * windows stacked in webLayout.
 */
package ani.appworld.it.activity;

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

import ani.appworld.AppUtils;
import ani.appworld.MyWebView;
import ani.appworld.MyWebViewClient;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.it.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;
import app.support.NotificationScheduler3;
import app.support.ProgressListener;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import ani.appworld.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

@SuppressWarnings({"deprecation", "unchecked"})
public class Detail extends AppCompatActivity {
    // Taken from the static AppUtils.currentAnime when the activity is constructed; it can be null
    // after the process is recreated, in which case onCreate reloads it through onRestoreData
    // before anything reads it.
    private AnimeModel anime = AppUtils.currentAnime;
    private DetailAdapter detailAdapter;
    // Passed once to the DetailAdapter constructor; later selection changes go through
    // detailAdapter.setSelectedPos instead.
    private int selected_position = -1;
    // True while the list is being dragged or flung, or after a programmatic jump to the
    // last-watched episode; it keeps that jump from repeating and holds back the deferred adapter
    // refresh in onScrolled.
    private boolean isScroll = false;
    // Set when fresh data is ready; the next onScrolled callback outside a scroll calls
    // notifyDataSetChanged once and clears it.
    private boolean isNotifyData = false;
    private Handler mHandler = new Handler();
    // Lets onResume skip its storage-size refresh on the first resume after onCreate, because
    // loadDataInfo.run in the same onResume already handles the storage text.
    private boolean isInit = true;

    private TextView txtUpdate, txtEpisodes, txtViews, txtYear, txtAnime, txtGenres, txtAuthor,
            lblEpisode, lblComment, lblCommentCount;
    private TextView txtStorage, txtPercent;
    private TextView txtDesc;
    private ImageView imgAnime, imgStatus;
    private LinearLayout layoutRelated, layoutComment, layoutEpisode;
    private ImageButton btnStorage, btnDownload, btnSearchByAuthor, btnShowFullDesc;

    private RecyclerView lstDetail;

    private RelativeLayout webLayout;
    private MyWebView webComment;
    private ToolTipRelativeLayout mToolTipFrameLayout;
    // Kept so onDestroy can cancel the running task; loadData stores each new task here.
    private LoadDataTask loadDataAsync;
    // Shared by the main comment WebView and any popup WebView, so a page start in either one
    // dismisses the previous dialog before showing a new one.
    private ProgressDialog mProgress;
    private String htmlComment;
    // Refreshes download progress and folder size; it runs directly from onResume and
    // onActivityResult and reposts itself while a download is queued.
    private Runnable loadDataInfo = new Runnable() {
        @Override
        public void run() {
            // Clears any pending post first, so a direct call does not start a second 30-second
            // chain next to one that is already scheduled.
            mHandler.removeCallbacks(loadDataInfo);
            // The model is refreshed before the tasks run so the percent reflects the latest
            // episode state.
            if (anime.downloaded) {
                anime = AppUtils.getInstance().refreshAnime(anime);
                new AppUtils.PercentTask(txtPercent).executeOnExecutor(AppUtils.threadPool, anime);
                new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.threadPool, AppUtils.storePath + "/" + anime.title);
                // Reposts only on this branch, so polling stops by itself once downloadQueued
                // turns false.
                mHandler.postDelayed(loadDataInfo, 30000);
            } else {
                txtPercent.setText("");
                btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
                // Tag 0 marks the idle state, where the download button opens AddDownload instead
                // of cancelling.
                btnDownload.setTag(0);
                // "0 bytes" is what FileUtils.byteCountToDisplaySize gives for zero, so it is
                // treated like an empty value and the size is measured again from disk.
                if (!anime.storageSize.isEmpty() && !anime.storageSize.contentEquals("0 bytes"))
                    txtStorage.setText(anime.storageSize);
                else
                    new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.threadPool, AppUtils.storePath + "/" + anime.title);
            }
        }
    };

    // Binds every view by id and wires the storage and download buttons; onCreate must call it
    // before touching any of these fields.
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
        // Colour 0 is fully transparent ARGB, so the layout behind the comment page shows through.
        webComment.setBackgroundColor(Color.TRANSPARENT);
        layoutRelated.setVisibility(View.GONE);

        btnStorage.setOnTouchListener(new TouchFeedbackListener());
        btnDownload.setOnTouchListener(new TouchFeedbackListener());

        // The storage dialog has three choices: positive wipes the whole download, neutral deletes
        // only the episodes marked selected, and negative just closes the dialog.
        btnStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                AlertDialog.Builder builder = new AlertDialog.Builder(Detail.this);
                AlertDialog dialog = builder.create();
                dialog.setMessage(AppUtils.getString(R.string.lbl_if_delete_download_data));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(R.string.lbl_remove_download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the transfer before any files are removed, so no running download
                        // writes into the folder while it is being emptied.
                        AppUtils.getInstance().cancelDownload(anime.title);
                        AppUtils.getInstance().resetDownloadState();
                        // The stored copy is reset rather than the activity's model; the
                        // refreshAnime call posted below picks up these changes.
                        AnimeModel tmp = AnimeRepository.findAnime(anime.title);
                        if (tmp != null) {
                            tmp.downloaded = false;
                            for (AnimeModel.EpisodeModel episode : tmp.episodes) {
                                episode.downloadState = 0;
                                episode.progress = 0;
                                // Clearing chunks together with state and progress leaves no
                                // partial-download data that would make the episode look
                                // resumable.
                                episode.chunks.clear();
                            }
                            tmp.storageSize = "";
                            tmp.downloadTime = 0;
                            AnimeRepository.saveAnime(tmp);
                        }
                        String path = AppUtils.storePath + "/" + anime.title;
                        // Strips every character that is not a word character, a Cyrillic letter,
                        // digit, underscore, slash, dot or hyphen, so "My Show!" becomes "MyShow";
                        // the download and delete paths go through the same replaceAll.
                        path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File file = new File(path);
                        try {
                            // cleanDirectory deletes the folder's contents but keeps the folder; a
                            // failure is only logged and the remaining steps still run.
                            FileUtils.cleanDirectory(file);
                        } catch (Throwable e) {
                            Log.e("cleanDirectory", e.getMessage());
                            e.printStackTrace();
                        }
                        // Removing the name from the persisted DOWNLOAD list matters because
                        // LoadDataTask checks that list to decide whether to scan for episode
                        // files.
                        ArrayList<String> list_download = AppUtils.getInstance().getListStore(Detail.this).getList("DOWNLOAD");
                        list_download.remove(anime.title);
                        AppUtils.getInstance().getListStore(Detail.this).putList("DOWNLOAD", list_download);
                        AppUtils.getInstance().refreshLibrary(getApplicationContext(), true);
                        new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.threadPool, path);
                        // The model refresh and adapter notify are posted to the UI thread because
                        // the adapter is bound to the RecyclerView.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                anime = AppUtils.getInstance().refreshAnime(anime);
                                detailAdapter.notifyDataSetChanged();
                            }
                        });
                        return;
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, AppUtils.getString(R.string.lbl_remove_file_only), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // eliminiamo le cartelle degli episodi selezionati
                        for (AnimeModel.EpisodeModel currEp : anime.episodes) {
                            if (!currEp.selected)
                                continue;
                            // Each selected episode's file (and any folder) is named by the episode
                            // title under the anime folder, cleaned with the same regex as the parent path.
                            String episodePath = AppUtils.storePath + "/" + anime.title + "/" + currEp.title;
                            episodePath = episodePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File episodeFile = new File(episodePath);
                            try {
                                //eliminiamo la cartella
                                FileUtils.deleteDirectory(episodeFile);
                                FileUtils.deleteQuietly(new File(episodePath + ".mp4"));
                                FileUtils.deleteQuietly(new File(episodePath + ".mp4.download"));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // calcoliamo lo spazio occupato dai restanti episodi
                        String storageTxt = ""; // di base è vuoto

                        // Size is measured after the deletions, so it counts only the episodes
                        // that remain on disk.
                        String path = AppUtils.storePath + "/" + anime.title;
                        try {
                            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File aniFile = new File(path);
                            long size = 0;
                            // A missing folder counts as 0 bytes, which byteCountToDisplaySize
                            // turns into "0 bytes".
                            if (aniFile.exists()) {
                                size = FileUtils.sizeOfDirectory(aniFile);
                            }
                            // byteCountToDisplaySize rounds down to whole units: 1,572,864 bytes
                            // becomes "1 MB".
                            storageTxt = FileUtils.byteCountToDisplaySize(size);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // The model is reloaded before the reset; the loop below reads the
                        // selected flags from the reloaded object.
                        anime = AppUtils.getInstance().refreshAnime(anime);
                        // ripuliamo le chunks degli episodi selezionati
                        for (AnimeModel.EpisodeModel currEp : anime.episodes) {
                            if (!currEp.selected)
                                continue;
                            currEp.downloadState = 0;
                            currEp.progress = 0;
                            currEp.chunks.clear();
                            continue;
                        }
                        // salviamo l'anime con lo spazio aggiornato
                        anime.storageSize = storageTxt;
                        // storageBytes is reset to 0 while storageText keeps the freshly measured
                        // text.
                        anime.downloadTime = 0;
                        AnimeRepository.saveAnime(anime);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows the new size right away instead of waiting for the next
                                // StorageSizeTask.
                                txtStorage.setText(anime.storageSize);
                                detailAdapter.notifyDataSetChanged();
                            }
                        });
                        return;
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(R.string.action_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                });
                dialog.show();
            }
        });
        // The button's tag holds its state: 0 starts a new download via AddDownload, and any other
        // value (1 queued, 2 fully downloaded) cancels.
        btnDownload.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            if ((int) btnDownload.getTag() == 0) {
                AdManager.showInterstitial(Detail.this);
                // AddDownload reads the anime from the static AppUtils.currentAnime, so it is
                // refreshed and published before the activity starts; the result comes back in
                // onActivityResult with request code 0.
                AppUtils.currentAnime = AppUtils.getInstance().refreshAnime(anime);
                Intent intent = new Intent(Detail.this, AddDownload.class);
                startActivityForResult(intent, 0);
            } else {
                // togliamo lo stato isdownloaded
                btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
                btnDownload.setTag(0);
                // Cancel only clears downloadQueued in the stored copy; files on disk and episode
                // states are left for the storage dialog.
                AppUtils.getInstance().cancelDownload(anime.title);
                AppUtils.getInstance().resetDownloadState();
                AnimeModel tmp = AnimeRepository.findAnime(anime.title);
                if (tmp != null) {
                    tmp.downloaded = false;
                    AnimeRepository.saveAnime(tmp);
                }
            }
        });
    }

    // Called from LoadDataTask.onPostExecute after the background fill, even when the task
    // returned null, so everything here works on whatever the refreshed model holds.
    private void showData() {
        anime = AppUtils.getInstance().refreshAnime(anime);
        if (!AppUtils.isBlank(anime.genres) && !AppUtils.getInstance().isAdultAllowed(this)) {
            boolean adultFound = false;
            for (String tag : NotificationScheduler3.adultGenres) {
                if (AppUtils.containsGenre(anime.genres, tag)) {
                    adultFound = true;
                    break;
                }
            }
            // A match empties the episode list, so the adapter shows no episodes and the emptied
            // list is saved below.
            if (adultFound) {
                Toast.makeText(AppUtils.getInstance().getContext(), AppUtils.getString(R.string.lbl_cant_parse_this_anime), Toast.LENGTH_LONG).show();
                anime.episodes.clear();
            }
        }
        detailAdapter.notifyDataSetChanged();
        // needsRefresh is cleared and the model saved so the stored copy matches what is now on
        // screen.
        anime.fetched = false;
        AnimeRepository.saveAnime(anime);

        // Status is compared case-insensitively with a localized string; any other value, blank
        // included, gets the second image.
        if (AppUtils.getString(R.string.lbl_present).equalsIgnoreCase(anime.status))
            imgStatus.setImageResource(R.drawable.status_present);
        else
            imgStatus.setImageResource(R.drawable.status_not_completed);

        if (AppUtils.isBlank(anime.updatedOn)) {
            txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(anime.updatedOn);
        }
        // The count comes from the refreshed list, so it can differ from the value shown in
        // onCreate before the fill.
        txtEpisodes.setText(anime.episodes.size() + " " + AppUtils.getString(R.string.lbl_episodes).toLowerCase());
        txtViews.setText(anime.views);
        String views = "";
        if (!AppUtils.isBlank(anime.views)) {
            try {
                // Removes everything but digits, then groups them: "12.345 views" becomes "12345",
                // then "12,345" with the default locale's separator; a value with no digits makes
                // Long.valueOf throw, and the caught exception leaves the raw text set just above.
                views = anime.views.replaceAll("[^\\d]", "");
                DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                views = myFormatter.format(Long.valueOf(views));
                txtViews.setText(views + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppUtils.isBlank(anime.rawViews)) {
            txtViews.setText(AppUtils.formatViews(anime.rawViews));
        }
        txtGenres.setText(anime.genres);
        txtAuthor.setText(anime.author);
        if (AppUtils.isBlank(anime.author)) {
            txtAuthor.setText(anime.alternateAuthor);
        }
        if (!AppUtils.isBlank(anime.releaseDate)) {
            txtYear.setText("[" + anime.releaseDate + "]");
        } else {
            txtYear.setVisibility(View.GONE);
        }
        if (!AppUtils.isBlank(anime.coverUrl)) {
            // The extra "1" argument is passed here and in showImageFull but not in onCreate's
            // load of the same cover.
            new CoverImageLoader(imgAnime).executeOnExecutor(AppUtils.imageExecutor,
                    anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");

        }
        txtDesc.setText(anime.description);
        txtDesc.setMovementMethod(new ScrollingMovementMethod());
        // Descriptions under 100 characters hide the expand button; the view stays INVISIBLE so
        // the layout keeps its place.
        if (anime.description.length() < 100)
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        else
            btnShowFullDesc.setVisibility(View.VISIBLE);
        if (anime.author.isEmpty())
            btnSearchByAuthor.setVisibility(View.GONE);
        else
            btnSearchByAuthor.setVisibility(View.VISIBLE);

        // Single line plus selected lets long genre and author text scroll as a marquee.
        txtGenres.setSingleLine();
        txtGenres.setSelected(true);
        txtAuthor.setSingleLine();
        txtAuthor.setSelected(true);

        SharedPreferences infoPref = getSharedPreferences("AnimeItalianInfo", MODE_PRIVATE);
        // Records the update text per anime under a "DATE-" key in the same preferences file that
        // holds the last-watched episode titles.
        infoPref.edit().putString("DATE-" + anime.title, anime.updatedOn).apply();

        // The last-watched episode title (Episode writes it) is stored under the bare anime name; an
        // empty string means none was recorded.
        String lastid = infoPref.getString(anime.title, "");
        if (!lastid.isEmpty()) {
            boolean found = false;
            int index = 0;
            // A linear scan for the episode title; with titles [a, b, c] and lastid "B" the match
            // is case-insensitive and index ends at 1.
            for (AnimeModel.EpisodeModel currEp : anime.episodes) {
                if (currEp.title.equalsIgnoreCase(lastid)) {
                    found = true;
                    break;
                }
                index++;
            }
            // The jump happens once per data load because isScroll becomes true; with no match
            // index equals the list size, so no scroll happens.
            if (found && !isScroll && (index < anime.episodes.size())) {
                lstDetail.smoothScrollToPosition(index);
                isScroll = true;
            }
            // Runs whether or not a match was found, so an unmatched title passes the list size as
            // the selected position.
            detailAdapter.setSelectedPos(index);
        }
        detailAdapter.isLoading = false;
        // Defers one more adapter refresh to the next onScrolled outside a scroll.
        isNotifyData = true;
    }

    // Jumps to the last episode; with no episodes the target is -1, and any exception from the
    // scroll is logged.
    public void gotoBottom(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        try {
            if (lstDetail != null)
                lstDetail.smoothScrollToPosition(anime.episodes.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (lstDetail != null)
            lstDetail.smoothScrollToPosition(0);
    }

    // Configures the comment WebView for popups and third-party cookies, then loads the comment
    // page; showComment calls it on every switch to the comment tab, so the page reloads each
    // time.
    public void initDataComment() {
        WebSettings webSettings = webComment.getSettings();
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);
        mCookieManager.setAcceptThirdPartyCookies(webComment, true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webComment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= 26)
            webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);

        webComment.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // A progress dialog shows from page start until onProgressChanged reaches 100; the old one
        // is dismissed first so only one is ever open.
        webComment.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (mProgress != null)
                        mProgress.dismiss();
                    mProgress = ProgressDialog.show(AppUtils.getInstance().getContext(), null, AppUtils.getString(R.string.plz_wait), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webComment.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView view) {
                // Popups are always inserted at index 0 of webLayout, so removing index 0 closes
                // the newest one; the main view is then shown again and focused.
                webLayout.removeViewAt(0);
                InputMethodManager inputMethodManager = (InputMethodManager) AppUtils.getInstance().getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                webComment.setVisibility(View.VISIBLE);
                webComment.requestFocus();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView v2 = new MyWebView(AppUtils.getInstance().getContext());

                WebSettings webSettings = v2.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                if (Build.VERSION.SDK_INT >= 26)
                    v2.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
                if (Build.VERSION.SDK_INT >= 21)
                    v2.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                v2.setWebViewClient(new MyWebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        try {
                            if (mProgress != null)
                                mProgress.dismiss();
                            mProgress = ProgressDialog.show(AppUtils.getInstance().getContext(), null, AppUtils.getString(R.string.plz_wait), false, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The popup reuses this same chrome client, so its own popups and close requests
                // run through the same stacking logic.
                v2.setWebChromeClient(this);
                v2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                webLayout.addView(v2, 0);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                v2.requestFocus();
                transport.setWebView(v2);
                resultMsg.sendToTarget();
                // The main comment view is hidden while a popup covers the area; onCloseWindow
                // shows it again.
                webComment.setVisibility(View.GONE);

                return true;
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    if (mProgress != null)
                        mProgress.dismiss();
                }
            }

        });
        // Builds the locale parameter from the source code: "it" gives "it_IT", "vi" gives "vi_VN"
        // and "zh" gives "zh_CN"; for "ar" a language-only Locale has an empty country, giving
        // "ar_".
        String countrycode = AppUtils.animeSource.toUpperCase();
        if (countrycode.equalsIgnoreCase("AR"))
            countrycode = new Locale("en").getCountry().toUpperCase();
        if (countrycode.equalsIgnoreCase("VI"))
            countrycode = "VN";
        if (countrycode.equalsIgnoreCase("ZH"))
            countrycode = "CN";
        String locale = AppUtils.animeSource.toLowerCase() + "_" + countrycode;
        // Spaces in the name become hyphens ("One Piece" becomes "One-Piece"), then the whole
        // address is URL-encoded so it can sit inside another URL as a parameter.
        String tmpurl = AppUtils.webRoot + "AnimeItalian/" + anime.title.replaceAll(" ", "-");
        try {
            tmpurl = URLEncoder.encode(tmpurl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // commentUrlFormat takes the encoded page address twice, then the locale.
        tmpurl = String.format(AppUtils.commentUrlFormat, tmpurl, tmpurl, locale);
        webComment.loadUrl(tmpurl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            anime.downloaded = true;
            AppUtils.getInstance().startDownload(anime.title, new ProgressListener(anime.title));
            AdManager.onDownloadStarted(Detail.this);
        }
        if (anime.downloaded) {
            // Tag 2 marks a finished download and tag 1 a download still in progress; both make
            // the button cancel when clicked.
            if (AppUtils.getInstance().isDownloaded(anime.title)) {
                btnDownload.setTag(2);
                btnDownload.setImageResource(R.drawable.ic_baseline_done_24);
            } else {
                btnDownload.setImageResource(R.drawable.ic_baseline_get_app_24);
                btnDownload.setTag(1);
            }
            // Starts the 30-second polling right away instead of waiting for onResume.
            loadDataInfo.run();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                AdManager.lockLandscape(this);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                AdManager.lockPortrait(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, AppUtils.getInstance().getThemeSetting(this));
        // After the process is recreated the static source can be null, so it is rebuilt from the
        // stored lowercase ANIME-SOURCE before any string or URL lookups.
        if (AppUtils.animeSource == null) {
            String rootCountry = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.initSource(getApplicationContext(), rootCountry);
            AppUtils.animeSource = rootCountry;
        }
        AppUtils.userPrefsName = "AnimeItalianInfo";
        AppUtils.prefsName = "AnimeItalian_preferences";
        setContentView(R.layout.activity_detail);

        SwipeBackHelper.attach(this, new SwipeBackConfig.SwipeBackConfigBuilder()
                .setDirection(SwipeDirection.LEFT)
                .setOpacity(1.0f)
                .setColor(Color.BLACK)
                .setShadowOpacity(0.8f)
                .setShadowSize(0)
                .setMaxDistance(2400)
                .setScrimOpacity(0.25f)
                .setEdgeTracking(true)
                .setEdgeSize(0.1f)
                .build());

        initPage();

        lblEpisode.setText(AppUtils.getString(R.string.lbl_episodes));
        lblComment.setText(AppUtils.getString(R.string.lbl_comments));
        // When the static handoff is empty the model is decoded from the CurrentAnime preferences
        // written by onSaveInstanceState; onRestoreData only does this when savedInstanceState is
        // not null.
        if (anime == null)
            onRestoreData(savedInstanceState);

        anime = AppUtils.getInstance().refreshAnime(anime);
        txtAnime.setText(anime.title.replaceAll("&amp;", "&"));
        txtGenres.setText(anime.genres);

        txtAuthor.setText(anime.author);
        if (AppUtils.isBlank(anime.author)) {
            txtAuthor.setText(anime.alternateAuthor);
        }
        if (!AppUtils.isBlank(anime.releaseDate)) {
            txtYear.setText("[" + anime.releaseDate + "]");
        }
        txtEpisodes.setText(anime.episodes.size() + " " + AppUtils.getString(R.string.lbl_episodes).toLowerCase());
        txtViews.setText(anime.views);
        String views = "";
        if (!AppUtils.isBlank(anime.views)) {
            views = anime.views;
            try {
                views = anime.views.replaceAll("[^\\d]", "");
                DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                views = myFormatter.format(Long.valueOf(views));
                txtViews.setText(views + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppUtils.isBlank(anime.rawViews)) {
            txtViews.setText(AppUtils.formatViews(anime.rawViews));
        }
        txtDesc.setText(anime.description);
        // Placeholder text until a StorageSizeTask or the stored storageText replaces it.
        txtStorage.setText("...KB");
        if (AppUtils.isBlank(anime.updatedOn)) {
            txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(anime.updatedOn);
        }
        if (anime.description.length() < 100)
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        else
            btnShowFullDesc.setVisibility(View.VISIBLE);
        if (AppUtils.isBlank(anime.author)) {
            btnSearchByAuthor.setVisibility(View.GONE);
        } else {
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        }
        if (!AppUtils.isBlank(anime.coverUrl)) {
            new CoverImageLoader(imgAnime).executeOnExecutor(AppUtils.imageExecutor,
                    anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath);

        }
        if (AppUtils.getString(R.string.lbl_present).equalsIgnoreCase(anime.status))
            imgStatus.setImageResource(R.drawable.status_present);
        else
            imgStatus.setImageResource(R.drawable.status_not_completed);

        // The adapter is created here and used unchecked by onResume, which always follows
        // onCreate.
        detailAdapter = new DetailAdapter(this, anime, selected_position);
        lstDetail.setAdapter(detailAdapter);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));
        lstDetail.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));
        lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Delivers the refresh deferred by showData, onResume or refreshData on the first
                // scroll callback that happens outside a user or programmatic scroll.
                if (isNotifyData && !isScroll) {
                    detailAdapter.notifyDataSetChanged();
                    isNotifyData = false;
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    isScroll = false;
                else
                    isScroll = true;
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(anime.title);

        // Without a network no LoadDataTask runs, so showData is never reached and the screen
        // keeps the values set here in onCreate.
        if (AppUtils.isNetworkAvailable(this)) {
            loadData().executeOnExecutor(AppUtils.dataExecutor, anime.url);
        }

        txtDesc.setMovementMethod(new ScrollingMovementMethod());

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

        String url = AppUtils.webRoot + "AnimeItalian/" + anime.title.replaceAll(" ", "-");
        // The count is fetched for the same page address as the comments, but without URL
        // encoding; the label stays hidden until the result arrives.
        new AppUtils.CommentCountTask(url, count -> {
            lblCommentCount.setVisibility(View.VISIBLE);
            lblCommentCount.setText(count);
        }).executeOnExecutor(AppUtils.imageExecutor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);

        // Each menu item starts checked when the name is already in its stored list;
        // onOptionsItemSelected uses the checked state to decide between adding and removing.
        ArrayList<String> favoriteList = AppUtils.getInstance().getListStore(this).getList("FAVORITES");
        final MenuItem mOpt1 = menu.findItem(R.id.action_favorites);
        if (favoriteList.contains(anime.title)) {
            mOpt1.setIcon(R.drawable.ic_baseline_favorite_24);
            mOpt1.setChecked(true);
        }
        ArrayList<String> followList = AppUtils.getInstance().getListStore(this).getList("FOLLOW");
        final MenuItem mOpt2 = menu.findItem(R.id.action_follow);
        if (followList.contains(anime.title)) {
            mOpt2.setIcon(R.drawable.ic_baseline_notifications_active_24);
            mOpt2.setChecked(true);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.releaseAds(this);
        if (loadDataAsync != null) {
            // Cancelling makes onPostExecute return early, so showData never runs on a destroyed
            // activity.
            loadDataAsync.cancel(true);
        }
        AppUtils.getInstance().destroyWebView(webComment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = menuItem.getItemId();

        switch (id) {
            case android.R.id.home:
                // onBackPressed can throw IllegalStateException, so finish is the fallback.
                try {
                    super.onBackPressed();
                } catch (IllegalStateException ice) {
                    finish();
                }
                return true;
            case R.id.action_favorites:
                // Unchecking removes the name and refreshes the library; checking moves the name
                // to the front after removing any old copy, so the list never holds it twice, and
                // saves the model.
                if (menuItem.isChecked()) {
                    menuItem.setIcon(R.drawable.ic_baseline_favorite_border_24);
                    menuItem.setChecked(false);
                    ArrayList<String> favoriteList = AppUtils.getInstance().getListStore(this).getList("FAVORITES");
                    favoriteList.remove(anime.title);
                    AppUtils.getInstance().getListStore(this).putList("FAVORITES", favoriteList);
                    AppUtils.getInstance().refreshLibrary(Detail.this, true);
                } else {
                    menuItem.setIcon(R.drawable.ic_baseline_favorite_24);
                    menuItem.setChecked(true);
                    ArrayList<String> favoriteList = AppUtils.getInstance().getListStore(this).getList("FAVORITES");
                    favoriteList.remove(anime.title);
                    favoriteList.add(0, anime.title);
                    AppUtils.getInstance().getListStore(this).putList("FAVORITES", favoriteList);
                    AnimeRepository.saveAnime(anime);
                }
                return true;
            case R.id.action_follow:
                if (menuItem.isChecked()) {
                    menuItem.setIcon(R.drawable.ic_baseline_notifications_none_24);
                    menuItem.setChecked(false);
                    ArrayList<String> followList = AppUtils.getInstance().getListStore(this).getList("FOLLOW");
                    followList.remove(anime.title);
                    AppUtils.getInstance().getListStore(this).putList("FOLLOW", followList);
                    AppUtils.getInstance().refreshLibrary(Detail.this, true);
                } else {
                    menuItem.setIcon(R.drawable.ic_baseline_notifications_active_24);
                    menuItem.setChecked(true);
                    ArrayList<String> followList = AppUtils.getInstance().getListStore(this).getList("FOLLOW");
                    followList.remove(anime.title);
                    followList.add(0, anime.title);
                    AppUtils.getInstance().getListStore(this).putList("FOLLOW", followList);
                    AnimeRepository.saveAnime(anime);
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling chain; onResume starts it again through loadDataInfo.run.
        mHandler.removeCallbacks(loadDataInfo);
    }

    // Restores what onSaveInstanceState stored: the model from SharedPreferences and the cover
    // path, storage path and ad flag from the Bundle; with a null Bundle nothing changes.
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (anime == null) {
                SharedPreferences animePref = getSharedPreferences("CurrentAnime", MODE_PRIVATE);
                String animeStore = animePref.getString("AnimeInfo", "");
                anime = AnimeRepository.decodeAnime(animeStore);
            }
            AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            AppUtils.storePath = savedInstanceState.getString("STORE_PATH");
            // Only turns ads off; a false flag in the Bundle never turns them back on.
            if (savedInstanceState.getBoolean("DisableAds", false))
                AdManager.adsRemoved = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            AdManager.lockPortrait(this);
        else
            AdManager.lockLandscape(this);

        isScroll = false;
        detailAdapter.notifyDataSetChanged();

        // Runs on every resume, so returning from AddDownload or another screen refreshes progress
        // and, if queued, restarts polling.
        loadDataInfo.run();

        if (!isInit) {
            anime = AppUtils.getInstance().refreshAnime(anime);
            if (!anime.storageSize.isEmpty() && !anime.storageSize.contentEquals("0 bytes"))
                txtStorage.setText(anime.storageSize);
            else
                new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.threadPool, AppUtils.storePath + "/" + anime.title);
        }
        isInit = false;
        try {
            int orientation = AppUtils.getInstance().getOrientationSetting(this);
            setRequestedOrientation(orientation);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // With no episodes there is nothing to match against the stored last-watched title.
        if (anime.episodes.size() == 0)
            return;

        SharedPreferences internalPref = getSharedPreferences("AnimeItalianInfo", MODE_PRIVATE);
        String lastid = internalPref.getString(anime.title, "");
        // Same last-watched lookup as showData, run again on resume so the list jumps to the last
        // episode after returning from the player; isScroll was reset above to allow one jump.
        if (!lastid.isEmpty()) {
            int index = 0;
            boolean found = false;
            for (AnimeModel.EpisodeModel currEp : anime.episodes) {
                if (currEp.title.equalsIgnoreCase(lastid)) {
                    found = true;
                    break;
                }
                index++;
            }
            if (found && !isScroll && (index < anime.episodes.size())) {
                lstDetail.smoothScrollToPosition(index);
                isScroll = true;
            }
            detailAdapter.setSelectedPos(index);
            // Setting isNotifyData makes the next onScrolled redraw the list with the new
            // selection.
            isNotifyData = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole model is encoded into the CurrentAnime preferences instead of the Bundle;
        // onRestoreData reads it back by the same key.
        String aniInfo = AnimeRepository.encodeAnime(anime);
        getSharedPreferences("CurrentAnime", MODE_PRIVATE)
                .edit().putString("AnimeInfo", aniInfo).apply();
        outState.putString("COVER_PATH", AppUtils.coverPath);
        outState.putString("STORE_PATH", AppUtils.storePath);
        outState.putBoolean("DisableAds", AdManager.adsRemoved);
        super.onSaveInstanceState(outState);  // Always call the superclass
    }

    // Reloads the model, re-measures the folder and redraws the list, resetting the scroll flags
    // so a deferred refresh can fire on the next scroll.
    public void refreshData() {
        isScroll = false;
        isNotifyData = true;
        anime = AppUtils.getInstance().refreshAnime(anime);
        new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.threadPool, AppUtils.storePath + "/" + anime.title);
        detailAdapter.notifyDataSetChanged();
    }

    public void searchByAuthor(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // The author is handed to SearchByAuthor through a static field, not an intent extra.
        AppUtils.searchAuthor = anime.author;
        Intent intent = new Intent(Detail.this, SearchByAuthor.class);
        startActivity(intent);
    }

    public void searchRelated(View view) {
        YoYo.with(Techniques.Tada).duration(500).playOn(view);
        Intent intent = new Intent(Detail.this, SearchRelated.class);
        intent.putExtra("RelatedURL", anime.url);
        startActivity(intent);
    }

    // Switches to the comment tab: the active tab takes the resolved theme colour as background
    // and the other the theme background, and the WebView replaces the episode list.
    public void showComment(View view) {
        Resources.Theme palette = getTheme();
        TypedValue attrToReturnText = new TypedValue();
        TypedValue attrToReturnBack = new TypedValue();

        palette.resolveAttribute(R.attr.colorPrimary, attrToReturnText, true);
        palette.resolveAttribute(R.attr.backgroundColor, attrToReturnBack, true);
        int colorText = attrToReturnText.data;
        int colorBack = attrToReturnBack.data;

        if (view != null)
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
        layoutEpisode.setBackgroundColor(colorBack);
        layoutComment.setBackgroundColor(colorText);
        webComment.setVisibility(View.VISIBLE);
        lstDetail.setVisibility(View.INVISIBLE);

        initDataComment();
    }

    public void showDescription(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // Clears any tooltip still showing so a new one never stacks on an old one.
        if (mToolTipFrameLayout != null)
            mToolTipFrameLayout.removeAllViews();
        mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip tt = new ToolTip()
                .withText(anime.description)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        mToolTipFrameLayout.showToolTipForView(tt, view);
    }

    // Switches back to the episode list with the tab colours swapped from showComment; the
    // keyboard is hidden because focus may still be in the comment page.
    public void showEpisode(View view) {
        Resources.Theme palette = getTheme();
        TypedValue attrToReturnText = new TypedValue();
        TypedValue attrToReturnBack = new TypedValue();

        palette.resolveAttribute(R.attr.colorPrimary, attrToReturnText, true);
        palette.resolveAttribute(R.attr.backgroundColor, attrToReturnBack, true);
        int colorText = attrToReturnText.data;
        int colorBack = attrToReturnBack.data;

        if (view != null)
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
        layoutEpisode.setBackgroundColor(colorText);
        layoutComment.setBackgroundColor(colorBack);
        webComment.setVisibility(View.INVISIBLE);
        lstDetail.setVisibility(View.VISIBLE);

        // hide soft-keyboard
        view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showImageFull(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        View rootView = getLayoutInflater().inflate(R.layout.dialog_popup_tooltip_image, null);
        if (mToolTipFrameLayout != null)
            mToolTipFrameLayout.removeAllViews();
        mToolTipFrameLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip tt = new ToolTip()
                .withContentView(rootView)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        ImageView img_full = (ImageView) rootView.findViewById(R.id.imgAnimePopup);
        // The full image's minimum size is set from the episode list's current size, so the
        // tooltip covers about the same area.
        img_full.setMinimumWidth(lstDetail.getWidth());
        img_full.setMinimumHeight(lstDetail.getHeight());
        new CoverImageLoader(img_full).executeOnExecutor(AppUtils.imageExecutor, anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        mToolTipFrameLayout.showToolTipForView(tt, view);
    }

    // Creates a new task and keeps it in loadDataAsync so onDestroy can cancel it; each task runs
    // only once, so every load needs a new one.
    private LoadDataTask loadData() {
        loadDataAsync = new LoadDataTask(this);
        return loadDataAsync;
    }

    // Holds the activity only weakly so a finished or rotated activity can be collected while the
    // fetch runs; the model is captured strongly at construction and filled in place.
    private static class LoadDataTask extends AsyncTask<String, Void, List<AnimeModel.EpisodeModel>> {
        private WeakReference<Detail> activityRef;
        private AnimeModel anime;

        /**
         * The url argument is not read; the fill uses the captured model's own url and mutates
         * that object, which is why showData can read the result from the model.
         */
        protected List<AnimeModel.EpisodeModel> doInBackground(String... url) {
            try {
                NotificationScheduler3.getInstance().fillAnimeDetails(anime.title, anime, anime.url);
                boolean isDown = AppUtils.getInstance().getListStore().getList("DOWNLOAD").contains(anime.title);
                if (isDown) {
                    for (AnimeModel.EpisodeModel ep : anime.episodes) {
                        // Each episode is first demoted from state 2 to 1 and set back to 2 only
                        // if its mp4 is found under the storage path, so state 2 always matches a
                        // file on disk after this pass.
                        if (ep.downloadState == 2) ep.downloadState = 1;
                        File f1 = AppUtils.findFile(anime.title + "/" + ep.title + ".mp4", AppUtils.storePath);
                        if (f1 != null)
                            ep.downloadState = 2;
                    }
                    // Storage size is measured only for anime in the DOWNLOAD list; others get
                    // empty text, which later triggers a fresh StorageSizeTask.
                    anime.storageSize = AppUtils.getInstance().getFolderSize(AppUtils.storePath + "/" + anime.title);
                } else anime.storageSize = "";
                return anime.episodes;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(List<AnimeModel.EpisodeModel> result) {
            if (isCancelled())
                return;
            // The activity may already be gone; a null reference skips the redraw.
            if (activityRef.get() != null)
                activityRef.get().showData();
        }

        private LoadDataTask(Detail context) {
            activityRef = new WeakReference<>(context);
            // The activity must still be alive here, because get is called without a null check.
            anime = activityRef.get().anime;
        }
    }
}
