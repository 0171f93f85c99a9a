/*
 * Runs the full-screen episode player: it resolves a playable stream for the selected episode,
 * then plays it in ExoPlayer, on a Cast device, or in an embedded WebView page. loadEpisode
 * updates the navigation UI and the stored watch state, then starts SourceLoader. SourceLoader
 * runs in the background and hands its result to initializePlayer. initializePlayer either shows
 * the web page or builds the local and cast players and picks one through setCurrentPlayer.
 * Playback errors move on to the next stream, then fall back to the web player. Whenever the web
 * page requests a media file, that URL is fed back into the native player. Every reload path calls
 * releasePlayer and clearStartPosition first, because initializePlayer only builds players while
 * currentPlayer is null.
 */
package ani.appworld.de.activity;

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

import ani.appworld.MyWebView;
import ani.appworld.MyWebViewClient;
import ani.appworld.RecyclerItemClickListener;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.AppUtils;
import ani.appworld.de.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;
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
import java.util.Map;

import app.support.AnimeRepository;
import app.support.AdManager;
import app.support.StreamModel;
import app.support.TouchFeedbackListener;
import app.support.NotificationScheduler2;
import app.support.SwipeBackHelper;
import app.support.FullscreenChromeClient;
import app.support.SwipeBackConfig;
import app.support.SwipeDirection;

import org.apache.commons.io.FileUtils;

public class Episode extends FragmentActivity implements Player.Listener, StyledPlayerControlView.VisibilityListener {
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_POSITION = "position";
    /**
     * Rewind distance in milliseconds for resumed playback. On STATE_READY a saved position of
     * 95000 is resumed at 85000; on onResume a position of 300000 becomes 290000.
     */
    private static final int TIME_REWIND = 10000;
    private SimpleExoPlayer exoPlayer;
    private MediaItem mediaItem;
    private StyledPlayerView playerView;
    private ProgressBar progressBar;
    private boolean startAutoPlay = false;
    /**
     * Position handed to the first player chosen by setCurrentPlayer. It is restored from saved
     * state, reset by clearStartPosition, and refreshed by updateStartPosition.
     */
    private long startPosition = 0L;
    private AnimeModel animeModel = AppUtils.currentAnime;
    private StyledPlayerControlView castPlayerView;
    private SourceLoader loadDataAsync;
    /**
     * Delay in milliseconds before toolbarTask hides the toolbar; loadEpisode and lockScreen
     * re-arm it.
     */
    private int DELAY_TOOLBAR = 10000;
    private Handler mHandler = new Handler();
    /**
     * Posted on mHandler so the overlay hides itself 10000 ms after being shown. Each poster
     * removes the pending copy first, so only one hide is ever queued.
     */
    private Runnable toolbarTask = () -> hideToolbar();
    /**
     * Guards both toolbar animations, so repeated show or hide calls do not animate the views
     * again.
     */
    private boolean isShowToolbar = false;
    private LinearLayout layoutToolbar;
    private CastContext mCastContext;
    private CastStateListener castStateListener;
    private CastPlayer mCastPlayer;
    private MediaRouteButton btnCast;
    private Button btnBuffer;
    private Button btnQuality;
    private TextView txtEpisodeName;
    private ImageButton btnBack;
    private Button btnEpisode;
    /**
     * Index into animeModel.episodes. Index 0 is the newest episode, so nextEpisode decrements it
     * and prevEpisode increments it.
     */
    private int iPosEpisode = 0;
    private int iPosSource = 0;
    private MyWebView webPlayerView;
    /**
     * Shared with SourceLoader, which receives this very object and clears its fields in
     * onPreExecute before filling in url, referer and mimeType.
     */
    private StreamModel streamModel = new StreamModel();
    private AnimeModel.SourceModel sourceModel;
    private ImageButton btnExoNext2;
    private ImageButton btnExoPrev2;
    private ImageButton btnLock;
    /**
     * Whichever player is active, exoPlayer or mCastPlayer; null means no player has been built.
     * initializePlayer only builds players when this is null.
     */
    private Player currentPlayer;
    private static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";

