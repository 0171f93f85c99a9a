/*
 * Shows one anime's detail screen: header info, an episode list, a comment web view, and controls
 * for downloading, deleting stored files, favorites and follows. onCreate fills the views from the
 * shared AnimeModel and, when the network is up, starts LoadDataTask, which fetches details and
 * reconciles episode download states in the background before its onPostExecute calls showData to
 * repaint the header and list. The loadDataInfo runnable, posted through mHandler, polls download
 * percent and folder size every 30 seconds while the anime is marked downloaded; onResume and
 * onActivityResult start it and onPause stops it. The anime field is reassigned from refreshAnime
 * after most changes, and the isScroll and isNotifyData flags let adapter refreshes wait until the
 * list is not scrolling.
 */
package ani.appworld.id.activity;

import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import ani.appworld.AppUtils.CommentCountTask;
import ani.appworld.AppUtils.PercentTask;
import ani.appworld.AppUtils.StorageSizeTask;
import ani.appworld.MyWebView;
import ani.appworld.MyWebViewClient;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.id.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.support.AdManager;
import app.support.AnimeIndoSource;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;
import app.support.DownloadRequest2;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import ani.appworld.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Activity for one anime, driven by the static AppUtils state (currentAnime, storePath, coverPath,
 * animeSource, webRoot) rather than by intent extras.
 */
public class Detail extends AppCompatActivity {
    private TextView txtUpdate;
    private TextView txtAnime;
    private TextView txtGenres;
    private TextView txtAuthor;
    private TextView txtEpisodes;
    private TextView txtYear;
    private TextView txtViews;
    private TextView txtDesc;
    private TextView txtStorage;
    private TextView txtPercent;
    private TextView lblEpisode;
    private TextView lblComment;
    private ImageView imgAnime;
    private ImageView imgStatus;
    private RecyclerView lstDetail;
    private ToolTipRelativeLayout toolTipRelativeLayout;
    private ImageButton btnDownload;
    private ImageButton btnStorage;
    private ImageButton btnShowFullDesc;
    private ImageButton btnSearchByAuthor;
    private ProgressDialog mProgress;
    private LinearLayout layoutComment;
    private LinearLayout layoutEpisode;
    private LinearLayout layoutRelated;
    private MyWebView webComment;
    private RelativeLayout webLayout;
    private TextView lblCommentCount;
    private String htmlComment;


    /**
     * Taken from the static AppUtils.currentAnime when the activity object is built, so it is null
     * unless that static was set first; onCreate falls back to onRestoreData in that case.
     */
    private AnimeModel anime = AppUtils.currentAnime;
    private DetailAdapter detailAdapter;
    /**
     * Starts at -1 and is only handed to the adapter's constructor; showData and onResume later
     * call setSelectedPos with the saved episode's index instead.
     */
    private int selected_position = -1;

    /**
     * True while the RecyclerView is dragging or settling, and also set after an automatic
     * smoothScrollToPosition so the saved position is not scrolled to twice; onResume and
     * refreshData reset it to false.
     */
    private boolean isScroll = false;
    /**
     * Marks that the adapter has pending changes; the scroll listener calls notifyDataSetChanged
     * once and clears it when a scroll callback arrives while isScroll is false.
     */
    private boolean isNotifyData = false;
    /**
     * Main-thread handler that owns the repeating loadDataInfo posts; onPause removes them.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept so onDestroy can cancel the detail fetch if it is still running.
     */
    private LoadDataTask loadDataAsync;
    /**
     * True only until the end of the first onResume, which lets that first resume skip the
     * storage-size step that later resumes perform.
     */
    private boolean isInit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings and the anime source are resolved before the layout is inflated and before
        // anything reads AppUtils.animeSource.
        AppUtils.applySettings(this, AppUtils.getInstance().getSettings(this));
        // Try to init AppUtils if Anime source is null
        if (AppUtils.animeSource == null) {
            // Rebuilds the static source from the "ANIME-SOURCE" entry of the RootInfo
            // preferences, lowercased so later comparisons and the comment-source tag see a single
            // case.
            SharedPreferences sharedPreferences = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String source = sharedPreferences.getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.initSource(getApplicationContext(), source);
            AppUtils.animeSource = source;
        }
        // These statics are overwritten every time this screen is created, so any code that reads
        // AppUtils.userPrefsName or prefsName afterwards gets the AnimeIndo names.
        AppUtils.userPrefsName = "AnimeIndoInfo";
        AppUtils.prefsName = "AnimeIndo_preferences";

        // Must run before initPage, because every findViewById there looks up views inside this
        // layout.
        setContentView(R.layout.activity_detail);

        SwipeBackConfig config = new SwipeBackConfig.SwipeBackConfigBuilder()
                .direction(SwipeDirection.LEFT)
                .scrimAlpha(1)
                .scrimColor(Color.BLACK)
                .shadowAlpha(0.8f)
                .shadowOffset(0)
                .maxDistance(2400)
                .threshold(0.25f)
                .enabled(true)
                .velocityFactor(0.1f)
                .build();
        // Attaches a left-direction swipe-back gesture to this activity using the settings built
        // above.
        SwipeBackHelper.attach(this, config);

        // initPage assigns the label fields, so the two setText calls below depend on it having
        // run first.
        initPage();
        lblEpisode.setText(AppUtils.getStringRes(R.string.lbl_episodes));
        lblComment.setText(AppUtils.getStringRes(R.string.lbl_comments));

