/*
 * Plays one episode of the current anime full screen. It uses a local ExoPlayer instance, a Cast
 * player or an embedded web page. loadEpisode marks the episode watched and starts LoadDataTask,
 * which resolves a source and a stream in the background; onPostExecute writes them back and calls
 * initializePlayer, which builds the players or falls back to the web view. animeModel,
 * sourceModel, streamModel, iPosEpisode and iPosSource are shared by the activity, the task and
 * the player callbacks. releasePlayer must run before initializePlayer can rebuild, because
 * players are only built while currentPlayer is null. Progress is saved to AnimeRepository on
 * pause, and playback errors try the next stream, the web page or a dialog.
 */
package ani.appworld.ru.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.MyWebView;
import ani.appworld.MyWebViewClient;
import ani.appworld.R;
import ani.appworld.RecyclerItemClickListener;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.ru.adapter.DetailAdapter;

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
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.images.WebImage;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeUrls;
import app.support.FullscreenChromeClient;
import app.support.PlayerEventForwarder;
import app.support.StreamModel;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The activity listens to its own controller visibility and to both players; the Player callbacks
 * at the end of the class are handed on to PlayerEventForwarder.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {

    /**
     * Rewind in milliseconds applied when playback resumes. For example, a saved position of 95000
     * ms resumes at 85000 ms, while 8000 ms is kept as it is because it is not beyond this value.
     */
    private static final int TIME_REWIND = 10000;

    /**
     * The two keys below hold the auto-play flag and the position in the saved-state bundle,
     * written by onSaveInstanceState and read back in initPage.
     */
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    /**
     * If this intent extra is present, onCreate switches to the spherical player theme before
     * super.onCreate runs.
     */
    private static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";

    /**
     * playerView hosts the local player and castPlayerView controls the cast player;
     * setCurrentPlayer shows one and hides the other.
     */
    private StyledPlayerView playerView;
    private StyledPlayerControlView castPlayerView;

    private Button btnBuffer;
    private Button btnQuality;
    private CastContext mCastContext;
    private CastStateListener castStateListener;
    private MediaRouteButton btnCast;
    private ImageButton btnLock;
    private ImageButton btnExoPrev2;
    private ImageButton btnExoNext2;
    private TextView txtEpisodeName;
    private LinearLayout layoutToolbar;
    private Button btnEpisode;
    private ImageButton btnBack;
    private ProgressBar progressBar;

    /**
     * The start state used when a player is attached with no previous player to copy from.
     * clearStartPosition sets auto-play with C.TIME_UNSET, and updateStartPosition copies both
     * values from the live player.
     */
    private boolean startAutoPlay = false;
    private long startPosition = 0;

    /**
     * Milliseconds before toolbarTask hides the toolbar after loadEpisode or lockScreen schedules
     * it.
     */
    private int DELAY_TOOLBAR = 10000;
    /**
     * The handler is created with the activity, so toolbarTask runs on the main thread; onDestroy
     * removes all of its pending callbacks.
     */
    private Handler mHandler = new Handler();
    private Runnable toolbarTask = () -> hideToolbar();
    /**
     * Tracks whether the toolbar is on screen, so showToolbar and hideToolbar animate only when
     * the state actually changes.
     */
    private boolean isShowToolbar = false;

    /**
     * Indexes into animeModel.episodes and into that episode's sources list; LoadDataTask
     * snapshots both and writes them back when it finishes.
     */
    private int iPosEpisode = 0;
    private int iPosSource = 0;

    private MediaItem mediaItem;

    /**
     * Points at exoPlayer or mCastPlayer, or is null after releasePlayer. The code compares it to
     * them by identity, so two nulls count as equal.
     */
    private Player currentPlayer;
    private SimpleExoPlayer exoPlayer;
    private CastPlayer mCastPlayer;

    private MyWebView webPlayerView;

    /**
     * Starts from the static AppUtils.currentAnime. When that is null, it is looked up by title
     * from the saved state in onCreate or from the intent in loadEpisode.
     */
    private AnimeModel animeModel = AppUtils.currentAnime;
    private AnimeModel.SourceModel sourceModel;
    /**
     * Holds the resolved URL, referer, MIME type, subtitle, stream list and web-player flags.
     * LoadDataTask may replace the whole object, and onPlayerError may do so as well.
     */
    private StreamModel streamModel = new StreamModel();
    /**
     * Kept so onDestroy can cancel the last task started by loadData.
     */
    private LoadDataTask loadDataAsync;

    /**
     * Builds the request headers from streamModel and picks a media source factory by MIME type.
     * The Referer header is added only for a non-empty referer, and Origin and Range are added
     * only when the URL also matches the listed host. For example, APPLICATION_M3U8 gives an HLS
     * factory, and any type not matched falls through to a progressive factory. mimeType must not
     * be null, since it is compared with equalsIgnoreCase.
     */
    @NonNull
    private MediaSourceFactory getMediaSourceFactory(String mimeType) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", AppUtils.httpAccept);
        headers.put("Accept-Language", AppUtils.httpAcceptLanguage);
        headers.put("User-Agent", AppUtils.getUserAgent(streamModel.referer));
        headers.put("Upgrade-Insecure-Requests", "1");
        if (!AppUtils.isEmpty(streamModel.referer)) {
            headers.put("Referer", streamModel.referer);
            // For the matching host, the request carries an Origin taken from the referer and a
            // Range that starts at byte zero.
            if (AppUtils.containsAny(streamModel.url, "ok.ru", ";")) {
                headers.put("Origin", AppUtils.getOrigin(streamModel.referer, ""));
                headers.put("Range", "bytes=0-");
            }
        }

        // The OkHttp client comes from AppUtils per referer, and every request made by the factory
        // carries the headers built above.
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(AppUtils.getInstance().getHttpClient(streamModel.referer)).setDefaultRequestProperties(headers);
        // Each loadable is retried at least twice before the error reaches onPlayerError.
        DefaultLoadErrorHandlingPolicy errorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(2);
        if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_M3U8)) {
            // Chunkless preparation lets HLS prepare from the playlists alone, without first
            // loading media segments.
            return new HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(errorHandlingPolicy).setAllowChunklessPreparation(true);
        } else if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_MPD)) {
            return new DashMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(errorHandlingPolicy);
        } else if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_SS)) {
            return new SsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(errorHandlingPolicy);
        } else {
            return new ProgressiveMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(errorHandlingPolicy);
        }
    }

    /**
     * Always reapplies the immersive flags, which include FULLSCREEN, so the status bar is hidden.
     * If the toolbar is shown, the top bar slides up by its height plus the status bar height, and
     * the four side buttons slide right by their own widths, all over 500 ms.
     */
    private void hideToolbar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (isShowToolbar) {
            ObjectAnimator.ofFloat(layoutToolbar, "translationY", -layoutToolbar.getHeight() - AppUtils.getStatusBarHeight(Episode.this)).setDuration(500).start();
            ObjectAnimator.ofFloat(btnCast, "translationX", btnCast.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnLock, "translationX", btnLock.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnBuffer, "translationX", btnBuffer.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnQuality, "translationX", btnQuality.getWidth()).setDuration(500).start();
            isShowToolbar = false;
        }
    }

    /**
     * Must run after setContentView. It binds the views, sets up the cast button state and
     * listener, tints the back icon, sets the labels for buffer, quality and lock, and wires the
     * episode buttons. It also restores the start state and configures the web view, then ends
     * with initWebView.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initPage(Bundle savedInstanceState) {
        layoutToolbar = findViewById(R.id.layout_toolbar);
        btnCast = findViewById(R.id.btnCast);
        btnLock = findViewById(R.id.btnLock);
        btnBuffer = findViewById(R.id.btnBuffer);
        btnQuality = findViewById(R.id.btnQuality);
        txtEpisodeName = findViewById(R.id.txtEpisodeName);
        btnBack = findViewById(R.id.btnBack);
        progressBar = findViewById(R.id.progressBar);
        btnEpisode = findViewById(R.id.btnEpisode);
        btnExoPrev2 = findViewById(R.id.exo_prev2);
        btnExoNext2 = findViewById(R.id.exo_next2);

        // CAST
        btnBuffer.setVisibility(View.GONE);
        // The buffer and quality buttons start hidden, and no shown code makes them visible again;
        // only their text and enabled state change later.
        btnQuality.setVisibility(View.GONE);
        CastButtonFactory.setUpMediaRouteButton(this, btnCast);
        // If the shared CastContext cannot be created, the RuntimeException is caught and the cast
        // button stays dimmed and disabled, so the rest of the page still works.
        try {
            mCastContext = CastContext.getSharedInstance(this);
            // The button is enabled whenever any cast device is known, even if none is connected
            // yet.
            if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                btnCast.setAlpha(0.8f);
                btnCast.setEnabled(true);
            } else {
                btnCast.setAlpha(0.3f);
                btnCast.setEnabled(false);
            }
            // The listener is stored in castStateListener so onDestroy can remove it. Connecting
            // and connected states pause the local player, so audio does not play on both the
            // phone and the receiver.
            mCastContext.addCastStateListener(castStateListener = state -> {
                if (state == CastState.NO_DEVICES_AVAILABLE) {
                    btnCast.setAlpha(0.3f);
                    btnCast.setEnabled(false);
                } else if (state == CastState.NOT_CONNECTED) {
                    btnCast.setAlpha(0.8f);
                    btnCast.setEnabled(true);
                } else {
                    if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
                    btnCast.setAlpha(1f);
                    btnCast.setEnabled(true);
                }
            });
        } catch (RuntimeException e) {
            btnCast.setAlpha(0.3f);
            btnCast.setEnabled(false);
            e.printStackTrace();
        }

        // SRC_IN paints the icon in the theme's colorOnSurface while keeping its alpha shape, so
        // the back arrow follows the theme.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_back_36dp);
        Resources.Theme theme = this.getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        int color = typedValue.data;
        drawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        btnBack.setImageDrawable(drawable);
        btnBack.setOnTouchListener(new TouchFeedbackListener());
        // Back closes the activity together with its task instead of returning to an earlier
        // screen.
        btnBack.setOnClickListener(v -> finishAndRemoveTask());

        // BUFFER
        btnBuffer.setText(String.valueOf(AppUtils.getInstance().getBufferSize(this)));

        // QUALITY
        AppUtils.selectedQuality = AppUtils.getInstance().getVideoQuality(this);
        // The label shows the stored quality, but the button stays disabled until initializePlayer
        // sees a stream that offers qualities.
        btnQuality.setText(AppUtils.getInstance().getVideoQuality(this) + "p");
        btnQuality.setEnabled(false);
        btnQuality.setAlpha(0.3f);

        // ROTATE
        int rotate = AppUtils.getInstance().getOrientation(this);
        // The icon shows locked only for the two sensor-locked orientations; any other stored
        // value, including SENSOR, shows unlocked.
        if (rotate == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || rotate == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            btnLock.setImageResource(R.drawable.ic_lock_on_24dp);
        } else {
            btnLock.setImageResource(R.drawable.ic_lock_off_24dp);
        }

        // EPISODE PREV
        btnExoPrev2.setOnTouchListener(new TouchFeedbackListener());
        btnExoPrev2.setOnClickListener(v -> prevEpisode());

        // EPISODE NEXT
        btnExoNext2.setOnTouchListener(new TouchFeedbackListener());
        btnExoNext2.setOnClickListener(v -> nextEpisode());

        // EPISODE LIST
        btnEpisode.setOnTouchListener(new TouchFeedbackListener());
        btnEpisode.setOnClickListener(v -> listEpisode());

        // PLAYER
        playerView = findViewById(R.id.video_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();
        castPlayerView = findViewById(R.id.cast_view);
        // After recreation, auto-play and position come from the bundle. On a fresh start,
        // clearStartPosition means auto-play from the default position.
        if (savedInstanceState != null) {
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            clearStartPosition();
        }

        // WEB VIEW
        findViewById(R.id.web_view).setOnClickListener(v -> {
            if (!isShowToolbar) showToolbar();
            else hideToolbar();
        });
        // A transparent background lets the layout show through until a page with content is
        // loaded.
        webPlayerView = findViewById(R.id.web_player_view);
        webPlayerView.setBackgroundColor(Color.TRANSPARENT);
        final WebSettings webSettings = webPlayerView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webPlayerView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        // HTTP media can load inside the page.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Third-party cookies are accepted, so embedded players from other origins can keep their
        // sessions.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webPlayerView, true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // This client is replaced by the intercepting subclass in showWebPlayer.
        webPlayerView.setWebViewClient(new MyWebViewClient());
        // The chrome client receives the video layout, where the web page's full-screen view can
        // be placed.
        webPlayerView.setWebChromeClient(new FullscreenChromeClient(findViewById(R.id.videoLayout), webPlayerView));
        // Toggles the toolbar on ACTION_DOWN. It returns false so the WebView still gets the touch
        // and its page controls keep working.
        webPlayerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isShowToolbar) showToolbar();
                else hideToolbar();
            }
            return false;
        });
        initWebView();
    }

    /**
     * Loads an almost empty transparent page with an empty base URL, so the web view shows nothing
     * until showWebPlayer loads a player page.
     */
    private void initWebView() {
        StringBuilder html = new StringBuilder();
        html.append("<html><head>\n");
        html.append("<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n");
        html.append("<style>\n");
        html.append(" body {\n");
        html.append("    background-color:transparent;\n");
        html.append("    margin: 0;\n");
        html.append("    padding: 0;\n");
        html.append("    width: 100%;\n");
        html.append("    height: 100%;\n");
        html.append(" }\n");
        html.append("</style>\n");
        html.append("</head>\n");
        html.append("<body>\n");
        html.append("<br><br><br></body></html>");
        webPlayerView.loadDataWithBaseURL("", html.toString(), "text/html", "UTF-8", "");
    }

    /**
     * The order matters. The theme is set before super.onCreate, and the no-title feature is
     * requested before setContentView. initPage must bind the views before loadEpisode touches
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String sphericalStereoMode = intent.getStringExtra(SPHERICAL_STEREO_MODE_EXTRA);
        if (sphericalStereoMode != null) setTheme(R.style.PlayerTheme_Spherical);

        super.onCreate(savedInstanceState);
        // Settings from AppUtils are applied before any view is created.
        AppUtils.applySettings(Episode.this, AppUtils.getInstance().getSettings(this));

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // After a process restart the static source name is null, so it is read again from the
        // "RootInfo" preferences, lowercased, with an empty default.
        if (AppUtils.animeSource == null) {
            SharedPreferences sp = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String source = sp.getString("ANIME-SOURCE","").toLowerCase();
            AppUtils.initSource(getApplicationContext(), source);
            AppUtils.animeSource = source;
        }

        // PREF ANIME RUSSIAN
        AppUtils.userPrefsName = "AnimeRussianInfo";
        AppUtils.prefsName = "AnimeRussian_preferences";

        // Clear Queue
        AppUtils.threadPool.getQueue().clear();

        setContentView(R.layout.activity_episode_ru);

        // SWIPE SETTING
        SwipeBackHelper.attach(this, new SwipeBackConfig.SwipeBackConfigBuilder()
                .direction(SwipeDirection.LEFT)
                .sensitivity(1.0f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0.0f)
                .velocityThreshold(2400.0f)
                .distanceThreshold(0.25f)
                .edge(true)
                .edgeSize(0.1f)
                .build());

        // Load View
        initPage(savedInstanceState);

        // Load animeModel
        if (animeModel == null) onRestoreData(savedInstanceState);

        // The saved index wins on recreation, otherwise the intent extra is used, with 0 as the
        // default in both cases.
        iPosEpisode = savedInstanceState != null
                ? savedInstanceState.getInt("iPosEpisode", 0)
                : intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * A cancelled AsyncTask does not deliver onPostExecute, so a late load cannot rebuild players
     * after the cleanup below.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // CANCEL LOAD ANIME DETAIL
        if (loadDataAsync != null) loadDataAsync.cancel(true);

        // Clear handler
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);

        // Release Player
        releasePlayer();
        if (mCastContext != null && castStateListener != null) mCastContext.removeCastStateListener(castStateListener);

        // Release WebView
        AppUtils.getInstance().destroyWebView(webPlayerView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent releases the current player, resets the start position and loads the
        // requested episode from the beginning with auto-play.
        releasePlayer();
        clearStartPosition();
        setIntent(intent);
        iPosEpisode = intent.getIntExtra("iPosEpisode", iPosEpisode);
        loadEpisode();
    }

    /**
     * Only the local player is paused, so a cast session keeps playing on the receiver. Position,
     * duration, watched state, duration text, source and progress are then saved to the repository
     * copy of the anime, falling back to the in-memory one.
     */
    @Override
    public void onPause() {
        super.onPause();

        // When both references are null, there is nothing to pause, and startAutoPlay is cleared
        // so a later rebuild starts paused.
        if (currentPlayer == exoPlayer) {
            if (currentPlayer != null) {
                currentPlayer.setPlayWhenReady(false);
            } else {
                startAutoPlay = false;
            }
        }

        // Save current position
        try {
            // Save Current
            if (currentPlayer.getDuration() > 0) sourceModel.duration = currentPlayer.getDuration(); // Duration
            // The position is clamped at zero before it is stored.
            sourceModel.position = Math.max(0, currentPlayer.getContentPosition());
            AnimeModel animeSaved = AnimeRepository.get(animeModel.title);
            if (animeSaved == null) animeSaved = animeModel;
            // Saving depends on a positive duration and on an index that lies inside the
            // repository copy's episode list.
            if (currentPlayer.getDuration() > 0 && iPosEpisode < animeSaved.episodes.size()) {
                animeSaved.episodes.get(iPosEpisode).watched = true;
                animeSaved.episodes.get(iPosEpisode).durationText = AppUtils.formatDuration(sourceModel.duration);

                // Update source
                animeSaved.episodes.get(iPosEpisode).sources.set(iPosSource, sourceModel);
                // Progress is position divided by duration; for example 600000 of 1440000 ms gives
                // about 0.42. An unknown duration skips this save.
                animeSaved.episodes.get(iPosEpisode).progress = (float) sourceModel.position / (float) sourceModel.duration;
                AnimeRepository.save(animeSaved);

            }
            // Keeps startAutoPlay and startPosition in step with the player, so
            // onSaveInstanceState and rebuilds use the pause point.
            updateStartPosition();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The immersive flags are reapplied because the system can clear them while paused. The local
     * player rewinds by TIME_REWIND and resumes, and the stored orientation is applied again.
     */
    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        try {
            // With no local player yet, only startAutoPlay is set, so the player built later
            // starts playing.
            if (currentPlayer == exoPlayer) {
                if (currentPlayer != null) {
                    // For example, resuming at 40000 ms seeks to 30000 ms, while 7000 ms is kept
                    // because it is not beyond 10000.
                    if (currentPlayer.getCurrentPosition() > TIME_REWIND) {
                        currentPlayer.seekTo(0, currentPlayer.getCurrentPosition() - TIME_REWIND);
                    }
                    currentPlayer.setPlayWhenReady(true);
                } else {
                    startAutoPlay = true;
                }
            }

            setRequestedOrientation(AppUtils.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores what onRestoreData, onCreate and initPage need after recreation: the anime title for
     * the repository lookup, the static storage paths, the ads flag, the episode index and the
     * playback start state.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save data
        outState.putString("AnimeName", animeModel.title);

        // Save Path
        outState.putString("COVER_PATH", AppUtils.coverPath);
        outState.putString("STORE_PATH", AppUtils.storePath);
        outState.putBoolean("DisableAds", AdManager.adsRemoved);
        outState.putInt("iPosEpisode", iPosEpisode);

        // Refreshed first, so the saved position is the live one and not an older value.
        updateStartPosition();
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        outState.putLong(KEY_POSITION, startPosition);
    }

    /**
     * C.TIME_UNSET makes the later seek in setCurrentPlayer go to the default start position.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Leaves the previous values in place when there is no player.
     */
    private void updateStartPosition() {
        if (currentPlayer != null) {
            startAutoPlay = currentPlayer.getPlayWhenReady();
            startPosition = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    // EVENT
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int rotate = AppUtils.getInstance().getOrientation(this);
        if (rotate == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || rotate == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            btnLock.setImageResource(R.drawable.ic_lock_off_24dp);
            // Set Auto
            AppUtils.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            int currentOrientation = this.getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Lock PORTRAIT
                AppUtils.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                // Lock LANDSCAPE
                AppUtils.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            btnLock.setImageResource(R.drawable.ic_lock_on_24dp);
        }

        // Applying the orientation can fail; the failure is only printed, so the button still
        // toggles.
        try {
            setRequestedOrientation(AppUtils.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The old hide request is removed first, so only one timer is pending.
        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * Offers 0, 5, 10, 15, 20 and 30 as choices. The chosen value is stored through AppUtils and
     * shown on the button, and the player is rebuilt with the same streamModel.
     */
    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        final int[] values = {0, 5, 10, 15, 20, 30};
        CharSequence[] items = new CharSequence[values.length];
        for (int i = 0; i < items.length; i++)
            items[i] = String.valueOf(values[i]);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Episode.this);
        builder.setTitle(AppUtils.getResString(R.string.change_buffer));
        builder.setItems(items, (dialog, iSelect) -> {
            int iBuffer = 15;
            // The index maps to the same number shown in the list, for example choice 4 gives 20;
            // the starting value of 15 applies only if the index matches no case.
            switch (iSelect) {
                case 0:
                    iBuffer = 0;
                    break;
                case 1:
                    iBuffer = 5;
                    break;
                case 2:
                    iBuffer = 10;
                    break;
                case 3:
                    iBuffer = 15;
                    break;
                case 4:
                    iBuffer = 20;
                    break;
                case 5:
                    iBuffer = 30;
                    break;
            }
            AppUtils.getInstance().setBufferSize(getApplicationContext(), iBuffer);
            btnBuffer.setText(String.valueOf(iBuffer));
            // releasePlayer clears currentPlayer, which initializePlayer needs before it will
            // build new players.
            releasePlayer();
            initializePlayer();
        });
        builder.show();
    }

    /**
     * Lists the first five entries of qualityOptions with a "p" suffix. The chosen entry is stored
     * as the selected and saved quality, and LoadDataTask runs again for the current episode URL,
     * so a stream is selected anew.
     */
    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        final int[] values = AppUtils.qualityOptions;
        // Assumes AppUtils.qualityOptions holds at least five entries.
        CharSequence[] items = {values[0] + "p", values[1] + "p", values[2] + "p", values[3] + "p", values[4] + "p"};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Episode.this);
        builder.setTitle(AppUtils.getResString(R.string.change_quality));
        builder.setItems(items, (dialog, iSelect) -> {
            AppUtils.selectedQuality = AppUtils.qualityOptions[iSelect];
            AppUtils.getInstance().setVideoQuality(getApplicationContext(), AppUtils.selectedQuality);
            String quality = AppUtils.selectedQuality + "p";
            btnQuality.setText(quality);
            releasePlayer();
            loadData().executeOnExecutor(AppUtils.taskExecutor, new String[]{animeModel.episodes.get(iPosEpisode).url});
        });
        builder.show();
    }

    /**
     * Back always closes the task. Other keys go first to the view of the active player and then
     * to the default handling.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishAndRemoveTask();
        }

        // See whether the player view wants to handle media or DPAD keys events.
        if (currentPlayer == exoPlayer) {
            return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else if (currentPlayer == mCastPlayer) {
            return castPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Both overloads show a long toast on the application context.
     */
    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    // PLAYER
    private void initializePlayer() {
        if (streamModel.useWebPlayer) {
            webPlayerView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castPlayerView.setVisibility(View.GONE);
            showWebPlayer();
        } else {
            webPlayerView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            castPlayerView.setVisibility(View.GONE);
            if (streamModel.hasQualities) {
                btnQuality.setAlpha(1.0f);
                btnQuality.setEnabled(true);
                btnQuality.setText(AppUtils.selectedQuality + "p");
            } else {
                btnQuality.setAlpha(0.3f);
                btnQuality.setEnabled(false);
                btnQuality.setText("---p");
            }
            if (currentPlayer == null) {
                if (sourceModel == null) sourceModel = animeModel.episodes.get(iPosEpisode).sources.get(iPosSource);
                // Without a URL, the referer is played instead.
                if (AppUtils.isEmpty(streamModel.url)) streamModel.url = streamModel.referer;
                MediaItem.Builder builder = new MediaItem.Builder().setUri(streamModel.url).setMimeType(streamModel.mimeType);
                // The subtitle is marked default, with the lowercased source name as its language.
                if (!AppUtils.isEmpty(streamModel.subtitleUrl))
                    builder.setSubtitles(Collections.singletonList(new MediaItem.Subtitle(Uri.parse(streamModel.subtitleUrl), streamModel.subtitleMime, AppUtils.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT)));
                mediaItem = builder.build();

                exoPlayer =
                    new SimpleExoPlayer.Builder(this).setMediaSourceFactory(getMediaSourceFactory(streamModel.mimeType)).build();

                exoPlayer.setMediaItem(mediaItem);

                exoPlayer.addListener(this);
                // The start flag is set here; setCurrentPlayer prepares the player and may later
                // overwrite it through setCurrentItem.
                exoPlayer.setPlayWhenReady(startAutoPlay);
                playerView.setPlayer(exoPlayer);
                // If the cast player cannot be built, the error is printed and playback stays on
                // the local player, because mCastPlayer stays null.
                try {
                    mCastPlayer = new CastPlayer(mCastContext, new AppUtils.AppMediaItemConverter());
                    mCastPlayer.addListener(this);
                    // Ending a cast session returns playback to the local player, and starting one
                    // moves it to the cast player; setCurrentPlayer carries the position across.
                    mCastPlayer.setSessionAvailabilityListener(
                            new SessionAvailabilityListener() {
                                @Override
                                public void onCastSessionUnavailable() {
                                    if (exoPlayer != null) {
                                        setCurrentPlayer(exoPlayer);
                                    }

                                }

                                @Override
                                public void onCastSessionAvailable() {
                                    setCurrentPlayer(mCastPlayer);
                                }
                            });
                    castPlayerView.setPlayer(mCastPlayer);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                boolean mIsCastSessionAvailable = mCastPlayer != null && mCastPlayer.isCastSessionAvailable();
                new StringBuilder().append("isCastSessionAvailable: ").append(mIsCastSessionAvailable);
                // A session that is already connected sends the episode straight to the receiver;
                // otherwise the local player is used.
                setCurrentPlayer(mIsCastSessionAvailable ? mCastPlayer : exoPlayer);
            }
        }
    }

    /**
     * The views are detached and the listeners removed before release, so released players send no
     * more callbacks. Both references are set to null, and currentPlayer is cleared so
     * initializePlayer builds again.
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
     * Hands playback from the outgoing player to the new one. Position, play flag and window are
     * taken from the old player unless it had ended; otherwise startPosition, startAutoPlay and
     * window 0 are used. For example, switching from the local player at 300000 ms passes 300000
     * to setCurrentItem for the cast player.
     */
    private void setCurrentPlayer(Player currentPlayer) {
        // The same player is ignored, so a repeated session callback does not stop playback.
        if (this.currentPlayer == currentPlayer) {
            return;
        }

        if (currentPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castPlayerView.hide();
        } else {
            playerView.setVisibility(View.GONE);
            castPlayerView.show();
        }

        // Player state management.
        long playbackPositionMs = startPosition;
        boolean playWhenReady = startAutoPlay;
        int windowIndex = 0;
        if (this.currentPlayer != null) {
            if (this.currentPlayer.getPlaybackState() != Player.STATE_ENDED) {
                playbackPositionMs = this.currentPlayer.getCurrentPosition();
                playWhenReady = this.currentPlayer.getPlayWhenReady();
                windowIndex = this.currentPlayer.getCurrentWindowIndex();
            }
            // The old player is stopped after its state has been read, so only one device plays.
            this.currentPlayer.stop();
        }

        this.currentPlayer = currentPlayer;

        // Only the local player is prepared here; the cast player gets its media in
        // setCurrentItem.
        if (currentPlayer == exoPlayer) {
            boolean haveStartPosition = windowIndex != C.INDEX_UNSET;
            exoPlayer.prepare();
            if (haveStartPosition) {
                exoPlayer.seekTo(windowIndex, playbackPositionMs);
            }
        }

        // Media queue management.
        if (windowIndex != C.INDEX_UNSET) {
            setCurrentItem(windowIndex, playbackPositionMs, playWhenReady);
        }
    }

    // LOAD DATA
    private LoadDataTask loadData() {
        loadDataAsync = new LoadDataTask(Episode.this);
        return loadDataAsync;
    }

    /**
     * Static, and holding the activity only through a WeakReference, so a running load does not
     * keep a finished activity alive. Its snapshot fields point to the same objects as the
     * activity's fields, so changes to them show in the activity straight away until one of them
     * is replaced.
     */
    private static class LoadDataTask extends AsyncTask<String, Void, AnimeModel.SourceModel> {

        private WeakReference<Episode> episodeRef;
        private AnimeModel.SourceModel sourceSnapshot;
        private AnimeModel animeSnapshot;
        private StreamModel streamSnapshot;
        int episodeIndex;
        int sourceIndex;
        /**
         * Stays true unless the source came from the shared cache; onPostExecute uploads a source
         * only when it is still true.
         */
        boolean shouldCacheSource = true;

        /**
         * The activity is read through the reference, so the task must be built while the activity
         * is alive, as loadData does on the UI thread.
         */
        private LoadDataTask(Episode episode) {
            episodeRef = new WeakReference<>(episode);
            animeSnapshot = episodeRef.get().animeModel;
            sourceSnapshot = episodeRef.get().sourceModel;
            streamSnapshot = episodeRef.get().streamModel;
            episodeIndex = episodeRef.get().iPosEpisode;
            sourceIndex = episodeRef.get().iPosSource;
        }

        /**
         * Order of checks: the shared cache when there are no links, then a local downloaded file,
         * which ends the work early, then a validity check of each link, then a fresh load from
         * AnimeUrls when no links remain, then stream selection and MIME type.
         */
        @Override
        protected AnimeModel.SourceModel doInBackground(String... strings) {

            // Load data from cache
            if (sourceSnapshot == null || sourceSnapshot.links.size() == 0) {
                try {
                    // Load data from cached
                    if (AppUtils.globalSourceEnabled) {
                        String animeName = AppUtils.urlEncode(animeSnapshot.title);
                        String episodeName = AppUtils.urlEncode(animeSnapshot.episodes.get(episodeIndex).title);
                        String sourceName = AppUtils.urlEncode(animeSnapshot.episodes.get(episodeIndex).url);
                        // The shared cache key is built from the format with the site name and the
                        // URL-encoded anime title, episode title and episode URL, and fetched with
                        // a 20000 ms timeout.
                        String keyStore = String.format(AppUtils.globalSourceUrlFormat, "AnimeRussian", animeName, episodeName, sourceName);
                        String json = AppUtils.fetchText(keyStore, 20000);
                        if (json != null && !json.isEmpty()) {
                            AnimeModel.SourceModel fromCache = AnimeRepository.parseSource(json);
                            // Only a cached source with at least one link replaces the snapshot.
                            if (fromCache != null && fromCache.links.size() > 0) {
                                shouldCacheSource = false;
                                sourceSnapshot = fromCache;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Check Store
            String fileStore = animeSnapshot.title + "/" + animeSnapshot.episodes.get(episodeIndex).title + ".mp4";
            streamSnapshot.url = AppUtils.findLocalFile(fileStore, AppUtils.storePath);

            if (!AppUtils.isEmpty(streamSnapshot.url)) return sourceSnapshot;

            // Check link source
            if (sourceSnapshot != null && sourceSnapshot.links.size() > 0) {
                boolean needRefresh = false;
                String lUrl;
                String lBackup;
                // Check link
                for (String each : sourceSnapshot.links) {
                    // A link of the form "backup->url" is split on the arrow, so "a->b" checks URL
                    // b with backup a; a plain link has an empty backup.
                    if (each.contains("->")) {
                        String[] list = each.split("->");
                        lUrl = list[1];
                        lBackup = list[0];
                    } else {
                        lUrl = each;
                        lBackup = "";
                    }
                    if (!AppUtils.isStreamLinkValid(lUrl, lBackup)) {
                        needRefresh = true;
                        break;
                    }
                }
                // Reset
                if (needRefresh) sourceSnapshot.links.clear();
            }

            // Check source
            if (sourceSnapshot == null || sourceSnapshot.links.size() == 0) {
                shouldCacheSource = true;
                // Passes the stored source entry when the index exists, otherwise null, together
                // with the titles and URLs.
                if (animeSnapshot.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    sourceSnapshot =
                        AnimeUrls.getInstance()
                            .loadSource(animeSnapshot.episodes.get(episodeIndex).sources.get(sourceIndex), animeSnapshot.title, animeSnapshot.episodes.get(episodeIndex).title, animeSnapshot.episodes.get(episodeIndex).url, animeSnapshot.url);
                } else sourceSnapshot = AnimeUrls.getInstance().loadSource(null, animeSnapshot.title, animeSnapshot.episodes.get(episodeIndex).title, animeSnapshot.episodes.get(episodeIndex).url, animeSnapshot.url);
            }

            // Load stream
            if (AppUtils.isEmpty(streamSnapshot.url) && sourceSnapshot != null) streamSnapshot = AppUtils.getInstance().selectStream(sourceSnapshot.links);

            // Set mime type
            streamSnapshot.mimeType = AppUtils.getMimeType(streamSnapshot.url);

            return sourceSnapshot;
        }

        /**
         * Runs on the UI thread before doInBackground. Because the snapshot is the activity's own
         * streamModel, the URL, referer and flags are cleared there too, so stale values cannot
         * look like a local file.
         */
        @Override
        protected void onPreExecute() {
            streamSnapshot.url = "";
            streamSnapshot.referer = "";
            streamSnapshot.useWebPlayer = false;
            streamSnapshot.hasQualities = false;
        }

        /**
         * Runs on the UI thread. It merges the result into the snapshot and writes the source into
         * the repository copy at sourceIndex, appending when the list is too short. It may upload
         * the source to the shared cache, then hands everything back to a live activity and calls
         * initializePlayer.
         */
        @Override
        protected void onPostExecute(AnimeModel.SourceModel source) {
            if (sourceSnapshot == null) sourceSnapshot = source;
            else {
                sourceSnapshot.links = source.links;
                sourceSnapshot.position = source.position;
                sourceSnapshot.info = source.info;
                sourceSnapshot.duration = source.duration;
            }

            AnimeModel animeSaved = AnimeRepository.get(animeSnapshot.title);
            if (animeSaved == null) animeSaved = animeSnapshot;

            // Update animeSave
            if (episodeIndex < animeSaved.episodes.size()) {
                if (animeSaved.episodes.get(episodeIndex).sources.size() > sourceIndex)
                    animeSaved.episodes.get(episodeIndex).sources.set(sourceIndex, sourceSnapshot);
                else
                    animeSaved.episodes.get(episodeIndex).sources.add(sourceSnapshot);

                AnimeRepository.save(animeSaved);
                animeSnapshot = animeSaved;

                // Store source if it was not loaded from cache
                if (shouldCacheSource && AppUtils.globalSourceEnabled && !source.links.isEmpty()) {
                    String title = animeSnapshot.episodes.get(episodeIndex).title.replace(animeSnapshot.title, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
                    String json = AnimeRepository.toJson(sourceSnapshot);
                    AppUtils.uploadGlobalSource("AnimeRussian", animeSnapshot.title, title, json);
                }
            }

            // Return
            if (episodeRef.get() != null) {
                episodeRef.get().animeModel = animeSnapshot;
                episodeRef.get().sourceModel = sourceSnapshot;
                episodeRef.get().streamModel = streamSnapshot;
                episodeRef.get().iPosEpisode = episodeIndex;
                episodeRef.get().iPosSource = sourceIndex;
                episodeRef.get().initializePlayer();
            }
        }
    }

    /**
     * The cast branch runs only while the cast player has nothing loaded. A background thread
     * picks the URL: a direct URL is used as it is, otherwise URL and referer are put into the
     * proxy format, URL-encoded, or raw if encoding fails. The UI thread then builds the metadata
     * and queue item, loads them at the carried position and opens the cast dialog.
     */
    private void setCurrentItem(int oldWindowIndex, long playbackPositionMs, boolean playWhenReady) {
        if (currentPlayer == mCastPlayer && mCastPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> {

                // Build cast URL
                String bestUrl = streamModel.url;
                if (!AppUtils.getInstance().isDirectUrl(streamModel.url, null)) {
                    try {
                        bestUrl = String.format(AppUtils.proxyUrlFormat, URLEncoder.encode(streamModel.url, "utf-8"), URLEncoder.encode(streamModel.referer, "utf-8"));
                    } catch (Exception e) {
                        bestUrl = String.format(AppUtils.proxyUrlFormat, streamModel.url, streamModel.referer);
                    }
                }
                String bestSystemUrl = bestUrl;
                runOnUiThread(() -> {

                    try {
                        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                        movieMetadata.putString(MediaMetadata.KEY_TITLE, animeModel.title);
                        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, animeModel.episodes.get(iPosEpisode).title);
                        movieMetadata.addImage(new WebImage(Uri.parse(animeModel.coverUrl)));
                        MediaInfo.Builder mediaInfo = new MediaInfo.Builder(bestSystemUrl);
                        mediaInfo.setContentUrl(bestSystemUrl);
                        mediaInfo.setContentType(streamModel.mimeType);
                        mediaInfo.setMetadata(movieMetadata);
                        // HLS episodes are on-demand video too, so every stream goes to the receiver as buffered.
                        mediaInfo.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
                        // Input
                        MediaQueueItem mediaItemQueue = new MediaQueueItem.Builder(mediaInfo.build()).build();
                        // The MediaQueueItem is carried as the MediaItem's tag for the converter
                        // given to the cast player.
                        MediaItem.Builder builder = new MediaItem.Builder().setUri(bestSystemUrl).setTag(mediaItemQueue);
                        if (!AppUtils.isEmpty(streamModel.subtitleUrl))
                            builder.setSubtitles(Collections.singletonList(new MediaItem.Subtitle(Uri.parse(streamModel.subtitleUrl), streamModel.subtitleMime, AppUtils.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT)));
                        MediaItem mediaI = builder.build();
                        mCastPlayer.setMediaItem(mediaI, playbackPositionMs);
                        progressBar.setVisibility(View.INVISIBLE);
                        btnCast.showDialog();
                    } catch (Throwable e) {

                        // Show Dialog
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Episode.this);
                        builder.setTitle("Error");
                        builder.setMessage(e.getMessage());
                        builder.setNegativeButton("Close", (dialog, which) -> {
                            mCastContext.getSessionManager().endCurrentSession(true);
                            if (mCastPlayer != null) mCastPlayer.stop();
                            if (exoPlayer != null) setCurrentPlayer(exoPlayer);
                        });
                        builder.show();
                    }
                });
            }).start();
        } else {
            // With media already loaded, or on the local player, only the position and play flag
            // are applied.
            currentPlayer.seekTo(oldWindowIndex, playbackPositionMs);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Lists the episodes from the repository copy, which falls back to the in-memory anime, with
     * the current one marked and scrolled into view. Tapping one releases the player, resets the
     * start state, loads that index and closes the dialog.
     */
    private void listEpisode() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Episode.this);
        View dialogView = getLayoutInflater().inflate(R.layout.list_episode_ru, null);
        dialogBuilder.setView(dialogView);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_list);
        txtTitle.setText(animeModel.title);

        // Load localEpisode
        AnimeModel localAnime = AnimeRepository.get(animeModel.title);
        if (localAnime == null) localAnime = animeModel;
        DetailAdapter detailAdapter = new DetailAdapter(Episode.this, localAnime, iPosEpisode);
        detailAdapter.isLoading = false;
        recyclerView.setAdapter(detailAdapter);

        // set up the RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(Episode.this));
        recyclerView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(Episode.this, 0));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        recyclerView.smoothScrollToPosition(iPosEpisode);

        // Show dialog
        final AlertDialog dialog = dialogBuilder.create();
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(Episode.this, (view, pos) -> {
            try {
                // STOP
                releasePlayer();
                clearStartPosition();

                // Click onItem
                iPosEpisode = pos;
                loadEpisode();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Moves to index iPosEpisode - 1 and does nothing at index 0, where loadEpisode also disables
     * this button.
     */
    private void nextEpisode() {
        if (iPosEpisode > 0) {
            // STOP
            releasePlayer();
            clearStartPosition();
            iPosEpisode--;
            loadEpisode();
        }
    }

    /**
     * Moves to index iPosEpisode + 1; loadEpisode disables this button at the last index.
     */
    private void prevEpisode() {
        if (iPosEpisode < animeModel.episodes.size()) {
            // STOP
            releasePlayer();
            clearStartPosition();
            iPosEpisode++;
            loadEpisode();
        }
    }

    /**
     * Called for every episode change. It shows an ad, restores the anime by its intent title if
     * needed, updates the buttons and labels, records history, marks the episode watched and picks
     * its stored source. It may clean up old downloads, remembers the episode in preferences, then
     * starts LoadDataTask and shows the toolbar with a timed hide.
     */
    private void loadEpisode() {
        AdManager.showAd(Episode.this, false);

        // ANIME MODEL
        if (animeModel == null) animeModel = AnimeRepository.get(getIntent().getStringExtra("AnimeName"));

        // BUTTON
        btnExoPrev2.setEnabled(true);
        btnExoPrev2.setAlpha(1f);
        btnExoNext2.setEnabled(true);
        btnExoNext2.setAlpha(1f);

        // DISABLE BUTTON
        if (iPosEpisode == 0) {
            btnExoNext2.setEnabled(false);
            btnExoNext2.setAlpha(0.3f);
        }
        if (iPosEpisode >= animeModel.episodes.size() - 1) {
            btnExoPrev2.setEnabled(false);
            btnExoPrev2.setAlpha(0.3f);
        }

        // PROGRESS
        progressBar.setVisibility(View.VISIBLE);

        // EPISODE NAME
        String episodeName = animeModel.episodes.get(iPosEpisode).title.replace(animeModel.title, "").trim();
        if (episodeName.length() <= 5) {
            episodeName = AppUtils.getResString(R.string.episode_short) + " " + episodeName;
        }
        txtEpisodeName.setText(episodeName);

        AppUtils.getInstance().updateHistory(Episode.this);

        // MAKE READ
        AnimeModel anime = AnimeRepository.get(animeModel.title);
        if (anime == null) anime = animeModel;
        // Proc source
        if (anime.episodes.get(iPosEpisode).sources.size() > iPosSource)
            sourceModel = anime.episodes.get(iPosEpisode).sources.get(iPosSource);
        else
            sourceModel = null;

        anime.episodes.get(iPosEpisode).watched = true;
        AnimeRepository.save(anime);

        // AUTO DELETE FILE
        if (AppUtils.getInstance().isAutoDeleteEnabled(Episode.this)) {
            // File deletion and the size count run on a plain background thread; animeModel is
            // updated on the UI thread when done.
            String keepTitle = animeModel.episodes.get(iPosEpisode).title;
            new Thread(() -> {
                try {
                    for (AnimeModel.EpisodeModel episode : animeModel.episodes) {
                        if (episode.watched && !episode.title.equalsIgnoreCase(animeModel.episodes.get(iPosEpisode).title)) {
                            String dynamicPath = AppUtils.storePath + "/" + animeModel.title + "/" + episode.title;
                            // Removes every character outside the allowed set from the path, and
                            // the next check skips any path that has a "." or ".." segment.
                            dynamicPath = dynamicPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            if (("/" + dynamicPath + "/").matches(".*/\\.\\.?/.*")) continue;
                            File dir = new File(dynamicPath);
                            // Delete
                            try {
                                FileUtils.deleteDirectory(dir);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Get Folder Size
                    String size = "";
                    try {
                        String filePath = AppUtils.storePath + "/" + animeModel.title;
                        filePath = filePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File dir = new File(filePath);
                        // The anime folder's size, or 0 when it is missing, is formatted for
                        // display; for example 1048576 bytes gives "1 MB".
                        size = FileUtils.byteCountToDisplaySize(dir.exists() ? FileUtils.sizeOfDirectory(dir) : 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Remove Source Data
                    AnimeModel refreshed = AppUtils.getInstance().refreshAnime(animeModel);
                    String folderSize = size;
                    runOnUiThread(() -> {
                        try {
                            animeModel = refreshed;
                            for (AnimeModel.EpisodeModel model : animeModel.episodes) {
                                if (!model.watched || model.title.equalsIgnoreCase(keepTitle)) continue;
                                model.downloadState = 0;
                                model.downloadedBytes = 0;
                                model.sources.clear();
                            }
                            // Save Size
                            animeModel.storageSize = folderSize;
                            AnimeRepository.save(animeModel);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }).start();
        }

        // Remembers the last opened episode title under the anime title.
        SharedPreferences prefs = getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(animeModel.title, animeModel.episodes.get(iPosEpisode).title);
        editor.apply();

        // CHANGE BUTTON NAME
        btnEpisode.setText((animeModel.episodes.size() - iPosEpisode) + "/" + animeModel.episodes.size());
        progressBar.setVisibility(View.VISIBLE);

        // CALL LOAD DATA
        loadData().executeOnExecutor(AppUtils.taskExecutor, animeModel.episodes.get(iPosEpisode).url);

        // Show Toolbar
        showToolbar();
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * Leaves FULLSCREEN out of the flags so the status bar shows. The toolbar slides down to just
     * under the status bar, and the side buttons slide back to their place.
     */
    private void showToolbar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (!isShowToolbar) {
            ObjectAnimator.ofFloat(layoutToolbar, "translationY", AppUtils.getStatusBarHeight(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(btnCast, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnLock, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnBuffer, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnQuality, "translationX", 0).setDuration(500).start();
            isShowToolbar = true;
        }
    }

    /**
     * Keeps the toolbar in step with the player controller: shown with the controls, hidden with
     * them.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            showToolbar();
        } else {
            hideToolbar();
        }
    }

    /**
     * During casting, a dialog offers to end the session and return to the local player. Locally,
     * the next stream is tried unless the referer matches a no-retry host or the list is
     * exhausted; for example, with three streams, index 0 moves to 1, then 2, then stops. After
     * that, the web player is used once if a URL is known.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        if (currentPlayer == mCastPlayer) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Episode.this);
            builder.setTitle("Error");
            builder.setMessage(error.getMessage());
            builder.setNegativeButton("Close", (dialog, i) -> {
                mCastContext.getSessionManager().endCurrentSession(true);
                if (mCastPlayer != null) mCastPlayer.stop();
                if (exoPlayer != null) setCurrentPlayer(exoPlayer);
            });
            builder.show();
        } else {
            // Try other server
            if (!AppUtils.containsAny(streamModel.referer, AppUtils.noRetryHosts, ";") && streamModel.index + 1 < streamModel.streams.size()) {
                // Reload Data from server
                releasePlayer();
                clearStartPosition();
                new Thread(() -> {
                    // The next stream is selected off the UI thread, and the player is built back
                    // on it.
                    streamModel = AppUtils.getInstance().selectStreamAt(sourceModel.links, streamModel.index + 1);
                    runOnUiThread(this::initializePlayer);
                }).start();

            } else {
                // Show error
                progressBar.setVisibility(View.INVISIBLE);
                // showWebPlayer sets interceptCount to 2, so this web fallback happens at most
                // once per stream model.
                if (!AppUtils.isEmpty(streamModel.url) && streamModel.interceptCount < 2) {
                    streamModel.useWebPlayer = true;
                    initializePlayer();
                }
                // Show Toolbar
                updateStartPosition();
                showToolbar();
            }
        }
    }

    /**
     * Drives the progress bar and, on the first READY state, seeks once to the saved position
     * minus TIME_REWIND. For example, 60000 ms seeks to 50000 ms and 5000 ms seeks to 5000 ms. The
     * position is then reset so later READY states do not seek again.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        try {
            if (playbackState == Player.STATE_ENDED) {
                progressBar.setVisibility(View.INVISIBLE);
                showToolbar();
            }
            if (playbackState == Player.STATE_BUFFERING) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (playbackState == Player.STATE_READY) {
                progressBar.setVisibility(View.INVISIBLE);
                if (sourceModel.position > 0) {
                    if (sourceModel.position > TIME_REWIND)
                        currentPlayer.seekTo(0, sourceModel.position - TIME_REWIND);
                    else currentPlayer.seekTo(0, sourceModel.position);
                    sourceModel.position = 0; // Reset
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a page for the stream. A URL with a direct media extension or rtmp gets a video.js
     * player; anything else is embedded in an iframe. The page is loaded with the referer as its
     * base URL, and a client is installed that hands the first media request back to the native
     * player.
     */
    private void showWebPlayer() {
        // Create View
        StringBuilder html = new StringBuilder();
        html.append("<html><head>\n");
        html.append("<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n");
        html.append("<style>\n");
        html.append(" body {\n");
        html.append("    background-color:transparent;\n");
        html.append("    top: 0;\n");
        html.append("    left: 0;\n");
        html.append("    margin: 0;\n");
        html.append("    padding: 0;\n");
        html.append("    width: 100vw;\n");
        html.append("    height: 100vh;\n");
        html.append(" }\n");
        // In portrait the iframe is placed 125 px down and takes 60% of the height.
        html.append(" @media screen and (orientation:portrait) {\n");
        html.append("    iframe {\n");
        html.append("        top: 0;\n");
        html.append("        left: 0;\n");
        html.append("        position: absolute;\n");
        html.append("        margin-top: 125px;\n");
        html.append("        height: 60%;\n");
        html.append("    }\n");
        html.append(" }\n");
        html.append("</style>\n");
        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            html.append("<style>\n");
            html.append(" video::-webkit-media-controls-fullscreen-button { display: none; }\n");
            html.append(".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n");
            html.append("</style>\n");
            html.append("<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n");
            html.append("<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n");
            html.append("<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n");
        }
        html.append("</head>\n");
        html.append("<body>\n");
        // The stream URL is escaped before it goes into an HTML attribute
        String safeUrl = TextUtils.htmlEncode(String.valueOf(streamModel.url));
        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            html.append("<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n");
            html.append("    <source src=\"").append(safeUrl).append("\" type=\"").append(streamModel.mimeType).append("\">\n");
            html.append("</video>\n");
            html.append("<script>\n");
            html.append("var player = videojs('webPlayer');\n");
            html.append("player.play();\n");
            html.append("</script>\n");
        } else {
            html.append("<iframe src=\"").append(safeUrl).append("\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">");
            html.append("</iframe>");
        }
        // Load content
        html.append("</body></html>");
        // The referer as base URL gives the page that origin for its own requests.
        webPlayerView.loadDataWithBaseURL(streamModel.referer, html.toString(), "text/html", "UTF-8", "");
        webPlayerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        streamModel.interceptCount = 2; // Check url trigger
        // These callbacks run off the UI thread, so view and player work is posted with
        // runOnUiThread.
        webPlayerView.setWebViewClient(new MyWebViewClient() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Analytics URLs are ignored; any other request that contains a media extension
                // counts as a stream candidate.
                if (!url.contains("google-analytics.com") && AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount++;
                    // Only the first matching request is acted on; the counter starts at 2
                    // just above, so that request brings it to 3.
                    if (streamModel.interceptCount == 3) {
                        AppUtils.logStreamUrl(url);
                        // Update RawUrl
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
            public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
                if (!url.contains("google-analytics.com") && AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount++;
                    if (streamModel.interceptCount == 3) {
                        AppUtils.logStreamUrl(url);
                        // Update RawUrl
                        runOnUiThread(() -> {
                            webPlayerView.setVisibility(View.GONE);
                            webPlayerView.loadUrl("about:blank");
                            streamModel.url = url;
                            streamModel.useWebPlayer = false;
                            releasePlayer();
                            initializePlayer();
                        });
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            // Block all navigation
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                return true;
            }

            // Returning true stops the WebView from loading any navigation from the page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
    }

    /**
     * Restores the static paths, the ads flag and the episode index, and looks up the anime by its
     * saved title. The ads flag can only be set to true here, never cleared.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (animeModel == null)
                animeModel = AnimeRepository.get(savedInstanceState.getString("AnimeName"));

            AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            AppUtils.storePath = savedInstanceState.getString("STORE_PATH");
            if (savedInstanceState.getBoolean("DisableAds", false))
                AdManager.adsRemoved = true;
            iPosEpisode = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    /**
     * Each remaining Player.Listener callback from here to the end passes its arguments, with this
     * activity, straight to PlayerEventForwarder.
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
    public void onAvailableCommandsChanged(Player.Commands commands) {
        PlayerEventForwarder.onAvailableCommandsChanged(this, commands);
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        PlayerEventForwarder.onCues(this, cueGroup);
    }

    /**
     * The raw List overload is forwarded separately from the CueGroup one.
     */
    @Override
    public void onCues(List cues) {
        PlayerEventForwarder.onCues(this, cues);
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
    public void onEvents(Player player, Player.Events events) {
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

    @Override
    public void onLoadingChanged(boolean isLoading) {
        PlayerEventForwarder.onLoadingChanged(this, isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        PlayerEventForwarder.onMaxSeekToPreviousPositionChanged(this, maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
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
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        PlayerEventForwarder.onPlaybackParametersChanged(this, playbackParameters);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        PlayerEventForwarder.onPlaybackSuppressionReasonChanged(this, playbackSuppressionReason);
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        PlayerEventForwarder.onPlayerErrorChanged(this, error);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        PlayerEventForwarder.onPlayerStateChanged(this, playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
        PlayerEventForwarder.onPlaylistMetadataChanged(this, mediaMetadata);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        PlayerEventForwarder.onPositionDiscontinuity(this, reason);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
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
    public void onTimelineChanged(Timeline timeline, int reason) {
        PlayerEventForwarder.onTimelineChanged(this, timeline, reason);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        PlayerEventForwarder.onTrackSelectionParametersChanged(this, parameters);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        PlayerEventForwarder.onTracksChanged(this, tracks);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        PlayerEventForwarder.onVideoSizeChanged(this, videoSize);
    }

    @Override
    public void onVolumeChanged(float volume) {
        PlayerEventForwarder.onVolumeChanged(this, volume);
    }
}
