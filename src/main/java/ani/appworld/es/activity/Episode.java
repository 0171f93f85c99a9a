/*
 * Plays one episode of the current anime in a full-screen player, choosing between a local
 * ExoPlayer, a Cast receiver and an embedded WebView page. loadEpisode refreshes the toolbar,
 * saves watch history and starts a StreamLoadTask, which resolves a SourceModel and a StreamModel
 * off the UI thread; its onPostExecute writes them back into this activity and calls
 * initializePlayer. initializePlayer builds new players only when currentPlayer is null, so every
 * switch of episode, quality or buffer calls releasePlayer first. setCurrentPlayer hands the
 * position between local and Cast playback, and playback errors either retry the next stream or
 * fall back to the WebView, which can catch a media URL and return to native playback.
 */
package ani.appworld.es.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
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
import ani.appworld.AppUtils;
import ani.appworld.RecyclerItemClickListener;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.es.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import ani.appworld.module.AnimeModel.SourceModel;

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
import com.google.android.exoplayer2.upstream.DefaultDataSource;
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
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.images.WebImage;
import ani.appworld.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.FollowManager;
import app.support.FullscreenChromeClient;
import app.support.StreamModel;
import app.support.SwipeBackConfig;
import app.support.SwipeBackHelper;
import app.support.SwipeDirection;
import app.support.TouchFeedbackListener;

import org.apache.commons.io.FileUtils;

