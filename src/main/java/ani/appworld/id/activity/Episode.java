/*
 * Plays one episode of the anime in `AppUtils.currentAnime`, choosing between a local ExoPlayer, a
 * Cast receiver and an HTML page inside a WebView. `loadEpisode` updates the screen and starts a
 * `StreamLoader`, which resolves the source links and a stream off the main thread. It then writes
 * `animeModel`, `sourceModel`, `streamModel` and the indices back here before calling
 * `initializePlayer`. Playback errors move to the next stream and then to the web page, whose
 * request interception can hand a found media URL back to the native player. Callers always run
 * `releasePlayer` before `initializePlayer` when they want new players, because `initializePlayer`
 * only builds them while `currentPlayer` is null.
 */
package ani.appworld.id.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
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
import ani.appworld.id.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;

import app.support.AdManager;
import app.support.AnimeIndoSource;
import app.support.AnimeRepository;
import app.support.FullscreenChromeClient;
import app.support.StreamModel;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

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
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.images.WebImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The activity is its own controller-visibility listener and player listener. Callbacks from both
 * the local player and the cast player therefore arrive at the same methods, which branch on
 * `currentPlayer`.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {
    /**
     * Bundle keys written in `onSaveInstanceState` and read back in `initPage`, so playback
     * resumes at the saved offset after recreation.
     */
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    /**
     * `onCreate` only checks whether this extra is present; any non-null value switches to the VR
     * player theme before `super.onCreate`.
     */
    private static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";

    // Constants
    private static final int TIME_REWIND = 10000;

    private ImageButton btnBack;
    private Button btnBuffer;
    private MediaRouteButton btnCast;
    private Button btnEpisode;
    private ImageButton btnExoNext2;
    private ImageButton btnExoPrev2;
    private ImageButton btnLock;
    private Button btnQuality;

    private StyledPlayerControlView castPlayerView;
    /**
     * Holds whichever of `exoPlayer` or `mCastPlayer` is active, compared by identity throughout.
     * It is reset to null by `releasePlayer`, and that null is what lets `initializePlayer` build
     * players again.
     */
    private Player currentPlayer;
    private SimpleExoPlayer exoPlayer;

    private LinearLayout layoutToolbar;
    /**
     * Holds the most recent loader so that `onDestroy` can cancel it.
     */
    private StreamLoader loadDataAsync;

    private CastContext mCastContext;
    private CastStateListener castStateListener;
    private CastPlayer mCastPlayer;

    private MediaItem mediaItem;

    private StyledPlayerView playerView;

    private ProgressBar progressBar;

    /**
     * Holds the link list for the current episode and source index. It also carries the resume
     * position and duration, which `onPause` writes and `onPlaybackStateChanged` consumes.
     */
    private AnimeModel.SourceModel sourceModel;

    private TextView txtEpisodeName;

    private MyWebView webPlayerView;

    // Playback state
    private AnimeModel animeModel = AppUtils.currentAnime;
    /**
     * `startAutoPlay` and `startPosition` are the seed state used by `setCurrentPlayer` when there
     * is no previous player to copy position and play state from.
     */
    private boolean startAutoPlay = false;
    private long startPosition = 0L;

    // Custom Fields
    private int DELAY_TOOLBAR = 10000;
    /**
     * Created while the activity is constructed on the main thread, so posted tasks run there.
     * Callers remove `toolbarTask` before reposting it, so at most one delayed hide is pending.
     */
    private final Handler mHandler = new Handler();
    private final Runnable toolbarTask = this::hideToolbar;
    private boolean isShowToolbar = false;
    /**
     * Index into `animeModel.episodes`. Index 0 disables the next button, and the counter shows
     * the list size minus this index, so a lower index means a later episode.
     */
    private int iPosEpisode = 0;
    /**
     * Index into the episode's `sources`. Nothing in this class changes it, so it stays 0 unless
     * the loader writes back another value.
     */
    private int iPosSource = 0;
    /**
     * The loader receives this same object and clears it in `onPreExecute`. Until `onPostExecute`
     * replaces it, the activity sees the cleared fields.
     */
    private StreamModel streamModel = new StreamModel();

    /**
     * Resets to autoplay from the sentinel start position; it is called before loading a different
     * episode or stream.
     */
    private void clearStartPosition() {
        this.startAutoPlay = true;
        // This value equals `Long.MIN_VALUE + 1`. `setCurrentPlayer` passes it on as the seek
        // position only when no earlier player exists.
        this.startPosition = -9223372036854775807L;
    }

    @NonNull
    private MediaSourceFactory getMediaSourceFactory(String streamMime) {
        Map<String, String> headerMap = new HashMap<>();

        headerMap.put("Accept", AppUtils.httpAccept);
        headerMap.put("Accept-Language", AppUtils.httpAcceptLanguage);
        headerMap.put("User-Agent", AppUtils.getUserAgent(this.streamModel.referer));
        headerMap.put("Upgrade-Insecure-Requests", "1");
        // `Referer` is added only when a referer exists. `Origin` and an open-ended `Range` header
        // are added only when the URL also matches one of the semicolon-separated tokens.
        if (!AppUtils.isNullOrEmpty(this.streamModel.referer)) {
            headerMap.put("Referer", this.streamModel.referer);

            if (AppUtils.containsAny(this.streamModel.url, "ok.ru", ";")) {
                // Sets `Origin` to the base of the referer, as returned by `AppUtils.getBaseUrl`.
                headerMap.put("Origin", AppUtils.getBaseUrl(this.streamModel.referer, ""));
                headerMap.put("Range", "bytes=0-");
            }
        }

        OkHttpDataSource.Factory httpDataSourceFactory = new OkHttpDataSource.Factory(
                AppUtils.getInstance().getHttpClient(this.streamModel.referer));
        httpDataSourceFactory.setDefaultRequestProperties(headerMap);

        // The argument is the minimum retry count per loadable, so each failing segment or file is
        // retried at least twice before `onPlayerError` is reached.
        DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(2);
        MediaSourceFactory mediaSource;
        // The comparison ignores case, so "application/x-mpegurl" also selects HLS. Chunkless
        // preparation lets HLS prepare from the playlist without downloading a media chunk first.
        if (streamMime.equalsIgnoreCase("application/x-mpegURL")) {
            mediaSource = new HlsMediaSource.Factory(httpDataSourceFactory)
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                    .setAllowChunklessPreparation(true);
        } else if (streamMime.equalsIgnoreCase("application/dash+xml")) {
            mediaSource = new DashMediaSource.Factory(httpDataSourceFactory)
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        } else if (streamMime.equalsIgnoreCase("application/vnd.ms-sstr+xml")) {
            mediaSource = new SsMediaSource.Factory(httpDataSourceFactory)
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        } else {
            // Anything that is not one of the three manifest types, including local file paths,
            // goes through `DefaultDataSource`. That source handles file and content URIs itself
            // and sends network URIs to the OkHttp factory.
            mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(this, httpDataSourceFactory))
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        }

        return mediaSource;
    }

    private void hideToolbar() {
        // The flags are reapplied on every call, even when the toolbar is already hidden;
        // `onResume` applies the same value.
        getWindow().getDecorView().setSystemUiVisibility(5894);
        // The flag makes repeated calls a no-op for the animations. The four side buttons slide
        // right by their own widths, out of view.
        if (this.isShowToolbar) {
            // Slide the layoutToolbar up by moving it away.
            float slideUpTranslationY = -(this.layoutToolbar.getHeight() + AppUtils.getStatusBarHeight(this));
            ObjectAnimator.ofFloat(this.layoutToolbar, "translationY", slideUpTranslationY).setDuration(500L)
                    .start();

            // Slide Cast button to the right.
            float slideRightTranslationX = btnCast.getWidth();
            ObjectAnimator.ofFloat(btnCast, "translationX", slideRightTranslationX).setDuration(500L).start();

            // Slide Lock button to the right.
            slideRightTranslationX = btnLock.getWidth();
            ObjectAnimator.ofFloat(btnLock, "translationX", slideRightTranslationX).setDuration(500L).start();

            // Slide Buffer button to the right.
            slideRightTranslationX = btnBuffer.getWidth();
            ObjectAnimator.ofFloat(btnBuffer, "translationX", slideRightTranslationX).setDuration(500L).start();

            // Slide Quality button to the right.
            slideRightTranslationX = btnQuality.getWidth();
            ObjectAnimator.ofFloat(btnQuality, "translationX", slideRightTranslationX).setDuration(500L).start();

            this.isShowToolbar = false;
        }
    }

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

        // Bind the button to the cast framework first, so it can show the route chooser once a
        // device appears.
        CastButtonFactory.setUpMediaRouteButton(this, btnCast);
        try {
            mCastContext = CastContext.getSharedInstance(this);
            // Sets the button's opacity once from the current state; the listener below keeps it
            // in step afterwards.
            if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                btnCast.setAlpha(0.8f);
                btnCast.setEnabled(true);
            } else {
                btnCast.setAlpha(0.3f);
                btnCast.setEnabled(false);
            }

            // Listen for Cast state changes (connecting/connected/disconnected)
            castStateListener = state -> {
                if (state == CastState.NO_DEVICES_AVAILABLE) {
                    btnCast.setAlpha(0.3f);
                    btnCast.setEnabled(false);
                } else if (state == CastState.NOT_CONNECTED) {
                    btnCast.setAlpha(0.8f);
                    btnCast.setEnabled(true);
                } else {
                    if (exoPlayer != null) {
                        exoPlayer.setPlayWhenReady(false);
                    }
                    btnCast.setAlpha(1.f);
                    btnCast.setEnabled(true);
                }
            };
            mCastContext.addCastStateListener(castStateListener);
        } catch (RuntimeException e) {
            btnCast.setAlpha(0.3f);
            btnCast.setEnabled(false);
            e.printStackTrace();
        }

        // Tint the back arrow with the theme's `iconColor` attribute, so it matches whichever
        // theme `onCreate` applied.
        Drawable drawableBack = getResources().getDrawable(R.drawable.ic_arrow_back2);
        Resources.Theme theme = getTheme();

        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.iconColor, value, true);
        drawableBack.setColorFilter(value.data, PorterDuff.Mode.SRC_IN);
        btnBack.setImageDrawable(drawableBack);
        btnBack.setOnTouchListener(new TouchFeedbackListener());
        // Back ends the whole task, not just this activity.
        btnBack.setOnClickListener(v -> finishAndRemoveTask());

        // The label shows the stored buffer value; `changeBuffer` updates it.
        btnBuffer.setText(String.valueOf(AppUtils.getInstance().getBufferSize(this)));

        // Seeds the shared quality from preferences. The button stays disabled until
        // `initializePlayer` finds a stream with `hasQualities`.
        AppUtils.selectedQuality = AppUtils.getInstance().getVideoQuality(this);
        btnQuality.setText(AppUtils.getInstance().getVideoQuality(this) + "p");
        btnQuality.setEnabled(false);
        btnQuality.setAlpha(0.3f);

        // 6 and 7 are the orientation values `lockScreen` stores when locking, so the icon offers
        // rotation; any other value shows the lock icon.
        if (AppUtils.getInstance().getScreenOrientation(this) == 6 || AppUtils.getInstance().getScreenOrientation(this) == 7) {
            btnLock.setImageResource(R.drawable.ic_screen_rot2);
        } else {
            btnLock.setImageResource(R.drawable.ic_screen_lock);
        }

        this.btnExoPrev2.setOnTouchListener(new TouchFeedbackListener());
        this.btnExoPrev2.setOnClickListener(v -> prevEpisode());

        this.btnExoNext2.setOnTouchListener(new TouchFeedbackListener());
        this.btnExoNext2.setOnClickListener(v -> nextEpisode());

        this.btnEpisode.setOnTouchListener(new TouchFeedbackListener());
        this.btnEpisode.setOnClickListener(v -> listEpisode());

        playerView = findViewById(R.id.playerView);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();

        castPlayerView = findViewById(R.id.castPlayerView);

        // After recreation, resume from the saved offset and play state; on a fresh start,
        // autoplay from the sentinel.
        if (savedInstanceState != null) {
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            clearStartPosition();
        }

        // Show/Hide Toolbar
        findViewById(R.id.contentFrame).setOnClickListener(v -> {
            if (!isShowToolbar) {
                showToolbar();
            } else {
                hideToolbar();
            }
        });

        // Web Player
        webPlayerView = findViewById(R.id.webPlayerView);
        webPlayerView.setBackgroundColor(Color.TRANSPARENT);

        // The web player needs JavaScript, DOM storage, mixed content and autoplay without a
        // gesture for the embedded players. File URLs are denied access to other files and
        // origins.
        android.webkit.WebSettings webSettings = webPlayerView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webPlayerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webPlayerView, true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setPluginState(android.webkit.WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webPlayerView.setWebViewClient(new MyWebViewClient());
        webPlayerView.setWebChromeClient(
                new FullscreenChromeClient(findViewById(R.id.nonVideoLayout), webPlayerView));
        // A touch-down toggles the toolbar. Returning false leaves the event with the WebView, so
        // the embedded player still receives taps.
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

        // Loads an empty transparent page so the WebView has a document before any stream is
        // shown.
        initWebView();
    }

    /**
     * Builds a minimal transparent HTML page with a full-size body. It is loaded without a base
     * URL, so nothing is requested from the network.
     */
    private void initWebView() {
        String finalHtml = "<html><head>\n" +
                "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        finalHtml += "<style>\n";
        finalHtml += " body {\n";
        finalHtml += "    background-color:transparent;\n";
        finalHtml += "    margin: 0;\n";
        finalHtml += "    padding: 0;\n";
        finalHtml += "    width: 100%;\n";
        finalHtml += "    height: 100%;\n";
        finalHtml += " }\n";
        finalHtml += "</style>\n";
        finalHtml += "</head>\n";
        finalHtml += "<body>\n";
        finalHtml += "<br><br><br>";

        // Close tag
        finalHtml += "</body></html>";

        // Load HTML Data
        webPlayerView.loadDataWithBaseURL("", finalHtml, "text/html", "UTF-8", "");
    }

    /**
     * Chooses the output for the current `streamModel`. The web path hides both native views and
     * hands off to `showWebPlayer`. Otherwise it builds a new ExoPlayer and cast player while none
     * are active, then activates the cast player when a session exists or the local one otherwise.
     */
    private void initializePlayer() {
        // Using WebPlayer
        if (streamModel.useWebPlayer) {
            // The view stays invisible until `showWebPlayer` has queued its page, which then makes
            // it visible.
            webPlayerView.setVisibility(View.INVISIBLE);

            playerView.setVisibility(View.GONE);
            castPlayerView.setVisibility(View.GONE);

            showWebPlayer();

            return;
        }

        webPlayerView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        castPlayerView.setVisibility(View.GONE);

        // Only streams with several qualities enable the quality button; otherwise it shows
        // "---p".
        if (streamModel.hasQualities) {
            btnQuality.setAlpha(1.f);
            btnQuality.setEnabled(true);
            btnQuality.setText(AppUtils.selectedQuality + "p");
        } else {
            btnQuality.setAlpha(0.3f);
            btnQuality.setEnabled(false);
            btnQuality.setText("---p");
        }

        // This branch is skipped when players already exist, so quality and buffer changes call
        // `releasePlayer` first to force a rebuild.
        if (currentPlayer == null) {

            // Falls back to the stored source model when the loader did not supply one.
            if (sourceModel == null) {
                sourceModel = animeModel.episodes.get(iPosEpisode).sources.get(iPosSource);
            }

            // When no stream URL was resolved, the referer page itself is played.
            if (AppUtils.isNullOrEmpty(streamModel.url)) {
                streamModel.url = streamModel.referer;
            }
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                    .setUri(streamModel.url)
                    .setMimeType(streamModel.mimeType);
            // A single external subtitle track is attached only when the loader found one. It is
            // tagged with the lowercased source code as its language and marked as the default
            // selection.
            if (!AppUtils.isNullOrEmpty(streamModel.subtitleUrl)) {
                List<MediaItem.Subtitle> subtitleList = Collections.singletonList(
                        new MediaItem.Subtitle(
                                Uri.parse(streamModel.subtitleUrl),
                                streamModel.subtitleMime,
                                AppUtils.animeSource.toLowerCase(),
                                C.SELECTION_FLAG_DEFAULT
                        )
                );
                mediaItemBuilder.setSubtitles(subtitleList);
            }
            mediaItem = mediaItemBuilder.build();

            // Create player
            exoPlayer = new SimpleExoPlayer.Builder(this)
                    .setMediaSourceFactory(getMediaSourceFactory(streamModel.mimeType))
                    .setLoadControl(AppUtils.getInstance().getLoadControl(this))
                    .build();
            // Registering the activity as a listener routes buffering, ready and error events to
            // `onPlaybackStateChanged` and `onPlayerError`. `playWhenReady` is seeded from the
            // start state.
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            exoPlayer.setPlayWhenReady(startAutoPlay);
            playerView.setPlayer(exoPlayer);

            // Create Cast Player
            try {
                // If the cast player cannot be built, for example because `mCastContext` stayed
                // null, the throwable is printed and only local playback remains.
                mCastPlayer = new CastPlayer(mCastContext, new AppUtils.AppMediaItemConverter());
                mCastPlayer.addListener(this);
                // Session changes swap the active player: a new session moves playback to the
                // receiver, and losing it returns to the local player.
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
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Prefer the Cast player when a session is available
            boolean isCastSessionAvailable = (mCastPlayer != null && mCastPlayer.isCastSessionAvailable());
            StringBuilder sb = new StringBuilder();
            sb.append("isCastSessionAvailable: ").append(isCastSessionAvailable);
            // `setCurrentPlayer` carries the position across and loads the item on whichever
            // player it activates.
            setCurrentPlayer(isCastSessionAvailable ? mCastPlayer : exoPlayer);
        }
    }

    /**
     * Shows the episode list in a dialog, using the repository's copy of the anime when one exists
     * so watched flags are current.
     */
    private void listEpisode() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_episode_list, null);
        dialogBuilder.setView(dialogView);

        TextView txtNamaAnime = dialogView.findViewById(R.id.txtNamaAnime);
        RecyclerView lstEpisode = dialogView.findViewById(R.id.lstEpisode);

        txtNamaAnime.setText(animeModel.title);

        // refresh from Repository
        AnimeModel animeModelEpisode = AnimeRepository.find(animeModel.title);
        // Falls back to the in-memory model when the repository has no entry for this title.
        if (animeModelEpisode == null) {
            animeModelEpisode = animeModel;
        }

        DetailAdapter detailAdapter = new DetailAdapter(this, animeModelEpisode, iPosEpisode);
        detailAdapter.isLoading = false;
        lstEpisode.setAdapter(detailAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        lstEpisode.setLayoutManager(linearLayoutManager);
        lstEpisode.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        lstEpisode.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Scroll the list so the playing episode is in view.
        lstEpisode.smoothScrollToPosition(iPosEpisode);

        AlertDialog dialog = dialogBuilder.create();

        // Selecting a row discards the current players and start position, then loads the chosen
        // index.
        lstEpisode.addOnItemTouchListener(new RecyclerItemClickListener(this,
                (view1, position) -> {
                    try {
                        releasePlayer();
                        clearStartPosition();

                        this.iPosEpisode = position;
                        loadEpisode();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // The dialog closes even when loading the episode throws.
                    dialog.dismiss();
                }
        ));

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Switches the screen to `iPosEpisode`. It updates the navigation buttons and title, marks the
     * episode watched and saves it, may purge other downloads, stores the last-watched title, and
     * starts `StreamLoader`. `initializePlayer` runs later, from the loader's `onPostExecute`.
     */
    private void loadEpisode() {
        AdManager.showAd(Episode.this, false);

        // When no current anime was set, look it up by the name passed in the intent.
        if (this.animeModel == null) {
            String animeName = getIntent().getStringExtra("AnimeName");
            this.animeModel = AnimeRepository.find(animeName);
        }

        this.btnExoPrev2.setEnabled(true);
        btnExoPrev2.setAlpha(1.f);

        this.btnExoNext2.setEnabled(true);
        btnExoNext2.setAlpha(1.f);

        // Index 0 is the newest entry, so "next" is disabled there, and the last index disables
        // "previous".
        if (this.iPosEpisode == 0) {
            this.btnExoNext2.setEnabled(false);
            btnExoNext2.setAlpha(0.3f);
        }
        if (this.iPosEpisode >= this.animeModel.episodes.size() - 1) {
            this.btnExoPrev2.setEnabled(false);
            btnExoPrev2.setAlpha(0.3f);
        }

        // Show Progress Dialog
        progressBar.setVisibility(View.VISIBLE);

        // The anime title is removed, then the title with any parenthesised part removed.
        // Everything before the last "episode" word is cut, and short leftovers get that word
        // prefixed.
        String txt = this.animeModel.episodes.get(iPosEpisode).title;
        txt = txt.replace(this.animeModel.title, "").trim();
        txt = txt.replace(this.animeModel.title.replaceAll("\\(.*\\)", ""), "").trim();

        String strEpisode = AppUtils.getStringResource(R.string.episode);
        String strEps = txt.replaceAll(".*" + strEpisode, strEpisode);
        if (strEps.length() <= 5) {
            // Example: anime "Naruto (TV)" and episode "Naruto 12". The first replace misses, the
            // second removes "Naruto " to leave "12", and since its length 2 is at most 5 the
            // episode word is prefixed.
            strEps = strEpisode + " " + strEps;
        }
        txtEpisodeName.setText(strEps);

        // set play history
        AppUtils.getInstance().updateHistory(this);

        // Prefer the repository copy so the watched flag and source are saved on the persisted
        // model.
        AnimeModel animeModelEpisode = AnimeRepository.find(animeModel.title);
        if (animeModelEpisode == null) {
            animeModelEpisode = animeModel;
        }

        // Uses the stored source at `iPosSource` if the episode has one. A null here makes
        // `StreamLoader` fetch links from scratch.
        if (animeModelEpisode.episodes.get(iPosEpisode).sources.size() > iPosSource) {
            sourceModel = animeModelEpisode.episodes.get(iPosEpisode).sources.get(iPosSource);
        } else {
            sourceModel = null;
        }

        // Save to Repository
        animeModelEpisode.episodes.get(iPosEpisode).watched = true;
        // Persist the watched flag before the auto-delete thread reads `watched` from the
        // in-memory list.
        AnimeRepository.save(animeModelEpisode);

        // auto delete episode
        if (AppUtils.getInstance().isAutoDeleteEnabled(this)) {
            // The file deletion and size scan run on a worker thread. The model changes are posted
            // back to the UI thread, where `animeModel` is read and replaced.
            new Thread(() -> {
                try {
                    for (AnimeModel.EpisodeModel episodeItem : this.animeModel.episodes) {
                        // Keeps unwatched episodes and the one now playing; only other watched
                        // episodes lose their download folder.
                        if (!episodeItem.watched || episodeItem.title.equalsIgnoreCase(this.animeModel.episodes.get(iPosEpisode).title)) {
                            continue;
                        }

                        String mPath = AppUtils.storePath + "/" + this.animeModel.title + "/" + episodeItem.title;
                        // Characters outside word characters, the two listed letter ranges,
                        // digits, underscore, slash, dot and hyphen are stripped, so "My Show:
                        // Part 2" becomes "MyShowPart2".
                        mPath = mPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File mFile = new File(mPath);
                        try {
                            FileUtils.deleteDirectory(mFile);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    String totalSize = "";
                    try {
                        String storePath = AppUtils.storePath + "/" + this.animeModel.title;
                        storePath = storePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File mFileSize = new File(storePath);
                        // A missing folder counts as 0 bytes, and the size is stored as a readable
                        // string. If the scan throws, an empty string is stored.
                        totalSize = FileUtils.byteCountToDisplaySize(mFileSize.exists() ? FileUtils.sizeOfDirectory(mFileSize) : 0);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    String finalTotalSize = totalSize;
                    runOnUiThread(() -> {
                        try {
                            // Reloads the anime and clears download state on exactly the episodes
                            // whose folders were deleted above, then saves the new storage size.
                            AnimeModel animeModelUpdate = AppUtils.getInstance().reloadAnime(this.animeModel);
                            for (AnimeModel.EpisodeModel episodeItem : animeModelUpdate.episodes) {
                                if (!episodeItem.watched || episodeItem.title.equalsIgnoreCase(this.animeModel.episodes.get(iPosEpisode).title)) {
                                    continue;
                                }
                                episodeItem.downloadState = 0;
                                episodeItem.downloadedBytes = 0;
                                episodeItem.chunks.clear();
                            }
                            animeModelUpdate.storageSize = finalTotalSize;

                            this.animeModel = animeModelUpdate;

                            AnimeRepository.save(this.animeModel);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }).start();
        }

        // Remember last watched episode
        SharedPreferences.Editor editor = getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).edit();
        // Remembers the last opened episode title under the anime title.
        editor.putString(this.animeModel.title, this.animeModel.episodes.get(iPosEpisode).title);
        editor.apply();

        // Set Episode Title
        String btnTitle = (this.animeModel.episodes.size() - iPosEpisode) + "/" + this.animeModel.episodes.size();
        // The counter numbers episodes from the end of the list; with 12 episodes and index 2 it
        // reads "10/12".
        btnEpisode.setText(btnTitle);

        progressBar.setVisibility(View.VISIBLE);

        // Loading Episode
        loadData().executeOnExecutor(AppUtils.taskExecutor, this.animeModel.episodes.get(iPosEpisode).url);

        // Show Toolbar
        showToolbar();
        // The toolbar shows for each new episode and hides after `DELAY_TOOLBAR` milliseconds
        // unless rescheduled.
        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * "Next" moves to a lower index, since the list runs newest first; it does nothing at index 0.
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
     * "Previous" moves to a higher index and starts a fresh load with autoplay.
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
     * Releases both players. Views are detached first and listeners removed before release, so no
     * callbacks reach this activity from a released player.
     */
    private void releasePlayer() {
        // Exoplayer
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
            // Clearing the session listener stops a later cast session from activating this
            // released player.
            mCastPlayer.setSessionAvailabilityListener(null);
            mCastPlayer.release();
            mCastPlayer = null;
        }

        // With `currentPlayer` null, the next `initializePlayer` builds new players.
        currentPlayer = null;
    }

    /**
     * Loads or repositions media on the active player. The cast player is given a new item only
     * while its timeline is empty; otherwise this is a seek plus a play/pause on `currentPlayer`.
     */
    private void setCurrentItem(int mediaItemIndex, long position, boolean playWhenReady) {
        // Works out the cast URL on a worker thread and builds the cast item on the UI thread.
        if (currentPlayer == mCastPlayer && mCastPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> {
                // Wrap the stream in the proxy URL unless it can be cast directly
                String mediaUrl = streamModel.url;
                // URLs that `isDirectUrl` rejects are wrapped in the proxy format with the stream
                // URL and referer, both URL-encoded.
                if (!AppUtils.getInstance().isDirectUrl(streamModel.url, null)) {
                    try {
                        mediaUrl = String.format(AppUtils.proxyUrlFormat,
                                URLEncoder.encode(streamModel.url, "utf-8"),
                                URLEncoder.encode(streamModel.referer, "utf-8"));
                    } catch (Exception e) {
                        // If encoding throws, for example on a null referer, the raw strings are
                        // formatted in.
                        mediaUrl = String.format(AppUtils.proxyUrlFormat, streamModel.url, streamModel.referer);
                    }
                }
                String finalMediaUrl = mediaUrl;

                runOnUiThread(() -> {
                    try {
                        // The receiver shows the anime title, the episode title and the cover
                        // image.
                        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                        mediaMetadata.putString(MediaMetadata.KEY_TITLE, animeModel.title);
                        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, animeModel.episodes.get(iPosEpisode).title);
                        mediaMetadata.addImage(new WebImage(Uri.parse(animeModel.coverUrl)));

                        MediaInfo.Builder mediaInfo = new MediaInfo.Builder(finalMediaUrl);
                        mediaInfo.setContentUrl(finalMediaUrl);
                        mediaInfo.setContentType(streamModel.mimeType);
                        mediaInfo.setMetadata(mediaMetadata);
                        // HLS episodes are on-demand video too, so every stream goes to the receiver as buffered.
                        mediaInfo.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);

                        // The Cast queue item travels as the media item's tag, alongside the
                        // proxied URL and the optional subtitle track.
                        MediaQueueItem mediaQueueItem = new MediaQueueItem.Builder(mediaInfo.build()).build();

                        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                                .setUri(finalMediaUrl)
                                .setTag(mediaQueueItem);
                        if (!AppUtils.isNullOrEmpty(streamModel.subtitleUrl)) {
                            List<MediaItem.Subtitle> subtitleList = Collections.singletonList(
                                    new MediaItem.Subtitle(
                                            Uri.parse(streamModel.subtitleUrl),
                                            streamModel.subtitleMime,
                                            AppUtils.animeSource.toLowerCase(),
                                            C.SELECTION_FLAG_DEFAULT
                                    )
                            );
                            mediaItemBuilder.setSubtitles(subtitleList);
                        }

                        MediaItem item = mediaItemBuilder.build();
                        // The item starts at the position carried over by `setCurrentPlayer`.
                        mCastPlayer.setMediaItem(item, position);

                        progressBar.setVisibility(View.INVISIBLE);

                        // Opens the media route dialog once the item is queued.
                        btnCast.showDialog();
                    } catch (Throwable t) {
                        // On failure, closing the dialog ends the cast session and hands playback
                        // back to the local player if it exists.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Episode.this);
                        builder.setTitle("Error");
                        builder.setMessage(t.getMessage());
                        builder.setNegativeButton("Close", (dialog1, which) -> {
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
            // Seek and play state apply to the local player, or to a cast player that already has
            // media.
            currentPlayer.seekTo(mediaItemIndex, position);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Switches playback between players. It moves the position, item index and play state from the
     * old player when one exists, otherwise from the start fields. It then stops the old player
     * and loads the state into the new one.
     */
    private void setCurrentPlayer(Player currentPlayer) {
        if (this.currentPlayer == currentPlayer) {
            return;
        }

        // Only one view is shown: the local player view, or the cast control view.
        if (currentPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castPlayerView.hide();
        } else {
            playerView.setVisibility(View.GONE);
            castPlayerView.show();
        }

        // Example: the local player at 125000 ms and playing hands the cast player position 125000
        // with autoplay on.
        long position = this.startPosition;
        boolean autoPlay = this.startAutoPlay;
        int mediaItemIndex = 0;
        if (this.currentPlayer != null) {
            int playbackState = this.currentPlayer.getPlaybackState();
            if (playbackState != Player.STATE_ENDED) {
                mediaItemIndex = this.currentPlayer.getCurrentWindowIndex();
                position = this.currentPlayer.getCurrentPosition();
                autoPlay = this.currentPlayer.getPlayWhenReady();
            } else {
                mediaItemIndex = 0;
            }
            // The old player stops so both outputs do not play at once.
            this.currentPlayer.stop();
        }

        this.currentPlayer = currentPlayer;
        if (currentPlayer == exoPlayer) {
            // The local player must be prepared before seeking; the cast player has no prepare
            // here and gets its item in `setCurrentItem`.
            boolean shouldSeek = mediaItemIndex != C.INDEX_UNSET;
            exoPlayer.prepare();
            if (shouldSeek) {
                exoPlayer.seekTo(mediaItemIndex, position);
            }
        } // MediaItem is already added to CastPlayer through setCurrentItem

        // This also runs for the local player, so it seeks to the same position again and applies
        // the carried play state.
        if (mediaItemIndex != C.INDEX_UNSET) {
            // Media Item is changed when current player changed
            setCurrentItem(mediaItemIndex, position, autoPlay);
        }
    }

    /**
     * Shows a long toast for a string resource.
     */
    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    /**
     * Uses the application context so the toast does not hold this activity.
     */
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Slides the toolbar to sit below the status bar, at a positive offset of the status bar
     * height rather than 0, and returns the four side buttons to their resting positions.
     */
    private void showToolbar() {
        // Reapplies the visible-toolbar flags on each call; the animations only run when the
        // toolbar was hidden.
        getWindow().getDecorView().setSystemUiVisibility(5890);
        if (!isShowToolbar) {
            // Slide the layoutToolbar back to its original position.
            ObjectAnimator.ofFloat(this.layoutToolbar, "translationY", AppUtils.getStatusBarHeight(this)).setDuration(500L).start();

            // Slide Cast button to the left.
            ObjectAnimator.ofFloat(btnCast, "translationX", 0).setDuration(500L).start();

            // Slide Lock button to the left.
            ObjectAnimator.ofFloat(btnLock, "translationX", 0).setDuration(500L).start();

            // Slide Buffer button to the left.
            ObjectAnimator.ofFloat(btnBuffer, "translationX", 0).setDuration(500L).start();

            // Slide Quality button to the left.
            ObjectAnimator.ofFloat(btnQuality, "translationX", 0).setDuration(500L).start();

            isShowToolbar = true;
        }
    }

    /**
     * Builds and loads an HTML page for the stream. Direct media URLs get a video.js player;
     * anything else goes into a full-size iframe. Every media-looking request the page makes is
     * counted, and the first one switches back to the native player with that URL.
     */
    private void showWebPlayer() {
        String playScript = "<html><head>\n" +
                "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";

        playScript += "<style>\n";
        playScript += " body {\n";
        playScript += "    background-color:transparent;\n";
        playScript += "    top: 0;\n";
        playScript += "    left: 0;\n";
        playScript += "    margin: 0;\n";
        playScript += "    padding: 0;\n";
        playScript += "    width: 100vw;\n";
        playScript += "    height: 100vh;\n";
        playScript += " }\n";
        // In portrait the iframe sits 125 px from the top at 60% height instead of filling the
        // screen.
        playScript += " @media screen and (orientation:portrait) {\n";
        playScript += "    iframe {\n";
        playScript += "        top: 0;\n";
        playScript += "        left: 0;\n";
        playScript += "        position: absolute;\n";
        playScript += "        margin-top: 125px;\n";
        playScript += "        height: 60%;\n";
        playScript += "    }\n";
        playScript += " }\n";
        playScript += "</style>\n";

        // The video.js stylesheet and scripts are loaded only for URLs containing a direct media
        // token. The built-in fullscreen button is hidden.
        if (AppUtils.containsAny(this.streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            playScript += "<style>\n";
            playScript += " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
            playScript += ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n";
            playScript += "</style>\n";
            playScript += "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
            playScript += "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
            playScript += "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
        }
        playScript += "</head>\n";
        playScript += "<body>\n";
        // Escape the stream URL so it cannot break out of the attribute
        String safeUrl = TextUtils.htmlEncode(this.streamModel.url);
        // The same token test chooses a video element driven by video.js, which starts playing as
        // soon as the script runs.
        if (AppUtils.containsAny(this.streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            playScript += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            playScript += "    <source src=\"" + safeUrl + "\" type=\"" + this.streamModel.mimeType + "\">\n";
            playScript += "</video>\n";
            playScript += "<script>\n";
            playScript += "var player = videojs('webPlayer');\n";
            playScript += "player.play();\n";
            playScript += "</script>\n";
        } else {
            // Other URLs are embedded page players; the iframe is allowed fullscreen and autoplay.
            playScript += "<iframe src=\"" + safeUrl + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            playScript += "</iframe>";
        }
        // Close tag
        playScript += "</body></html>";

        // Load HTML Data
        webPlayerView.loadDataWithBaseURL(this.streamModel.referer, playScript, "text/html", "UTF-8", "");
        // Show WebView Player
        webPlayerView.setVisibility(View.VISIBLE);

        // Starts the counter at 2. The later "== 3" checks match the first counted request after
        // this start value, and onPlayerError reads the same counter to decide whether another web-player
        // fallback is allowed.
        streamModel.interceptCount = 2;

        // Replacing the client here swaps out the plain client set in `initPage`, so interception
        // applies only while a stream page is shown.
        webPlayerView.setWebViewClient(new MyWebViewClient() {
            @Override
            @TargetApi(21)
            public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
                // This callback runs off the main thread, so the player switch is posted to the UI
                // thread.
                String url = request.getUrl().toString();
                // Only requests containing one of the media tokens are counted, and analytics
                // requests are ignored. When the count reaches 3, the request is treated as the
                // stream.
                if (!url.contains("google-analytics.com") && AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount++;
                    // Only the first counted request triggers the switch; later media requests
                    // raise the count past 3 and are ignored.
                    if (streamModel.interceptCount == 3) {
                        AppUtils.logStreamUrl(url);

                        runOnUiThread(() -> {
                            // Stop playing Webview
                            webPlayerView.setVisibility(View.GONE);
                            webPlayerView.loadUrl("about:blank");

                            // The intercepted URL becomes the stream and the web flag is cleared,
                            // so `initializePlayer` takes the native path with the current referer
                            // headers.
                            streamModel.url = request.getUrl().toString();
                            streamModel.useWebPlayer = false;

                            // Replace Resource
                            releasePlayer();
                            initializePlayer();
                        });
                    }
                }
                // The request still proceeds normally; interception only observes it.
                return super.shouldInterceptRequest(view, request);
            }

            // This overload handles older WebView callbacks with the same counting rule.
            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                if (!url.contains("google-analytics.com") && AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    streamModel.interceptCount++;
                    if (streamModel.interceptCount == 3) {
                        AppUtils.logStreamUrl(url);

                        runOnUiThread(() -> {
                            // Stop playing Webview
                            webPlayerView.setVisibility(View.GONE);
                            webPlayerView.loadUrl("about:blank");

                            streamModel.url = url;
                            streamModel.useWebPlayer = false;

                            // Replace Resource
                            releasePlayer();
                            initializePlayer();
                        });
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            // Returning true keeps every navigation out of the WebView, so the page cannot leave
            // the player it was given.
            @Override
            @TargetApi(24)
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return true;
            }
        });

        // Hide the Progress Dialog
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies the active player's play state and content position into the start fields, clamping
     * negative positions to 0.
     */
    private void updateStartPosition() {
        if (currentPlayer != null) {
            startAutoPlay = currentPlayer.getPlayWhenReady();
            startPosition = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    /**
     * Offers buffer values 0 to 30. It stores the choice, updates the label and rebuilds the
     * player, so `getLoadControl` is read again for the new player.
     */
    public void changeBuffer(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);

        final CharSequence[] dialogList = {
                String.valueOf(0),
                String.valueOf(5),
                String.valueOf(10),
                String.valueOf(15),
                String.valueOf(20),
                String.valueOf(30),
        };

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(AppUtils.getStringResource(R.string.buffer));
        builderSingle.setItems(dialogList, (dialogInterface, position) -> {
            // The default of 15 applies only to a position outside the six listed entries.
            int vBuffer = 15;
            switch (position) {
                case 0:
                    vBuffer = 0;
                    break;
                case 1:
                    vBuffer = 5;
                    break;
                case 2:
                    vBuffer = 10;
                    break;
                case 3:
                    vBuffer = 15;
                    break;
                case 4:
                    vBuffer = 20;
                    break;
                case 5:
                    vBuffer = 30;
                    break;
            }

            // Save to Shared Preferences
            AppUtils.getInstance().setBufferSize(getApplicationContext(), vBuffer);

            // Change Button Buffer Text
            btnBuffer.setText(String.valueOf(vBuffer));

            // Refresh Video Link
            releasePlayer();
            // Rebuilding reuses the current `streamModel`; no links are fetched again.
            initializePlayer();
        });
        builderSingle.show();
    }

    /**
     * Offers the five configured qualities. After storing the choice, it reruns `StreamLoader`,
     * whose `onPreExecute` clears the stream so `selectStream` picks again.
     */
    public void changeQuality(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);

        final CharSequence[] dialogList = {
                AppUtils.qualityOptions[0] + "p",
                AppUtils.qualityOptions[1] + "p",
                AppUtils.qualityOptions[2] + "p",
                AppUtils.qualityOptions[3] + "p",
                AppUtils.qualityOptions[4] + "p",
        };

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(AppUtils.getStringResource(R.string.quality));
        builderSingle.setItems(dialogList, (dialogInterface, position) -> {
            // The dialog position indexes `qualityOptions` directly, matching the labels built
            // above.
            AppUtils.selectedQuality = AppUtils.qualityOptions[position];

            // Save to Shared Preferences
            AppUtils.getInstance().setVideoQuality(getApplicationContext(), AppUtils.selectedQuality);

            // Change Button Quality Text
            String btnText = AppUtils.selectedQuality + "p";
            btnQuality.setText(btnText);

            // Refresh Video Link
            releasePlayer();
            // The loader reuses the saved links where they are still valid, then calls
            // `initializePlayer` when done.
            loadData().executeOnExecutor(AppUtils.taskExecutor, this.animeModel.episodes.get(iPosEpisode).url);
        });
        builderSingle.show();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back ends the task. The event is still dispatched below, so the player view may also
        // react.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            finishAndRemoveTask();

        // Key events go to the controls of the active player first, and to the activity only when
        // those do not consume them.
        if (currentPlayer == exoPlayer) {
            return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else if (currentPlayer == mCastPlayer) {
            return castPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Toggles the orientation lock. Unlocking stores 4. Locking stores 7 in portrait or 6 in
     * landscape, so the lock keeps the orientation the screen is in now.
     */
    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);

        if (AppUtils.getInstance().getScreenOrientation(this) == 6 || AppUtils.getInstance().getScreenOrientation(this) == 7) {
            btnLock.setImageResource(R.drawable.ic_screen_lock);
            AppUtils.getInstance().setScreenOrientation(this, 4);
        } else {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppUtils.getInstance().setScreenOrientation(this, 7);
            } else {
                AppUtils.getInstance().setScreenOrientation(this, 6);
            }
            btnLock.setImageResource(R.drawable.ic_screen_rot2);
        }

        // Apply orientation
        try {
            // Applies the stored value right away. A failure is printed and leaves the current
            // orientation.
            setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Reschedule hiding the toolbar
        mHandler.removeCallbacks(toolbarTask);
        // Interacting with the lock keeps the toolbar up for another full delay.
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The theme must be set before `super.onCreate` for the window to use it.
        if (intent.getStringExtra(SPHERICAL_STEREO_MODE_EXTRA) != null) {
            setTheme(R.style.PlayerTheme_VR);
        }
        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(this, AppUtils.getInstance().getAppTheme(this));
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When the process restarted without a source, the source code saved in preferences is
        // read, lowercased and initialised.
        if (AppUtils.animeSource == null) {
            final SharedPreferences pref = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String sourceCode = pref.getString("ANIME-SOURCE", "").toLowerCase();

            AppUtils.initSource(this.getApplicationContext(), sourceCode);
            AppUtils.animeSource = sourceCode;
        }

        // Fixes the preference file names that `AppUtils` helpers read for this source.
        AppUtils.userPrefsName = "AnimeIndoInfo";
        AppUtils.prefsName = "AnimeIndo_preferences";

        // Clear previous job
        AppUtils.threadPool.getQueue().clear();

        // Clears jobs still queued in the shared pool, then sets the content view that `initPage`
        // binds.
        setContentView(R.layout.activity_video_play);

        // A swipe from the left edge closes the screen. The edge zone is 10% of the width, and a
        // quarter-width drag or a fast fling completes the swipe.
        final SwipeBackConfig swipeBackConfig = new SwipeBackConfig.SwipeBackConfigBuilder()
                .position(SwipeDirection.LEFT)
                .sensitivity(1.f)
                .scrimColor(0xff000000)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0.0f)
                .velocityThreshold(50 * 48)
                .distanceThreshold(0.25f)
                .edge(true)
                .edgeSize(0.1f).build();
        SwipeBackHelper.attach(this, swipeBackConfig);

        // `initPage` must follow `setContentView`. Saved state is restored only when the current
        // anime was not already set.
        initPage(savedInstanceState);
        if (this.animeModel == null) {
            this.onRestoreData(savedInstanceState);
        }

        // The intent's episode index overrides any index restored above, defaulting to 0.
        this.iPosEpisode = intent.getIntExtra("iPosEpisode", 0);

        this.loadEpisode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel Previous task
        if (loadDataAsync != null) {
            // Cancelling the loader means `onPostExecute` does not run, so nothing is written back
            // into or started on this destroyed activity.
            loadDataAsync.cancel(true);
        }

        // Remove Handler
        if (mHandler != null) {
            // Drops the pending toolbar hide so it cannot animate views after destruction.
            mHandler.removeCallbacksAndMessages(null);
        }

        // Release Player
        releasePlayer();

        // Players are released before the cast listener is removed; the WebView is destroyed last.
        if (mCastContext != null && castStateListener != null) {
            mCastContext.removeCastStateListener(castStateListener);
        }

        // Release Reference
        AppUtils.getInstance().destroyWebView(webPlayerView);
    }

    /**
     * Stops playback and resets the start state, then stores the new intent so later `getIntent`
     * calls see it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        releasePlayer();
        clearStartPosition();
        setIntent(intent);
    }

    /**
     * Pauses local playback, then saves the position, duration and progress fraction into the
     * repository and refreshes the start fields.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Cast playback keeps going while the activity is paused; only the local player is paused.
        if (currentPlayer == exoPlayer) {
            if (currentPlayer != null) {
                currentPlayer.setPlayWhenReady(false);
            } else {
                startAutoPlay = false;
            }
        }

        // Remember Last Play
        try {
            // A missing player or source model throws here, which skips the save without failing
            // the pause.
            this.sourceModel.duration = this.currentPlayer.getDuration();
            this.sourceModel.position = Math.max(0L, this.currentPlayer.getContentPosition());
            AnimeModel animeModelEpisode = AnimeRepository.find(animeModel.title);
            if (animeModelEpisode == null) {
                animeModelEpisode = animeModel;
            }
            if (this.iPosEpisode < animeModelEpisode.episodes.size()) {
                animeModelEpisode.episodes.get(this.iPosEpisode).watched = true;
                animeModelEpisode.episodes.get(this.iPosEpisode).durationText = AppUtils.formatDuration(this.sourceModel.duration);
                animeModelEpisode.episodes.get(this.iPosEpisode).sources.set(iPosSource, this.sourceModel);
                // Progress is position over duration; 300000 ms of 1200000 ms stores 0.25.
                animeModelEpisode.episodes.get(this.iPosEpisode).progress = ((float) this.sourceModel.position) / ((float) this.sourceModel.duration);

                AnimeRepository.save(animeModelEpisode);
            }

            // Also refreshes the start fields so a recreated activity resumes here.
            updateStartPosition();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Shows the spinner while buffering and hides it when ready or ended. On the first ready state
     * it jumps to the saved resume point.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        try {
            if (state == Player.STATE_ENDED) {
                // Hide the Progress Dialog
                progressBar.setVisibility(View.INVISIBLE);

                // Show Toolbar
                showToolbar();
            }
            if (state == Player.STATE_BUFFERING) {
                // Show Progress Dialog
                progressBar.setVisibility(View.VISIBLE);
            }
            if (state == Player.STATE_READY) {
                // Hide the Progress Dialog
                progressBar.setVisibility(View.INVISIBLE);

                // Continue from last position
                if (this.sourceModel.position > 0) {
                    // Resumes 10 seconds before the saved point: 95000 ms seeks to 85000, while
                    // 8000 ms seeks to 8000.
                    if (this.sourceModel.position > 10 * 1000) {
                        currentPlayer.seekTo(0, this.sourceModel.position - (10 * 1000));
                    } else {
                        currentPlayer.seekTo(0, this.sourceModel.position);
                    }
                    // Resetting the position stops later ready states, after seeks or rebuffering,
                    // from jumping back again.
                    this.sourceModel.position = 0; // reset
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Errors on the cast player are shown and then fall back to local playback. Local errors try
     * the next stream, then the web page, and finally stop with the toolbar shown.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException e) {
        if (currentPlayer == mCastPlayer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(e.getMessage());
            builder.setNegativeButton("Close", (dialog1, which) -> {
                mCastContext.getSessionManager().endCurrentSession(true);
                if (mCastPlayer != null) {
                    mCastPlayer.stop();
                }

                if (exoPlayer != null) {
                    setCurrentPlayer(exoPlayer);
                }
            });
            builder.show();
        } else {
            // Moves on only when the referer is not on the no-retry list and another stream
            // exists; for example at index 0 of 3 streams it selects index 1.
            if (!AppUtils.containsAny(this.streamModel.referer, AppUtils.noRetryHosts, ";") && this.streamModel.index + 1 < this.streamModel.streams.size()) {
                releasePlayer();
                clearStartPosition();

                // Use other Source
                new Thread(() -> {
                    // The next stream is selected on a worker thread, and the player is rebuilt on
                    // the UI thread.
                    this.streamModel = AppUtils.getInstance().selectStreamAt(this.sourceModel.links, this.streamModel.index + 1);

                    runOnUiThread(() -> {
                        initializePlayer();
                    });
                }).start();
            } else {
                // Hide the Progress Dialog
                progressBar.setVisibility(View.INVISIBLE);

                // `showWebPlayer` sets the counter to 2 and it only increases afterwards, so a
                // stream already shown in the web page does not fall back to it again.
                if (!AppUtils.isNullOrEmpty(this.streamModel.url) && this.streamModel.interceptCount < 2) {
                    // Fall back to the web player
                    this.streamModel.useWebPlayer = true;
                    initializePlayer();
                }

                updateStartPosition();
                showToolbar();
            }
        }
    }

    /**
     * Restores the anime and the shared paths and ad flag from a saved bundle; a null bundle
     * changes nothing.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (this.animeModel == null) {
                this.animeModel = AnimeRepository.find(savedInstanceState.getString("AnimeName"));
            }
            AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            AppUtils.storePath = savedInstanceState.getString("STORE_PATH");
            if (savedInstanceState.getBoolean("DisableAds", false)) {
                AdManager.adsRemoved = true;
            }
            this.iPosEpisode = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    /**
     * Restores immersive mode, rewinds the local player a little and resumes it. It also reapplies
     * the stored orientation.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Update Window UI
        getWindow().getDecorView().setSystemUiVisibility(5894);

        try {
            if (currentPlayer == exoPlayer) {
                if (currentPlayer != null) {
                    // Resuming steps back `TIME_REWIND`; at 45000 ms playback restarts from 35000.
                    // Positions of 10 seconds or less are left alone.
                    if (currentPlayer.getCurrentPosition() > TIME_REWIND) {
                        currentPlayer.seekTo(0, currentPlayer.getCurrentPosition() - TIME_REWIND);
                    }

                    currentPlayer.setPlayWhenReady(true);
                } else {
                    // Without a player, the next player built will start playing.
                    startAutoPlay = true;
                }
            }

            // Apply orientation
            setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Saves the anime name, paths, ad flag and episode index for `onRestoreData`, plus the live
     * playback offset for `initPage`.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("AnimeName", this.animeModel.title);
        outState.putString("COVER_PATH", AppUtils.coverPath);
        outState.putString("STORE_PATH", AppUtils.storePath);
        outState.putBoolean("DisableAds", AdManager.adsRemoved);
        outState.putInt("iPosEpisode", iPosEpisode);
        // Refreshes the start fields from the player first, so the saved offset is current.
        updateStartPosition();
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        outState.putLong(KEY_POSITION, startPosition);
    }

    /**
     * Keeps the custom toolbar in step with the player's own controller.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            // Show Toolbar
            showToolbar();
        } else {
            // Hide Toolbar
            hideToolbar();
        }
    }

    /**
     * Keeps the new loader in `loadDataAsync` so `onDestroy` can cancel it.
     */
    private StreamLoader loadData() {
        loadDataAsync = new StreamLoader(this);
        return loadDataAsync;
    }

    // Inner Class

    private static class StreamLoader extends AsyncTask<String, Void, AnimeModel.SourceModel> {

        // Weak References
        private WeakReference<Episode> episodeRef;

        /**
         * Stays true when the links come from the episode source, which triggers an upload in
         * `onPostExecute`. It becomes false when the links came from the global source, so those
         * are not uploaded back.
         */
        private boolean searchedFresh = true;
        private AnimeModel animeModel;
        private AnimeModel.SourceModel sourceModel;
        private StreamModel streamModel;
        /**
         * The indices are copied when the loader is created, so the results are written to the
         * episode that was current at that moment.
         */
        int episodeIndex;
        int sourceIndex;

        /**
         * Runs on the main thread and copies the activity's model references; the weak reference
         * does not keep a closed activity alive.
         */
        private StreamLoader(Episode episode) {
            episodeRef = new WeakReference<>(episode);

            this.animeModel = episodeRef.get().animeModel;
            this.sourceModel = episodeRef.get().sourceModel;
            this.streamModel = episodeRef.get().streamModel;
            this.episodeIndex = episodeRef.get().iPosEpisode;
            this.sourceIndex = episodeRef.get().iPosSource;
        }

        /**
         * Resolves links in order: the global source when none are cached, a local downloaded
         * file, cached links checked for validity, the episode source, and finally stream
         * selection. A local file returns early with its URL already set.
         */
        @Override
        protected AnimeModel.SourceModel doInBackground(String... urls) {
            // Search Global Source
            if (this.sourceModel == null || this.sourceModel.links.size() == 0) {
                try {
                    // The global lookup sends the anime title, episode title and episode URL, each
                    // URL-encoded. Its result is used only when it parses to at least one link.
                    if (AppUtils.globalSourceEnabled) {
                        String path0 = AppUtils.urlEncode(this.animeModel.title);
                        String path = AppUtils.urlEncode(this.animeModel.episodes.get(this.episodeIndex).title);
                        String href = AppUtils.urlEncode(this.animeModel.episodes.get(this.episodeIndex).url);
                        String content = AppUtils.fetchContent(String.format(AppUtils.globalSourceUrlFormat, "AnimeIndo", path0, path, href), 20 * 1000);

                        if (content != null && !content.isEmpty()) {
                            AnimeModel.SourceModel sourceModelNew = AnimeRepository.parseSource(content);

                            if (sourceModelNew != null && sourceModelNew.links.size() > 0) {
                                searchedFresh = false;
                                this.sourceModel = sourceModelNew;
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // Using Local Video path For Offline mode
            String localPath = this.animeModel.title + "/" + this.animeModel.episodes.get(this.episodeIndex).title + ".mp4";
            // A downloaded file wins over any online stream; `findLocalFile` gives its path, which
            // ends this method early.
            this.streamModel.url = AppUtils.findLocalFile(localPath, AppUtils.storePath);
            if (!AppUtils.isNullOrEmpty(this.streamModel.url)) {
                return this.sourceModel;
            }

            // Clear all links if any of them is invalid
            if (this.sourceModel != null && this.sourceModel.links.size() > 0) {
                boolean isRemove = false;
                for (String item : sourceModel.links) {
                    String streamHref = "";
                    String streamMime = item;
                    // Links look like "href->mime"; an item without the arrow is treated as a MIME
                    // type with an empty href.
                    if (item.contains("->")) {
                        String[] streamItem = item.split("->");
                        streamHref = streamItem[0];
                        streamMime = streamItem[1];
                    }

                    // A single invalid link discards the whole list, which forces the fresh load
                    // below.
                    if (!AppUtils.isStreamLinkValid(streamMime, streamHref)) {
                        isRemove = true;
                        break;
                    }
                }
                if (isRemove) {
                    this.sourceModel.links.clear();
                }
            }

            // Loading Stream Link
            if (this.sourceModel == null || this.sourceModel.links.size() == 0) {
                // A fresh load marks the links for upload to the global source.
                searchedFresh = true;
                // Passes the stored source when the episode has one at `sourceIndex`, otherwise
                // null.
                if (this.animeModel.episodes.get(this.episodeIndex).sources.size() > this.sourceIndex) {
                    // Source
                    AnimeModel.SourceModel model = this.animeModel.episodes.get(this.episodeIndex).sources.get(this.sourceIndex);

                    // Load Episode Link
                    this.sourceModel = AnimeIndoSource.getInstance().loadVideoLinks(model,
                            this.animeModel.title,
                            this.animeModel.episodes.get(this.episodeIndex).title,
                            this.animeModel.episodes.get(this.episodeIndex).url);
                } else {
                    // Load Episode Link
                    this.sourceModel = AnimeIndoSource.getInstance().loadVideoLinks(null,
                            this.animeModel.title,
                            this.animeModel.episodes.get(this.episodeIndex).title,
                            this.animeModel.episodes.get(this.episodeIndex).url);
                }
            }

            // Pick Preferred Link
            if (AppUtils.isNullOrEmpty(this.streamModel.url) && this.sourceModel != null) {
                // Picks a stream only when no local file was found and links exist; this replaces
                // `streamModel` with a new object.
                this.streamModel = AppUtils.getInstance().selectStream(this.sourceModel.links);
            }
            // The MIME type is derived from the final URL, local or remote, and drives
            // `getMediaSourceFactory`.
            this.streamModel.mimeType = AppUtils.getMimeType(this.streamModel.url);

            return this.sourceModel;
        }

        /**
         * Merges the result into the source model, saves it on the repository's copy of the anime,
         * and may upload fresh links. It then writes everything back to the activity, if it still
         * exists, and starts playback.
         */
        @Override
        protected void onPostExecute(AnimeModel.SourceModel value) {
            // An existing model keeps its identity; only its links, position, info and duration
            // are replaced by the result's.
            if (this.sourceModel == null) {
                this.sourceModel = value;
            } else {
                this.sourceModel.links = value.links;
                this.sourceModel.position = value.position;
                this.sourceModel.info = value.info;
                this.sourceModel.duration = value.duration;
            }

            // Saves onto the repository's copy when there is one, so other stored fields are not
            // lost.
            AnimeModel animeModelEpisode = AnimeRepository.find(animeModel.title);
            if (animeModelEpisode == null) {
                animeModelEpisode = animeModel;
            }
            // Save to Repository
            if (this.episodeIndex < animeModelEpisode.episodes.size()) {
                // Replaces the source at `sourceIndex`, or appends it when the episode has fewer
                // sources.
                if (animeModelEpisode.episodes.get(this.episodeIndex).sources.size() > this.sourceIndex) {
                    animeModelEpisode.episodes.get(this.episodeIndex).sources.set(this.sourceIndex, this.sourceModel);
                } else {
                    animeModelEpisode.episodes.get(this.episodeIndex).sources.add(this.sourceModel);
                }

                AnimeRepository.save(animeModelEpisode);
                this.animeModel = animeModelEpisode;

                if (this.searchedFresh && AppUtils.globalSourceEnabled && !value.links.isEmpty()) {
                    String title = this.animeModel.episodes.get(this.episodeIndex).title;
                    title = title.replace(this.animeModel.title, "");
                    // The title is reduced to its number before upload: anime "Show" and episode
                    // "Show Episode 12.5" become " Episode 12.5", then "_12.5".
                    title = title.replaceAll("[^\\d.,]+", "_");
                    title = title.replaceAll("_+", "_");
                    title = title.trim();
                    String text = AnimeRepository.toJson(this.sourceModel);
                    AppUtils.uploadGlobalSource("AnimeIndo", this.animeModel.title, title, text);
                }
            }

            // Pass the results back to the activity
            if (episodeRef.get() != null) {
                // Writes the loader's view of the models and indices back onto the activity before
                // calling `initializePlayer`, which reads them.
                episodeRef.get().animeModel = this.animeModel;
                episodeRef.get().sourceModel = this.sourceModel;
                episodeRef.get().streamModel = this.streamModel;
                episodeRef.get().iPosEpisode = this.episodeIndex;
                episodeRef.get().iPosSource = this.sourceIndex;

                // Show Player (Local and Online)
                episodeRef.get().initializePlayer();
            }
        }

        /**
         * Runs on the main thread before loading. It clears the stream object shared with the
         * activity, so a stale URL cannot skip selection in `doInBackground`.
         */
        @Override
        protected void onPreExecute() {
            // Clear Data
            this.streamModel.url = "";
            this.streamModel.referer = "";
            this.streamModel.useWebPlayer = false;
            this.streamModel.hasQualities = false;
        }
    }
}
