/*
 * Plays one episode of the current anime full screen through one of three players: a native
 * ExoPlayer, a Cast player, or an HTML page in a web view. onCreate settles which anime and
 * episode index to use. loadEpisode updates the toolbar, marks the episode watched and starts
 * LoadDataTask, which resolves stream links off the UI thread, writes its results back into this
 * activity's fields and then calls initializePlayer. initializePlayer either builds the web page,
 * or builds ExoPlayer and CastPlayer and lets setCurrentPlayer move position and play state
 * between them. Playback errors first retry with the next stream, then fall back to the web page,
 * and a media request caught from that page hands playback back to the native player. Lifecycle
 * callbacks save progress to AnimeRepository and release both players.
 */
package ani.appworld.it.activity;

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

import androidx.annotation.ColorInt;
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
import ani.appworld.it.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import ani.appworld.module.AnimeModel.SourceModel;

import app.support.AdManager;
import app.support.AnimeRepository;
import app.support.FullscreenChromeClient;
import app.support.NotificationScheduler3;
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

import org.apache.commons.io.FileUtils;

/**
 * Both ExoPlayer and CastPlayer register this same object as their Player.Listener, so the shared
 * callbacks check currentPlayer to learn which player raised an event; the controller visibility
 * callback keeps the custom toolbar in step with the player controls.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {

	/**
	 * Bundle keys written in onSaveInstanceState and read back in initPage to restore the play
	 * flag and the position.
	 */
	private static final String KEY_POSITION = "position";
	private static final String KEY_AUTO_PLAY = "auto_play";
	/**
	 * Rewind applied when playback resumes: a saved position of 45000 ms restarts at 35000 ms, and
	 * positions of 10000 ms or less are not rewound.
	 */
	private static final int TIME_REWIND = 10000; // -> 10 Sec
	/**
	 * Any non-null value of this intent extra switches to the VR player theme before
	 * super.onCreate runs.
	 */
	private static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";
	
    /**
     * Shown only when streamModel.useWebPlayer is set; until then it holds the empty page from
     * initWebView.
     */
    private MyWebView webPlayerView;
	private StyledPlayerView playerView;
	/**
	 * Controls for the Cast player; setCurrentPlayer shows them only while currentPlayer is
	 * mCastPlayer.
	 */
	private StyledPlayerControlView castPlayerView;
	private LinearLayout layoutToolbar;
    private MediaRouteButton btnCast;
    private ImageButton btnLock, btnExoPrev2, btnExoNext2, btnBack;
    private Button btnBuffer, btnQuality, btnEpisode;
    private TextView txtEpisodeName;
	private ProgressBar progressBar;
	
	private CastContext mCastContext;
	private CastStateListener castStateListener;
	private CastPlayer mCastPlayer;
    private SimpleExoPlayer exoPlayer;
	private MediaItem mediaItem;
	/**
	 * Points to exoPlayer, to mCastPlayer, or to null after releasePlayer; key dispatch, onPause,
	 * onResume and onPlayerError compare it by identity.
	 */
	private Player currentPlayer;

	/**
	 * Start state used by setCurrentPlayer when there is no previous player to take it from;
	 * clearStartPosition resets it to autoplay from the default position.
	 */
	private boolean startAutoPlay = false;
    private long startPosition = 0;
	
	/**
	 * Milliseconds before toolbarTask hides the toolbar again, so 10000 means ten seconds.
	 */
	private int DELAY_TOOLBAR = 10000;
	/**
	 * Created when the activity is constructed, so it posts toolbarTask to that thread's looper;
	 * onDestroy removes all of its callbacks.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Records whether the toolbar is in its shown position; showToolbar and hideToolbar animate
	 * only when this flag changes, so calling either one twice does nothing the second time.
	 */
	private boolean isShowToolbar = false;
	
	/**
	 * Taken from the shared AppUtils.currentAnime when the activity is built; it can be null after
	 * the process is recreated, and then onRestoreData or loadEpisode look it up by name.
	 */
	private AnimeModel animeModel = AppUtils.currentAnime;
	/**
	 * Source entry at iPosSource of the current episode, or null when the episode has none yet;
	 * LoadDataTask replaces it with the resolved source.
	 */
	private AnimeModel.SourceModel sourceModel;
	/**
	 * Stream being played; LoadDataTask and the retry in onPlayerError replace the whole object,
	 * and the web player's intercept handlers change its fields.
	 */
	private StreamModel streamModel = new StreamModel();
	/**
	 * iPosEpisode indexes animeModel.episodes, and index 0 is the end that "next" moves toward;
	 * iPosSource is only ever copied into LoadDataTask and back, so within this class it keeps its
	 * starting value of 0.
	 */
	private int iPosEpisode = 0, iPosSource = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is created with it.
        Intent intent = getIntent();
		String sphericalStereoMode = intent.getStringExtra(SPHERICAL_STEREO_MODE_EXTRA);
		if (sphericalStereoMode != null) {
			setTheme(R.style.PlayerTheme_VR);
		}
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, AppUtils.getInstance().getThemeSetting(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// After a process restart the shared source name is null, so it is read back from the
		// "RootInfo" preferences; when that key is absent, the empty default is what is passed to
		// initSource.
		if (AppUtils.animeSource == null) {
			SharedPreferences sharedPreferences = getSharedPreferences("RootInfo", MODE_PRIVATE);
			String appName = sharedPreferences.getString("ANIME-SOURCE", "").toLowerCase();
			AppUtils.initSource(getApplicationContext(), appName);
			AppUtils.animeSource = appName;
		}
		AppUtils.userPrefsName = "AnimeItalianInfo";
		AppUtils.prefsName = "AnimeItalian_preferences";
		// Drops tasks still waiting in the shared pool's queue so that work queued by earlier
		// screens does not run ahead of this episode's loading.
		AppUtils.threadPool.getQueue().clear();
        setContentView(R.layout.activity_episode);
		// Swipe-back from the left edge: the touch must start within 10% of the width and pass 25%
		// of it or 2400 px/s, while a black scrim fades from 0.8 to 0 alpha.
		SwipeBackHelper.attach(this, new SwipeBackConfig.SwipeBackConfigBuilder()
											.position(SwipeDirection.LEFT)
											.sensitivity(1.0f)
											.scrimColor(Color.BLACK)
											.scrimStartAlpha(0.8f)
											.scrimEndAlpha(0.0f)
											.velocityThreshold(2400f)
											.distanceThreshold(0.25f)
											.edge(true)
											.edgeSize(0.1f)
											.build());
        // Views must be bound before onRestoreData and loadEpisode run, because loadEpisode writes
        // to the toolbar widgets.
        initPage(savedInstanceState);
		if (animeModel == null) {
			onRestoreData(savedInstanceState);
		}
		// A saved index takes precedence over the intent extra, so rotating the screen keeps the
		// episode the user moved to.
		iPosEpisode = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);
		loadEpisode();
    }

    /**
     * Binds the views, sets up the Cast button and its state listener, the back button, the player
     * view and the web view, and restores or resets the start state from the bundle.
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

		// Both buttons stay hidden; initializePlayer only enables and disables the quality button,
		// and never makes it visible.
		btnBuffer.setVisibility(View.GONE);
		btnQuality.setVisibility(View.GONE);
		
		CastButtonFactory.setUpMediaRouteButton(this, btnCast);
		// If the Cast framework cannot be obtained, the catch below leaves the button disabled and
		// mCastContext null, and CastPlayer creation in initializePlayer then fails and is
		// ignored.
		try {
			mCastContext = CastContext.getSharedInstance(this);
			if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
				btnCast.setAlpha(0.8f);
				btnCast.setEnabled(true);
			} else {
				btnCast.setAlpha(0.3f);
				btnCast.setEnabled(false);
			}
			
			// The listener is kept in a field so onDestroy can unregister it. Alpha 0.3 means no
			// devices, 0.8 means devices available, and 1.0 covers the connecting and connected
			// states, which also pause local playback.
			mCastContext.addCastStateListener(castStateListener = state -> {
				if (state == CastState.NO_DEVICES_AVAILABLE)   {
					btnCast.setAlpha(0.3f);
					btnCast.setEnabled(false);
				} else if (state == CastState.NOT_CONNECTED) {
					btnCast.setAlpha(0.8f);
					btnCast.setEnabled(true);
				} else {
					if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
					btnCast.setAlpha(1.0f);
					btnCast.setEnabled(true);
				}
			});
		} catch (RuntimeException e) {
			btnCast.setAlpha(0.3f);
			btnCast.setEnabled(false);
			e.printStackTrace();
		}

		// Tints the back arrow with the theme's iconColor attribute; SRC_IN keeps the icon's alpha
		// shape and replaces its colour.
		Drawable backDrawable = getResources().getDrawable(R.drawable.ic_arrow_back2);
		Resources.Theme theme = getTheme();
		TypedValue typedValue = new TypedValue();
		theme.resolveAttribute(R.attr.iconColor, typedValue, true);
		@ColorInt int primaryColor = typedValue.data;
		backDrawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		btnBack.setImageDrawable(backDrawable);
		btnBack.setOnTouchListener(new TouchFeedbackListener());
		// finishAndRemoveTask also removes this task from the recent apps list instead of
		// returning to an earlier activity.
		btnBack.setOnClickListener(v -> finishAndRemoveTask());
		
		btnBuffer.setText(String.valueOf(AppUtils.getInstance().getBufferSize(this)));
		// Seeds the global quality from the saved setting; initializePlayer writes it on the
		// button when the stream offers qualities.
		AppUtils.selectedQuality = AppUtils.getInstance().getQuality(this);
		btnQuality.setText(AppUtils.getInstance().getQuality(this) + "p");
		btnQuality.setEnabled(false);
		btnQuality.setAlpha(0.3f);

		// The lock icon means orientation is pinned to sensor landscape or sensor portrait, and
		// any other saved value shows the rotate icon; lockScreen switches between the two.
		final int orientation = AppUtils.getInstance().getOrientation(this);
		if (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			btnLock.setImageResource(R.drawable.ic_screen_rot2);
		} else {
			btnLock.setImageResource(R.drawable.ic_screen_lock);
		}
		
		btnExoPrev2.setOnTouchListener(new TouchFeedbackListener());
		// Episode lists run newest first, so "previous" raises the index and "next" lowers it.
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
		
		// A saved bundle restores the play flag and position; a fresh start resets them to
		// autoplay from the default position.
		if (savedInstanceState != null) {
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
		} else {
			clearStartPosition();
		}

		// Tapping the control area toggles the custom toolbar.
		findViewById(R.id.exo_controls).setOnClickListener(v -> {
			if (!isShowToolbar) {
				showToolbar();
			} else {
				hideToolbar();
			}
        });
		
		webPlayerView = findViewById(R.id.webPlayerView);
		webPlayerView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = webPlayerView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webPlayerView.setLayerType(View.LAYER_TYPE_HARDWARE, null); 
		webSettings.setLoadWithOverviewMode(true);
		// Compatibility mode lets an https page load some http sub-resources such as media.
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(webPlayerView, true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		// file: pages cannot read other files or reach other origins.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		// Needed because the generated video page calls play() as soon as it loads, without a user
		// tap.
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		// This client is replaced in showWebPlayer by one that watches media requests.
		webPlayerView.setWebViewClient(new MyWebViewClient());
		webPlayerView.setWebChromeClient(new FullscreenChromeClient((FrameLayout) findViewById(R.id.videoLayout), webPlayerView));
		// Only ACTION_DOWN toggles the toolbar; returning false leaves the touch for the web view
		// so the embedded player still gets it.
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
		// Shows an empty transparent page so the web view draws nothing over the native player.
		initWebView();
    }
	
	/**
	 * Builds a blank transparent page with a device-width viewport and loads it with an empty base
	 * URL.
	 */
	private void initWebView() {
		String playerParams = "<html><head>\n";
		playerParams += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
		playerParams += "<style>\n";
		playerParams += " body {\n";
		playerParams += "    background-color:transparent;\n";
		playerParams += "    margin: 0;\n";
		playerParams += "    padding: 0;\n";
		playerParams += "    width: 100%;\n";
		playerParams += "    height: 100%;\n";
		playerParams += " }\n";
		playerParams += "</style>\n";
		playerParams +="</head>\n";
		playerParams += "<body>\n";
		playerParams += "<br><br><br>";
		playerParams += "</body></html>";
		webPlayerView.loadDataWithBaseURL("", playerParams, "text/html", "UTF-8", "");
	}

	// ExoPlayer implementation
    private void initializePlayer() {
		if (streamModel.useWebPlayer) {
			// Left INVISIBLE here; showWebPlayer makes it visible after the page is loaded.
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
		// The quality button is active only for streams that report several qualities, and
		// otherwise shows the placeholder "---p".
		if (streamModel.hasQualities == true) {
			btnQuality.setAlpha(1.0f);
			btnQuality.setEnabled(true);
			btnQuality.setText(AppUtils.selectedQuality + "p");
		} else {
			btnQuality.setAlpha(0.3f);
			btnQuality.setEnabled(false);
			btnQuality.setText("---p");
		}
		if (currentPlayer == null) {
			// LoadDataTask normally sets sourceModel; this picks the stored source when that has
			// not happened.
			if (sourceModel == null) {
				sourceModel = this.animeModel.episodes.get(iPosEpisode).sources.get(iPosSource);
			}
			// When no direct URL was resolved, the referer page is played as the media URL.
			if (AppUtils.isTrimEmpty(streamModel.url)) {
				streamModel.url = streamModel.referer;
			}
			MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
											.setUri(streamModel.url)
											.setMimeType(streamModel.mimeType);
			// The subtitle track is tagged with the lowercased source name as its language and is
			// selected by default.
			if (!AppUtils.isTrimEmpty(streamModel.subtitleUrl)) {
				mediaItemBuilder.setSubtitles(Collections.singletonList(
										new MediaItem.Subtitle(Uri.parse(streamModel.subtitleUrl),
										streamModel.subtitleMime,
										AppUtils.animeSource.toLowerCase(),
										C.SELECTION_FLAG_DEFAULT)));
			}
			mediaItem = mediaItemBuilder.build();
			// The media source factory is chosen by MIME type and carries the request headers
			// built for the referer.
			exoPlayer = new SimpleExoPlayer.Builder(this)
										.setMediaSourceFactory(getMediaSourceFactory(streamModel.mimeType))
										.build();
			exoPlayer.setMediaItem(mediaItem);
			exoPlayer.addListener(this);
			// Playback starts only if the start state allows it; setCurrentPlayer may override
			// this with the previous player's state.
			exoPlayer.setPlayWhenReady(startAutoPlay);
			playerView.setPlayer(exoPlayer);
			// CastPlayer creation can throw when mCastContext is null; the player then works
			// locally, because setCurrentPlayer below gets exoPlayer.
			try {
				mCastPlayer = new CastPlayer(mCastContext, new AppUtils.AppMediaItemConverter());
				mCastPlayer.addListener(this);
				// When a Cast session starts or ends, playback moves between the two players, and
				// setCurrentPlayer carries the position across.
				mCastPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {

						@Override
						public void onCastSessionAvailable() {
							setCurrentPlayer(mCastPlayer);
						}

						@Override
						public void onCastSessionUnavailable() {
							if (exoPlayer != null) {
								setCurrentPlayer(exoPlayer);
							}
						}
					});
				castPlayerView.setPlayer(mCastPlayer);
			} catch(Throwable e) {
				e.printStackTrace();
			}

			// If a session is already running, playback goes straight to the Cast device.
			final boolean castSessionAvailable = mCastPlayer != null && mCastPlayer.isCastSessionAvailable();
			setCurrentPlayer(castSessionAvailable ? mCastPlayer : exoPlayer);
		}
    }
	
	/**
	 * Returns a media source factory whose HTTP requests use the stream's referer, user agent and
	 * accept headers, and allows two retries per failed load.
	 */
	@NonNull
	private MediaSourceFactory getMediaSourceFactory(final String mimeType) {
		Map<String, String> header = new HashMap<>();
		header.put("Accept", AppUtils.httpAccept);
		header.put("Accept-Language", AppUtils.httpAcceptLanguage);
		header.put("User-Agent", AppUtils.getUserAgent(streamModel.referer));
		header.put("Upgrade-Insecure-Requests", "1");
		// Referer is sent only when one is known; for the one host listed, the request also
		// carries an Origin taken from the referer and an open-ended Range from byte 0.
		if (!AppUtils.isTrimEmpty(streamModel.referer)) {
			header.put("Referer", streamModel.referer);
			if (AppUtils.containsAny(streamModel.url, "ok.ru", ";")) {
				header.put("Origin", AppUtils.getOrigin(streamModel.referer, ""));
				header.put("Range", "bytes=0-");
			}
		}
		
		OkHttpDataSource.Factory httpDataSourceFactory = new OkHttpDataSource.Factory(AppUtils.getInstance().getHttpClient(streamModel.referer));
		httpDataSourceFactory.setDefaultRequestProperties(header);
		DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(2);
		// HLS uses chunkless preparation to start from the playlist alone; DASH and
		// SmoothStreaming get their own factories, and any other type, including local files, is
		// played as progressive media.
		if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_M3U8)) {
			return new HlsMediaSource.Factory(httpDataSourceFactory) 
										.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
										.setAllowChunklessPreparation(true);
		} else if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_MPD)) {
			return new DashMediaSource.Factory(httpDataSourceFactory)
										.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
		} else if (mimeType.equalsIgnoreCase(MimeTypes.APPLICATION_SS)) {
			return new SsMediaSource.Factory(httpDataSourceFactory)
										.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
		} else {
			return new ProgressiveMediaSource.Factory(httpDataSourceFactory)
										.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
		}
	}
	
	/**
	 * Shows the episode list in a dialog. It prefers the stored copy of the anime because that
	 * holds the latest watched flags. A tapped row position becomes the new iPosEpisode directly,
	 * so the list order must match animeModel.episodes.
	 */
	private void listEpisode() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.dialog_list_episode, null);
		alertDialog.setView(convertView);
		TextView txtAnimeName = convertView.findViewById(R.id.txtAnimeName);
		RecyclerView listViewS = convertView.findViewById(R.id.recycler_view);
		txtAnimeName.setText(animeModel.title);
		AnimeModel animeModel = AnimeRepository.find(this.animeModel.title);
		if (animeModel == null) {
			animeModel = this.animeModel;
		}
		DetailAdapter baseAdapter = new DetailAdapter(this, animeModel, iPosEpisode);
		baseAdapter.isLoading = false;
		listViewS.setAdapter(baseAdapter);
		listViewS.setLayoutManager(new LinearLayoutManager(this));
		listViewS.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
		listViewS.addItemDecoration(new VerticalSpaceItemDecorator(2));
		// Scrolls to the playing episode so it is in view when the dialog opens.
		listViewS.smoothScrollToPosition(iPosEpisode);
		final AlertDialog alertDialog1 = alertDialog.create();
		listViewS.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
				
				@Override
				public void onItemClick(View view, int position) {
					try {
						// The old player is released before the index changes so the new episode
						// starts from its own saved position rather than the previous one's.
						releasePlayer();
						clearStartPosition();
						iPosEpisode = position;
						loadEpisode();
					} catch(Throwable e) {
						e.printStackTrace();
					}
					alertDialog1.dismiss();
				}
			}));
		alertDialog1.setCanceledOnTouchOutside(true);
		alertDialog1.show();
	}
	
	/**
	 * Switches the screen to iPosEpisode. It updates buttons, title and counter, marks the episode
	 * watched and saves it, can delete other downloads, remembers the last episode per anime,
	 * starts LoadDataTask and shows the toolbar for DELAY_TOOLBAR.
	 */
	private void loadEpisode() {
		if (this.animeModel == null) {
			this.animeModel = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
		}
		AdManager.show(this);
		btnExoPrev2.setEnabled(true);
		btnExoPrev2.setAlpha(1.0f);
		btnExoNext2.setEnabled(true);
		btnExoNext2.setAlpha(1.0f);
		// With 12 episodes, index 0 disables "next" and index 11 disables "previous"; a single
		// episode disables both.
		if (iPosEpisode == 0) {
			btnExoNext2.setEnabled(false);
			btnExoNext2.setAlpha(0.3f);
		}
		if (iPosEpisode >= this.animeModel.episodes.size() - 1) {
			btnExoPrev2.setEnabled(false);
			btnExoPrev2.setAlpha(0.3f);
		}
		progressBar.setVisibility(View.VISIBLE);
		// The anime title is removed from the episode title, and short leftovers get the localized
		// word for episode: "Show 12" under "Show" becomes "12" and then "Episode 12".
		String episodeName = this.animeModel.episodes.get(iPosEpisode).title.replace(this.animeModel.title, "").trim();
		if (episodeName.length() <= 5) {
			episodeName = AppUtils.getResString(R.string.Episode) + " " + episodeName;
		}
		txtEpisodeName.setText(episodeName);
		AppUtils.getInstance().onEpisodeLoaded(this);
		// The repository copy is preferred so the watched flag is saved on the latest stored data;
		// the in-memory model is used when nothing is stored.
		AnimeModel animeModel = AnimeRepository.find(this.animeModel.title);
		if (animeModel == null) {
			animeModel = this.animeModel;
		}
		if (animeModel.episodes.get(iPosEpisode).sources.size() > iPosSource) {
			sourceModel = animeModel.episodes.get(iPosEpisode).sources.get(iPosSource);
		} else {
			sourceModel = null;
		}
		animeModel.episodes.get(iPosEpisode).watched = true;
		AnimeRepository.save(animeModel);
		// Runs off the UI thread because deleting folders and measuring their size touch the disk;
		// the current episode is never deleted.
		if (AppUtils.getInstance().isAutoDeleteEnabled(this)) {
			final String currentTitle = this.animeModel.episodes.get(iPosEpisode).title;
			new Thread(() -> {
					try {
						// delete the downloaded files of the other watched episodes
						for (AnimeModel.EpisodeModel episodeModel : this.animeModel.episodes) {
							if (!episodeModel.watched) {
								continue;
							}
							if (!episodeModel.title.equalsIgnoreCase(currentTitle)) {
								// Each path is built from the store path, the anime title and the
								// episode title, and then loses every character outside word
								// characters, the two escaped letter ranges, digits, "_", "/", "."
								// and "-"; "root/My Show!/Ep 1" becomes "root/MyShow/Ep1".
								File dirOld = (new File((AppUtils.storePath + "/" + this.animeModel.title + "/" + episodeModel.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")));
								try {
									FileUtils.deleteDirectory(dirOld);
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						}
						String animeSize = "";
						try {
							File dir = new File((AppUtils.storePath + "/" + this.animeModel.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
							long filesize = 0;
							if (dir.exists()) {
								filesize = FileUtils.sizeOfDirectory(dir);
							}
							// The size string stays empty if measuring fails, and reads as zero
							// bytes when the folder does not exist.
							animeSize = FileUtils.byteCountToDisplaySize(filesize);
						} catch(Throwable e) {
							e.printStackTrace();
						}
						final String finalAnimeSize = animeSize;
						// The model is refreshed and saved on the UI thread, where the rest of
						// this class reads and writes anime models; episodes whose folders were
						// deleted lose their download state and cached sources.
						runOnUiThread(() -> {
						try {
						AnimeModel refreshed = AppUtils.getInstance().refreshAnime(this.animeModel);
						for (EpisodeModel episode : refreshed.episodes) {
							if (!episode.watched || episode.title.equalsIgnoreCase(currentTitle)) {
								continue;
							}
							episode.downloadState = 0;
							episode.downloadedBytes = 0;
							episode.sources.clear();
						}
						refreshed.storageSize = finalAnimeSize;
						AnimeRepository.save(refreshed);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						});
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}).start();
		}
		// Stores the last opened episode title under the anime title.
		SharedPreferences.Editor editor = getSharedPreferences("AnimeItalianInfo", android.content.Context.MODE_PRIVATE).edit();
		editor.putString(this.animeModel.title, this.animeModel.episodes.get(iPosEpisode).title);
		editor.apply();
		// The counter counts from the end of the list: with 12 episodes, index 0 shows "12/12" and
		// index 11 shows "1/12".
		btnEpisode.setText((this.animeModel.episodes.size() - iPosEpisode) + "/" + this.animeModel.episodes.size());
		progressBar.setVisibility(View.VISIBLE);
		// A new task is created for each load because an AsyncTask can run only once; the URL
		// parameter is the current episode page.
		loadData().executeOnExecutor(AppUtils.taskExecutor, this.animeModel.episodes.get(iPosEpisode).url);
		showToolbar();
		mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
	}
	
	/**
	 * Moves one step toward the end of the list, which is the older episode, and rebuilds the
	 * player from a cleared start state.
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
	 * Moves one step toward index 0 and does nothing at the first entry.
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
	 * Saves the current player's play flag and content position, clamped to at least 0, so they
	 * can be restored later.
	 */
	private void updateStartPosition() {
		if (currentPlayer != null) {
			startAutoPlay = currentPlayer.getPlayWhenReady();
			startPosition = Math.max(0, currentPlayer.getContentPosition());
		}
	}
	
	/**
	 * Back always ends the task; every key, Back included, is then offered first to the controls
	 * of the player in use, and otherwise to the activity.
	 */
	@Override
    @SuppressLint("RestrictedApi")
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key ends the task instead of going back to the previous activity.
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
     * Pauses only local playback, since a Cast device keeps playing. It then saves duration,
     * position, duration text and progress fraction into the episode; with 300000 ms watched of
     * 1200000 ms, progress is 0.25.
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
		
		// If no player or source exists yet, the first dereference throws, the catch skips the
		// save, and the pause still completes.
		try {
			sourceModel.duration = this.currentPlayer.getDuration();
			sourceModel.position = Math.max(0, this.currentPlayer.getContentPosition());

			AnimeModel animeModel = AnimeRepository.find(this.animeModel.title);
			if (animeModel == null) {
				animeModel = this.animeModel;
			}
			if (iPosEpisode < animeModel.episodes.size()) {
				animeModel.episodes.get(iPosEpisode).watched = true;
				animeModel.episodes.get(iPosEpisode).durationText = AppUtils.formatDuration(sourceModel.duration);
				// The saved source replaces the entry at iPosSource, so the resume position found
				// by onPlaybackStateChanged comes from it.
				animeModel.episodes.get(iPosEpisode).sources.set(iPosSource, sourceModel);
				animeModel.episodes.get(iPosEpisode).progress = (float) sourceModel.position / sourceModel.duration;
				AnimeRepository.save(animeModel);
			}
			updateStartPosition();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }

    /**
     * Order matters: the pending load is cancelled and toolbar callbacks are removed before the
     * players and web view are released, so neither can act on the destroyed views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
		if (loadDataAsync != null) loadDataAsync.cancel(true);
		if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
		if (mCastContext != null && castStateListener != null) mCastContext.removeCastStateListener(castStateListener);
		releasePlayer();
		AppUtils.getInstance().destroyWebView(webPlayerView);
    }

	/**
	 * Restores the anime, storage paths, ad flag and episode index from the bundle after the
	 * process was recreated and the shared statics were lost.
	 */
	public void onRestoreData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (animeModel == null) {
				animeModel = AnimeRepository.find(savedInstanceState.getString("AnimeName"));
			}
			AppUtils.coverPath = savedInstanceState.getString("COVER_PATH");
			AppUtils.storePath = savedInstanceState.getString("STORE_PATH");
			// Only sets the ad flag; a false saved value leaves the current flag unchanged.
			if (savedInstanceState.getBoolean("DisableAds", false)) {
				AdManager.adsRemoved = true;
			}
			iPosEpisode = savedInstanceState.getInt("iPosEpisode", 0);
		}
	}

    /**
     * Saves the anime name, storage paths, ad flag and episode index along with the start state
     * captured from the current player just before writing it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		outState.putString("AnimeName", this.animeModel.title);
		outState.putString("COVER_PATH", AppUtils.coverPath);
		outState.putString("STORE_PATH", AppUtils.storePath);
		outState.putBoolean("DisableAds", AdManager.adsRemoved);
		outState.putInt("iPosEpisode", iPosEpisode);
        updateStartPosition();
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        outState.putLong(KEY_POSITION, startPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
		// Re-applies immersive full screen, because the system can clear these flags while the
		// activity is in the background.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
											|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
											|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
											|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
											|View.SYSTEM_UI_FLAG_FULLSCREEN
											|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		try {
			// Local playback restarts ten seconds back: a pause at 95000 ms resumes at 85000 ms.
			// Without a player, the start state is set to autoplay for the next build.
			if (currentPlayer == exoPlayer) {
				if (currentPlayer != null) {
					if (this.currentPlayer.getCurrentPosition() > TIME_REWIND) {
						this.currentPlayer.seekTo(0, this.currentPlayer.getCurrentPosition() - TIME_REWIND);
					}
					currentPlayer.setPlayWhenReady(true);
				} else {
					startAutoPlay = true;
				}
			}
			// Applies the saved orientation choice each time the activity returns to the
			// foreground.
			setRequestedOrientation(AppUtils.getInstance().getOrientation(this));
		} catch(Throwable e) {
			e.printStackTrace();
		}
    }

    /**
     * Reuses this activity for another episode: it drops the old player, takes the anime now
     * shared in AppUtils and loads the index from the new intent.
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

    // StyledPlayerControlView.VisibilityListener implementation

    @Override
    public void onVisibilityChange(int visibility) {
		if (visibility == View.VISIBLE) {
			showToolbar();
		} else {
			hideToolbar();
		}
    }

    /**
     * Detaches each player from its view before stopping and releasing it, then clears
     * currentPlayer so the next initializePlayer builds fresh players.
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
     * Resets the start state to autoplay from C.TIME_UNSET, which makes the next seek go to the
     * media's default position.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Errors from the Cast player show a dialog whose button ends the session and moves playback
     * back to ExoPlayer. Local errors try the next stream by index unless the referer matches a
     * no-retry host or the streams are used up; after that the web page is tried.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        if (currentPlayer == mCastPlayer) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Error");
			alertDialog.setMessage(error.getMessage());
			alertDialog.setNegativeButton("Close", (dialog, which) -> {
					mCastContext.getSessionManager().endCurrentSession(true);
					if (mCastPlayer != null) mCastPlayer.stop();
					if (exoPlayer != null) setCurrentPlayer(exoPlayer);
				});
			alertDialog.show();
			return;
		}
		if ((!AppUtils.containsAny(streamModel.referer, AppUtils.noRetryHosts, ";"))
										&& streamModel.index < streamModel.streams.size()) {
			releasePlayer();
			clearStartPosition();
			new Thread(() -> {
					streamModel = AppUtils.getInstance().getStream(sourceModel.links, streamModel.index + 1);
					runOnUiThread(() -> initializePlayer());
				}).start();
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			// The web fallback is used only when there is a URL and the stream has not already
			// been through the web player.
			if (!AppUtils.isTrimEmpty(streamModel.url) && streamModel.interceptCount < 2) {
				// use webview player
				streamModel.useWebPlayer = true;
				initializePlayer();
			}
			updateStartPosition();
			showToolbar();
        }
    }

    /**
     * Shows the spinner while buffering and hides it when ready or ended. On the first ready state
     * it seeks to the source's saved position minus the rewind, then zeroes the position so later
     * ready states do not seek again.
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
				// A saved position of 42000 ms seeks to 32000 ms, and one of 7000 ms seeks to 7000
				// ms unchanged.
				if (sourceModel.position > 0) {
					if (sourceModel.position > TIME_REWIND) {
						currentPlayer.seekTo(0, sourceModel.position - TIME_REWIND);
					} else {
						currentPlayer.seekTo(0, sourceModel.position);
					}
					sourceModel.position = 0;
				}
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
    }

    // AsyncTask load
    private static class LoadDataTask extends AsyncTask<String, Void, SourceModel> {
        private WeakReference<Episode> episodeRef;
		private AnimeModel anime;
		private SourceModel cachedSource;
		private StreamModel stream;
		private int episodePos, sourcePos;
		/**
		 * Set to false when the links came from the global source, so the same links are not
		 * uploaded back to it.
		 */
		boolean shouldCache = true;

        /**
         * Must run on the UI thread while the caller holds the activity, which keeps every get()
         * non-null; it snapshots the anime, source, stream object and indexes as they were when
         * the load started.
         */
        private LoadDataTask(Episode context) {
            episodeRef = new WeakReference<>(context);
			this.anime = episodeRef.get().animeModel;
			this.cachedSource = episodeRef.get().sourceModel;
			this.stream = episodeRef.get().streamModel;
			this.episodePos = episodeRef.get().iPosEpisode;
			this.sourcePos = episodeRef.get().iPosSource;
        }

        /**
         * Clears the URL, referer and flags of the activity's own stream object before the lookup,
         * so a stale URL cannot be played by mistake.
         */
        @Override
        protected void onPreExecute() {
			stream.url = stream.referer = "";
			stream.useWebPlayer = stream.hasQualities = false;
        }

        /**
         * Order of lookup: global source when there are no cached links, then a downloaded local
         * file, then validation of the cached links, then a fresh fetch. A local file returns
         * early and keeps its file URL as the stream.
         */
        @Override
        protected SourceModel doInBackground(String... params) {
			final AnimeModel anime = this.anime;
			if (cachedSource == null || cachedSource.links.size() == 0) {
				try {
					if (AppUtils.globalSourceEnabled) {
						// get streaming source
						String animeName = AppUtils.encode(anime.title);
						String episodeName = AppUtils.encode(anime.episodes.get(episodePos).title);
						String episodeUrl = AppUtils.encode(anime.episodes.get(episodePos).url);
						// The global lookup uses a 20000 ms timeout, and its links are used only
						// when they parse into at least one link.
						String response = AppUtils.httpGet(String.format(AppUtils.globalSourceUrlFormat, "AnimeItalian", animeName, episodeName, episodeUrl), 20000);
						if (response != null && !response.isEmpty()) {
							final SourceModel sourceModel = AnimeRepository.parseSource(response);
							if (sourceModel != null && sourceModel.links.size() > 0)  {
								shouldCache = false;
								cachedSource = sourceModel;
							}
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// Downloaded files are looked up as "<anime title>/<episode title>.mp4" under the
			// store path.
			String path = anime.title + "/" + anime.episodes.get(episodePos).title + ".mp4";
			stream.url = AppUtils.findLocalFile(path, AppUtils.storePath);
			if (!AppUtils.isTrimEmpty(stream.url)) {
				stream.mimeType = AppUtils.getMimeType(stream.url);
				return cachedSource;
			}
			boolean isBadData = false;
			if (cachedSource != null && cachedSource.links.size() > 0) {
				for (String link : cachedSource.links) {
					String server = "";
					// A link may carry its server name as "server->url"; the part before the arrow
					// is passed to the validity check.
					if (link.contains("->")) {
						String streams[] = link.split("->");
						server = streams[0];
						link = streams[1];
					}
					// check for bad data
					if (!AppUtils.isValidStream(link, server)) {
						isBadData = true;
						break;
					}
				}
				// A single invalid link discards all cached links, which forces the fresh fetch
				// below.
				if (isBadData) {
					cachedSource.links.clear();
				}
			}
			// Freshly fetched links are marked for upload; when the episode has no stored source
			// at sourcePos, the fetch gets null instead of a stored source.
			if (cachedSource == null || cachedSource.links.size() == 0){
				shouldCache = true;
				if (anime.episodes.get(episodePos).sources.size() > sourcePos) {
					cachedSource = NotificationScheduler3.getInstance().fetchEpisodeLinks(anime.episodes.get(episodePos).sources.get(sourcePos), anime.title, anime.episodes.get(episodePos).title, anime.episodes.get(episodePos).url, anime.url);
				} else {
					cachedSource = NotificationScheduler3.getInstance().fetchEpisodeLinks(null, anime.title, anime.episodes.get(episodePos).title, anime.episodes.get(episodePos).url, anime.url);
				}
			}
			// selectStream replaces the stream object, so the activity sees the new one only after
			// onPostExecute writes it back.
			if (AppUtils.isTrimEmpty(stream.url) && cachedSource != null) {
				stream = AppUtils.getInstance().selectStream(cachedSource.links);
			}
			stream.mimeType = AppUtils.getMimeType(stream.url);
			return cachedSource;
        }

        /**
         * Runs on the UI thread. It merges the result into the cached source, stores it on the
         * episode, uploads fresh links when the global source is on, and writes everything back to
         * the activity before starting the player.
         */
        @Override
        protected void onPostExecute(SourceModel sourceModel) {
			if (cachedSource == null) {
				cachedSource = sourceModel;
			} else {
				cachedSource.links = sourceModel.links;
				cachedSource.position = sourceModel.position;
				cachedSource.info = sourceModel.info;
				cachedSource.duration = sourceModel.duration;
			}
			
			AnimeModel animeModel = AnimeRepository.find(anime.title);
			if (animeModel == null) {
				animeModel = anime;
			}
			if (episodePos < animeModel.episodes.size()) {
				// Replaces the source at sourcePos when it exists, and otherwise appends, so the
				// first source of a new episode lands at index 0.
				if (animeModel.episodes.get(episodePos).sources.size() > sourcePos) {
					animeModel.episodes.get(episodePos).sources.set(sourcePos, cachedSource);
				} else {
					animeModel.episodes.get(episodePos).sources.add(cachedSource);
				}
				AnimeRepository.save(animeModel);
				anime = animeModel;
				
				if (shouldCache && AppUtils.globalSourceEnabled) {
					if (sourceModel != null && !sourceModel.links.isEmpty()) {
						// The episode key keeps digits, dots and commas and turns every other run
						// of characters into one "_": "Show 12.5 v2" under "Show" becomes
						// "_12.5_2".
						String episodeName = anime.episodes.get(episodePos).title.replace(anime.title, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
						String animeJson = AnimeRepository.toJson(cachedSource);
						
						AppUtils.uploadGlobalSource("AnimeItalian", anime.title, episodeName, animeJson);
					}
				}
			}
			// If the activity was collected meanwhile, the result stays only in the repository.
			if (episodeRef.get() != null) {
				episodeRef.get().animeModel = anime;
				episodeRef.get().sourceModel = cachedSource;
				episodeRef.get().streamModel = stream;
				episodeRef.get().iPosEpisode = episodePos;
				episodeRef.get().iPosSource = sourcePos;
				episodeRef.get().initializePlayer();
			}
        }
    };

 	/**
 	 * Posted by loadEpisode and lockScreen to hide the toolbar after DELAY_TOOLBAR.
 	 */
 	private Runnable toolbarTask = () -> {
		hideToolbar();
	};
	
	/**
	 * Hides the status and navigation bars, then slides the toolbar up by its height plus the
	 * status bar height, and the right-hand buttons right by their own width, over 500 ms.
	 */
	private void hideToolbar() {
		int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
										| View.SYSTEM_UI_FLAG_FULLSCREEN
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		getWindow().getDecorView().setSystemUiVisibility(uiOptions);

		if (isShowToolbar) {
			ObjectAnimator animationToolbar = ObjectAnimator.ofFloat(layoutToolbar, "translationY", -(layoutToolbar.getHeight()) - AppUtils.getStatusBarHeight(this));
			animationToolbar.setDuration(500);
			animationToolbar.start();
			ObjectAnimator animationCast = ObjectAnimator.ofFloat(btnCast, "translationX", btnCast.getWidth());
			animationCast.setDuration(500);
			animationCast.start();
			ObjectAnimator animationBtnLock = ObjectAnimator.ofFloat(btnLock, "translationX", btnLock.getWidth());
			animationBtnLock.setDuration(500);
			animationBtnLock.start();
			ObjectAnimator animationBtnBuffer = ObjectAnimator.ofFloat(btnBuffer, "translationX", btnBuffer.getWidth());
			animationBtnBuffer.setDuration(500);
			animationBtnBuffer.start();
			ObjectAnimator animationBtnQuality = ObjectAnimator.ofFloat(btnQuality, "translationX", btnQuality.getWidth());
			animationBtnQuality.setDuration(500);
			animationBtnQuality.start();
			isShowToolbar = false;
		}
	}

	/**
	 * Leaves out the full-screen flag so the status bar returns, drops the toolbar to just below
	 * the status bar and brings the side buttons back to offset 0, over 500 ms.
	 */
	private void showToolbar() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		if (!isShowToolbar) {
			ObjectAnimator animationToolbar = ObjectAnimator.ofFloat(layoutToolbar, "translationY", AppUtils.getStatusBarHeight(this));
			animationToolbar.setDuration(500);
			animationToolbar.start();
			ObjectAnimator animationCast = ObjectAnimator.ofFloat(btnCast, "translationX", 0);
			animationCast.setDuration(500);
			animationCast.start();
			ObjectAnimator animationBtnLock = ObjectAnimator.ofFloat(btnLock, "translationX", 0);
			animationBtnLock.setDuration(500);
			animationBtnLock.start();
			ObjectAnimator animationBtnBuffer = ObjectAnimator.ofFloat(btnBuffer, "translationX", 0);
			animationBtnBuffer.setDuration(500);
			animationBtnBuffer.start();
			ObjectAnimator animationBtnQuality = ObjectAnimator.ofFloat(btnQuality, "translationX", 0);
			animationBtnQuality.setDuration(500);
			animationBtnQuality.start();
			isShowToolbar = true;
		}
	}

	// Escapes text placed inside an HTML attribute
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Loads a page that plays streamModel.url inside the web view. Direct media URLs get a
	 * video.js player that starts at once, and other URLs are framed in an iframe, placed 125 px
	 * down at 60% height in portrait. The referer is the base URL so relative links and the
	 * referer header match the source site.
	 */
	private void showWebPlayer() {
		String playerParams = "<html><head>\n";
		playerParams += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
		playerParams += "<style>\n";
		playerParams += " body {\n";
		playerParams += "    background-color:transparent;\n";
		playerParams += "    top: 0;\n";
		playerParams += "    left: 0;\n";
		playerParams += "    margin: 0;\n";
		playerParams += "    padding: 0;\n";
		playerParams += "    width: 100vw;\n";
		playerParams += "    height: 100vh;\n";
		playerParams += " }\n";
		playerParams += " @media screen and (orientation:portrait) {\n";
		playerParams += "    iframe {\n";
		playerParams += "        top: 0;\n";
		playerParams += "        left: 0;\n";
		playerParams += "        position: absolute;\n";
		playerParams += "        margin-top: 125px;\n";
		playerParams += "        height: 60%;\n";
		playerParams += "    }\n";
		playerParams += " }\n";
		playerParams += "</style>\n";
		// Only URLs containing one of these media markers load the video.js stylesheet and scripts
		// from the public package host.
		if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
			playerParams += "<style>\n";
			playerParams += " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
			playerParams += ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n";
			playerParams += "</style>\n";
			playerParams += "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
			playerParams += "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
			playerParams += "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
		}
		playerParams += "</head>\n";
		playerParams += "<body>\n";
		if (AppUtils.containsAny(streamModel.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
			playerParams += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
			playerParams += "    <source src=\"" + escapeHtml(streamModel.url) + "\" type=\"" + streamModel.mimeType + "\">\n";
			playerParams += "</video>\n";
			playerParams += "<script>\n";
			playerParams += "var player = videojs('webPlayer');\n";
			playerParams += "player.play();\n";
			playerParams += "</script>\n";
		} else {
			playerParams += "<iframe src=\"" + escapeHtml(streamModel.url) + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
			playerParams += "</iframe>";
		}
		playerParams += "</body></html>";
		// The empty last argument is the history URL, so the generated page is not saved under a
		// real address.
		webPlayerView.loadDataWithBaseURL(streamModel.referer, playerParams, "text/html", "UTF-8", "");
		webPlayerView.setVisibility(View.VISIBLE);
		// interceptCount starts at 2, so the first media request the page makes counts 3 and is
		// handed to the native player; the count stays at 2 or above, so onPlayerError does not
		// send that stream back to the web player.
		streamModel.interceptCount = 2;
		// Replaces the client set in initPage so that media requests made by the page can be
		// caught.
		webPlayerView.setWebViewClient(new MyWebViewClient() {
				// Returning true cancels every navigation, so redirects and links inside the page
				// cannot take the web view away from the player.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return true;
				}

				@TargetApi(Build.VERSION_CODES.N)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					return true;
				}

				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					// Only .mp4, .m3u8 and .flv requests are counted, and requests to the
					// analytics host are skipped.
					if (!url.contains("google-analytics.com") && AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";") ){
						streamModel.interceptCount++;
						// Only the request that brings the count to exactly 3 is used; later
						// matches keep raising the count and are ignored.
						if (streamModel.interceptCount == 3) {
							AppUtils.onStreamFound(url);
							// shouldInterceptRequest runs on a background thread, so the view and
							// player work is posted to the UI thread.
							runOnUiThread(() -> {
									webPlayerView.setVisibility(View.GONE);
									// Loading a blank page stops the page's own playback before
									// the native player takes over the caught URL.
									webPlayerView.loadUrl("about:blank");
									streamModel.url = url;
									streamModel.useWebPlayer = false;
									releasePlayer();
									initializePlayer();
								});
						}
					}
					// Returning the default response lets the page's own request go ahead
					// unchanged.
					return super.shouldInterceptRequest(view, url);
				}

				// Same handling for the request-based callback used on newer API levels; the URL
				// is taken from the request.
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
					String url = request.getUrl().toString();
					if (!url.contains("google-analytics.com") && AppUtils.containsAny(url, ".mp4;.m3u8;.flv", ";") ){
						streamModel.interceptCount++;
						if (streamModel.interceptCount == 3) {
							AppUtils.onStreamFound(url);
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
			});
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Moves playback to the given player. It takes the position, play flag and window from the
	 * previous player unless that player had ended, and otherwise from the start state; moving
	 * from ExoPlayer at 62000 ms while playing gives the Cast player 62000 ms and playing.
	 */
	private void setCurrentPlayer(Player currentPlayer) {
		if (this.currentPlayer == currentPlayer) {
			return;
		}

		// View management.
		if (currentPlayer == exoPlayer) {
			playerView.setVisibility(View.VISIBLE);
			castPlayerView.hide();
		} else /* currentPlayer == mCastPlayer */ {
			playerView.setVisibility(View.GONE);
			castPlayerView.show();
		}

		// Player state management.
		long playbackPositionMs = this.startPosition;
		int windowIndex = 0;
		boolean playWhenReady = this.startAutoPlay;

		Player previousPlayer = this.currentPlayer;
		if (previousPlayer != null) {
			// Save state from the previous player.
			int playbackState = previousPlayer.getPlaybackState();
			if (playbackState != Player.STATE_ENDED) {
				playbackPositionMs = previousPlayer.getCurrentPosition();
				playWhenReady = previousPlayer.getPlayWhenReady();
				windowIndex = previousPlayer.getCurrentWindowIndex();
			}
			// The previous player is stopped so both never play at once.
			previousPlayer.stop();
		}

		// Media queue management.
		this.currentPlayer = currentPlayer;
		if (currentPlayer == exoPlayer) {
			boolean hasWindow = windowIndex != C.INDEX_UNSET;
			// ExoPlayer is prepared again each time it becomes current, because stop() on it, or a
			// fresh build, leaves it idle.
			this.exoPlayer.prepare();
			
			if (hasWindow) {
				this.exoPlayer.seekTo(windowIndex, playbackPositionMs);
			}
		}
		// Playback transition.
		if (windowIndex != C.INDEX_UNSET) {
			setCurrentItem(windowIndex, playbackPositionMs, playWhenReady);
		}
	}

	/**
	 * For a Cast player with an empty queue, it builds the remote media item on a worker thread
	 * and loads it at the given position; any other case seeks the current player and applies the
	 * play flag.
	 */
	private void setCurrentItem(int windowIndex, long playbackPositionMs, boolean playWhenReady) {
		if (currentPlayer == mCastPlayer && mCastPlayer.getCurrentTimeline().isEmpty()) {
			new Thread(() -> {
					String url = streamModel.url;
					// Streams that the receiver cannot play directly go through the proxy URL
					// format with the stream URL and referer filled in; if URL encoding fails, the
					// raw strings are inserted instead.
					if (!AppUtils.getInstance().isCastable(streamModel.url, null)) {
						try {
							url = String.format(AppUtils.proxyUrlFormat, URLEncoder.encode(streamModel.url, "utf-8"), URLEncoder.encode(streamModel.referer, "utf-8"));
						} catch (Exception e) {
							url = String.format(AppUtils.proxyUrlFormat, streamModel.url, streamModel.referer);
						}
					}
					final String streamUrl = url;
					// The Cast calls and views must run on the UI thread; the queue item is put on
					// the media item as its tag for the converter given to CastPlayer.
					runOnUiThread(() -> {
							try {
								MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
								metaData.putString(MediaMetadata.KEY_TITLE, animeModel.title);
								metaData.putString(MediaMetadata.KEY_SUBTITLE, animeModel.episodes.get(iPosEpisode).title);
								metaData.addImage(new WebImage(Uri.parse(animeModel.coverUrl)));
								MediaInfo.Builder movieBuilder = new MediaInfo.Builder(streamUrl);
								movieBuilder.setContentUrl(streamUrl);
								movieBuilder.setContentType(streamModel.mimeType);
								movieBuilder.setMetadata(metaData);
								// HLS episodes are on-demand video too, so every stream goes to the receiver as buffered.
								movieBuilder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
								MediaInfo movie = movieBuilder.build();
								MediaQueueItem mediaQueueItem = new MediaQueueItem.Builder(movie).build();
								MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
																.setUri(streamUrl)
																.setTag(mediaQueueItem);
								if (!AppUtils.isTrimEmpty(streamModel.subtitleUrl)) {
									mediaItemBuilder.setSubtitles(Collections.singletonList(
														new MediaItem.Subtitle(Uri.parse(streamModel.subtitleUrl),
														streamModel.subtitleMime,
														AppUtils.animeSource.toLowerCase(),
														C.SELECTION_FLAG_DEFAULT)));
								}
								mCastPlayer.setMediaItem(mediaItemBuilder.build(), playbackPositionMs);
								progressBar.setVisibility(View.INVISIBLE);
								// Opens the Cast button's dialog once the item is loaded.
								btnCast.showDialog();
							} catch(Throwable e) {
								// Any failure while building or loading the item shows a dialog
								// whose button ends the session and returns playback to ExoPlayer.
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
								alertDialog.setTitle("Error");
								alertDialog.setMessage(e.getMessage());
								alertDialog.setNegativeButton("Close", (dialog, which) -> {
										mCastContext.getSessionManager().endCurrentSession(true);
										if (mCastPlayer != null) mCastPlayer.stop();
										if (exoPlayer != null) setCurrentPlayer(exoPlayer);
									});
								alertDialog.show();
							}
						});
				}).start();
		} else {
			currentPlayer.seekTo(windowIndex, playbackPositionMs);
			currentPlayer.setPlayWhenReady(playWhenReady);
		}
	}

	/**
	 * Keeps the newest load task so onDestroy can cancel it; each call replaces it with a new
	 * task.
	 */
	private LoadDataTask loadDataAsync;
	private LoadDataTask loadData() {
		return loadDataAsync = new LoadDataTask(this);
	}

	private void showToast(int id) {
		showToast(getString(id));
	}

	private void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	// ******************************** user choosed ********************************

	public void changeBuffer(View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		final CharSequence[] items = {
								String.valueOf(0),
								String.valueOf(5),
								String.valueOf(10),
								String.valueOf(15),
								String.valueOf(20),
								String.valueOf(30)
								};
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(AppUtils.getResString(R.string.buffer));
		alertDialog.setItems(items, (dialog, item) -> {
				int value = 15;
				switch (item) {
					case 0: value = 0; break;
					case 1: value = 5; break;
					case 2: value = 10; break;
					case 3: value = 15; break;
					case 4: value = 20; break;
					case 5: value = 30; break;
				}
				AppUtils.getInstance().setBufferSize(getApplicationContext(), value);
				btnBuffer.setText(String.valueOf(value));
				releasePlayer();
				initializePlayer();
			});
		alertDialog.show();
	}

	/**
	 * Offers the five quality options, saves the picked one and reruns LoadDataTask to choose a
	 * stream again; the player is released first so the result builds a new one.
	 */
	public void changeQuality(View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		final CharSequence[] items = {
								AppUtils.qualityOptions[0] + "p",
								AppUtils.qualityOptions[1] + "p",
								AppUtils.qualityOptions[2] + "p",
								AppUtils.qualityOptions[3] + "p",
								AppUtils.qualityOptions[4] + "p"
								};
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(AppUtils.getResString(R.string.quality));
		alertDialog.setItems(items, (dialog, item) -> {
				AppUtils.selectedQuality = AppUtils.qualityOptions[item];
				AppUtils.getInstance().setQuality(getApplicationContext(), AppUtils.selectedQuality);
				btnQuality.setText(AppUtils.selectedQuality + "p");
				releasePlayer();
				// A new task is needed because each AsyncTask runs only once.
				loadData().executeOnExecutor(AppUtils.taskExecutor, animeModel.episodes.get(iPosEpisode).url);
			});
		alertDialog.show();
	}

	/**
	 * When orientation is free, pins it to the sensor variant of the current orientation, and when
	 * pinned, frees it with SCREEN_ORIENTATION_SENSOR. It swaps the icon, applies the orientation
	 * and restarts the toolbar auto-hide timer.
	 */
	public void lockScreen(View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		final int orientation = AppUtils.getInstance().getOrientation(this);
		if (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				AppUtils.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				AppUtils.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			btnLock.setImageResource(R.drawable.ic_screen_lock);
		} else {
			btnLock.setImageResource(R.drawable.ic_screen_rot2);
			AppUtils.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		try {
			setRequestedOrientation(AppUtils.getInstance().getOrientation(this));
		} catch(Throwable e) {
			e.printStackTrace();
		}
		// Removing the pending hide first keeps only one timer running, so the toolbar stays up
		// for a full DELAY_TOOLBAR after the tap.
		mHandler.removeCallbacks(toolbarTask);
		mHandler.postDelayed(toolbarTask, DELAY_TOOLBAR);
	}
}
