/*
 * Shows one anime's episodes as swipeable rows in a RecyclerView, with an extra loading row at
 * adapter position 0 while isLoading is true. getItemCount adds that row, getItemViewType marks it
 * as type 0, and onBindViewHolder shifts the position back by one before indexing anime.episodes,
 * so episode index = adapter position - 1 during loading. Each bound row shows the cleaned episode
 * name, duration and date, download progress, watched styling and a selection highlight taken from
 * selected_position. Swipe buttons toggle the watched flag or delete the download, and both save
 * through AnimeRepository. Tapping a row records the anime as recent and opens the Episode
 * activity.
 */
package ani.appworld.de.adapter;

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
import ani.appworld.de.activity.Detail;
import ani.appworld.de.activity.Episode;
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

import org.apache.commons.io.FileUtils;

public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {

    /**
     * While true, the item count, the view types and the index mapping in onBindViewHolder all
     * include the leading loading row.
     */
    public boolean isLoading = true;

    private Context context;
    private AnimeModel anime;

    /**
     * Holds an episode index, not an adapter position, so it is compared with the shifted position
     * in onBindViewHolder.
     */
    private int selected_position = 0;

    /**
     * One instance is kept so that removeSwipeListener in onBindViewHolder can find it by identity
     * before adding it again.
     */
    private final SimpleSwipeListener tadaSwipeListener = new SimpleSwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.imgDelete));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.imgMarkSeenDetail));

        }
    };

    public DetailAdapter(Context context, AnimeModel anime, int selected_position) {
        this.context = context;
        this.anime = anime;
        this.selected_position = selected_position;
    }

    @Override
    public EpisodesHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Type 1 is an episode row; any other type inflates the loading spinner, whose holder is
        // built with a null context.
        if (viewType == 1) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.anime_list_item_grid, viewGroup, false);
            return new EpisodesHolder(context, v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progressbar_loading, viewGroup, false);
            return new EpisodesHolder(null, v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodesHolder holder, int position) {

        // While loading, the first row is the loading indicator
        if (isLoading) position--;
        // With the loading row shown, adapter position 0 becomes -1 and returns here, and adapter
        // position 3 maps to episode 2.
        if (position >= anime.episodes.size() || position < 0) return;
        AnimeModel.EpisodeModel episode = anime.episodes.get(position);

        if (episode == null) {
            return;
        }

        Typeface typeface = null;
        Typeface typeface1 = null;

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        // The left edge reveals bottomWrapper and the right edge reveals bottomWrapper2.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottomWrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottomWrapper2));

        ImageButton favoriteButton = (ImageButton) holder.swipeLayout.findViewById(R.id.imgDelete);
        ImageButton removeSavedButton = (ImageButton) holder.swipeLayout.findViewById(R.id.imgMarkSeenDetail);
        // One shared listener is kept per holder across binds; on open it plays an attention
        // animation on both buttons.
        holder.swipeLayout.removeSwipeListener(tadaSwipeListener);
        holder.swipeLayout.addSwipeListener(tadaSwipeListener);

        if (episode.watched) {
            removeSavedButton.setImageResource(R.drawable.ic_outline_check_circle_24);
            // The tag stores the watched state as 1 or 0, and the click listener below reads it to
            // decide which way to toggle.
            removeSavedButton.setTag(1);
        } else {
            removeSavedButton.setImageResource(R.drawable.ic_outline_remove_circle_outline_24);
            removeSavedButton.setTag(0);
        }

        float progress = episode.progress;

        // Writes back into the model: a watched episode with no progress shows a full bar, and
        // progress above 1 is capped at 1.
        if ((progress == 0 && episode.watched) || progress > 1) {
            episode.progress = 1;
        }

        // Runs after layout, so readOffView has a measured height; the bar height is that height
        // times the progress, e.g. 200 px × 0.25 = 50 px.
        holder.readView.post(() -> {
            int readOffWidth = (int) (holder.readOffView.getMeasuredHeight() * episode.progress);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            layoutParams.height = readOffWidth;
            holder.readView.setLayoutParams(layoutParams);
        });

        String episodeName = episode.title;
        // The first line drops the anime title; the greedy regex then replaces everything up to
        // the last occurrence of the Episode string with that string, e.g. "Name Episode 5" with
        // title "Name" becomes "Episode 5".
        episodeName = episodeName.replace(anime.title, "").trim();
        episodeName = episodeName.replaceAll(".*" + context.getString(R.string.Episode), context.getString(R.string.Episode)).trim();

        // A short leftover such as "12" has the Episode string prefixed, giving "Episode 12".
        if (episodeName.length() <= 5) {
            episodeName = context.getString(R.string.Episode) + " " + episodeName;
        }

        holder.txtEpisodeName.setText(episodeName);

        // The subtitle is "duration [date]" when both are set, either one alone when only one is
        // set, and is hidden when neither is set.
        if (!AppUtils.isNullOrEmpty(episode.durationText)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.durationText);

            if (!AppUtils.isNullOrEmpty(episode.date)) {
                String subtitle = episode.durationText + " [" + episode.date + "]";
                holder.txtEpisodeDetail.setText(subtitle);
            }
        } else if (!AppUtils.isNullOrEmpty(episode.date)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.date);
        } else {
            holder.txtEpisodeDetail.setVisibility(View.GONE);
        }

        // downloadState 2 is a finished download and shows a byte size; any other positive state
        // shows a percentage; 0 clears the text.
        if (episode.downloadState > 0) {
            String size;

            if (episode.downloadState == 2) {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                // The size of the finished file on disk is used only when the model has no
                // fileSize.
                long downloadedSize = AppUtils.getDownloadedSize(anime.title + "/" + episode.title + ".mp4", AppUtils.storePath);
                if (episode.fileSize == 0) {
                    size = FileUtils.byteCountToDisplaySize(downloadedSize);
                } else {
                    size = FileUtils.byteCountToDisplaySize(episode.fileSize);
                }
            } else {
                holder.txtDownload.setTextColor(Color.GRAY);
                String filePath = anime.title + "/" + episode.title + ".mp4";
                long downloadedSize = AppUtils.getDownloadedSize(filePath + ".download", AppUtils.storePath);

                // The partial file is the .download sibling of the .mp4. Multiplying by 100 before
                // dividing keeps integer precision, e.g. 30 MB of 120 MB gives 3000/120 = 25%. A
                // fileSize of 0 shows "---%", which also avoids dividing by zero.
                if (downloadedSize == 0) {
                    size = "0%";
                } else if (episode.fileSize == 0) {
                    size = "---%";
                } else {
                    downloadedSize = downloadedSize * 100;
                    long currentSize = downloadedSize / episode.fileSize;
                    size = currentSize + "%";
                }

            }


            holder.txtDownload.setText(size);
        } else {
            holder.txtDownload.setText("");
        }

        // Watched rows are faded to half opacity with normal weight; unwatched rows are bold and
        // opaque. The null typeface keeps the current family.
        if (episode.watched) {
            holder.txtEpisodeName.setTypeface(typeface, Typeface.NORMAL);
            holder.txtEpisodeDetail.setTypeface(typeface, Typeface.NORMAL);
            holder.txtDownload.setTypeface(typeface, Typeface.NORMAL);
            holder.txtEpisodeName.setAlpha(0.5f);
            holder.txtEpisodeDetail.setAlpha(0.5f);
            holder.txtDownload.setAlpha(0.5f);
        } else {
            holder.txtEpisodeName.setTypeface(typeface1, Typeface.BOLD);
            holder.txtEpisodeDetail.setTypeface(typeface1, Typeface.BOLD);
            holder.txtDownload.setTypeface(typeface1, Typeface.BOLD);
            holder.txtEpisodeName.setAlpha(1f);
            holder.txtEpisodeDetail.setAlpha(1f);
            holder.txtDownload.setAlpha(1f);
        }

        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValueColor = new TypedValue();

        // The default background and the selection color come from the current theme on each bind.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
        theme.resolveAttribute(R.attr.color_drawer_selection, typedValueColor, true);
        int backgroundColor = typedValue.data;
        int colorSecondary = typedValueColor.data;

        // position is already the episode index here, so it matches selected_position regardless
        // of the loading row.
        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(colorSecondary);
        } else {
            holder.contentLayout.setBackgroundColor(backgroundColor);
        }

        // The shifted episode index, not the adapter position, is captured by the click listeners;
        // while the loading row is shown, one is added back wherever a row is rebound.
        int episodeIndex = position;

        removeSavedButton.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            ImageButton button = (ImageButton) view;
            // Marking as watched changes the bound anime. Unmarking changes the object returned by
            // refreshAnime, and that object is what gets saved. Either way the row is then rebound
            // at its adapter position, which adds 1 while loading.
            int tag = (int) button.getTag();
            if (tag == 0) {
                button.setImageResource(R.drawable.ic_outline_check_circle_24);
                button.setTag(1);
                anime.episodes.get(episodeIndex).watched = true;
                AnimeRepository.saveAnime(anime);
            } else {
                button.setImageResource(R.drawable.ic_outline_remove_circle_outline_24);
                button.setTag(0);
                AnimeModel anime1 = AppUtils.getInstance().refreshAnime(anime);
                anime1.episodes.get(episodeIndex).watched = false;
                AnimeRepository.saveAnime(anime1);
            }

            notifyItemChanged(episodeIndex + (isLoading ? 1 : 0));
        });

        favoriteButton.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            try {
                // Prefers the stored copy of the anime and falls back to the bound one. It resets
                // the episode's download state, byte count and chunks before deleting files.
                AnimeModel anime1 = AnimeRepository.loadAnime(anime.title);
                anime1 = (anime1 != null ? anime1 : anime);
                anime1.episodes.get(episodeIndex).downloadState = 0;
                anime1.episodes.get(episodeIndex).downloadedBytes = 0;

                anime1.episodes.get(episodeIndex).chunks.clear();
                String fileName = anime1.title + "/" + anime1.episodes.get(episodeIndex).title + ".mp4";
                String filePath = AppUtils.storePath + "/" + fileName;
                // Strips every character other than word characters, Cyrillic letters, digits,
                // underscore, slash, dot and hyphen.
                filePath = filePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                // Each delete has its own catch, so a missing finished file does not stop removal
                // of the partial file.
                try {
                    FileUtils.forceDelete(new File(filePath));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    FileUtils.forceDelete(new File(filePath + ".download"));
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // isLast stays true only if, after the reset above, no episode of this anime has
                // downloadState > 0.
                boolean isLast = true;
                for (AnimeModel.EpisodeModel episodeM : anime1.episodes) {
                    if (episodeM.downloadState > 0) {
                        isLast = false;
                        break;
                    }
                }

                // Only when this was the last download are the download record and the DOWNLOAD
                // list entry for the title removed.
                if (isLast) {
                    AppUtils.getInstance().clearDownloadRecord(anime1.title);
                    ArrayList<String> downloadList = AppUtils.getInstance().getStorage(context).getList("DOWNLOAD");
                    downloadList.remove(anime1.title);
                    AppUtils.getInstance().getStorage(context).setList("DOWNLOAD", downloadList);
                }

                // The cast to Detail sits inside the outer try, so a failure there is only logged
                // after the save.
                AnimeRepository.saveAnime(anime1);
                ((Detail) context).refreshData();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });

        // Row taps are wired only when the adapter is hosted by the Detail activity.
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

                // The previous row is rebound to clear its highlight, while the tapped row is
                // painted directly instead of being rebound.
                int previousPos = selected_position;
                setSelectedPos(episodeIndex);
                notifyItemChanged(previousPos + (isLoading ? 1 : 0));
                view.setBackgroundColor(colorSecondary);

                ArrayList<String> recentList = AppUtils.getInstance().getStorage(context).getList("RECENT");
                // Removing the title before inserting it at index 0 moves it to the front of
                // RECENT without creating a duplicate.
                recentList.remove(anime.title);
                recentList.add(0, anime.title);
                AppUtils.getInstance().getStorage(context).setList("RECENT", recentList);

                AnimeRepository.saveAnime(anime);
                AppUtils.currentAnime = anime;

                // The Episode activity receives the episode index, not the adapter position,
                // together with the anime title.
                Intent myIntent = new Intent(context, Episode.class);
                myIntent.putExtra("iPosEpisode", episodeIndex);
                myIntent.putExtra("AnimeName", anime.title);
                context.startActivity(myIntent);
            });
        }

        // On TV, focus drives the highlight, and losing focus resets the row to the plain
        // background even if it is the selected row.
        if (AppUtils.isTv()) {
            View.OnFocusChangeListener onFocusChangeListener = (view, b) -> {
                if (b) {
                    view.setBackgroundColor(colorSecondary);
                } else {
                    view.setBackgroundColor(backgroundColor);
                }
            };

            holder.contentLayout.setOnFocusChangeListener(onFocusChangeListener);
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        // Gives the episode count plus one while the loading row is shown.
        return anime.episodes.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 during loading is the spinner type; every other position is an episode
        // row.
        if (isLoading && position == 0) {
            return 0;
        }

        return 1;
    }

    /**
     * Expects an episode index. It does not notify the adapter, so callers must rebind the
     * affected rows themselves.
     */
    public void setSelectedPos(int pos) {
        this.selected_position = pos;
    }
}
