/*
 * Shows one anime's detail screen: header fields, an episode list through DetailAdapter, and a
 * comment page in a WebView that the user toggles with the list. onCreate takes the shared
 * AppUtils.currentAnime, or restores it from preferences, and paints the cached fields. When
 * online it starts LoadDataTask, whose background pass marks episodes found on disk and measures
 * storage, after which showData repaints from a reloaded copy. While a download runs, the
 * loadDataInfo runnable reschedules itself every 30 seconds to refresh percent and storage text.
 * Download, favorite and follow state live in the DOWNLOAD, FAVORITES and FOLLOW preference lists
 * and in AnimeRepository, and most writes reload the anime first.
 */
package ani.appworld.vi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.MyWebView;
import ani.appworld.MyWebViewClient;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import ani.appworld.R;
import ani.appworld.vi.adapter.DetailAdapter;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.support.CoverImageLoader;
import app.support.AnimeRepository;
import app.support.AdManager;
import app.support.NotificationScheduler;
import app.support.TouchFeedbackListener;
import app.support.DownloadRequest;
import app.support.SwipeBackHelper;
import app.support.SwipeBackConfig;
import app.support.SwipeDirection;

import org.apache.commons.io.FileUtils;

public class Detail extends AppCompatActivity
{
	/**
	 * One dialog shared by both WebViewClients and the chrome client: every page start dismisses
	 * the previous dialog before showing a new one, and onProgressChanged dismisses it at 100.
	 */
	private ProgressDialog mProgress;
	private ToolTipRelativeLayout toolTipRelativeLayout;
	private RecyclerView lstDetail;
	private TextView txtAnime, txtGenres, txtAuthor, txtViews, txtYear, txtEpisodes, txtStorage, txtPercent, txtLastUpdate, txtDesc;
	private ImageView imgAnime, imgStatus;
	private ImageButton btnShowFullDesc, btnStorage, btnDownload, btnSearchByAuthor;
	/**
	 * Parent of webComment. Popup WebViews made by onCreateWindow are inserted at child index 0,
	 * and onCloseWindow removes index 0 again.
	 */
	private RelativeLayout webLayout;
	private MyWebView webComment;
	private TextView lblEpisode, lblComment, lblCommentCount;
	private LinearLayout layoutRelated, layoutEpisode, layoutComment;
	private String htmlComment;
	/**
	 * Built with the activity on the main thread, so loadDataInfo reposted through it runs on the
	 * main thread and may touch views.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Kept so onDestroy can cancel the running refresh.
	 */
	private LoadDataTask loadDataAsync;

	private DetailAdapter detailAdapter;
	/**
	 * Read once when the activity object is built. It can be null after the process was recreated,
	 * which onCreate handles through onRestoreData.
	 */
	private AnimeModel anime = AppUtils.currentAnime;
	/**
	 * Passed to DetailAdapter at creation. The lookups in showData and onResume declare locals of
	 * the same name and report through setSelectedPos instead.
	 */
	private int selected_position = -1;
	/**
	 * isScroll is true while the list is dragging or settling, or after an automatic jump to the
	 * last watched episode, so that jump happens once per resume. isNotifyData asks the next
	 * onScrolled to refresh the adapter once.
	 */
	private boolean isScroll = false, isNotifyData = false;
	/**
	 * True only until the end of the first onResume after onCreate.
	 */
	private boolean isInit = true;

