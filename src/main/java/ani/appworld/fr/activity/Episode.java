/*
 * Plays one episode of the anime held in AppUtils.currentAnime in full screen, using an ExoPlayer
 * instance, a cast player or a WebView page. loadEpisode updates the UI and history, then starts
 * LoadDataTask, which resolves links in the background, hands animeModel, sourceModel and
 * streamModel back to the activity and calls initializePlayer. initializePlayer either shows the
 * web page, whose request interception later swaps in the native player, or builds the local and
 * cast players and lets setCurrentPlayer pick one and carry the position over. Changing episode,
 * quality or buffer, and stepping to another stream after an error, call releasePlayer first,
 * because initializePlayer only builds players while currentPlayer is null.
 */
package ani.appworld.fr.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.MyWebView;
import ani.appworld.MyWebViewClient;
import ani.appworld.RecyclerItemClickListener;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.fr.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import ani.appworld.module.AnimeModel.SourceModel;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.DownloadManager;
import app.support.FullscreenChromeClient;
import app.support.PlayerEventForwarder;
import app.support.StreamModel;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.images.WebImage;
import com.smaato.sdk.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Activity that is registered as the listener on the player view's controller and on every player
 * it creates, so player events arrive here whichever player is active.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {
    /**
     * Bundle keys for the resume position and auto-play flag that onSaveInstanceState writes and
     * initPage reads back.
     */
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    /**
     * Milliseconds to step back when resuming. A stored position of 95000 resumes at 85000; at or
     * below 10000, onPlaybackStateChanged seeks to the position unchanged and onResume does not
     * rewind at all.
     */
    private static final int TIME_REWIND = 10000;
    /**
     * Intent extra that switches onCreate to the VR player theme when it is present with any
     * non-null value.
     */
    private static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";

    /**
     * Read from AppUtils.currentAnime when the activity object is constructed. onCreate falls back
     * to the saved bundle, and loadEpisode to the intent's AnimeName extra, only when this is
     * null.
     */
    private AnimeModel animeModel = AppUtils.currentAnime;
    private SourceModel sourceModel;
    private MediaItem mediaItem;
    private boolean startAutoPlay = false;
    private long startPosition = 0;
    /**
     * Whichever of exoPlayer or mCastPlayer is active. Null means no players exist, and the next
     * initializePlayer call will build new ones.
     */
    private Player currentPlayer;
    private StyledPlayerView playerView;
    private SimpleExoPlayer exoPlayer;
    private StyledPlayerControlView castPlayerView;
    private CastContext mCastContext;
    private CastPlayer mCastPlayer;
    private CastStateListener castStateListener;
    private MyWebView webPlayerView;
    private Button btnEpisode, btnQuality, btnBuffer;
    private ImageButton btnBack;
    private TextView txtEpisodeName;
    private ProgressBar progressBar;
    private MediaRouteButton btnCast;
    private ImageButton btnLock, btnExoNext2, btnExoPrev2;
    private LinearLayout layoutToolbar;
    /**
     * Milliseconds after which toolbarTask hides the toolbar again.
     */
    private int DELAY_TOOLBAR = 10000;
    private Handler mHandler = new Handler();
    /**
     * Most recent LoadDataTask, kept so that onDestroy can cancel it.
     */
    private LoadDataTask loadDataAsync;
    /**
     * True while the toolbar is slid in. showToolbar and hideToolbar check it so that repeated
     * calls do not run the slide again.
     */
    private boolean isShowToolbar = false;

    /**
     * Index into animeModel.episodes. The episode button shows size minus this index, so with 12
     * episodes index 0 reads 12/12 and index 11 reads 1/12: the list runs from the highest episode
     * number down.
     */
    private int iPosEpisode = 0;
    private int iPosSource = 0;
    /**
     * Resolved stream state: URL, referer, MIME type, web-player flag, intercept counter and the
     * fallback stream list. LoadDataTask receives this same object, clears its fields in
     * onPreExecute and may hand back a different instance.
     */
    private StreamModel streamModel = new StreamModel();

    /**
     * Posted on mHandler after each episode load and lock toggle to hide the toolbar DELAY_TOOLBAR
     * ms later. Callers remove any pending copy first, so only one countdown runs.
     */
    private Runnable toolbarTask = () -> hideToolbar();

    /**
     * Makes the next player start automatically at its default position. Used whenever the content
     * changes, so that an old episode's position is not reused.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Builds the ExoPlayer source factory for the current streamModel. Every request carries
     * browser-like headers and the stream's referer, goes through the OkHttp client that settings
     * return for that referer, and retries according to the error policy. The MIME type, matched
     * case-insensitively, picks the HLS, DASH or SmoothStreaming factory.
     */
    @NonNull
    private MediaSourceFactory getMediaSourceFactory(String mimeType) {
        Map<String, String> m = new HashMap<>();
        m.put("Accept", AppUtils.httpAccept);
        m.put("Accept-Language", AppUtils.httpAcceptLanguage);
        m.put("User-Agent", AppUtils.getUserAgent(streamModel.referer));
        m.put("Upgrade-Insecure-Requests", "1");

        // Referer, Origin and Range are added only when a referer exists. Origin, which is the
        // referer's base URL, and an open Range from byte 0 are added only for URLs that match the
        // ';'-separated list passed to containsAny, here a single host.
        if (!AppUtils.isNullOrEmpty(streamModel.referer)) {
            m.put("Referer", streamModel.referer);
            if (AppUtils.containsAny(streamModel.url, "ok.ru", ";")) {
                m.put("Origin", AppUtils.getBaseUrl(streamModel.referer, ""));
                m.put("Range", "bytes=0-");
            }
        }

        // The header map becomes the default request properties, so every segment and manifest
        // request the player makes carries it.
        DataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(AppUtils.getSettings().getHttpClient(streamModel.referer))
                .setDefaultRequestProperties(m);

        // The constructor argument 2 is the minimum number of retries for a failed load before the
        // error reaches onPlayerError.
        DefaultLoadErrorHandlingPolicy errorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(2);

        if (mimeType.equalsIgnoreCase("application/x-mpegURL")) {
            // Chunkless preparation lets HLS playback prepare from playlist information, skipping
            // the initial segment download where the playlist allows it.
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(errorHandlingPolicy)
                    .setAllowChunklessPreparation(true);
        } else if (mimeType.equalsIgnoreCase("application/dash+xml")) {
            return new DashMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(errorHandlingPolicy);
        } else if (mimeType.equalsIgnoreCase("application/vnd.ms-sstr+xml")) {
            return new SsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(errorHandlingPolicy);
        }

        // Unknown or empty MIME types fall through to the progressive factory, which handles
        // single-file media such as MP4.
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(errorHandlingPolicy);
    }

    /**
     * Enters immersive full screen, hiding both the status and navigation bars. If the toolbar is
     * showing, it slides the toolbar up by its own height plus the status bar height and pushes
     * the cast, lock, buffer and quality buttons right by their own widths, each over 500 ms.
     */
    private void hideToolbar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (isShowToolbar) {
            ObjectAnimator.ofFloat(layoutToolbar,
                            "translationY",
                            -layoutToolbar.getHeight() - AppUtils.getStatusBarHeight(this))
                    .setDuration(500)
                    .start();
            ObjectAnimator.ofFloat(btnCast,
                            "translationX",
                            btnCast.getWidth())
                    .setDuration(500)
                    .start();
            ObjectAnimator.ofFloat(btnLock,
                            "translationX",
                            btnLock.getWidth())
                    .setDuration(500)
                    .start();
            ObjectAnimator.ofFloat(btnBuffer,
                            "translationX",
                            btnBuffer.getWidth())
                    .setDuration(500)
                    .start();
            ObjectAnimator.ofFloat(btnQuality,
                            "translationX",
                            btnQuality.getWidth())
                    .setDuration(500)
                    .start();
            isShowToolbar = false;
        }
    }

    /**
     * Binds the views, sets up casting, the back and episode buttons, the native player view and
     * the WebView, and restores or resets the start position. It has to run after setContentView,
     * because every findViewById here reads the activity_video_play layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initPage(Bundle savedInstanceState) {
        layoutToolbar = findViewById(R.id.layoutToolbar);
        btnCast = findViewById(R.id.btnCast);
        btnLock = findViewById(R.id.btnLock);
        btnBuffer = findViewById(R.id.btnBuffer);
        btnQuality = findViewById(R.id.btnQuality);
        txtEpisodeName = findViewById(R.id.txtEpisodeName);
        btnBack = findViewById(R.id.btnBack);
        progressBar = findViewById(R.id.progressBar);
        btnEpisode = findViewById(R.id.btnEpisode);
        btnExoPrev2 = findViewById(R.id.btnExoPrev2);
        btnExoNext2 = findViewById(R.id.btnExoNext2);

        // The buffer and quality buttons start hidden. The quality button also stays dimmed and
        // disabled until initializePlayer finds a stream with qualities.
        btnBuffer.setVisibility(View.GONE);
        btnQuality.setVisibility(View.GONE);

        CastButtonFactory.setUpMediaRouteButton(this, btnCast);
        // Casting is optional. Any RuntimeException during CastContext setup leaves the button
        // dimmed at 0.3 and disabled, and mCastContext may then stay null.
        try {
            mCastContext = CastContext.getSharedInstance(this);
            if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE)
            {
                btnCast.setAlpha((float) 0.8);
                btnCast.setEnabled(true);
            }
            else {
                btnCast.setAlpha((float) 0.3);
                btnCast.setEnabled(false);
            }
            // Alpha shows the cast state: 0.3 and disabled when no device exists, 0.8 when devices
            // exist but none is connected, and 1.0 while connecting or connected, at which point
            // local ExoPlayer playback is paused.
            castStateListener = state -> {
                if (state == CastState.NO_DEVICES_AVAILABLE) {
                    btnCast.setAlpha((float) 0.3);
                    btnCast.setEnabled(false);
                } else if (state == CastState.NOT_CONNECTED) {
                    btnCast.setAlpha((float) 0.8);
                    btnCast.setEnabled(true);
                } else {
                    if (exoPlayer != null)
                        exoPlayer.setPlayWhenReady(false);
                    btnCast.setAlpha((float) 1.0);
                    btnCast.setEnabled(true);
                }
            };
            mCastContext.addCastStateListener(castStateListener);
        } catch (RuntimeException e) {
            btnCast.setAlpha((float)0.3);
            btnCast.setEnabled(false);
            e.printStackTrace();
        }

        // Tints the back arrow with the theme's colorOnSurface attribute so that it follows
        // whichever theme onCreate applied.
        Drawable backIcon = getResources().getDrawable(R.drawable.ic_arrow_back2);
        Resources.Theme theme = this.getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        backIcon.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        btnBack.setImageDrawable(backIcon);
        btnBack.setOnTouchListener(new TouchFeedbackListener());
        // finishAndRemoveTask closes the activity and also removes its task from the recent apps
        // list.
        btnBack.setOnClickListener(view -> finishAndRemoveTask());

        btnBuffer.setText(String.valueOf(AppUtils.getSettings().getBufferSize(this)));

        // Seeds the app-wide selectedQuality from settings. initializePlayer and changeQuality
        // read and update this global rather than a field of this class.
        AppUtils.selectedQuality = AppUtils.getSettings().getQuality(this);
        btnQuality.setText(AppUtils.getSettings().getQuality(this) + "p");
        btnQuality.setEnabled(false);
        btnQuality.setAlpha((float) 0.3);

        // The lock icon reflects the saved orientation. Either of the two sensor-locked values
        // counts as locked, and anything else counts as free rotation; lockScreen toggles between
        // the two.
        int orientation = AppUtils.getSettings().getScreenOrientation(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
            btnLock.setImageResource(R.drawable.ic_screen_lock);
        else
            btnLock.setImageResource(R.drawable.ic_screen_rot2);

        btnExoPrev2.setOnTouchListener(new TouchFeedbackListener());
        // prevEpisode moves to a higher index and therefore a lower episode number; nextEpisode
        // does the reverse.
        btnExoPrev2.setOnClickListener(view -> prevEpisode());

        btnExoNext2.setOnTouchListener(new TouchFeedbackListener());
        btnExoNext2.setOnClickListener(view -> nextEpisode());

        btnEpisode.setOnTouchListener(new TouchFeedbackListener());
        btnEpisode.setOnClickListener(view -> listEpisode());

        playerView = findViewById(R.id.playerView);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();

        castPlayerView = findViewById(R.id.castPlayerView);
        // After recreation the resume position and auto-play flag come from the bundle. On first
        // start, clearStartPosition makes playback begin automatically at the default position.
        if (savedInstanceState != null) {
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            clearStartPosition();
        }

        // Tapping the content area toggles the toolbar.
        findViewById(R.id.contentFrame).setOnClickListener(v -> {
            if (!isShowToolbar)
                showToolbar();
            else
                hideToolbar();
        });

        // Sets up the WebView for the fallback web player. JavaScript, DOM storage, third-party
        // cookies, mixed content, file access and autoplay without a user gesture are all enabled
        // for the pages that showWebPlayer embeds.
        webPlayerView = findViewById(R.id.webPlayerView);
        webPlayerView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webPlayerView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webPlayerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptThirdPartyCookies(webPlayerView, true);
        settings.setUseWideViewPort(true);

        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // This client is replaced by an intercepting one each time showWebPlayer runs.
        webPlayerView.setWebViewClient(new MyWebViewClient());
        FrameLayout fullscreenView = findViewById(R.id.nonVideoLayout);

        webPlayerView.setWebChromeClient(new FullscreenChromeClient(fullscreenView, webPlayerView));

        // Toggles the toolbar on each finger-down. It returns false so the WebView still receives
        // the touch and the page's own controls keep working.
        webPlayerView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isShowToolbar)
                    showToolbar();
                else
                    hideToolbar();
            }
            return false;
        });
        initWebView();
    }

    /**
     * Loads an empty transparent page so the WebView shows nothing until showWebPlayer replaces
     * it.
     */
    private void initWebView() {
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        html += "<style>\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += "    width: 100%;\n";
        html += "    height: 100%;\n";
        html += " }\n";
        html += "</style>\n";
        html += "</head>\n";
        html += "<body>\n";
        html += "<br><br><br></body></html>";
        webPlayerView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Shows whichever player the current streamModel calls for. Web streams go to showWebPlayer,
     * and the WebView stays invisible until that method has loaded its page. Native streams update
     * the quality button and then, only when no player exists, build the MediaItem, the ExoPlayer
     * and a cast player, leaving the choice between them to setCurrentPlayer. Calling it again
     * without releasePlayer only refreshes the views.
     */
    private void initializePlayer() {
        if (streamModel.useWebPlayer) {
            webPlayerView.setVisibility(View.INVISIBLE); 
            playerView.setVisibility(View.GONE);
            castPlayerView.setVisibility(View.GONE);
            showWebPlayer();
            return;
        }
        webPlayerView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        castPlayerView.setVisibility(View.GONE);

        if (streamModel.hasQualities) {
            btnQuality.setAlpha((float) 1.0);
            btnQuality.setEnabled(true);
            btnQuality.setText(AppUtils.selectedQuality + "p");
        } else {
            btnQuality.setAlpha((float) 0.3);
            btnQuality.setEnabled(false);
            btnQuality.setText("---p");
        }

        if (currentPlayer == null) {
            // sourceModel is normally supplied by LoadDataTask. This fallback reads it straight
            // from animeModel and throws if either index is out of range.
            if (sourceModel == null)
                sourceModel = animeModel.episodes.get(iPosEpisode).sources.get(iPosSource);

            // With no resolved URL, the referer itself is played.
            if (AppUtils.isNullOrEmpty(streamModel.url))
                streamModel.url = streamModel.referer;

            MediaItem.Builder builder = new MediaItem.Builder().setUri(streamModel.url).setMimeType(streamModel.mimeType);
            // A subtitle track, when present, gets the lowercased anime source name as its
            // language and is selected by default.
            if (!AppUtils.isNullOrEmpty(streamModel.subtitleUrl))
                builder.setSubtitles(Collections.singletonList(new MediaItem.Subtitle(
                        Uri.parse(streamModel.subtitleUrl),
                        streamModel.subtitleMime,
                        AppUtils.animeSource.toLowerCase(),
                        C.SELECTION_FLAG_DEFAULT)));
            mediaItem = builder.build();

            // A fresh ExoPlayer is built for each stream, because the source factory fixes this
            // stream's headers and MIME type at build time.
            exoPlayer = new SimpleExoPlayer.Builder(this)
                    .setMediaSourceFactory(getMediaSourceFactory(streamModel.mimeType))
                    .build();
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            // startAutoPlay comes from the bundle, clearStartPosition or updateStartPosition,
            // depending on how this player came to be built.
            exoPlayer.setPlayWhenReady(startAutoPlay);
            playerView.setPlayer(exoPlayer);

            // Any failure here is printed and ignored. If the CastPlayer constructor itself
            // throws, mCastPlayer stays null and local playback is chosen below.
            try {
                mCastPlayer = new CastPlayer(mCastContext, new AppUtils.AppMediaItemConverter());
                mCastPlayer.addListener(this);
                // Session callbacks move playback between devices. Losing the cast session returns
                // to the local player if it still exists, and gaining one moves playback to the
                // cast player.
                mCastPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                    @Override
                    public void onCastSessionUnavailable() {
                        if (exoPlayer != null)
                            setCurrentPlayer(exoPlayer);
                    }

                    @Override
                    public void onCastSessionAvailable() {
                        setCurrentPlayer(mCastPlayer);
                    }
                });
                castPlayerView.setPlayer(mCastPlayer);
            }
            catch (Throwable error) {
                error.printStackTrace();
            }
            // Joins a cast session that is already running instead of starting playback locally.
            boolean isCastSessionAvailable = mCastPlayer != null && mCastPlayer.isCastSessionAvailable();
            setCurrentPlayer(isCastSessionAvailable ? mCastPlayer : exoPlayer);
        }
    }

    /**
     * Shows the episode list in a dialog. The list uses the repository's stored copy of the anime
     * when one exists, so that stored state is shown. Picking an item releases the player, resets
     * the start position and loads that index.
     */
    private void listEpisode() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_episode_list, null);
        alertDialog.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.txtNamaAnime);
        RecyclerView list = dialogView.findViewById(R.id.lstEpisode);
        title.setText(animeModel.title);

        AnimeModel aModel = AnimeRepository.find(animeModel.title);
        if (aModel == null) aModel = animeModel;

        DetailAdapter adapter = new DetailAdapter(this, aModel, iPosEpisode);
        adapter.isLoading = false;
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        list.addItemDecoration(new VerticalSpaceItemDecorator(2));
        list.smoothScrollToPosition(iPosEpisode);

        AlertDialog dialog = alertDialog.create();
        // The dialog is created before the listener so the click handler can dismiss it. Errors
        // while loading are printed, and the dialog still closes.
        list.addOnItemTouchListener(new RecyclerItemClickListener(this, (v, position) -> {
            try {
                releasePlayer();
                clearStartPosition();
                iPosEpisode = position;
                loadEpisode();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            dialog.dismiss();
        }));

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Starts the episode at iPosEpisode. It updates the navigation buttons and title, records
     * history, marks the episode watched in the repository, optionally purges other watched
     * downloads and remembers the last episode per anime. It then starts LoadDataTask, whose
     * onPostExecute calls initializePlayer. Callers other than onCreate release the previous
     * player before calling it.
     */
    private void loadEpisode() {
        // Covers the case where neither AppUtils.currentAnime nor the bundle supplied the anime;
        // the intent's AnimeName extra is looked up instead.
        if (animeModel == null)
            animeModel = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));

        AdManager.showAd(this, false);

        btnExoPrev2.setEnabled(true);
        btnExoPrev2.setAlpha(1.0f);
        btnExoNext2.setEnabled(true);
        btnExoNext2.setAlpha(1.0f);

        // Index 0 holds the highest episode number, so next is disabled there. The last index
        // holds the lowest number, so previous is disabled there.
        if (iPosEpisode == 0) {
            btnExoNext2.setEnabled(false);
            btnExoNext2.setAlpha(0.3f);
        }
        if (iPosEpisode >= animeModel.episodes.size() - 1) {
            btnExoPrev2.setEnabled(false);
            btnExoPrev2.setAlpha(0.3f);
        }
        progressBar.setVisibility(View.VISIBLE);

        // The anime title is cut out of the episode title, and a remainder of five characters or
        // fewer gets the localized episode word in front. For anime Foo and episode Foo 07, the
        // remainder 07 has two characters, so the label becomes the episode word followed by 07.
        String episodeName = animeModel.episodes.get(iPosEpisode).title
                .replace(animeModel.title, "")
                .trim();
        if (episodeName.length() <= 5)
            episodeName = AppUtils.getStringRes(R.string.episode) + " " + episodeName;
        txtEpisodeName.setText(episodeName);
        AppUtils.getSettings().updateHistory(this);

        // Reads the repository copy, which may hold sources resolved earlier. When the source
        // index is out of range, sourceModel is set to null, which makes LoadDataTask resolve
        // sources from scratch.
        AnimeModel aModel = AnimeRepository.find(animeModel.title);
        if (aModel == null) aModel = animeModel;

        if (aModel.episodes.get(iPosEpisode).sources.size() > iPosSource)
            sourceModel = aModel.episodes.get(iPosEpisode).sources.get(iPosSource);
        else sourceModel = null;

        // The episode is marked watched before loading, so the auto-delete pass below and later
        // sessions treat it as watched even if loading then fails.
        aModel.episodes.get(iPosEpisode).watched = true;
        AnimeRepository.save(aModel);

        if (AppUtils.getSettings().isAutoDeleteEnabled(this)) {
            // Delete the stored files of other watched episodes and reset their state
            new Thread(() -> {
                try {
                    // Runs on its own thread because deleting directories and measuring sizes
                    // touch the file system. Episodes are compared with the one at iPosEpisode by
                    // title, case-insensitively, so every entry with the same title is kept.
                    for (EpisodeModel episodeModel : animeModel.episodes) {
                        if (!episodeModel.watched) continue;
                        if (episodeModel.title.equalsIgnoreCase(animeModel.episodes.get(iPosEpisode).title))
                            continue;

                        String store = AppUtils.storePath +
                                "/" + animeModel.title +
                                "/" + episodeModel.title;
                        // Strips every run of characters that is not a word character, in the two
                        // listed Unicode letter ranges, a digit, underscore, slash, dot or hyphen,
                        // across the whole path including storePath. For example, /store/My Anime:
                        // S2/Ep 1 becomes /store/MyAnimeS2/Ep1.
                        store = store.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                        File folder = new File(store);
                        try {
                            // A failed delete is printed, and the loop moves on to the next
                            // episode.
                            FileUtils.deleteDirectory(folder);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    String downloadSize = "";
                    try {
                        String store = AppUtils.storePath + "/" + animeModel.title;
                        store = store.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File folder = new File(store);
                        // The remaining size of the anime's folder is stored as display text; a
                        // missing folder counts as 0 bytes.
                        long length = folder.exists() ? FileUtils.sizeOfDirectory(folder) : 0;
                        downloadSize = FileUtils.byteCountToDisplaySize(length);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    // Download bookkeeping is reset on the refreshed model returned by settings,
                    // not on the in-memory animeModel. This applies to each episode that the
                    // refreshed model marks watched, other than the current one.
                    AnimeModel refreshed = AppUtils.getSettings().refreshAnime(animeModel);
                    for (EpisodeModel episodeModel : refreshed.episodes) {
                        if (!episodeModel.watched) continue;
                        if (episodeModel.title.equalsIgnoreCase(animeModel.episodes.get(iPosEpisode).title))
                            continue;
                        episodeModel.downloadState = 0;
                        episodeModel.downloadedBytes = 0;
                        episodeModel.chunks.clear();
                    }
                    refreshed.storageSize = downloadSize;
                    AnimeRepository.save(refreshed);
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
            }).start();
        }

        // Stores the title of the last opened episode, keyed by the anime title.
        SharedPreferences preferences = getSharedPreferences("AnimeFrenchInfo", MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(animeModel.title, animeModel.episodes.get(iPosEpisode).title);
        ed.apply();

        // Shows the episode number as size minus index over size; with 12 episodes, index 2 shows
        // 10/12.
        btnEpisode.setText("" + (animeModel.episodes.size() - iPosEpisode) + "/" + animeModel.episodes.size());
        progressBar.setVisibility(View.VISIBLE);
        // LoadDataTask runs on AppUtils.dataExecutor with the episode URL as its parameter.
        // doInBackground does not read that parameter; it works from fields copied in the task's
        // constructor.
        loadData().executeOnExecutor(
                AppUtils.dataExecutor,
                animeModel.episodes.get(iPosEpisode).url);

        // Shows the toolbar and restarts the single pending hide countdown.
        showToolbar();
        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * Moves toward index 0, the higher episode number, and does nothing when already at index 0.
     */
    private void nextEpisode() {
        if (iPosEpisode > 0) {
            releasePlayer();
            clearStartPosition();
            iPosEpisode--;
            loadEpisode();
        }
    }

    /**
     * Moves to the next higher index, which is a lower episode number, after releasing the current
     * player.
     */
    private void prevEpisode() {
        if (iPosEpisode < animeModel.episodes.size()) {
            releasePlayer();
            clearStartPosition();
            iPosEpisode++;
            loadEpisode();
        }
    }

    /**
     * Tears down both players in the same order: detach the view, stop, unregister this listener
     * so no callbacks come from a released player, release, and drop the reference. Clearing
     * currentPlayer is what lets initializePlayer build new players.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            playerView.setPlayer(null);
            exoPlayer.stop();
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
            mediaItem = null;
        }
        if (mCastPlayer != null) {
            castPlayerView.setPlayer(null);
            mCastPlayer.stop();
            mCastPlayer.removeListener(this);
            mCastPlayer.setSessionAvailabilityListener(null);
            mCastPlayer.release();
            mCastPlayer = null;
        }
        currentPlayer = null;
    }

    /**
     * Puts the current content on the active player. A cast player with an empty timeline has
     * nothing loaded yet, so the URL is prepared on a background thread and the item is loaded on
     * the UI thread. Any other player, including a cast player that already holds media, just
     * seeks to the index and position and applies playWhenReady.
     */
    private void setCurrentItem(int itemIndex, long playbackPositionMs, boolean playWhenReady) {
        if (currentPlayer == mCastPlayer && mCastPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> {
                String mediaUrl = streamModel.url;
                // URLs that settings do not treat as direct are wrapped in AppUtils.proxyUrlFormat
                // together with the encoded stream URL and referer. If encoding throws, the raw
                // values are formatted instead.
                if (!AppUtils.getSettings().isDirectUrl(streamModel.url, null)) {
                    try {
                        mediaUrl = String.format(AppUtils.proxyUrlFormat,
                                URLEncoder.encode(streamModel.url, "utf-8"),
                                URLEncoder.encode(streamModel.referer, "utf-8"));
                    }
                    catch (Exception error) {
                        mediaUrl = String.format(AppUtils.proxyUrlFormat,
                                streamModel.url,
                                streamModel.referer);
                    }
                }
                String finalMediaUrl = mediaUrl;
                runOnUiThread(() ->
                {
                    try
                    {
                        // The metadata carries the anime title, the episode title and the cover
                        // image to the receiver.
                        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                        movieMetadata.putString(MediaMetadata.KEY_TITLE, animeModel.title);
                        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, animeModel.episodes.get(iPosEpisode).title);
                        movieMetadata.addImage(new WebImage(Uri.parse(animeModel.coverUrl)));

                        MediaInfo.Builder builder = new MediaInfo.Builder(finalMediaUrl);
                        builder.setContentUrl(finalMediaUrl);
                        builder.setContentType(streamModel.mimeType);
                        builder.setMetadata(movieMetadata);
                        // HLS episodes are on-demand video too, so every stream goes to the receiver as buffered.
                        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);

                        MediaInfo mediaInfo = builder.build();
                        MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo).build();

                        // CastPlayer takes MediaItems and converts them with the converter given
                        // in initializePlayer; the prepared MediaQueueItem is attached to the item
                        // as its tag.
                        MediaItem.Builder itemBuilder = new MediaItem.Builder()
                                .setUri(finalMediaUrl)
                                .setTag(queueItem);
                        if (!AppUtils.isNullOrEmpty(streamModel.subtitleUrl))
                            itemBuilder.setSubtitles(Collections.singletonList(new MediaItem.Subtitle(
                                    Uri.parse(streamModel.subtitleUrl),
                                    streamModel.subtitleMime,
                                    AppUtils.animeSource.toLowerCase(),
                                    C.SELECTION_FLAG_DEFAULT)));
                        // Loading starts at the position that setCurrentPlayer carried over. The
                        // spinner is then hidden and the route dialog opened.
                        mCastPlayer.setMediaItem(itemBuilder.build(), playbackPositionMs);
                        progressBar.setVisibility(View.INVISIBLE);
                        btnCast.showDialog();
                    }
                    catch (Throwable errorE) {
                        // On failure the error message is shown. Closing the dialog ends the cast
                        // session, stops the cast player and returns to the local player if it
                        // still exists.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Episode.this);
                        alertDialog.setTitle("Error");
                        alertDialog.setMessage(errorE.getMessage());
                        alertDialog.setNegativeButton("Close", (d, i) -> {
                            mCastContext.getSessionManager().endCurrentSession(true);
                            if (mCastPlayer != null)
                                mCastPlayer.stop();
                            if (exoPlayer != null)
                                setCurrentPlayer(exoPlayer);
                        });
                        alertDialog.show();
                    }
                });
            }).start();
        }
        else {
            currentPlayer.seekTo(itemIndex, playbackPositionMs);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Switches playback to the given player and carries its state over. The target's view is shown
     * and the other hidden. Position, play-when-ready and window index come from the previous
     * player unless it had ended, and otherwise from startPosition and startAutoPlay. The previous
     * player is stopped before the switch, so only one of them plays. For example, leaving
     * ExoPlayer at 125000 ms loads the cast media at 125000 ms.
     */
    private void setCurrentPlayer(Player currentPlayer) {
        // Re-selecting the active player changes nothing.
        if (this.currentPlayer == currentPlayer) {
            return;
        }
        if (currentPlayer == this.exoPlayer) {
            this.playerView.setVisibility(View.VISIBLE);
            this.castPlayerView.hide();
        }
        else {
            this.playerView.setVisibility(View.GONE);
            this.castPlayerView.show();
        }
        long playbackPositionMs = startPosition;
        boolean playWhenReady = startAutoPlay;
        int windowIndex = 0;
        Player previousPlayer = this.currentPlayer;
        if (previousPlayer != null) {
            if (previousPlayer.getPlaybackState() != Player.STATE_ENDED) {
                playbackPositionMs = previousPlayer.getCurrentPosition();
                playWhenReady = previousPlayer.getPlayWhenReady();
                windowIndex = previousPlayer.getCurrentWindowIndex();
            }
            previousPlayer.stop();
        }

        this.currentPlayer = currentPlayer;
        // ExoPlayer needs prepare after stop before it can play again, and the seek then restores
        // the carried position.
        if (currentPlayer == exoPlayer) {
            boolean windowChanged = windowIndex != C.INDEX_UNSET;
            this.exoPlayer.prepare();
            if (windowChanged)
                exoPlayer.seekTo(windowIndex, playbackPositionMs);
        }
        if (windowIndex != C.INDEX_UNSET)
            setCurrentItem(windowIndex, playbackPositionMs, playWhenReady);
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    /**
     * Shows the status bar, because the full-screen flag is left out, while keeping the navigation
     * bar hidden. If the toolbar is hidden, it slides down to sit just under the status bar and
     * the side buttons move back into place.
     */
    private void showToolbar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (!isShowToolbar) {
            ObjectAnimator.ofFloat(layoutToolbar,
                            "translationY",
                            AppUtils.getStatusBarHeight(this))
                    .setDuration(500)
                    .start();
            ObjectAnimator.ofFloat(btnCast,
                            "translationX",
                            0)
                    .setDuration(500)
                    .start();
            ObjectAnimator.ofFloat(btnLock,
                            "translationX",
                            0)
                    .setDuration(500)
                    .start();
            ObjectAnimator.ofFloat(btnBuffer,
                            "translationX",
                            0)
                    .setDuration(500)
                    .start();
            ObjectAnimator.ofFloat(btnQuality,
                            "translationX",
                            0)
                    .setDuration(500)
                    .start();
            isShowToolbar = true;
        }
    }

    /**
     * Builds an HTML page for the current stream and loads it with the referer as base URL. URLs
     * that contain .mp4, .m3u8, .flv or rtmp: get a video.js player that starts playing itself;
     * any other URL is embedded in a full-size iframe. A new WebViewClient then watches requests
     * and hands the first media URL it sees to the native player.
     */
    private void showWebPlayer() {
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        html += "<style>\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    top: 0;\n";
        html += "    left: 0;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += "    width: 100vw;\n";
        html += "    height: 100vh;\n";
        html += " }\n";
        // In portrait the iframe is pushed down 125px and takes 60% of the height.
        html += " @media screen and (orientation:portrait) {\n";
        html += "    iframe {\n";
        html += "        top: 0;\n";
        html += "        left: 0;\n";
        html += "        position: absolute;\n";
        html += "        margin-top: 125px;\n";
        html += "        height: 60%;\n";
        html += "    }\n";
        html += " }\n";
        html += "</style>\n";
        // The same token list is tested twice: once to add styles and scripts to the head, and
        // once to choose the body content.
        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            html += "<style>\n";
            html += " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
            html += ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n";
            html += "</style>\n";
            html += "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
            html += "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
            html += "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
        }
        html += "</head>\n";
        html += "<body>\n";
        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            html += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            html += "    <source src=\"" + htmlAttribute(streamModel.url) + "\" type=\"" + htmlAttribute(streamModel.mimeType) + "\">\n";
            html += "</video>\n";
            html += "<script>\n";
            html += "var player = videojs('webPlayer');\n";
            html += "player.play();\n";
            html += "</script>\n";
        } else {
            html += "<iframe src=\"" + htmlAttribute(streamModel.url) + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            html += "</iframe>";
        }
        html += "</body></html>";
        // Using the referer as base URL gives the page the referer's origin, which relative URLs
        // resolve against.
        webPlayerView.loadDataWithBaseURL(
                streamModel.referer,
                html, "text/html", "UTF-8", "");
        webPlayerView.setVisibility(View.VISIBLE);

        // Starting at 2 means the first matching media request raises the count to exactly 3 and
        // triggers the switch; later matches push it past 3 and are ignored. onPlayerError only
        // falls back to this web page while the count is below 2.
        streamModel.interceptCount = 2;
        // Switch to the native player once a direct media request is seen
        webPlayerView.setWebViewClient(new MyWebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                final String check = request.getUrl().toString();
                if (check.contains("google-analytics.com"))
                    return super.shouldInterceptRequest(view, request);
                if (AppUtils.containsAny(check, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount++;
                    if (streamModel.interceptCount == 3) {
                        AppUtils.logStreamUrl(check);
                        // Blanks the page so web playback stops, then plays the intercepted URL
                        // natively. releasePlayer clears currentPlayer, so initializePlayer builds
                        // fresh players.
                        runOnUiThread(() -> {
                            webPlayerView.setVisibility(View.GONE);
                            webPlayerView.loadUrl("about:blank");
                            streamModel.url = request.getUrl().toString();
                            streamModel.useWebPlayer = false;
                            releasePlayer();
                            initializePlayer();
                        });
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String check) {
                if (check.contains("google-analytics.com"))
                    return super.shouldInterceptRequest(view, check);
                if (AppUtils.containsAny(check, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount++;
                    if (streamModel.interceptCount == 3) {
                        AppUtils.logStreamUrl(check);
                        runOnUiThread(() -> {
                            webPlayerView.setVisibility(View.GONE);
                            webPlayerView.loadUrl("about:blank");
                            streamModel.url = check;
                            streamModel.useWebPlayer = false;
                            releasePlayer();
                            initializePlayer();
                        });
                    }
                }
                return super.shouldInterceptRequest(view, check);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Escapes the value for use inside a quoted HTML attribute. Null becomes an empty value so the
     * page still builds.
     */
    private static String htmlAttribute(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    /**
     * Captures play-when-ready and the content position, clamped at 0, from the active player for
     * a later rebuild or bundle save. It does nothing when there is no player.
     */
    private void updateStartPosition() {
        if (currentPlayer != null) {
            startAutoPlay = currentPlayer.getPlayWhenReady();
            startPosition = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    /**
     * Lets the user pick a buffer value. The chosen index maps to its listed number, so item 4
     * gives 20, and 15 is the default for any other index. The value is saved to settings, shown
     * on the button, and the player is rebuilt for the same stream.
     */
    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        final CharSequence[] options = {"0", "5", "10", "15", "20", "30"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.buffer));
        builder.setItems(options, (dialog, item) -> {
            int buffer = 15;
            switch (item) {
                case 0:
                    buffer = 0;
                    break;
                case 1:
                    buffer = 5;
                    break;
                case 2:
                    buffer = 10;
                    break;
                case 3:
                    buffer = 15;
                    break;
                case 4:
                    buffer = 20;
                    break;
                case 5:
                    buffer = 30;
                    break;
            }
            AppUtils.getSettings().setBufferSize(getApplicationContext(), buffer);
            btnBuffer.setText(String.valueOf(buffer));

            releasePlayer();
            initializePlayer();
        });
        builder.show();
    }

    /**
     * Offers the five entries of AppUtils.qualityOptions and saves the pick as the global selected
     * quality. It then reloads the episode data through LoadDataTask instead of only rebuilding
     * the player, so stream selection runs again after the change.
     */
    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        final CharSequence[] options = {
                AppUtils.qualityOptions[0] + "p",
                AppUtils.qualityOptions[1] + "p",
                AppUtils.qualityOptions[2] + "p",
                AppUtils.qualityOptions[3] + "p",
                AppUtils.qualityOptions[4] + "p"
        };
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(AppUtils.getStringRes(R.string.quality));
        builder2.setItems(options, (dialog, item) -> {
            AppUtils.selectedQuality = AppUtils.qualityOptions[item];
            AppUtils.getSettings().setQuality(getApplicationContext(), AppUtils.selectedQuality);
            String quality = AppUtils.selectedQuality + "p";
            btnQuality.setText(quality);

            releasePlayer();
            loadData().executeOnExecutor(
                    AppUtils.dataExecutor,
                    animeModel.episodes.get(iPosEpisode).url);
        });
        builder2.show();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            finishAndRemoveTask();

        if (currentPlayer == exoPlayer)
            return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        if (currentPlayer == mCastPlayer)
            return castPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Toggles between free sensor rotation and locking to the current orientation. If it is
     * currently locked, it switches to sensor; otherwise configuration orientation 1, which is
     * portrait, locks portrait and anything else locks landscape. The new value is applied right
     * away and the toolbar hide countdown restarts.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        int orientation = AppUtils.getSettings().getScreenOrientation(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            btnLock.setImageResource(R.drawable.ic_screen_rot2);
            AppUtils.getSettings().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else {
            if (getResources().getConfiguration().orientation == 1)
                AppUtils.getSettings().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else
                AppUtils.getSettings().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            btnLock.setImageResource(R.drawable.ic_screen_lock);
        }
        // A failure to apply the orientation is printed. The setting is already saved, and
        // onResume applies it again.
        try {
            setRequestedOrientation(AppUtils.getSettings().getScreenOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * Sets up the window and shared app state, attaches swipe-back, binds views through initPage,
     * then loads the episode given by the intent's iPosEpisode extra, which defaults to 0. The VR
     * theme has to be set before super.onCreate to affect the window, and requestWindowFeature has
     * to come before setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent startingIntent = getIntent();
        if (startingIntent.getStringExtra(SPHERICAL_STEREO_MODE_EXTRA) != null) {
            setTheme(R.style.PlayerTheme_VR);
        }
        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(this, AppUtils.getSettings().getAppTheme(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When the global source is unset, it is restored from the RootInfo preferences in
        // lowercase and saved back through AppUtils.
        if (AppUtils.animeSource == null) {
            android.content.SharedPreferences preferences = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String source = preferences.getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.saveSource(getApplicationContext(), source);
            AppUtils.animeSource = source;
        }
        // Points AppUtils' global preference names at the files this activity uses.
        AppUtils.userPrefsName = "AnimeFrenchInfo";
        AppUtils.prefsName = "AnimeFrench_preferences";
        // Drops any tasks still queued in the shared thread pool before this screen starts its own
        // work.
        AppUtils.threadPool.getQueue().clear();
        setContentView(R.layout.activity_video_play);

        SwipeBackHelper.attach(this, new SwipeBackConfig.SwipeBackConfigBuilder()
                .direction(SwipeDirection.LEFT)
                .sensitivity(1.0f)
                .scrimColor(Color.BLACK)
                .shadowAlpha(0.8f)
                .shadowOffset(0f)
                .maxDistance(2400f)
                .threshold(0.25f)
                .enabled(true)
                .edgeSize(0.1f)
                .build());

        // initPage has to come first, because loadEpisode uses the buttons, title and progress bar
        // that it binds.
        initPage(savedInstanceState);
        // The bundle is consulted only when AppUtils.currentAnime was null at construction.
        if (animeModel == null)
            onRestoreData(savedInstanceState);

        iPosEpisode = startingIntent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * Cancels the pending load so its onPostExecute does not run on this finished activity. It
     * then removes every handler callback including toolbarTask, releases both players and the
     * cast listener, and lets settings release the WebView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (mCastContext != null && castStateListener != null)
            mCastContext.removeCastStateListener(castStateListener);
        AppUtils.getSettings().releaseWebView(webPlayerView);
    }

    /**
     * Releases the player and resets the start position, then stores the new intent so later
     * getIntent calls return it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        releasePlayer();
        clearStartPosition();
        setIntent(intent);
    }

    /**
     * Pauses local playback, or clears startAutoPlay when no player exists. It then stores the
     * duration, position and progress fraction in the repository copy of the episode; for example,
     * 600000 ms into a 1440000 ms episode stores about 0.417. Any exception, such as a null
     * currentPlayer or sourceModel, is printed and the save is skipped.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Two nulls compare equal, so the else branch handles the case where no player exists yet.
        if (currentPlayer == exoPlayer) {
            if (currentPlayer != null) {
                currentPlayer.setPlayWhenReady(false);
            }
            else {
                startAutoPlay = false;
            }
        }
        try {
            sourceModel.duration = currentPlayer.getDuration();
            sourceModel.position = Math.max(0, currentPlayer.getContentPosition());

            AnimeModel aModel = AnimeRepository.find(animeModel.title);
            if (aModel == null) aModel = animeModel;
            if (iPosEpisode < aModel.episodes.size()) {
                aModel.episodes.get(iPosEpisode).watched = true;
                aModel.episodes.get(iPosEpisode).durationText = AppUtils.formatDuration(sourceModel.duration);
                aModel.episodes.get(iPosEpisode).sources.set(iPosSource, sourceModel);
                aModel.episodes.get(iPosEpisode).progress = (float) sourceModel.position / sourceModel.duration;
                AnimeRepository.save(aModel);
            }
            // The position is captured after the save, so a later rebuild or bundle save resumes
            // from here.
            updateStartPosition();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Drives the spinner from the player state and shows the toolbar when playback ends.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        try {
            if (state == Player.STATE_ENDED) {
                progressBar.setVisibility(View.INVISIBLE);
                showToolbar();
            }
            if (state == Player.STATE_BUFFERING) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (state == Player.STATE_READY) {
                progressBar.setVisibility(View.INVISIBLE);
                // On the first ready state, a stored position is resumed up to 10 s earlier and
                // then cleared, so later ready states such as after a seek do not jump back again.
                // A position of 95000 seeks to 85000, and 7000 seeks to 7000.
                if (sourceModel.position > 0) {
                    if (sourceModel.position > TIME_REWIND)
                        currentPlayer.seekTo(0, sourceModel.position - TIME_REWIND);
                    else
                        currentPlayer.seekTo(0, sourceModel.position);
                    sourceModel.position = 0;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Cast errors are shown with a Close button that ends the session and returns to the local
     * player. Local errors move on to the next stream from sourceModel.links, unless the referer
     * matches AppUtils.noRetryHosts or streamModel.index has reached the end of
     * streamModel.streams.
     */
    @Override
    public void onPlayerError(PlaybackException e) {
        if (currentPlayer == mCastPlayer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Episode.this);
            builder.setTitle("Error");
            builder.setMessage(e.getMessage());
            builder.setNegativeButton("Close", (d, i) -> {
                mCastContext.getSessionManager().endCurrentSession(true);
                if (mCastPlayer != null)
                    mCastPlayer.stop();
                if (exoPlayer != null)
                    setCurrentPlayer(exoPlayer);
            });
            builder.show();
        }
        else {
            if ((AppUtils.containsAny(streamModel.referer, AppUtils.noRetryHosts, ";")) ||
                    (streamModel.index >= streamModel.streams.size())) {
                progressBar.setVisibility(View.INVISIBLE);
                // Falls back to the web page only while interceptCount is below 2. showWebPlayer
                // sets it to 2, so a stream that already came through the web page is not sent
                // back to it.
                if (!AppUtils.isNullOrEmpty(streamModel.url) && streamModel.interceptCount < 2) {
                    streamModel.useWebPlayer = true;
                    initializePlayer();
                }
                updateStartPosition();
                showToolbar();
            }
            else {
                // The failed player is released first so initializePlayer can build new ones.
                // Stream selection then runs on a background thread with the next index, and the
                // new streamModel replaces the shared one before the UI thread rebuilds.
                releasePlayer();
                clearStartPosition();
                new Thread(() -> {
                    streamModel = AppUtils.getSettings().selectStreamAt(
                            sourceModel.links,
                            streamModel.index + 1);
                    runOnUiThread(() -> initializePlayer());
                }).start();
            }
        }
    }

    /**
     * Reads the keys that onSaveInstanceState writes: an anime lookup by name (only when none is
     * loaded), the cover and store paths, the ad-removal flag and the episode index. A null bundle
     * changes nothing.
     */
    public void onRestoreData(Bundle instanceState) {
        if (instanceState != null) {
            if (animeModel == null)
                animeModel = AnimeRepository.find(instanceState.getString("AnimeName"));

            AppUtils.coverPath = instanceState.getString("COVER_PATH");
            AppUtils.storePath = instanceState.getString("STORE_PATH");
            if (instanceState.getBoolean("DisableAds", false))
                AdManager.adsRemoved = true;
            iPosEpisode = instanceState.getInt("iPosEpisode", 0);
        }
    }

    /**
     * Re-enters immersive full screen and resumes local playback 10 s earlier: 30000 ms resumes at
     * 20000, while 8000 stays. When no player exists, it sets startAutoPlay instead. Finally it
     * reapplies the saved orientation.
     */
    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        try {
            if (currentPlayer == exoPlayer) {
                if (currentPlayer != null) {
                    if (currentPlayer.getCurrentPosition() > TIME_REWIND)
                        currentPlayer.seekTo(0, currentPlayer.getCurrentPosition() - TIME_REWIND);
                    currentPlayer.setPlayWhenReady(true);
                }
                else {
                    startAutoPlay = true;
                }
            }
            setRequestedOrientation(AppUtils.getSettings().getScreenOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Saves the anime name, global paths, ad flag and episode index for onRestoreData, plus the
     * resume position and auto-play flag that initPage reads. updateStartPosition runs first so
     * these reflect the active player.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("AnimeName", animeModel.title);
        outState.putString("COVER_PATH", AppUtils.coverPath);
        outState.putString("STORE_PATH", AppUtils.storePath);
        outState.putBoolean("DisableAds", AdManager.adsRemoved);
        outState.putInt("iPosEpisode", iPosEpisode);

        updateStartPosition();
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        outState.putLong(KEY_POSITION, startPosition);
    }

    /**
     * Keeps the toolbar in step with the player controls as they appear and disappear.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE)
            showToolbar();
        else
            hideToolbar();
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates a LoadDataTask and stores it in loadDataAsync so onDestroy can cancel it. As with
     * any AsyncTask, it is created and executed on the UI thread.
     */
    private LoadDataTask loadData() {
        loadDataAsync = new LoadDataTask(this);
        return loadDataAsync;
    }

    /**
     * Resolves playable links for one episode off the UI thread. The constructor snapshots the
     * activity's anime, source, stream and indices. doInBackground fills sourceModel and
     * streamModel from a local file, the global cache, the stored links or DownloadManager.
     * onPostExecute saves the result, may upload it, writes everything back to the activity if it
     * still exists and starts the player. The WeakReference keeps the task from holding the
     * activity alive.
     */
    private static class LoadDataTask
            extends AsyncTask<String, Void, SourceModel> {

        private WeakReference<Episode> episodeRef;
        /**
         * Stays true unless the sources came from the global cache, so only freshly resolved
         * sources get uploaded.
         */
        boolean shouldSaveCache = true;
        private AnimeModel animeModel;
        private SourceModel sourceModel;
        private StreamModel streamModel;
        int episodeIndex, sourceIndex;

        @Override
        protected SourceModel doInBackground(String... params) {
            // The global cache is queried only when no links are known yet. Its URL is built from
            // the encoded anime title, episode title and episode URL, with a 20 s timeout. A
            // parsed result that has links is used and marked as not to be re-uploaded; any
            // failure is printed and ignored.
            if (sourceModel == null || sourceModel.links.size() == 0)
            {
                if (AppUtils.globalSourceEnabled)
                {
                    try {
                        String animeName = AppUtils.encode(animeModel.title);
                        String itemName = AppUtils.encode(animeModel.episodes.get(episodeIndex).title);
                        String itemUrl = AppUtils.encode(animeModel.episodes.get(episodeIndex).url);
                        String cacheUrl = String.format(AppUtils.globalSourceUrlFormat,
                                                        "AnimeFrench",
                                                        animeName,
                                                        itemName,
                                                        itemUrl);

                        String cacheDoc = AppUtils.fetchText(cacheUrl, 20 * 1000);
                        if (!(cacheDoc == null || cacheDoc.isEmpty())) {
                            SourceModel sources = AnimeRepository.parseSource(cacheDoc);
                            if (sources != null && sources.links.size() > 0)
                            {
                                shouldSaveCache = false;
                                sourceModel = sources;
                            }
                        }
                    }
                    catch (Throwable exp)
                    {
                        exp.printStackTrace();
                    }
                }
            }

            // A downloaded file under storePath named anime title/episode title.mp4 takes
            // precedence over every network source, and the source model is returned unchanged.
            String videoName = animeModel.title + "/" + animeModel.episodes.get(episodeIndex).title + ".mp4";
            streamModel.url = AppUtils.findLocalFile(videoName, AppUtils.storePath);
            if (!AppUtils.isNullOrEmpty(streamModel.url))
                return sourceModel;

            boolean shouldInvalidate = false;
            // A link may carry a referer in the form referer->url. If any link is not playable,
            // the whole list is discarded so fresh sources are resolved below.
            if (sourceModel != null && sourceModel.links.size() > 0) {
                for (String link : sourceModel.links) {
                    String referer = "";
                    if (link.contains("->")) {
                        String[] linkData = link.split("->");
                        link = linkData[1];
                        referer = linkData[0];
                    }
                    if (!AppUtils.isPlayableUrl(link)) {
                        shouldInvalidate = true;
                        break;
                    }
                }
                if (shouldInvalidate) sourceModel.links.clear();
            }

            // With no usable links, sources are resolved again through DownloadManager. It is
            // passed the stored source at sourceIndex when one exists and null otherwise, and
            // shouldSaveCache is set so the result can be uploaded.
            if (sourceModel == null || sourceModel.links.size() == 0) {
                shouldSaveCache = true;
                if (animeModel.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    sourceModel = DownloadManager.getInstance().resolveSources(
                            animeModel.episodes.get(episodeIndex).sources.get(sourceIndex),
                            animeModel.title,
                            animeModel.episodes.get(episodeIndex).title,
                            animeModel.episodes.get(episodeIndex).url);
                }
                else {
                    sourceModel = DownloadManager.getInstance().resolveSources(
                            null,
                            animeModel.title,
                            animeModel.episodes.get(episodeIndex).title,
                            animeModel.episodes.get(episodeIndex).url);
                }
            }
            // Reaching this point means no local file was found. A stream is chosen from the links
            // whenever a source exists, and selectStream may return a new StreamModel that
            // replaces the shared one.
            if (AppUtils.isNullOrEmpty(streamModel.url)) {
                if (sourceModel != null)
                    streamModel = AppUtils.getSettings().selectStream(sourceModel.links);
            }
            // The MIME type is derived from the final URL and later decides which ExoPlayer source
            // factory is used.
            streamModel.mimeType = AppUtils.getMimeType(streamModel.url);
            return sourceModel;
        }

        /**
         * Runs on the UI thread. With neither sources nor a URL, it hides the spinner and shows an
         * error toast. Otherwise it merges the result into the existing source model, keeping that
         * object so other references see the new links, and stores it at sourceIndex in the
         * repository copy, appending it when that slot does not exist.
         */
        @Override
        protected void onPostExecute(SourceModel result) {
            if (result == null && AppUtils.isNullOrEmpty(streamModel.url)) {
                if (episodeRef.get() != null) {
                    episodeRef.get().progressBar.setVisibility(View.INVISIBLE);
                    episodeRef.get().showToast("Error");
                }
                return;
            }
            if (result == null)
                result = new SourceModel();
            if (sourceModel == null) {
                sourceModel = result;
            } else {
                sourceModel.links = result.links;
                sourceModel.position = result.position;
                sourceModel.info = result.info;
                sourceModel.duration = result.duration;
            }
            AnimeModel aModel = AnimeRepository.find(animeModel.title);
            if (aModel == null) aModel = animeModel;
            // Saving and uploading are skipped when the stored copy has no entry at episodeIndex,
            // but the activity is still updated below.
            if (episodeIndex < aModel.episodes.size()) {
                if (aModel.episodes.get(episodeIndex).sources.size() > sourceIndex)
                    aModel.episodes.get(episodeIndex).sources.set(sourceIndex, sourceModel);
                else
                    aModel.episodes.get(episodeIndex).sources.add(sourceModel);
                AnimeRepository.save(aModel);
                animeModel = aModel;

                // The uploaded item name keeps only digits, dots and commas, and turns each other
                // run into one underscore. For anime Foo and episode Foo Episode 12, the remainder
                // ' Episode 12' becomes _12.
                if (shouldSaveCache && AppUtils.globalSourceEnabled && !result.links.isEmpty()) {
                    String itemName = animeModel.episodes.get(episodeIndex).title
                            .replace(animeModel.title, "")
                            .replaceAll("[^\\d.,]+","_")
                            .replaceAll("_+","_")
                            .trim();
                    String streamJson = AnimeRepository.toJson(sourceModel);
                    AppUtils.uploadGlobalSource("AnimeFrench", animeModel.title, itemName, streamJson);
                }
            }

            // The activity may be gone by now. If it still exists, its state is replaced with this
            // task's results and the player is started.
            if (episodeRef.get() != null) {
                episodeRef.get().animeModel = animeModel;
                episodeRef.get().sourceModel = sourceModel;
                episodeRef.get().streamModel = streamModel;
                episodeRef.get().iPosEpisode = episodeIndex;
                episodeRef.get().iPosSource = sourceIndex;
                episodeRef.get().initializePlayer();
            }
        }

        /**
         * Clears the shared streamModel on the UI thread before loading. Because it is the
         * activity's own object, the activity sees the cleared URL immediately.
         */
        @Override
        protected void onPreExecute() {
            streamModel.url = "";
            streamModel.referer = "";
            streamModel.useWebPlayer = false;
            streamModel.hasQualities = false;
        }

        /**
         * Has to be called on the UI thread with a live activity, because it dereferences the weak
         * reference at once to copy the current state.
         */
        private LoadDataTask(Episode context) {
            episodeRef = new WeakReference<>(context);
            animeModel = episodeRef.get().animeModel;
            sourceModel = episodeRef.get().sourceModel;
            streamModel = episodeRef.get().streamModel;
            episodeIndex = episodeRef.get().iPosEpisode;
            sourceIndex = episodeRef.get().iPosSource;
        }
    }

    /**
     * Every remaining Player.Listener callback passes its arguments to PlayerEventForwarder
     * together with this activity; none of them change state in this class.
     */
    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        PlayerEventForwarder.onAudioAttributesChanged(this, audioAttributes);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        PlayerEventForwarder.onAudioSessionIdChanged(this, audioSessionId);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        PlayerEventForwarder.onAvailableCommandsChanged(this, availableCommands);
    }

    @Override
    public void onCues(@NonNull CueGroup cueGroup) {
        PlayerEventForwarder.onCues(this, cueGroup);
    }

    /**
     * Both onCues overloads are forwarded, so cues reach the forwarder whichever form the player
     * calls.
     */
    @Override
    public void onCues(List list) {
        PlayerEventForwarder.onCues(this, list);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        PlayerEventForwarder.onDeviceInfoChanged(this, deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        PlayerEventForwarder.onDeviceVolumeChanged(this, volume, muted);
    }

    @Override
    public void onEvents(@NonNull Player player, Player.Events events) {
        PlayerEventForwarder.onEvents(this, player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        PlayerEventForwarder.onIsLoadingChanged(this, isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        PlayerEventForwarder.onIsPlayingChanged(this, isPlaying);
    }

    /**
     * onLoadingChanged is forwarded alongside onIsLoadingChanged, so the forwarder receives both
     * loading notifications.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        PlayerEventForwarder.onLoadingChanged(this, isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        PlayerEventForwarder.onMaxSeekToPreviousPositionChanged(this, maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        PlayerEventForwarder.onMediaItemTransition(this, mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
        PlayerEventForwarder.onMediaMetadataChanged(this, mediaMetadata);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        PlayerEventForwarder.onMetadata(this, metadata);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        PlayerEventForwarder.onPlayWhenReadyChanged(this, playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
        PlayerEventForwarder.onPlaybackParametersChanged(this, playbackParameters);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        PlayerEventForwarder.onPlaybackSuppressionReasonChanged(this, playbackSuppressionReason);
    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException error) {
        PlayerEventForwarder.onPlayerErrorChanged(this, error);
    }

    /**
     * onPlayerStateChanged is only forwarded. The spinner and the resume seek are driven by
     * onPlaybackStateChanged, which this class handles itself.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        PlayerEventForwarder.onPlayerStateChanged(this, playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
        PlayerEventForwarder.onPlaylistMetadataChanged(this, mediaMetadata);
    }

    /**
     * Both forms of onPositionDiscontinuity are forwarded, the reason-only one and the one
     * carrying old and new positions.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        PlayerEventForwarder.onPositionDiscontinuity(this, reason);
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        PlayerEventForwarder.onPositionDiscontinuity(this, oldPosition, newPosition, reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        PlayerEventForwarder.onRenderedFirstFrame(this);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        PlayerEventForwarder.onRepeatModeChanged(this, repeatMode);
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        PlayerEventForwarder.onSeekBackIncrementChanged(this, seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        PlayerEventForwarder.onSeekForwardIncrementChanged(this, seekForwardIncrementMs);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        PlayerEventForwarder.onShuffleModeEnabledChanged(this, shuffleModeEnabled);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        PlayerEventForwarder.onSkipSilenceEnabledChanged(this, skipSilenceEnabled);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        PlayerEventForwarder.onSurfaceSizeChanged(this, width, height);
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
        PlayerEventForwarder.onTimelineChanged(this, timeline, reason);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        PlayerEventForwarder.onTrackSelectionParametersChanged(this, parameters);
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        PlayerEventForwarder.onTracksChanged(this, tracks);
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        PlayerEventForwarder.onVideoSizeChanged(this, videoSize);
    }

    @Override
    public void onVolumeChanged(float volume) {
        PlayerEventForwarder.onVolumeChanged(this, volume);
    }
}