/**
 * Registers itself both as the controller visibility listener, which drives the custom toolbar,
 * and as the Player.Listener of both the local and the Cast player, so the playback callbacks
 * below fire for whichever player is active.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener
{
    private StyledPlayerView playerView;
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    /**
     * Autoplay flag and position used when a player is first selected: clearStartPosition resets
     * them, updateStartPosition copies them from the live player, and the saved instance state
     * restores them.
     */
    private boolean startAutoPlay = false;
    private long startPosition = 0;
    /**
     * Points at exoPlayer or mCastPlayer, or is null after releasePlayer; null is what lets
     * initializePlayer build a fresh pair of players.
     */
    private Player currentPlayer;
    private SimpleExoPlayer exoPlayer;
    private CastPlayer mCastPlayer;
    private MediaItem mediaItem;
    private MediaRouteButton btnCast;
    private TextView txtEpisodeName;
    private Button btnEpisode;
    private ImageButton btnLock;
    private LinearLayout layoutToolbar;
    private ImageButton btnBack;
    private Button btnBuffer;
    private Button btnQuality;
    /**
     * Delay in milliseconds before toolbarTask hides the toolbar again, so 10 seconds after an
     * episode loads or the orientation lock changes.
     */
    private int DELAY_TOOLBAR = 10000;
    /**
     * Created during construction, which for an activity happens on the main thread, so posted
     * runnables such as toolbarTask run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * One shared Runnable, so removeCallbacks can cancel a pending hide before a new one is posted
     * and only one timer is ever pending.
     */
    private Runnable toolbarTask = () -> hideToolbar();
    private static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";
    /**
     * Rewind in milliseconds applied when resuming, both on onResume and when seeking to a saved
     * position, so the viewer sees the last 10 seconds again.
     */
    private static final int TIME_REWIND = 10000;
    /**
     * Tracks whether the toolbar is in its shown position, so show and hide only start their slide
     * animations on a real change of state.
     */
    private boolean isShowToolbar = false;
    private CastContext mCastContext;
    private CastStateListener castStateListener;
    private MyWebView webPlayerView;
    private ImageButton btnExoPrev2;
    private ImageButton btnExoNext2;
    private ProgressBar progressBar;
    private StyledPlayerControlView castPlayerView;
    /**
     * Read when the activity is constructed; when it is null, onRestoreData or loadEpisode looks
     * the anime up by name instead.
     */
    private AnimeModel animeModel = AppUtils.currentAnime;
    private SourceModel sourceModel;
    /**
     * Index into animeModel.episodes; loadEpisode shows it as (size - index)/size, so index 0 is
     * the last entry in that count.
     */
    private int iPosEpisode = 0;
    private int iPosSource = 0;
    /**
     * Replaced wholesale by the load task, by the retry in onPlayerError and by stream selection,
     * so code must read the field again rather than keep an old reference.
     */
    private StreamModel streamModel = new StreamModel();
    /**
     * Latest load task, kept only so onDestroy can cancel it.
     */
    private StreamLoadTask loadDataAsync;

    public Episode()
    {
    }

    /**
     * Back finishes the activity and removes its task, but the event is still dispatched
     * afterwards; otherwise the view of the active player gets the key first and the framework
     * only sees keys that view does not consume.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            finishAndRemoveTask();
        }

        return currentPlayer == exoPlayer ? (playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event))
                : currentPlayer == mCastPlayer ? (castPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event))
                : super.dispatchKeyEvent(event);
    }

    /**
     * C.TIME_UNSET makes the next player start at its default position, and the true autoplay flag
     * makes a newly chosen episode start playing at once.
     */
    private void clearStartPosition()
    {
        startAutoPlay = true;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Builds the media source factory that matches the MIME type chosen for the stream, with
     * OkHttp requests carrying browser-like headers from AppUtils and the referer of the current
     * stream.
     */
    @NonNull
    private MediaSourceFactory getMediaSourceFactory(String mimeType)
    {
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("Accept", AppUtils.httpAccept);
        requestHeaders.put("Accept-Language", AppUtils.httpAcceptLanguage);
        requestHeaders.put("User-Agent", AppUtils.userAgentFor(streamModel.referer));
        requestHeaders.put("Upgrade-Insecure-Requests", "1");

        // Referer, and for URLs matching the single listed host also Origin and an open byte
        // Range, are sent only when a referer is known; a local file has an empty referer and gets
        // none.
        if (!AppUtils.isEmpty(streamModel.referer)) {
            requestHeaders.put("Referer", streamModel.referer);

            if (AppUtils.containsAny(streamModel.url, "ok.ru", ";")) {
                requestHeaders.put("Origin", AppUtils.getBaseUrl(streamModel.referer, ""));
                requestHeaders.put("Range", "bytes=0-");
            }
        }

        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(AppUtils.getInstance().getHttpClient(streamModel.referer));
        dataSourceFactory.setDefaultRequestProperties(requestHeaders);

        // A minimum loadable retry count of 2, so a failing segment or file is retried a little
        // before onPlayerError runs and the next stream is tried.
        DefaultLoadErrorHandlingPolicy policy = new DefaultLoadErrorHandlingPolicy(2);

        // HLS, DASH and SmoothStreaming get their own factories, matched without regard to case;
        // HLS may prepare without first loading chunks when the playlist lists enough format data.
        if (mimeType.equalsIgnoreCase("application/x-mpegURL")) {
            return new HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(policy).setAllowChunklessPreparation(true);
        } else if (mimeType.equalsIgnoreCase("application/dash+xml")) {
            return new DashMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(policy);
        } else if (mimeType.equalsIgnoreCase("application/vnd.ms-sstr+xml")) {
            return new SsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(policy);
        }

        // Any other type, including MP4 files and local downloads, plays progressively;
        // DefaultDataSource sends http(s) to the OkHttp factory while handling file and content
        // URIs itself.
        return new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(this, dataSourceFactory)).setLoadErrorHandlingPolicy(policy);
    }

    /**
     * Immersive flags are reapplied on every call, hiding the status and navigation bars, even
     * when the toolbar is already hidden.
     */
    private void hideToolbar()
    {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (isShowToolbar)
        {
            // The toolbar slides up by its own height plus the status bar height, and the side
            // buttons slide right by their own widths, all over 500 ms.
            ObjectAnimator.ofFloat(layoutToolbar, "translationY", -layoutToolbar.getHeight() - AppUtils.getStatusBarHeight(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(btnCast, "translationX", btnCast.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnLock, "translationX", btnLock.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnBuffer, "translationX", btnBuffer.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(btnQuality, "translationX", btnQuality.getWidth()).setDuration(500).start();

            isShowToolbar = false;
        }
    }

    /**
     * Binds views, Cast, the back button, saved state and the WebView player; it must run after
     * setContentView and before loadEpisode, which uses these views.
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
        CastButtonFactory.setUpMediaRouteButton(this, btnCast);

        // getSharedInstance throws when the Cast framework cannot start, which the catch below
        // turns into a dimmed, disabled Cast button; mCastContext then stays null.
        try {
            mCastContext = CastContext.getSharedInstance(this);
            if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                btnCast.setAlpha(0.8f);
                btnCast.setEnabled(true);
            } else {
                btnCast.setAlpha(0.3f);
                btnCast.setEnabled(false);
            }

            // The listener is kept in a field so onDestroy can remove it. No devices dims and
            // disables the button, devices but no connection enables it, and connecting or
            // connected pauses local playback and shows the button fully opaque.
            mCastContext.addCastStateListener(castStateListener =
                    new CastStateListener() {
                        @Override
                        public void onCastStateChanged(int state) {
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
                        }
                    });
        } catch (RuntimeException e) {
            btnCast.setAlpha(0.3f);
            btnCast.setEnabled(false);
            e.printStackTrace();
        }

        // The back arrow is tinted with the colour resolved from the theme attribute
        // colorPrimaryVariant, so it follows the applied app theme.
        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_arrow_back2);
        Resources.Theme theme = this.getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimaryVariant, typedValue, true);
        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        btnBack.setImageDrawable(drawable);
        btnBack.setOnTouchListener(new TouchFeedbackListener());
        btnBack.setOnClickListener((view) ->{
            finishAndRemoveTask();
        });
        btnBuffer.setText(String.valueOf(AppUtils.getInstance().getBufferSize(this)));
        // The saved quality is loaded into the shared AppUtils selection, but the quality button
        // stays disabled until initializePlayer sees a stream with several qualities.
        AppUtils.selectedQuality = AppUtils.getInstance().getVideoQuality(this);
        btnQuality.setText(AppUtils.getInstance().getVideoQuality(this) + "p");
        btnQuality.setEnabled(false);
        btnQuality.setAlpha(0.3f);
        int orientation = AppUtils.getInstance().getScreenOrientation(this);

        // The non-short-circuit | still gives a plain OR here: the rotate icon shows while a
        // sensor landscape or sensor portrait lock is stored, the lock icon otherwise.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE | orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
            btnLock.setImageResource(R.drawable.ic_screen_rot2);
        else
            btnLock.setImageResource(R.drawable.ic_screen_lock);

        btnExoPrev2.setOnTouchListener(new TouchFeedbackListener());
        btnExoPrev2.setOnClickListener((view) -> prevEpisode());
        btnExoNext2.setOnTouchListener(new TouchFeedbackListener());
        btnExoNext2.setOnClickListener((view) -> nextEpisode());
        btnEpisode.setOnTouchListener(new TouchFeedbackListener());
        btnEpisode.setOnClickListener((view) -> listEpisode());
        playerView = findViewById(R.id.playerView);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();
        castPlayerView = findViewById(R.id.castPlayerView);

        // Only a recreated activity restores position and autoplay; a fresh start uses the unset
        // position and autoplay.
        if (savedInstanceState != null)
        {
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        }
        else
        {
            clearStartPosition();
        }

        // Tapping the video area toggles the custom toolbar independently of the player
        // controller.
        findViewById(R.id.exo_content_frame).setOnClickListener(view -> {
            if (!isShowToolbar)
                showToolbar();
            else
                hideToolbar();
        });
        // Configures the WebView used for embedded players: JavaScript and DOM storage, autoplay
        // without a user gesture, mixed content, third-party cookies and wide viewport.
        webPlayerView = findViewById(R.id.webPlayerView);
        webPlayerView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webPlayerView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webPlayerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webPlayerView, true);
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webPlayerView.setWebViewClient(new MyWebViewClient());
        webPlayerView.setWebChromeClient(new FullscreenChromeClient(findViewById(R.id.nonVideoLayout), webPlayerView));
        // Returning false lets the WebView still handle the touch after the toolbar toggle on
        // ACTION_DOWN.
        webPlayerView.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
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
     * Loads an empty transparent page, so the WebView shows nothing until showWebPlayer replaces
     * it.
     */
    private void initWebView(){
        String htmlCode = "<html><head>\n";
        htmlCode += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        htmlCode += "<style>\n";
        htmlCode += " body {\n";
        htmlCode += "    background-color:transparent;\n";
        htmlCode += "    margin: 0;\n";
        htmlCode += "    padding: 0;\n";
        htmlCode += "    width: 100%;\n";
        htmlCode += "    height: 100%;\n";
        htmlCode += " }\n";
        htmlCode += "</style>\n";
        htmlCode += "</head>\n";
        htmlCode += "<body>\n";
        htmlCode += "<br><br><br></body></html>";
        webPlayerView.loadDataWithBaseURL("", htmlCode, "text/html", "UTF-8", "");
    }

    /**
     * In web mode the WebView stays invisible until showWebPlayer loads it; otherwise the native
     * view is shown and, only when currentPlayer is null, new local and Cast players are built, so
     * callers must releasePlayer first for a new stream to take effect.
     */
    private void initializePlayer()
    {
        if (streamModel.useWebPlayer)
        {
            webPlayerView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castPlayerView.setVisibility(View.GONE);
            showWebPlayer();
            return;
        }

        webPlayerView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        castPlayerView.setVisibility(View.GONE);

        // Quality choice is offered only when the stream model reports several qualities;
        // otherwise the button shows ---p and stays disabled.
        if (streamModel.hasQualities)
        {
            btnQuality.setAlpha(1.0f);
            btnQuality.setEnabled(true);
            btnQuality.setText(AppUtils.selectedQuality + "p");
        }
        else
        {
            btnQuality.setAlpha(0.3f);
            btnQuality.setEnabled(false);
            btnQuality.setText("---p");
        }

        if (currentPlayer == null)
        {
            // Falls back to the source at iPosSource of the in-memory anime when the load task
            // left none, so onPause and onPlaybackStateChanged have a model to update.
            if (sourceModel == null)
                sourceModel = animeModel.episodes.get(iPosEpisode).sources.get(iPosSource);

            // With no resolved URL the referer page itself is given to the player.
            if (AppUtils.isEmpty(streamModel.url))
                streamModel.url = streamModel.referer;

            MediaItem.Builder builder = new MediaItem.Builder().setUri(streamModel.url).setMimeType(streamModel.mimeType);

            // A side-loaded subtitle is attached as the default track, with the lower-cased source
            // name as its language tag.
            if (!AppUtils.isEmpty(streamModel.subtitleUrl))
                builder.setSubtitles(Collections.singletonList(new MediaItem.Subtitle(Uri.parse(streamModel.subtitleUrl), streamModel.subtitleMime, AppUtils.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT)));

            mediaItem = builder.build();
            // The media source factory depends on the MIME type, so a new stream with a different
            // type needs a new player, which is why every stream change goes through
            // releasePlayer.
            exoPlayer = new SimpleExoPlayer.Builder(this).setMediaSourceFactory(getMediaSourceFactory(streamModel.mimeType)).build();
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            exoPlayer.setPlayWhenReady(startAutoPlay);
            playerView.setPlayer(exoPlayer);

            // Throwable is caught because mCastContext is null when Cast failed to start in
            // initPage; local playback then goes on without a Cast player.
            try {
                mCastPlayer = new CastPlayer(mCastContext, new AppUtils.AppMediaItemConverter());
                mCastPlayer.addListener(this);
                // Session start moves playback to the receiver and session end moves it back to
                // the local player, both through setCurrentPlayer so the position carries over.
                mCastPlayer.setSessionAvailabilityListener(
                        new SessionAvailabilityListener() {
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

            boolean isCastSessionAvailable = mCastPlayer != null ? mCastPlayer.isCastSessionAvailable() : false;
            new StringBuilder().append("isCastSessionAvailable: ").append(isCastSessionAvailable);
            // Starts on the receiver when a Cast session is already open, otherwise locally.
            setCurrentPlayer(isCastSessionAvailable ? mCastPlayer : exoPlayer);
        }
    }

    /**
     * Shows the episode list in a dialog, preferring the stored copy of the anime so watched and
     * download state are current, and scrolls to the episode now playing.
     */
    private void listEpisode()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View vwRead = getLayoutInflater().inflate(R.layout.dialog_episode_list, null);
        alert.setView(vwRead);
        TextView txtTitle = vwRead.findViewById(R.id.txtNamaAnime);
        RecyclerView rwEpisodes = vwRead.findViewById(R.id.lstEpisode);
        txtTitle.setText(animeModel.title);
        AnimeModel tmpModel = AnimeRepository.find(animeModel.title);

        if (tmpModel == null)
            tmpModel = animeModel;

        DetailAdapter episodeAdapter = new DetailAdapter(this, tmpModel, iPosEpisode);
        episodeAdapter.isLoading = false;
        rwEpisodes.setAdapter(episodeAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rwEpisodes.setLayoutManager(layoutManager);
        rwEpisodes.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        rwEpisodes.addItemDecoration(new VerticalSpaceItemDecorator(2));
        rwEpisodes.smoothScrollToPosition(iPosEpisode);
        AlertDialog ad = alert.create();
        // Picking an entry releases the players, resets the start position and loads that index;
        // the dialog closes even if loading throws.
        rwEpisodes.addOnItemTouchListener(new RecyclerItemClickListener(this, (view1, iPos) -> {
                try
                {
                    releasePlayer();
                    clearStartPosition();
                    iPosEpisode = iPos;
                    loadEpisode();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }

                ad.dismiss();
        }));

        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Refreshes navigation, the title and history, marks the episode watched, optionally deletes
     * other downloads, then starts the stream load and shows the toolbar for DELAY_TOOLBAR ms.
     */
    private void loadEpisode()
    {
        AdManager.initAds(this);
        if (animeModel == null)
            animeModel = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        btnExoPrev2.setEnabled(true);
        btnExoPrev2.setAlpha(1.0f);
        btnExoNext2.setEnabled(true);
        btnExoNext2.setAlpha(1.0f);

        // nextEpisode lowers the index, so index 0 disables next, and prevEpisode raises it, so
        // the last index disables previous.
        if (iPosEpisode == 0)
        {
            btnExoNext2.setEnabled(false);
            btnExoNext2.setAlpha(0.3f);
        }

        if (iPosEpisode >= (animeModel.episodes.size() - 1))
        {
            btnExoPrev2.setEnabled(false);
            btnExoPrev2.setAlpha(0.3f);
        }

        progressBar.setVisibility(View.VISIBLE);

        // Removes the anime title, then everything before the localized episode word W, which is
        // used as a regex. For anime Show and episode Show 12 this leaves 12, and since that is at
        // most 5 characters the label becomes W followed by 12.
        String title = animeModel.episodes.get(iPosEpisode).title.replace(animeModel.title, "").trim().replaceAll(".*" +
                AppUtils.getStringRes(R.string.episode), AppUtils.getStringRes(R.string.episode)).trim();

        if (title.length() <= 5)
            title = AppUtils.getStringRes(R.string.episode) + " " + title;

        txtEpisodeName.setText(title);
        AppUtils.getInstance().updateHistory(this);
        AnimeModel aniModel = AnimeRepository.find(animeModel.title);

        if (aniModel == null)
            aniModel = animeModel;

        // A missing source at iPosSource leaves sourceModel null, which makes the load task
        // resolve the links from scratch.
        if (aniModel.episodes.get(iPosEpisode).sources.size() > iPosSource)
            sourceModel = aniModel.episodes.get(iPosEpisode).sources.get(iPosSource);
        else
            sourceModel = null;

        aniModel.episodes.get(iPosEpisode).watched = true;
        AnimeRepository.save(aniModel);

        // On a background thread, removes downloads of every other watched episode, records the
        // remaining folder size, and clears download state and sources of those episodes in a
        // refreshed copy of the anime.
        if (AppUtils.getInstance().isAutoDeleteEnabled(this))
        {
            final String currentTitle = animeModel.episodes.get(iPosEpisode).title;
            new Thread(() -> {

                try
                {
                    for (EpisodeModel episodeModel : animeModel.episodes)
                    {
                        if (!episodeModel.watched)
                            continue;

                        if (episodeModel.title.equalsIgnoreCase(currentTitle))
                            continue;

                        String dirPath = AppUtils.storePath + "/" + animeModel.title + "/" + episodeModel.title;
                        // Strips every character outside word characters, a Cyrillic letter range,
                        // digits, underscore, slash, dot and hyphen, so titles map to the same
                        // names the download folders use.
                        dirPath = dirPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File dir = new File(dirPath);

                        try
                        {
                            String animePath = (AppUtils.storePath + "/" + animeModel.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            // A folder is deleted only when its canonical path lies strictly
                            // inside the anime folder; a title that sanitizes to the anime folder
                            // itself or resolves outside it is skipped.
                            if (dir.getCanonicalPath().startsWith(new File(animePath).getCanonicalPath() + File.separator))
                                FileUtils.deleteDirectory(dir);
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }

                    String dirSize = "";
                    String dirPath = AppUtils.storePath + "/" + animeModel.title;

                    try
                    {
                        dirPath = dirPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File dir = new File(dirPath);
                        // A missing folder counts as 0 bytes, and byteCountToDisplaySize turns the
                        // total into a readable text such as 15 MB.
                        dirSize = FileUtils.byteCountToDisplaySize(dir.exists() ? FileUtils.sizeOfDirectory(dir) : 0);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }

                    AnimeModel refreshed = AppUtils.getInstance().refreshAnime(animeModel);

                    for (EpisodeModel episodeModel : refreshed.episodes)
                    {
                        if (!episodeModel.watched)
                            continue;

                        if (episodeModel.title.equalsIgnoreCase(currentTitle))
                            continue;

                        // Cleared sources make a later visit to those episodes resolve links again
                        // rather than pointing at deleted files.
                        episodeModel.downloadState = 0;
                        episodeModel.sources.clear();
                    }

                    refreshed.storageSize = dirSize;
                    AnimeRepository.save(refreshed);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }).start();
        }

        // Stores the last opened episode title under the anime title in the preferences file.
        SharedPreferences.Editor editor = getSharedPreferences("AnimeSpanishInfo", MODE_PRIVATE).edit();
        editor.putString(animeModel.title, animeModel.episodes.get(iPosEpisode).title);
        editor.apply();
        // The counter counts from the end: with 24 episodes, index 0 shows 24/24 and index 23
        // shows 1/24.
        btnEpisode.setText((animeModel.episodes.size() - iPosEpisode) + "/" + animeModel.episodes.size());
        progressBar.setVisibility(View.VISIBLE);
        // Runs on the shared task executor; the task reads the episode itself from the indices it
        // captures when it is created.
        loadData().executeOnExecutor(AppUtils.taskExecutor, animeModel.episodes.get(iPosEpisode).url);
        showToolbar();
        // Removing first leaves only one pending hide, 10 seconds from now.
        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * Moves to the lower index, the next number in the counter shown on btnEpisode, and reloads
     * from the default position with autoplay.
     */
    private void nextEpisode()
    {
        if (iPosEpisode > 0)
        {
            releasePlayer();
            clearStartPosition();
            iPosEpisode--;
            loadEpisode();
        }
    }

    /**
     * Moves to the higher index, the previous number in the counter; loadEpisode disables the
     * button at the last index.
     */
    private void prevEpisode()
    {
        if (iPosEpisode < animeModel.episodes.size())
        {
            releasePlayer();
            clearStartPosition();
            iPosEpisode++;
            loadEpisode();
        }
    }

    /**
     * Detaches each view before releasing its player and removes this listener first, so a
     * released player sends no more callbacks; the null currentPlayer makes the next
     * initializePlayer build new players.
     */
    private void releasePlayer()
    {
        if (exoPlayer != null)
        {
            playerView.setPlayer(null);
            exoPlayer.stop();
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
            mediaItem = null;
        }

        if (mCastPlayer != null)
        {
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
     * On an idle receiver this loads media onto Cast; otherwise it only seeks the active player
     * and sets its play flag.
     */
    private void setCurrentItem(int windowIndex, long position, boolean playWhenReady)
    {
        if (currentPlayer == mCastPlayer && mCastPlayer.getCurrentTimeline().isEmpty())
        {
            // The proxy URL is built off the UI thread: streams that are not direct are wrapped in
            // the proxy format with the URL and referer encoded, and on an encoding error the raw
            // values are used.
            new Thread(() -> {

                String streamUrl = streamModel.url;

                if (!AppUtils.getInstance().isDirectUrl(streamModel.url, null))
                {
                    try
                    {
                        streamUrl = String.format(AppUtils.proxyUrlFormat, URLEncoder.encode(streamModel.url, "utf-8"), URLEncoder.encode(streamModel.referer, "utf-8"));
                    }
                    catch (Exception e)
                    {
                        streamUrl = String.format(AppUtils.proxyUrlFormat, streamModel.url, streamModel.referer);
                    }
                }

                final String finalStreamUrl = streamUrl;

                runOnUiThread(() -> {

                    try
                    {
                        // The receiver gets the anime title, episode title and cover image; the
                        // MediaInfo travels as a MediaQueueItem tag for the Cast player's item
                        // converter.
                        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                        mediaMetadata.putString(MediaMetadata.KEY_TITLE, animeModel.title);
                        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, animeModel.episodes.get(iPosEpisode).title);
                        mediaMetadata.addImage(new WebImage(Uri.parse(animeModel.coverUrl)));
                        MediaInfo.Builder builder = new MediaInfo.Builder(finalStreamUrl);
                        builder.setContentUrl(finalStreamUrl);
                        builder.setContentType(streamModel.mimeType);
                        builder.setMetadata(mediaMetadata);

                        // HLS episodes are on-demand video too, so every stream goes to the receiver as buffered.
                        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);

                        MediaItem.Builder builder2 = new MediaItem.Builder().setUri(finalStreamUrl).setTag(new MediaQueueItem.Builder(builder.build()).build());

                        if (!AppUtils.isEmpty(streamModel.subtitleUrl))
                            builder2.setSubtitles(Collections.singletonList(new MediaItem.Subtitle(Uri.parse(streamModel.subtitleUrl), streamModel.subtitleMime, AppUtils.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT)));

                        // Loads at the position handed over from the previous player, then opens
                        // the Cast dialog.
                        mCastPlayer.setMediaItem(builder2.build(), position);
                        progressBar.setVisibility(View.INVISIBLE);
                        btnCast.showDialog();
                    }
                    catch (Throwable e)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Error");
                        builder.setMessage(e.getMessage());
                        builder.setNegativeButton("Close", (dialog, which) ->
                        {
                            mCastContext.getSessionManager().endCurrentSession(true);

                            if (mCastPlayer != null)
                                mCastPlayer.stop();

                            if (exoPlayer != null)
                                setCurrentPlayer(exoPlayer);
                        });
                        builder.show();
                    }
                });
            }).start();
        }
        else
        {
            currentPlayer.seekTo(windowIndex, position);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Hands playback from the old player to the new one: picks the view, takes over position, play
     * flag and window, stops the old player, then prepares and positions the new one.
     */
    private void setCurrentPlayer(Player currentPlayer)
    {
        if (this.currentPlayer == currentPlayer)
            return;

        if (currentPlayer == exoPlayer)
        {
            playerView.setVisibility(View.VISIBLE);
            castPlayerView.hide();
        }
        else
        {
            playerView.setVisibility(View.GONE);
            castPlayerView.show();
        }

        // Player state management.
        long playbackPositionMs = startPosition;
        // Defaults come from the saved start state; a player that has ended gives window 0 and
        // this default position rather than its end position.
        boolean playWhenReady = startAutoPlay;
        int windowIndex = 0;

        if (this.currentPlayer != null)
        {
            int playbackState = this.currentPlayer.getPlaybackState();

            if (playbackState != Player.STATE_ENDED)
            {
                // Example: local playback at 95000 ms while a session opens gives position 95000
                // and the same play flag to the receiver.
                playbackPositionMs = this.currentPlayer.getCurrentPosition();
                playWhenReady = this.currentPlayer.getPlayWhenReady();
                windowIndex = this.currentPlayer.getCurrentWindowIndex();
            }
            else
            {
                windowIndex = 0;
            }

            this.currentPlayer.stop();
        }

        this.currentPlayer = currentPlayer;

        // Media queue management.
        boolean playMediaSourceEnabled = false;

        if (currentPlayer == exoPlayer)
        {
            // windowIndex is 0 or read from a player here, so the C.INDEX_UNSET checks let only a
            // valid window seek; ExoPlayer treats a C.TIME_UNSET position as its default position.
            playMediaSourceEnabled = windowIndex != C.INDEX_UNSET;
            exoPlayer.prepare();
        }

        if (playMediaSourceEnabled)
        {
            this.exoPlayer.seekTo(windowIndex, playbackPositionMs);
        }

        // Playback transition.
        if (windowIndex != C.INDEX_UNSET)
        {
            // For the local player this seeks again and applies the play flag; for Cast with an
            // empty timeline it loads the media.
            setCurrentItem(windowIndex, playbackPositionMs, playWhenReady);
        }
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    /**
     * Unlike hideToolbar this leaves out the fullscreen flag, so the status bar reappears and the
     * toolbar slides down to sit just below it.
     */
    private void showToolbar()
    {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                         | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                         | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (!isShowToolbar)
        {
            ObjectAnimator.ofFloat(layoutToolbar, "translationY", AppUtils.getStatusBarHeight(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(btnCast, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnLock, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnBuffer, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(btnQuality, "translationX", 0).setDuration(500).start();

            isShowToolbar = true;
        }
    }

    /**
     * Shows the stream in the WebView: direct media URLs get a video.js page, anything else an
     * iframe, and the first media request the page makes switches playback back to the native
     * player.
     */
    private void showWebPlayer()
    {
        String htmlCode = "<html><head>\n";
        htmlCode += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        htmlCode += "<style>\n";
        htmlCode += " body {\n";
        htmlCode += "    background-color:transparent;\n";
        htmlCode += "    top: 0;\n";
        htmlCode += "    left: 0;\n";
        htmlCode += "    margin: 0;\n";
        htmlCode += "    padding: 0;\n";
        htmlCode += "    width: 100vw;\n";
        htmlCode += "    height: 100vh;\n";
        htmlCode += " }\n";
        // In portrait the iframe is placed below the toolbar area with a fixed top margin and 60%
        // of the height.
        htmlCode += " @media screen and (orientation:portrait) {\n";
        htmlCode += "    iframe {\n";
        htmlCode += "        top: 0;\n";
        htmlCode += "        left: 0;\n";
        htmlCode += "        position: absolute;\n";
        htmlCode += "        margin-top: 125px;\n";
        htmlCode += "        height: 60%;\n";
        htmlCode += "    }\n";
        htmlCode += " }\n";
        htmlCode += "</style>\n";

        // URLs containing a listed media extension or the rtmp scheme are played with video.js and
        // its HLS plugin from a public CDN; the same test picks the body below.
        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";"))
        {
            htmlCode += "<style>\n";
            htmlCode += " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
            htmlCode += ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n";
            htmlCode += "</style>\n";
            htmlCode += "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
            htmlCode += "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
            htmlCode += "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
        }

        htmlCode += "</head>\n";
        htmlCode += "<body>\n";

        if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";"))
        {
            htmlCode += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            // URL and MIME type are HTML-encoded before being inserted into the attribute values.
            htmlCode += "    <source src=\"" + TextUtils.htmlEncode(streamModel.url) + "\" type=\"" + TextUtils.htmlEncode(String.valueOf(streamModel.mimeType)) + "\">\n";
            htmlCode += "</video>\n";
            htmlCode += "<script>\n";
            htmlCode += "var player = videojs('webPlayer');\n";
            htmlCode += "player.play();\n";
            htmlCode += "</script>\n";
        }
        else
        {
            htmlCode += "<iframe src=\"" + TextUtils.htmlEncode(streamModel.url) + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            htmlCode += "</iframe>";
        }

        htmlCode += "</body></html>";
        // Uses the referer as base URL, so relative links and requests from the page resolve
        // against the referring site.
        webPlayerView.loadDataWithBaseURL(streamModel.referer, htmlCode, "text/html", "UTF-8", "");
        webPlayerView.setVisibility(View.VISIBLE);
        // Starting at 2 means the first matching media request raises the count to exactly 3 and
        // triggers the switch; later requests reach 4 and beyond and are ignored, so the switch
        // runs once.
        streamModel.interceptCount = 2;

        webPlayerView.setWebViewClient(new MyWebViewClient() {

            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();

                // Media requests are caught by extension, skipping the analytics host; the request
                // is still passed on to the default handling.
                if (!url.contains("google-analytics.com") && AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";"))
                {
                    streamModel.interceptCount++;

                    if (streamModel.interceptCount == 3)
                    {
                        AppUtils.logStreamUrl(url);
                        // Interception runs on a WebView worker thread, so the switch to native
                        // playback is posted to the UI thread; blanking the page stops its own
                        // playback.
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

            // Same capture for the older string-based callback.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                if (!url.contains("google-analytics.com") && AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";"))
                {
                    streamModel.interceptCount++;

                    if (streamModel.interceptCount == 3)
                    {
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

                return super.shouldInterceptRequest(view, url);
            }

            // Returning true blocks every navigation away from the loaded page, in both callback
            // variants.
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) { return true; }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes the message text itself, despite the parameter name, and shows it for the long
     * duration.
     */
    private void showToast(String messageId) {
        Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * Negative content positions are clamped to 0, so a restored start is never before the
     * beginning.
     */
    private void updateStartPosition()
    {
        if (currentPlayer != null)
        {
            startAutoPlay = currentPlayer.getPlayWhenReady();
            startPosition = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    /**
     * Lets the user pick a buffer size from the fixed list, stores it and rebuilds the player with
     * the current stream model without loading the episode again.
     */
    public void changeBuffer(final View view)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        final CharSequence[] items = { String.valueOf(0), String.valueOf(5),
                String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30) };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.select_buffer_size));

        builder.setItems(items, (dialog, item) -> {

            // Every item index from 0 to 5 has a case, so the 15 here only stands if the list
            // grows.
            int buffSize = 15;

            switch (item)
            {
                case 0:
                    buffSize = 0;
                    break;

                case 1:
                    buffSize = 5;
                    break;

                case 2:
                    buffSize = 10;
                    break;

                case 3:
                    buffSize = 15;
                    break;

                case 4:
                    buffSize = 20;
                    break;

                case 5:
                    buffSize = 30;
                    break;
            }

            AppUtils.getInstance().setBufferSize(getApplicationContext(), buffSize);
            btnBuffer.setText(String.valueOf(buffSize));
            releasePlayer();
            initializePlayer();
        });

        builder.show();
    }

    /**
     * Stores the chosen quality and loads the episode again through a new task, so stream
     * selection runs with the new setting.
     */
    public void changeQuality(final View view)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        // The list shows the first five entries of AppUtils.qualityOptions; the picked index maps
        // straight back into that array.
        final CharSequence[] items = { AppUtils.qualityOptions[0] + "p", AppUtils.qualityOptions[1] + "p",
                AppUtils.qualityOptions[2] + "p", AppUtils.qualityOptions[3] + "p", AppUtils.qualityOptions[4] + "p" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.select_quality));

        builder.setItems(items, (dialog, item) -> {

            AppUtils.selectedQuality = AppUtils.qualityOptions[item];
            AppUtils.getInstance().setVideoQuality(getApplicationContext(), AppUtils.selectedQuality);
            btnQuality.setText(AppUtils.selectedQuality + "p");
            releasePlayer();
            loadData().executeOnExecutor(AppUtils.taskExecutor, animeModel.episodes.get(iPosEpisode).url);
        });

        builder.show();
    }

    /**
     * Toggles between free rotation and a lock on the orientation the screen has now: portrait
     * locks to sensor portrait, landscape to sensor landscape.
     */
    public void lockScreen(final View view)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int orientation = AppUtils.getInstance().getScreenOrientation(this);

        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE | orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        {
            btnLock.setImageResource(R.drawable.ic_screen_lock);
            AppUtils.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else
        {
            btnLock.setImageResource(R.drawable.ic_screen_rot2);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                AppUtils.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else
                AppUtils.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // setRequestedOrientation can throw on some window configurations, so the error is only
        // logged and the stored choice is kept.
        try
        {
            setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(this));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        mHandler.removeCallbacks(toolbarTask);
        mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
    }

    /**
     * The VR theme must be set before super.onCreate inflates anything; the title feature is
     * requested before setContentView, as the framework requires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        if (intent.getStringExtra(SPHERICAL_STEREO_MODE_EXTRA) != null)
            setTheme(R.style.PlayerTheme_VR);

        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, AppUtils.getInstance().getAppTheme(this));
        this.requestWindowFeature (Window.FEATURE_NO_TITLE);

        // After the process restarts the static source is null, so it is rebuilt from the stored
        // source name before any loading.
        if (AppUtils.animeSource == null)
        {
            SharedPreferences preferences = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String animeSource = preferences.getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.initSource(getApplicationContext(), animeSource);
            AppUtils.animeSource = animeSource;
        }

        AppUtils.prefsName = "AnimeSpanishInfo";
        AppUtils.prefsName = "AnimeSpanish_preferences";
        // Drops queued but unstarted jobs of the shared pool.
        AppUtils.threadPool.getQueue().clear();
        setContentView(R.layout.activity_video_play);
        SwipeBackHelper.attach(this, new SwipeBackConfig.SwipeBackConfigBuilder()
                .direction(SwipeDirection.LEFT)
                .scrimAlpha(1.0f)
                .scrimColor(Color.BLACK)
                .shadowAlpha(0.8f)
                .shadowOffset(0)
                .maxDistance(2400)
                .threshold(0.25f)
                .enabled(true)
                .velocityFactor(0.1f).build());
        initPage(savedInstanceState);

        // A null anime means the static current anime was lost, so it is looked up again from the
        // saved bundle.
        if (animeModel == null)
            onRestoreData(savedInstanceState);

        // A recreated activity takes the saved episode index over the intent extra.
        iPosEpisode = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * Cancelling the task stops its onPostExecute from running on this destroyed activity; pending
     * toolbar hides, the Cast listener, both players and the WebView are all released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadDataAsync != null)
            loadDataAsync.cancel(true);

        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        if (mCastContext != null && castStateListener != null)
            mCastContext.removeCastStateListener(castStateListener);

        releasePlayer();
        AppUtils.getInstance().releaseWebView(webPlayerView);
    }

    /**
     * Reuses this activity for a new request: drops the current players, takes the anime now in
     * AppUtils.currentAnime and loads the episode index from the new intent.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        releasePlayer();
        clearStartPosition();
        setIntent(intent);
        animeModel = AppUtils.currentAnime;
        iPosEpisode = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * Pauses only local playback, so a Cast session keeps playing; with no local player the next
     * build will not autoplay.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (currentPlayer == exoPlayer)
        {
            if (currentPlayer != null)
                currentPlayer.setPlayWhenReady(false);
            else
                startAutoPlay = false;
        }

        // Saves duration, position and progress for the episode. Example: 600000 ms of 1440000 ms
        // stores a progress of about 0.417. Any exception, such as no player yet, skips the save
        // and updateStartPosition.
        try
        {
            if (currentPlayer.getDuration() > 0) sourceModel.duration = currentPlayer.getDuration();
            sourceModel.position = Math.max(0, currentPlayer.getContentPosition());
            AnimeModel aniModel = AnimeRepository.find(animeModel.title);

            if (aniModel == null)
                aniModel = animeModel;

            // Without a known duration no progress is saved, so a stream still loading does not
            // mark the episode watched.
            if (currentPlayer.getDuration() > 0 && iPosEpisode < aniModel.episodes.size())
            {
                aniModel.episodes.get(iPosEpisode).watched = true;
                aniModel.episodes.get(iPosEpisode).durationText = AppUtils.formatDuration(sourceModel.duration);
                aniModel.episodes.get(iPosEpisode).sources.set(iPosSource, sourceModel);
                aniModel.episodes.get(iPosEpisode).progress = (float)sourceModel.position / (float)sourceModel.duration;
                AnimeRepository.save(aniModel);
            }

            updateStartPosition();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner while buffering and hides it when ready or ended; an ended episode also
     * brings back the toolbar.
     */
    @Override
    public void onPlaybackStateChanged(final int playbackState)
    {
        try
        {
            if (playbackState == Player.STATE_ENDED)
            {
                progressBar.setVisibility(View.INVISIBLE);
                showToolbar();
            }

            if (playbackState == Player.STATE_BUFFERING)
                progressBar.setVisibility(View.VISIBLE);

            if (playbackState == Player.STATE_READY)
            {
                progressBar.setVisibility(View.INVISIBLE);

                // The saved position is applied once when the player first becomes ready, 10
                // seconds earlier when possible: 125000 ms resumes at 115000, 8000 stays at 8000.
                // Resetting it to 0 keeps later ready states from seeking again.
                if (sourceModel.position > 0)
                {
                    if (sourceModel.position > TIME_REWIND)
                        currentPlayer.seekTo(0, sourceModel.position - TIME_REWIND);
                    else
                        currentPlayer.seekTo(0, sourceModel.position);

                    sourceModel.position = 0;
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A Cast error offers to close the session and go back to local playback; a local error tries
     * the next stream or falls back to the web player.
     */
    @Override
    public void onPlayerError(PlaybackException error)
    {
        if (currentPlayer == mCastPlayer)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(error.getMessage());
            builder.setNegativeButton("Close", (dialog, which) ->
            {
                mCastContext.getSessionManager().endCurrentSession(true);

                if (mCastPlayer != null)
                    mCastPlayer.stop();

                if (exoPlayer != null)
                    setCurrentPlayer(exoPlayer);
            });
            builder.show();
            return;
        }

        // A referer matching the no-retry host list, or the last stream in the list, skips the
        // retry; otherwise the next stream is selected off the UI thread and played from the
        // start.
        if (!AppUtils.containsAny(streamModel.referer, AppUtils.noRetryHosts, ";") &&
                streamModel.index + 1 < streamModel.streams.size())
        {
            releasePlayer();
            clearStartPosition();
            new Thread(() -> {
                streamModel = AppUtils.getInstance().selectStreamAt(sourceModel.links, streamModel.index + 1);
                runOnUiThread(() -> initializePlayer());
            }).start();
        }
        else
        {
            progressBar.setVisibility(View.INVISIBLE);

            // interceptCount is at least 2 once showWebPlayer has run, so this stream model falls
            // back to the web player at most once.
            if (!AppUtils.isEmpty(streamModel.url) && streamModel.interceptCount < 2)
            {
                streamModel.useWebPlayer = true;
                initializePlayer();
            }

            updateStartPosition();
            showToolbar();
        }
    }

    /**
     * Reads the keys that onSaveInstanceState writes and restores the shared paths and ad flag
     * held in static fields.
     */
    public void onRestoreData(Bundle extras)
    {
        if (extras != null)
        {
            if (animeModel == null)
                animeModel = AnimeRepository.find(extras.getString("AnimeName"));

            AppUtils.coverPath = extras.getString("COVER_PATH");
            AppUtils.storePath = extras.getString("STORE_PATH");

            if (extras.getBoolean("DisableAds", false))
                AdManager.adsRemoved = true;

            iPosEpisode = extras.getInt("iPosEpisode", 0);
        }
    }

    /**
     * Reapplies immersive mode, resumes local playback 10 seconds back when past that point, and
     * reapplies the stored orientation.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        try
        {
            if (currentPlayer == exoPlayer)
            {
                if (currentPlayer != null)
                {
                    if (currentPlayer.getCurrentPosition() > TIME_REWIND)
                        currentPlayer.seekTo(0, currentPlayer.getCurrentPosition() - TIME_REWIND);

                    currentPlayer.setPlayWhenReady(true);
                }
                else
                {
                    startAutoPlay = true;
                }
            }

            setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(this));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * updateStartPosition runs before the two playback keys are written, so they hold the live
     * position and play flag.
     */
    @Override
    public void onSaveInstanceState(Bundle extras)
    {
        super.onSaveInstanceState(extras);
        extras.putString("AnimeName", animeModel.title);
        extras.putString("COVER_PATH", AppUtils.coverPath);
        extras.putString("STORE_PATH", AppUtils.storePath);
        extras.putBoolean("DisableAds", AdManager.adsRemoved);
        extras.putInt("iPosEpisode", iPosEpisode);
        updateStartPosition();
        extras.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        extras.putLong(KEY_POSITION, startPosition);
    }

    /**
     * Controller visibility drives the custom toolbar, so both appear and disappear together.
     */
    @Override
    public void onVisibilityChange(int visibility)
    {
        if (visibility == View.VISIBLE)
        {
            showToolbar();
        }
        else
        {
            hideToolbar();
        }
    }

    /**
     * Keeps the new task in loadDataAsync so onDestroy can cancel it.
     */
    private StreamLoadTask loadData() {
        loadDataAsync = new StreamLoadTask(this);
        return loadDataAsync;
    }

    /**
     * Resolves the source links and the stream to play for one episode. It is static and holds the
     * activity weakly, so a pending load does not keep a closed activity alive; indices and models
     * are captured at creation, so a later change of episode does not affect this task.
     */
    private static class StreamLoadTask extends AsyncTask<String, Void, SourceModel> {

        private AnimeModel anime;
        private SourceModel source;
        private StreamModel streamModel;
        int episodeIndex;
        int sourceIndex;
        private WeakReference<Episode> episodeRef;
        boolean shouldCache = true;

        private StreamLoadTask(Episode episode)
        {
            episodeRef = new WeakReference<>(episode);
            anime = episodeRef.get().animeModel;
            source = episodeRef.get().sourceModel;
            // Shares the activity's StreamModel object, so onPreExecute clears the URL, referer
            // and flags on the instance the activity holds until selection replaces it.
            streamModel = episodeRef.get().streamModel;
            episodeIndex = episodeRef.get().iPosEpisode;
            sourceIndex = episodeRef.get().iPosSource;
        }

        @Override
        protected void onPreExecute() {
            streamModel.url = "";
            streamModel.referer = "";
            streamModel.hasQualities = false;
            streamModel.useWebPlayer = false;
        }

        @Override
        protected SourceModel doInBackground(String... strings) {

            // With no cached links, asks the global source service by anime title, episode title
            // and URL with a 20000 ms timeout; links found there are used and not uploaded again.
            if (source == null || source.links.size() == 0)
            {
                try
                {
                    if (AppUtils.globalSourceEnabled)
                    {
                        String anm = AppUtils.urlEncode(anime.title);
                        String epi = AppUtils.urlEncode(anime.episodes.get(episodeIndex).title);
                        String epUrl = AppUtils.urlEncode(anime.episodes.get(episodeIndex).url);
                        String url = String.format(AppUtils.globalSourceUrlFormat, "AnimeSpanish", anm, epi, epUrl);
                        String configJSON = AppUtils.fetchText(url, 20000);

                        if (configJSON != null && !configJSON.isEmpty())
                        {
                            SourceModel result = AnimeRepository.parseSource(configJSON);

                            if (result != null && result.links.size() > 0)
                            {
                                shouldCache = false;
                                source = result;
                            }
                        }
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            // A downloaded file for the episode wins over every link; its path becomes the stream
            // URL and the referer stays empty.
            String storeFile = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            streamModel.url = AppUtils.findLocalFile(storeFile, AppUtils.storePath);

            if (AppUtils.isEmpty(streamModel.url))
            {
                if (source != null && source.links.size() > 0)
                {
                    String[] srcArr;
                    String link1;
                    String link2;
                    boolean invalidSrc = false;

                    // Links are either referer->url or a bare url; if any one fails validation all
                    // links are dropped, so the source is resolved again below.
                    for (String src : source.links)
                    {
                        srcArr = src.contains("->") ? src.split("->") : new String[] { "", src };
                        link1 = srcArr[0];
                        link2 = srcArr[1];

                        if (!AppUtils.isStreamLinkValid(link2, link1))
                        {
                            invalidSrc = true;
                            break;
                        }
                    }

                    if (invalidSrc)
                        source.links.clear();
                }

                // Resolving anew marks the result for upload, passing the existing source when
                // there is one at sourceIndex.
                if (source == null || source.links.size() == 0)
                {
                    shouldCache = true;

                    if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex)
                        source = FollowManager.getInstance().resolve(anime.episodes.get(episodeIndex).sources.get(sourceIndex), anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                    else
                        source = FollowManager.getInstance().resolve(null, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                }

                if (AppUtils.isEmpty(streamModel.url) && source != null)
                    streamModel = AppUtils.getInstance().selectStream(source.links);

            }

            // The MIME type is always derived from the final URL, local or remote, and picks the
            // media source factory.
            streamModel.mimeType = AppUtils.getMimeType(streamModel.url);

            return source;
        }

        /**
         * Stores the source into the saved anime, replacing or appending at sourceIndex, uploads
         * fresh links, then hands everything to the activity if it still exists and starts
         * playback.
         */
        @Override
        protected void onPostExecute(SourceModel source) {

            if (this.source == null)
            {
                this.source = source;
            }
            else
            {
                this.source.links = source.links;
                this.source.position = source.position;
                this.source.info = source.info;
                this.source.duration = source.duration;
            }

            AnimeModel aniModel = AnimeRepository.find(anime.title);

            if (aniModel == null)
                aniModel = anime;

            if (episodeIndex < aniModel.episodes.size())
            {
                if (aniModel.episodes.get(episodeIndex).sources.size() > sourceIndex)
                    aniModel.episodes.get(episodeIndex).sources.set(sourceIndex, this.source);
                else
                    aniModel.episodes.get(episodeIndex).sources.add(this.source);

                AnimeRepository.save(aniModel);
                anime = aniModel;

                if (shouldCache && AppUtils.globalSourceEnabled && source != null && !source.links.isEmpty())
                {
                    // The upload key keeps only digits, dots and commas, joining every other run
                    // into one underscore: anime Show with episode Show Episode 12 gives _12.
                    String epaTitle = anime.episodes.get(episodeIndex).title.replace(anime.title, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
                    String json = AnimeRepository.toJson(this.source);
                    AppUtils.uploadGlobalSource("AnimeSpanish", anime.title, epaTitle, json);
                }
            }

            // A collected activity means the user left, so the result is only stored and no player
            // is started.
            if (episodeRef.get() != null)
            {
                episodeRef.get().animeModel = anime;
                episodeRef.get().sourceModel = this.source;
                episodeRef.get().streamModel = streamModel;
                episodeRef.get().iPosEpisode = episodeIndex;
                episodeRef.get().iPosSource = sourceIndex;
                episodeRef.get().initializePlayer();
            }
        }
    }
}
