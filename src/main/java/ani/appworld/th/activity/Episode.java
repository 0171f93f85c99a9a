/*
 * Plays one anime episode through a local ExoPlayer, a Cast receiver or an HTML page in a WebView.
 * loadEpisode updates buttons, title, history and the watched flag, then starts LoadDataTask,
 * which resolves a SourceModel and StreamModel off the main thread, writes them back into the
 * activity and calls initializePlayer. Players are built only while currentPlayer is null, so
 * every switch of episode, buffer or quality calls releasePlayer first. A media request made by
 * the web page becomes the stream and rebuilds the native player, while player errors step through
 * alternative streams. Progress is stored via AnimeRepository on load and in onPause.
 */
package ani.appworld.th.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.SourceModel;
import ani.appworld.th.adapter.DetailAdapter;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.AnimeThaiSource;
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
import com.google.android.exoplayer2.text.Cue;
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
 * Full-screen episode player that is the controller-visibility listener for the player view and
 * the Player.Listener for both the local ExoPlayer and the CastPlayer, so every player callback
 * below can come from either player.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {
    /**
     * Bundle keys for startAutoPlay and startPosition, written in onSaveInstanceState and read
     * back in initPage.
     */
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_POSITION = "position";
    /**
     * Intent extra that onCreate only checks for presence; any non-null value switches the theme
     * before super.onCreate.
     */
    private static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";
    /**
     * Milliseconds taken off a resume point, both for a saved position on STATE_READY and in
     * onResume; a 95000 ms position resumes at 85000 ms.
     */
    private static final int TIME_REWIND = 10000;
    private Button btnQuality, btnBuffer, btnEpisode;
    private ImageButton btnExoNext2, btnBack, btnExoPrev2, btnLock;
    private MediaRouteButton btnCast;

    private TextView txtEpisodeName;
    private StyledPlayerControlView castPlayerView;
    private LinearLayout layoutToolbar;
    private SimpleExoPlayer exoPlayer;
    private CastPlayer mCastPlayer;
    private CastContext mCastContext;
    private CastStateListener castStateListener;
    private StyledPlayerView playerView;
    private Player currentPlayer;
    private MediaItem mediaItem;
    /**
     * Seed state for a new player: setCurrentPlayer starts from these when there is no previous
     * player to copy from, and clearStartPosition resets them for each fresh episode.
     */
    private boolean startAutoPlay = false;
    private long startPosition = 0;
    private MyWebView webPlayerView;
    /**
     * Read once from a static at construction; it can be null after a process restart, which is
     * why onCreate and loadEpisode look the anime up again.
     */
    private AnimeModel animeModel = AppUtils.currentAnime;
    private AnimeModel.SourceModel sourceModel;

    /**
     * Milliseconds before toolbarTask hides the toolbar once loadEpisode or lockScreen schedules
     * it.
     */
    private int DELAY_TOOLBAR = 10000;
    private Runnable toolbarTask = () -> hideToolbar();
    private Handler mHandler = new Handler();
    /**
     * Whether the toolbar is slid in; showToolbar and hideToolbar check it so repeated calls do
     * not replay the slide animations.
     */
    private boolean isShowToolbar = false;

    /**
     * iPosEpisode indexes animeModel.episodes, where index 0 is the last episode by the counter in
     * loadEpisode, so "next" decrements it; iPosSource picks which entry of that episode's sources
     * is used.
     */
    private int iPosEpisode = 0, iPosSource = 0;
    /**
     * Current stream description; LoadDataTask and onPlayerError replace the whole object, and the
     * web-player interceptor rewrites its url and useWebPlayer.
     */
    private StreamModel streamModel = new StreamModel();
    private ProgressBar progressBar;
    /**
     * Kept so onDestroy can cancel a task that is still resolving links.
     */
    private LoadDataTask loadDataAsync;

    /**
     * Makes the next player start playing at its default position; C.TIME_UNSET as a seek position
     * makes ExoPlayer use the item's default start, and a saved sourceModel position is applied
     * later in onPlaybackStateChanged.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Builds the media source factory for the current streamModel: every request carries the
     * Accept, language, user agent and upgrade headers, plus Referer when one exists. The mime
     * type picks HLS, DASH, SmoothStreaming or, for any other type, a progressive source, all
     * sharing one OkHttp data source factory and one load error policy. For example an m3u8 mime
     * type yields an HLS factory with chunkless preparation enabled.
     */
    @NonNull
    private MediaSourceFactory getMediaSourceFactory(String mimeType) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", AppUtils.httpAccept);
        headers.put("Accept-Language", AppUtils.httpAcceptLanguage);
        headers.put("User-Agent", AppUtils.getUserAgent(streamModel.referer));
        headers.put("Upgrade-Insecure-Requests", "1");

        // Origin and an open-ended Range header are added only when there is a referer and the
        // stream URL contains the host listed in the containsAny call; containsAny splits its
        // token list on the semicolon.
        if (!AppUtils.isBlank(streamModel.referer)) {
            headers.put("Referer", streamModel.referer);
            if (AppUtils.containsAny(streamModel.url, "ok.ru", ";")) {
                headers.put("Origin", AppUtils.getBaseUrl(streamModel.referer, ""));

                headers.put("Range", "bytes=0-");
            }
        }

        // The HTTP client is obtained per referer, and setDefaultRequestProperties attaches the
        // header map to every request the data sources make.
        OkHttpDataSource.Factory okHttpDataSourceFactory = new OkHttpDataSource.Factory(AppUtils.getInstance().getHttpClient(streamModel.referer));
        okHttpDataSourceFactory.setDefaultRequestProperties(headers);

        // The constructor argument is the minimum loadable retry count, so a failing segment or
        // file is retried at least twice before ExoPlayer reports an error.
        DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(2);

        if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_M3U8)) {
            return new HlsMediaSource.Factory(okHttpDataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).setAllowChunklessPreparation(true);
        } else if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_MPD)) {
            return new DashMediaSource.Factory(okHttpDataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        } else if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_SS)) {
            return new SsMediaSource.Factory(okHttpDataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        } else {
            return new ProgressiveMediaSource.Factory(okHttpDataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        }
    }

    /**
     * Enters immersive fullscreen, then slides the top toolbar up by its own height plus the
     * status bar height and each right-hand button out to the right by its own width over 500 ms.
     * The system flags are applied on every call; the animations run only while the toolbar is
     * shown.
     */
    private void hideToolbar() {
        // Hide status bar & navigation bar
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        if (isShowToolbar) {
            ObjectAnimator.ofFloat(layoutToolbar, "translationY", -layoutToolbar.getHeight() - AppUtils.getStatusBarHeight(this)).setDuration(500).start();

            ObjectAnimator.ofFloat(btnCast, "translationX", btnCast.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnLock, "translationX", btnLock.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnBuffer, "translationX", btnBuffer.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnQuality, "translationX", btnQuality.getWidth()).setDuration(500).start();

            isShowToolbar = false;
        }
    }

    /**
     * Binds the views and wires their listeners; it must run before loadEpisode because
     * loadEpisode and initializePlayer use these fields without null checks. It also restores
     * startAutoPlay and startPosition from the bundle, or resets them when there is none, and
     * configures the WebView used as the fallback player.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initPage(Bundle savedInstanceState) {
        layoutToolbar = (LinearLayout) findViewById(R.id.layout_toolbar);

        btnCast = (MediaRouteButton) findViewById(R.id.btn_cast);
        btnLock = (ImageButton) findViewById(R.id.btn_lock);

        btnBuffer = (Button) findViewById(R.id.btn_buffer);

        btnQuality = (Button) findViewById(R.id.btn_quality);

        txtEpisodeName = (TextView) findViewById(R.id.txt_episode_name);
        btnBack = (ImageButton) findViewById(R.id.btn_back);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnEpisode = (Button) findViewById(R.id.btn_episode);
        btnExoPrev2 = (ImageButton) findViewById(R.id.btnExoPrev2);
        btnExoNext2 = (ImageButton) findViewById(R.id.btnExoNext2);

        btnBuffer.setVisibility(View.GONE);
        btnQuality.setVisibility(View.GONE);

        CastButtonFactory.setUpMediaRouteButton(this, btnCast);
        // CastContext.getSharedInstance throws a RuntimeException when Cast cannot be initialised;
        // the catch leaves the button dimmed and disabled and mCastContext null, so CastPlayer
        // creation in initializePlayer fails in its own catch and only the local player is used.
        try {
            mCastContext = CastContext.getSharedInstance(this);
            if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                btnCast.setAlpha(0.8f);
                btnCast.setEnabled(true);
            } else {
                btnCast.setAlpha(0.3f);
                btnCast.setEnabled(false);
            }
            // Button states: no devices gives 0.3 alpha and disabled, devices without a session
            // give 0.8 and enabled, and any other state, such as connecting or connected, pauses
            // the local player and shows the button at full alpha.
            castStateListener = state -> {
                if (state == CastState.NO_DEVICES_AVAILABLE) {
                    btnCast.setAlpha(0.3f);
                    btnCast.setEnabled(false);
                } else {
                    if (state == CastState.NOT_CONNECTED) {
                        btnCast.setAlpha(0.8f);
                        btnCast.setEnabled(true);
                    } else {
                        if (exoPlayer != null) {
                            exoPlayer.setPlayWhenReady(false);
                        }
                        btnCast.setAlpha(1f);
                        btnCast.setEnabled(true);
                    }
                }
            };
            mCastContext.addCastStateListener(castStateListener);

        } catch (RuntimeException e) {
            btnCast.setAlpha(0.3f);
            btnCast.setEnabled(false);
            e.printStackTrace();
        }

        // The back icon is tinted with the theme's defaultColor attribute, resolved at runtime so
        // it follows the theme applied in onCreate.
        Drawable icon = getResources().getDrawable(R.drawable.ic_back);
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.defaultColor, typedValue, true);
        icon.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        btnBack.setImageDrawable(icon);

        btnBack.setOnTouchListener(new TouchFeedbackListener());
        btnBack.setOnClickListener(v -> finishAndRemoveTask());

        // The quality button starts disabled; initializePlayer enables it only when the resolved
        // stream reports alternative qualities.
        btnBuffer.setText(String.valueOf(AppUtils.getInstance().getBufferSize(this)));
        AppUtils.selectedQuality = AppUtils.getInstance().getVideoQuality(this);
        btnQuality.setText(AppUtils.getInstance().getVideoQuality(this) + "p");
        btnQuality.setEnabled(false);
        btnQuality.setAlpha(0.3f);

        // A saved sensor-landscape or sensor-portrait orientation means rotation is locked, and
        // the icon then shows ic_rotate_auto; lockScreen swaps between the two states.
        int orientation = AppUtils.getInstance().getScreenOrientation(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            btnLock.setImageResource(R.drawable.ic_rotate_auto);
        } else {
            btnLock.setImageResource(R.drawable.ic_rotate_lock);
        }

        btnExoPrev2.setOnTouchListener(new TouchFeedbackListener());
        btnExoPrev2.setOnClickListener(v -> prevEpisode());

        btnExoNext2.setOnTouchListener(new TouchFeedbackListener());
        btnExoNext2.setOnClickListener(v -> nextEpisode());

        btnEpisode.setOnTouchListener(new TouchFeedbackListener());
        btnEpisode.setOnClickListener(v -> listEpisode());

        playerView = (StyledPlayerView) findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();

        castPlayerView = findViewById(R.id.cast_control_view);

        // A saved bundle carries the position stored by onSaveInstanceState; without one the
        // player starts fresh via clearStartPosition.
        if (savedInstanceState != null) {
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            clearStartPosition();
        }

        // Tapping the player's control overlay toggles the custom toolbar, separately from the
        // controller visibility callback.
        findViewById(R.id.exo_controls).setOnClickListener(v -> {
            if (!isShowToolbar) {
                showToolbar();
            } else {
                hideToolbar();
            }
        });

        webPlayerView = (MyWebView) findViewById(R.id.webPlayerView);
        webPlayerView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webPlayerView.getSettings();
        // JavaScript, DOM storage and playback without a user gesture are needed by the page built
        // in showWebPlayer, whose script calls player.play() as soon as it loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webPlayerView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webPlayerView, true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webPlayerView.setWebViewClient(new MyWebViewClient());
        webPlayerView.setWebChromeClient(new FullscreenChromeClient(findViewById(R.id.videoLayout), webPlayerView));
        // Toggles the toolbar on each touch-down but returns false, so the WebView still receives
        // the touch and the embedded player's controls keep working.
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
        // A placeholder page is loaded now; showWebPlayer replaces it only when the stream needs
        // the web player.
        initWebView();
    }

    /**
     * Loads a minimal transparent page with a zero-margin, full-size body, so the WebView shows no
     * content over the player area until showWebPlayer loads a real page.
     */
    private void initWebView() {
        String html = "<html><head>" + "\n";
        html += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />" + "\n";
        html += "<style>" + "\n";
        html += " body {" + "\n";
        html += "    background-color:transparent;" + "\n";
        html += "    margin: 0;" + "\n";
        html += "    padding: 0;" + "\n";
        html += "    width: 100%;" + "\n";
        html += "    height: 100%;" + "\n";
        html += " }" + "\n";
        html += "</style>" + "\n";
        html += "</head>" + "\n";
        html += "<body>" + "\n";
        html += "<br><br><br>" + "</body></html>";
        webPlayerView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Shows either the web player or the native player for the current streamModel. The native
     * branch creates players only while currentPlayer is null, so callers must call releasePlayer
     * first or the old player keeps playing. A blank stream URL falls back to the referer, an
     * optional subtitle track is attached, and a CastPlayer is created next to the ExoPlayer;
     * whichever has an active session becomes current through setCurrentPlayer.
     */
    private void initializePlayer() {
        if (streamModel.useWebPlayer) {
            // The WebView stays invisible here; showWebPlayer makes it visible once the page load
            // has been started.
            webPlayerView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castPlayerView.setVisibility(View.GONE);

            showWebPlayer();
        } else {
            webPlayerView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            castPlayerView.setVisibility(View.GONE);

            if (streamModel.hasQualities) {
                btnQuality.setAlpha(1f);
                btnQuality.setEnabled(true);
                btnQuality.setText(AppUtils.selectedQuality + "p");
            } else {
                btnQuality.setAlpha(0.3f);
                btnQuality.setEnabled(false);
                btnQuality.setText("---p");
            }

            if (currentPlayer == null) {
                if (sourceModel == null) {
                    // sourceModel is still null when loadEpisode found no source at iPosSource; it
                    // is then taken from the activity's own episode list.
                    sourceModel = animeModel.episodes.get(iPosEpisode).sources.get(iPosSource);
                }

                if (AppUtils.isBlank(streamModel.url)) {
                    streamModel.url = streamModel.referer;
                }

                MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(streamModel.url).setMimeType(streamModel.mimeType);

                if (!AppUtils.isBlank(streamModel.subtitleUrl)) {
                    // The subtitle is marked as the default selection and tagged with the
                    // lower-cased source name as its language.
                    mediaItemBuilder.setSubtitles(Collections.singletonList(
                            new MediaItem.Subtitle(
                                    Uri.parse(streamModel.subtitleUrl),
                                    streamModel.subtitleMime,
                                    AppUtils.animeSource.toLowerCase(),
                                    C.SELECTION_FLAG_DEFAULT)));

                }

                mediaItem = mediaItemBuilder.build();

                // A new ExoPlayer is built per stream because the media source factory bakes in
                // this stream's referer and headers.
                exoPlayer = new SimpleExoPlayer.Builder(this).setMediaSourceFactory(getMediaSourceFactory(streamModel.mimeType)).build();
                exoPlayer.setMediaItem(mediaItem);
                exoPlayer.addListener(this);
                exoPlayer.setPlayWhenReady(startAutoPlay);
                playerView.setPlayer(exoPlayer);

                try {
                    // The session availability listener swaps the current player when a Cast
                    // session starts or ends; any failure here, including a null mCastContext,
                    // leaves mCastPlayer null and playback local.
                    mCastPlayer = new CastPlayer(mCastContext, new AppUtils.AppMediaItemConverter());
                    mCastPlayer.addListener(this);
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
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // When a Cast session already exists at build time, playback goes straight to the
                // receiver.
                boolean castAvailable = mCastPlayer != null && mCastPlayer.isCastSessionAvailable();
                setCurrentPlayer(castAvailable ? mCastPlayer : exoPlayer);
            }
        }
    }

    /**
     * Shows a dialog listing the episodes, using the repository copy when one exists so watched
     * flags are current, and scrolls to the playing one. Tapping an item releases the player,
     * resets the start position, switches iPosEpisode and loads it; the dialog is dismissed even
     * if loading throws.
     */
    private void listEpisode() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.animethai_listview_layout, null);
        dialogBuilder.setView(dialogView);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        RecyclerView lvEpisode = (RecyclerView) dialogView.findViewById(R.id.lvEpisode);

        txtMessage.setText(animeModel.title);
        AnimeModel anime = AnimeRepository.find(animeModel.title);
        if (anime == null) {
            anime = animeModel;
        }

        DetailAdapter dAdapter = new DetailAdapter(this, anime, iPosEpisode);
        dAdapter.isLoading = false;
        lvEpisode.setAdapter(dAdapter);
        lvEpisode.setLayoutManager(new LinearLayoutManager(this));
        lvEpisode.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        lvEpisode.addItemDecoration(new VerticalSpaceItemDecorator(2));

        lvEpisode.smoothScrollToPosition(iPosEpisode);

        final AlertDialog alertDialog = dialogBuilder.create();
        lvEpisode.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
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
     * Prepares and starts playback of episodes[iPosEpisode]: updates navigation buttons, title,
     * history, watched flag, cache cleanup and the last-watched preference, then starts
     * LoadDataTask. The task copies animeModel, sourceModel, streamModel and both indexes in its
     * constructor, so those must be settled before loadData() is called at the end.
     */
    private void loadEpisode() {
        AdManager.showAd(this, false);

        if (animeModel == null) {
            animeModel = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        }

        btnExoPrev2.setEnabled(true);
        btnExoPrev2.setAlpha(1f);
        btnExoNext2.setEnabled(true);
        btnExoNext2.setAlpha(1f);

        // Index 0 has no next episode and the highest index has no previous one, so each end
        // disables the matching button; a single-episode list disables both.
        if (iPosEpisode == 0) {
            btnExoNext2.setEnabled(false);
            btnExoNext2.setAlpha(0.3f);
        }
        if (iPosEpisode >= animeModel.episodes.size() - 1) {
            btnExoPrev2.setEnabled(false);
            btnExoPrev2.setAlpha(0.3f);
        }

        progressBar.setVisibility(View.VISIBLE);

        // The anime title is removed from the episode title, then the greedy .* drops everything
        // up to the last occurrence of the episode-title string, leaving that label and what
        // follows; the string resource is used as a regular expression here. A result of five
        // characters or fewer, such as a bare "12", gets the label prepended.
        String episodeName = animeModel.episodes.get(iPosEpisode).title.replace(animeModel.title, "").trim()
                .replaceAll(".*" + AppUtils.getStringRes(R.string.episode_title), AppUtils.getStringRes(R.string.episode_title)).trim();
        if (episodeName.length() <= 5) {
            episodeName = AppUtils.getStringRes(R.string.episode_title) + " " + episodeName;
        }

        txtEpisodeName.setText(episodeName);

        AppUtils.getInstance().updateHistory(this);

        AnimeModel anime = AnimeRepository.find(animeModel.title);
        if (anime == null) {
            anime = animeModel;
        }

        // Uses the persisted copy so a source resolved on an earlier visit is reused; with no
        // source at iPosSource, sourceModel is null and LoadDataTask resolves links from scratch.
        if (anime.episodes.get(iPosEpisode).sources.size() > iPosSource) {
            sourceModel = anime.episodes.get(iPosEpisode).sources.get(iPosSource);
        } else {
            sourceModel = null;
        }

        // The watched flag is saved before playback starts, so the episode counts as watched even
        // if its stream never loads.
        anime.episodes.get(iPosEpisode).watched = true;

        AnimeRepository.save(anime);

        if (AppUtils.getInstance().isAutoDeleteEnabled(this)) {
            // Drop cached files of other watched episodes and refresh the stored cache size
            final String currentTitle = animeModel.episodes.get(iPosEpisode).title;
            // The cleanup runs on a plain thread; currentTitle, captured before it starts, is what
            // the second loop compares against to spare the playing episode.
            new Thread(() -> {
                try {
                    for (AnimeModel.EpisodeModel episode : animeModel.episodes) {
                        if (!episode.watched) continue;
                        if (episode.title.equalsIgnoreCase(animeModel.episodes.get(iPosEpisode).title))
                            continue;

                        // Both folder paths pass through the same character filter, so the folders
                        // deleted here and the folder measured below are named the same way.
                        String folderPath1 = AppUtils.storePath + "/" + animeModel.title + "/" + episode.title;
                        folderPath1 = folderPath1.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File folderFile1 = new File(folderPath1);
                        try {
                            FileUtils.deleteDirectory(folderFile1);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    String cacheSizeStr = "";
                    try {
                        String folderPath = AppUtils.storePath + "/" + animeModel.title;
                        folderPath = folderPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File folderFile = new File(folderPath);

                        long cacheSize = 0;
                        // A missing folder counts as 0 bytes, and the display string is stored on
                        // the anime even when nothing was deleted.
                        if (folderFile.exists()) {
                            cacheSize = FileUtils.sizeOfDirectory(folderFile);
                        }
                        cacheSizeStr = FileUtils.byteCountToDisplaySize(cacheSize);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Works on a freshly read copy so the cleared sources are what gets stored;
                    // cleared episodes resolve their links again through LoadDataTask when next
                    // played.
                    AnimeModel reloaded = AnimeRepository.find(animeModel.title);
                    if (reloaded == null) reloaded = AppUtils.getInstance().reloadAnime(animeModel);

                    for (AnimeModel.EpisodeModel episode : reloaded.episodes) {
                        if (!episode.watched) continue;
                        if (episode.title.equalsIgnoreCase(currentTitle)) continue;
                        episode.sources.clear();
                    }

                    reloaded.storageSize = cacheSizeStr;
                    AnimeRepository.save(reloaded);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }).start();
        }

        // Remembers the last opened episode title, keyed by the anime title, in the user
        // preferences file.
        SharedPreferences sharedPref = getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putString(animeModel.title, animeModel.episodes.get(iPosEpisode).title);
        editor.apply();

        // The counter counts from the end of the list: with 12 episodes, index 0 shows "12/12" and
        // index 11 shows "1/12".
        btnEpisode.setText(animeModel.episodes.size() - iPosEpisode + "/" + animeModel.episodes.size());
        progressBar.setVisibility(View.VISIBLE);

        // The task runs on AppUtils.taskExecutor; its result arrives in onPostExecute, which hands
        // the stream to the activity and starts the player.
        loadData().executeOnExecutor(AppUtils.taskExecutor, animeModel.episodes.get(iPosEpisode).url);
        // The toolbar is shown at once and scheduled to hide DELAY_TOOLBAR later.
        showToolbar();
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * Moves toward index 0, which the counter shows as later episodes, and does nothing at index
     * 0; the old player is released first so initializePlayer builds a new one.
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
     * Moves toward higher indexes, earlier by the counter; loadEpisode disables this button at the
     * last index.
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
     * Tears down both players and clears currentPlayer, which is what lets initializePlayer build
     * new ones. Each view is detached before its player is released, and listeners are removed so
     * a released player sends no more callbacks here. streamModel and sourceModel are kept, so a
     * rebuild replays the same stream.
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
     * Applies a queue position, time and play state to the current player. A CastPlayer with an
     * empty timeline has nothing loaded yet, so the media item is built and sent to the receiver
     * instead of seeking; any other player is sought and its play state set. Example: switching to
     * Cast at 65000 ms sends the item with start position 65000.
     */
    private void setCurrentItem(int mediaQueuePosition, long playbackPositionMs, boolean playWhenReady) {
        if (currentPlayer == mCastPlayer && mCastPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> {
                String url = streamModel.url;
                // isDirectUrl runs on this worker thread; URLs it rejects are wrapped in the proxy
                // format with the stream URL and referer URL-encoded, and if encoding throws the
                // raw values are used.
                if (!AppUtils.getInstance().isDirectUrl(streamModel.url, null)) {
                    try {
                        url = String.format(AppUtils.proxyUrlFormat,
                                URLEncoder.encode(streamModel.url, "utf-8"),
                                URLEncoder.encode(streamModel.referer, "utf-8"));
                    } catch (Exception e) {
                        url = String.format(AppUtils.proxyUrlFormat, streamModel.url, streamModel.referer);
                    }
                }

                final String playUrl = url;
                // Building the metadata and calling setMediaItem happen on the main thread, hence
                // the hop back.
                runOnUiThread(() -> {
                    try {
                        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                        movieMetadata.putString(MediaMetadata.KEY_TITLE, animeModel.title);
                        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, animeModel.episodes.get(iPosEpisode).title);

                        movieMetadata.addImage(new WebImage(Uri.parse(animeModel.coverUrl)));

                        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(playUrl);
                        mediaInfoBuilder.setContentUrl(playUrl);
                        mediaInfoBuilder.setContentType(streamModel.mimeType);
                        mediaInfoBuilder.setMetadata(movieMetadata);

                        // HLS episodes are on-demand video too, so every stream goes to the receiver as buffered.
                        mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);

                        MediaInfo mediaInfo = mediaInfoBuilder.build();
                        MediaQueueItem mediaQueueItem = new MediaQueueItem.Builder(mediaInfo).build();

                        // The Cast MediaQueueItem travels as the MediaItem tag, for the converter
                        // given to the CastPlayer.
                        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(playUrl).setTag(mediaQueueItem);

                        if (!AppUtils.isBlank(streamModel.subtitleUrl)) {
                            mediaItemBuilder.setSubtitles(Collections.singletonList(
                                    new MediaItem.Subtitle(
                                            Uri.parse(streamModel.subtitleUrl),
                                            streamModel.subtitleMime,
                                            AppUtils.animeSource.toLowerCase(),
                                            C.SELECTION_FLAG_DEFAULT)));

                        }
                        MediaItem mediaItem = mediaItemBuilder.build();

                        mCastPlayer.setMediaItem(mediaItem, playbackPositionMs);
                        progressBar.setVisibility(View.INVISIBLE);

                        // Opens the cast button's route dialog once the item has been handed to
                        // the receiver.
                        btnCast.showDialog();
                    } catch (Throwable e) {
                        // On failure the session is ended and playback returns to the local player
                        // when one exists.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle("Error");
                        alertDialog.setMessage(e.getMessage());
                        alertDialog.setNegativeButton("Close", (dialogInterface, i) -> {
                            mCastContext.getSessionManager().endCurrentSession(true);

                            if (mCastPlayer != null) {
                                mCastPlayer.stop();
                            }

                            if (exoPlayer != null) {
                                setCurrentPlayer(exoPlayer);
                            }
                        });
                        alertDialog.show();
                    }
                });
            }).start();
        } else {
            currentPlayer.seekTo(mediaQueuePosition, playbackPositionMs);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Makes the given player current and hands over playback state; selecting the current player
     * again does nothing. With no previous player the start uses startPosition and startAutoPlay;
     * otherwise position, play state and window index come from the previous player unless it had
     * ended, and that player is stopped. Example: leaving ExoPlayer at 65000 ms while playing
     * starts the Cast item at 65000 ms, playing.
     */
    private void setCurrentPlayer(Player currentPlayer) {
        if (this.currentPlayer == currentPlayer) {
            return;
        }

        // Player state management.
        long playbackPositionMs = startPosition;
        int mediaQueuePosition = 0;
        boolean playWhenReady = startAutoPlay;

        // Only one of the two views shows at a time: the local player view or the Cast controller.
        if (currentPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castPlayerView.hide();
        } else {
            playerView.setVisibility(View.GONE);
            castPlayerView.show();
        }

        Player previousPlayer = this.currentPlayer;
        if (previousPlayer != null) {
            // Save state from the previous player.
            if (previousPlayer.getPlaybackState() != Player.STATE_ENDED) {
                playbackPositionMs = previousPlayer.getCurrentPosition();
                playWhenReady = previousPlayer.getPlayWhenReady();
                mediaQueuePosition = previousPlayer.getCurrentWindowIndex();
            }
            previousPlayer.stop();
        }

        this.currentPlayer = currentPlayer;

        // Media queue management.
        if (this.currentPlayer == exoPlayer) {
            // The ExoPlayer may have been stopped as the previous player, so prepare is called
            // before seeking it.
            exoPlayer.prepare();
            if (mediaQueuePosition != C.INDEX_UNSET) {
                exoPlayer.seekTo(mediaQueuePosition, playbackPositionMs);
            }
        }

        // C.INDEX_UNSET from the previous player means there is no item to resume, so no seek or
        // load happens.
        if (mediaQueuePosition != C.INDEX_UNSET) {
            setCurrentItem(mediaQueuePosition, playbackPositionMs, playWhenReady);
        }
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    /**
     * Uses the layout flags of hideToolbar but without SYSTEM_UI_FLAG_FULLSCREEN, so the status
     * bar returns while navigation stays hidden; the toolbar slides down to sit under the status
     * bar and the side buttons slide back to their layout positions.
     */
    private void showToolbar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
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
     * Builds and loads an HTML page that plays streamModel.url in the WebView, then installs a
     * client that watches the page's requests. A URL containing one of the media tokens gets a
     * video.js player; any other URL is embedded in a full-size iframe, which in portrait sits 125
     * px down at 60% height. The URL and mime type are HTML-escaped before going into attributes.
     */
    private void showWebPlayer() {
        String html = "<html><head>" + "\n";
        html += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />" + "\n";
        html += "<style>" + "\n";
        html += " body {" + "\n";
        html += "    background-color:transparent;" + "\n";
        html += "    top: 0;" + "\n";
        html += "    left: 0;" + "\n";
        html += "    margin: 0;" + "\n";
        html += "    padding: 0;" + "\n";
        html += "    width: 100vw;" + "\n";
        html += "    height: 100vh;" + "\n";
        html += " }" + "\n";

        html += " @media screen and (orientation:portrait) {" + "\n";
        html += "    iframe {" + "\n";
        html += "        top: 0;" + "\n";
        html += "        left: 0;" + "\n";
        html += "        position: absolute;" + "\n";
        html += "        margin-top: 125px;" + "\n";
        html += "        height: 60%;" + "\n";
        html += "    }" + "\n";
        html += " }" + "\n";
        html += "</style>" + "\n";

        // The video.js stylesheet and scripts are pulled in only when the page will contain a
        // video element.
        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            html += "<style>" + "\n";
            html += " video::-webkit-media-controls-fullscreen-button { display: none; }" + "\n";
            html += ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }" + "\n";
            html += "</style>" + "\n";

            html += "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">" + "\n";
            html += "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>" + "\n";
            html += "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>" + "\n";
        }

        html += "</head>" + "\n";
        html += "<body>\n";
        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            html += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>" + "\n";
            html += "    <source src=\"" + TextUtils.htmlEncode(streamModel.url) + "\" type=\"" + TextUtils.htmlEncode(String.valueOf(streamModel.mimeType)) + "\">" + "\n";
            html += "</video>" + "\n";
            html += "<script>" + "\n";
            html += "var player = videojs('webPlayer');" + "\n";
            html += "player.play();" + "\n";
            html += "</script>" + "\n";
        } else {
            html += "<iframe src=\"" + TextUtils.htmlEncode(streamModel.url) + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            html += "</iframe>";
        }
        html += "</body></html>";

        // The referer is the page's base URL, so requests from the iframe or player go out from
        // that origin.
        webPlayerView.loadDataWithBaseURL(streamModel.referer, html, "text/html", "UTF-8", "");
        webPlayerView.setVisibility(View.VISIBLE);

        // Starting at 2 means the first media request raises the count to 3 and triggers the
        // switch; later requests push it past 3 and are ignored. onPlayerError picks the web
        // player only while the count is below 2, so it is not chosen twice for one stream object.
        streamModel.interceptCount = 2;

        webPlayerView.setWebViewClient(new MyWebViewClient() {
            @SuppressWarnings("deprecation") // for api < 21
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Analytics requests pass through without being counted.
                if (url.contains("google-analytics.com")) {
                    return super.shouldInterceptRequest(view, url);
                }

                // This runs on a WebView worker thread, so the switch to the native player is
                // posted to the main thread, and the request itself still goes ahead through
                // super.
                if (AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount++;
                    if (streamModel.interceptCount == 3) {
                        AppUtils.logStreamUrl(url);

                        // The WebView is blanked, the captured URL becomes the stream, and the
                        // native player is rebuilt from scratch.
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

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView on the generated page by refusing every
                // navigation.
                return true;
            }

            // API 21+ form of the interceptor with the same counting and switch, reading the URL
            // from the request object.
            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                if (url.contains("google-analytics.com")) {
                    return super.shouldInterceptRequest(view, request);
                }

                if (AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount++;
                    if (streamModel.interceptCount == 3) {
                        AppUtils.logStreamUrl(url);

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

            // API 24+ form that likewise refuses every navigation.
            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies play state and position from the current player, clamping a negative position to 0;
     * without a player the stored values are left as they are.
     */
    private void updateStartPosition() {
        if (currentPlayer != null) {
            startAutoPlay = currentPlayer.getPlayWhenReady();
            startPosition = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    /**
     * Offers buffer sizes 0, 5, 10, 15, 20 and 30; the switch maps the tapped index back to its
     * number, with index 3 and any other index giving 15. Example: tapping the fifth entry, index
     * 4, stores 20. The value is persisted and the player rebuilt on the same stream.
     */
    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        CharSequence[] values = {String.valueOf(0), String.valueOf(5), String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.buffer_title));
        builder.setItems(values, (dialogInterface, i) -> {
            int selectedValue = 15;
            switch (i) {
                case 1:
                    selectedValue = 5;
                    break;
                case 2:
                    selectedValue = 10;
                    break;
                case 4:
                    selectedValue = 20;
                    break;
                case 5:
                    selectedValue = 30;
                    break;
                case 0:
                    selectedValue = 0;
                    break;
                case 3:
                default:
                    ;
            }

            AppUtils.getInstance().setBufferSize(getApplicationContext(), selectedValue);
            btnBuffer.setText(String.valueOf(selectedValue));

            releasePlayer();

            initializePlayer();
        });

        builder.show();
    }

    /**
     * Offers the first five qualityOptions with a "p" suffix, and index i maps straight to
     * qualityOptions[i]. The choice is stored globally and persisted, then the player is released
     * and LoadDataTask runs again so the stream is picked anew rather than replaying the old URL.
     */
    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        CharSequence[] values = {AppUtils.qualityOptions[0] + "p", AppUtils.qualityOptions[1] + "p", AppUtils.qualityOptions[2] + "p", AppUtils.qualityOptions[3] + "p", AppUtils.qualityOptions[4] + "p"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.quality_title));

        builder.setItems(values, (dialogInterface, i) -> {
            AppUtils.selectedQuality = AppUtils.qualityOptions[i];
            AppUtils.getInstance().setVideoQuality(getApplicationContext(), AppUtils.selectedQuality);

            String selectedTitle = AppUtils.selectedQuality + "p";
            btnQuality.setText(selectedTitle);

            releasePlayer();

            loadData().executeOnExecutor(AppUtils.taskExecutor, animeModel.episodes.get(iPosEpisode).url);
        });

        builder.show();
    }

    /**
     * Any back key event finishes the activity and removes its task, after which the event is
     * still dispatched. Other keys go first to the view of the current player, then to the
     * activity.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishAndRemoveTask();
        }

        if (currentPlayer == exoPlayer) {
            // See whether the player view wants to handle media or DPAD keys events.
            return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else if (currentPlayer == mCastPlayer) {
            return castPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Toggles rotation lock: from a locked sensor orientation it switches to free sensor rotation,
     * otherwise it locks to the sensor variant of the current orientation, so a portrait screen
     * becomes sensor-portrait. The value is persisted and applied, and the toolbar hide timer
     * restarts.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        int orientation = AppUtils.getInstance().getScreenOrientation(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            btnLock.setImageResource(R.drawable.ic_rotate_lock);
            AppUtils.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppUtils.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                AppUtils.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            btnLock.setImageResource(R.drawable.ic_rotate_auto);
        }

        try {
            setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * Sets up global app state, the layout and the swipe-back gesture, then loads the episode
     * named by the intent. setTheme must come before super.onCreate and requestWindowFeature
     * before setContentView for either to take effect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String sphericalStereoMode = intent.getStringExtra(SPHERICAL_STEREO_MODE_EXTRA);
        if (sphericalStereoMode != null) {
            setTheme(R.style.Theme_AppCompat_NoActionBar);
        }
        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(this, AppUtils.getInstance().getAppTheme(this));

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // After a process restart the static source name is null; it is restored from the root
        // preferences before any source is used.
        if (AppUtils.animeSource == null) {
            String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.initSource(getApplicationContext(), source);
            AppUtils.animeSource = source;
        }

        AppUtils.userPrefsName = "AnimeThaiInfo";
        AppUtils.prefsName = "AnimeThai_preferences";

        // Drops queued background work from earlier screens before this one starts its own.
        AppUtils.backgroundExecutor.getQueue().clear();
        setContentView(R.layout.activity_episode);

        // Swipe-back completes past a 0.25 threshold or above a 2400 velocity threshold, with a
        // black scrim that starts fully opaque.
        SwipeBackConfig config = new SwipeBackConfig.SwipeBackConfigBuilder()
                .direction(SwipeDirection.LEFT)
                .scrimStartAlpha(1f)
                .scrimColor(Color.BLACK)
                .scrimAlpha(0.8f)
                .edgeSize(0f)
                .velocityThreshold(2400f)
                .threshold(0.25f)
                .enabled(true)
                .sensitivity(0.1f)
                .build();
        SwipeBackHelper.attach(this, config);

        initPage(savedInstanceState);

        // animeModel is null after a process restart; onRestoreData then looks it up by the saved
        // name.
        if (animeModel == null) {
            onRestoreData(savedInstanceState);
        }

        // Read after onRestoreData, so the intent's index, defaulting to 0, overrides a restored
        // one.
        iPosEpisode = intent.getIntExtra("iPosEpisode", 0);

        loadEpisode();
    }

    /**
     * Cancelling the task stops its onPostExecute from reaching this activity; pending toolbar
     * hides are removed before the players and WebView are released, and the cast listener is
     * unregistered last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadDataAsync != null) loadDataAsync.cancel(true);

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        releasePlayer();
        AppUtils.getInstance().destroyWebView(webPlayerView);

        if (mCastContext != null && castStateListener != null) {
            mCastContext.removeCastStateListener(castStateListener);
        }
    }

    /**
     * Handles a new launch into the existing activity: the old player is released and the episode
     * reloaded from the static current anime and the new intent's index.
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
     * Pauses local playback, or makes the next player start paused when none exists yet, then
     * saves duration, position and progress for this episode. Progress is position over duration:
     * 300000 ms into a 1200000 ms episode stores 0.25. A null sourceModel or currentPlayer ends
     * the try block, so nothing is saved.
     */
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

        try {
            sourceModel.duration = this.currentPlayer.getDuration();
            sourceModel.position = Math.max(0, this.currentPlayer.getContentPosition());

            AnimeModel anime = AnimeRepository.find(animeModel.title);
            if (anime == null) {
                anime = animeModel;
            }

            if (iPosEpisode < anime.episodes.size()) {
                anime.episodes.get(iPosEpisode).watched = true;
                anime.episodes.get(iPosEpisode).durationText = AppUtils.formatDuration(sourceModel.duration);
                anime.episodes.get(iPosEpisode).sources.set(iPosSource, sourceModel);
                anime.episodes.get(iPosEpisode).progress = ((float) sourceModel.position / (float) sourceModel.duration);

                AnimeRepository.save(anime);
            }

            updateStartPosition();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner while buffering and the toolbar when playback ends. On the first READY
     * after a load, a saved sourceModel position resumes TIME_REWIND earlier, or unchanged when
     * shorter: 95000 becomes 85000, 7000 stays 7000. The position is then zeroed so later READY
     * events, after seeks or rebuffering, do not jump back.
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

                if (sourceModel.position > 0) {
                    if (sourceModel.position > TIME_REWIND) {
                        currentPlayer.seekTo(0, sourceModel.position - TIME_REWIND);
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
     * Cast errors show a dialog that ends the session and returns to the local player. Local
     * errors try the next stream from sourceModel.links while the referer is outside the no-retry
     * list and index is below the stream count; selection runs on a worker thread and the player
     * is rebuilt on the main thread. Example: three streams at index 0 retry with index 1. Past
     * that, the web player is tried once.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException e) {
        if (currentPlayer == mCastPlayer) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Error");
            alertDialog.setMessage(e.getMessage());
            alertDialog.setNegativeButton("Close", (dialogInterface, i) -> {
                mCastContext.getSessionManager().endCurrentSession(true);

                if (mCastPlayer != null) {
                    mCastPlayer.stop();
                }

                if (exoPlayer != null) {
                    setCurrentPlayer(exoPlayer);
                }
            });
            alertDialog.show();
        } else {
            if (!AppUtils.containsAny(streamModel.referer, AppUtils.noRetryHosts, ";") && streamModel.index < streamModel.streams.size()) {
                releasePlayer();
                clearStartPosition();

                new Thread(() -> {
                    int nextIndex = streamModel.index + 1;
                    streamModel = AppUtils.getInstance().selectStreamAt(sourceModel.links, nextIndex);

                    runOnUiThread(this::initializePlayer);
                }).start();
            } else {
                progressBar.setVisibility(View.INVISIBLE);

                if (!AppUtils.isBlank(streamModel.url) && streamModel.interceptCount < 2) {
                    streamModel.useWebPlayer = true;
                    initializePlayer();
                }

                updateStartPosition();
                showToolbar();
            }
        }
    }

    /**
     * Restores what onSaveInstanceState wrote: the anime by name when not yet known, the static
     * cover and store paths, the ads-removed flag and the episode index.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (animeModel == null) animeModel = AnimeRepository.find(savedInstanceState.getString("AnimeName"));

            AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            AppUtils.storePath = savedInstanceState.getString("STORE_PATH");

            if (savedInstanceState.getBoolean("DisableAds", false)) {
                AdManager.adsRemoved = true;
            }
            iPosEpisode = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    /**
     * Re-enters immersive mode and, for a local player, rewinds by TIME_REWIND before resuming, so
     * a pause at 42000 ms resumes at 32000 ms and positions under 10000 ms resume unchanged.
     * Without a player, the next one starts playing. The stored orientation is applied each time.
     */
    @Override
    public void onResume() {
        super.onResume();

        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        try {
            if (currentPlayer == exoPlayer) {
                if (currentPlayer != null) {
                    if (currentPlayer.getCurrentPosition() > TIME_REWIND) {
                        currentPlayer.seekTo(0, this.currentPlayer.getCurrentPosition() - TIME_REWIND);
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

    /**
     * Writes the keys that onRestoreData and initPage read back; updateStartPosition runs first so
     * the saved position is the live one.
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
     * Mirrors the player controller's visibility onto the custom toolbar.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            showToolbar();
        } else {
            hideToolbar();
        }
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates a fresh task per call, since an AsyncTask instance runs only once, and keeps it for
     * cancellation in onDestroy.
     */
    private LoadDataTask loadData() {
        loadDataAsync = new LoadDataTask(this);
        return loadDataAsync;
    }

    /**
     * Resolves the source links and chosen stream for one episode in the background and returns
     * them to the activity, which a weak reference lets be collected meanwhile. The constructor
     * snapshots the activity's fields; streamModel is the activity's own object, so the reset in
     * onPreExecute is seen by the activity at once until selectStream replaces it.
     */
    private static class LoadDataTask extends AsyncTask<String, Void, SourceModel> {
        private WeakReference<Episode> episodeRef;

        private AnimeModel anime;
        private SourceModel source;
        private StreamModel streamModel;
        int episodeIndex, sourceIndex;
        /**
         * True when the links came from scraping and should be uploaded to the shared source
         * service; false when they were fetched from it.
         */
        boolean shouldCache = true;

        /**
         * Steps in order: fetch a shared copy when no links are known, prefer a local downloaded
         * file over any link, validate stored links and drop them all if one fails, scrape missing
         * links, then pick a stream and derive its mime type from the URL.
         */
        @Override
        protected SourceModel doInBackground(String... strings) {
            if (source == null || source.links.size() == 0) {
                try {
                    if (AppUtils.globalSourceEnabled) {
                        String animeName = AppUtils.urlEncode(anime.title);
                        String episodeName = AppUtils.urlEncode(anime.episodes.get(episodeIndex).title);
                        String episodeUrl = AppUtils.urlEncode(anime.episodes.get(episodeIndex).url);

                        // The fetch gives up after 20 seconds, and only a parsed source with at
                        // least one link replaces the current one.
                        String json = AppUtils.fetchText(String.format(AppUtils.globalSourceUrlFormat, "AnimeThai", animeName, episodeName, episodeUrl), 20 * 1000);
                        if (json != null && !json.isEmpty()) {
                            SourceModel src = AnimeRepository.parseSource(json);
                            if (src != null && src.links.size() > 0) {
                                shouldCache = false;
                                source = src;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            String cachedFileName = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            // A local copy is looked up as title/episode.mp4 under the store path; when found it
            // plays directly and the links are not checked.
            streamModel.url = AppUtils.findLocalFile(cachedFileName, AppUtils.storePath);
            if (!AppUtils.isBlank(streamModel.url)) {
                // A downloaded copy exists, play it directly
                streamModel.mimeType = AppUtils.getMimeType(streamModel.url);
                return source;
            }

            if (source != null && source.links.size() > 0) {
                boolean isEmptySource = false;
                for (String link : source.links) {
                    String referer = "";
                    // A link may carry its referer as "referer->link"; "pageUrl->videoUrl"
                    // validates videoUrl with referer pageUrl.
                    if (link.contains("->")) {
                        String[] parts = link.split("->");
                        link = parts[1];
                        referer = parts[0];
                    }

                    if (!AppUtils.isStreamLinkValid(link, referer)) {
                        isEmptySource = true;
                        break;
                    }
                }

                // One invalid link discards the whole list, so the episode is scraped again below
                // instead of playing a partly broken set.
                if (isEmptySource) {
                    source.links.clear();
                }
            }

            if (source == null || source.links.size() == 0) {
                shouldCache = true;
                // The existing source at sourceIndex is passed to the scraper when there is one,
                // otherwise null.
                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    source = AnimeThaiSource.getInstance().addVideoLinks(anime.episodes.get(episodeIndex).sources.get(sourceIndex),
                            anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                } else {
                    source = AnimeThaiSource.getInstance().addVideoLinks(null,
                            anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                }
            }

            // Only a chosen stream replaces streamModel; a local file URL set above is kept.
            if (AppUtils.isBlank(streamModel.url) && source != null) {
                streamModel = AppUtils.getInstance().selectStream(source.links);
            }
            streamModel.mimeType = AppUtils.getMimeType(streamModel.url);
            return source;
        }

        /**
         * Merges the result into the stored source, saves it into the repository copy at
         * sourceIndex or appends it when that slot is missing, uploads scraped links when enabled,
         * and hands everything back to a still-living activity, which then starts the player.
         */
        @Override
        protected void onPostExecute(SourceModel sourceModel) {
            if (source == null) {
                source = sourceModel;
            } else {
                source.links = sourceModel.links;
                source.position = sourceModel.position;
                source.duration = sourceModel.duration;
            }

            AnimeModel anime = AnimeRepository.find(this.anime.title);
            if (anime == null) {
                anime = this.anime;
            }

            if (episodeIndex < anime.episodes.size()) {
                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    anime.episodes.get(episodeIndex).sources.set(sourceIndex, source);
                } else {
                    anime.episodes.get(episodeIndex).sources.add(source);
                }
                AnimeRepository.save(anime);
                this.anime = anime;

                if (shouldCache) {
                    if (AppUtils.globalSourceEnabled && !sourceModel.links.isEmpty()) {
                        // The upload key keeps digits, dots and commas of the episode title: with
                        // anime "Show" and episode "Show Ep 12", the title is removed and the run
                        // " Ep " becomes "_", giving "_12".
                        String episodeName = this.anime.episodes.get(episodeIndex).title.replace(this.anime.title, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();

                        String serialized = AnimeRepository.toJson(source);
                        AppUtils.uploadGlobalSource("AnimeThai", this.anime.title, episodeName, serialized);
                    }
                }
            }

            // The activity is updated only if it still exists; initializePlayer builds a player
            // only because currentPlayer was released before this task started.
            if (episodeRef.get() != null) {
                episodeRef.get().animeModel = this.anime;
                episodeRef.get().sourceModel = this.source;
                episodeRef.get().streamModel = this.streamModel;

                episodeRef.get().iPosEpisode = this.episodeIndex;
                episodeRef.get().iPosSource = this.sourceIndex;
                episodeRef.get().initializePlayer();
            }
        }

        /**
         * Runs on the main thread before doInBackground, clearing the shared stream so a stale URL
         * is not reused.
         */
        @Override
        protected void onPreExecute() {
            streamModel.url = "";
            streamModel.referer = "";
            streamModel.useWebPlayer = false;
            streamModel.hasQualities = false;
        }

        /**
         * Must be called on the main thread with a live activity, since it dereferences the weak
         * reference at once to copy the fields.
         */
        private LoadDataTask(Episode episode) {
            episodeRef = new WeakReference<>(episode);

            this.anime = episodeRef.get().animeModel;
            this.source = episodeRef.get().sourceModel;
            this.streamModel = episodeRef.get().streamModel;
            this.episodeIndex = episodeRef.get().iPosEpisode;
            this.sourceIndex = episodeRef.get().iPosSource;
        }
    }

    /**
     * Each remaining Player.Listener callback is passed unchanged to PlayerEventForwarder with
     * this activity; only onPlaybackStateChanged and onPlayerError are handled here.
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

    /**
     * The older combined play-state callback is forwarded as well, next to onPlaybackStateChanged
     * handled above.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int reason) {
        PlayerEventForwarder.onPlayerStateChanged(this, playWhenReady, reason);
    }

    @Override
    public void onPlaylistMetadataChanged(com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
        PlayerEventForwarder.onPlaylistMetadataChanged(this, mediaMetadata);
    }

    /**
     * Both position discontinuity overloads are forwarded, the deprecated single-argument one and
     * the one with old and new positions.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onPositionDiscontinuity(int reason) {
        PlayerEventForwarder.onPositionDiscontinuity(this, reason);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
                                        int reason) {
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
        PlayerEventForwarder.onVolumeChanged(this, volume);
    }
}
