/*
 * Plays one anime episode full-screen. A background LoadDataTask finds the stream, which then
 * plays in an ExoPlayer, goes to a Cast receiver while a cast session is available, or falls back
 * to an HTML player inside a WebView. loadEpisode drives every change of episode: it sets the
 * buttons, records watched state, may start a cleanup thread and starts LoadDataTask, whose
 * onPostExecute writes the resolved models back into the activity and calls initializePlayer. The
 * streamModel object is shared with the running task, which resets it before loading. Players are
 * only built while currentPlayer is null, so releasePlayer has to run before initializePlayer.
 * Playback errors step through alternate streams and then the web player, and the lifecycle
 * callbacks save progress, position and restore state.
 */
package ani.appworld.vi.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.core.view.ViewCompat;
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
import ani.appworld.vi.adapter.DetailAdapter;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.FullscreenChromeClient;
import app.support.NotificationScheduler;
import app.support.StreamModel;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.images.WebImage;
import com.smaato.sdk.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Player.Listener is registered on both exoPlayer and mCastPlayer, so the state and error
 * callbacks below arrive from whichever player is active. The controller visibility listener keeps
 * the custom toolbar in step with the built-in playback controls.
 */
public class Episode
        extends FragmentActivity
        implements StyledPlayerControlView.VisibilityListener, Player.Listener {
    /**
     * Bundle keys under which onSaveInstanceState stores startAutoPlay and startPosition, read
     * back by initPage when the activity is recreated.
     */
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_POSITION = "position";
    /**
     * Any value under this intent extra makes onCreate apply the VR player theme, which must
     * happen before super.onCreate.
     */
    private static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";
    private static final int TIME_REWIND = 10000;
    private AnimeModel animeModel;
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
     * Either exoPlayer or mCastPlayer, whichever is in use, and null after releasePlayer;
     * initializePlayer builds new players only while this is null.
     */
    private Player currentPlayer;
    /**
     * Milliseconds that toolbarTask waits before hiding the toolbar; the constructor sets it to
     * 10000.
     */
    private int DELAY_TOOLBAR;
    private SimpleExoPlayer exoPlayer;
    private LinearLayout layoutToolbar;
    private LoadDataTask loadDataAsync;
    private CastContext mCastContext;
    private CastStateListener castStateListener;
    private CastPlayer mCastPlayer;
    private Handler mHandler;
    private MediaItem mediaItem;
    private StyledPlayerView playerView;
    private ProgressBar progressBar;
    private AnimeModel.SourceModel sourceModel;
    /**
     * Play-when-ready flag and position that setCurrentPlayer uses when no previous player
     * supplies them. updateStartPosition refreshes them from the live player and
     * clearStartPosition resets them.
     */
    private boolean startAutoPlay;
    private long startPosition;
    /**
     * Describes the stream being played: url, referer, mime type, web-player flag, interception
     * count and alternate streams. LoadDataTask holds this same object, clears it in onPreExecute
     * and may replace it in onPostExecute.
     */
    private StreamModel streamModel;
    private TextView txtEpisodeName;
    private MyWebView webPlayerView;
    /**
     * Posted with DELAY_TOOLBAR after an episode loads or the lock button is pressed, and removed
     * in onDestroy so it cannot run after the views are gone.
     */
    private Runnable toolbarTask;
    private boolean isShowToolbar;
    /**
     * Index into animeModel.episodes, with 0 as the newest episode: nextEpisode decrements it and
     * btnEpisode shows the list size minus the index, so 12 episodes at index 0 read 12/12.
     */
    private int iPosEpisode;
    private int iPosSource;

    /**
     * Runs before onCreate. animeModel comes from the app-wide AppUtils.currentAnime and may be
     * null, in which case onCreate or loadEpisode look the anime up by name.
     */
    public Episode() {
        this.animeModel = AppUtils.currentAnime;
        this.startAutoPlay = false;
        this.startPosition = 0L;
        this.DELAY_TOOLBAR = 10000;
        this.mHandler = new Handler();
        this.toolbarTask = () -> hideToolbar();
        this.isShowToolbar = false;
        this.iPosEpisode = 0;
        this.iPosSource = 0;
        this.streamModel = new StreamModel();
    }

    /**
     * Makes the next player start at its default position with autoplay on. The value is
     * Long.MIN_VALUE + 1, ExoPlayer's C.TIME_UNSET, which seekTo treats as no explicit position.
     */
    private void clearStartPosition() {
        this.startAutoPlay = true;
        this.startPosition = -9223372036854775807L;
    }

    @NonNull
    private MediaSourceFactory getMediaSourceFactory(String mimeType) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", AppUtils.httpAccept);
        headers.put("Accept-Language", AppUtils.httpAcceptLanguage);
        headers.put("User-Agent", AppUtils.userAgentFor(this.streamModel.referer));
        headers.put("Upgrade-Insecure-Requests", "1");
        // A Referer is sent only when one is known. When the url matches ok.ru, the request also
        // carries the referer's origin and an open-ended Range starting at byte 0. matchesAny
        // takes a semicolon-separated pattern list, which here holds a single entry.
        if (!AppUtils.isEmpty(this.streamModel.referer)) {
            headers.put("Referer", this.streamModel.referer);
            if (AppUtils.matchesAny(this.streamModel.url, "ok.ru", ";")) {
                headers.put("Origin", AppUtils.getOrigin(this.streamModel.referer, ""));
                headers.put("Range", "bytes=0-");
            }
        }
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(AppUtils.getSettings().getHttpClient(this.streamModel.referer));
        dataSourceFactory.setDefaultRequestProperties(headers);
        // The argument is the minimum loadable retry count, so a failing manifest or chunk load is
        // retried at least twice before onPlayerError fires.
        DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(2);
        if (mimeType.equalsIgnoreCase("application/x-mpegURL")) {
            // Chunkless preparation lets HLS prepare from the playlists alone, without first
            // downloading a media segment.
            return new HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).setAllowChunklessPreparation(true);
        }
        if (mimeType.equalsIgnoreCase("application/dash+xml")) {
            return new DashMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        }
        if (mimeType.equalsIgnoreCase("application/vnd.ms-sstr+xml")) {
            return new SsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        }
        return new ProgressiveMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
    }

    /**
     * Enters immersive full-screen mode and, only while the toolbar is shown, spends 500 ms
     * sliding it up by its own height plus the status bar and sliding the right-hand buttons off
     * by their widths. The isShowToolbar guard keeps repeated calls from restarting the
     * animations.
     */
    private void hideToolbar() {
        // showToolbar uses 5890, which differs from this value only in the bit worth 4, so the two
        // modes differ by a single system UI flag.
        this.getWindow().getDecorView().setSystemUiVisibility(5894);
        if (this.isShowToolbar) {
            ObjectAnimator.ofFloat(this.layoutToolbar, "translationY", new float[]{-this.layoutToolbar.getHeight() - AppUtils.getStatusBarHeight(this)}).setDuration(500L).start();
            ObjectAnimator.ofFloat(this.btnCast, "translationX", new float[]{this.btnCast.getWidth()}).setDuration(500L).start();
            ObjectAnimator.ofFloat(this.btnLock, "translationX", new float[]{this.btnLock.getWidth()}).setDuration(500L).start();
            ObjectAnimator.ofFloat(this.btnBuffer, "translationX", new float[]{this.btnBuffer.getWidth()}).setDuration(500L).start();
            ObjectAnimator.ofFloat(this.btnQuality, "translationX", new float[]{this.btnQuality.getWidth()}).setDuration(500L).start();
            this.isShowToolbar = false;
        }
    }

    @SuppressLint(value={"ClickableViewAccessibility"})
    private void initPage(Bundle savedInstanceState) {
        this.layoutToolbar = (LinearLayout)this.findViewById(R.id.layout_toolbar);
        this.btnCast = this.findViewById(R.id.btn_cast);
        this.btnLock = this.findViewById(R.id.btn_lock);
        this.btnBuffer = this.findViewById(R.id.btn_buffer);
        this.btnQuality = this.findViewById(R.id.btn_quality);
        this.txtEpisodeName = this.findViewById(R.id.txt_episode_name);
        this.btnBack = this.findViewById(R.id.btn_back);
        this.progressBar = this.findViewById(R.id.progressBar);
        this.btnEpisode = this.findViewById(R.id.btn_episode);
        this.btnExoPrev2 = this.findViewById(R.id.btnExoPrev2);
        this.btnExoNext2 = this.findViewById(R.id.btnExoNext2);
        this.btnBuffer.setVisibility(View.GONE);
        this.btnQuality.setVisibility(View.GONE);
        CastButtonFactory.setUpMediaRouteButton(this, this.btnCast);
        // If getSharedInstance throws a RuntimeException, the catch leaves mCastContext null and
        // the cast button dimmed and disabled, and playback stays local.
        try {
            this.mCastContext = CastContext.getSharedInstance(this);
            // State 1 is CastState.NO_DEVICES_AVAILABLE, which dims and disables the button; any
            // other state leaves it usable.
            if (this.mCastContext.getCastState() != 1) {
                this.btnCast.setAlpha(0.8f);
                this.btnCast.setEnabled(true);
            } else {
                this.btnCast.setAlpha(0.3f);
                this.btnCast.setEnabled(false);
            }
            // Tracks later changes to the cast state. No devices disables the button and not
            // connected (2) enables it. Connecting or connected pauses exoPlayer without releasing
            // it and shows the button at full opacity.
            this.castStateListener = castState -> {
                if (castState == 1) {
                    this.btnCast.setAlpha(0.3f);
                    this.btnCast.setEnabled(false);
                } else if (castState == 2) {
                    this.btnCast.setAlpha(0.8f);
                    this.btnCast.setEnabled(true);
                } else {
                    SimpleExoPlayer simpleExoPlayer = this.exoPlayer;
                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.setPlayWhenReady(false);
                    }
                    this.btnCast.setAlpha(1.0f);
                    this.btnCast.setEnabled(true);
                }
            };
            this.mCastContext.addCastStateListener(this.castStateListener);
        }
        catch (RuntimeException e) {
            this.btnCast.setAlpha(0.3f);
            this.btnCast.setEnabled(false);
            e.printStackTrace();
        }
        // The back arrow is tinted with the theme's iconColor attribute. resolveAttribute is
        // called with resolveRefs true, so a reference is followed to the final colour value.
        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_arrow_back2);
        Resources.Theme theme = this.getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.iconColor, typedValue, true);
        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        this.btnBack.setImageDrawable(drawable);
        this.btnBack.setOnTouchListener(new TouchFeedbackListener());
        // Finishes the activity and removes its task, as the hardware back key does in
        // dispatchKeyEvent.
        this.btnBack.setOnClickListener(view -> this.finishAndRemoveTask());
        this.btnBuffer.setText(String.valueOf(AppUtils.getSettings().getBufferSeconds(this)));
        // selectedQuality is app-wide state. initializePlayer reads it again when it labels the
        // quality button for a stream that offers several qualities.
        AppUtils.selectedQuality = AppUtils.getSettings().getQuality(this);
        this.btnQuality.setText(AppUtils.getSettings().getQuality(this) + "p");
        // Quality stays dimmed and disabled until initializePlayer finds a stream with
        // hasQualities set.
        this.btnQuality.setEnabled(false);
        this.btnQuality.setAlpha(0.3f);
        int orientation = AppUtils.getSettings().getOrientationLock(this);
        // 6 and 7 are the sensor-landscape and sensor-portrait orientations, which this screen
        // uses as locked, so the lock icon shows; any other stored value shows the rotate icon.
        if (orientation == 6 || orientation == 7) {
            this.btnLock.setImageResource(R.drawable.ic_screen_lock);
        } else {
            this.btnLock.setImageResource(R.drawable.ic_screen_rot2);
        }
        this.btnExoPrev2.setOnTouchListener(new TouchFeedbackListener());
        this.btnExoPrev2.setOnClickListener(view -> this.prevEpisode());
        this.btnExoNext2.setOnTouchListener(new TouchFeedbackListener());
        this.btnExoNext2.setOnClickListener(view -> this.nextEpisode());
        this.btnEpisode.setOnTouchListener(new TouchFeedbackListener());
        this.btnEpisode.setOnClickListener(view -> this.listEpisode());
        this.playerView = this.findViewById(R.id.player_view);
        this.playerView.setControllerVisibilityListener(this);
        this.playerView.setShowShuffleButton(false);
        this.playerView.requestFocus();
        this.castPlayerView = this.findViewById(R.id.cast_control_view);
        // A recreated activity resumes its saved autoplay flag and position. A fresh start uses
        // the unset position with autoplay on.
        if (savedInstanceState != null) {
            this.startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            this.startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            this.clearStartPosition();
        }
        // A tap on the controls area toggles the custom toolbar independently of the player's own
        // controller.
        this.findViewById(R.id.exo_controls).setOnClickListener(view -> {
            if (!this.isShowToolbar) {
                this.showToolbar();
            } else {
                this.hideToolbar();
            }
        });
        this.webPlayerView = this.findViewById(R.id.webPlayerView);
        this.webPlayerView.setBackgroundColor(Color.TRANSPARENT);
        // Embedded player pages need JavaScript and DOM storage. They may mix http media into the
        // page and may start playback without a tap, which the generated page relies on when it
        // calls play() on load.
        WebSettings webSettings = this.webPlayerView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        this.webPlayerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webPlayerView, true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // showWebPlayer later replaces this client with one that intercepts media requests and
        // blocks navigation.
        this.webPlayerView.setWebViewClient(new MyWebViewClient());
        this.webPlayerView.setWebChromeClient(new FullscreenChromeClient(this.findViewById(R.id.videoLayout), this.webPlayerView));
        this.webPlayerView.setOnTouchListener((view, event) -> {
            // Returning false lets the page still receive the touch.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!this.isShowToolbar) {
                    this.showToolbar();
                } else {
                    this.hideToolbar();
                }
            }
            return false;
        });
        // Loads a blank page so the web view has content before any stream is chosen.
        this.initWebView();
    }

    /**
     * Loads a blank page whose body is transparent and has no margin or padding. Both the base url
     * and the history url are empty strings.
     */
    private void initWebView() {
        String postData = "<html><head>\n";
        postData = postData + "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        postData = postData + "<style>\n";
        postData = postData + " body {\n";
        postData = postData + "    background-color:transparent;\n";
        postData = postData + "    margin: 0;\n";
        postData = postData + "    padding: 0;\n";
        postData = postData + "    width: 100%;\n";
        postData = postData + "    height: 100%;\n";
        postData = postData + " }\n";
        postData = postData + "</style>\n";
        postData = postData + "</head>\n";
        postData = postData + "<body>\n";
        postData = postData + "<br><br><br></body></html>";
        this.webPlayerView.loadDataWithBaseURL("", postData, "text/html", "UTF-8", "");
    }

    /**
     * Starts playback of the current streamModel. The web branch hides the native views and hands
     * over to showWebPlayer. The native branch builds ExoPlayer and, where possible, a CastPlayer,
     * but only while currentPlayer is null. A call with a live player therefore only updates view
     * visibility and the quality button.
     */
    private void initializePlayer() {
        if (this.streamModel.useWebPlayer) {
            // INVISIBLE keeps the web view laid out while its page loads; showWebPlayer makes it
            // visible after calling loadDataWithBaseURL.
            this.webPlayerView.setVisibility(View.INVISIBLE);
            this.playerView.setVisibility(View.GONE);
            this.castPlayerView.setVisibility(View.GONE);
            this.showWebPlayer();
        } else {
            this.webPlayerView.setVisibility(View.GONE);
            this.playerView.setVisibility(View.VISIBLE);
            this.castPlayerView.setVisibility(View.GONE);
            if (this.streamModel.hasQualities) {
                this.btnQuality.setAlpha(1.0f);
                this.btnQuality.setEnabled(true);
                this.btnQuality.setText(AppUtils.selectedQuality + "p");
            } else {
                this.btnQuality.setAlpha(0.3f);
                this.btnQuality.setEnabled(false);
                this.btnQuality.setText("---p");
            }
            if (this.currentPlayer == null) {
                // LoadDataTask normally sets sourceModel. This fallback takes it straight from the
                // episode's source list at iPosSource.
                if (this.sourceModel == null) {
                    this.sourceModel = this.animeModel.episodes.get(this.iPosEpisode).sources.get(this.iPosSource);
                }
                // When there is no separate stream url, the referer page itself is handed to
                // ExoPlayer as the media url.
                if (AppUtils.isEmpty(this.streamModel.url)) {
                    this.streamModel.url = this.streamModel.referer;
                }
                MediaItem.Builder builder = new MediaItem.Builder().setUri(this.streamModel.url).setMimeType(this.streamModel.mimeType);
                if (!AppUtils.isEmpty(this.streamModel.subtitleUrl)) {
                    // The subtitle language is the lower-cased source name, and the final 1 is the
                    // selection flag that marks the track as the default.
                    builder.setSubtitles(Collections.singletonList(new MediaItem.Subtitle(Uri.parse(this.streamModel.subtitleUrl), this.streamModel.subtitleMime, AppUtils.animeSource.toLowerCase(), 1)));
                }
                this.mediaItem = builder.build();
                // The factory is built from the mime type known at this moment. A later mime type
                // change takes effect only when the player is released and built again.
                this.exoPlayer = new SimpleExoPlayer.Builder(this).setMediaSourceFactory(this.getMediaSourceFactory(this.streamModel.mimeType)).build();
                this.exoPlayer.setMediaItem(this.mediaItem);
                this.exoPlayer.addListener(this);
                this.exoPlayer.setPlayWhenReady(this.startAutoPlay);
                this.playerView.setPlayer(this.exoPlayer);
                // Any Throwable while creating or wiring the CastPlayer is only printed. Playback
                // then stays on exoPlayer, and mCastPlayer keeps whatever value it had, which is
                // null after releasePlayer.
                try {
                    this.mCastPlayer = new CastPlayer(this.mCastContext, new AppUtils.AppMediaItemConverter());
                    this.mCastPlayer.addListener(this);
                    // The receiver takes over while a session exists. When the session ends,
                    // playback returns to exoPlayer if it has not been released.
                    this.mCastPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener(){

                        @Override
                        public void onCastSessionUnavailable() {
                            if (Episode.this.exoPlayer != null) {
                                Episode.this.setCurrentPlayer(Episode.this.exoPlayer);
                            }
                        }

                        @Override
                        public void onCastSessionAvailable() {
                            Episode.this.setCurrentPlayer(Episode.this.mCastPlayer);
                        }
                    });
                    this.castPlayerView.setPlayer(this.mCastPlayer);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
                // If a cast session is already running, playback starts on the receiver at once;
                // otherwise it starts on exoPlayer. setCurrentPlayer then carries over the start
                // position and autoplay flag.
                boolean isCastAvailable = this.mCastPlayer != null && this.mCastPlayer.isCastSessionAvailable();
                new StringBuilder().append("isCastSessionAvailable: ").append(isCastAvailable);
                this.setCurrentPlayer(isCastAvailable ? (Player)this.mCastPlayer : (Player)this.exoPlayer);
            }
        }
    }

    /**
     * Shows every episode in a dialog, scrolled to the one playing, and switches to the episode
     * the user taps.
     */
    private void listEpisode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = this.getLayoutInflater().inflate(R.layout.dialog_list_episode, null);
        builder.setView(view);
        TextView txtName = view.findViewById(R.id.txtAnimeName);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        txtName.setText(this.animeModel.title);
        // The repository copy is preferred because it holds the stored watched flags; the
        // in-memory model is the fallback.
        AnimeModel animeSelected = AnimeRepository.findAnime(this.animeModel.title);
        if (animeSelected == null) {
            animeSelected = this.animeModel;
        }
        DetailAdapter adapter = new DetailAdapter(this, animeSelected, this.iPosEpisode);
        adapter.isLoading = false;
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        recyclerView.smoothScrollToPosition(this.iPosEpisode);
        AlertDialog dialog = builder.create();
        // A tap releases the player, resets the start position and loads the tapped index. The
        // dialog closes even when loading throws, because the catch only prints.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (itemView, position) -> {
            try {
                this.releasePlayer();
                this.clearStartPosition();
                this.iPosEpisode = position;
                this.loadEpisode();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Switches to the episode at iPosEpisode. It updates the navigation buttons and title, marks
     * the episode watched and saves it, optionally starts the cleanup thread, and records the last
     * watched title. It then starts LoadDataTask with the episode url, shows the toolbar and
     * schedules it to hide again.
     */
    private void loadEpisode() {
        AdManager.initAds(this);
        this.btnExoPrev2.setEnabled(true);
        this.btnExoPrev2.setAlpha(1.0f);
        this.btnExoNext2.setEnabled(true);
        this.btnExoNext2.setAlpha(1.0f);
        // Index 0 is the newest episode, so there is no next one to go to; the last index is the
        // oldest, so there is no previous one.
        if (this.iPosEpisode == 0) {
            this.btnExoNext2.setEnabled(false);
            this.btnExoNext2.setAlpha(0.3f);
        }
        // animeModel is null when AppUtils.currentAnime was null at construction. The intent's
        // AnimeName extra then names the anime to fetch from the repository.
        if (this.animeModel == null) {
            this.animeModel = AnimeRepository.findAnime(this.getIntent().getStringExtra("AnimeName"));
        }
        if (this.iPosEpisode >= this.animeModel.episodes.size() - 1) {
            this.btnExoPrev2.setEnabled(false);
            this.btnExoPrev2.setAlpha(0.3f);
        }
        this.progressBar.setVisibility(View.VISIBLE);
        // The anime title is removed, then everything up to the last occurrence of the localized
        // Episode word is dropped while the word itself is kept. For a title like Show Episode 12
        // under anime Show, only the Episode word and 12 remain.
        String title = this.animeModel.episodes.get(this.iPosEpisode).title.replace(this.animeModel.title, "").trim().replaceAll(".*" + AppUtils.getStringRes(R.string.Episode), AppUtils.getStringRes(R.string.Episode)).trim();
        // A short leftover such as 12, five characters or fewer, gets the localized Episode word
        // and a space put in front of it.
        if (title.length() <= 5) {
            title = AppUtils.getStringRes(R.string.Episode) + " " + title;
        }
        this.txtEpisodeName.setText(title);
        AppUtils.getSettings().resetEpisodeState(this);
        AnimeModel animeSelected = AnimeRepository.findAnime(this.animeModel.title);
        if (animeSelected == null) {
            animeSelected = this.animeModel;
        }
        // When the repository copy has no source at iPosSource, sourceModel becomes null, so
        // LoadDataTask resolves links from scratch.
        if (animeSelected.episodes.get(this.iPosEpisode).sources.size() > this.iPosSource) {
            this.sourceModel = animeSelected.episodes.get(this.iPosEpisode).sources.get(this.iPosSource);
        } else {
            this.sourceModel = null;
        }
        // The episode is marked watched and saved before its stream resolves, so it counts as
        // watched even if loading then fails.
        animeSelected.episodes.get(this.iPosEpisode).watched = true;
        AnimeRepository.saveAnime(animeSelected);
        // Cleanup runs on its own thread. It deletes the folders of the other watched episodes and
        // measures the anime folder; back on the UI thread it records that size and clears saved
        // sources and progress of the other watched episodes. The current episode is matched by
        // title, case-insensitively, and keeps its files and sources.
        if (AppUtils.getSettings().isCleanupEnabled(this)) {
            // The model and the current title are captured here for the UI-thread part of the
            // cleanup.
            AnimeModel cleanupModel = this.animeModel;
            String currentTitle = this.animeModel.episodes.get(this.iPosEpisode).title;
            new Thread(() -> {
                try {
                    // Delete the stored files of every other watched episode
                    File storeDir = new File((AppUtils.storePath + "/").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
                    for (AnimeModel.EpisodeModel episodeModel : this.animeModel.episodes) {
                        if (!episodeModel.watched || episodeModel.title.equalsIgnoreCase(this.animeModel.episodes.get(this.iPosEpisode).title)) continue;
                        String path = AppUtils.storePath + "/" + this.animeModel.title + "/" + episodeModel.title;
                        path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File fileDir2 = new File(path);
                        try {
                            // A folder is deleted only if its canonical path lies under the store
                            // directory. Failures are printed per episode, so one failure does not
                            // stop the rest.
                            if (isInsideFolder(storeDir, fileDir2)) {
                                FileUtils.deleteDirectory(fileDir2);
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    String path = AppUtils.storePath + "/" + this.animeModel.title;
                    String sizeOfNewFolder = "";
                    try {
                        path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File fileDir1 = new File(path);
                        // A missing folder counts as 0 bytes. byteCountToDisplaySize rounds down
                        // to whole units, so 1536000 bytes shows as 1 MB.
                        long length = fileDir1.exists() ? FileUtils.sizeOfDirectory(fileDir1) : 0L;
                        sizeOfNewFolder = FileUtils.byteCountToDisplaySize(length);
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // refreshModel fills the model it is given in place, so the model is changed
                    // and saved on the UI thread.
                    String folderSize = sizeOfNewFolder;
                    this.runOnUiThread(() -> {
                        try {
                            AnimeModel refreshedModel = AppUtils.getSettings().refreshModel(cleanupModel);
                            for (AnimeModel.EpisodeModel episodeModel : refreshedModel.episodes) {
                                if (!episodeModel.watched || episodeModel.title.equalsIgnoreCase(currentTitle)) continue;
                                // Clearing downloadState, downloadedBytes and sources matches the
                                // folders deleted above, so those episodes resolve their sources
                                // again the next time they play.
                                episodeModel.downloadState = 0;
                                episodeModel.downloadedBytes = 0L;
                                episodeModel.sources.clear();
                            }
                            refreshedModel.storageSize = folderSize;
                            AnimeRepository.saveAnime(refreshedModel);
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    });
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }).start();
        }
        // Stores the title of the last opened episode under the anime's title in the AnimeVietInfo
        // preferences.
        SharedPreferences.Editor editor = this.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE).edit();
        editor.putString(this.animeModel.title, this.animeModel.episodes.get(this.iPosEpisode).title);
        editor.apply();
        // The counter counts from the oldest episode. With 12 episodes, index 0 shows 12/12 and
        // index 11 shows 1/12.
        this.btnEpisode.setText(this.animeModel.episodes.size() - this.iPosEpisode + "/" + this.animeModel.episodes.size());
        this.progressBar.setVisibility(View.VISIBLE);
        // The task runs on the app's shared executor, and loadData keeps a reference to it so
        // onDestroy can cancel it.
        this.loadData().executeOnExecutor(AppUtils.TASK_EXECUTOR, this.animeModel.episodes.get(this.iPosEpisode).url);
        this.showToolbar();
        // Earlier posts of toolbarTask are not removed here, so a pending hide from before can
        // still fire sooner than the new delay.
        this.mHandler.postDelayed(this.toolbarTask, this.DELAY_TOOLBAR);
    }

    /**
     * Canonical paths resolve dot segments and symbolic links before the comparison. The trailing
     * separator stops a sibling that shares a prefix from matching: with base /s, the file /s2/x
     * does not start with /s/ and is rejected.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Moves to the next, newer episode, which sits one index lower; at index 0 it does nothing.
     */
    private void nextEpisode() {
        if (this.iPosEpisode > 0) {
            this.releasePlayer();
            this.clearStartPosition();
            --this.iPosEpisode;
            this.loadEpisode();
        }
    }

    /**
     * Moves to the previous, older episode, which sits one index higher, after releasing the
     * player and resetting the start position.
     */
    private void prevEpisode() {
        if (this.iPosEpisode < this.animeModel.episodes.size()) {
            this.releasePlayer();
            this.clearStartPosition();
            ++this.iPosEpisode;
            this.loadEpisode();
        }
    }

    /**
     * Detaches each player from its view before stopping and releasing it, then clears the
     * references. With currentPlayer null, the next initializePlayer builds fresh players.
     */
    private void releasePlayer() {
        if (this.exoPlayer != null) {
            this.playerView.setPlayer(null);
            this.exoPlayer.stop();
            this.exoPlayer.removeListener(this);
            this.exoPlayer.release();
            this.exoPlayer = null;
            this.mediaItem = null;
        }
        if (this.mCastPlayer != null) {
            this.castPlayerView.setPlayer(null);
            this.mCastPlayer.stop();
            this.mCastPlayer.removeListener(this);
            this.mCastPlayer.setSessionAvailabilityListener(null);
            this.mCastPlayer.release();
            this.mCastPlayer = null;
        }
        this.currentPlayer = null;
    }

    /**
     * Positions playback on the newly active player. A CastPlayer with an empty timeline must
     * first get a media item, built off the UI thread and applied back on it. Any other player
     * just seeks and takes over the play-when-ready flag.
     */
    private void setCurrentItem(final int playbackIndex, final long nextSeekStart, final boolean playbackState) {
        if (this.currentPlayer == this.mCastPlayer && this.mCastPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> {
                String streamUrl = this.streamModel.url;
                // Wrap the stream URL together with its referer when it is not directly playable
                if (!AppUtils.getSettings().isPlayable(this.streamModel.url, null)) {
                    try {
                        // The proxy format receives the stream url and the referer, both
                        // URL-encoded as UTF-8. If encoding throws, the raw strings are used
                        // instead.
                        streamUrl = String.format(AppUtils.proxyUrlFormat, URLEncoder.encode(this.streamModel.url, "utf-8"), URLEncoder.encode(this.streamModel.referer, "utf-8"));
                    }
                    catch (Exception exception) {
                        streamUrl = String.format(AppUtils.proxyUrlFormat, this.streamModel.url, this.streamModel.referer);
                    }
                }
                String finalStreamUrl = streamUrl;
                this.runOnUiThread(() -> {
                    try {
                        // Type 1 is MediaMetadata.MEDIA_TYPE_MOVIE. The receiver shows the anime
                        // title, the episode title as subtitle and the cover image.
                        MediaMetadata movieMetadata = new MediaMetadata(1);
                        movieMetadata.putString("com.google.android.gms.cast.metadata.TITLE", this.animeModel.title);
                        movieMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", this.animeModel.episodes.get(this.iPosEpisode).title);
                        movieMetadata.addImage(new WebImage(Uri.parse(this.animeModel.coverUrl)));
                        MediaInfo.Builder builder = new MediaInfo.Builder(finalStreamUrl);
                        builder.setContentUrl(finalStreamUrl);
                        builder.setContentType(this.streamModel.mimeType);
                        builder.setMetadata(movieMetadata);
                        // HLS episodes are on-demand video too, so every stream goes to the receiver as buffered.
                        builder.setStreamType(1);
                        MediaQueueItem queueItem = new MediaQueueItem.Builder(builder.build()).build();
                        MediaItem.Builder builder4 = new MediaItem.Builder().setUri(finalStreamUrl).setTag(queueItem);
                        if (!AppUtils.isEmpty(this.streamModel.subtitleUrl)) {
                            builder4.setSubtitles(Collections.singletonList(new MediaItem.Subtitle(Uri.parse(this.streamModel.subtitleUrl), this.streamModel.subtitleMime, AppUtils.animeSource.toLowerCase(), 1)));
                        }
                        // The media item is handed to the receiver together with the position
                        // carried over from the local player.
                        this.mCastPlayer.setMediaItem(builder4.build(), nextSeekStart);
                        this.progressBar.setVisibility(View.INVISIBLE);
                        // Opens the cast route dialog once the media is handed over.
                        this.btnCast.showDialog();
                    }
                    catch (Throwable e) {
                        // Any failure shows the message. Closing the dialog ends the cast session
                        // and returns playback to exoPlayer if it still exists.
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                        builder2.setTitle("Error");
                        builder2.setMessage(e.getMessage());
                        builder2.setNegativeButton("Close", (dialog, which) -> {
                            this.mCastContext.getSessionManager().endCurrentSession(true);
                            if (this.mCastPlayer != null) {
                                this.mCastPlayer.stop();
                            }
                            if (this.exoPlayer != null) {
                                this.setCurrentPlayer(this.exoPlayer);
                            }
                        });
                        builder2.show();
                    }
                });
            }).start();
        } else {
            this.currentPlayer.seekTo(playbackIndex, nextSeekStart);
            this.currentPlayer.setPlayWhenReady(playbackState);
        }
    }

    /**
     * Switches output between the local player and the receiver and carries the state across. The
     * position, autoplay flag and window come from the outgoing player unless it has ended;
     * otherwise startPosition and startAutoPlay are used. The outgoing player is stopped before
     * the new one takes over.
     */
    private void setCurrentPlayer(Player currentPlayer) {
        if (this.currentPlayer == currentPlayer) {
            return;
        }
        if (currentPlayer == this.exoPlayer) {
            this.playerView.setVisibility(View.VISIBLE);
            this.castPlayerView.hide();
        } else {
            this.playerView.setVisibility(View.GONE);
            this.castPlayerView.show();
        }
        long position = this.startPosition;
        boolean autoPlay = this.startAutoPlay;
        int windowIndex = 0;
        if (this.currentPlayer != null) {
            // State 4 is Player.STATE_ENDED. A finished player passes on startPosition instead of
            // its end position, so the new player does not open at the end.
            if (this.currentPlayer.getPlaybackState() != 4) {
                position = this.currentPlayer.getCurrentPosition();
                autoPlay = this.currentPlayer.getPlayWhenReady();
                windowIndex = this.currentPlayer.getCurrentWindowIndex();
            }
            this.currentPlayer.stop();
        }
        this.currentPlayer = currentPlayer;
        if (currentPlayer == this.exoPlayer) {
            // -1 is C.INDEX_UNSET. Without a valid window, the player is prepared but no seek or
            // item setup happens.
            boolean hasWindow = windowIndex != -1;
            this.exoPlayer.prepare();
            if (hasWindow) {
                this.exoPlayer.seekTo(windowIndex, position);
            }
        }
        if (windowIndex != -1) {
            this.setCurrentItem(windowIndex, position, autoPlay);
        }
    }

    /**
     * Long toast on the application context.
     */
    private void showToast(String message) {
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void showToast(int messageId) {
        this.showToast(this.getString(messageId));
    }

    /**
     * Leaves immersive mode enough to show the status bar and, only while the toolbar is hidden,
     * slides it down to sit just below the status bar and slides the side buttons back in over 500
     * ms.
     */
    private void showToolbar() {
        this.getWindow().getDecorView().setSystemUiVisibility(5890);
        if (!this.isShowToolbar) {
            ObjectAnimator.ofFloat(this.layoutToolbar, "translationY", new float[]{AppUtils.getStatusBarHeight(this)}).setDuration(500L).start();
            ObjectAnimator.ofFloat(this.btnCast, "translationX", new float[]{0.0f}).setDuration(500L).start();
            ObjectAnimator.ofFloat(this.btnLock, "translationX", new float[]{0.0f}).setDuration(500L).start();
            ObjectAnimator.ofFloat(this.btnBuffer, "translationX", new float[]{0.0f}).setDuration(500L).start();
            ObjectAnimator.ofFloat(this.btnQuality, "translationX", new float[]{0.0f}).setDuration(500L).start();
            this.isShowToolbar = true;
        }
    }

    // Escapes a value placed inside an HTML attribute
    private static String escapeHtml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Builds and loads an HTML page that plays streamModel.url. Direct media urls get a video.js
     * player with its HLS plugin; anything else is embedded in an iframe. A client is then
     * installed that turns the page's first matching media request into a native ExoPlayer stream.
     */
    private void showWebPlayer() {
        String postData = "<html><head>\n";
        postData = postData + "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        postData = postData + "<style>\n";
        postData = postData + " body {\n";
        postData = postData + "    background-color:transparent;\n";
        postData = postData + "    top: 0;\n";
        postData = postData + "    left: 0;\n";
        postData = postData + "    margin: 0;\n";
        postData = postData + "    padding: 0;\n";
        postData = postData + "    width: 100vw;\n";
        postData = postData + "    height: 100vh;\n";
        postData = postData + " }\n";
        // In portrait, the iframe is positioned absolutely 125px from the top and takes 60% of the
        // height.
        postData = postData + " @media screen and (orientation:portrait) {\n";
        postData = postData + "    iframe {\n";
        postData = postData + "        top: 0;\n";
        postData = postData + "        left: 0;\n";
        postData = postData + "        position: absolute;\n";
        postData = postData + "        margin-top: 125px;\n";
        postData = postData + "        height: 60%;\n";
        postData = postData + "    }\n";
        postData = postData + " }\n";
        postData = postData + "</style>\n";
        // Urls containing .mp4, .m3u8, .flv or rtmp: count as direct media and load the video.js
        // stylesheet and scripts; the same test picks the body below.
        if (AppUtils.matchesAny(this.streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            postData = postData + "<style>\n";
            postData = postData + " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
            postData = postData + ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n";
            postData = postData + "</style>\n";
            postData = postData + "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
            postData = postData + "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
            postData = postData + "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
        }
        postData = postData + "</head>\n";
        postData = postData + "<body>\n";
        if (AppUtils.matchesAny(this.streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            postData = postData + "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            // The url is HTML-escaped for the attribute; the mime type is inserted as it is.
            postData = postData + "    <source src=\"" + escapeHtml(this.streamModel.url) + "\" type=\"" + this.streamModel.mimeType + "\">\n";
            postData = postData + "</video>\n";
            postData = postData + "<script>\n";
            postData = postData + "var player = videojs('webPlayer');\n";
            postData = postData + "player.play();\n";
            postData = postData + "</script>\n";
        } else {
            postData = postData + "<iframe src=\"" + escapeHtml(this.streamModel.url) + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            postData = postData + "</iframe>";
        }
        postData = postData + "</body></html>";
        // Using the referer as base url makes the page's requests appear to come from the
        // referer's site.
        this.webPlayerView.loadDataWithBaseURL(this.streamModel.referer, postData, "text/html", "UTF-8", "");
        this.webPlayerView.setVisibility(View.VISIBLE);
        // webAttempts starts at 2 here and is incremented for each media request. The check for
        // exactly 3 therefore holds on the first intercepted request only.
        this.streamModel.interceptCount = 2;
        this.webPlayerView.setWebViewClient(new MyWebViewClient(){

            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Analytics requests are skipped even when they contain a media extension.
                if (!url.contains("google-analytics.com") && AppUtils.matchesAny(url, ".mp4;.m3u8;.flv", ";")) {
                    Episode.this.streamModel.interceptCount++;
                    if (Episode.this.streamModel.interceptCount == 3) {
                        AppUtils.recordStreamUrl(url);
                        // shouldInterceptRequest runs on a WebView background thread, so all view
                        // and player work is posted to the UI thread. The page is replaced with
                        // about:blank so its own player stops, and the intercepted url is then
                        // played natively.
                        Episode.this.runOnUiThread(() -> {
                            Episode.this.webPlayerView.setVisibility(View.GONE);
                            Episode.this.webPlayerView.loadUrl("about:blank");
                            Episode.this.streamModel.url = request.getUrl().toString();
                            Episode.this.streamModel.useWebPlayer = false;
                            Episode.this.releasePlayer();
                            Episode.this.initializePlayer();
                        });
                    }
                }
                // The request still goes through the superclass, so the page keeps loading while
                // the handover is queued.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.contains("google-analytics.com") && AppUtils.matchesAny(url, ".mp4;.m3u8;.flv", ";")) {
                    Episode.this.streamModel.interceptCount++;
                    if (Episode.this.streamModel.interceptCount == 3) {
                        AppUtils.recordStreamUrl(url);
                        Episode.this.runOnUiThread(() -> {
                            Episode.this.webPlayerView.setVisibility(View.GONE);
                            Episode.this.webPlayerView.loadUrl("about:blank");
                            Episode.this.streamModel.url = url;
                            Episode.this.streamModel.useWebPlayer = false;
                            Episode.this.releasePlayer();
                            Episode.this.initializePlayer();
                        });
                    }
                }
                // Same handling for the url-only overload of the callback.
                return super.shouldInterceptRequest(view, url);
            }

            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation the page starts, so the web view stays
                // on the generated player page.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the active player's play-when-ready flag and content position, clamped at 0, for the
     * next player or for saved state. Without a player nothing changes.
     */
    private void updateStartPosition() {
        if (this.currentPlayer != null) {
            this.startAutoPlay = this.currentPlayer.getPlayWhenReady();
            this.startPosition = Math.max(0L, this.currentPlayer.getContentPosition());
        }
    }

    /**
     * Offers buffer lengths in seconds, saves the choice and rebuilds the player.
     */
    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave).duration(500L).playOn(view);
        CharSequence[] option = new CharSequence[]{String.valueOf(0), String.valueOf(5), String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.buffer));
        builder.setItems(option, (dialog, item) -> {
            int timeInSeconds;
            // Each list index maps to the seconds shown in the list, so tapping the fourth entry
            // (index 3) stores 15. Index values outside 0..5 cannot occur with this six-item list.
            switch (item) {
                case 0: {
                    timeInSeconds = 0;
                    break;
                }
                case 1: {
                    timeInSeconds = 5;
                    break;
                }
                case 2: {
                    timeInSeconds = 10;
                    break;
                }
                case 3: {
                    timeInSeconds = 15;
                    break;
                }
                case 4: {
                    timeInSeconds = 20;
                    break;
                }
                case 5: {
                    timeInSeconds = 30;
                    break;
                }
                default: {
                    timeInSeconds = 15;
                }
            }
            AppUtils.getSettings().setBufferSeconds(this.getApplicationContext(), timeInSeconds);
            this.btnBuffer.setText(String.valueOf(timeInSeconds));
            // The same streamModel is reused; releasePlayer first makes initializePlayer build new
            // players.
            this.releasePlayer();
            this.initializePlayer();
        });
        builder.show();
    }

    /**
     * Offers the first five entries of AppUtils.QUALITIES, saves the choice app-wide and in
     * settings, then reloads the episode's sources.
     */
    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave).duration(500L).playOn(view);
        CharSequence[] option = new CharSequence[]{AppUtils.QUALITIES[0] + "p", AppUtils.QUALITIES[1] + "p", AppUtils.QUALITIES[2] + "p", AppUtils.QUALITIES[3] + "p", AppUtils.QUALITIES[4] + "p"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.quality));
        builder.setItems(option, (dialog, item) -> {
            AppUtils.selectedQuality = AppUtils.QUALITIES[item];
            AppUtils.getSettings().setQuality(this.getApplicationContext(), AppUtils.selectedQuality);
            String newText = AppUtils.selectedQuality + "p";
            this.btnQuality.setText(newText);
            this.releasePlayer();
            // The whole LoadDataTask runs again rather than only rebuilding the player, so the
            // stream is picked again with the new quality setting.
            this.loadData().executeOnExecutor(AppUtils.TASK_EXECUTOR, this.animeModel.episodes.get(this.iPosEpisode).url);
        });
        builder.show();
    }

    @SuppressLint(value={"RestrictedApi"})
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key code 4 is KEYCODE_BACK, which closes the activity and its task. The event is still
        // dispatched below.
        if (event.getKeyCode() == 4) {
            this.finishAndRemoveTask();
        }
        if (this.currentPlayer == this.exoPlayer) {
            return this.playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }
        if (this.currentPlayer == this.mCastPlayer) {
            return this.castPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Toggles between free sensor rotation (4) and a lock on the current orientation. 7 is sensor
     * portrait, chosen when the configuration reports portrait (1), and 6 is sensor landscape.
     * Pressing the button also restarts the toolbar auto-hide timer.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500L).playOn(view);
        int orientation = AppUtils.getSettings().getOrientationLock(this);
        if (orientation == 6 || orientation == 7) {
            this.btnLock.setImageResource(R.drawable.ic_screen_rot2);
            AppUtils.getSettings().setOrientationLock(this, 4);
        } else {
            if (this.getResources().getConfiguration().orientation == 1) {
                AppUtils.getSettings().setOrientationLock(this, 7);
            } else {
                AppUtils.getSettings().setOrientationLock(this, 6);
            }
            this.btnLock.setImageResource(R.drawable.ic_screen_lock);
        }
        try {
            this.setRequestedOrientation(AppUtils.getSettings().getOrientationLock(this));
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        this.mHandler.removeCallbacks(this.toolbarTask);
        this.mHandler.postDelayed(this.toolbarTask, this.DELAY_TOOLBAR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        // The VR theme must be set before super.onCreate, because that call inflates the window
        // with the current theme.
        if (intent.getStringExtra(SPHERICAL_STEREO_MODE_EXTRA) != null) {
            this.setTheme(R.style.PlayerTheme_VR);
        }
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, AppUtils.getSettings().getThemeId(this));
        // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView.
        this.requestWindowFeature(1);
        // If the app-wide source name was lost, it is reloaded in lower case from the RootInfo
        // preferences and saved back.
        if (AppUtils.animeSource == null) {
            String source = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.saveAnimeSource(this.getApplicationContext(), source);
            AppUtils.animeSource = source;
        }
        AppUtils.userPrefsName = "AnimeVietInfo";
        AppUtils.prefsName = "AnimeViet_preferences";
        // Drops tasks still queued on the shared thread pool, so work queued for other screens
        // does not delay this one.
        AppUtils.THREAD_POOL.getQueue().clear();
        this.setContentView(R.layout.activity_episode);
        SwipeBackConfig config = new SwipeBackConfig.SwipeBackConfigBuilder().direction(SwipeDirection.LEFT).maxAlpha(1.0f).shadowColor(ViewCompat.MEASURED_STATE_MASK).shadowAlpha(0.8f).minAlpha(0.0f).velocityLimit(2400.0f).edgeFraction(0.25f).enabled(true).sensitivity(0.1f).build();
        SwipeBackHelper.attach(this, config);
        this.initPage(savedInstanceState);
        // Only a missing animeModel triggers restoration of the saved statics and the anime looked
        // up by name.
        if (this.animeModel == null) {
            this.onRestoreData(savedInstanceState);
        }
        // A saved episode index (the user may have moved to another episode) wins over the
        // intent's.
        this.iPosEpisode = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);
        this.loadEpisode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.loadDataAsync != null) {
            this.loadDataAsync.cancel(true);
        }
        if (this.mHandler != null) {
            this.mHandler.removeCallbacksAndMessages(null);
        }
        this.releasePlayer();
        if (this.mCastContext != null && this.castStateListener != null) {
            this.mCastContext.removeCastStateListener(this.castStateListener);
        }
        AppUtils.getSettings().releaseWebView(this.webPlayerView);
    }

    /**
     * A new intent releases the current player, resets the position and loads the episode it
     * names.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.releasePlayer();
        this.clearStartPosition();
        // setIntent comes first because loadEpisode reads the intent's AnimeName when animeModel
        // is null.
        this.setIntent(intent);
        this.iPosEpisode = intent.getIntExtra("iPosEpisode", 0);
        this.loadEpisode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the local player is paused; a cast receiver keeps playing while the activity is in
        // the background.
        if (this.currentPlayer == this.exoPlayer) {
            if (this.currentPlayer != null) {
                this.currentPlayer.setPlayWhenReady(false);
            } else {
                this.startAutoPlay = false;
            }
        }
        try {
            this.sourceModel.duration = this.currentPlayer.getDuration();
            this.sourceModel.position = Math.max(0L, this.currentPlayer.getContentPosition());
            AnimeModel animeSelected = AnimeRepository.findAnime(this.animeModel.title);
            if (animeSelected == null) {
                animeSelected = this.animeModel;
            }
            if (this.iPosEpisode < animeSelected.episodes.size()) {
                animeSelected.episodes.get(this.iPosEpisode).watched = true;
                animeSelected.episodes.get(this.iPosEpisode).durationText = AppUtils.formatDuration(this.sourceModel.duration);
                animeSelected.episodes.get(this.iPosEpisode).sources.set(this.iPosSource, this.sourceModel);
                // Progress is the fraction of the episode played: 30000 ms of 120000 ms stores
                // 0.25.
                animeSelected.episodes.get(this.iPosEpisode).progress = (float)this.sourceModel.position / (float)this.sourceModel.duration;
                AnimeRepository.saveAnime(animeSelected);
            }
            this.updateStartPosition();
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        try {
            if (playbackState == 4) {
                this.progressBar.setVisibility(View.INVISIBLE);
                this.showToolbar();
            }
            if (playbackState == 2) {
                this.progressBar.setVisibility(View.VISIBLE);
            }
            // When ready, playback resumes from the saved source position, rewound by 10 s: 95000
            // ms seeks to 85000, while 8000 seeks to 8000. The saved position is then zeroed, so
            // this happens only on the first ready state.
            if (playbackState == 3) {
                this.progressBar.setVisibility(View.INVISIBLE);
                long startPosition = this.sourceModel.position;
                if (startPosition > 0L) {
                    if (startPosition > 10000L) {
                        this.currentPlayer.seekTo(0, startPosition - 10000L);
                    } else {
                        this.currentPlayer.seekTo(0, startPosition);
                    }
                    this.sourceModel.position = 0L;
                }
            }
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (this.currentPlayer == this.mCastPlayer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(error.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> {
                this.mCastContext.getSessionManager().endCurrentSession(true);
                if (this.mCastPlayer != null) {
                    this.mCastPlayer.stop();
                }
                if (this.exoPlayer != null) {
                    this.setCurrentPlayer(this.exoPlayer);
                }
            });
            builder.show();
        } else if (!AppUtils.matchesAny(this.streamModel.referer, AppUtils.noRetryHosts, ";") && this.streamModel.index < this.streamModel.streams.size()) {
            this.releasePlayer();
            this.clearStartPosition();
            new Thread(() -> {
                // nextStream runs off the UI thread, receiving the source links and the index
                // after the current one, and the player is rebuilt back on the UI thread with the
                // new streamModel.
                this.streamModel = AppUtils.getSettings().nextStream(this.sourceModel.links, this.streamModel.index + 1);
                this.runOnUiThread(() -> this.initializePlayer());
            }).start();
        } else {
            this.progressBar.setVisibility(View.INVISIBLE);
            // The web player fallback needs a url and applies only while interceptCount is below
            // 2; showWebPlayer raises it to 2, so a stream reached through the web player never
            // falls back again.
            if (!AppUtils.isEmpty(this.streamModel.url) && this.streamModel.interceptCount < 2) {
                this.streamModel.useWebPlayer = true;
                this.initializePlayer();
            }
            this.updateStartPosition();
            this.showToolbar();
        }
    }

    /**
     * Restores the anime by name, the cover and store paths, the ad-removal flag and the episode
     * index from saved state; a null bundle leaves everything as it is.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (this.animeModel == null) {
                this.animeModel = AnimeRepository.findAnime(savedInstanceState.getString("AnimeName"));
            }
            AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
            AppUtils.storePath = savedInstanceState.getString("STORE_PATH");
            if (savedInstanceState.getBoolean("DisableAds", false)) {
                AdManager.adsRemoved = true;
            }
            this.iPosEpisode = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getWindow().getDecorView().setSystemUiVisibility(5894);
        try {
            if (this.currentPlayer == this.exoPlayer) {
                if (this.currentPlayer != null) {
                    if (this.currentPlayer.getCurrentPosition() > 10000L) {
                        this.currentPlayer.seekTo(0, this.currentPlayer.getCurrentPosition() - 10000L);
                    }
                    this.currentPlayer.setPlayWhenReady(true);
                } else {
                    this.startAutoPlay = true;
                }
            }
            this.setRequestedOrientation(AppUtils.getSettings().getOrientationLock(this));
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("AnimeName", this.animeModel.title);
        outState.putString("COVER_PATH", AppUtils.coverPath);
        outState.putString("STORE_PATH", AppUtils.storePath);
        outState.putBoolean("DisableAds", AdManager.adsRemoved);
        outState.putInt("iPosEpisode", this.iPosEpisode);
        this.updateStartPosition();
        outState.putBoolean(KEY_AUTO_PLAY, this.startAutoPlay);
        outState.putLong(KEY_POSITION, this.startPosition);
    }

    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == 0) {
            this.showToolbar();
        } else {
            this.hideToolbar();
        }
    }

    /**
     * Creates a new task each call and keeps it so onDestroy can cancel the latest one.
     */
    private LoadDataTask loadData() {
        this.loadDataAsync = new LoadDataTask(this);
        return this.loadDataAsync;
    }

    /**
     * Resolves a playable stream for one episode off the UI thread. The constructor snapshots the
     * activity's models and indices, and onPostExecute stores the result and writes it back. The
     * activity is held through a WeakReference, and results are applied only while it still
     * exists.
     */
    private static class LoadDataTask
            extends AsyncTask<String, Void, AnimeModel.SourceModel> {
        private WeakReference<Episode> episodeRef;
        private AnimeModel animeModel;
        private AnimeModel.SourceModel sourceModel;
        private StreamModel streamModel;
        int iPosEpisode;
        int iPosSource;
        /**
         * False when links came from the shared source cache, so onPostExecute does not upload
         * them again; set back to true when links are resolved locally.
         */
        boolean shouldCache = true;

        @Override
        protected AnimeModel.SourceModel doInBackground(String ... values) {
            if (this.sourceModel == null || this.sourceModel.links.size() == 0) {
                try {
                    // The lookup sends the encoded anime name, episode title and episode url with
                    // a 20-second limit. A failure is printed and the other sources are tried.
                    if (AppUtils.globalSourceEnabled) {
                        String animeName = AppUtils.encodeParam(this.animeModel.title);
                        String episodeTitle = AppUtils.encodeParam(this.animeModel.episodes.get(this.iPosEpisode).title);
                        String episodeUrl = AppUtils.encodeParam(this.animeModel.episodes.get(this.iPosEpisode).url);
                        String response = AppUtils.fetchString(String.format(AppUtils.globalSourceUrlFormat, "AnimeViet", animeName, episodeTitle, episodeUrl), 20000);
                        if (response != null && !response.isEmpty()) {
                            AnimeModel.SourceModel cachedSource = AnimeRepository.parseSource(response);
                            if (cachedSource != null && cachedSource.links.size() > 0) {
                                this.shouldCache = false;
                                this.sourceModel = cachedSource;
                            }
                        }
                    }
                }
                catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            // A downloaded file is named after the anime and episode titles with an .mp4
            // extension. When one is found, it is played directly and no links are checked or
            // resolved.
            String pathLocations = this.animeModel.title + "/" + this.animeModel.episodes.get(this.iPosEpisode).title + ".mp4";
            this.streamModel.url = AppUtils.findCachedPath(pathLocations, AppUtils.storePath);
            if (!AppUtils.isEmpty(this.streamModel.url)) {
                this.streamModel.mimeType = AppUtils.guessMimeType(this.streamModel.url);
                return this.sourceModel;
            }
            if (this.sourceModel != null && this.sourceModel.links.size() > 0) {
                // One broken link invalidates the whole list
                boolean hasBrokenLink = false;
                for (String link : this.sourceModel.links) {
                    String referer = "";
                    String link2 = link;
                    // A link may take the form referer->url; the part before the arrow is the
                    // referer and the part after it is the stream, so P->V checks V with referer
                    // P.
                    if (link2.contains("->")) {
                        String[] arrLink = link2.split("->");
                        link2 = arrLink[1];
                        referer = arrLink[0];
                    }
                    if (AppUtils.isValidSource(link2, referer)) continue;
                    hasBrokenLink = true;
                    break;
                }
                if (hasBrokenLink) {
                    this.sourceModel.links.clear();
                }
            }
            if (this.sourceModel == null || this.sourceModel.links.size() == 0) {
                this.shouldCache = true;
                // The stored source at iPosSource, if any, is handed to the resolver along with
                // the titles and episode url; without one, null is passed and links are resolved
                // from scratch.
                this.sourceModel = this.animeModel.episodes.get(this.iPosEpisode).sources.size() > this.iPosSource ? NotificationScheduler.getInstance().resolveSource(this.animeModel.episodes.get(this.iPosEpisode).sources.get(this.iPosSource), this.animeModel.title, this.animeModel.episodes.get(this.iPosEpisode).title, this.animeModel.episodes.get(this.iPosEpisode).url) : NotificationScheduler.getInstance().resolveSource(null, this.animeModel.title, this.animeModel.episodes.get(this.iPosEpisode).title, this.animeModel.episodes.get(this.iPosEpisode).url);
            }
            // pickStream chooses among the resolved links and its result replaces streamModel, so
            // from here on the task may hold a different object from the activity.
            if (AppUtils.isEmpty(this.streamModel.url) && this.sourceModel != null) {
                this.streamModel = AppUtils.getSettings().pickStream(this.sourceModel.links);
            }
            // The mime type is guessed from the stream's url, as it is for a local file path above.
            // getMediaSourceFactory and the cast branch both depend on it being set.
            this.streamModel.mimeType = AppUtils.guessMimeType(this.streamModel.url);
            return this.sourceModel;
        }

        @Override
        protected void onPostExecute(AnimeModel.SourceModel sourceModelTmp) {
            if (this.sourceModel == null) {
                this.sourceModel = sourceModelTmp;
            } else {
                this.sourceModel.links = sourceModelTmp.links;
                this.sourceModel.position = sourceModelTmp.position;
                this.sourceModel.info = sourceModelTmp.info;
                this.sourceModel.duration = sourceModelTmp.duration;
            }
            AnimeModel animeSelected = AnimeRepository.findAnime(this.animeModel.title);
            if (animeSelected == null) {
                animeSelected = this.animeModel;
            }
            // An index past the episode list skips saving and caching, but the models are still
            // passed to the activity.
            if (this.iPosEpisode < animeSelected.episodes.size()) {
                if (animeSelected.episodes.get(this.iPosEpisode).sources.size() > this.iPosSource) {
                    animeSelected.episodes.get(this.iPosEpisode).sources.set(this.iPosSource, this.sourceModel);
                } else {
                    animeSelected.episodes.get(this.iPosEpisode).sources.add(this.sourceModel);
                }
                AnimeRepository.saveAnime(animeSelected);
                this.animeModel = animeSelected;
                if (this.shouldCache && AppUtils.globalSourceEnabled && !sourceModelTmp.links.isEmpty()) {
                    // The cache key keeps only digits, dots and commas from the episode title
                    // minus the anime title, with other runs collapsed to one underscore. Under
                    // anime Show, Show Episode 12 becomes _12.
                    String title = this.animeModel.episodes.get(this.iPosEpisode).title.replace(this.animeModel.title, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
                    String content = AnimeRepository.toJson(this.sourceModel);
                    AppUtils.saveToCache("AnimeViet", this.animeModel.title, title, content);
                }
            }
            // Runs only while the activity is still reachable. The activity's fields are replaced
            // before initializePlayer, which reads them.
            if (this.episodeRef.get() != null) {
                this.episodeRef.get().animeModel = this.animeModel;
                this.episodeRef.get().sourceModel = this.sourceModel;
                this.episodeRef.get().streamModel = this.streamModel;
                this.episodeRef.get().iPosEpisode = this.iPosEpisode;
                this.episodeRef.get().iPosSource = this.iPosSource;
                this.episodeRef.get().initializePlayer();
            }
        }

        @Override
        protected void onPreExecute() {
            this.streamModel.url = "";
            this.streamModel.referer = "";
            this.streamModel.useWebPlayer = false;
            this.streamModel.hasQualities = false;
        }

        /**
         * Must be built on the UI thread while the activity exists, since it dereferences the
         * activity at once. The copies let the task work without touching the activity's fields
         * until onPostExecute.
         */
        private LoadDataTask(Episode episode) {
            this.episodeRef = new WeakReference<Episode>(episode);
            this.animeModel = this.episodeRef.get().animeModel;
            this.sourceModel = this.episodeRef.get().sourceModel;
            this.streamModel = this.episodeRef.get().streamModel;
            this.iPosEpisode = this.episodeRef.get().iPosEpisode;
            this.iPosSource = this.episodeRef.get().iPosSource;
        }
    }
}
