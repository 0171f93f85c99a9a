/*
 * Plays one episode of the current anime on one of three outputs: a local ExoPlayer view, a Cast
 * receiver, or a WebView page used as a fallback. loadEpisode refreshes the toolbar and the stored
 * episode record, then starts an EpisodeStreamLoader. The loader's background step resolves the
 * source's links from a remote cache, a downloaded file or a tracker lookup. Its UI-thread step
 * writes the result back into the activity fields and calls initializePlayer, which either builds
 * HTML for the WebView or builds both players and hands control to one through setCurrentPlayer.
 * Playback errors move through the stream list in streamModel and can end in the web player, which
 * watches its own requests and switches back to ExoPlayer once a media URL shows up. Because
 * iPosEpisode, iPosSource, sourceModel and streamModel are shared by these steps, releasePlayer
 * has to run before they are changed and a new stream is built.
 */
package ani.appworld.ar.activity;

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
import ani.appworld.ar.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;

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

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeTracker;
import app.support.FullscreenChromeClient;
import app.support.PlayerEventForwarder;
import app.support.StreamModel;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

import org.apache.commons.io.FileUtils;

/**
 * Acts as the controller visibility listener so the activity toolbar follows the player controls,
 * and as the Player.Listener of both the local and the Cast player so their errors and state
 * changes come back here.
 */
