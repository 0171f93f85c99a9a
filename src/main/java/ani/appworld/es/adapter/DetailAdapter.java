/*
 * Feeds a RecyclerView with the episode rows of one AnimeModel, preceded by a single loading row
 * while isLoading is true. Each bound row shows a cleaned-up episode name, a date or number line,
 * the download size or percent, watched styling, a progress bar and a highlight for the selected
 * episode. Swipe buttons toggle the watched flag or delete the episode's files, saving through
 * AnimeRepository. Tapping a row inside Detail records the anime as recent and opens Episode.
 * Listeners work with episode indexes, so they add one back while the loading row is shown before
 * calling notifyItemChanged.
 */
package ani.appworld.es.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.es.activity.Detail;
import ani.appworld.es.activity.Episode;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;

import app.support.AnimeRepository;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import ani.appworld.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {
  /** One listener shared by every row, so a rebound row does not gain another. */
  private final SimpleSwipeListener tadaSwipeListener = new SimpleSwipeListener() {
    // Runs when a row's swipe opens, playing a 500 ms Tada on both action buttons of that row.
    @Override
    public void onOpen(SwipeLayout layout) {
      YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.imgDelete));
      YoYo.with(Techniques.Tada)
          .duration(500)
          .playOn(layout.findViewById(R.id.imgMarkSeenDetail));
    }
  };
  private Context context;
  /**
   * Public and read on every count, type and bind, so flipping it shifts every adapter position by
   * one.
   */
  public boolean isLoading;
  private AnimeModel anime;
  /**
   * Holds an episode index, not an adapter position; onBindViewHolder compares it after removing
   * the loading offset.
   */
  private int selected_position;

  public DetailAdapter(Context context, AnimeModel anime, int selected_position) {
    this.context = context;
    this.isLoading = true;
    this.anime = anime;
    this.selected_position = selected_position;
  }

  @Override
  public long getItemId(int position) {
    return 0L;
  }

  @Override
  public int getItemViewType(int position) {
    // Type 0 is the spinner, only at position 0 while loading; every other position is type 1,
    // which onCreateViewHolder inflates as an episode row.
    return (isLoading && (position == 0)) ? 0 : 1;
  }

  @Override
  public int getItemCount() {
    // For example, 12 episodes while loading gives 13 rows, and 12 once loading ends.
    return anime.episodes.size() + (isLoading ? 1 : 0);
  }

  @Override
  public void onBindViewHolder(@NonNull EpisodesHolder holder, int position) {
    // The loading row occupies the first position
    if (isLoading) --position;
    // Also returns for the loading row itself, whose position becomes -1 after the shift, so the
    // spinner holder never reaches the episode views.
    if (position >= anime.episodes.size() || position < 0) return;
    AnimeModel.EpisodeModel episode = anime.episodes.get(position);

    if (episode == null) {
      return;
    }
    holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
    holder.swipeLayout.setClickToClose(true);
    holder.swipeLayout.addDrag(
        SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottomWrapper));
    holder.swipeLayout.addDrag(
        SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottomWrapper2));
    ImageButton delete_sign = (ImageButton) holder.swipeLayout.findViewById(R.id.imgDelete);
    ImageButton not_watched = (ImageButton) holder.swipeLayout.findViewById(R.id.imgMarkSeenDetail);

    holder.swipeLayout.removeSwipeListener(tadaSwipeListener);
    holder.swipeLayout.addSwipeListener(tadaSwipeListener);
    // The tag mirrors the icon shown (1 watched, 0 not) and is what the click listener reads to
    // decide which way to toggle.
    if (episode.watched) {
      not_watched.setImageResource(R.drawable.ic_outline_check_circle_24);
      not_watched.setTag(1);
    } else {
      not_watched.setImageResource(R.drawable.ic_outline_remove_circle_outline_24);
      not_watched.setTag(0);
    }
    // A watched episode with no recorded progress shows a full bar, and any value above 1 is
    // capped, so 1.4 becomes 1.
    if ((episode.progress == 0 && episode.watched) || episode.progress > 1) episode.progress = 1f;

    // Deferred with post so readOffView has been measured; a 200 px track with progress 0.25 gives
    // a 50 px bar.
    holder.readView.post(
        () -> {
          int height = (int) (holder.readOffView.getMeasuredHeight() * episode.progress);
          RelativeLayout.LayoutParams layoutParams =
              (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
          layoutParams.height = height;
          holder.readView.setLayoutParams(layoutParams);
        });

    // Removes the anime title, then the greedy pattern drops everything before the last occurrence
    // of the episode word; a title like "Show Ep 5" with title "Show" becomes "Ep 5".
    String name =
        episode
            .title
            .replace(anime.title, "")
            .trim()
            .replaceAll(".*" + context.getString(R.string.episode), context.getString(R.string.episode))
            .trim();
    // A short leftover such as "5" gets the episode word put in front of it.
    if (name.length() <= 5) {
      name = context.getString(R.string.episode) + " " + name;
    }
    holder.txtEpisodeName.setText(name);

    // Shows "date [number]" when both exist, the date or number alone when only one exists, and
    // hides the line when neither does.
    if (!AppUtils.isNullOrEmpty(episode.date)) {
      holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
      holder.txtEpisodeDetail.setText(episode.date);
      if (!AppUtils.isNullOrEmpty(episode.number)) {
        String text = episode.date + " [" + episode.number + "]";
        holder.txtEpisodeDetail.setText(text);
      }
    } else {
      if (!AppUtils.isNullOrEmpty(episode.number)) {
        holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
        holder.txtEpisodeDetail.setText(episode.number);
      } else {
        holder.txtEpisodeDetail.setVisibility(View.GONE);
      }
    }

    if (episode.downloadState > 0) {
      long length = 0;
      // Status 2 means the download has finished
      if (episode.downloadState == 2) {
        holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
        String videoFilePath = anime.title + "/" + episode.title + ".mp4";
        // A finished download shows the size of the file on disk, unless downloadedBytes is set,
        // which then takes its place.
        length = AppUtils.getFileSize(videoFilePath, AppUtils.storePath);
        if (episode.downloadedBytes == 0) {
          holder.txtDownload.setText(FileUtils.byteCountToDisplaySize(length));
        } else {
          length = episode.downloadedBytes;
          holder.txtDownload.setText(FileUtils.byteCountToDisplaySize(length));
        }
      } else {
        holder.txtDownload.setTextColor(Color.GRAY);
        String videoFilePath = anime.title + "/" + episode.title + ".mp4";
        // An unfinished download is measured through its partial file, which carries the
        // ".download" suffix.
        length = AppUtils.getFileSize(videoFilePath + ".download", AppUtils.storePath);
        if (length == 0) holder.txtDownload.setText("0%");
        else {
          if (episode.downloadedBytes == 0) {
            holder.txtDownload.setText("---%");
          } else {
            // Percent is partial file size times 100 over downloadedBytes; 30 MB against 120 MB
            // gives 25%.
            length = length * 100 / episode.downloadedBytes;
            String text = length + "%";
            holder.txtDownload.setText(text);
          }
        }
      }

    } else {
      holder.txtDownload.setText("");
    }

    // Watched rows use normal weight at half opacity, unwatched rows bold at full opacity; both
    // branches set every view because rows are recycled.
    if (episode.watched) {
      holder.txtEpisodeName.setTypeface(null, Typeface.NORMAL);
      holder.txtEpisodeDetail.setTypeface(null, Typeface.NORMAL);
      holder.txtDownload.setTypeface(null, Typeface.NORMAL);
      holder.txtEpisodeName.setAlpha(.5f);
      holder.txtEpisodeDetail.setAlpha(.5f);
      holder.txtDownload.setAlpha(.5f);

    } else {
      holder.txtEpisodeName.setTypeface(null, Typeface.BOLD);
      holder.txtEpisodeDetail.setTypeface(null, Typeface.BOLD);
      holder.txtDownload.setTypeface(null, Typeface.BOLD);
      holder.txtEpisodeName.setAlpha(1f);
      holder.txtEpisodeDetail.setAlpha(1f);
      holder.txtDownload.setAlpha(1f);
    }

    // Both colors are resolved from the theme on each bind and also captured by the TV focus
    // listener below.
    Resources.Theme theme = context.getTheme();
    TypedValue backgroundValue = new TypedValue();
    TypedValue selectedBackgroundValue = new TypedValue();
    theme.resolveAttribute(R.attr.backgroundColor, backgroundValue, true);
    theme.resolveAttribute(R.attr.color_drawer_selection, selectedBackgroundValue, true);
    int backgroundColor = backgroundValue.data;
    int selectedBackgroundColor = selectedBackgroundValue.data;

    if (position == selected_position) {
      holder.contentLayout.setBackgroundColor(selectedBackgroundColor);
    } else {
      holder.contentLayout.setBackgroundColor(backgroundColor);
    }
    // Captures the episode index for the listeners; they add the loading offset back when
    // notifying.
    final int itemPosition = position;

    not_watched.setOnClickListener(
        view -> {
          YoYo.with(Techniques.Shake).duration(500).playOn(view);
          ImageButton ib = (ImageButton) view;
          if ((int) ib.getTag() == 0) {
            ib.setImageResource(R.drawable.ic_outline_check_circle_24);
            ib.setTag(1);
            // Marking as watched changes the shared model in place. Unmarking changes both the
            // shared model and a copy that is then saved.
            anime.episodes.get(itemPosition).watched = true;
            AnimeRepository.save(anime);
          } else {
            ib.setImageResource(R.drawable.ic_outline_remove_circle_outline_24);
            ib.setTag(0);
            anime.episodes.get(itemPosition).watched = false;
            AnimeModel animeModel = AppUtils.getInstance().copyAnime(anime);
            animeModel.episodes.get(itemPosition).watched = false;
            AnimeRepository.save(animeModel);
          }
          // Rebinds this row so its styling follows the new watched flag.
          notifyItemChanged(itemPosition + (isLoading ? 1 : 0));
        });

    delete_sign.setOnClickListener(
        view -> {
          YoYo.with(Techniques.Shake).duration(500).playOn(view);
          try {
            // Works on the stored copy when one loads, otherwise on the in-memory model, and
            // clears its download state, byte count and chunks.
            AnimeModel animeModel = AnimeRepository.load(anime.title);
            if (animeModel == null) animeModel = anime;
            AnimeModel.EpisodeModel episodeModel = animeModel.episodes.get(itemPosition);
            episodeModel.downloadState = 0;
            episodeModel.downloadedBytes = 0;
            episodeModel.chunks.clear();

            String path = (AppUtils.storePath + "/" + animeModel.title + "/" + episodeModel.title + ".mp4");
            // Strips every character outside word characters, Cyrillic letters, digits,
            // underscore, slash, dot and hyphen, so spaces in titles vanish from the path.
            path = path.replaceAll("[^\\w\\u0430-\\u044f\\u0410-\\u042f0-9_/.-]+", "");
            // Each delete has its own try, so a missing finished file does not stop removal of the
            // partial file.
            try {
              FileUtils.forceDelete(new File(path));
            } catch (Throwable e) {
              e.printStackTrace();
            }
            try {
              FileUtils.forceDelete(new File(path + ".download"));
            } catch (Throwable e) {
              e.printStackTrace();
            }
            // Drop the anime from the download list once none of its episodes is downloaded
            boolean allDelete = true;
            for (AnimeModel.EpisodeModel ei : animeModel.episodes) {
              if (ei.downloadState > 0) {
                allDelete = false;
                break;
              }
            }
            if (allDelete) {
              // Removes the title both from the in-memory download set and from the stored
              // "DOWNLOAD" list.
              AppUtils.getInstance().removeDownload(animeModel.title);
              ArrayList<String> downloadedList =
                  AppUtils.getInstance().getStorage(context).getStringList("DOWNLOAD");
              downloadedList.remove(animeModel.title);
              AppUtils.getInstance().getStorage(context).putStringList("DOWNLOAD", downloadedList);
            }
            // The model is saved before Detail reloads, so refreshData sees the cleared episode.
            AnimeRepository.save(animeModel);
            ((Detail) context).refreshData();
          } catch (Throwable e) {
            // Any failure, from loading, saving or the cast to Detail, is printed and otherwise
            // ignored.
            e.printStackTrace();
          }
        });

    // Row taps only open episodes when the host is a Detail screen.
    if (context instanceof Detail) {
      holder.contentLayout.setOnClickListener(
          view -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
            // The old selection is rebound to lose its highlight; the tapped row is recolored
            // directly instead.
            int previousPosition = selected_position;
            setSelectedPos(itemPosition);
            if (previousPosition != itemPosition && previousPosition >= 0)
              notifyItemChanged(previousPosition + (isLoading ? 1 : 0));
            view.setBackgroundColor(selectedBackgroundColor);
            // Moves the title to the front of "RECENT", removing any earlier entry so it appears
            // once.
            ArrayList<String> listValue =
                AppUtils.getInstance().getStorage(context).getStringList("RECENT");
            listValue.remove(anime.title);
            listValue.add(0, anime.title);
            AppUtils.getInstance().getStorage(context).putStringList("RECENT", listValue);
            AnimeRepository.save(anime);
            // Set before Episode starts, which gets the episode index and anime title as extras.
            AppUtils.currentAnime = anime;
            Intent intent = new Intent(context, Episode.class);
            intent.putExtra("iPosEpisode", itemPosition);
            intent.putExtra("AnimeName", anime.title);
            context.startActivity(intent);
          });
    }

    // On TV the row under focus takes the selection color and returns to the background color when
    // focus leaves.
    if (AppUtils.isTv()) {
      holder.contentLayout.setOnFocusChangeListener(
          (view, hasFocus) -> {
            if (hasFocus) {
              view.setBackgroundColor(selectedBackgroundColor);
            } else {
              view.setBackgroundColor(backgroundColor);
            }
          });
    }
  }

  @Override
  public EpisodesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    // Type 1 rows get the app context; the loading row's holder is built with a null context.
    if (viewType == 1) {
      view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.anime_list_item_grid, parent, false);
      return new EpisodesHolder(context, view);
    } else {
      view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.progressbar_loading, parent, false);
      return new EpisodesHolder(null, view);
    }
  }

  /**
   * Only stores the index; rows are not refreshed here, so callers must notify the affected
   * positions.
   */
  public void setSelectedPos(int selected_position) {
    this.selected_position = selected_position;
  }
}