        // onRestoreData fills anime only when a saved bundle exists; the refreshAnime result then
        // replaces the field, so every view below reads the refreshed object.
        if (anime == null) onRestoreData(savedInstanceState);
        anime = AppUtils.getInstance().refreshAnime(anime);

        // Titles may carry the HTML entity, e.g. "Tom &amp; Jerry" is displayed as "Tom & Jerry".
        txtAnime.setText(anime.title.replaceAll("&amp;", "&"));
        txtGenres.setText(anime.genres);
        txtAuthor.setText(anime.author);
        // Falls back to alternateAuthor only when the main author is blank.
        if (AppUtils.isBlank(anime.author))
            txtAuthor.setText(anime.alternateAuthor);
        // Year is shown in brackets, e.g. "2019" becomes "[2019]"; unlike showData there is no
        // else branch here, so a blank year leaves the view as inflated.
        if (!AppUtils.isBlank(anime.releaseDate)) txtYear.setText("[" + anime.releaseDate + "]");

        // Count plus the lowercased label resource, e.g. 12 episodes gives "12 " followed by the
        // lowercased label.
        txtEpisodes.setText(anime.episodes.size() + " " +
                AppUtils.getStringRes(R.string.lbl_episodes).toLowerCase());
        txtViews.setText(anime.views);
        // Strips every non-digit and reformats with grouping, e.g. "12345 views" gives "12345",
        // then "12,345", then "12,345 views"; if no digits remain Long.valueOf throws, the
        // exception is logged and the raw text set just above stays.
        if (!AppUtils.isBlank(anime.views)) {
            try {
                String textValue = anime.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                String txtValue = formatter.format(Long.valueOf(textValue));
                txtViews.setText(txtValue + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppUtils.isBlank(anime.rawViews)) {
            txtViews.setText(AppUtils.formatViews(anime.rawViews));
        }
        txtDesc.setText(anime.description);
        // Placeholder until StorageSizeTask, loadDataInfo or onResume writes the real size.
        txtStorage.setText("...KB");
        if (AppUtils.isBlank(anime.updatedOn)) {
            txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(anime.updatedOn);
        }

        // Descriptions under 100 characters hide the full-description button; INVISIBLE keeps its
        // space in the layout, whereas the author button below uses GONE and frees it.
        if (anime.description.length() < 100)
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        else
            btnShowFullDesc.setVisibility(View.VISIBLE);

        if (AppUtils.isBlank(anime.author)) {
            btnSearchByAuthor.setVisibility(View.GONE);
        } else {
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        }

        // The cover is fetched on the image executor and stored as title + ".jpg" under
        // AppUtils.coverPath.
        if (!AppUtils.isBlank(anime.coverUrl))
            new CoverImageLoader(imgAnime).executeOnExecutor(AppUtils.imageExecutor,
                    anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        // Status is compared case-insensitively with a string resource; a match picks one icon,
        // and anything else, including a null status, picks the other.
        if (AppUtils.getStringRes(R.string.lbl_present).equalsIgnoreCase(anime.status))
            imgStatus.setImageResource(R.drawable.status_present);
        else
            imgStatus.setImageResource(R.drawable.status_not_completed);

        // The adapter receives the same AnimeModel object; later reassignments of the anime field
        // are followed by notifyDataSetChanged calls.
        detailAdapter = new DetailAdapter(this, anime, selected_position);
        lstDetail.setAdapter(detailAdapter);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));
        lstDetail.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Deferred refresh: showData, onResume and refreshData set isNotifyData, and the adapter
        // is only rebuilt from onScrolled when no drag or fling is in progress, so the list is not
        // redrawn under the user's finger.
        lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (isNotifyData && !isScroll) {
                    detailAdapter.notifyDataSetChanged();
                    isNotifyData = false;
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Any state other than idle, that is dragging or settling, counts as scrolling.
                isScroll = (newState != RecyclerView.SCROLL_STATE_IDLE);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(anime.title);

        // Offline, no detail fetch is started and the screen keeps the cached model, so showData
        // never runs in this pass.
        if (AppUtils.isNetworkAvailable(this))
            loadData().executeOnExecutor(AppUtils.dataExecutor, anime.url);

        // Make description scrollable
        txtDesc.setMovementMethod(new ScrollingMovementMethod());

        // The button tag encodes the download state: 0 for not downloading, 1 for downloading but
        // not yet complete, 2 when isDownloaded reports the title finished; the click handler in
        // initPage branches on it.
        if (!anime.downloaded) {
            btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
            btnDownload.setTag(0);
        } else {
            if (AppUtils.getInstance().isDownloaded(anime.title)) {
                btnDownload.setTag(2);
                btnDownload.setImageResource(R.drawable.ic_baseline_done_24);
            } else {
                btnDownload.setImageResource(R.drawable.ic_baseline_get_app_24);
                btnDownload.setTag(1);
            }
        }

        // Spaces in the title become hyphens, e.g. "One Piece" gives webRoot +
        // "AnimeIndo/One-Piece"; initDataComment builds the same permalink before encoding it.
        String commentURL = AppUtils.webRoot + "AnimeIndo/" + anime.title.replaceAll(" ", "-");
        // The count label stays hidden until the task delivers a result, which is then shown
        // as-is.
        new CommentCountTask(commentURL, result -> {
            lblCommentCount.setVisibility(View.VISIBLE);
            lblCommentCount.setText(result);
        }).executeOnExecutor(AppUtils.imageExecutor);
    }

    /**
     * Binds every view field and wires the storage and download buttons; it has to run after
     * setContentView and before any field is read.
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
        // Colour int 0 is fully transparent, so the layout behind the web view shows through until
        // a page paints.
        webComment.setBackgroundColor(Color.TRANSPARENT);

        // The related section starts hidden and nothing in this class makes it visible again.
        layoutRelated.setVisibility(View.GONE);
        btnStorage.setOnTouchListener(new TouchFeedbackListener());
        btnDownload.setOnTouchListener(new TouchFeedbackListener());

        // Storage dialog with three choices: the positive button wipes all stored files and
        // download records for this anime, the neutral button deletes only the selected episodes,
        // and the negative button closes the dialog.
        btnStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Wave)
                        .duration(500)
                        .playOn(v);

                AlertDialog alertDialog = new AlertDialog.Builder(Detail.this).create();
                alertDialog.setMessage(AppUtils.getStringRes(R.string.lbl_if_delete_download_data));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getStringRes(R.string.lbl_remove_download),
                        new DialogInterface.OnClickListener() {
                            // Full wipe: records are cleared first, then the repository copy is
                            // reset, then the files are removed, then the title leaves the
                            // DOWNLOAD list.
                            public void onClick(DialogInterface dialog, int which) {
                                // Clear download record
                                AppUtils.getInstance().clearDownloadRecord(anime.title);
                                AppUtils.getInstance().refreshDownloadState();
                                // Edits the repository copy found by title rather than the anime
                                // field, resetting every episode's state, bytes and chunks before
                                // saving; the field is only refreshed at the end.
                                AnimeModel refreshAnime = AnimeRepository.findAnime(anime.title);
                                if (refreshAnime != null) {
                                    refreshAnime.downloaded = false;
                                    for (EpisodeModel episodeModel : refreshAnime.episodes) {
                                        episodeModel.downloadState = 0;
                                        episodeModel.downloadedBytes = 0;
                                        episodeModel.chunks.clear();
                                    }
                                    refreshAnime.storageSize = "";
                                    refreshAnime.downloadTime = 0;
                                    AnimeRepository.saveAnime(refreshAnime);
                                }

                                // Delete all files
                                String storeFolder = AppUtils.storePath + "/" + anime.title;
                                // Drops every character outside word characters, Cyrillic letters,
                                // digits, '_', '/', '.' and '-', e.g. a title "My Anime: S1!"
                                // becomes the folder "MyAnimeS1"; the neutral branch,
                                // isInsideStore and the size check all apply this same pattern.
                                storeFolder = storeFolder.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File storeFile = new File(storeFolder);
                                try {
                                    // cleanDirectory empties the folder but leaves the folder
                                    // itself; it only runs when the cleaned path resolves inside
                                    // the store, and any failure is logged instead of aborting the
                                    // rest of the wipe.
                                    if (isInsideStore(storeFile))
                                        FileUtils.cleanDirectory(storeFile);
                                } catch (Throwable e) {
                                    Log.e("cleanDirectory", e.getMessage());
                                    e.printStackTrace();
                                }

                                // Reads, edits and writes back the DOWNLOAD list so the title no
                                // longer counts as downloaded; LoadDataTask checks this same list.
                                ArrayList<String> animeInfoList = AppUtils.getInstance().listStore(Detail.this).getList("DOWNLOAD");
                                animeInfoList.remove(anime.title);
                                AppUtils.getInstance().listStore(Detail.this).setList("DOWNLOAD", animeInfoList);
                                AppUtils.getInstance().refreshStorage(getApplicationContext(), true);

                                // Calculate Storage Size
                                new StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.downloadExecutor, storeFolder);

                                // Dialog callbacks already run on the main thread, so
                                // runOnUiThread executes this at once; it swaps in the refreshed
                                // model and redraws the list.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        anime = AppUtils.getInstance().refreshAnime(anime);
                                        detailAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, AppUtils.getStringRes(R.string.lbl_remove_file_only),
                        new DialogInterface.OnClickListener() {
                            // Partial delete: each selected episode's file storePath/title/title.mp4
                            // (and its folder) is cleaned with the same character filter and removed
                            // only if it resolves inside the store.
                            public void onClick(DialogInterface dialog, int which) {
                                for (EpisodeModel episode : anime.episodes) {
                                    if (!episode.selected) continue;
                                    String fileToDelete = AppUtils.storePath + "/" + anime.title
                                            + "/" + episode.title;
                                    fileToDelete = fileToDelete.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                    File fileDelete = new File(fileToDelete);
                                    try {
                                        if (isInsideStore(fileDelete)) {
                                            FileUtils.deleteQuietly(new File(fileToDelete + ".mp4"));
                                            FileUtils.deleteQuietly(new File(fileToDelete + ".mp4.download"));
                                            FileUtils.deleteDirectory(fileDelete);
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Calculate Storage Size
                                String totalSize = "";
                                // totalSize stays at its initial value if cleaning or sizing
                                // throws, and that value is then saved as storageSize.
                                String storeFolder = AppUtils.storePath + "/" + anime.title;
                                try {
                                    storeFolder = storeFolder.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                    File storeFile = new File(storeFolder);
                                    long sizeStorage = 0;
                                    // A missing folder counts as 0 bytes, which
                                    // byteCountToDisplaySize renders as "0 bytes"; loadDataInfo
                                    // and onResume treat that text like an empty size and
                                    // recompute it. For example 1,500,000 bytes renders as "1 MB"
                                    // because the conversion rounds down.
                                    if (storeFile.exists()) sizeStorage = FileUtils.sizeOfDirectory(storeFile);
                                    totalSize = FileUtils.byteCountToDisplaySize(sizeStorage);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // Clear download record
                                anime = AppUtils.getInstance().refreshAnime(anime);
                                for (EpisodeModel episode : anime.episodes) {
                                    if (!episode.selected) continue;
                                    episode.downloadState = 0;
                                    episode.downloadedBytes = 0;
                                    episode.chunks.clear();
                                }
                                anime.storageSize = totalSize;
                                anime.downloadTime = 0;
                                AnimeRepository.saveAnime(anime);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        txtStorage.setText(anime.storageSize);
                                        detailAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getStringRes(R.string.action_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });

        // Download button: tag 0 opens the add-download screen, any other tag cancels the download
        // record.
        btnDownload.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(v);

            // Get download state
            if ((int) btnDownload.getTag() == 0) {
                // Tag 0 path: prepares the download ad, publishes the refreshed model through the
                // static AppUtils.currentAnime, and starts AddDownload with request code 0, whose
                // result arrives in onActivityResult.
                AdManager.prepareDownloadAd(Detail.this);
                AppUtils.currentAnime = AppUtils.getInstance().refreshAnime(anime);
                Intent intent = new Intent(Detail.this, AddDownload.class);
                startActivityForResultSafely(Detail.this, intent, 0);
            } else {
                // Cancel path: the icon and tag are reset first, then the record is cleared and
                // the repository copy is marked not downloaded; unlike the storage dialog, no
                // files are deleted here.
                btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
                btnDownload.setTag(0);
                // Clear download record
                AppUtils.getInstance().clearDownloadRecord(anime.title);
                AppUtils.getInstance().refreshDownloadState();
                AnimeModel refreshAnime = AnimeRepository.findAnime(anime.title);
                if (refreshAnime != null) {
                    refreshAnime.downloaded = false;
                    AnimeRepository.saveAnime(refreshAnime);
                }
            }
        });
    }

    /**
     * Called from LoadDataTask.onPostExecute after the fetch; re-reads the model, repaints every
     * header view, records the update date and restores the last-opened episode position.
     */
    private void showData() {
        // Filter out anime of adult genres
        anime = AppUtils.getInstance().refreshAnime(anime);
        // The adult-genre check only runs when genres is not blank and the app is not in offline mode;
        // any match against AnimeIndoSource.adultGenres shows a toast and empties the episode
        // list, so the adapter shows no episodes.
        if (!AppUtils.isBlank(anime.genres) && !AppUtils.getInstance().isOffline(this)) {
            boolean containsAdult = false;
            for (String adultGenre : AnimeIndoSource.adultGenres) {
                if (AppUtils.containsAdultGenre(anime.genres, adultGenre)) {
                    containsAdult = true;
                    break;
                }
            }
            if (containsAdult) {
                Toast.makeText(AppUtils.getInstance().getCurrentActivity(),
                        AppUtils.getStringRes(R.string.lbl_cant_parse_this_anime), Toast.LENGTH_LONG).show();
                anime.episodes.clear();
            }
        }
        detailAdapter.notifyDataSetChanged();
        // fetched (new episode not yet seen) is cleared and the model saved, so the repository copy
        // reflects the fetched details.
        anime.fetched = false;
        AnimeRepository.saveAnime(anime);

        if (AppUtils.getStringRes(R.string.lbl_present).equalsIgnoreCase(anime.status))
            imgStatus.setImageResource(R.drawable.status_present);
        else
            imgStatus.setImageResource(R.drawable.status_not_completed);

        if (AppUtils.isBlank(anime.updatedOn)) {
            txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(anime.updatedOn);
        }

        txtEpisodes.setText(anime.episodes.size() + " " +
                AppUtils.getStringRes(R.string.lbl_episodes).toLowerCase());
        txtViews.setText(anime.views);
        if (!AppUtils.isBlank(anime.views)) {
            try {
                String textValue = anime.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                String txtValue = formatter.format(Long.valueOf(textValue));
                txtViews.setText(txtValue + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppUtils.isBlank(anime.rawViews)) {
            txtViews.setText(AppUtils.formatViews(anime.rawViews));
        }

        txtGenres.setText(anime.genres);
        txtAuthor.setText(anime.author);
        if (AppUtils.isBlank(anime.author))
            txtAuthor.setText(anime.alternateAuthor);
        // Unlike onCreate, a blank year hides the view entirely.
        if (!AppUtils.isBlank(anime.releaseDate)) txtYear.setText("[" + anime.releaseDate + "]");
        else txtYear.setVisibility(View.GONE);
        if (!AppUtils.isBlank(anime.coverUrl))
            new CoverImageLoader(imgAnime).executeOnExecutor(AppUtils.imageExecutor,
                    anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");

        txtDesc.setText(anime.description);
        txtDesc.setMovementMethod(new ScrollingMovementMethod());

        if (anime.description.length() < 100)
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        else
            btnShowFullDesc.setVisibility(View.VISIBLE);

        // Read with isEmpty here while onCreate uses AppUtils.isBlank.
        if (anime.author.isEmpty()) {
            btnSearchByAuthor.setVisibility(View.GONE);
        } else {
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        }

        // Single-line plus selected state is what Android needs for a TextView to run a marquee,
        // in case ellipsize is set to marquee in the layout.
        txtGenres.setSingleLine();
        txtGenres.setSelected(true);
        txtAuthor.setSingleLine();
        txtAuthor.setSelected(true);

        // Stores the last seen update text under "DATE-" + title in the AnimeIndoInfo preferences.
        SharedPreferences sharedPreferences = getSharedPreferences("AnimeIndoInfo", MODE_PRIVATE);
        sharedPreferences.edit().putString("DATE-" + anime.title, anime.updatedOn).apply();

        // The same preferences keep the last-opened episode title under the plain title key. The
        // scan stops at the first case-insensitive match, e.g. titles ["ep-1","ep-2","ep-3"]
        // with a saved "EP-2" give position 1; with no match the position ends at the list size,
        // 3.
        String selectedEpisode = sharedPreferences.getString(anime.title, "");
        if (!selectedEpisode.isEmpty()) {
            // Making it auto scroll to last position
            int position = 0;
            for (EpisodeModel episode : anime.episodes) {
                if (episode.title.equalsIgnoreCase(selectedEpisode)) {
                    break;
                }
                position++;
            }
            // Scrolls only for a real match and only if no scroll is active, then sets isScroll so
            // onResume does not repeat it; setSelectedPos still receives the out-of-range index
            // when nothing matched.
            if (position < anime.episodes.size() && !isScroll){
                lstDetail.smoothScrollToPosition(position);
                isScroll = true;
            }
            detailAdapter.setSelectedPos(position);
        }
        // Clears the adapter's loading flag and sets isNotifyData so the scroll listener performs
        // one more full refresh.
        detailAdapter.isLoading = false;
        isNotifyData = true;
    }

    /**
     * Scrolls to the last episode; with no episodes the target is -1, and any exception from the
     * scroll is caught and logged.
     */
    public void gotoBottom(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        try {
            if (lstDetail != null)
                lstDetail.smoothScrollToPosition(anime.episodes.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        if (lstDetail != null)
            lstDetail.smoothScrollToPosition(0);
    }

    /**
     * Configures the comment web view and loads the comment page for this anime; showComment calls
     * it on every switch to the comments tab, so the page is reloaded each time.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public void initDataComment() {
        WebSettings webSettings = webComment.getSettings();
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies, including third-party cookies on API 21 and later, are accepted so the embedded
        // comment page can keep its sessions.
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webComment, true);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript may open windows, and multiple-window support makes WebView route those
        // requests to onCreateWindow below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webComment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Mixed content is always allowed, so http resources load inside an https page.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }
        webComment.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Each page start dismisses any earlier progress dialog before showing a new one, so
        // dialogs do not pile up; the dialog is determinate and cancelable, and onProgressChanged
        // closes it at 100.
        webComment.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (mProgress != null) mProgress.dismiss();
                    mProgress = ProgressDialog.show(AppUtils.getInstance().getCurrentActivity(),
                            null, AppUtils.getStringRes(R.string.plz_wait), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webComment.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // Pairs with addView(newWebView, 0) in onCreateWindow: the popup always sits at
                // index 0 of webLayout, so removing index 0 removes it, after which the main
                // comment view is shown and focused again.
                webLayout.removeViewAt(0);
                final InputMethodManager imm = (InputMethodManager) AppUtils.getInstance().getCurrentActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(window.getWindowToken(), 0);
                webComment.setVisibility(View.VISIBLE);
                webComment.requestFocus();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Popup window: a new MyWebView with the same script, zoom and storage settings
                // and its own progress-dialog client.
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
                            if (mProgress != null) mProgress.dismiss();
                            mProgress = ProgressDialog.show(AppUtils.getInstance().getCurrentActivity(),
                                    null, AppUtils.getStringRes(R.string.plz_wait), false, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Reusing this chrome client means nested popups and their close requests go
                // through the same onCreateWindow and onCloseWindow.
                newWebView.setWebChromeClient(this);

                newWebView.setLayoutParams(
                        new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                webLayout.addView(newWebView, 0);
                newWebView.requestFocus();

                // The popup fills webLayout and the main comment view is hidden until
                // onCloseWindow restores it.
                webComment.setVisibility(View.GONE);

                // WebView's handshake for new windows: the new view is placed into the transport
                // carried by resultMsg, and sending the message lets the page continue in it;
                // returning true tells WebView the window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100 && mProgress != null)
                    mProgress.dismiss();
            }
        });

        // Builds a source tag of lowercase source, '_' and an uppercase region, e.g. "id" gives
        // "id_ID", "vi" gives "vi_VN" and "zh" gives "zh_CN".
        String exactSource = AppUtils.animeSource;
        String animeLang = AppUtils.animeSource.toUpperCase();
        if (animeLang.equalsIgnoreCase("AR"))
            animeLang = new Locale("en").getCountry().toUpperCase();
        if (animeLang.equalsIgnoreCase("VI"))
            animeLang = "VN";
        if (animeLang.equalsIgnoreCase("ZH"))
            animeLang = "CN";
        exactSource = exactSource.toLowerCase() + "_" + animeLang;
        // Same permalink as the comment-count URL in onCreate, then URL-encoded so its characters
        // survive inside another URL, e.g. ':' becomes "%3A" and '/' becomes "%2F".
        String permalink = AppUtils.webRoot + "AnimeIndo/" + anime.title.replaceAll(" ", "-");
        try {
            permalink = URLEncoder.encode(permalink, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // AppUtils.commentUrlFormat receives the encoded permalink twice and the source tag third.
        String commentURL = String.format(AppUtils.commentUrlFormat, permalink, permalink, exactSource);
        webComment.loadUrl(commentURL);
    }

    /**
     * Handles every request code the same way: RESULT_OK from AddDownload marks the anime
     * downloaded, schedules the download and shows the download ad.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            anime.downloaded = true;
            AppUtils.getInstance().scheduleDownload(anime.title, new DownloadRequest2(anime.title));
            AdManager.showDownloadAd(this);
        }
        // The icon and tag are set from the download state as in onCreate, and loadDataInfo starts
        // its 30-second polling.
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
        // Passes the new orientation to AdManager's lock methods; an undefined orientation matches
        // neither case and is ignored, unlike onResume, which treats every non-portrait value as
        // landscape.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                AdManager.lockPortrait(this);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                AdManager.lockLandscape(this);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_detail, menu);
        // Checked state and icon of the favorite and follow items come from whether the title is
        // in the FAVORITES and FOLLOW lists.
        if (AppUtils.getInstance().listStore(this).getList("FAVORITES").contains(anime.title)) {
            MenuItem menuFavor = menu.findItem(R.id.action_favorites);
            menuFavor.setIcon(R.drawable.ic_baseline_favorite_24);
            menuFavor.setChecked(true);
        }
        if (AppUtils.getInstance().listStore(this).getList("FOLLOW").contains(anime.title)) {
            MenuItem menuFollow = menu.findItem(R.id.action_follow);
            menuFollow.setIcon(R.drawable.ic_baseline_notifications_active_24);
            menuFollow.setChecked(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ads are released, the detail fetch is cancelled so its onPostExecute returns early, and
        // the comment web view is handed to AppUtils for release.
        AdManager.releaseAds(this);
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        AppUtils.getInstance().releaseWebView(webComment);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Up navigation acts as back; if that throws IllegalStateException, the activity is
            // finished directly instead.
            case android.R.id.home:
                try {
                    super.onBackPressed();
                } catch (IllegalStateException i) {
                    finish();
                }
                return true;
            // Favorite toggle: unchecking removes the title and refreshes storage; checking
            // removes any existing entry and inserts the title at the front, so it appears once,
            // e.g. ["A","B"] with "B" becomes ["B","A"]; the model's isFavorite follows and it is saved.
            case R.id.action_favorites: {
                if (menuItem.isChecked()) {
                    menuItem.setIcon(R.drawable.ic_baseline_favorite_border_24);
                    menuItem.setChecked(false);
                    ArrayList<String> animeInfo = AppUtils.getInstance().listStore(this).getList("FAVORITES");
                    animeInfo.remove(anime.title);
                    AppUtils.getInstance().listStore(this).setList("FAVORITES", animeInfo);
                    AppUtils.getInstance().refreshStorage(this, true);
                    anime.isFavorite = false;
                    AnimeRepository.saveAnime(anime);
                } else {
                    menuItem.setIcon(R.drawable.ic_baseline_favorite_24);
                    menuItem.setChecked(true);
                    ArrayList<String> animeInfo = AppUtils.getInstance().listStore(this).getList("FAVORITES");
                    animeInfo.remove(anime.title);
                    animeInfo.add(0, anime.title);
                    AppUtils.getInstance().listStore(this).setList("FAVORITES", animeInfo);
                    anime.isFavorite = true;
                    AnimeRepository.saveAnime(anime);
                }
                return true;
            }
            // Follow toggle, following the same remove-then-insert-at-front rule on the FOLLOW
            // list.
            case R.id.action_follow: {
                if (menuItem.isChecked()) {
                    menuItem.setIcon(R.drawable.ic_baseline_notifications_none_24);
                    menuItem.setChecked(false);
                    ArrayList<String> animeInfo = AppUtils.getInstance().listStore(this).getList("FOLLOW");
                    animeInfo.remove(anime.title);
                    AppUtils.getInstance().listStore(this).setList("FOLLOW", animeInfo);
                    AppUtils.getInstance().refreshStorage(this, true);
                    anime.isFollowed = false;
                    AnimeRepository.saveAnime(anime);
                } else {
                    menuItem.setIcon(R.drawable.ic_baseline_notifications_active_24);
                    menuItem.setChecked(true);
                    ArrayList<String> animeInfo = AppUtils.getInstance().listStore(this).getList("FOLLOW");
                    animeInfo.remove(anime.title);
                    animeInfo.add(0, anime.title);
                    AppUtils.getInstance().listStore(this).setList("FOLLOW", animeInfo);
                    anime.isFollowed = true;
                    AnimeRepository.saveAnime(anime);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the repeating poll while the screen is not visible; onResume runs it again.
        mHandler.removeCallbacks(loadDataInfo);
    }

    /**
     * Restores state written by onSaveInstanceState: the model from the CurrentAnime preferences
     * (only if the field is still null) and the static paths and ad flag from the bundle; with a
     * null bundle nothing changes.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (anime == null) {
                SharedPreferences sharedPreferences = getSharedPreferences("CurrentAnime", MODE_PRIVATE);
                anime = AnimeRepository.decodeAnime(sharedPreferences.getString("AnimeInfo", ""));
            }
            AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            AppUtils.storePath = savedInstanceState.getString("STORE_PATH");
            if (savedInstanceState.getBoolean("DisableAds", false)) AdManager.adsRemoved = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any orientation other than portrait is locked as landscape.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                AdManager.lockPortrait(this);
                break;
            default:
                AdManager.lockLandscape(this);
                break;
        }

        // isScroll is reset so the saved-position auto-scroll below can run again, and
        // loadDataInfo restarts the poll that onPause removed.
        isScroll = false;
        detailAdapter.notifyDataSetChanged();
        loadDataInfo.run();

        // Skipped on the first resume after onCreate; later resumes refresh the model and either
        // recompute the folder size, when it is empty or "0 bytes", or show the cached value.
        if (!isInit) {
            anime = AppUtils.getInstance().refreshAnime(anime);
            if (anime.storageSize.isEmpty() || anime.storageSize.contentEquals("0 bytes")) {
                new StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.downloadExecutor,
                        AppUtils.storePath + "/" + anime.title);
            } else {
                txtStorage.setText(anime.storageSize);
            }
        }
        isInit = false;

        try {
            // Apply the orientation setting
            setRequestedOrientation(AppUtils.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // With no episodes there is nothing to scroll to, so the rest of the method is skipped.
        if (anime.episodes.size() == 0) return;

        SharedPreferences sharedPreferences = getSharedPreferences("AnimeIndoInfo", MODE_PRIVATE);
        String selectedEpisode = sharedPreferences.getString(anime.title, "");
        // Same title search as in showData, but here isNotifyData is set only when a saved title
        // exists.
        if (!selectedEpisode.isEmpty()) {
            // Making it auto scroll to last position
            int position = 0;
            for (EpisodeModel episode : anime.episodes) {
                if (episode.title.equalsIgnoreCase(selectedEpisode)) {
                    break;
                }
                position++;
            }
            if (position < anime.episodes.size() && !isScroll){
                lstDetail.smoothScrollToPosition(position);
                isScroll = true;
            }
            detailAdapter.setSelectedPos(position);
            isNotifyData = true;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // The encoded model goes to the CurrentAnime preferences rather than the bundle, while
        // paths and the ad flag go into the bundle; onRestoreData reads both back.
        String data = AnimeRepository.encodeAnime(anime);
        SharedPreferences sharedPreferences = getSharedPreferences("CurrentAnime", MODE_PRIVATE);
        sharedPreferences.edit().putString("AnimeInfo", data).apply();

        savedInstanceState.putString("COVER_PATH", AppUtils.coverPath);
        savedInstanceState.putString("STORE_PATH", AppUtils.storePath);
        savedInstanceState.putBoolean("DisableAds", AdManager.adsRemoved);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Public refresh: resets the scroll flags so the listener can redraw, re-reads the model,
     * recomputes the folder size and notifies the adapter at once.
     */
    public void refreshData() {
        isScroll = false;
        isNotifyData = true;
        anime = AppUtils.getInstance().refreshAnime(anime);
        // Calculate Storage Size
        new StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.downloadExecutor,
                AppUtils.storePath + "/" + anime.title);
        detailAdapter.notifyDataSetChanged();
    }

    public void searchByAuthor(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        // The author is passed through the static AppUtils.searchAuthor rather than as an intent
        // extra.
        AppUtils.searchAuthor = anime.author;
        Intent intent = new Intent(this, SearchByAuthor.class);
        startActivitySafely(this, intent);
    }

    public void searchRelated(View view) {
        YoYo.with(Techniques.Tada)
                .duration(500)
                .playOn(view);

        Intent intent = new Intent(this, SearchRelated.class);
        // The related search receives this anime's URL as the "RelatedURL" extra.
        intent.putExtra("RelatedURL", anime.url);
        startActivitySafely(this, intent);
    }

    /**
     * Switches to the comments tab: the comment tab header takes the primary colour, the episode
     * header the background colour, and the list becomes INVISIBLE so it keeps its layout size.
     */
    public void showComment(View view) {
        Resources.Theme theme = this.getTheme();
        TypedValue tvColorPrimary = new TypedValue();
        TypedValue tvBackground = new TypedValue();
        // Both colours are read from the current theme through resolveAttribute and used from
        // TypedValue.data.
        theme.resolveAttribute(R.attr.colorPrimary, tvColorPrimary, true);
        theme.resolveAttribute(com.google.android.material.R.attr.backgroundColor, tvBackground, true);

        int colorPrimary = tvColorPrimary.data;
        int bgColor = tvBackground.data;
        if (view != null)
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(view);
        layoutEpisode.setBackgroundColor(bgColor);
        layoutComment.setBackgroundColor(colorPrimary);
        webComment.setVisibility(View.VISIBLE);
        lstDetail.setVisibility(View.INVISIBLE);
        initDataComment();
    }

    public void showDescription(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        if (toolTipRelativeLayout != null)
            toolTipRelativeLayout.removeAllViews();
        toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip()
                .withText(anime.description)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        toolTipRelativeLayout.showToolTipForView(toolTip, view);
    }

    /**
     * Switches back to the episode tab with colours swapped, and hides the soft keyboard if a view
     * such as the comment page still holds focus.
     */
    public void showEpisode(View view) {
        Resources.Theme theme = this.getTheme();
        TypedValue tvColorPrimary = new TypedValue();
        TypedValue tvBackground = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, tvColorPrimary, true);
        theme.resolveAttribute(com.google.android.material.R.attr.backgroundColor, tvBackground, true);

        int colorPrimary = tvColorPrimary.data;
        int bgColor = tvBackground.data;
        if (view != null)
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(view);
        layoutEpisode.setBackgroundColor(colorPrimary);
        layoutComment.setBackgroundColor(bgColor);
        webComment.setVisibility(View.INVISIBLE);
        lstDetail.setVisibility(View.VISIBLE);
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void showImageFull(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        LayoutInflater layoutInflater = getLayoutInflater();
        View toolTipView = layoutInflater.inflate(R.layout.dialog_popup_tooltip_image, null);

        // Any tooltip already shown is removed first, so only one tooltip is visible at a time;
        // showDescription does the same.
        if (toolTipRelativeLayout != null)
            toolTipRelativeLayout.removeAllViews();
        toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip()
                .withContentView(toolTipView)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        ImageView imgFullScreen = toolTipView.findViewById(R.id.imgAnimePopup);
        // The full-size image is at least as large as the episode list currently is, which is 0 by
        // 0 if the list has not been laid out yet.
        imgFullScreen.setMinimumWidth(lstDetail.getWidth());
        imgFullScreen.setMinimumHeight(lstDetail.getHeight());
        new CoverImageLoader(imgFullScreen).executeOnExecutor(AppUtils.imageExecutor,
                anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        toolTipRelativeLayout.showToolTipForView(toolTip, view);
    }

    /**
     * Keeps the new task in loadDataAsync so onDestroy can cancel it; onCreate starts it with the
     * anime URL.
     */
    private LoadDataTask loadData() {
        loadDataAsync = new LoadDataTask(this);
        return loadDataAsync;
    }

    /**
     * Returns true only when the file's canonical path lies under the cleaned store path; ".."
     * segments are resolved first, e.g. with store "/data/store", "/data/store/../other" becomes
     * "/data/other" and is rejected, and the appended separator keeps "/data/storeX" from
     * matching. An IOException gives false, so nothing is deleted.
     */
    private static boolean isInsideStore(File file) {
        try {
            String base = AppUtils.storePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            String basePath = new File(base).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes a debug log line, then starts the intent; a null intent is a silent no-op.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Same as startActivitySafely but with a request code, so the result returns through
     * onActivityResult.
     */
    public static void startActivityForResultSafely(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // Refreshes download progress and storage size, repeating every 30 seconds while downloading
    private Runnable loadDataInfo = new Runnable() {
        @Override
        public void run() {
            // Removing pending posts first keeps at most one copy queued, since run() is also
            // called directly from onResume and onActivityResult.
            mHandler.removeCallbacks(loadDataInfo);
            if (anime.downloaded) {
                anime = AppUtils.getInstance().refreshAnime(anime);
                new PercentTask(txtPercent).executeOnExecutor(AppUtils.downloadExecutor, anime);
                new StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.downloadExecutor,
                        AppUtils.storePath + "/" + anime.title);
                // Reschedules itself every 30,000 ms only while downloaded stays true; the else
                // branch does not repost, which ends the loop.
                mHandler.postDelayed(loadDataInfo, 30000);
            } else {
                // When not downloaded, the percent text is cleared, the button is reset to tag 0,
                // and the size is recomputed only when it is empty or "0 bytes".
                txtPercent.setText("");
                btnDownload.setImageResource(R.drawable.ic_outline_file_download_24);
                btnDownload.setTag(0);
                if (anime.storageSize.isEmpty() || anime.storageSize.contentEquals("0 bytes")) {
                    new StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.downloadExecutor,
                            AppUtils.storePath + "/" + anime.title);
                } else {
                    txtStorage.setText(anime.storageSize);
                }
            }
        }
    };

    /**
     * Background detail fetch holding only a weak reference to the activity, so a finished
     * activity can be collected while the task runs.
     */
    private static class LoadDataTask extends AsyncTask<String, Void, List<EpisodeModel>> {
        private AnimeModel anime;
        private WeakReference<Detail> activityRef;

        /**
         * Captures the activity's current AnimeModel reference while the weak reference is still
         * fresh; doInBackground updates that same object's episodes and storageSize from the
         * background thread.
         */
        private LoadDataTask(Detail context) {
            this.activityRef = new WeakReference<>(context);
            anime = activityRef.get().anime;
        }

        @Override
        protected List<EpisodeModel> doInBackground(String... strings) {
            try {
                AnimeIndoSource.getInstance().loadDetails(anime.title, anime, anime.url);
                // For titles in the DOWNLOAD list, any episode at state 2 is first lowered to 1
                // and raised back to 2 only if title/episode.mp4 is found under the store path, so a
                // deleted file drops from 2 to 1.
                if (AppUtils.getInstance().defaultListStore().getList("DOWNLOAD").contains(anime.title)) {
                    for (EpisodeModel episode : anime.episodes) {
                        if (episode.downloadState == 2) episode.downloadState = 1;
                        if (AppUtils.findFile(anime.title + "/" + episode.title + ".mp4", AppUtils.storePath) != null)
                            episode.downloadState = 2;
                    }
                    anime.storageSize = AppUtils.getInstance().getStorageSize(AppUtils.storePath + "/" + anime.title);
                } else {
                    // Titles not in the DOWNLOAD list get their storage size cleared.
                    anime.storageSize = "";
                }
                return anime.episodes;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Any failure is logged and null returned; onPostExecute does not read the result and
            // still calls showData.
            return null;
        }

        @Override
        protected void onPostExecute(List<EpisodeModel> result) {
            // Nothing happens after cancellation in onDestroy or once the activity has been
            // collected.
            if (isCancelled()) return;
            if (activityRef.get() == null) return;
            activityRef.get().showData();
        }
    }
}