public class Episode extends FragmentActivity
        implements StyledPlayerControlView.VisibilityListener, Player.Listener {

    /**
     * Bundle key for startAutoPlay, written in onSaveInstanceState and read back in initPage.
     */
    private static final String KEY_AUTO_PLAY = "auto_play";
    /**
     * Bundle key for startPosition, written and read in the same two places as KEY_AUTO_PLAY.
     */
    private static final String KEY_POSITION = "position";
    /**
     * When the launching intent carries any non-null value under this key, onCreate sets the VR
     * player theme before super.onCreate.
     */
    private static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";
    /**
     * Milliseconds stepped back when the activity resumes: a player at 65000 ms resumes at 55000
     * ms, and positions of 10000 ms or less are left as they are.
     */
    private static final int TIME_REWIND = 10000;
    /**
     * Taken from AppUtils.currentAnime when the activity object is built. It can be null, and in
     * that case onRestoreData and loadEpisode look the anime up by name.
     */
    private AnimeModel animeModel = AppUtils.currentAnime;
    /**
     * The source entry at iPosSource of the current episode. The loader replaces it, onPause
     * stores duration and position in it, and onPlaybackStateChanged reads the position once to
     * resume.
     */
    private AnimeModel.SourceModel sourceModel;
    private StyledPlayerView playerView;
    private StyledPlayerControlView castPlayerView;
    private SimpleExoPlayer exoPlayer;
    /**
     * Whichever of exoPlayer or mCastPlayer is active. It is null after releasePlayer, and
     * initializePlayer only builds new players while it is null.
     */
    private Player currentPlayer;
    private MediaItem mediaItem;
    private Button btnBuffer, btnQuality, btnEpisode;
    private ImageButton btnLock, btnBack, btnExoPrev2, btnExoNext2;
    private TextView txtEpisodeName;
    /**
     * Milliseconds after which the posted toolbarTask hides the toolbar.
     */
    private int DELAY_TOOLBAR = 10000;
    /**
     * Created together with the activity, so its posted tasks run on the UI thread. onDestroy
     * removes all of its callbacks.
     */
    private Handler mHandler = new Handler();
    private LinearLayout layoutToolbar;
    private ProgressBar progressBar;

    private MediaRouteButton btnCast;
    private CastContext mCastContext;
    private CastPlayer mCastPlayer;
    private CastStateListener castStateListener;

    /**
     * Together with startPosition, this is the state that setCurrentPlayer applies when there is
     * no previous player to copy from.
     */
    private boolean startAutoPlay;

    /**
     * C.TIME_UNSET means no saved position, and the player then starts at its default position.
     */
    private long startPosition;
    /**
     * Guards both toolbar animations, so repeated show or hide calls don't run the slide again.
     */
    private boolean isShowToolbar;

    // Web Player
    private MyWebView webPlayerView;
    /**
     * Replaced as a whole by the loader and by onPlayerError. The loader's onPreExecute also
     * blanks the fields of the instance it captured, which is this same object at that moment.
     */
    private StreamModel streamModel = new StreamModel();

    // Index
    private int iPosEpisode;
    /**
     * Index into the current episode's sources list. The loader copies it in and writes the same
     * value back.
     */
    private int iPosSource;

    /**
     * The most recently created loader, so onDestroy can cancel it.
     */
    private EpisodeStreamLoader loadDataAsync;

    /**
     * Builds a media source factory whose HTTP requests carry browser-like headers taken from the
     * current streamModel. It has to be called after streamModel holds the stream to play, and
     * mimeType must not be null. The MIME type chooses between HLS, DASH, SmoothStreaming and
     * plain progressive loading.
     */
    @NonNull
    private MediaSourceFactory getMediaSourceFactory(final String mimeType) {
        // Create a data source factory.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", AppUtils.httpAccept);
        headers.put("Accept-Language", AppUtils.httpAcceptLanguage);
        headers.put("User-Agent", AppUtils.userAgentFor(streamModel.referer));
        headers.put("Upgrade-Insecure-Requests", "1");
        // Referer is sent only when one is known. URLs that contain any of the ';'-separated
        // markers also get an Origin header derived from the referer and an open-ended Range
        // header asking for the file from byte 0.
        if (!AppUtils.isBlank(streamModel.referer)) {
            headers.put("Referer", streamModel.referer);
            if (AppUtils.containsAny(streamModel.url, "ok.ru", ";")) {
                headers.put("Origin", AppUtils.originOf(streamModel.referer, ""));
                headers.put("Range", "bytes=0-");
            }
        }
        // The OkHttp client is picked per referer. The headers become default properties, so every
        // request made through this factory carries them.
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(AppUtils.getInstance().getHttpClient(streamModel.referer));
        dataSourceFactory.setDefaultRequestProperties(headers);
        // Retry failed loads at least twice.
        DefaultLoadErrorHandlingPolicy loadPolicy = new DefaultLoadErrorHandlingPolicy(2);
        // Pick a media source factory by MIME type.
        if (mimeType.equalsIgnoreCase("application/x-mpegURL")) {
            // Chunkless preparation lets HLS prepare from playlist information without first
            // downloading media segments.
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(loadPolicy)
                    .setAllowChunklessPreparation(true);
        } else if (mimeType.equalsIgnoreCase("application/dash+xml")) {
            return new DashMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(loadPolicy);
        } else if (mimeType.equalsIgnoreCase("application/vnd.ms-sstr+xml")) {
            return new SsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(loadPolicy);
        } else {
            return new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(loadPolicy);
        }
    }

    /**
     * Makes the next player start at its default position and play on its own. Episode switches
     * call it so the old episode's position doesn't carry over.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Enters sticky immersive fullscreen, then slides the toolbar up and the side buttons left
     * over 500 ms.
     */
    private void hideToolbar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (isShowToolbar) {
            // The offset covers the toolbar plus the status bar: with a 120 px toolbar and a 60 px
            // status bar, the toolbar ends at -180.
            ObjectAnimator.ofFloat(layoutToolbar, "translationY", -layoutToolbar.getHeight() - AppUtils.statusBarHeight(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(btnCast, "translationX", -btnCast.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnLock, "translationX", -btnLock.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnBuffer, "translationX", -btnBuffer.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnQuality, "translationX", -btnQuality.getWidth()).setDuration(500).start();
            isShowToolbar = false;
        }

    }

    /**
     * Binds the views, sets up the Cast button, the back arrow, the buffer, quality and lock
     * buttons, the player views and the WebView, and restores the start state. It must run after
     * setContentView and before loadEpisode, because loadEpisode uses these views.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initPage(Bundle savedInstanceState) {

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

        // Buffer and quality start hidden. initializePlayer still updates the quality button's
        // enabled state and label later.
        btnBuffer.setVisibility(View.GONE);
        btnQuality.setVisibility(View.GONE);

        CastButtonFactory.setUpMediaRouteButton(this, btnCast);

        // If the shared Cast context can't be obtained, the catch leaves the Cast button dimmed
        // and disabled and mCastContext stays null.
        try {
            mCastContext = CastContext.getSharedInstance(this);
            // Alpha encodes Cast state: 0.3 means no devices, 0.8 means devices available but not
            // connected, 1 means connecting or connected.
            if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                btnCast.setAlpha(0.8f);
                btnCast.setEnabled(true);
            } else {
                btnCast.setAlpha(0.3f);
                btnCast.setEnabled(false);
            }
            // The listener is kept in a field so onDestroy can remove it from the shared Cast
            // context.
            castStateListener = newState -> {
                if (newState == CastState.NO_DEVICES_AVAILABLE) {
                    btnCast.setAlpha(0.3f);
                    btnCast.setEnabled(false);
                } else if (newState == CastState.NOT_CONNECTED) {
                    btnCast.setAlpha(0.8f);
                    btnCast.setEnabled(true);
                } else {
                    // Connecting or connected: pause local playback.
                    if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
                    // Local playback was paused just before this, so audio doesn't play on both
                    // the phone and the receiver.
                    btnCast.setAlpha(1f);
                    btnCast.setEnabled(true);
                }
            };
            mCastContext.addCastStateListener(castStateListener);
        } catch (RuntimeException runtimeException) {
            btnCast.setAlpha(0.3f);
            btnCast.setEnabled(false);
            runtimeException.printStackTrace();
        }

        // Tints the back arrow with the theme's iconColor attribute. SRC_IN keeps the arrow's
        // shape and replaces its colour.
        Drawable arrow = getResources().getDrawable(R.drawable.ic_arrow_back2);
        Resources.Theme theme = getTheme();
        TypedValue typedvalueattr = new TypedValue();
        theme.resolveAttribute(R.attr.iconColor, typedvalueattr, true);
        arrow.setColorFilter(typedvalueattr.data, PorterDuff.Mode.SRC_IN);

        btnBack.setImageDrawable(arrow);
        btnBack.setOnTouchListener(new TouchFeedbackListener());
        btnBack.setOnClickListener(v -> finishAndRemoveTask());

        // Buffer and quality labels come from stored preferences. AppUtils.selectedQuality is a
        // shared global that changeQuality overwrites later.
        btnBuffer.setText(String.valueOf(AppUtils.getInstance().getBufferSize(this)));
        AppUtils.selectedQuality = AppUtils.getInstance().getVideoQuality(this);
        btnQuality.setText(AppUtils.getInstance().getVideoQuality(this) + "p");
        btnQuality.setEnabled(false);
        btnQuality.setAlpha(0.3f);

        // Only the two sensor-pinned orientations count as locked and show the lock icon; any
        // other stored value shows the rotate icon.
        int orientation = AppUtils.getInstance().getScreenOrientation(this);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            btnLock.setImageResource(R.drawable.ic_screen_rot2);
        } else {
            btnLock.setImageResource(R.drawable.ic_screen_lock);
        }

        // The previous and next buttons call prevEpisode and nextEpisode, which raise and lower
        // the episode index.
        btnExoPrev2.setOnTouchListener(new TouchFeedbackListener());
        btnExoPrev2.setOnClickListener(v -> prevEpisode());
        btnExoNext2.setOnTouchListener(new TouchFeedbackListener());
        btnExoNext2.setOnClickListener(v -> nextEpisode());

        btnEpisode.setOnTouchListener(new TouchFeedbackListener());
        btnEpisode.setOnClickListener(v -> listEpisode());

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();

        castPlayerView = findViewById(R.id.cast_control_view);

        // A saved bundle restores play-when-ready and position; a fresh start clears them so
        // playback begins at the default position.
        if (savedInstanceState != null) {
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            clearStartPosition();
        }

        // Taps on the controls overlay toggle the toolbar.
        View videoSurfaceViewContainer = findViewById(R.id.exo_controls);
        videoSurfaceViewContainer.setOnClickListener(view -> {
            if (!isShowToolbar) {
                showToolbar();
            } else {
                hideToolbar();
            }
        });

        // Web Player
        webPlayerView = findViewById(R.id.webPlayerView);
        webPlayerView.setBackgroundColor(Color.TRANSPARENT);

        // JavaScript, DOM storage and autoplay without a user gesture are enabled so embedded
        // players run and the video.js page can call play() on its own. Mixed content is allowed
        // in compatibility mode.
        WebSettings webSettings = webPlayerView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webPlayerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webPlayerView, true);
        //noinspection deprecation
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        //noinspection deprecation
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowContentAccess(true);
        //noinspection deprecation
        webSettings.setAllowFileAccess(true);
        //noinspection deprecation
        webSettings.setAllowFileAccessFromFileURLs(true);
        //noinspection deprecation
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webPlayerView.setWebViewClient(new MyWebViewClient());
        // The chrome client is given the videoLayout container together with the web view.
        webPlayerView.setWebChromeClient(new FullscreenChromeClient((FrameLayout) findViewById(R.id.videoLayout), webPlayerView));
        // Toggles the toolbar on touch-down and returns false, so the touch still reaches the
        // page.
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

        // Starts the web view on a blank transparent page until a web stream is needed.
        initWebView();

    }

    /**
     * Loads a transparent, empty HTML page with an empty base URL, so the web view shows nothing
     * over the player.
     */
    private void initWebView() {
        // Load an empty transparent page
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
     * Has two paths. When streamModel asks for the web player, the native views are hidden and
     * showWebPlayer takes over. Otherwise the quality button is updated, and new players are built
     * only while currentPlayer is null. Callers that switch streams therefore call releasePlayer
     * first; otherwise only the button changes.
     */
    private void initializePlayer() {

        if (streamModel.useWebPlayer) {
            // The web view is made INVISIBLE rather than GONE so it keeps its layout.
            // showWebPlayer makes it visible once the HTML is loaded.
            webPlayerView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castPlayerView.setVisibility(View.GONE);
            showWebPlayer();
            return;
        }

        webPlayerView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        castPlayerView.setVisibility(View.GONE);

        // The quality button is active only for streams that report several qualities. Otherwise
        // it is dimmed and shows "---p".
        if (streamModel.hasQualities) {
            btnQuality.setAlpha(1f);
            btnQuality.setEnabled(true);
            btnQuality.setText(AppUtils.selectedQuality + "p");
        } else {
            btnQuality.setAlpha(0.3f);
            btnQuality.setEnabled(false);
            btnQuality.setText("---p");
        }

        // Video player
        if (currentPlayer == null) {

            // Falls back to the source at the current indexes when the loader didn't provide one.
            if (sourceModel == null) {
                sourceModel = animeModel.episodes.get(iPosEpisode).sources.get(iPosSource);
            }

            // With no resolved media URL, the referer page itself is given to the player.
            if (AppUtils.isBlank(streamModel.url)) {
                streamModel.url = streamModel.referer;
            }

            MediaItem.Builder builder =
                    new MediaItem.Builder().setUri(streamModel.url).setMimeType(streamModel.mimeType);
            if (!AppUtils.isBlank(streamModel.subtitleUrl)) {
                // The subtitle's language tag is the lower-cased AppUtils.animeSource, and the
                // default selection flag makes the player pick it without user action.
                builder.setSubtitles(Collections.singletonList(
                        new MediaItem.Subtitle(
                                Uri.parse(streamModel.subtitleUrl),
                                streamModel.subtitleMime,
                                AppUtils.animeSource.toLowerCase(),
                                C.SELECTION_FLAG_DEFAULT
                        )
                ));
            }
            mediaItem = builder.build();

            // The factory is built from streamModel at this moment, so its headers match the
            // stream being played.
            exoPlayer = new SimpleExoPlayer.Builder(this).setMediaSourceFactory(getMediaSourceFactory(streamModel.mimeType)).build();
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            // The player is not prepared here; setCurrentPlayer calls prepare once it decides
            // exoPlayer is the active player.
            exoPlayer.setPlayWhenReady(startAutoPlay);
            playerView.setPlayer(exoPlayer);

            // Any failure while creating the Cast player is only logged. If mCastPlayer stays
            // null, playback below stays on exoPlayer.
            try {
                mCastPlayer = new CastPlayer(mCastContext, new AppUtils.AppMediaItemConverter());
                mCastPlayer.addListener(this);
                mCastPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {

                    // A session starting later moves playback to the receiver.
                    @Override
                    public void onCastSessionAvailable() {
                        setCurrentPlayer(mCastPlayer);
                    }

                    // When the session ends, playback returns to exoPlayer, but only if it hasn't
                    // been released.
                    @Override
                    public void onCastSessionUnavailable() {
                        if (exoPlayer != null) {
                            setCurrentPlayer(exoPlayer);
                        }
                    }

                });

                castPlayerView.setPlayer(mCastPlayer);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            boolean castSessionAvailable = false;
            if (mCastPlayer != null) {
                castSessionAvailable = mCastPlayer.isCastSessionAvailable();
            }
            "isCastSessionAvailable: ".concat(String.valueOf(castSessionAvailable));
            // If a Cast session is already running, playback starts on the receiver; otherwise it
            // starts locally.
            setCurrentPlayer(castSessionAvailable ? mCastPlayer : exoPlayer);

        }

    }

    /**
     * Shows a dialog listing the anime's episodes. Tapping a row releases the player, clears the
     * start state and loads that episode.
     */
    private void listEpisode() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();

        @SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.dialog_list_episode, null);
        builderSingle.setView(dialogView);

        TextView txtTitle = dialogView.findViewById(R.id.txtAnimeName);
        RecyclerView mRecycler = dialogView.findViewById(R.id.recycler_view);

        txtTitle.setText(animeModel.title);

        // The stored copy is preferred so the list shows saved flags such as watched. The
        // in-memory model is used when nothing is stored.
        AnimeModel restoredModel = AnimeRepository.findByName(animeModel.title);
        if (restoredModel == null) {
            restoredModel = animeModel;
        }

        DetailAdapter detailAdapter = new DetailAdapter(this, restoredModel, iPosEpisode);
        detailAdapter.isLoading = false;
        mRecycler.setAdapter(detailAdapter);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mRecycler.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Scrolls the list to the episode that is playing.
        mRecycler.smoothScrollToPosition(iPosEpisode);

        AlertDialog alertDialog = builderSingle.create();

        // The tapped row position is used directly as the episode index, so the adapter's order
        // has to match animeModel.episodes.
        mRecycler.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
            try {
                releasePlayer();
                clearStartPosition();
                iPosEpisode = position;
                loadEpisode();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            alertDialog.dismiss();
        }));

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

    }

    /**
     * Runs these steps in order: set up ads, resolve the anime, set the navigation buttons and
     * title, update history, mark the episode watched and save it, optionally clean up old
     * downloads, store the last episode, update the counter, start the stream loader, and show the
     * toolbar with a hide timer. iPosEpisode must be a valid index into animeModel.episodes.
     */
    private void loadEpisode() {

        AdManager.init(this);

        if (animeModel == null) {
            animeModel = AnimeRepository.findByName(getIntent().getStringExtra("AnimeName"));
        }

        // Button prev
        btnExoPrev2.setEnabled(true);
        btnExoPrev2.setAlpha(1f);

        // Button next
        btnExoNext2.setEnabled(true);
        btnExoNext2.setAlpha(1f);

        // nextEpisode lowers the index, so index 0 is where "next" ends.
        if (iPosEpisode == 0) {
            btnExoNext2.setEnabled(false);
            btnExoNext2.setAlpha(0.3f);
        }

        // prevEpisode raises the index, so the last index is where "prev" ends: with 12 episodes,
        // index 11 disables it.
        if (iPosEpisode >= animeModel.episodes.size() - 1) {
            btnExoPrev2.setEnabled(false);
            btnExoPrev2.setAlpha(0.3f);
        }

        progressBar.setVisibility(View.VISIBLE);

        // Episode title
        String episodeTitle = animeModel.episodes.get(iPosEpisode).title.replace(animeModel.title, "")
                .trim().replaceAll(".*" + AppUtils.getStringRes(R.string.Episode), AppUtils.getStringRes(R.string.Episode)).trim();
        if (episodeTitle.length() <= 5) {
            episodeTitle = AppUtils.getStringRes(R.string.Episode) + " " + episodeTitle;
        }
        txtEpisodeName.setText(episodeTitle);

        AppUtils.getInstance().updateHistory(this);

        // Uses the stored copy of the anime when there is one. If the episode has no source at
        // iPosSource, sourceModel is set to null and the loader finds one.
        AnimeModel anime = AnimeRepository.findByName(animeModel.title);
        if (anime == null) {
            anime = animeModel;
        }
        if (anime.episodes.get(iPosEpisode).sources.size() > iPosSource) {
            sourceModel = anime.episodes.get(iPosEpisode).sources.get(iPosSource);
        } else {
            sourceModel = null;
        }

        // The episode is marked watched and saved before its stream is resolved.
        anime.episodes.get(iPosEpisode).watched = true;
        AnimeRepository.save(anime);

        // Delete other cached episode if exists
        if (AppUtils.getInstance().isAutoDeleteEnabled(this)) {
            String keepTitle = animeModel.episodes.get(iPosEpisode).title;
            Thread thread = new Thread(() -> {
                try {
                    for (AnimeModel.EpisodeModel episode : animeModel.episodes) {
                        if (!episode.watched || episode.title.equalsIgnoreCase(animeModel.episodes.get(iPosEpisode).title)) continue;
                        // The folder path is storePath/animeTitle/episodeTitle, stripped of every
                        // character outside word characters, digits, '_', '/', '.', '-' and one
                        // further letter range.
                        String episodePath = (AppUtils.storePath + "/" + animeModel.title + "/" + episode.title)
                                .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File file = new File(episodePath);
                        try {
                            FileUtils.deleteDirectory(file);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Storage size
                    String storageSize = "";
                    try {
                        String path = (AppUtils.storePath + "/" + animeModel.title)
                                .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File file = new File(path);
                        // A missing folder counts as 0 bytes. Commons IO rounds the size down to
                        // whole units, so 1,610,612,736 bytes shows as "1 GB".
                        long sizeInBytes = file.exists() ? FileUtils.sizeOfDirectory(file) : 0;
                        storageSize = FileUtils.byteCountToDisplaySize(sizeInBytes);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Reset episode cache
                    AnimeModel refreshed = AppUtils.getInstance().refreshAnime(animeModel);
                    for (AnimeModel.EpisodeModel episodeModel : refreshed.episodes) {
                        if (!episodeModel.watched || episodeModel.title.equalsIgnoreCase(keepTitle)) continue;
                        episodeModel.downloadState = 0;
                        episodeModel.downloadedBytes = 0;
                        episodeModel.sources.clear();
                    }
                    refreshed.storageSize = storageSize;
                    AnimeRepository.save(refreshed);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
            thread.start();
        }


        // Save last episode
        SharedPreferences sharePreferences = this.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePreferences.edit();
        editor.putString(animeModel.title, animeModel.episodes.get(iPosEpisode).title);
        editor.apply();

        // The counter counts from the end of the list: with 12 episodes, index 0 shows "12/12" and
        // index 11 shows "1/12".
        btnEpisode.setText((animeModel.episodes.size() - iPosEpisode) + "/" + animeModel.episodes.size());

        // Load episode
        progressBar.setVisibility(View.VISIBLE);
        // The serial executor runs loaders one at a time, in the order they were submitted.
        loadData().executeOnExecutor(AppUtils.SERIAL_EXECUTOR, animeModel.episodes.get(iPosEpisode).url);

        // Show toolbar
        showToolbar();

        // Timer to hide toolbar
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);

    }

    /**
     * Moves one step toward index 0 and does nothing when already there.
     */
    private void nextEpisode() {
        if (iPosEpisode > 0) {
            releasePlayer();
            clearStartPosition();
            iPosEpisode -= 1;
            loadEpisode();
        }
    }

    /**
     * Moves to the next higher index. loadEpisode disables the button that calls this at the last
     * index.
     */
    private void prevEpisode() {
        if (iPosEpisode < animeModel.episodes.size()) {
            releasePlayer();
            clearStartPosition();
            iPosEpisode += 1;
            loadEpisode();
        }
    }

    /**
     * Detaches each view before stopping and releasing its player, then clears every player field.
     * currentPlayer ends as null so the next initializePlayer builds new players. A second call
     * finds both player fields null and only clears currentPlayer.
     */
    private void releasePlayer() {

        // Exo
        if (exoPlayer != null) {
            playerView.setPlayer(null);
            exoPlayer.stop();
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
            mediaItem = null;
        }

        // Cast
        if (mCastPlayer != null) {
            castPlayerView.setPlayer(null);
            mCastPlayer.stop();
            mCastPlayer.removeListener(this);
            // Removing the session listener keeps the released Cast player from calling
            // setCurrentPlayer afterwards.
            mCastPlayer.setSessionAvailabilityListener(null);
            mCastPlayer.release();
            mCastPlayer = null;
        }

        currentPlayer = null;

    }

    /**
     * When the receiver has nothing loaded, builds Cast media for the current stream and sends it
     * with the given start position. Otherwise it seeks the active player and sets whether it
     * plays.
     */
    private void setCurrentItem(int index, long position, boolean playWhenReady) {
        if (currentPlayer == mCastPlayer && mCastPlayer.getCurrentTimeline().isEmpty()) {

            // Update to cast
            Thread thread = new Thread(() -> {
                String url = streamModel.url;
                if (!AppUtils.getInstance().isDirectUrl(streamModel.url, null)) {
                    try {
                        // Streams that aren't direct URLs go through proxyUrlFormat filled with
                        // the URL-encoded stream URL and referer. If encoding throws, the raw
                        // values are used instead.
                        url = String.format(AppUtils.proxyUrlFormat, URLEncoder.encode(streamModel.url, "utf-8"),
                                URLEncoder.encode(streamModel.referer, "utf-8"));
                    } catch (Exception ignored) {
                        url = String.format(AppUtils.proxyUrlFormat, streamModel.url, streamModel.referer);
                    }
                }

                String finalUrl = url;

                runOnUiThread(() -> {
                    try {
                        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                        movieMetadata.putString(MediaMetadata.KEY_TITLE, animeModel.title);
                        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, animeModel.episodes.get(iPosEpisode).title);
                        // The anime cover is attached as artwork for the receiver.
                        movieMetadata.addImage(new WebImage(Uri.parse(animeModel.coverUrl)));

                        MediaInfo.Builder builder = new MediaInfo.Builder(finalUrl);
                        builder.setContentUrl(finalUrl);
                        builder.setContentType(streamModel.mimeType);
                        builder.setMetadata(movieMetadata);
                        // HLS episodes are on-demand video too, so every stream goes to the receiver as buffered.
                        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
                        MediaInfo mediaInfo = builder.build();

                        MediaQueueItem mediaItem = new MediaQueueItem.Builder(mediaInfo).build();

                        // The ExoPlayer item carries the Cast queue item as its tag, together with
                        // the same subtitle used locally.
                        MediaItem.Builder mediaItemBuilder =
                                new MediaItem.Builder().setUri(finalUrl).setTag(mediaItem);
                        if (!AppUtils.isBlank(streamModel.subtitleUrl)) {
                            mediaItemBuilder.setSubtitles(Collections.singletonList(
                                    new MediaItem.Subtitle(
                                            Uri.parse(streamModel.subtitleUrl),
                                            streamModel.subtitleMime,
                                            AppUtils.animeSource.toLowerCase(),
                                            C.SELECTION_FLAG_DEFAULT
                                    )
                            ));
                        }
                        mCastPlayer.setMediaItem(mediaItemBuilder.build(), position);

                        progressBar.setVisibility(View.INVISIBLE);

                        // Open the cast chooser
                        btnCast.showDialog();

                    } catch (Throwable e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Error");
                        builder.setMessage(e.getMessage());
                        builder.setNegativeButton("Close", (dialog, id) -> {
                            mCastContext.getSessionManager().endCurrentSession(true);
                            if (mCastPlayer != null)
                                mCastPlayer.stop();
                            if (exoPlayer != null)
                                setCurrentPlayer(exoPlayer);
                        });
                        builder.show();
                    }
                });

            });
            thread.start();

        } else {
            currentPlayer.seekTo(index, position);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Switches playback to the given player. It does nothing if that player is already active. It
     * moves the previous player's position, play state and window to the new player, stops the
     * previous one, prepares exoPlayer when it is chosen, and then goes through setCurrentItem.
     */
    private void setCurrentPlayer(Player currentPlayer) {
        if (this.currentPlayer == currentPlayer) {
            return;
        }
        // View management.
        if (currentPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castPlayerView.hide();
        } else /* currentPlayer == castPlayer */ {
            playerView.setVisibility(View.GONE);
            castPlayerView.show();
        }

        // Player state management.
        long playbackPositionMs = startPosition;
        boolean playWhenReady = startAutoPlay;
        int windowIndex = 0;

        Player previousPlayer = this.currentPlayer;
        if (previousPlayer != null) {
            // Save state from the previous player.
            int playbackState = previousPlayer.getPlaybackState();
            // A player that had ended keeps the defaults, so switching after the end starts from
            // startPosition rather than the end.
            if (playbackState != Player.STATE_ENDED) {
                playbackPositionMs = previousPlayer.getCurrentPosition();
                playWhenReady = previousPlayer.getPlayWhenReady();
                windowIndex = previousPlayer.getCurrentWindowIndex();
            }
            previousPlayer.stop();
        }

        this.currentPlayer = currentPlayer;

        // Synchronize the player with the state of the current player.
        if (currentPlayer == exoPlayer) {
            exoPlayer.prepare();
            // Windows reported as C.INDEX_UNSET skip the seek.
            if (windowIndex != C.INDEX_UNSET) {
                exoPlayer.seekTo(windowIndex, playbackPositionMs);
            }
        }
        if (windowIndex != C.INDEX_UNSET) {
            // For exoPlayer this repeats the seek and applies play-when-ready. For the Cast player
            // with an empty timeline it sends the media.
            setCurrentItem(windowIndex, playbackPositionMs, playWhenReady);
        }
    }

    /**
     * Shows the toolbar below the status bar. The flags omit FULLSCREEN, so the status bar comes
     * back, and the side buttons slide back to their resting place.
     */
    private void showToolbar() {

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        if (!isShowToolbar) {
            // The toolbar moves down by the status bar height so it isn't covered.
            ObjectAnimator.ofFloat(layoutToolbar, "translationY", AppUtils.statusBarHeight(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(btnCast, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnLock, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnBuffer, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnQuality, "translationX", 0).setDuration(500).start();
            isShowToolbar = true;
        }

    }

    /**
     * Loads an HTML page into the web view. Direct media URLs get a video.js player, and any other
     * URL is embedded in an iframe. It then installs a client that watches the page's requests for
     * a media URL it can give back to ExoPlayer.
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
        // In portrait the iframe is placed 125 px from the top and given 60% of the height.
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
        // The markers are split on ';'. A URL containing any of them is played with video.js,
        // which needs its stylesheet and scripts in the head.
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
            html.append("<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n");
            // The URL and MIME type are entity-encoded because they are placed inside quoted HTML
            // attributes.
            html.append("    <source src=\"").append(htmlAttr(streamModel.url)).append("\" type=\"").append(htmlAttr(streamModel.mimeType)).append("\">\n");
            html.append("</video>\n");
            html.append("<script>\n");
            html.append("var player = videojs('webPlayer');\n");
            html.append("player.play();\n");
            html.append("</script>\n");
        } else {
            html.append("<iframe src=\"").append(htmlAttr(streamModel.url)).append("\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">");
            html.append("</iframe>");
        }
        html.append("</body></html>");
        // The referer is the base URL, so relative URLs in the page resolve against it.
        webPlayerView.loadDataWithBaseURL(streamModel.referer, html.toString(), "text/html", "UTF-8", "");
        webPlayerView.setVisibility(View.VISIBLE);

        // The count starts at 2, so the first matching media request makes it 3 and triggers the
        // switch, and later requests push it past 3 and are ignored. onPlayerError checks for less
        // than 2 to decide whether the web player has already been tried.
        streamModel.interceptCount = 2;

        webPlayerView.setWebViewClient(new MyWebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Requests to the analytics host are skipped. This callback runs off the UI
                // thread, which is why the switch is posted with runOnUiThread.
                if (!url.contains("google-analytics.com") && AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount += 1;
                    if (streamModel.interceptCount == 3) {
                        AppUtils.recordStreamUrl(url);
                        runOnUiThread(() -> {
                            webPlayerView.setVisibility(View.GONE);
                            webPlayerView.loadUrl("about:blank");
                            // Points streamModel at the intercepted URL, leaves web mode and
                            // rebuilds the native players. Releasing first is needed because
                            // initializePlayer only builds when currentPlayer is null.
                            streamModel.url = request.getUrl().toString();
                            streamModel.useWebPlayer = false;
                            releasePlayer();
                            initializePlayer();
                        });
                    }
                }
                // The request is passed on unchanged, so the page keeps loading while the switch
                // happens.
                return super.shouldInterceptRequest(view, request);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            // The older string-based callback uses the same counting and switch as the
            // request-based one above.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.contains("google-analytics.com") && AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount += 1;
                    if (streamModel.interceptCount == 3) {
                        AppUtils.recordStreamUrl(url);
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
        });

        progressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Returns "" for null and HTML-encodes anything else, so "a&b" becomes "a&amp;b" and a double
     * quote becomes "&quot;".
     */
    private static String htmlAttr(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    /**
     * Records the active player's play-when-ready and content position, with negative positions
     * raised to 0. Nothing changes when there is no player.
     */
    private void updateStartPosition() {
        if (currentPlayer != null) {
            startAutoPlay = currentPlayer.getPlayWhenReady();
            startPosition = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    // region *** Events - Button ***

    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        String[] bufferList = {String.valueOf(0), String.valueOf(5), String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.buffer));
        builder.setItems(bufferList, (dialog, item) -> {
            final int bufferTime;
            switch (item) {
                case 0:
                    bufferTime = 0;
                    break;
                case 1:
                    bufferTime = 5;
                    break;
                case 2:
                    bufferTime = 10;
                    break;
                case 3:
                    bufferTime = 15;
                    break;
                case 4:
                    bufferTime = 20;
                    break;
                case 5:
                    bufferTime = 30;
                    break;
                default:
                    bufferTime = 15;
                    break;
            }
            // Prefs
            AppUtils.getInstance().setBufferSize(getApplicationContext(), bufferTime);
            btnBuffer.setText(String.valueOf(bufferTime));

            releasePlayer();
            initializePlayer();
        });
        builder.show();
    }

    /**
     * Stores the picked quality globally and in preferences, then runs a new loader so the stream
     * is resolved again rather than reusing streamModel.
     */
    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // The five labels come from AppUtils.qualityOptions, and the picked row index reads back
        // the same array entry.
        String[] qualityOptions = {
                AppUtils.qualityOptions[0] + "p", AppUtils.qualityOptions[1] + "p", AppUtils.qualityOptions[2] + "p",
                AppUtils.qualityOptions[3] + "p", AppUtils.qualityOptions[4] + "p"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.quality));
        builder.setItems(qualityOptions, (dialog, selectedIndex) -> {
            // Update variable
            AppUtils.selectedQuality = AppUtils.qualityOptions[selectedIndex];
            // Prefs
            AppUtils.getInstance().setVideoQuality(getApplicationContext(), AppUtils.selectedQuality);
            // Update button
            String displayText = AppUtils.selectedQuality + "p";
            btnQuality.setText(displayText);
            // Update player
            releasePlayer();
            // A new loader is created each time because an AsyncTask instance can run only once.
            loadDataAsync = loadData();
            loadDataAsync.executeOnExecutor(AppUtils.SERIAL_EXECUTOR, animeModel.episodes.get(iPosEpisode).url);
        });
        builder.show();
    }

    // endregion
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishAndRemoveTask();
        }

        if (currentPlayer == exoPlayer) {
            return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else if (currentPlayer == mCastPlayer) {
            return castPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }

        return super.dispatchKeyEvent(event);

    }

    /**
     * Toggles between a pinned orientation and free sensor rotation. Pinning keeps the side the
     * device is on now, portrait or landscape. The new value is stored, applied and the toolbar
     * hide timer is restarted.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int orientation = AppUtils.getInstance().getScreenOrientation(this);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppUtils.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                AppUtils.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            btnLock.setImageResource(R.drawable.ic_screen_lock);
        } else {
            btnLock.setImageResource(R.drawable.ic_screen_rot2);
            AppUtils.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        try {
            setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    // region *** Base Override ***

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        if (intent.getStringExtra(SPHERICAL_STEREO_MODE_EXTRA) != null) {
            setTheme(R.style.PlayerTheme_VR);
        }

        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(this, AppUtils.getInstance().getAppTheme(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Init source
        if (AppUtils.animeSource == null) {
            SharedPreferences sharePreferences = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String sourceName = sharePreferences.getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.saveSource(getApplicationContext(), sourceName);
            AppUtils.animeSource = sourceName;
        }
        AppUtils.userPrefsName = "AnimeArabicInfo";
        AppUtils.prefsName = "AnimeArabic_preferences";
        // Drops tasks still queued in the shared pool; tasks already running are not stopped by
        // this.
        AppUtils.threadPool.getQueue().clear();

        setContentView(R.layout.activity_episode);

        // Swipe back
        SwipeBackHelper.attach(this, new SwipeBackConfig.SwipeBackConfigBuilder()
                .position(SwipeDirection.LEFT)
                .sensitivity(1F)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8F)
                .scrimEndAlpha(0F)
                .velocityThreshold(2400F)
                .distanceThreshold(0.25F)
                .edge(true)
                .edgeSize(0.1F)
                .build());

        // Initialize view
        initPage(savedInstanceState);

        // Restore data
        if (animeModel == null) {
            onRestoreData(savedInstanceState);
        }

        // The saved bundle's index wins over the intent's, and the intent's wins over the default
        // 0.
        iPosEpisode = intent.getIntExtra("iPosEpisode", 0);
        if (savedInstanceState != null) {
            iPosEpisode = savedInstanceState.getInt("iPosEpisode", iPosEpisode);
        }

        // Start load first episode
        // Default start index is 0.
        loadEpisode();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }

        // Cancel timer
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        releasePlayer();

        if (mCastContext != null && castStateListener != null) {
            mCastContext.removeCastStateListener(castStateListener);
        }

        // Release web view
        AppUtils.getInstance().destroyWebView(webPlayerView);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        releasePlayer();
        clearStartPosition();
        setIntent(intent);
        iPosEpisode = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentPlayer == exoPlayer) {
            if (currentPlayer != null) {
                currentPlayer.setPlayWhenReady(false);
            } else {
                startAutoPlay = false;
            }
        }

        // Save current player info
        try {
            sourceModel.duration = currentPlayer.getDuration();
            sourceModel.position = Math.max(0L, currentPlayer.getContentPosition());
            AnimeModel anime = AnimeRepository.findByName(animeModel.title);
            if (anime == null) {
                anime = animeModel;
            }
            if (iPosEpisode < anime.episodes.size()) {
                anime.episodes.get(iPosEpisode).watched = true;
                anime.episodes.get(iPosEpisode).durationText = AppUtils.formatDuration(sourceModel.duration);
                anime.episodes.get(iPosEpisode).sources.set(iPosSource, sourceModel);
                anime.episodes.get(iPosEpisode).progress = (float) sourceModel.position / (float) sourceModel.duration;
                AnimeRepository.save(anime);
            }
            updateStartPosition();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        try {
            if (currentPlayer == exoPlayer) {
                if (currentPlayer != null) {
                    if (currentPlayer.getCurrentPosition() > TIME_REWIND) {
                        currentPlayer.seekTo(0, currentPlayer.getCurrentPosition() - TIME_REWIND);
                    }
                    currentPlayer.setPlayWhenReady(true);
                } else {
                    startAutoPlay = true;
                }
            }

            setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Data to store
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
     * Fills animeModel only when it is missing, overwrites the global paths and only ever turns
     * the ads-removed flag on.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (animeModel == null) {
                animeModel = AnimeRepository.findByName(savedInstanceState.getString("AnimeName"));
            }
            AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            AppUtils.storePath = savedInstanceState.getString("STORE_PATH");
            if (savedInstanceState.getBoolean("DisableAds", false)) {
                AdManager.adsRemoved = true;
            }
            iPosEpisode = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            showToolbar();
        } else {
            hideToolbar();
        }
    }

    @Override
    public void onPlayerError(PlaybackException e) {
        if (currentPlayer == mCastPlayer) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(e.getMessage());
            builder.setNegativeButton("Close", (dialog, id) -> {
                mCastContext.getSessionManager().endCurrentSession(true);
                if (mCastPlayer != null)
                    mCastPlayer.stop();
                if (exoPlayer != null)
                    setCurrentPlayer(exoPlayer);
            });
            builder.show();

        } else if ((AppUtils.containsAny(streamModel.referer, AppUtils.noRetryHosts, ";")) || streamModel.index >= streamModel.streams.size()) {

            progressBar.setVisibility(View.INVISIBLE);

            // showWebPlayer sets interceptCount to 2, so this opens the web player at most once
            // for a StreamModel that has already gone through it.
            if (!AppUtils.isBlank(streamModel.url) && streamModel.interceptCount < 2) {
                streamModel.useWebPlayer = true;
                initializePlayer();
            }

            updateStartPosition();
            showToolbar();

        } else {

            // The next stream is picked off the UI thread and the player is built back on it. With
            // index 0, selectStreamAt is asked for stream 1.
            releasePlayer();
            clearStartPosition();
            Thread thread = new Thread(() -> {
                streamModel = AppUtils.getInstance().selectStreamAt(sourceModel.links, streamModel.index + 1);
                runOnUiThread(this::initializePlayer);
            });
            thread.start();

        }
    }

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
                if (sourceModel.position > 0L) {
                    if (sourceModel.position > 10000) {
                        currentPlayer.seekTo(0, sourceModel.position - 10000);
                    } else {
                        currentPlayer.seekTo(0, sourceModel.position);
                    }
                    sourceModel.position = 0L;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // endregion

    private Runnable toolbarTask = () -> hideToolbar();

    /**
     * Resolves the string resource and shows it as a long toast.
     */
    private void showToast(int message) {
        showToast(getString(message));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates a loader and stores it in loadDataAsync. The caller still has to execute it.
     */
    private EpisodeStreamLoader loadData() {
        return loadDataAsync = new EpisodeStreamLoader(this);
    }

    /**
     * Resolves the stream for one episode. It snapshots the activity's fields when built, resolves
     * links in the background and writes everything back on the UI thread. The weak reference
     * keeps the loader from holding a finished activity.
     */
    private static class EpisodeStreamLoader extends AsyncTask<String, Void, AnimeModel.SourceModel> {

        private WeakReference<Episode> activityRef;
        private AnimeModel anime;
        private AnimeModel.SourceModel source;
        private StreamModel stream;
        int episodeIndex, sourceIndex;
        /**
         * Set to false when links came from the remote cache, so they aren't uploaded back to it.
         */
        boolean shouldCache = true;

        private EpisodeStreamLoader(Episode episode) {
            this.activityRef = new WeakReference<>(episode);
            // The reference can't be null here, since the constructor is called with the live
            // activity.
            this.anime = activityRef.get().animeModel;
            this.source = activityRef.get().sourceModel;
            this.stream = activityRef.get().streamModel;
            this.episodeIndex = activityRef.get().iPosEpisode;
            this.sourceIndex = activityRef.get().iPosSource;
        }

        @Override
        protected void onPreExecute() {
            // Reset stream state
            stream.url = "";
            stream.referer = "";
            stream.useWebPlayer = false;
            stream.hasQualities = false;
        }

        @Override
        protected AnimeModel.SourceModel doInBackground(String... params) {

            // Query cached links for this episode
            if ((this.source == null || this.source.links.size() == 0)) {
                try {
                    if (AppUtils.globalSourceEnabled) {
                        String name = AppUtils.encodeForQuery(anime.title);
                        String episode = AppUtils.encodeForQuery(anime.episodes.get(episodeIndex).title);
                        String url = AppUtils.encodeForQuery(anime.episodes.get(episodeIndex).url);
                        String httpLink = String.format(AppUtils.globalSourceUrlFormat, "AnimeArabic", name, episode, url);
                        String httpResult = AppUtils.httpGet(httpLink, 20000);
                        if (httpResult != null && !httpResult.isEmpty()) {
                            AnimeModel.SourceModel newSource = AnimeRepository.parseSource(httpResult);
                            if (newSource != null && newSource.links.size() > 0) {
                                shouldCache = false;
                                this.source = newSource;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Check for cached video
            String filePath = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            stream.url = AppUtils.findLocalFile(filePath, AppUtils.storePath);
            if (!AppUtils.isBlank(stream.url)) {
                stream.mimeType = AppUtils.mimeTypeOf(stream.url);
                return this.source;
            }

            // Drop the links if any of them is no longer playable
            if (this.source != null && this.source.links.size() > 0) {
                boolean containsInvalidLinks = false;
                for (String link : this.source.links) {
                    String referer = "";
                    if (link.contains("->")) {
                        String[] linkParts = link.split("->");
                        referer = linkParts[0];
                        link = linkParts[1];
                    }
                    if (!AppUtils.isPlayableSource(link, referer)) {
                        containsInvalidLinks = true;
                        break;
                    }
                }
                if (containsInvalidLinks) {
                    this.source.links.clear();
                }
            }

            // Get source if not cached
            if (this.source == null || this.source.links.size() == 0) {
                shouldCache = true;
                if (this.anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    this.source = AnimeTracker.getInstance().findSource(this.anime.episodes.get(episodeIndex).sources.get(sourceIndex), anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                } else {
                    this.source = AnimeTracker.getInstance().findSource(null, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                }
            }

            // Set URL
            if (AppUtils.isBlank(stream.url) && this.source != null) {
                stream = AppUtils.getInstance().selectStream(this.source.links);
            }
            stream.mimeType = AppUtils.mimeTypeOf(stream.url);

            return this.source;
        }

        @Override
        protected void onPostExecute(AnimeModel.SourceModel newSource) {

            // doInBackground returns this.source, so both names point to the same object when it
            // isn't null.
            if (this.source == null) {
                this.source = newSource;
            } else {
                this.source.links = newSource.links;
                this.source.position = newSource.position;
                this.source.info = newSource.info;
                this.source.duration = newSource.duration;
            }

            AnimeModel anime = AnimeRepository.findByName(this.anime.title);
            if (anime == null) {
                anime = this.anime;
            }
            // The stored copy may list fewer episodes, and then nothing is saved or uploaded.
            if (episodeIndex < anime.episodes.size()) {
                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    // Replaces the source at sourceIndex, or appends it when the episode has fewer
                    // sources.
                    anime.episodes.get(episodeIndex).sources.set(sourceIndex, source);
                } else {
                    anime.episodes.get(episodeIndex).sources.add(source);
                }
                AnimeRepository.save(anime);
                this.anime = anime;

                // Save source links to the cache
                if (shouldCache && AppUtils.globalSourceEnabled && newSource != null && !newSource.links.isEmpty()) {
                    // The cache key removes the anime title and turns each run of characters other
                    // than digits, '.' and ',' into "_": "Show 12" becomes " 12", then "_12".
                    String title = anime.episodes.get(episodeIndex).title
                            .replace(anime.title, "")
                            .replaceAll("[^\\d.,]+", "_")
                            .replaceAll("_+", "_").trim();
                    String sourceJson = AnimeRepository.toJson(this.source);
                    AppUtils.uploadGlobalSource("AnimeArabic", anime.title, title, sourceJson);
                }
            }

            // Results are applied only if the activity still exists. initializePlayer builds new
            // players only if the player was released before this loader started.
            if (activityRef.get() != null) {
                activityRef.get().animeModel = this.anime;
                activityRef.get().sourceModel = source;
                activityRef.get().streamModel = stream;
                activityRef.get().iPosEpisode = episodeIndex;
                activityRef.get().iPosSource = sourceIndex;
                activityRef.get().initializePlayer();
            }

        }

    }

    // region *** Player.Listener ***

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        // This and the following Player.Listener callbacks pass their arguments, together with
        // this activity, to PlayerEventForwarder.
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

    @Override
    public void onCues(List cues) {
        // The list form of onCues is the older cue callback and is forwarded the same way as the
        // CueGroup form.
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
    public void onPlayerErrorChanged(PlaybackException playbackException) {
        PlayerEventForwarder.onPlayerErrorChanged(this, playbackException);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The combined play-when-ready and state callback is still forwarded, alongside the
        // separate onPlaybackStateChanged handled earlier.
        PlayerEventForwarder.onPlayerStateChanged(this, playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
        PlayerEventForwarder.onPlaylistMetadataChanged(this, mediaMetadata);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Both forms of the discontinuity callback are forwarded, the reason-only one and the one
        // that carries the old and new positions.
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
    public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
        PlayerEventForwarder.onTrackSelectionParametersChanged(this, trackSelectionParameters);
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
        // The last forwarded callback. onPlayerError and onPlaybackStateChanged are the only
        // listener events this activity handles itself.
        PlayerEventForwarder.onVolumeChanged(this, volume);
    }

    // endregion

}