    /**
     * Resets resume state for a fresh episode: autoplay on, and the position set to the same
     * negative value used when no saved state exists. Call it together with releasePlayer before
     * loading new media.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startPosition = -9223372036854775807L;
    }

    /**
     * Builds a media source factory for ExoPlayer whose HTTP requests carry browser-like headers
     * derived from streamModel.referer. mimeType must not be null, because equalsIgnoreCase is
     * called on it.
     */
    @NonNull
    private MediaSourceFactory getMediaSourceFactory(String mimeType) {
        Map<String, String> header = new HashMap<>();
        header.put("Accept", AppUtils.httpAccept);
        header.put("Accept-Language", AppUtils.httpAcceptLanguage);
        header.put("User-Agent", AppUtils.getUserAgent(streamModel.referer));
        header.put("Upgrade-Insecure-Requests", "1");
        // Referer is sent only when one is known. For URLs containing the listed host token,
        // Origin and an open-ended Range from byte 0 are also sent.
        if (AppUtils.isEmpty(streamModel.referer) == false) {
            header.put("Referer", streamModel.referer);
            if (AppUtils.containsAny(streamModel.url, "ok.ru", ";")) {
                header.put("Origin", AppUtils.getBaseUrl(streamModel.referer, ""));
                header.put("Range", "bytes=0-");
            }
        }

        OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(AppUtils.getInstance().getHttpClient(streamModel.referer));
        factory.setDefaultRequestProperties(header);
        // Every factory shares a load error policy with a minimum loadable retry count of 2, so a
        // failing segment is retried before onPlayerError is reached.
        DefaultLoadErrorHandlingPolicy defaultLoadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(2);
        // Picks the source type by MIME: HLS (with chunkless preparation, which can skip
        // downloading segments just to read the stream format), DASH, SmoothStreaming, or
        // progressive for anything else, such as a local or direct MP4 file.
        if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_M3U8)) {
            return new HlsMediaSource.Factory(factory)
                    .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy)
                    .setAllowChunklessPreparation(true);
        } else if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_MPD)) {
            return new DashMediaSource.Factory(factory)
                    .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy);
        } else if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_SS)) {
            return new SsMediaSource.Factory(factory)
                    .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy);
        } else {
            return new ProgressiveMediaSource.Factory(factory)
                    .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy);
        }
    }

    /**
     * Enters sticky immersive mode, then slides the top toolbar up by its own height plus the
     * status bar height. The side buttons slide right by their own widths, taking 500 ms each.
     */
    private void hideToolbar() {
        int mVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(mVisibility);

        if (isShowToolbar) {
            ObjectAnimator.ofFloat(layoutToolbar, "translationY",
                            (-layoutToolbar.getHeight() - AppUtils.getStatusBarHeight(Episode.this))).setDuration(500)
                    .start();
            ObjectAnimator.ofFloat(btnCast, "translationX", btnCast.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnLock, "translationX", btnLock.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnBuffer, "translationX", btnBuffer.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnQuality, "translationX", btnQuality.getWidth()).setDuration(500).start();
            isShowToolbar = false;
        }
    }

    /**
     * Binds the views and sets up cast state tracking, the themed back button, the buffer, quality
     * and lock indicators, and the player views. It restores the resume state and configures the
     * WebView. It must run before loadEpisode, which uses the views bound here.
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

        btnBuffer.setVisibility(View.GONE);
        btnQuality.setVisibility(View.GONE);

        CastButtonFactory.setUpMediaRouteButton(Episode.this, btnCast);
        // If getting the shared cast context throws, mCastContext stays null and the cast button
        // is dimmed and disabled. Later cast player creation then fails inside its own try block,
        // and local playback is used.
        try {
            mCastContext = CastContext.getSharedInstance(this);
            if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                btnCast.setAlpha(0.8f);
                btnCast.setEnabled(true);
            } else {
                btnCast.setAlpha(0.3f);
                btnCast.setEnabled(false);
            }

            // Alpha encodes the state: 0.3 means no devices and disabled, 0.8 means devices
            // available but not connected, and 1.0 means connecting or connected. Any connecting
            // or connected state pauses the local exoPlayer so audio doesn't play on two devices.
            mCastContext.addCastStateListener(castStateListener = state -> {
                if (state == CastState.NO_DEVICES_AVAILABLE) {
                    btnCast.setAlpha(0.3f);
                    btnCast.setEnabled(false);
                } else if (state == CastState.NOT_CONNECTED) {
                    btnCast.setAlpha(0.8f);
                    btnCast.setEnabled(true);
                } else {
                    if (exoPlayer != null)
                        exoPlayer.setPlayWhenReady(false);
                    btnCast.setAlpha(1.0f);
                    btnCast.setEnabled(true);
                }
            });
        } catch (RuntimeException exception) {
            btnCast.setAlpha(0.3f);
            btnCast.setEnabled(false);
            exception.printStackTrace();
        }

        // Tints the back icon with the theme attribute buttonBack using SRC_IN, so only the icon's
        // opaque pixels take the theme colour.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_back);
        Resources.Theme theme = Episode.this.getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.buttonBack, typedValue, true);
        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        btnBack.setImageDrawable(drawable);
        btnBack.setOnTouchListener(new TouchFeedbackListener());
        btnBack.setOnClickListener((View view) -> finishAndRemoveTask());

        // The buffer and quality buttons show the stored preferences. Quality stays disabled until
        // initializePlayer learns that the stream offers qualities.
        btnBuffer.setText(String.valueOf(AppUtils.getInstance().getBufferSize(Episode.this)));
        AppUtils.selectedQuality = AppUtils.getInstance().getVideoQuality(Episode.this);
        btnQuality.setText(AppUtils.getInstance().getVideoQuality(Episode.this) + "p");
        btnQuality.setEnabled(false);
        btnQuality.setAlpha(0.3f);

        // The lock icon shows closed only when the stored orientation is one of the two
        // sensor-locked modes; lockScreen toggles between these states.
        int mOrientation = AppUtils.getInstance().getScreenOrientation(Episode.this);
        if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || mOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
            btnLock.setImageResource(R.drawable.ic_lock_close_d);
        else
            btnLock.setImageResource(R.drawable.ic_lock_open_d);

        btnExoPrev2.setOnTouchListener(new TouchFeedbackListener());
        btnExoPrev2.setOnClickListener((View view) -> {
            prevEpisode();
        });

        btnExoNext2.setOnTouchListener(new TouchFeedbackListener());
        btnExoNext2.setOnClickListener((View view) -> {
            nextEpisode();
        });

        btnEpisode.setOnTouchListener(new TouchFeedbackListener());
        btnEpisode.setOnClickListener((View view) -> {
            listEpisode();
        });

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();

        castPlayerView = findViewById(R.id.cast_control_view);

        // After recreation, the saved autoplay flag and position are reused; on a first start the
        // fresh-episode defaults apply.
        if (savedInstanceState != null) {
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            clearStartPosition();
        }

        // Tapping the video area toggles the overlay.
        findViewById(R.id.exo_content_frame).setOnClickListener(view -> {
            if (isShowToolbar == false)
                showToolbar();
            else
                hideToolbar();
        });

        webPlayerView = findViewById(R.id.web_player_view);
        webPlayerView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript, DOM storage, third-party cookies and autoplay without a user gesture are
        // enabled for the embedded players loaded by showWebPlayer.
        WebSettings webSettings = webPlayerView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webPlayerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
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
        // Each touch-down on the web player toggles the overlay. The handler returns false so the
        // page still receives the touch.
        webPlayerView.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isShowToolbar == false)
                        showToolbar();
                    else
                        hideToolbar();
                    break;
            }
            return false;
        });
        // Starts the WebView on an empty transparent page, so nothing shows until showWebPlayer
        // loads content.
        initWebView();
    }

    /**
     * Loads a blank page with a transparent, zero-margin body, filling the view while the native
     * player is in use.
     */
    private void initWebView() {
        String summary = "<html><head>\n";
        summary += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        summary += "<style>\n";
        summary += " body {\n";
        summary += "    background-color:transparent;\n";
        summary += "    margin: 0;\n";
        summary += "    padding: 0;\n";
        summary += "    width: 100%;\n";
        summary += "    height: 100%;\n";
        summary += " }\n";
        summary += "</style>\n";
        summary += "</head>\n";
        summary += "<body>\n";
        summary += "<br><br><br></body></html>";

        webPlayerView.loadDataWithBaseURL("", summary, "text/html", "UTF-8", "");
    }

    /**
     * Shows either the web player or the native player for the current streamModel. Native players
     * are built only when currentPlayer is null, so callers release first; otherwise only the
     * views and quality button change.
     */
    private void initializePlayer() {
        // Web mode hides the native views. The WebView stays invisible until showWebPlayer has
        // loaded its page and made it visible.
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

        // The quality button is active only for streams that report several qualities; otherwise
        // it shows "---p".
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
            // Fills sourceModel from the in-memory episode when no loader has set it, so onPause
            // and onPlaybackStateChanged have a record to update.
            if (sourceModel == null && animeModel.episodes.get(iPosEpisode).sources.size() > iPosSource)
                sourceModel = animeModel.episodes.get(iPosEpisode).sources.get(iPosSource);
            // Without a resolved stream URL, the referer page itself is tried as the media URL.
            if (AppUtils.isEmpty(streamModel.url))
                streamModel.url = streamModel.referer;

            MediaItem.Builder builderMediaItem = new MediaItem.Builder()
                    .setUri(streamModel.url)
                    .setMimeType(streamModel.mimeType);
            // A subtitle track is attached only when a subtitle URL exists. It is tagged with the
            // lowercased source name as its language and selected by default.
            if (AppUtils.isEmpty(streamModel.subtitleUrl) == false) {
                MediaItem.Subtitle subtitle = new MediaItem.Subtitle(
                        Uri.parse(streamModel.subtitleUrl),
                        streamModel.subtitleMime,
                        AppUtils.animeSource.toLowerCase(),
                        C.SELECTION_FLAG_DEFAULT);
                builderMediaItem.setSubtitles(Collections.<MediaItem.Subtitle>singletonList(subtitle));
            }

            mediaItem = builderMediaItem.build();
            exoPlayer =
                    new SimpleExoPlayer.Builder(this)
                            .setMediaSourceFactory(getMediaSourceFactory(streamModel.mimeType))
                            .build();
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            // Playback starts automatically only if startAutoPlay is set, which is true for fresh
            // episodes and false after a pause.
            exoPlayer.setPlayWhenReady(startAutoPlay);
            playerView.setPlayer(exoPlayer);

            // Building the cast player can throw, for example when mCastContext is null. The
            // failure is printed and mCastPlayer stays null, so the local player is chosen below.
            try {
                mCastPlayer = new CastPlayer(mCastContext, new AppUtils.AppMediaItemConverter());
                mCastPlayer.addListener(Episode.this);
                // Session callbacks move playback between devices. A lost cast session hands back
                // to exoPlayer if it still exists, and a new session takes over from it.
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
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }

            boolean isCastSessionAvailable = false;
            if (mCastPlayer != null) {
                isCastSessionAvailable = mCastPlayer.isCastSessionAvailable();
            }

            StringBuilder builder = new StringBuilder();
            builder.append("isCastSessionAvailable: ")
                    .append(isCastSessionAvailable);

            // Routes the initial position and autoplay state to the cast player when a session is
            // already active, otherwise to the local player.
            setCurrentPlayer(isCastSessionAvailable ? mCastPlayer : exoPlayer);
        }
    }

    /**
     * Shows a dialog listing the episodes, using the stored copy of the anime so watched flags are
     * up to date, and scrolls to the current one. Choosing an item releases the player, resets the
     * resume state and loads that episode. The dialog closes even if loading throws.
     */
    private void listEpisode() {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(Episode.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dlg_list_episode, null);
        mAlertDialog.setView(dialogView);

        TextView txtAnimeName = dialogView.findViewById(R.id.txtAnimeName);
        RecyclerView listEpisode = dialogView.findViewById(R.id.listEpisode);

        txtAnimeName.setText(animeModel.title);
        AnimeModel anime = AnimeRepository.load(animeModel.title);
        if (anime == null)
            anime = animeModel;

        DetailAdapter adapter = new DetailAdapter(Episode.this, anime, iPosEpisode);
        adapter.isLoading = false;
        listEpisode.setAdapter(adapter);

        listEpisode.setLayoutManager(new LinearLayoutManager(Episode.this));
        listEpisode.addItemDecoration(new ShadowVerticalSpaceItemDecorator(Episode.this, 0));
        listEpisode.addItemDecoration(new VerticalSpaceItemDecorator(2));
        listEpisode.smoothScrollToPosition(iPosEpisode);
        AlertDialog alertDialog = mAlertDialog.create();

        listEpisode.addOnItemTouchListener(
                new RecyclerItemClickListener(Episode.this, (view, position) -> {
                    try {
                        releasePlayer();
                        clearStartPosition();

                        iPosEpisode = position;
                        loadEpisode();

                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    alertDialog.dismiss();
                })
        );

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Switches the UI to episode iPosEpisode: it shows an ad, updates navigation and the title,
     * and marks the episode watched in storage. It optionally cleans up other downloads, remembers
     * the last episode, and starts SourceLoader, which ends in initializePlayer.
     */
    private void loadEpisode() {
        if (animeModel == null)
            animeModel = AnimeRepository.load(getIntent().getStringExtra("AnimeName"));

        AdManager.showAd(Episode.this, false);
        btnExoPrev2.setEnabled(true);
        btnExoPrev2.setAlpha(1.0f);
        btnExoNext2.setEnabled(true);
        btnExoNext2.setAlpha(1.0f);

        // Index 0 is the newest episode, so "next" is disabled there; the last index disables
        // "prev".
        if (iPosEpisode == 0) {
            btnExoNext2.setEnabled(false);
            btnExoNext2.setAlpha(0.3f);
        }

        if (iPosEpisode >= animeModel.episodes.size() - 1) {
            btnExoPrev2.setEnabled(false);
            btnExoPrev2.setAlpha(0.3f);
        }

        progressBar.setVisibility(View.VISIBLE);

        // Builds a short label by removing the anime title and anything before the episode word. A
        // leftover of 5 characters or fewer is prefixed with the episode word, so "Foo 07" under
        // anime "Foo" becomes the episode word followed by "07".
        String episodeName = animeModel.episodes.get(iPosEpisode).title.replace(animeModel.title, "").trim()
                .replaceAll(".*" + AppUtils.getResString(R.string.str_episode), AppUtils.getResString(R.string.str_episode)).trim();

        if (episodeName.length() <= 5)
            episodeName = AppUtils.getResString(R.string.str_episode) + " " + episodeName;
        txtEpisodeName.setText(episodeName);

        AppUtils.getInstance().updateHistory(Episode.this);
        AnimeModel mAnime = AnimeRepository.load(animeModel.title);
        if (mAnime == null)
            mAnime = animeModel;

        // Takes the cached source record at iPosSource from the stored anime, or null, so
        // SourceLoader fetches fresh links when none are cached.
        if (mAnime.episodes.get(iPosEpisode).sources.size() > iPosSource)
            sourceModel = mAnime.episodes.get(iPosEpisode).sources.get(iPosSource);
        else
            sourceModel = null;

        mAnime.episodes.get(iPosEpisode).watched = true;
        AnimeRepository.save(mAnime);

        // Auto-delete runs on a separate thread because it walks directories and rewrites storage.
        // The episode now being opened is never touched.
        if (AppUtils.getInstance().isAutoDeleteEnabled(Episode.this)) {
            final String strCurrentTitle = animeModel.episodes.get(iPosEpisode).title;
            Thread thread = new Thread(() -> {
                try {
                    String strStoreSize = "";
                    for (AnimeModel.EpisodeModel episodeModel : animeModel.episodes) {
                        if (episodeModel.watched == true && episodeModel.title.equalsIgnoreCase(strCurrentTitle) == false) {
                            String strStoreDirectory = AppUtils.storePath + "/" + animeModel.title + "/" + episodeModel.title;
                            // The directory name keeps only the allowed character set, presumably
                            // the same one used when downloads are saved.
                            strStoreDirectory = strStoreDirectory.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                            File fDirectory = new File(strStoreDirectory);
                            try {
                                String strAnimeDirectory = (AppUtils.storePath + "/" + animeModel.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                // Deletion happens only if the canonical episode path lies inside
                                // the anime directory. The trailing separator stops the anime
                                // folder itself, or a sibling with the same prefix, from matching.
                                if (fDirectory.getCanonicalPath().startsWith(new File(strAnimeDirectory).getCanonicalPath() + File.separator))
                                    FileUtils.deleteDirectory(fDirectory);
                            } catch (Throwable ignored) {
                                ignored.printStackTrace();
                            }
                        }
                    }

                    // Measures what remains in the anime folder and stores it as a readable size,
                    // for example "1 GB". The size stays empty if the folder is missing or
                    // measuring fails.
                    String strStoreDirectory = AppUtils.storePath + "/" + animeModel.title;
                    try {
                        strStoreDirectory = strStoreDirectory.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File fDirectory = new File(strStoreDirectory);
                        long strStoreWatchedSize = 0;
                        if (fDirectory.exists())
                            strStoreWatchedSize = FileUtils.sizeOfDirectory(fDirectory);
                        strStoreSize = FileUtils.byteCountToDisplaySize(strStoreWatchedSize);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }

                    AnimeModel mAnimeUpdated = AppUtils.getInstance().updateAnime(animeModel);
                    // Clears the download state and cached sources of the other watched episodes,
                    // so the deleted files are no longer treated as present.
                    for (AnimeModel.EpisodeModel episodeModel : mAnimeUpdated.episodes) {
                        if (episodeModel.watched == false || episodeModel.title.equalsIgnoreCase(strCurrentTitle))
                            continue;

                        episodeModel.downloadState = 0;
                        episodeModel.downloadedBytes = 0;
                        episodeModel.sources.clear();
                    }
                    mAnimeUpdated.storageSize = strStoreSize;
                    AnimeRepository.save(mAnimeUpdated);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            });
            thread.start();
        }

        // Records the title of the last opened episode under the anime title key.
        SharedPreferences sharedPreferences = getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(animeModel.title, animeModel.episodes.get(iPosEpisode).title);
        editor.apply();

        // Counts from the oldest episode: with 12 episodes, index 0 shows "12/12" and index 11
        // shows "1/12".
        btnEpisode.setText((animeModel.episodes.size() - iPosEpisode) + "/" + animeModel.episodes.size());
        progressBar.setVisibility(View.VISIBLE);
        loadData().executeOnExecutor(AppUtils.taskExecutor, animeModel.episodes.get(iPosEpisode).url);
        showToolbar();
        // Re-arms the auto-hide so the overlay shown above disappears 10 seconds later.
        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * Moves to the newer episode, which is the lower index, after releasing the current player.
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
     * Moves to the older episode, which is the higher index, after releasing the current player.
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
     * Detaches and releases both players and clears currentPlayer, so the next initializePlayer
     * builds fresh ones. A null player is skipped, so repeated calls are harmless.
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
     * Starts the media on the active player. A cast player with an empty timeline is given a
     * freshly built item; otherwise the existing item is sought to position.
     */
    private void setCurrentItem(int mediaIndex, long position, boolean playWhenReady) {
        if (currentPlayer == mCastPlayer && mCastPlayer.getCurrentTimeline().isEmpty()) {
            Thread thread = new Thread(() -> {
                // Direct URLs are sent to the receiver as they are. Other URLs are wrapped in
                // proxyUrlFormat with the URL and referer URL-encoded, falling back to the raw
                // strings if encoding throws.
                String url = streamModel.url;
                if (false == AppUtils.getInstance().isDirectUrl(streamModel.url, null)) {
                    try {
                        url = String.format(AppUtils.proxyUrlFormat,
                                URLEncoder.encode(streamModel.url, "utf-8"),
                                URLEncoder.encode(streamModel.referer, "utf-8")
                        );
                    } catch (Exception ex) {
                        url = String.format(AppUtils.proxyUrlFormat, streamModel.url, streamModel.referer);
                    }
                }

                final String finalURL = url;
                runOnUiThread(() -> {
                    try {
                        // Cast metadata shows the anime title, the episode title and the cover
                        // image on the receiver.
                        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                        movieMetadata.putString(MediaMetadata.KEY_TITLE, animeModel.title);
                        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, animeModel.episodes.get(iPosEpisode).title);
                        movieMetadata.addImage(new WebImage(Uri.parse(animeModel.coverUrl)));

                        MediaInfo.Builder builder = new MediaInfo.Builder(finalURL);
                        builder.setContentUrl(finalURL);
                        builder.setContentType(streamModel.mimeType);
                        builder.setMetadata(movieMetadata);
                        // HLS episodes are on-demand video too, so every stream goes to the receiver as buffered.
                        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
                        MediaInfo media = builder.build();

                        MediaQueueItem mediaItem
                                = new MediaQueueItem.Builder(media).build();

                        // The cast queue item travels as the MediaItem tag, beside the same URL
                        // and optional subtitle, for the cast player's item converter.
                        MediaItem.Builder builderMediaItem = new MediaItem.Builder()
                                .setUri(finalURL)
                                .setTag(mediaItem);
                        if (!AppUtils.isEmpty(streamModel.subtitleUrl)) {
                            MediaItem.Subtitle subtitle =
                                    new MediaItem.Subtitle(
                                            Uri.parse(streamModel.subtitleUrl),
                                            streamModel.subtitleMime,
                                            AppUtils.animeSource.toLowerCase(),
                                            C.SELECTION_FLAG_DEFAULT);
                            builderMediaItem.setSubtitles(Collections.<MediaItem.Subtitle>singletonList(subtitle));
                        }

                        mCastPlayer.setMediaItem(builderMediaItem.build(), position);
                        progressBar.setVisibility(View.INVISIBLE);
                        btnCast.showDialog();
                    } catch (Throwable ex) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Episode.this);

                        alertDialog.setTitle("Error");
                        alertDialog.setMessage(ex.getMessage());
                        alertDialog.setNegativeButton("Close", (dialog, which) -> {
                            mCastContext.getSessionManager().endCurrentSession(true);
                            if (mCastPlayer != null)
                                mCastPlayer.stop();
                            if (exoPlayer != null)
                                setCurrentPlayer(exoPlayer);
                        });
                        alertDialog.show();
                    }
                });
            });
            thread.start();
        } else {
            currentPlayer.seekTo(mediaIndex, position);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Hands playback from the previous player to the given one, carrying over position, item index
     * and play-when-ready. Calling it with the already active player does nothing.
     */
    private void setCurrentPlayer(Player currentPlayer) {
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

        // The defaults come from the resume state. With no previous player, or one that has ended,
        // playback starts at item 0, startPosition and startAutoPlay.
        long playbackPositionMs = startPosition;
        int currentItemIndex = 0;
        boolean playWhenReady = startAutoPlay;

        if (this.currentPlayer != null) {
            // A live previous player passes on its own state, for example position 61000 with
            // playWhenReady true, before it is stopped.
            if (this.currentPlayer.getPlaybackState() != Player.STATE_ENDED) {
                // Save state from the current player.
                playbackPositionMs = this.currentPlayer.getCurrentPosition();
                playWhenReady = this.currentPlayer.getPlayWhenReady();
                currentItemIndex = this.currentPlayer.getCurrentWindowIndex();
            }
            this.currentPlayer.stop();
        }

        this.currentPlayer = currentPlayer;

        // Media queue management.
        boolean mediaQueueHasChanged = currentItemIndex != C.INDEX_UNSET;
        if (currentPlayer == exoPlayer) {
            // Switching to exoPlayer prepares it again, because the previous player was stopped.
            exoPlayer.prepare();
            if (mediaQueueHasChanged) {
                exoPlayer.seekTo(currentItemIndex, playbackPositionMs);
            }
        }
        // setCurrentItem applies position and autoplay to the new player, and for an empty cast
        // timeline sends the media first.
        if (mediaQueueHasChanged) {
            setCurrentItem(currentItemIndex, playbackPositionMs, playWhenReady);
        }
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the overlay: the navigation bar hides but the status bar stays. The toolbar moves to
     * just below the status bar, and the side buttons slide back to their resting place.
     */
    private void showToolbar() {
        int mVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        mVisibility = mVisibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        mVisibility = mVisibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(mVisibility);

        if (isShowToolbar == false) {
            ObjectAnimator.ofFloat(layoutToolbar, "translationY", AppUtils.getStatusBarHeight(Episode.this))
                    .setDuration(500)
                    .start();
            ObjectAnimator.ofFloat(btnCast, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnLock, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnBuffer, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnQuality, "translationX", 0).setDuration(500).start();
            isShowToolbar = true;
        }
    }

    /**
     * Builds a page for streams the native player cannot handle. Direct media URLs (.mp4, .m3u8,
     * .flv or rtmp:) get a video.js player, and anything else is embedded in an iframe. In
     * portrait, the iframe sits 125 px from the top at 60% height.
     */
    private void showWebPlayer() {
        String summary = "<html><head>\n";
        summary += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        summary += "<style>\n";
        summary += " body {\n";
        summary += "    background-color:transparent;\n";
        summary += "    top: 0;\n";
        summary += "    left: 0;\n";
        summary += "    margin: 0;\n";
        summary += "    padding: 0;\n";
        summary += "    width: 100vw;\n";
        summary += "    height: 100vh;\n";
        summary += " }\n";

        summary += " @media screen and (orientation:portrait) {\n";
        summary += "    iframe {\n";
        summary += "        top: 0;\n";
        summary += "        left: 0;\n";
        summary += "        position: absolute;\n";
        summary += "        margin-top: 125px;\n";
        summary += "        height: 60%;\n";
        summary += "    }\n";
        summary += " }\n";

        summary += "</style>\n";
        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            summary += "<style>\n";
            summary += " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
            summary += ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n";

            summary += "</style>\n";
            summary += "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
            summary += "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
            summary += "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
        }
        summary += "</head>\n";
        summary += "<body>\n";
        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            summary += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            // The URL and MIME type are HTML-encoded so quotes in them cannot break out of the
            // attribute.
            summary += "    <source src=\"" + TextUtils.htmlEncode(String.valueOf(streamModel.url)) + "\" type=\"" + TextUtils.htmlEncode(String.valueOf(streamModel.mimeType)) + "\">\n";
            summary += "</video>\n";
            summary += "<script>\n";
            summary += "var player = videojs('webPlayer');\n";
            summary += "player.play();\n";
            summary += "</script>\n";
        } else {
            summary += "<iframe src=\"" + TextUtils.htmlEncode(String.valueOf(streamModel.url)) + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            summary += "</iframe>";
        }
        summary += "</body></html>";

        // The referer is used as the base URL so relative resources in the page resolve against
        // the episode's host.
        webPlayerView.loadDataWithBaseURL(streamModel.referer, summary, "text/html", "UTF-8", "");
        webPlayerView.setVisibility(View.VISIBLE);
        // Sets the counter so that the first media request from the page brings it to 3, which
        // triggers the native handover. onPlayerError also reads this counter to avoid returning
        // to the web player.
        streamModel.interceptCount = 2;

        // This client watches the page's requests for media files, and blocks every navigation by
        // returning true from shouldOverrideUrlLoading.
        webPlayerView.setWebViewClient(new MyWebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Analytics requests are ignored. The first request for an .mp4, .m3u8 or .flv
                // file brings the count to exactly 3; later media requests go past 3 and do
                // nothing more.
                if (url.contains("google-analytics.com") == false) {
                    if (AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                        streamModel.interceptCount += 1;
                        if (streamModel.interceptCount == 3) {
                            AppUtils.logStreamUrl(url);
                            // The handover runs on the UI thread, because interception runs off
                            // it. It blanks the page, keeps the captured URL, turns web mode off
                            // and rebuilds the native player.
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
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url.contains("google-analytics.com") == false) {
                    if (AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                        streamModel.interceptCount += 1;
                        if (streamModel.interceptCount == 3) {
                            AppUtils.logStreamUrl(url);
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
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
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
     * Keeps the active player's autoplay flag and content position, clamped to at least 0, for the
     * next player or for saved state.
     */
    private void updateStartPosition() {
        if (currentPlayer != null) {
            startAutoPlay = currentPlayer.getPlayWhenReady();
            startPosition = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    /**
     * Shows the buffer choices in seconds. The tapped index maps to a size (index 4 gives 20),
     * which is stored and shown on the button, and the player is rebuilt from the current
     * streamModel.
     */
    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        CharSequence[] strAry = { String.valueOf(0), String.valueOf(5), String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30) };
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(Episode.this);
        mAlertDialog.setTitle(AppUtils.getResString(R.string.str_select_buffer));
        mAlertDialog.setItems(strAry, (dialog, iWhich) -> {
            int iBuffer = 15;
            switch (iWhich) {
                case 0: iBuffer = 0; break;
                case 1: iBuffer = 5; break;
                case 2: iBuffer = 10; break;
                case 3: iBuffer = 15; break;
                case 4: iBuffer = 20; break;
                case 5: iBuffer = 30; break;
            }

            AppUtils.getInstance().setBufferSize(getApplicationContext(), iBuffer);
            btnBuffer.setText(String.valueOf(iBuffer));
            releasePlayer();
            initializePlayer();
        });
        mAlertDialog.show();
    }

    /**
     * Shows the five quality options. The chosen one is stored globally and in preferences, and
     * SourceLoader runs again so the stream is resolved afresh instead of only rebuilding the
     * player.
     */
    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        CharSequence[] strAry = { AppUtils.qualityOptions[0] + "p", AppUtils.qualityOptions[1] + "p", AppUtils.qualityOptions[2] + "p", AppUtils.qualityOptions[3] + "p", AppUtils.qualityOptions[4] + "p" };
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(Episode.this);
        mAlertDialog.setTitle(AppUtils.getResString(R.string.str_select_quality));
        mAlertDialog.setItems(strAry, (dialog, iWhich) -> {
            AppUtils.selectedQuality = AppUtils.qualityOptions[iWhich];

            AppUtils.getInstance().setVideoQuality(getApplicationContext(), AppUtils.selectedQuality);
            String strWatchQuality = AppUtils.selectedQuality + "p";
            btnQuality.setText(strWatchQuality);
            releasePlayer();
            loadData().executeOnExecutor(AppUtils.taskExecutor, animeModel.episodes.get(iPosEpisode).url);
        });
        mAlertDialog.show();
    }

    /**
     * Back finishes the task. Every key event is then offered first to the view of the active
     * player, then to the activity.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishAndRemoveTask();
        }
        return currentPlayer == exoPlayer
                ? playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event) :
                currentPlayer == mCastPlayer
                        ? castPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
                        : super.dispatchKeyEvent(event);
    }

    /**
     * Toggles the orientation lock. A sensor-locked mode is released to free rotation; otherwise
     * the current orientation is locked. Setting the new orientation is attempted in a try block,
     * and the overlay hide timer is re-armed.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int mOrientation = AppUtils.getInstance().getScreenOrientation(Episode.this);
        if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || mOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            btnLock.setImageResource(R.drawable.ic_lock_open_d);
            AppUtils.getInstance().setScreenOrientation(Episode.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                AppUtils.getInstance().setScreenOrientation(Episode.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else
                AppUtils.getInstance().setScreenOrientation(Episode.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            btnLock.setImageResource(R.drawable.ic_lock_close_d);
        }
        try {
            setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(Episode.this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * Applies themes before and after super.onCreate, requests no title before setContentView, and
     * resets the app-wide preference names. It clears queued background jobs, attaches
     * swipe-to-go-back from the left edge, binds the page, restores the model if needed, and loads
     * the episode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getStringExtra(SPHERICAL_STEREO_MODE_EXTRA) != null) {
            setTheme(R.style.ExoMediaTheme);
        }

        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(Episode.this, AppUtils.getInstance().getAppTheme(Episode.this));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When no anime source is in memory, it is read from the root preferences, lowercased, and
        // saved again.
        if (AppUtils.animeSource == null) {
            String strSource = Episode.this
                    .getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                    .getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.saveSource(getApplicationContext(), strSource);
            AppUtils.animeSource = strSource;
        }
        AppUtils.userPrefsName = "AnimeGermanInfo";
        AppUtils.prefsName = "AnimeGerman_preferences";

        AppUtils.threadPool.getQueue().clear();
        setContentView(R.layout.activity_episode_de);
        SwipeBackHelper.attach(this,
                new SwipeBackConfig.SwipeBackConfigBuilder()
                        .position(SwipeDirection.LEFT)
                        .sensitivity(1.0f)
                        .scrimColor(0xFF000000)
                        .scrimStartAlpha(0.80f)
                        .scrimEndAlpha(0.0f)
                        .velocityThreshold(2400.0f)
                        .distanceThreshold(0.25f)
                        .edge(true)
                        .edgeSize(0.1f)
                        .build()
        );

        initPage(savedInstanceState);

        // Falls back to saved state only when the shared current anime is missing, which can
        // happen after the process is recreated.
        if (animeModel == null)
            onRestoreData(savedInstanceState);

        // The episode index comes from saved state after recreation, otherwise from the intent; it
        // defaults to 0.
        iPosEpisode = savedInstanceState != null
                ? savedInstanceState.getInt("iPosEpisode", 0)
                : intent.getIntExtra("iPosEpisode", 0);

        loadEpisode();
    }

    /**
     * Cancels the loader, drops every pending handler callback including the toolbar hide, and
     * unregisters the cast listener. It then releases both players and disposes of the WebView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != loadDataAsync)
            loadDataAsync.cancel(true);
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        if (mCastContext != null && castStateListener != null)
            mCastContext.removeCastStateListener(castStateListener);
        releasePlayer();
        AppUtils.getInstance().destroyWebView(webPlayerView);
    }

    /**
     * Reuses this activity for a new episode request: it releases the player, resets the resume
     * state, and reloads from the new intent's index and the shared current anime.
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
     * Pauses local playback only; a cast session keeps playing. When no player exists, autoplay is
     * cleared so onResume decides instead.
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

        // Saves duration and position into the source record. If currentPlayer or sourceModel is
        // null, the exception is caught and nothing is stored.
        try {
            if (currentPlayer.getDuration() > 0) sourceModel.duration = currentPlayer.getDuration();
            sourceModel.position = Math.max(0, currentPlayer.getContentPosition());

            AnimeModel anime = AnimeRepository.load(animeModel.title);
            if (anime == null)
                anime = animeModel;

            // Writes progress only for media with a known duration. For example, position 600000
            // of 1200000 stores progress 0.5 and the formatted duration.
            if (currentPlayer.getDuration() > 0 && iPosEpisode < anime.episodes.size()) {
                anime.episodes.get(iPosEpisode).watched = true;
                anime.episodes.get(iPosEpisode).durationText = AppUtils.formatDuration(sourceModel.duration);
                anime.episodes.get(iPosEpisode).sources.set(iPosSource, sourceModel);
                anime.episodes.get(iPosEpisode).progress = (float) sourceModel.position / (float) sourceModel.duration;
                AnimeRepository.save(anime);
            }
            updateStartPosition();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drives the progress spinner from playback state. On the first READY it seeks to the saved
     * position, backed off by TIME_REWIND when that position is past 10 seconds, and then clears
     * it so later READY states don't seek again.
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
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cast errors show a dialog that returns playback to the phone. Local errors first try the
     * next stream of the current source, then the web player, and otherwise leave the overlay
     * visible.
     */
    @Override
    public void onPlayerError(PlaybackException e) {
        if (currentPlayer == mCastPlayer) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Episode.this);

            alertDialog.setTitle("Error");
            alertDialog.setMessage(e.getMessage());
            alertDialog.setNegativeButton("Close", (dialog, which) -> {
                mCastContext.getSessionManager().endCurrentSession(true);
                if (mCastPlayer != null)
                    mCastPlayer.stop();
                if (exoPlayer != null)
                    setCurrentPlayer(exoPlayer);
            });
            alertDialog.show();
        } else {
            // Hosts listed in noRetryHosts skip the retry. Otherwise the next stream index is
            // resolved on a worker thread and the player is rebuilt on the UI thread.
            if (AppUtils.containsAny(streamModel.referer, AppUtils.noRetryHosts, ";") == false
                    && streamModel.index < streamModel.streams.size()) {
                releasePlayer();
                clearStartPosition();

                Thread thr = new Thread(() -> {
                    streamModel = AppUtils.getInstance().selectStreamAt(sourceModel.links, streamModel.index + 1);
                    runOnUiThread(() -> {
                        initializePlayer();
                    });
                });
                thr.start();
                return;
            }

            progressBar.setVisibility(View.INVISIBLE);
            // The web fallback runs only when a URL exists and showWebPlayer has not already run
            // on this stream model, which would have raised interceptCount to at least 2.
            if (AppUtils.isEmpty(streamModel.url) == false && streamModel.interceptCount < 2) {
                streamModel.useWebPlayer = true;
                initializePlayer();
            }

            updateStartPosition();
            showToolbar();
        }
    }

    /**
     * Restores the anime, storage paths, ad flag and episode index written by onSaveInstanceState,
     * for when the shared state was lost.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (animeModel == null)
                animeModel = AnimeRepository.load(savedInstanceState.getString("AnimeName"));
            AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            AppUtils.storePath = savedInstanceState.getString("STORE_PATH");
            if (savedInstanceState.getBoolean("DisableAds", false))
                AdManager.adsRemoved = true;
            iPosEpisode = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    /**
     * Restores sticky immersive mode. A resumed local player rewinds 10 seconds and plays; with no
     * player yet, autoplay is flagged for the next build. The stored orientation is then
     * reapplied.
     */
    @Override
    public void onResume() {
        super.onResume();
        int mVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(mVisibility);

        try {
            if (currentPlayer == exoPlayer) {
                if (currentPlayer != null) {
                    if (currentPlayer.getCurrentPosition() > TIME_REWIND)
                        currentPlayer.seekTo(0, currentPlayer.getCurrentPosition() - TIME_REWIND);
                    currentPlayer.setPlayWhenReady(true);
                } else {
                    startAutoPlay = true;
                }
            }
            setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(Episode.this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves what onRestoreData and initPage read back. updateStartPosition runs first so the saved
     * position and autoplay flag match the live player.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("AnimeName", animeModel.title);
        savedInstanceState.putString("COVER_PATH", AppUtils.coverPath);
        savedInstanceState.putString("STORE_PATH", AppUtils.storePath);
        savedInstanceState.putBoolean("DisableAds", AdManager.adsRemoved);
        savedInstanceState.putInt("iPosEpisode", iPosEpisode);
        updateStartPosition();
        savedInstanceState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        savedInstanceState.putLong(KEY_POSITION, startPosition);
    }

    /**
     * Keeps the custom overlay in step with the player controller.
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
     * Keeps the new loader in loadDataAsync so onDestroy can cancel it.
     */
    private SourceLoader loadData() {
        return loadDataAsync = new SourceLoader(Episode.this);
    }

    /**
     * Resolves a source and stream for one episode in the background, then writes the result back
     * into storage and into the activity. It holds the activity weakly so a finished activity is
     * not kept alive.
     */
    private static class SourceLoader extends AsyncTask<String, Void, AnimeModel.SourceModel> {
        private WeakReference<Episode> episodeRef;
        boolean bIsCacheData = true;

        private AnimeModel anime;
        int episodeIndex;
        int sourceIndex;
        private AnimeModel.SourceModel source;
        private StreamModel streamInfo;

        /**
         * Copies the activity's anime, source, stream model and indexes on the UI thread.
         * streamInfo is the activity's own StreamModel instance until a stream is selected.
         */
        private SourceLoader(Episode context) {
            episodeRef = new WeakReference<Episode>(context);

            anime = episodeRef.get().animeModel;
            source = episodeRef.get().sourceModel;

            streamInfo = episodeRef.get().streamModel;
            episodeIndex = episodeRef.get().iPosEpisode;
            sourceIndex = episodeRef.get().iPosSource;
        }

        /**
         * Clears the shared stream fields, so a URL from the previous episode cannot be reused.
         */
        @Override
        protected void onPreExecute() {
            streamInfo.url = "";
            streamInfo.referer = "";
            streamInfo.useWebPlayer = false;
            streamInfo.hasQualities = false;
        }

        @Override
        protected void onPostExecute(AnimeModel.SourceModel sourceNew) {
            if (sourceNew == null) {
                Episode episode = episodeRef.get();
                if (episode != null && AppUtils.isEmpty(streamInfo.url) == false) {
                    episode.streamModel = streamInfo;
                    episode.initializePlayer();
                } else if (episode != null)
                    episode.progressBar.setVisibility(View.INVISIBLE);
                return;
            }

            // Copies the new values into an existing source object rather than replacing it, so
            // other holders of that object see the update.
            if (source == null)
                source = sourceNew;
            else {
                source.links = sourceNew.links;
                source.position = sourceNew.position;
                source.info = sourceNew.info;
                source.duration = sourceNew.duration;
            }

            AnimeModel anime = AnimeRepository.load(this.anime.title);
            if (anime == null)
                anime = this.anime;

            // Stores the source at sourceIndex, or appends it when the episode has no slot yet.
            if (episodeIndex < anime.episodes.size()) {
                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex)
                    anime.episodes.get(episodeIndex).sources.set(sourceIndex, source);
                else
                    anime.episodes.get(episodeIndex).sources.add(source);
                AnimeRepository.save(anime);
                this.anime = anime;

                // Uploads only freshly fetched, non-empty links. The episode key keeps digits,
                // dots and commas: "Foo Folge 12" under anime "Foo" becomes "_12".
                if (bIsCacheData && AppUtils.globalSourceEnabled && !sourceNew.links.isEmpty()) {
                    String episodeName = this.anime.episodes.get(episodeIndex).title
                            .replace(this.anime.title, "")
                            .replaceAll("[^\\d.,]+", "_")
                            .replaceAll("_+", "_")
                            .trim();

                    String strData = AnimeRepository.toJson(source);
                    AppUtils.uploadGlobalSource("AnimeGerman", this.anime.title, episodeName, strData);
                }
            }

            // If the activity still exists, the resolved model, source, stream and indexes are
            // pushed back, and the player is built.
            if (episodeRef.get() != null) {
                episodeRef.get().animeModel = this.anime;
                episodeRef.get().sourceModel = source;
                episodeRef.get().streamModel = streamInfo;
                episodeRef.get().iPosEpisode = episodeIndex;
                episodeRef.get().iPosSource = sourceIndex;
                episodeRef.get().initializePlayer();
            }
        }

        /**
         * Order of attempts: a shared cached source (20 s timeout), then a local downloaded file,
         * then validation of cached links, then a fresh fetch, then stream selection.
         */
        @Override
        protected AnimeModel.SourceModel doInBackground(String... strings) {
            if (source == null || source.links.size() == 0) {
                try {
                    if (AppUtils.globalSourceEnabled) {
                        String aName = AppUtils.encode(anime.title);
                        String eName = AppUtils.encode(anime.episodes.get(episodeIndex).title);
                        String episodeURL = AppUtils.encode(anime.episodes.get(episodeIndex).url);
                        String strData = AppUtils.httpGet(String.format(AppUtils.globalSourceUrlFormat, "AnimeGerman", aName, eName, episodeURL), 20 * 1000);
                        if (strData != null && !strData.isEmpty()) {
                            AnimeModel.SourceModel sourceCache = AnimeRepository.parseSource(strData);
                            if (sourceCache != null && sourceCache.links.size() > 0) {
                                // A source from the shared cache is marked as not needing upload,
                                // so it isn't sent back.
                                this.bIsCacheData = false;
                                source = sourceCache;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }

            // A non-empty result from findLocalFile for title/episode.mp4 under storePath ends the
            // search, and that file is played.
            String strEpisodePath = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            streamInfo.url = AppUtils.findLocalFile(strEpisodePath, AppUtils.storePath);

            streamInfo.mimeType = AppUtils.getMimeType(streamInfo.url);
            if (AppUtils.isEmpty(streamInfo.url) == false)
                return source;

            if (source != null && source.links.size() > 0) {
                boolean bIsDelete = false;
                for (String url : source.links) {
                    String strQuality = "";
                    // Links may have the form quality->url; only the URL part is validated. A
                    // single invalid link clears the whole list, so a fresh fetch follows.
                    if (url.contains("->")) {
                        String[] strData = url.split("->");
                        strQuality = strData[0];
                        url = strData[1];
                    }

                    if (AppUtils.isStreamLinkValid(url, "") == false) {
                        bIsDelete = true;
                        break;
                    }
                }

                if (bIsDelete)
                    source.links.clear();
            }

            if (source == null || source.links.size() == 0) {
                bIsCacheData = true;
                // Passes the cached source record when one exists for this slot, otherwise null. A
                // fetched result is marked for upload.
                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    source = NotificationScheduler2.getInstance().fetchSource(anime.episodes.get(episodeIndex).sources.get(sourceIndex), anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                } else {
                    source = NotificationScheduler2.getInstance().fetchSource(null, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                }
            }
            // Without a local file, a stream is chosen from the links, which replaces streamInfo,
            // and its MIME type is derived from the chosen URL.
            if (AppUtils.isEmpty(streamInfo.url) && source != null)
                streamInfo = AppUtils.getInstance().selectStream(source.links);
            streamInfo.mimeType = AppUtils.getMimeType(streamInfo.url);
            return source;
        }
    }
}