	/**
	 * Self-rescheduling poll. While the anime downloads, it refreshes percent and storage on
	 * ioExecutor and posts itself again. Otherwise it resets the download button to state 0 and
	 * shows the cached size.
	 */
	private Runnable loadDataInfo = new Runnable()
	{
		public void run()
		{
			// Clearing any pending copy first keeps at most one 30 second chain alive; onResume
			// and onActivityResult call run() directly and would otherwise start a second chain.
			mHandler.removeCallbacks(loadDataInfo);

			if (anime.downloaded)
			{
				// The loop ends on the first run after the saved copy no longer reports
				// isDownloading.
				anime = AppUtils.getInstance().reloadAnime(anime);
				new AppUtils.PercentTask(txtPercent).executeOnExecutor(AppUtils.ioExecutor, anime);
				new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.ioExecutor, AppUtils.storePath + "/" + anime.title);
				
				// 30000 ms = 30 s between refreshes; onPause removes the pending post.
				mHandler.postDelayed(this, 30000);			
			}
			else
			{
				txtPercent.setText("");
				btnDownload.setImageResource(R.drawable.ic_action_cloud_download);
				// The tag drives btnDownload's click: 0 starts a download, 1 (downloading) and 2
				// (complete) both stop it.
				btnDownload.setTag(0);
				// A cached "0 bytes" counts as unknown, so the size is measured again from the
				// folder.
				if (!anime.storageSize.isEmpty() && !anime.storageSize.contentEquals("0 bytes"))
					txtStorage.setText(anime.storageSize);
				else
					new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.ioExecutor, AppUtils.storePath + "/" + anime.title);
			}
		}
	};

	/**
	 * Refresh job started from onCreate. The weak reference lets a destroyed activity be
	 * collected. The anime captured here is the one updated, even if Detail.anime is reassigned
	 * later.
	 */
	private static class LoadDataTask extends AsyncTask<String, Void, List<EpisodeModel>>
	{
		private WeakReference<Detail> activityRef;
		private AnimeModel anime;

		private LoadDataTask(Detail context)
		{
			activityRef = new WeakReference<Detail>(context);
			anime = context.anime;
		}

		@Override
		protected List<EpisodeModel> doInBackground(String... params)
		{
			try
			{
				//load phim theo lich
				NotificationScheduler.getInstance().load(anime.title, anime, anime.url);

				//load thong tin phim
				if (AppUtils.getInstance().getDefaultPrefs().getList("DOWNLOAD").contains(anime.title))
				{
					//gan trang thai da~ download xong
					for (EpisodeModel e :  anime.episodes)
					{
						// Each episode ends at 2 only if its file exists now. Examples: state 2
						// with the file gone ends at 1; state 0 with the file present ends at 2;
						// state 1 with no file stays 1.
						if (e.downloadState == 2)
						{
							//reset neu file bi mat di` de~ tai download lai
							e.downloadState = 1;
						}

						// Path relative to storePath, e.g. "Name/Episode 1.mp4".
						String file = anime.title + "/" + e.title + ".mp4";
						String path = AppUtils.findLocalFile(file, AppUtils.storePath);
						if (path != null)
						{
							e.downloadState = 2;
						}
					}

					//kiem tra dung luong
					anime.storageSize = AppUtils.getInstance().getFolderSize(AppUtils.storePath + "/" + anime.title);
				}
				else
				{
					anime.storageSize = "";
				}

				return anime.episodes != null ? anime.episodes : null;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the UI thread. Nothing happens after cancel(true) from onDestroy or once the
		 * activity has been collected.
		 */
		protected void onPostExecute(List<EpisodeModel> data)
		{
			if (this.isCancelled())
				return;

			if (activityRef.get() != null)
				activityRef.get().showData();
		}
	}

	/**
	 * Binds all views and installs the storage and download click handlers. It must run after
	 * setContentView and before any other method reads these fields.
	 */
	private void initPage()
	{
		imgAnime = (ImageView) findViewById(R.id.img_detail);
		imgStatus = (ImageView) findViewById(R.id.img_status);
		txtLastUpdate = (TextView) findViewById(R.id.txt_last_update);
		txtAnime = (TextView) findViewById(R.id.txt_detail_anime);
		txtGenres = (TextView) findViewById(R.id.txt_detail_genres);
		txtEpisodes = (TextView) findViewById(R.id.txt_detail_episodes);
		txtAuthor = (TextView) findViewById(R.id.txt_detail_author);
		txtYear = (TextView) findViewById(R.id.txt_detail_year);
		txtViews = (TextView) findViewById(R.id.txt_last_views);
		txtDesc = (TextView) findViewById(R.id.txt_detail_desc);
		txtStorage = (TextView) findViewById(R.id.txt_detail_storage);
		txtPercent = (TextView) findViewById(R.id.txt_detail_percent);
		lstDetail = (RecyclerView) findViewById(R.id.lst_detail);
		layoutRelated = (LinearLayout) findViewById(R.id.layout_related);
		btnStorage = (ImageButton) findViewById(R.id.btn_detail_storage);
		btnDownload = (ImageButton) findViewById(R.id.btn_detail_download);
		btnShowFullDesc = (ImageButton) findViewById(R.id.btn_show_desc_full);
		btnSearchByAuthor = (ImageButton) findViewById(R.id.btn_search_by_author);
		layoutEpisode = (LinearLayout) findViewById(R.id.layout_episode);
		layoutComment = (LinearLayout) findViewById(R.id.layout_comment);
		lblEpisode = (TextView)findViewById(R.id.lbl_episode_total);
		lblComment = (TextView) findViewById(R.id.lbl_comment_total);
		lblCommentCount = (TextView) findViewById(R.id.lbl_comment_count);
		webLayout = (RelativeLayout)findViewById(R.id.webview_frame);
		webComment = (MyWebView)findViewById(R.id.webview_comment);
		// Colour 0 is fully transparent, so the layout behind the comment page shows through.
		webComment.setBackgroundColor(Color.TRANSPARENT);

		layoutRelated.setVisibility(View.GONE);

		btnStorage.setOnTouchListener(new TouchFeedbackListener());
		btnDownload.setOnTouchListener(new TouchFeedbackListener());

		//delete all episode
		btnStorage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// A 500 ms wave animation as touch feedback; the same pattern is used on the other
				// buttons.
				YoYo.with(Techniques.Wave).duration(500).playOn(v);

				// A three-button dialog. Positive wipes every file of this anime and drops it from
				// downloads. Neutral deletes only the folders of selected episodes. Negative only
				// dismisses.
				final AlertDialog dialog = new AlertDialog.Builder(Detail.this).create();
				dialog.setMessage(AppUtils.getString(R.string.delete_file));

				//yes
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppUtils.getString(R.string.yes),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								//xoa khoi danh sach download
								AppUtils.getInstance().removeDownload(anime.title);
								//huy~ download
								AppUtils.getInstance().clearDownloadRecord(anime.title);
								AppUtils.getInstance().refreshDownloadState();
								
								//reset trang thai phim
								AnimeModel e1 = AnimeRepository.find(anime.title);
								if (e1 != null)
								{
									e1.downloaded = false;
									
									for (EpisodeModel e : e1.episodes)
									{
										e.downloadState = 0;
										e.downloadedBytes = 0;
										e.chunks.clear();
									}

									e1.storageSize = "";
									e1.downloadTime = 0;
									AnimeRepository.save(e1);
								}

								//xoa file
								String fileName = AppUtils.storePath + "/" + anime.title;
								// Deletes every run of characters outside the class (word
								// characters, the two escaped ranges, digits, underscore, slash,
								// dot, hyphen) from the whole path, storePath included. Example:
								// ".../My Show!" becomes ".../MyShow".
								fileName = fileName.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
								File fileTemp = new File(fileName);
								try
								{
									// Empties the folder but keeps it. A missing folder or a
									// non-directory throws, and the error is logged.
									FileUtils.cleanDirectory(fileTemp);
								}
								catch (Throwable ex)
								{
									Log.e("cleanDirectory", ex.getMessage());
									ex.printStackTrace();
								}

								//xoa khoi danh sach download
								ArrayList list = AppUtils.getInstance().getPrefs(Detail.this).getList("DOWNLOAD");
								list.remove(anime.title);
								AppUtils.getInstance().getPrefs(Detail.this).putList("DOWNLOAD", list);
								

								//notify data changed
								AppUtils.getInstance().setDataChanged(getApplicationContext(), true);
								
								//reset storage size
								new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.ioExecutor, fileName);

								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										//load lai du lieu
										anime = AppUtils.getInstance().reloadAnime(anime);

										detailAdapter.notifyDataSetChanged();
									}
								});
							}
						});

				//delete all episode
				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, AppUtils.getString(R.string.delete_all),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								//xoa file
								String fileSize = "";
								// Uses isSelected on this.anime. Each selected episode maps to
								// "<store>/<anime>/<episode>.mp4" and the folder
								// "<store>/<anime>/<episode>", through the same filter;
								// commons-io deleteDirectory returns quietly when the folder does
								// not exist.
								for (EpisodeModel e: anime.episodes)
								{
									if (e.selected)
									{
										String fileName = AppUtils.storePath + "/" + anime.title + "/" + e.title;
										fileName = fileName.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
										File fileTemp = new File(fileName);

										try
										{
											FileUtils.deleteQuietly(new File(fileName + ".mp4"));
											FileUtils.deleteDirectory(fileTemp);
										}
										catch (Throwable ex)
										{
											ex.printStackTrace();
										}
									}
								}
								
								//reset storage size
								try
								{
									String fileName = AppUtils.storePath + "/" + anime.title;
									fileName = fileName.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
								
									File fileTemp = new File(fileName);
									// A missing folder counts as 0. byteCountToDisplaySize rounds
									// down to whole units, e.g. 0 gives "0 bytes" and 1536000
									// gives "1 MB".
									long size = fileTemp.exists() ? FileUtils.sizeOfDirectory(fileTemp) : 0;
									fileSize = FileUtils.byteCountToDisplaySize(size);
								}
								catch(Throwable ex)
								{
									ex.printStackTrace();
								}
								
								//reset trang thai phim
								anime = AppUtils.getInstance().reloadAnime(anime);
								for (EpisodeModel e : anime.episodes)
								{
									// The braced block after continue is only a scope; it runs for
									// each selected episode.
									if (e.selected == false)
										continue;
									{										
										e.downloadState = 0;
										e.downloadedBytes = 0;
										e.chunks.clear();
									}
								}
								// The size just measured replaces the cached value, and
								// downloadSize goes back to 0 before the save.
								anime.storageSize = fileSize;
								anime.downloadTime = 0;
								AnimeRepository.save(anime);

								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										//reset storage size
										txtStorage.setText(anime.storageSize);
										
										detailAdapter.notifyDataSetChanged();
									}
								});
							}
						});

				//cancel
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getString(R.string.no),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});

				dialog.show();
			}
		});

		//download episode
		btnDownload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				YoYo.with(Techniques.Wave).duration(500).playOn(v);

				// onCreate and onActivityResult set the tag before any click can happen; the cast
				// unboxes an Integer.
				int state = (int) btnDownload.getTag();

				// State 0 hands the reloaded anime to AddDownload through the static
				// AppUtils.currentAnime, and the answer arrives in onActivityResult with request
				// code 0. States 1 and 2 both stop: reset the button, remove and cancel the
				// download, clear isDownloading.
				if (state == 0)
				{
					AdManager.beforeDownload(Detail.this);
					AppUtils.currentAnime = AppUtils.getInstance().reloadAnime(anime);
					startActivityForResult(new Intent(Detail.this, AddDownload.class), 0);
				}
				else
				{
					btnDownload.setImageResource(R.drawable.ic_action_cloud_download);
					btnDownload.setTag(0);

					//xoa khoi danh sach download
					AppUtils.getInstance().removeDownload(anime.title);
					//huy~ download
					AppUtils.getInstance().clearDownloadRecord(anime.title);
					AppUtils.getInstance().refreshDownloadState();
					
					AnimeModel e1 = AnimeRepository.find(anime.title);
					if (e1 != null)
					{
						e1.downloaded = false;
						AnimeRepository.save(e1);
					}
				}
			}
		});
	}

	/**
	 * Called from LoadDataTask.onPostExecute on the UI thread. Repaints the header from a reloaded
	 * anime, marks it not new and saves it, stores lastUpdate, and scrolls to the last watched
	 * episode.
	 */
	private void showData()
	{
		anime = AppUtils.getInstance().reloadAnime(anime);

		//check phim gioi han do tuoi
		if (AppUtils.isEmpty(anime.genres))
		{}
		else if (!AppUtils.getInstance().isAdultAllowed(this))
		{
			boolean found = false;
			for (String genres : NotificationScheduler.adultGenres)
			{
				if (AppUtils.contains(anime.genres, genres))
				{
					found = true;
					break;
				}
			}

			if (found)
			{
				Toast.makeText(AppUtils.getInstance().getContext(), AppUtils.getString(R.string.app_only_adult), Toast.LENGTH_LONG).show();
				// The clear happens before the save below, so the emptied list is what gets
				// stored.
				anime.episodes.clear();
			}
		}

		detailAdapter.notifyDataSetChanged();

		// Opening the details counts as seeing the anime; the flag is persisted right away.
		anime.fetched = false;
		AnimeRepository.save(anime);

		//tinh trang phim
		if (AppUtils.getString(R.string.completed).equalsIgnoreCase(anime.status))
			imgStatus.setImageResource(R.drawable.ic_action_flag_completed);
		else
			imgStatus.setImageResource(R.drawable.ic_action_flag_not_completed);

		//last update date
		if (AppUtils.isEmpty(anime.updatedOn))
			txtLastUpdate.setVisibility(View.INVISIBLE);
		else
		{
			txtLastUpdate.setVisibility(View.VISIBLE);
			txtLastUpdate.setText(anime.updatedOn);
		}

		// The episode count followed by the lower-cased "episode" string, e.g. 12 episodes gives
		// "12 " plus that word.
		txtEpisodes.setText(anime.episodes.size() + " " + AppUtils.getString(R.string.episode).toLowerCase());
		txtViews.setText(anime.views);
		if (!AppUtils.isEmpty(anime.views))
		{
			try
			{
				// Keeps digits only, e.g. "1.234.567 luot" gives "1234567", shown as "1,234,567
				// views". Text with no digits, or a number too big for a long, throws
				// NumberFormatException; it is caught, and the raw text set above stays.
				String viewCount = anime.views.replaceAll("[^\\d]", "");
				DecimalFormat formatter = new DecimalFormat("#,###,###");

				txtViews.setText(formatter.format(Long.valueOf(viewCount)) + " views");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else if (!AppUtils.isEmpty(anime.info))
		{
			// Used only when views is empty.
			txtViews.setText(AppUtils.formatInfo(anime.info));
		}

		txtGenres.setText(anime.genres);
		txtAuthor.setText(anime.author);
		if (AppUtils.isEmpty(anime.author))
		{
			//load tac gia
			txtAuthor.setText(anime.alternateAuthor);
		}
		
		if (!AppUtils.isEmpty(anime.releaseDate))
			txtYear.setText("[" + anime.releaseDate + "]");
		else
			txtYear.setVisibility(View.GONE);

		if (!AppUtils.isEmpty(anime.coverUrl))
		{
			CoverImageLoader task = new CoverImageLoader(imgAnime);
			task.executeOnExecutor(AppUtils.imageExecutor, anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");			
		}
		
		txtDesc.setText(anime.description);
		txtDesc.setMovementMethod(new ScrollingMovementMethod());
		// Descriptions shorter than 100 characters fit in place, so the expand button is hidden.
		if (anime.description.length() < 100)
			btnShowFullDesc.setVisibility(View.INVISIBLE);
		else
			btnShowFullDesc.setVisibility(View.VISIBLE);

		//tim kiem theo tac gia
		if (anime.author.isEmpty())
			btnSearchByAuthor.setVisibility(View.GONE);
		else
			btnSearchByAuthor.setVisibility(View.VISIBLE);

		//enable marque
		txtGenres.setSingleLine();
		txtGenres.setSelected(true);

		//enable marque
		txtAuthor.setSingleLine();
		txtAuthor.setSelected(true);

		//scroll den tap phim vua xam
		{
			// In "AnimeVietInfo", the key equal to the anime name holds the last watched episode
			// name, and "DATE-<name>" holds the latest update text.
			SharedPreferences preferences = getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);

			//tap phim moi nhat
			preferences.edit().putString("DATE-" + anime.title, anime.updatedOn).apply();

			String episode_name = preferences.getString(anime.title, "");
			if (!episode_name.isEmpty())
			{
				//tim vi tri cua phim
				int selected_position = 0;
				// Case-insensitive linear search. Example with 5 episodes: a match at index 2
				// gives 2, and no match leaves 5, which skips the scroll but is still passed to
				// setSelectedPos.
				for (EpisodeModel e : anime.episodes)
				{
					if (e.title.equalsIgnoreCase(episode_name))
					{
						break;
					}

					selected_position++;
				}

				// Skipped while the list is already scrolling or once this resume's automatic
				// scroll has run.
				if (selected_position < anime.episodes.size() && !isScroll)
				{
					lstDetail.smoothScrollToPosition(selected_position);
					isScroll = true;
				}

				detailAdapter.setSelectedPos(selected_position);
			}
		}

		// Ends the adapter's loading state; isNotifyData makes the next onScrolled redraw the list
		// once.
		detailAdapter.isLoading = false;
		isNotifyData = true;
	}

	public void gotoBottom(View view)
	{
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		try
		{
			// With no episodes the target is -1; any exception is caught and logged.
			if (lstDetail != null)
				lstDetail.smoothScrollToPosition(anime.episodes.size() - 1);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void gotoTop(View view)
	{
		YoYo.with(Techniques.Wave).duration(500).playOn(view);

		if (lstDetail != null)
			lstDetail.smoothScrollToPosition(0);
	}

	/**
	 * Runs on every showComment call: it configures webComment and its clients again and reloads
	 * the comment page. The URL is built from commentUrlFormat, the encoded anime page URL and a
	 * language tag.
	 */
	public void initDataComment()
	{
		WebSettings settings = webComment.getSettings();
		CookieManager manager = CookieManager.getInstance();
		// Turns on cookies for all WebViews in the app; from API 21, third-party cookies are also
		// allowed for this view.
		manager.setAcceptCookie(true);

		int version = android.os.Build.VERSION.SDK_INT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			manager.setAcceptThirdPartyCookies(webComment, true);

		settings.setJavaScriptEnabled(true);
		// With multiple windows on, pages that open windows go through onCreateWindow below.
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);

		settings.setBuiltInZoomControls(true);
		settings.setDomStorageEnabled(true);

		webComment.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		//fix =>> Mixed Content is blocked
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		settings.setSupportZoom(true);
		if (version >= Build.VERSION_CODES.O)
		{
			// From API 26, the renderer is bound at its normal priority, which may drop while the
			// view is not visible.
			webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
		}
		
		webComment.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webComment.setWebViewClient(new MyWebViewClient(){
				// Each navigation replaces the progress dialog; the dialog is indeterminate=false
				// and can be cancelled by the user. Any failure to show it is caught and logged.
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					//hien thi dang tai
					try
					{
						if (mProgress != null)
							mProgress.dismiss();
						mProgress = ProgressDialog.show(AppUtils.getInstance().getContext(), null, AppUtils.getString(R.string.please_wait), false, true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		webComment.setWebChromeClient(new WebChromeClient()
		{
			// Need to let the window go when finished with it
			@Override
			public void onCloseWindow(WebView window)
			{
				webLayout.removeViewAt(0);
				InputMethodManager imm = (InputMethodManager)AppUtils.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(window.getWindowToken(), 0);

				webComment.setVisibility(View.VISIBLE);
				webComment.requestFocus();
			}

			// Need to handle window creation
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				// Make a new webview
				WebView newWebView = new MyWebView(AppUtils.getInstance().getContext());

				// Enable settings (JavaScript)
				newWebView.getSettings().setJavaScriptEnabled(true);
				newWebView.getSettings().setSupportZoom(true);
				newWebView.getSettings().setBuiltInZoomControls(true);
				newWebView.getSettings().setDomStorageEnabled(true);
				newWebView.getSettings().setLoadWithOverviewMode(true);
				newWebView.getSettings().setUseWideViewPort(true);

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
					newWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);

				//fix =>> Mixed Content is blocked
				newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

				newWebView.setWebViewClient(new MyWebViewClient()
				{
					public void onPageStarted(WebView view, String url, Bitmap favicon)
					{
						//hien thi dang tai
						try
						{
							if (mProgress != null)
								mProgress.dismiss();
							mProgress = ProgressDialog.show(AppUtils.getInstance().getContext(), null, AppUtils.getString(R.string.please_wait), false, true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});

				// Set the chrome client to handle onCloseWindow
				newWebView.setWebChromeClient(this);

				// Set the layout params to fill the screen
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				newWebView.setLayoutParams(params);

				webLayout.addView(newWebView, 0);
				newWebView.requestFocus();

				webComment.setVisibility(View.GONE);

				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// Only a finished load closes the dialog; partial progress leaves it open.
				if (progress == 100)
				{
					if (mProgress != null)
						mProgress.dismiss();
				}
			}
		});

		// Country code for the language tag. Examples: "vi" gives "vi_VN", "zh" gives "zh_CN", and
		// "en" gives "en_EN".
		String country = AppUtils.animeSource.toUpperCase();
		
		if (country.equalsIgnoreCase("AR"))
			country = new Locale("en").getCountry().toUpperCase();
			
		if (country.equalsIgnoreCase("VI"))
			country = "VN";
		else if (country.equalsIgnoreCase("ZH"))
			country = "CN";

		String language = AppUtils.animeSource.toLowerCase() + "_" + country;
		// Spaces become hyphens, then the whole URL is UTF-8 percent-encoded so it fits as a query
		// value, e.g. "One Piece" ends in "AnimeViet%2FOne-Piece".
		String anime_url = AppUtils.webRoot +"AnimeViet/" + anime.title.replaceAll(" ", "-");
		try
		{
			anime_url = URLEncoder.encode(anime_url, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// The encoded page URL fills the first two placeholders of commentUrlFormat, and the
		// language tag fills the third.
		String url = String.format(AppUtils.commentUrlFormat, anime_url, anime_url, language);

		webComment.loadUrl(url);
	}

	/**
	 * Handles any result, since the request code is not checked. RESULT_OK from AddDownload marks
	 * the anime downloading and registers a DownloadRequest. Any downloading anime then gets
	 * button tag 2 if complete, else 1, and the polling loop starts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			//set them vao danh sach download
			anime.downloaded = true;
			AppUtils.getInstance().addDownload(anime.title, new DownloadRequest(anime.title));
			
			AdManager.afterDownload(this);
		}

		// Also reached when AddDownload was cancelled but an earlier download is still running.
		if (anime.downloaded  == true)
		{
			if (AppUtils.getInstance().isDownloadComplete(anime.title))
			{
				btnDownload.setTag(2);
				btnDownload.setImageResource(R.drawable.ic_action_db);
			}
			else
			{
				btnDownload.setImageResource(R.drawable.ic_action_stop);
				btnDownload.setTag(1);
			}

			//load percent
			loadDataInfo.run();
		}
	}

	/**
	 * Android calls this instead of recreating the activity only for changes the manifest
	 * declares; it just tells AdManager the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		//check orientation
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Landscape mode
			AdManager.onLandscape(Detail.this);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// In portrait
			AdManager.onPortrait(Detail.this);
		}
	}

	/**
	 * Order matters: language and source first, then layout, swipe-back and initPage, then the
	 * anime and the adapter. onResume uses detailAdapter unconditionally, so it must exist by the
	 * end of onCreate.
	 */
	@Override 
	protected void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		//set language
		AppUtils.applySettings(this, AppUtils.getInstance().getSettings(this));

		//set root
		if (AppUtils.animeSource == null)
		{
			SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String rootKey = prefs.getString("ANIME-SOURCE", "").toLowerCase();

			AppUtils.setSource(getApplicationContext(), rootKey);

			AppUtils.animeSource = rootKey;
		}

		// Static preference names set on every create; AppUtils preference calls after this point
		// use them.
		AppUtils.userPrefsName = "AnimeVietInfo";
		AppUtils.prefsName = "AnimeViet_preferences";

		// set the corresponding layout
		setContentView(R.layout.activity_detail_vi);

		// Slide the activity finish 
		SwipeBackHelper.attach(this, new SwipeBackConfig.SwipeBackConfigBuilder()
			.position(SwipeDirection.LEFT)
			.sensitivity(1f)
			.scrimColor(Color.BLACK)
			.scrimStartAlpha(0.8f)
			.scrimEndAlpha(0f)
			.velocityThreshold(2400f)
			.distanceThreshold(0.25f)
			.edge(true)
			.edgeSize(0.1f)
			.build()
		);

		// Assign each component       
		initPage();
		lblEpisode.setText(AppUtils.getString(R.string.episode));
		lblComment.setText(AppUtils.getString(R.string.comment));

		// onRestoreData fills anime only when savedState is non-null.
		if (anime == null)
		{
			onRestoreData(savedState);
		}

		//reset
		anime = AppUtils.getInstance().reloadAnime(anime);

		//show info of anime to the layout
		txtAnime.setText(anime.title.replaceAll("&amp;", "&"));
		txtGenres.setText(anime.genres);
		txtAuthor.setText(anime.author);
		if (AppUtils.isEmpty(anime.author))
		{
			//load tac gia
			txtAuthor.setText(anime.alternateAuthor);
		}
		if (!AppUtils.isEmpty(anime.releaseDate))
			txtYear.setText("[" + anime.releaseDate + "]");

		txtEpisodes.setText(anime.episodes.size() + " " + AppUtils.getString(R.string.episode).toLowerCase());
		txtViews.setText(anime.views);
		if (!AppUtils.isEmpty(anime.views))
		{
			try
			{
				String viewCount = anime.views.replaceAll("[^\\d]", "");
				DecimalFormat formatter = new DecimalFormat("#,###,###");

				txtViews.setText(formatter.format(Long.valueOf(viewCount)) + " views");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else if (!AppUtils.isEmpty(anime.info))
		{
			txtViews.setText(AppUtils.formatInfo(anime.info));
		}

		txtDesc.setText(anime.description);
		// Placeholder shown until a StorageSizeTask or loadDataInfo writes the real size.
		txtStorage.setText("...KB");

		//last update date
		if (AppUtils.isEmpty(anime.updatedOn))
			txtLastUpdate.setVisibility(View.INVISIBLE);
		else
		{
			txtLastUpdate.setVisibility(View.VISIBLE);
			txtLastUpdate.setText(anime.updatedOn);
		}

		//show the full desc button only for a long desc
		if (anime.description.length() < 100)
			btnShowFullDesc.setVisibility(View.INVISIBLE);
		else
			btnShowFullDesc.setVisibility(View.VISIBLE);

		//tim kiem theo tac gia
		if (AppUtils.isEmpty(anime.author))
			btnSearchByAuthor.setVisibility(View.GONE);
		else
			btnSearchByAuthor.setVisibility(View.VISIBLE);

		// load image cover
		if (!AppUtils.isEmpty(anime.coverUrl))
		{
			CoverImageLoader task = new CoverImageLoader(imgAnime);

			task.executeOnExecutor(AppUtils.imageExecutor, anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
		}

		//tinh trang phim
		if (AppUtils.getString(R.string.completed).equalsIgnoreCase(anime.status))
			imgStatus.setImageResource(R.drawable.ic_action_flag_completed);
		else
			imgStatus.setImageResource(R.drawable.ic_action_flag_not_completed);

		// Display anime's episodes
		detailAdapter = new DetailAdapter(this, anime, selected_position);
		lstDetail.setAdapter(detailAdapter);
		lstDetail.setLayoutManager(new LinearLayoutManager(this));
		lstDetail.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
		lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));
		lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener(){
			@Override
			public void onScrolled (@NonNull RecyclerView recyclerView, int dx, int dy)
			{
				// One-shot redraw: after showData, onResume or refreshData set isNotifyData, the
				// first scroll callback while no scroll is flagged refreshes the list and clears
				// the flag.
				if (isNotifyData && !isScroll)
				{
					detailAdapter.notifyDataSetChanged();
					isNotifyData = false;
				}
			}

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
			{
				// Dragging and settling both count as scrolling; only idle clears the flag.
				isScroll = newState != RecyclerView.SCROLL_STATE_IDLE;
			}
		});

		// Set actionBar title and enable "back button"
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(anime.title);

		// Load additional information of an anime if an internet connection is available
		boolean isOnline = AppUtils.isOnline(this);
		// Offline, LoadDataTask never runs, so showData is skipped and the values painted here
		// stay on screen.
		if (isOnline)
			loadData().executeOnExecutor(AppUtils.dataExecutor, anime.url);

		txtDesc.setMovementMethod(new ScrollingMovementMethod());

		//download status
		if (anime.downloaded == true)
		{
			if (AppUtils.getInstance().isDownloadComplete(anime.title))
			{
				btnDownload.setTag(2);
				btnDownload.setImageResource(R.drawable.ic_action_db);
			}
			else
			{
				btnDownload.setImageResource(R.drawable.ic_action_stop);
				btnDownload.setTag(1);
			}
		}
		else
		{
			btnDownload.setImageResource(R.drawable.ic_action_cloud_download);
			btnDownload.setTag(0);
		}

		//so luong comment
		final String anime_url = AppUtils.webRoot +"AnimeViet/" + anime.title.replaceAll(" ", "-");
		new AppUtils.CommentCountTask(anime_url, data -> {
					lblCommentCount.setVisibility(View.VISIBLE);
					lblCommentCount.setText(data);
			}).executeOnExecutor(AppUtils.imageExecutor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate the menu
		getMenuInflater().inflate(R.menu.menu_detail, menu);

		//danh dau yeu thich
		if (AppUtils.getInstance().getPrefs(this).getList("FAVORITES").contains(anime.title))
		{
			MenuItem item = menu.findItem(R.id.action_favorites);
			item.setIcon(R.drawable.ic_menu_favorites_on);
			item.setChecked(true);
		}

		//danh dau theo doi
		if (AppUtils.getInstance().getPrefs(this).getList("FOLLOW").contains(anime.title))
		{
			MenuItem item = menu.findItem(R.id.action_follow);
			item.setIcon(R.drawable.ic_menu_follow_on);
			item.setChecked(true);
		}

		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		AdManager.release(this);

		// cancel(true) may interrupt the background work, and AsyncTask then skips onPostExecute,
		// so showData never runs on a destroyed activity.
		if (loadDataAsync != null)
			loadDataAsync.cancel(true);

		//stop loading web 
		AppUtils.getInstance().destroyWebView(webComment);

		if (mProgress != null)
			mProgress.dismiss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// the back button
			case android.R.id.home:
				// onBackPressed can throw IllegalStateException once state is saved; finish()
				// closes the screen in that case.
				try{super.onBackPressed();}
				catch (IllegalStateException e){finish();}
				return true;
				// yeu thich
			case R.id.action_favorites:
				// The checked state is the toggle. Adding first removes the name, then inserts it
				// at index 0, so there is no duplicate and the newest entry comes first, e.g. [A,
				// B] plus B gives [B, A]. Removal marks data changed, and adding saves the anime
				// to the repository.
				if (item.isChecked())
				{
					item.setIcon(R.drawable.ic_menu_favorites_off);
					item.setChecked(false);

					ArrayList list = AppUtils.getInstance().getPrefs(this).getList("FAVORITES");
					list.remove(anime.title);
					AppUtils.getInstance().getPrefs(this).putList("FAVORITES", list);

					AppUtils.getInstance().setDataChanged(this, true);
				}
				else
				{
					item.setIcon(R.drawable.ic_menu_favorites_on);
					item.setChecked(true);

					ArrayList list = AppUtils.getInstance().getPrefs(this).getList("FAVORITES");
					list.remove(anime.title);
					list.add(0, anime.title);
					AppUtils.getInstance().getPrefs(this).putList("FAVORITES", list);

					//add DB
					AnimeRepository.save((anime));
				}

				return true;

				// theo doi
			case R.id.action_follow:
				// Same toggle rules as favorites, applied to the FOLLOW list.
				if (item.isChecked())
				{
					item.setIcon(R.drawable.ic_menu_follow_off);
					item.setChecked(false);

					ArrayList list = AppUtils.getInstance().getPrefs(this).getList("FOLLOW");
					list.remove(anime.title);
					AppUtils.getInstance().getPrefs(this).putList("FOLLOW", list);

					AppUtils.getInstance().setDataChanged(this, true);
				}
				else
				{
					item.setIcon(R.drawable.ic_menu_follow_on);
					item.setChecked(true);

					ArrayList list = AppUtils.getInstance().getPrefs(this).getList("FOLLOW");
					list.remove(anime.title);
					list.add(0, anime.title);
					AppUtils.getInstance().getPrefs(this).putList("FOLLOW", list);

					//add DB
					AnimeRepository.save((anime));
				}

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{		
		super.onPause();

		// Stops the polling chain; onResume starts it again through loadDataInfo.run().
		mHandler.removeCallbacks(loadDataInfo);
	}
	
	/**
	 * Reads back what onSaveInstanceState wrote: the anime JSON from the "CurrentAnime"
	 * preferences, plus the static paths and the ad flag from the bundle. The flag can only switch
	 * ads off here, never back on.
	 */
	public void onRestoreData(Bundle savedState)
	{
		//get anime from SharedPreferences
		if (savedState != null)
		{
			if (anime == null)
			{
				SharedPreferences preferences = this.getSharedPreferences("CurrentAnime", Context.MODE_PRIVATE);
				anime = AnimeRepository.fromJson(preferences.getString("AnimeInfo", ""));
			}
			// Bundle.getString returns null for a missing key, so both paths become null when the
			// keys are absent.
			AppUtils.coverPath = savedState.getString("COVER_PATH");
			AppUtils.storePath = savedState.getString("STORE_PATH");

			if (savedState.getBoolean("DisableAds", false) == true)
				AdManager.adsRemoved = true;
		}	
	}

	/**
	 * Each resume re-applies the ad orientation, redraws the list, restarts the download poll,
	 * re-applies the preferred screen orientation, and scrolls to the last watched episode.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		//check orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			AdManager.onPortrait(Detail.this);
		else
			AdManager.onLandscape(Detail.this);

		// Cleared so the automatic scroll below can run again on every resume.
		isScroll = false;
		detailAdapter.notifyDataSetChanged();

		//recheck download status
		loadDataInfo.run();		

		//reload dung luong file khi dang download
		if (isInit == false)
		{
			anime = AppUtils.getInstance().reloadAnime(anime);
			if (!anime.storageSize.isEmpty() && !anime.storageSize.contentEquals("0 bytes"))
				txtStorage.setText(anime.storageSize);
			else
				new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.ioExecutor, AppUtils.storePath + "/" + anime.title);
		}
		isInit = false;

		//change orientation		
		try
		{
			setRequestedOrientation(AppUtils.getInstance().getScreenOrientation(this));
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		// With no episodes there is nothing to scroll to or highlight.
		if (anime.episodes.size() == 0)
			return;

		SharedPreferences preferences = getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);		
		String episode_name = preferences.getString(anime.title, "");

		if (!episode_name.isEmpty())
		{
			//tim vi tri cua phim
			int selected_position = 0;
			for (EpisodeModel e : anime.episodes)
			{
				if (e.title.equalsIgnoreCase(episode_name))
				{
					break;
				}

				selected_position++;
			}

			// Same lookup as in showData: a name not found leaves the position at size and skips
			// the scroll.
			if (selected_position < anime.episodes.size() && !isScroll)
			{
				lstDetail.smoothScrollToPosition(selected_position);
				isScroll = true;
			}

			detailAdapter.setSelectedPos(selected_position);
			// The next scroll callback redraws the list so the highlighted row shows.
			isNotifyData = true;
		}
	}

	/**
	 * The anime goes to the "CurrentAnime" preferences as JSON through an asynchronous apply().
	 * The paths and the ad flag go into the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		String json_string = AnimeRepository.toJson(anime);

		//save anime to SharedPreferences
		SharedPreferences preferences = this.getSharedPreferences("CurrentAnime", Context.MODE_PRIVATE);
		preferences.edit().putString("AnimeInfo", json_string).apply();

		outState.putString("COVER_PATH", AppUtils.coverPath);
		outState.putString("STORE_PATH", AppUtils.storePath);
		outState.putBoolean("DisableAds", AdManager.adsRemoved);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Reloads the anime, measures storage again and redraws the list. It also arms isNotifyData so
	 * the next scroll redraws once more.
	 */
	public void refreshData()
	{
		isScroll = false;
		isNotifyData = true;

		anime = AppUtils.getInstance().reloadAnime(anime);
		new AppUtils.StorageSizeTask(txtStorage).executeOnExecutor(AppUtils.ioExecutor, AppUtils.storePath + "/" + anime.title);

		detailAdapter.notifyDataSetChanged();
	}

	public void searchByAuthor(View view)
	{
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		// SearchByAuthor receives the author through the static AppUtils.searchAuthor, not through
		// an intent extra.
		AppUtils.searchAuthor = anime.author;
		startActivity(new Intent(Detail.this, SearchByAuthor.class));
	}

	public void searchRelated(View view)
	{
		YoYo.with(Techniques.Tada).duration(500).playOn(view);

		Intent searchRelated = new Intent(Detail.this, SearchRelated.class);
		// The related search gets the anime page URL under the "RelatedURL" extra.
		searchRelated.putExtra("RelatedURL", anime.url);
		startActivity(searchRelated);
	}

	/**
	 * Highlights the comment tab with the theme's primary colour, swaps the list for the WebView,
	 * and reloads the comment page on every call. view may be null for calls from code, which skip
	 * the animation.
	 */
	public void showComment(View view)
	{
		int primary = 0;
		int backgroundColor = 0;

		Resources.Theme theme = getTheme();

		final TypedValue value = new TypedValue();
		final TypedValue background = new TypedValue();

		// resolveRefs=true follows attribute references, so data holds the final colour value for
		// colour attributes.
		theme.resolveAttribute(R.attr.colorPrimary, value, true);
		theme.resolveAttribute(R.attr.backgroundColor, background, true);
		primary = value.data;
		backgroundColor = background.data;

		if (view != null)
			YoYo.with(Techniques.Shake).duration(500).playOn(view);

		layoutEpisode.setBackgroundColor(backgroundColor);
		layoutComment.setBackgroundColor(primary);

		webComment.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the list's layout space, so switching back does not shift the screen.
		lstDetail.setVisibility(View.INVISIBLE);

		//load web page
		initDataComment();
	}

	/**
	 * Clears earlier tooltips from the layout first, so only one tooltip is shown at a time.
	 */
	public void showDescription(View view)
	{
		YoYo.with(Techniques.Wave).duration(500).playOn(view);

		//remove all views
		if (toolTipRelativeLayout != null)
			toolTipRelativeLayout.removeAllViews();

		//get the view
		toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltiprelativelayout);

		ToolTip toolTip = new ToolTip()
			.withText(anime.description)
			.withColor(Color.DKGRAY)
			.withShadow()
			.withAnimationType(ToolTip.AnimationType.FROM_TOP);

		toolTipRelativeLayout.showToolTipForView(toolTip, view);
	}

	/**
	 * Mirror of showComment: highlights the episode tab, shows the list, and hides the keyboard
	 * that the comment form may have opened.
	 */
	public void showEpisode(View view)
	{
		int primary = 0;
		int backgroundColor = 0;

		Resources.Theme theme = getTheme();

		final TypedValue value = new TypedValue();
		final TypedValue background = new TypedValue();

		theme.resolveAttribute(R.attr.colorPrimary, value, true);
		theme.resolveAttribute(R.attr.backgroundColor, background, true);
		primary = value.data;
		backgroundColor = background.data;

		if (view != null)
			YoYo.with(Techniques.Shake).duration(500).playOn(view);

		layoutEpisode.setBackgroundColor(primary);
		layoutComment.setBackgroundColor(backgroundColor);

		webComment.setVisibility(View.INVISIBLE);
		lstDetail.setVisibility(View.VISIBLE);
		
		// Hide the soft keyboard
        View view1 = Detail.this.getCurrentFocus();
        if (view1 != null)
		{
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
        }
	}

	/**
	 * Shows the cover in a tooltip at least as large as the episode list, loading it with the same
	 * ImageLoadTask arguments as the header cover.
	 */
	public void showImageFull(View view)
	{
		YoYo.with(Techniques.Wave).duration(500).playOn(view);

		View viewTool = getLayoutInflater().inflate(R.layout.layout_image_preview_full, null);

		//remove all views
		if (toolTipRelativeLayout != null)
			toolTipRelativeLayout.removeAllViews();

		//get the view
		toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltiprelativelayout);

		ToolTip toolTip = new ToolTip()
			.withContentView(viewTool)
			.withColor(Color.DKGRAY)
			.withShadow()
			.withAnimationType(ToolTip.AnimationType.FROM_TOP);

		ImageView image = (ImageView)viewTool.findViewById(R.id.image_view_full);

		image.setMinimumWidth(lstDetail.getWidth());
		image.setMinimumHeight(lstDetail.getHeight());

		CoverImageLoader task = new CoverImageLoader(image);
		task.executeOnExecutor(AppUtils.imageExecutor, anime.coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");

		toolTipRelativeLayout.showToolTipForView(toolTip, view);
	}

	/**
	 * Creates a new task on each call, since an AsyncTask runs only once, and stores it for
	 * cancellation in onDestroy.
	 */
	private LoadDataTask loadData()
	{
		loadDataAsync = new LoadDataTask(this);

		return loadDataAsync;
	}
}
