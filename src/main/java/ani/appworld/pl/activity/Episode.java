/*
 * Plays one episode of the current anime full screen. A background EpisodeLoader resolves a stream
 * for the selected episode, and the stream is then played by a local ExoPlayer, by a CastPlayer
 * when a Cast session is available, or by a WebView page. loadEpisode updates the title, the
 * navigation buttons and the saved history, then starts the loader. The loader's onPostExecute
 * copies the resolved source and stream back into this activity and calls initializePlayer, which
 * builds both players and chooses the active one through setCurrentPlayer. startPosition and
 * startAutoPlay carry the playback state across player releases, player switches and recreation.
 * Every episode switch runs releasePlayer, then clearStartPosition, then loadEpisode.
 */
package ani.appworld.pl.activity;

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
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import ani.appworld.module.AnimeModel.SourceModel;
import ani.appworld.pl.adapter.DetailAdapter;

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
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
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
import ani.appworld.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.FavoriteTracker;
import app.support.FullscreenChromeClient;
import app.support.PlayerEventForwarder;
import app.support.StreamModel;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

import org.apache.commons.io.FileUtils;

/**
 * The activity is both the controller-visibility listener and the Player.Listener, so one set of
 * callbacks serves the local player and the cast player. The addListener calls in initializePlayer
 * must stay paired with the removeListener calls in releasePlayer.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {

    // Cast - Variable
    private static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";
    /**
     * Media item for the local player, built in initializePlayer and cleared together with
     * exoPlayer in releasePlayer.
     */
    private MediaItem mediaItem;
    /**
     * Shared Cast context. It stays null if CastContext.getSharedInstance throws in initPage, and
     * the cast button is then left dimmed and disabled.
     */
    private CastContext mCastContext;
    /**
     * Kept in a field so that onDestroy can unregister the same listener instance that initPage
     * registered.
     */
    private CastStateListener castStateListener;
    private SimpleExoPlayer exoPlayer;
    private CastPlayer mCastPlayer;
    /**
     * Either exoPlayer or mCastPlayer, whichever is active. It is null between releasePlayer and
     * the next initializePlayer, and initializePlayer uses that null to decide that new players
     * must be built.
     */
    private Player currentPlayer;

    // Saved instance state keys

    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";

    private StyledPlayerView playerView;
    /**
     * Control view for the cast session. setCurrentPlayer shows it in place of playerView while
     * the CastPlayer is active.
     */
    private StyledPlayerControlView castPlayerView;
    private MediaRouteButton btnCast;
    /**
     * The buffer and quality buttons are set to GONE in initPage. Later code changes only their
     * text, alpha and enabled state.
     */
    private Button btnBuffer;
    private Button btnQuality;
    private Button btnEpisode;
    private ImageButton btnLock;

    /**
     * Toolbar that showToolbar and hideToolbar slide vertically through translationY.
     */
    private LinearLayout layoutToolbar;

    // Variable for player
    private AnimeModel animeModel = AppUtils.currentAnime;
    /**
     * Entry at iPosSource in the current episode's sources. Its position is the resume point,
     * applied once in onPlaybackStateChanged, and onPause writes the duration and position back
     * into it.
     */
    private SourceModel sourceModel;
    /**
     * Concrete stream chosen from the source: URL, referer, MIME type, subtitle and the web-player
     * and quality flags. EpisodeLoader resets its fields in onPreExecute and may replace the
     * object in doInBackground.
     */
    private StreamModel streamModel = new StreamModel();
    /**
     * Passed to setPlayWhenReady when the local player is built, and used as the default play
     * state in setCurrentPlayer.
     */
    private boolean startAutoPlay = false;
    /**
     * Start position in ms for a newly selected player. clearStartPosition sets it to
     * C.TIME_UNSET, which means the player's default start position.
     */
    private long startPosition = 0;
    /**
     * Time in ms before toolbarTask hides the toolbar, so it hides 10 s after loadEpisode or
     * lockScreen.
     */
    private int DELAY_TOOLBAR = 10000;
    /**
     * Created during construction, which runs on the main thread, so toolbarTask runs there too.
     * onDestroy removes all of its pending callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * One shared Runnable instance, so that lockScreen can cancel a pending hide with
     * removeCallbacks before posting a new one.
     */
    private final Runnable toolbarTask = this::hideToolbar;
    /**
     * Guards both toolbar animations so that repeated show or hide calls do not restart the slide.
     */
    private boolean isShowToolbar = false;
    /**
     * Index into animeModel.episodes. nextEpisode moves it toward 0 and prevEpisode moves it
     * toward the last index, and it is saved under the key iPosEpisode.
     */
    private int iPosEpisode = 0;
    /**
     * Index of the active source within the current episode's sources list.
     */
    private int iPosSource = 0;
    private ImageButton btnExoNext2;
    private ImageButton btnExoPrev2;

    /**
     * Rewind step in ms used by onResume.
     */
    private static final int TIME_REWIND = 10000;
    private ProgressBar progressBar;
    private TextView txtEpisodeName;
    private ImageButton btnBack;

    /**
     * The most recent loader, kept so onDestroy can cancel it and its onPostExecute does not
     * rebuild players for a destroyed activity.
     */
    private EpisodeLoader loadDataAsync;

    private MyWebView webPlayerView;

    /**
     * Sets up the theme, window, swipe-back gesture and views, recovers state lost with the
     * process, then loads the episode. The steps before setContentView must run in this order.
     */
    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        // The VR theme is applied before super.onCreate so that it is in effect when the window is
        // created.
        Intent intent = getIntent();
        if (intent.getStringExtra(SPHERICAL_STEREO_MODE_EXTRA) != null) {
            setTheme(R.style.PlayerTheme_VR);
        }

        super.onCreate(bundle);
        AppUtils.applyTheme(this, AppUtils.getInstance().getThemeSetting(this));
        // requestWindowFeature has to run before setContentView further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Source
        if (AppUtils.animeSource == null)  {
            // When the process was recreated, the static source name is null. It is reloaded from
            // the RootInfo preferences, lowercased, and given to initSource before the static
            // field is set.
            SharedPreferences appInfoPref = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String _animeSource = appInfoPref.getString("ANIME-SOURCE","").toLowerCase();
            AppUtils.initSource(getApplicationContext(), _animeSource);
            AppUtils.animeSource = _animeSource;
        }

        // Pref
        AppUtils.userPrefsName = "AnimePolishInfo";
        AppUtils.prefsName = "AnimePolish_preferences";

        // Clear pending background tasks
        AppUtils.threadPool.getQueue().clear();
        // Queued background jobs in the shared pool were cleared just above. The layout has to be
        // set before initPage looks up its views.
        setContentView(R.layout.activity_episode);

        // The builder values are passed to SwipeBackHelper.attach, which attaches the gesture to
        // this activity.
        SwipeBackConfig.SwipeBackConfigBuilder config =
                new SwipeBackConfig.SwipeBackConfigBuilder()
                        .position(SwipeDirection.LEFT)
                        .sensitivity(1.0f)
                        .scrimColor(Color.BLACK)
                        .scrimStartAlpha(0.8f)
                        .scrimEndAlpha(0.0f)
                        .velocityThreshold(2400f)
                        .distanceThreshold(0.25f)
                        .edge(true)
                        .edgeSize(0.1f);
        SwipeBackHelper.attach(this, config.build());

        // Init GUI
        initPage(bundle);

        // animeModel starts from the static AppUtils.currentAnime. After process death that is
        // null, so the title saved in the bundle is looked up instead. loadEpisode falls back to
        // the intent extra if it is still null.
        if (animeModel == null) {
            onRestoreData(bundle);
        }

        // The bundle value wins over the intent extra, so recreation keeps the episode chosen
        // inside the activity rather than the one it was launched with.
        iPosEpisode = bundle != null ? bundle.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }


    /**
     * The loader is cancelled first so its onPostExecute cannot rebuild players, and handler
     * callbacks are removed so hideToolbar does not run afterwards. Then the players are released,
     * the cast listener whose lambda uses btnCast is removed, and the WebView is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        releasePlayer();
        if (mCastContext != null && castStateListener != null) {
            mCastContext.removeCastStateListener(castStateListener);
        }
        AppUtils.getInstance().destroyWebView(webPlayerView);
    }

    /**
     * A reused activity receives a new episode. The old players are released before the switch,
     * and the start position is cleared so the new episode does not inherit the old position. The
     * episode index is read only from the new intent here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        releasePlayer();
        clearStartPosition();
        setIntent(intent);
        animeModel = AppUtils.currentAnime;
        iPosEpisode = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * Pauses local playback, then records duration, position, progress and the watched flag in the
     * stored anime so the episode list can show them.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop playing video
        Player player = currentPlayer;
        // Only the local player is paused, so a Cast session keeps playing on the receiver. With
        // no player built yet, startAutoPlay is set to false so a player built later starts
        // paused.
        if (player == exoPlayer) {
            if (player != null) {
                player.setPlayWhenReady(false);
            } else {
                startAutoPlay = false;
            }
        }

        // Any exception, for example from a null sourceModel or currentPlayer, is caught and
        // printed, so pausing cannot crash the activity.
        try {
            // Update position
            sourceModel.duration = currentPlayer.getDuration();
            // Clamped at 0 so the stored resume point is not negative.
            sourceModel.position = Math.max(0, currentPlayer.getContentPosition());

            // Save history
            AnimeModel _anime = AnimeRepository.find(animeModel.title);
            // The stored copy from the repository is preferred. The in-memory model is used when
            // the title has not been stored yet.
            if (_anime == null) {
                _anime = animeModel;
            }

            // Bounds guard, because the stored copy may have fewer episodes than the index.
            if (iPosEpisode < _anime.episodes.size()) {
                // Update episode info
                _anime.episodes.get(iPosEpisode).watched = true;
                _anime.episodes.get(iPosEpisode).durationText = AppUtils.formatDuration(sourceModel.duration);
                _anime.episodes.get(iPosEpisode).sources.set(iPosSource, sourceModel);
                // Progress as a fraction. For example, position 600000 of duration 1200000 stores
                // 0.5.
                _anime.episodes.get(iPosEpisode).progress = (float) sourceModel.position / sourceModel.duration;

                // Save to history
                AnimeRepository.save(_anime);
            }
            // Also refreshes startPosition and startAutoPlay, so recreation or a rebuilt player
            // resumes at the same point.
            updateStartPosition();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the window's UI mode, resumes local playback slightly rewound, and reapplies the
     * saved orientation preference.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Fullscreen
        getWindow().getDecorView().setSystemUiVisibility(5894);

        // Play video
        try {
            Player player = currentPlayer;
            if (player == exoPlayer) {
                if (player != null) {
                    // Rewinds by TIME_REWIND before resuming. Paused at 65000 ms it resumes at
                    // 55000 ms; at 8000 ms, which is not above 10000, it resumes in place.
                    if (player.getCurrentPosition() > TIME_REWIND) {
                        player.seekTo(0, player.getCurrentPosition() - TIME_REWIND);
                    }
                    player.setPlayWhenReady(true);
                } else {
                    // No player exists yet, so startAutoPlay makes the next player built start
                    // playing.
                    startAutoPlay = true;
                }
            }

            // Rotate screen
            setRequestedOrientation(AppUtils.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the static values in AppUtils and AdManager that onSaveInstanceState wrote, since
     * they are lost when the process dies. animeModel is filled only if it is still null.
     */
    public void onRestoreData(@Nullable Bundle bundle) {
        if (bundle != null) {
            if (animeModel == null) {
                animeModel = AnimeRepository.find(bundle.getString("AnimeName"));
            }
            AppUtils.coverPath = bundle.getString("COVER_PATH");
            AppUtils.storePath = bundle.getString("STORE_PATH");
            if (bundle.getBoolean("DisableAds", false)) {
                AdManager.adsRemoved = true;
            }
            iPosEpisode = bundle.getInt("iPosEpisode", 0);
        }
    }

    /**
     * Writes the keys that onRestoreData and onCreate read back. updateStartPosition must run
     * before the two playback keys are written so they hold the live position. This assumes
     * animeModel is set.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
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
     * Looks up views, wires the cast button and the click handlers, restores the playback state
     * from the bundle, and configures the WebView with a blank placeholder page.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initPage(Bundle bundle) {
        // Init GUI
        layoutToolbar = findViewById(R.id.layout_toolbar);
        btnCast = findViewById(R.id.btn_cast);
        btnLock = findViewById(R.id.btn_lock);
        btnBuffer = findViewById(R.id.btn_buffer);
        btnQuality = findViewById(R.id.btn_quality);
        txtEpisodeName = findViewById(R.id.txt_episode_name);
        btnBack = findViewById(R.id.btn_back);
        progressBar = findViewById(R.id.progressBar);
        btnEpisode = findViewById(R.id.btn_episode);
        btnExoPrev2 = findViewById(R.id.btnExoPrev2);
        btnExoNext2 = findViewById(R.id.btnExoNext2);

        btnBuffer.setVisibility(View.GONE);
        btnQuality.setVisibility(View.GONE);

        // Cast - button
        CastButtonFactory.setUpMediaRouteButton(this, btnCast);

        // Cast - init Context & Session Manager
        try {
            // getSharedInstance throws a RuntimeException when the Cast framework cannot start.
            // The catch below then dims and disables the button.
            mCastContext = CastContext.getSharedInstance(this);
            // Button alpha encodes the cast state: 0.3 with no devices (disabled), 0.8 when
            // devices exist but none is connected, 1.0 otherwise.
            if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                btnCast.setAlpha((float) 0.8);
                btnCast.setEnabled(true);
            } else {
                btnCast.setAlpha((float) 0.3);
                btnCast.setEnabled(false);
            }
            castStateListener = state -> {
                if (state == CastState.NO_DEVICES_AVAILABLE) {
                    btnCast.setAlpha((float) 0.3);
                    btnCast.setEnabled(false);
                } else {
                    if (state == CastState.NOT_CONNECTED) {
                        btnCast.setAlpha((float) 0.8);
                        btnCast.setEnabled(true);
                    } else {
                        // Any state other than no devices or not connected, meaning a connection
                        // is in progress or made, pauses the local player so the episode does not
                        // play on both.
                        if (exoPlayer != null) {
                            exoPlayer.setPlayWhenReady(false);
                        }
                        btnCast.setAlpha((float) 1.0);
                        btnCast.setEnabled(true);
                    }
                }
            };
            mCastContext.addCastStateListener(castStateListener);
        } catch (RuntimeException e) {
            btnCast.setAlpha((float) 0.3);
            btnCast.setEnabled(false);
            e.printStackTrace();
        }

        // Tint back button with the theme's primary text color
        Drawable mDrawable = getResources().getDrawable(R.drawable.ic_arrow_back2);
        Resources.Theme mCurrentTheme = this.getTheme();
        TypedValue mTypedValue = new TypedValue();
        mCurrentTheme.resolveAttribute(R.attr.iconColor, mTypedValue, true);
        int mTextColor = mTypedValue.data;
        mDrawable.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        btnBack.setImageDrawable(mDrawable);
        btnBack.setOnTouchListener(new TouchFeedbackListener());

        // Back finishes the activity and also removes its task.
        btnBack.setOnClickListener(v -> finishAndRemoveTask());

        // Quality & Buffer
        btnBuffer.setText(String.valueOf(AppUtils.getInstance().getBufferSize(this)));
        // Quality preference cached in the static field. initializePlayer uses it for the button
        // label, and changeQuality overwrites it.
        AppUtils.selectedQuality = AppUtils.getInstance().getVideoQuality(this);
        btnQuality.setText(AppUtils.getInstance().getVideoQuality(this) + "p");
        // Disabled until initializePlayer sees a stream with hasQualities set.
        btnQuality.setEnabled(false);
        btnQuality.setAlpha((float) 0.3);

        // Orientation lock icon
        int orientChange = AppUtils.getInstance().getOrientation(this);
        // The lock icon means orientation is pinned to one sensor axis and the rotate icon means
        // it is free. lockScreen switches between these same two states.
        if (orientChange == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientChange == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            btnLock.setImageResource(R.drawable.ic_screen_lock);
        } else {
            btnLock.setImageResource(R.drawable.ic_screen_rot2);
        }

        // Previous / next episode
        btnExoPrev2.setOnTouchListener(new TouchFeedbackListener());
        // The previous button calls prevEpisode, which moves to a higher index. The next button
        // moves to a lower one.
        btnExoPrev2.setOnClickListener(v -> prevEpisode());
        btnExoNext2.setOnTouchListener(new TouchFeedbackListener());
        btnExoNext2.setOnClickListener(v -> nextEpisode());

        // List episodes
        btnEpisode.setOnTouchListener(new TouchFeedbackListener());
        btnEpisode.setOnClickListener(v -> listEpisode());

        // Init player
        playerView = findViewById(R.id.player_view);
        // Registers this activity so controller show and hide events drive the toolbar through
        // onVisibilityChange.
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();
        castPlayerView = findViewById(R.id.cast_control_view);
        // Restores the playback state written by onSaveInstanceState. Without a bundle, playback
        // starts from the default position with autoplay.
        if (bundle != null) {
            startAutoPlay = bundle.getBoolean(KEY_AUTO_PLAY);
            startPosition = bundle.getLong(KEY_POSITION);
        } else {
            clearStartPosition();
        }

        // Player touch event
        View playerContainer = findViewById(R.id.exo_controls);
        // A tap on the controls area toggles the toolbar.
        playerContainer.setOnClickListener(v -> {
            if (!isShowToolbar) {
                showToolbar();
            } else {
                hideToolbar();
            }
        });

        // Init WebView
        webPlayerView = findViewById(R.id.webPlayerView);
        // Transparent, so the layout behind shows through the placeholder page.
        webPlayerView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webPlayerView.getSettings();
        // JavaScript and DOM storage are needed by the video.js page and the iframes that
        // showWebPlayer builds.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webPlayerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webSettings.setLoadWithOverviewMode(true);
        // Compatibility mode lets pages loaded over https pull some http subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager cookieManager = CookieManager.getInstance();
        // Accepts third-party cookies, which embedded iframe hosts set from another origin.
        cookieManager.setAcceptThirdPartyCookies(webPlayerView, true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Lets player.play() in showWebPlayer start playback without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webPlayerView.setWebViewClient(new MyWebViewClient());

        FrameLayout decorView = findViewById(R.id.videoLayout);
        // The chrome client receives the video frame layout along with the WebView.
        webPlayerView.setWebChromeClient(new FullscreenChromeClient(decorView, webPlayerView));
        // Reacts only to ACTION_DOWN, so one tap toggles the toolbar once. Returning false still
        // delivers the touch to the page.
        webPlayerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isShowToolbar) {
                    showToolbar();
                } else {
                    hideToolbar();
                }
            }
            return false;
        });

        initWebView();
    }

    /**
     * Loads an empty transparent page with an empty base URL, so the WebView has content before
     * any stream is known.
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
        html.append("<br><br><br>");
        html.append("</body></html>");
        webPlayerView.loadDataWithBaseURL("", String.valueOf(html), "text/html", "UTF-8", "");
    }

    /**
     * Shows either the web player or the native view and sets up the quality button. When no
     * player is current, it builds the local media item and ExoPlayer plus a CastPlayer, then
     * activates one through setCurrentPlayer.
     */
    private void initializePlayer() {
        // The web-player path returns before any player is built, so currentPlayer stays null. The
        // WebView starts INVISIBLE and showWebPlayer makes it visible once the page is loaded.
        if (streamModel.useWebPlayer) {
            // Use web player
            webPlayerView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castPlayerView.setVisibility(View.GONE);
            showWebPlayer();
            return;
        } else {
            webPlayerView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            castPlayerView.setVisibility(View.GONE);
        }

        if (streamModel.hasQualities) {
            btnQuality.setAlpha((float) 1.0);
            btnQuality.setEnabled(true);
            btnQuality.setText(AppUtils.selectedQuality + "p");
        } else {
            btnQuality.setAlpha((float) 0.3);
            btnQuality.setEnabled(false);
            btnQuality.setText("---p");
        }

        // Players are built only when none is current. changeBuffer, onPlayerError and the web
        // interception therefore call releasePlayer first.
        if (currentPlayer == null) {
            // Falls back to the stored source at iPosSource when the loader left sourceModel null.
            if (sourceModel == null) {
                sourceModel = animeModel.episodes.get(iPosEpisode).sources.get(iPosSource);
            }
            // With no stream URL, the referer page itself is played.
            if (AppUtils.isBlank(streamModel.url)) {
                streamModel.url = streamModel.referer;
            }

            // Media item
            MediaItem.Builder item = new MediaItem.Builder()
                    .setUri(streamModel.url)
                    .setMimeType(streamModel.mimeType);
            // An optional subtitle track, labelled with the lowercased source name and flagged as
            // the default so it is selected.
            if (!AppUtils.isBlank(streamModel.subtitleUrl)) {
                item.setSubtitles(Collections.singletonList(
                        new MediaItem.Subtitle(
                                Uri.parse(streamModel.subtitleUrl),
                                streamModel.subtitleMime,
                                AppUtils.animeSource.toLowerCase(),
                                C.SELECTION_FLAG_DEFAULT)));
            }

            mediaItem = item.build();

            // Build the player
            exoPlayer = new SimpleExoPlayer.Builder(this)
                    .setMediaSourceFactory(getMediaSourceFactory(streamModel.mimeType))
                    .build();
            // The item, the listener and the autoplay flag are set before the view is attached.
            // setCurrentPlayer calls prepare later.
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            exoPlayer.setPlayWhenReady(startAutoPlay);
            playerView.setPlayer(exoPlayer);

            // If the CastPlayer constructor throws, mCastPlayer stays null and the check below
            // selects the local player.
            try {
                // Cast Player
                mCastPlayer = new CastPlayer(mCastContext, new AppUtils.AppMediaItemConverter());
                mCastPlayer.addListener(this);
                // Switches the active player when a cast session starts or ends. On end it returns
                // to exoPlayer only if that is still built.
                mCastPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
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
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            // Starts on the CastPlayer when a session already exists, otherwise on the local
            // player.
            boolean isCastSessionAvailable = mCastPlayer != null && mCastPlayer.isCastSessionAvailable();

            String message = "isCastSessionAvailable: " + isCastSessionAvailable;
            setCurrentPlayer(isCastSessionAvailable ? mCastPlayer : exoPlayer);
        }

    }

    /**
     * Shows a dialog listing the anime's episodes, using the stored copy so watched and progress
     * marks appear. Tapping an entry switches episode with the same release, clear and load
     * sequence as the navigation buttons, then closes the dialog.
     */
    private void listEpisode() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_list_episode, null);
        builder.setView(dialogView);

        TextView txtAnimeName = dialogView.findViewById(R.id.txtAnimeName);
        RecyclerView listview = dialogView.findViewById(R.id.recycler_view);

        txtAnimeName.setText(animeModel.title);

        AnimeModel _anime = AnimeRepository.find(animeModel.title);
        if (_anime == null) {
            _anime = animeModel;
        }
        DetailAdapter ani_model = new DetailAdapter(this, _anime, iPosEpisode);
        ani_model.isLoading = false;
        listview.setAdapter(ani_model);
        listview.setLayoutManager(new LinearLayoutManager(this));
        listview.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        listview.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Scrolls the list to the episode now playing.
        listview.smoothScrollToPosition(iPosEpisode);

        AlertDialog dialog = builder.create();

        listview.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
            try {
                releasePlayer();
                clearStartPosition();
                iPosEpisode = position;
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
     * Updates the navigation buttons and the title label, records the episode as watched and last
     * watched, optionally cleans storage of other watched episodes, then starts EpisodeLoader and
     * shows the toolbar for DELAY_TOOLBAR ms.
     */
    private void loadEpisode() {
        // Fallback lookup by the AnimeName intent extra when neither the static value nor the
        // bundle supplied a model.
        if (animeModel == null) {
            animeModel = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        }
        AdManager.init(this);

        btnExoPrev2.setEnabled(true);
        btnExoPrev2.setAlpha((float) 1.0);
        btnExoNext2.setEnabled(true);
        btnExoNext2.setAlpha((float) 1.0);
        // Index 0 disables next and the last index disables prev. With a single episode both are
        // disabled.
        if (iPosEpisode == 0) {
            btnExoNext2.setEnabled(false);
            btnExoNext2.setAlpha((float) 0.3);
        }
        if (iPosEpisode >= (animeModel.episodes.size() - 1)) {
            btnExoPrev2.setEnabled(false);
            btnExoPrev2.setAlpha((float) 0.3);
        }

        // Load data
        progressBar.setVisibility(View.VISIBLE);

        // Strips the anime title from the episode title. For title "Foo (TV)" and episode "Foo
        // (TV) 12", this leaves "12". The next line handles episodes named without the bracketed
        // part.
        String episodeName = animeModel.episodes.get(iPosEpisode).title.replace(animeModel.title, "").trim();
        // The title with its bracketed part removed, "Foo " for "Foo (TV)", is stripped too, so
        // episode "Foo 12" also becomes "12".
        episodeName = episodeName.replace(animeModel.title.replaceAll("\\(.*\\)", ""), "").trim();

        String episodeConstant = AppUtils.getStringRes(R.string.Episode);
        // Drops everything before the localized Episode word, keeping the word and what follows
        // it.
        episodeName = episodeName.replaceAll(".*" + episodeConstant, episodeConstant);
        // Short remainders such as "12" get the Episode word and a space prefixed.
        if (episodeName.length() <= 5) {
            episodeName = episodeConstant + " " + episodeName;
        }
        txtEpisodeName.setText(episodeName);

        AppUtils.getInstance().onEpisodeLoaded(this);
        AnimeModel _anime = AnimeRepository.find(animeModel.title);
        if (_anime == null) {
            _anime = animeModel;
        }

        // Uses the stored source when iPosSource is in range. Otherwise it is null, so
        // EpisodeLoader resolves one from scratch.
        if (_anime.episodes.get(iPosEpisode).sources.size() > iPosSource) {
            sourceModel = _anime.episodes.get(iPosEpisode).sources.get(iPosSource);
        } else {
            sourceModel = null;
        }

        // Mark episode as watched
        _anime.episodes.get(iPosEpisode).watched = true;
        AnimeRepository.save(_anime);

        // Clean storage
        if (AppUtils.getInstance().isAutoDeleteEnabled(this)) {
            final String currentTitle = animeModel.episodes.get(iPosEpisode).title;
            new Thread(() -> {
                try {
                    for (EpisodeModel episodeModel : animeModel.episodes) {
                        if (episodeModel.watched) {
                            // Only the current episode is excluded, matched by title ignoring
                            // case.
                            if (!episodeModel.title.equalsIgnoreCase(currentTitle)) {
                                String fullPath = AppUtils.storePath + "/" + animeModel.title + "/" + episodeModel.title;
                                // Removes every run of characters outside the class: word
                                // characters, the listed letter range, digits, underscore, slash,
                                // dot and hyphen. The same filter is applied to the anime folder
                                // below.
                                fullPath = fullPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File fullDir = new File(fullPath);
                                try {
                                    FileUtils.deleteDirectory(fullDir);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    String fullPath = AppUtils.storePath + "/" + animeModel.title;
                    String storeSize = "";
                    try {
                        fullPath = fullPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File fullDir = new File(fullPath);
                        // Size of what remains, formatted for display, or the formatted 0 when the
                        // folder is missing.
                        storeSize = FileUtils.byteCountToDisplaySize(fullDir.exists() ? FileUtils.sizeOfDirectory(fullDir) : 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    final String finalStoreSize = storeSize;
                    // The model changes and the save run on the UI thread, applied to the model
                    // that refreshAnime returns.
                    runOnUiThread(() -> {
                    try {
                    animeModel = AppUtils.getInstance().refreshAnime(animeModel);
                    for (EpisodeModel episodeModel : animeModel.episodes) {
                        if (!episodeModel.watched || episodeModel.title.equalsIgnoreCase(currentTitle)) {
                            continue;
                        }
                        // Download counters and sources are cleared for deleted episodes, so a
                        // later load resolves their sources again.
                        episodeModel.downloadState = 0;
                        episodeModel.downloadedBytes = 0;
                        episodeModel.sources.clear();
                    }

                    animeModel.storageSize = finalStoreSize;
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

        // Remember last watched episode
        SharedPreferences appInfoPref = getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appInfoPref.edit();
        editor.putString(animeModel.title, animeModel.episodes.get(iPosEpisode).title);
        editor.apply();

        // Counter runs from the high index down. With 12 episodes, index 0 shows "12/12" and index
        // 11 shows "1/12".
        btnEpisode.setText((animeModel.episodes.size() - iPosEpisode) + "/" + animeModel.episodes.size());

        progressBar.setVisibility(View.VISIBLE);
        // A new loader is created for each load because an AsyncTask can be executed only once.
        loadData().executeOnExecutor(AppUtils.taskExecutor, animeModel.episodes.get(iPosEpisode).url);
        showToolbar();
        // Schedules toolbarTask to hide the toolbar after DELAY_TOOLBAR ms.
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * Moves to the next episode, which is the lower index. It does nothing at index 0.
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
     * Moves to the previous episode, which is the higher index. It does nothing at the last index.
     */
    private void prevEpisode() {
        if (iPosEpisode < animeModel.episodes.size() - 1) {
            releasePlayer();
            clearStartPosition();
            iPosEpisode++;
            loadEpisode();
        }
    }

    /**
     * Detaches each player from its view, stops it, removes this listener and releases it. Nulling
     * currentPlayer lets the next initializePlayer build new players, and keeps setCurrentPlayer
     * from reading state from a released player.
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
            // Clearing the session listener stops a released CastPlayer from switching the active
            // player.
            mCastPlayer.setSessionAvailabilityListener(null);
            mCastPlayer.release();
            mCastPlayer = null;
        }
        currentPlayer = null;
    }

    /**
     * For a cast player with nothing loaded, builds the cast media and loads it at the given
     * position. Otherwise it seeks the active player and applies the play state.
     */
    private void setCurrentItem(int mediaQueueItemIndex, long playbackPositionMs, boolean playWhenReady) {
        // An empty timeline means the receiver has no media loaded yet.
        if (currentPlayer == mCastPlayer && mCastPlayer.getCurrentTimeline().isEmpty()) {

            // The castability check and URL building run on a new thread. The media is loaded back
            // on the UI thread.
            new Thread(() -> {
                String castUrl = streamModel.url;
                // URLs that isCastable rejects are wrapped in proxyUrlFormat with the URL-encoded
                // stream URL and referer. If encoding throws, the raw values are inserted.
                if (!AppUtils.getInstance().isCastable(streamModel.url, null)) {
                    try {
                        castUrl = String.format(AppUtils.proxyUrlFormat, URLEncoder.encode(streamModel.url, "utf-8"), URLEncoder.encode(streamModel.referer, "utf-8"));
                    } catch (Exception e) {
                        castUrl = String.format(AppUtils.proxyUrlFormat, streamModel.url, streamModel.referer);
                    }
                }

                final String finalCastUrl = castUrl;
                runOnUiThread(() -> {
                    try {
                        // Receiver metadata: the anime title, the episode title as subtitle, and
                        // the cover image.
                        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

                        movieMetadata.putString(MediaMetadata.KEY_TITLE, animeModel.title);
                        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, animeModel.episodes.get(iPosEpisode).title);
                        movieMetadata.addImage(new WebImage(Uri.parse(animeModel.coverUrl)));

                        MediaInfo.Builder builder = new MediaInfo.Builder(finalCastUrl);
                        builder.setContentUrl(finalCastUrl);
                        builder.setContentType(streamModel.mimeType);
                        builder.setMetadata(movieMetadata);

                        // HLS episodes are on-demand video too, so every stream goes to the receiver as buffered.
                        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);

                        MediaInfo mediaInfo = builder.build();
                        MediaQueueItem item = new MediaQueueItem.Builder(mediaInfo).build();

                        // The MediaQueueItem is attached as the tag of the MediaItem handed to the
                        // CastPlayer.
                        MediaItem.Builder builderItem = new MediaItem.Builder()
                                .setUri(finalCastUrl)
                                .setTag(item);

                        if (!AppUtils.isBlank(streamModel.subtitleUrl)) {
                            builderItem.setSubtitles(Collections.singletonList(
                                    new MediaItem.Subtitle(
                                            Uri.parse(streamModel.subtitleUrl),
                                            streamModel.subtitleMime,
                                            AppUtils.animeSource.toLowerCase(),
                                            C.SELECTION_FLAG_DEFAULT)));
                        }

                        mCastPlayer.setMediaItem(builderItem.build(), playbackPositionMs);
                        progressBar.setVisibility(View.INVISIBLE);
                        // Opens the cast button's route dialog.
                        btnCast.showDialog();
                    } catch (Throwable ex) {
                        // On failure, shows the error. Close ends the cast session, stops the
                        // CastPlayer and returns to the local player when one is built.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Error");
                        builder.setMessage(ex.getMessage());
                        builder
                                .setNegativeButton("Close", (dialog, which) -> {
                                    mCastContext.getSessionManager().endCurrentSession(true);
                                    if (mCastPlayer != null) {
                                        mCastPlayer.stop();
                                    }
                                    if (exoPlayer != null) {
                                        setCurrentPlayer(exoPlayer);
                                    }
                                });
                        builder.show();
                    }

                });
            }).start();
        } else {
            // The active player already has media, so only the position and play state are
            // applied.
            currentPlayer.seekTo(mediaQueueItemIndex, playbackPositionMs);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Switches the active player, carrying over the previous player's position, item index and
     * play state unless it had ended.
     */
    private void setCurrentPlayer(Player currentPlayer) {
        // Re-selecting the current player is a no-op, so session callbacks can fire repeatedly.
        if (this.currentPlayer == currentPlayer) {
            return;
        }

        // View management
        if (currentPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castPlayerView.hide();
        } else /* currentPlayer == mCastPlayer */ {
            playerView.setVisibility(View.GONE);
            castPlayerView.show();
        }

        // Player state management
        long playbackPositionMs = startPosition;
        int windowIndex = 0;
        boolean playWhenReady = startAutoPlay;

        Player previousPlayer = this.currentPlayer;
        if (previousPlayer != null) {
            // Save state from the previous player.
            int playbackState = previousPlayer.getPlaybackState();
            if (playbackState != Player.STATE_ENDED) {
                playbackPositionMs = previousPlayer.getCurrentPosition();
                playWhenReady = previousPlayer.getPlayWhenReady();
                windowIndex = previousPlayer.getCurrentWindowIndex();
            }
            // The previous player is stopped so both do not play at once.
            previousPlayer.stop();
        }

        this.currentPlayer = currentPlayer;

        // Media queue management.
        if (currentPlayer == exoPlayer) {
            // windowIndex starts at 0 and is otherwise taken from getCurrentWindowIndex, so this
            // checks whether a real index is known.
            boolean playbackStateHasWindow =
                    windowIndex != C.INDEX_UNSET;
            // prepare must run before seeking the local player.
            exoPlayer.prepare();
            if (playbackStateHasWindow) {
                exoPlayer.seekTo(windowIndex, playbackPositionMs);
            }
        }

        // Runs for both players. It loads media on an empty cast timeline, and otherwise seeks
        // again and applies playWhenReady.
        if (windowIndex != C.INDEX_UNSET) {
            setCurrentItem(windowIndex, playbackPositionMs, playWhenReady);
        }
    }

    /**
     * Prepares a fresh start: autoplay on, and C.TIME_UNSET so the next seek goes to the default
     * start position.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Snapshots the active player's play state and clamped content position. Without a player, the
     * earlier values are kept.
     */
    private void updateStartPosition() {
        Player _currentPlayer = this.currentPlayer;
        if (_currentPlayer != null) {
            startAutoPlay = _currentPlayer.getPlayWhenReady();
            startPosition = Math.max(0, _currentPlayer.getContentPosition());
        }
    }

    /**
     * Slides the toolbar up by its height plus the status bar height, and slides the cast, lock,
     * buffer and quality buttons right by their own widths. For a 56 px toolbar and a 24 px status
     * bar, translationY becomes -80.
     */
    private void hideToolbar() {
        // Fullscreen
        getWindow().getDecorView().setSystemUiVisibility(5894);

        // Hide toolbar: layoutToolbar
        if (isShowToolbar) {
            ObjectAnimator mover = ObjectAnimator.ofFloat(layoutToolbar, "translationY", -layoutToolbar.getHeight() - AppUtils.getStatusBarHeight(this));
            mover.setDuration(500);
            mover.start();

            mover = ObjectAnimator.ofFloat(btnCast, "translationX", btnCast.getWidth());
            mover.setDuration(500);
            mover.start();

            mover = ObjectAnimator.ofFloat(btnLock, "translationX", btnLock.getWidth());
            mover.setDuration(500);
            mover.start();

            mover = ObjectAnimator.ofFloat(btnBuffer, "translationX", btnBuffer.getWidth());
            mover.setDuration(500);
            mover.start();

            mover = ObjectAnimator.ofFloat(btnQuality, "translationX", btnQuality.getWidth());
            mover.setDuration(500);
            mover.start();

            isShowToolbar = false;
        }
    }


    /**
     * Keeps the toolbar in step with the player controller's visibility.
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
     * Offers buffer lengths of 0 to 30 seconds. Choosing item 4 stores 20. The choice is saved and
     * shown on the button, and the player is rebuilt from the current streamModel without
     * reloading the source.
     */
    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        CharSequence[] items = new CharSequence[]{
                String.valueOf(0),
                String.valueOf(5),
                String.valueOf(10),
                String.valueOf(15),
                String.valueOf(20),
                String.valueOf(30)};

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.buffer));
        builder.setItems(items, (dialog, item) -> {
            // The 15 default is only a fallback, because each of the six indexes has its own case.
            int seconds = 15;
            switch (item) {
                case 0:
                    seconds = 0;
                    break;
                case 1:
                    seconds = 5;
                    break;
                case 2:
                    seconds = 10;
                    break;
                case 3:
                    seconds = 15;
                    break;
                case 4:
                    seconds = 20;
                    break;
                case 5:
                    seconds = 30;
                    break;
            }

            AppUtils.getInstance().setBufferSize(getApplicationContext(), seconds);
            btnBuffer.setText(String.valueOf(seconds));

            // Restart player
            releasePlayer();
            initializePlayer();
        });

        builder.show();
    }

    /**
     * Offers the five qualityOptions and saves the choice. It then releases the player and reruns
     * EpisodeLoader, which resets the stream in onPreExecute and selects a stream again.
     */
    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        CharSequence[] items = new CharSequence[]{
                AppUtils.qualityOptions[0] + "p",
                AppUtils.qualityOptions[1] + "p",
                AppUtils.qualityOptions[2] + "p",
                AppUtils.qualityOptions[3] + "p",
                AppUtils.qualityOptions[4] + "p"};

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.quality));
        builder.setItems(items, (dialog, item) -> {
            AppUtils.selectedQuality = AppUtils.qualityOptions[item];

            AppUtils.getInstance().setVideoQuality(getApplicationContext(), AppUtils.selectedQuality);
            String quality = AppUtils.selectedQuality + "p";
            btnQuality.setText(quality);

            releasePlayer();
            // Reload player
            loadData().executeOnExecutor(AppUtils.taskExecutor, animeModel.episodes.get(iPosEpisode).url);
        });

        builder.show();
    }

    /**
     * Back finishes the task, and the event is still dispatched. Other keys go to the active
     * player's control view first, then to the activity.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // See whether the player view wants to handle media or DPAD keys events.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishAndRemoveTask();
        }

        if (currentPlayer == exoPlayer) {
            return playerView.dispatchKeyEvent(event)
                    || super.dispatchKeyEvent(event);
        } else if (currentPlayer == mCastPlayer) {
            return castPlayerView.dispatchKeyEvent(event)
                    || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Toggles rotation. A pinned orientation becomes SENSOR; a free one is pinned to the current
     * configuration, portrait or landscape. The result is applied and the toolbar hide timer
     * restarts.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        int currentOrientation = AppUtils.getInstance().getOrientation(this);
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            // Enable rotate
            btnLock.setImageResource(R.drawable.ic_screen_rot2);
            AppUtils.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Disable rotate
            btnLock.setImageResource(R.drawable.ic_screen_lock);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppUtils.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                AppUtils.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        try {
            // Rotate screen
            int requestedOrientation = AppUtils.getInstance().getOrientation(this);
            setRequestedOrientation(requestedOrientation);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Removing before posting leaves exactly one pending hide.
        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    private void showToolbar() {
        // Show status bar, keep navigation hidden
        getWindow().getDecorView().setSystemUiVisibility(5890);

        // Slides the toolbar down to the status bar height, so it sits below the status bar, and
        // returns the side buttons to translation 0.
        if (!isShowToolbar) {
            ObjectAnimator mover = ObjectAnimator.ofFloat(layoutToolbar, "translationY", AppUtils.getStatusBarHeight(this));
            mover.setDuration(500);
            mover.start();

            mover = ObjectAnimator.ofFloat(btnCast, "translationX", 0);
            mover.setDuration(500);
            mover.start();

            mover = ObjectAnimator.ofFloat(btnLock, "translationX", 0);
            mover.setDuration(500);
            mover.start();

            mover = ObjectAnimator.ofFloat(btnBuffer, "translationX", 0);
            mover.setDuration(500);
            mover.start();

            mover = ObjectAnimator.ofFloat(btnQuality, "translationX", 0);
            mover.setDuration(500);
            mover.start();

            isShowToolbar = true;
        }
    }

    /**
     * Builds an OkHttp data source with browser-like headers for the current stream, then returns
     * the HLS, DASH or SmoothStreaming factory by MIME type, or the progressive factory for
     * anything else.
     */
    @NonNull
    private MediaSourceFactory getMediaSourceFactory(String mimeType) {
        // Add headers
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", AppUtils.httpAccept);
        headers.put("Accept-Language", AppUtils.httpAcceptLanguage);
        // The User-Agent and the HTTP client are both chosen according to the referer.
        headers.put("User-Agent", AppUtils.getUserAgent(streamModel.referer));
        headers.put("Upgrade-Insecure-Requests", "1");

        if (!AppUtils.isBlank(streamModel.referer)) {
            headers.put("Referer", streamModel.referer);
            // containsAny takes a semicolon-separated list. For URLs containing a listed marker,
            // an Origin derived from the referer and a Range starting at byte 0 are added as well.
            if (AppUtils.containsAny(streamModel.url, "ok.ru", ";")) {
                headers.put("Origin", AppUtils.getOrigin(streamModel.referer, ""));
                headers.put("Range", "bytes=0-");
            }
        }

        // Data source factory
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(AppUtils.getInstance().getHttpClient(streamModel.referer));
        dataSourceFactory.setDefaultRequestProperties(headers);

        // Pick the media source factory by MIME type
        DefaultLoadErrorHandlingPolicy handlePolicy = new DefaultLoadErrorHandlingPolicy(2);
        if (mimeType.equalsIgnoreCase("application/x-mpegURL")) {
            // Chunkless preparation lets HLS prepare from the playlist alone, without loading a
            // first segment.
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(handlePolicy)
                    .setAllowChunklessPreparation(true);
        } else if (mimeType.equalsIgnoreCase("application/dash+xml")) {
            return new DashMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(handlePolicy);
        } else if (mimeType.equalsIgnoreCase("application/vnd.ms-sstr+xml")) {
            return new SsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(handlePolicy);
        }
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(handlePolicy);
    }

    /**
     * Resolves the string resource and shows it through the String overload.
     */
    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(@Nullable String message) {
        Toast toast = Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Returns a new loader each time and keeps it in loadDataAsync so onDestroy can cancel it.
     */
    private EpisodeLoader loadData() {
        loadDataAsync = new EpisodeLoader(this);
        return loadDataAsync;
    }

    /**
     * Resolves a playable source and stream for one episode off the UI thread. The activity is
     * held weakly so a running task does not keep a destroyed activity alive. The model, source,
     * stream and indexes are copied from the activity when the task is constructed.
     */
    @SuppressLint({"StaticFieldLeak"})
    private static class EpisodeLoader extends AsyncTask<String, Void, SourceModel> {
        private WeakReference<Episode> episodeRef;
        private AnimeModel anime;
        private SourceModel source;
        private StreamModel stream;
        int sourcePos;
        int episodePos;

        // Whether the resolved source should be reported to the cache server
        boolean saveToCache = true;

        // Tries the cache server first when there are no links, then a downloaded local file, then
        // checks the existing links. When no links remain it resolves through FavoriteTracker, and
        // finally selects a stream from the links.
        @Override
        protected SourceModel doInBackground(String... args) {
            String polishUrl;
            String jsonData;
            SourceModel sourceTemp;
            String client = "AnimePolish";

            // The cache server is queried only when the source has no links.
            if (source == null || source.links.size() == 0) {

                try {
                    if (AppUtils.globalSourceEnabled) {
                        String enTitle = AppUtils.encodeUrl(anime.title);
                        String episodeName = AppUtils.encodeUrl(anime.episodes.get(episodePos).title);
                        String episodeUrl = AppUtils.encodeUrl(anime.episodes.get(episodePos).url);

                        // The request carries the client tag and the URL-encoded title, episode
                        // title and episode URL, with a 20000 ms timeout.
                        polishUrl = String.format(AppUtils.globalSourceUrlFormat, client, enTitle, episodeName, episodeUrl);
                        jsonData = AppUtils.fetchText(polishUrl, 20000);

                        if (jsonData != null && !jsonData.isEmpty()) {
                            sourceTemp = AnimeRepository.parseSource(jsonData);
                            if (sourceTemp != null) {
                                if (sourceTemp.links.size() > 0) {
                                    // A source that came from the cache server is not uploaded
                                    // back in onPostExecute.
                                    saveToCache = false;
                                    source = sourceTemp;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Use the downloaded file if present
            String remoteFile = anime.title + "/" + anime.episodes.get(episodePos).title + ".mp4";
            String localFile = AppUtils.findLocalFile(remoteFile, AppUtils.storePath);
            // Set even when blank, so the isBlank check below triggers stream selection when no
            // local file exists.
            stream.url = localFile;
            if (!AppUtils.isBlank(localFile)) {
                stream.mimeType = AppUtils.getMimeType(stream.url);
                // A local file returns right away, without validating links or resolving a source.
                return source;
            }

            // Check source available
            boolean isExpired = false;
            if (source != null) {
                if (source.links.size() > 0) {
                    for (String link : source.links) {
                        String referer = "";
                        // Links may be written as "referer->media". For "P->M", the referer is P
                        // and the link to test is M.
                        if (link.contains("->")) {
                            String[] tmp = link.split("->");
                            referer = tmp[0];
                            link = tmp[1];
                        }

                        // One failing link marks the whole set as expired, and all links are
                        // cleared.
                        if (!AppUtils.isValidStream(link, referer)) {
                            isExpired = true;
                            break;
                        }
                    }
                    if (isExpired) {
                        source.links.clear();
                    }
                }
            }

            // Find source episode
            if (source == null || source.links.size() == 0) {
                // A freshly resolved source is marked for upload to the cache server.
                saveToCache = true;
                // The stored source at sourcePos is passed to resolve when it exists, otherwise
                // null.
                if (anime.episodes.get(episodePos).sources.size() > sourcePos) {
                    FavoriteTracker tracker = FavoriteTracker.getInstance();
                    sourceTemp = tracker.resolve(
                            anime.episodes.get(episodePos).sources.get(sourcePos),
                            anime.title,
                            anime.episodes.get(episodePos).title,
                            anime.episodes.get(episodePos).url);
                    source = sourceTemp;
                } else {
                    FavoriteTracker tracker = FavoriteTracker.getInstance();
                    sourceTemp = tracker.resolve(
                            null,
                            anime.title,
                            anime.episodes.get(episodePos).title,
                            anime.episodes.get(episodePos).url);
                    source = sourceTemp;
                }
            }

            if (AppUtils.isBlank(stream.url)) {
                if (source != null) {
                    // selectStream returns a new stream object. onPostExecute hands that object,
                    // not the one reset in onPreExecute, back to the activity.
                    stream = AppUtils.getInstance().selectStream(source.links);
                }
            }
            stream.mimeType = AppUtils.getMimeType(stream.url);

            return source;
        }

        // Runs on the UI thread before doInBackground. It resets the stream shared with the
        // activity so an old URL is not reused.
        @Override
        protected void onPreExecute() {
            stream.url = "";
            stream.referer = "";
            stream.useWebPlayer = false;
            stream.hasQualities = false;
        }

        // Merges the result into the source, stores it at sourcePos or appends it, and uploads it
        // to the cache server if required. If the activity is still alive, it copies everything
        // back and calls initializePlayer.
        @Override
        protected void onPostExecute(SourceModel result) {
            if (source == null) {
                source = result;
            } else {
                source.links = result.links;  // Update source
                source.position = result.position;  // Update position
                source.info = result.info;  // Update valid
                source.duration = result.duration; // Update duration
            }

            // Save source to database
            AnimeModel _anime = AnimeRepository.find(anime.title);
            if (_anime == null) {
                _anime = anime;
            }

            // Replaces the entry at sourcePos when it exists, otherwise appends one.
            if (episodePos < _anime.episodes.size()) {
                // Update source info
                if (_anime.episodes.get(episodePos).sources.size() > sourcePos) {
                    _anime.episodes.get(episodePos).sources.set(sourcePos, source);
                } else {
                    _anime.episodes.get(episodePos).sources.add(source);
                }
                AnimeRepository.save(_anime);
                anime = _anime;

                // Send back to cache server
                if (saveToCache && AppUtils.globalSourceEnabled && result != null) {
                    if (!result.links.isEmpty()) {
                        String client = "AnimePolish";
                        String episodeName = anime.episodes.get(episodePos).title.replace(anime.title, "");
                        episodeName = episodeName.replaceAll("[^\\d.,]+", "_");
                        episodeName = episodeName.replaceAll("_+", "_").trim();

                        String jsonData = AnimeRepository.toJson(source);
                        AppUtils.uploadGlobalSource(client, anime.title, episodeName, jsonData);
                    }
                }
            }

            // Reload player
            if (episodeRef.get() != null) {
                episodeRef.get().animeModel = anime;
                episodeRef.get().sourceModel = source;
                episodeRef.get().streamModel = stream;
                episodeRef.get().iPosEpisode = episodePos;
                episodeRef.get().iPosSource = sourcePos;
                episodeRef.get().initializePlayer();
            }
        }

        // Must be called while the activity is alive, because it reads the activity's fields
        // through the reference it just created.
        private EpisodeLoader(Episode context) {
            this.episodeRef = new WeakReference<>(context);
            this.anime = episodeRef.get().animeModel;
            this.source = episodeRef.get().sourceModel;
            this.stream = episodeRef.get().streamModel;
            this.episodePos = episodeRef.get().iPosEpisode;
            this.sourcePos = episodeRef.get().iPosSource;
        }
    }

    /**
     * Shows the progress bar while buffering and hides it when ready or ended. On READY, the
     * stored resume point is applied once, 10 s early: 95000 seeks to 85000, while 7000 seeks to
     * 7000. Zeroing it stops later READY states from seeking back again.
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
                    if (sourceModel.position > 10000) {
                        currentPlayer.seekTo(0, sourceModel.position - 10000);
                    } else {
                        currentPlayer.seekTo(0, sourceModel.position);
                    }
                    sourceModel.position = 0;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * For cast errors, shows a dialog that returns to local playback. For local errors, it tries
     * the next stream of the source unless the referer matches noRetryHosts or the index is at the
     * stream count; otherwise it falls back once to the web player.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        // Try next link
        if (currentPlayer == mCastPlayer) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(error.getMessage());
            builder
                    .setNegativeButton("Close", (dialog, which) -> {
                        mCastContext.getSessionManager().endCurrentSession(true);
                        if (mCastPlayer != null) {
                            mCastPlayer.stop();
                        }
                        if (exoPlayer != null) {
                            setCurrentPlayer(exoPlayer);
                        }
                    });
            builder.show();
        } else if (!AppUtils.containsAny(streamModel.referer, AppUtils.noRetryHosts, ";")
                && streamModel.index < streamModel.streams.size()) {
            releasePlayer();
            clearStartPosition();
            // The next stream is looked up on a new thread, and the player is rebuilt on the UI
            // thread.
            new Thread(() -> {
                streamModel = AppUtils.getInstance().getStream(sourceModel.links, streamModel.index + 1);
                runOnUiThread(() -> initializePlayer());
            }).start();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            // showWebPlayer sets interceptCount to 2, so after the web player has been tried with
            // this stream model, a later error does not reopen it.
            if (!AppUtils.isBlank(streamModel.url) && streamModel.interceptCount < 2) {
                // Fall back to the web player
                streamModel.useWebPlayer = true;
                initializePlayer();
            }
            // Keeps the position and shows the toolbar so the user can choose another episode or
            // quality.
            updateStartPosition();
            showToolbar();
        }
    }

    /**
     * This and each callback below pass their arguments, with this activity, to the matching
     * PlayerEventForwarder method. They change no activity state here.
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
    public void onCues(CueGroup cueGroup) {
        PlayerEventForwarder.onCues(this, cueGroup);
    }

    @Override
    public void onCues(List<Cue> cues) {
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
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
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

    /**
     * Builds a page that plays the stream in a video.js element when the URL looks like direct
     * media, or embeds it in an iframe otherwise. It loads the page with the referer as base URL
     * and hands the first intercepted media request back to the native player.
     */
    private void showWebPlayer() {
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
        // In portrait, the iframe is positioned absolutely 125 px from the top at 60% height.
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

        // Matches any of the semicolon-separated markers. Only direct media URLs get the video.js
        // stylesheet and scripts.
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

        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            // Video
            html.append("<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n");
            // The URL and MIME type are HTML-encoded so that quotes in them cannot end the
            // attribute early.
            html.append("    <source src=\"").append(TextUtils.htmlEncode(String.valueOf(streamModel.url))).append("\" type=\"").append(TextUtils.htmlEncode(String.valueOf(streamModel.mimeType))).append("\">\n");
            html.append("</video>\n");
            html.append("<script>\n");
            html.append("var player = videojs('webPlayer');\n");
            // Playback starts without a tap because initPage turned off the user-gesture
            // requirement.
            html.append("player.play();\n");
            html.append("</script>\n");
        } else {
            // Is iframe
            html.append("<iframe src=\"").append(TextUtils.htmlEncode(String.valueOf(streamModel.url))).append("\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">");
            html.append("</iframe>");
        }

        html.append("</body></html>");
        String htmlContent = String.valueOf(html);
        // The referer is the base URL, so the page and its relative requests load against the
        // referer's origin.
        webPlayerView.loadDataWithBaseURL(streamModel.referer, htmlContent, "text/html", "UTF-8", "");
        webPlayerView.setVisibility(View.VISIBLE);
        // Starting the count at 2 means the first intercepted media request brings it to 3 and
        // triggers the handoff. Later requests reach 4, 5 and so on and are ignored.
        streamModel.interceptCount = 2;
        // Replaces the client set in initPage with one that watches the page's requests for media
        // URLs.
        webPlayerView.setWebViewClient(new MyWebViewClient() {
            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Requests to the analytics host pass straight through and are not counted.
                if (url.contains("google-analytics.com")) {
                    return super.shouldInterceptRequest(view, request);
                }

                // Only .mp4, .m3u8 and .flv count here; rtmp URLs do not.
                if (AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount++;

                    if (streamModel.interceptCount == 3) {
                        AppUtils.logStreamUrl(url);
                        // shouldInterceptRequest runs off the UI thread, so view changes and the
                        // player rebuild are posted to it.
                        runOnUiThread(() -> {
                            webPlayerView.setVisibility(View.GONE);
                            // Loading about:blank stops the page's own playback before the native
                            // player takes the intercepted URL.
                            webPlayerView.loadUrl("about:blank");

                            String _url = request.getUrl().toString();
                            streamModel.url = _url;
                            streamModel.useWebPlayer = false;

                            // With useWebPlayer false, the rebuild plays the intercepted URL
                            // natively with the referer unchanged.
                            releasePlayer();
                            initializePlayer();
                        });
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            // String overload used by older WebView versions, with the same counting and handoff
            // as above.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, String url) {
                if (url.contains("google-analytics.com")) {
                    return super.shouldInterceptRequest(view, url);
                }

                if (AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount++;
                    if (streamModel.interceptCount == 3) {
                        AppUtils.logStreamUrl(url);
                        runOnUiThread(() -> {
                            webPlayerView.setVisibility(View.GONE);
                            webPlayerView.loadUrl("about:blank");

                            // Change stream url
                            streamModel.url = url;
                            streamModel.useWebPlayer = false;

                            releasePlayer();
                            initializePlayer();
                        });
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }

            // Returning true for every navigation keeps the built page in place. Links and
            // redirects inside it are not loaded.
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

        // The spinner is hidden once the page is handed to the WebView, even before the media
        // starts.
        progressBar.setVisibility(View.INVISIBLE);
    }
}
