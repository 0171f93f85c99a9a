/*
 * Shows an anime's episodes as swipeable rows in a RecyclerView, with an extra loading row at
 * adapter position 0 while isLoading is true. Each bind turns the adapter position into an episode
 * index by subtracting one when that loading row is present, and the click handlers add it back
 * before calling notifyItemChanged. A row shows the episode name, its duration and date, download
 * progress measured from files on disk, and watched styling. The swipe buttons toggle the watched
 * flag or delete the downloaded files, and both save through AnimeRepository. Tapping a row moves
 * the highlight, records the anime as recent and opens Episode at that index.
 */
package ani.appworld.ar.adapter;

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

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.ar.activity.Detail;
import ani.appworld.ar.activity.Episode;
import ani.appworld.module.EpisodesHolder;
import ani.appworld.module.AnimeModel;
import ani.appworld.AppUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import ani.appworld.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import app.support.AnimeRepository;

import org.apache.commons.io.FileUtils;

public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {
    /** One listener shared by every row, so a rebound row does not gain another. */
    private final SimpleSwipeListener tadaSwipeListener = new SimpleSwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {//when the BottomView totally show.
            // Both buttons play a 500 ms Tada animation each time a row's hidden view is fully
            // opened from either edge.
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.imgDelete));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.imgMarkSeenDetail));

        }
    };

    /**
     * The delete handler casts this to Detail. Theme colours and strings are also read from it on
     * every bind.
     */
    private Context context;
    /**
     * Holds an episode index, not an adapter position. A negative value means no row is
     * highlighted, judging by the check in the row click handler.
     */
    private int selected_position;
    private AnimeModel anime;
    /**
     * Item count and view types both depend on this flag, so a caller that changes it has to
     * notify the adapter.
     */
    public boolean isLoading=true;

    public DetailAdapter(Context context, AnimeModel anime, int selected_position) {
        this.context = context;
        this.anime = anime;
        this.selected_position = selected_position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position while loading is type 0 (the progress row). Every other position
        // is type 1.
        return (isLoading && position == 0) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // For example, 12 episodes while loading gives 13 items, and 12 once loading ends.
        return anime.episodes.size() + ((isLoading) ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @NonNull
    @Override
    public EpisodesHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if (viewType == 1) {
            // episode_item layout
            View weather_status = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.anime_list_item_grid, viewGroup, false);
            return new EpisodesHolder(context, weather_status);
        }
        else {
            // progress_item layout
            View weather_status = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progressbar_loading, viewGroup, false);
            // The loading row gets a null context because it never binds episode data.
            return new EpisodesHolder(null,weather_status);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull EpisodesHolder holder, int adapterPosition) {

        // With isLoading true, adapter position 0 becomes -1 and is skipped below, and adapter
        // position 3 binds episode 2.
        int position;
        if (isLoading)
            position =adapterPosition -1;
        else
            position =adapterPosition;

        // Out-of-range indexes, including the loading row, return before any view is touched.
        if (position>=anime.episodes.size() || position<0)
            return;

        final AnimeModel.EpisodeModel episodeModel = anime.episodes.get(position);

        // A null entry leaves whatever the recycled holder last showed.
        if(episodeModel ==null) {
            return;
        }
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottomWrapper)); // bottom_wrapper
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottomWrapper2)); // bottom_wrapper_2
        final ImageButton delete_episode = (ImageButton) holder.swipeLayout.findViewById(R.id.imgDelete);
        final ImageButton watchnow = (ImageButton) holder.swipeLayout.findViewById(R.id.imgMarkSeenDetail);

        // The same listener instance is used for every row, so removing it before adding keeps
        // exactly one registration on a recycled holder.
        holder.swipeLayout.removeSwipeListener(tadaSwipeListener);
        holder.swipeLayout.addSwipeListener(tadaSwipeListener);

        // The button's tag records the watched state, 1 for watched and 0 for not. The click
        // handler reads the tag instead of the model.
        if (episodeModel.watched) {
            watchnow.setImageResource(R.drawable.ic_outline_check_circle_24); // ic_action_done
            watchnow.setTag(1);

        } else {
            watchnow.setImageResource(R.drawable.ic_outline_remove_circle_outline_24); // detail_episode_read_off
            watchnow.setTag(0);

        }

        // This changes the model itself. A watched episode with no recorded progress is shown as
        // complete, and values above 1 are capped at 1. Negative values stay as they are.
        if((episodeModel.progress==0f && episodeModel.watched) || episodeModel.progress>1) {
            episodeModel.progress = 1f;
        }

        // Deferred until after layout so that readOffView has a measured height. For example, 200
        // px at progress 0.25 makes readView 50 px tall.
        holder.readView.post(() -> {
            int height=(int) (holder.readOffView.getMeasuredHeight()*episodeModel.progress);
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            params.height = height;
            holder.readView.setLayoutParams(params);
        });

        String episodeName = episodeModel.title;
        // Every occurrence of the anime title is removed and the rest is trimmed. If five
        // characters or fewer remain, the localized Episode word is put in front. For example,
        // "Show 12" for anime "Show" becomes "12", then "Episode 12".
        episodeName = episodeName.replace(anime.title, "").trim();

        if (episodeName.length() <= 5) {

            episodeName = context.getString(R.string.Episode) + " " + episodeName;

        }
        holder.txtEpisodeName.setText(episodeName);


        // Shows the duration, adding the date in brackets if there is one. Otherwise it shows the
        // date alone, and with neither the view is hidden.
        if (!AppUtils.isEmpty(episodeModel.durationText)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episodeModel.durationText);
            if (!AppUtils.isEmpty(episodeModel.date)) {
                String episodeDate = episodeModel.durationText + " [" + episodeModel.date + "]";
                holder.txtEpisodeDetail.setText(episodeDate);
            }
        } else if (!AppUtils.isEmpty(episodeModel.date)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episodeModel.date);
        } else {

            holder.txtEpisodeDetail.setVisibility(View.GONE);
        }

        // A downloadState of 2 is treated as complete and any other positive value as in progress.
        // Zero or below clears the text.
        if (episodeModel.downloadState>0) {

            String statusText;
            if (episodeModel.downloadState ==2){
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                // The stored fileSize is preferred. The size of the finished .mp4 under storePath
                // is used only when fileSize is 0.
                long fileLength = AppUtils.getDownloadedSize(anime.title + "/" + episodeModel.title + ".mp4" , AppUtils.storePath);
                if(episodeModel.fileSize==0)
                    statusText = FileUtils.byteCountToDisplaySize(fileLength);
                else
                    statusText = FileUtils.byteCountToDisplaySize(episodeModel.fileSize);
            }else {

                holder.txtDownload.setTextColor(Color.GRAY);
                String fileName = anime.title + "/" + episodeModel.title + ".mp4";
                // In progress, the size of the partial ".download" file is compared with the
                // expected fileSize. For example, 30,000,000 of 120,000,000 bytes gives 25%. The
                // division truncates, and the product is computed as a long.
                long fileLength = AppUtils.getDownloadedSize(fileName + ".download", AppUtils.storePath);
                if (fileLength == 0)
                    statusText = "0%";
                else {
                    if (episodeModel.fileSize == 0)
                        statusText = "---%";
                    else
                        statusText = (fileLength * 100) / episodeModel.fileSize + "%";
                }
            }


            holder.txtDownload.setText(statusText);
        }
        else
            holder.txtDownload.setText("");

        // Both branches set the typeface and alpha of all three views, so a recycled row never
        // keeps the other state's styling.
        if (episodeModel.watched ) {
            holder.txtEpisodeName.setTypeface(null, Typeface.NORMAL);
            holder.txtEpisodeDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);

            holder.txtEpisodeName.setAlpha((float) 0.5);
            holder.txtEpisodeDetail.setAlpha((float) 0.5);
            holder.txtDownload.setAlpha((float) 0.5);
        }else {
            holder.txtEpisodeName.setTypeface(null, Typeface.BOLD);
            holder.txtEpisodeDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);
            holder.txtEpisodeName.setAlpha((float) 1);
            holder.txtEpisodeDetail.setAlpha((float) 1);
            holder.txtDownload.setAlpha((float) 1);
        }

        Resources.Theme theme = this.context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValue2 = new TypedValue();
        // Resolved on every bind. The data field is used as the colour, which holds when each
        // attribute resolves to a colour value.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
        theme.resolveAttribute(R.attr.color_drawer_selection, typedValue2, true); // titleSelectedColor
        @ColorInt int backGroundColor = typedValue.data;
        @ColorInt int selectedBackGroundColor = typedValue2.data;

        if(position == selected_position)
            holder.contentLayout.setBackgroundColor(selectedBackGroundColor);
        else
            holder.contentLayout.setBackgroundColor(backGroundColor);

        // The episode index is captured for the listeners below, which are replaced on every bind.
        final int pos=position;

        watchnow.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            ImageButton image = (ImageButton) v;
            int tag = ((Integer) image.getTag());
            if (tag == 0) {
                image.setImageResource(R.drawable.ic_outline_check_circle_24); // ic_action_done
                image.setTag(1);

                // Marking as watched changes the shown model in place and saves that model.
                anime.episodes.get(pos).watched = true;
                AnimeRepository.save(anime);
            } else {
                image.setImageResource(R.drawable.ic_outline_remove_circle_outline_24); // detail_episode_read_off
                image.setTag(0);
                // Marking an episode unwatched saves a copy of the anime and also clears the flag
                // on the shown model, while marking it watched changes the shown model in place.
                AnimeModel animeUpdate = AppUtils.getInstance().copyAnime(anime);
                animeUpdate.episodes.get(pos).watched = false;
                anime.episodes.get(pos).watched = false;
                AnimeRepository.save(animeUpdate);
            }
            // Adds the loading row's offset back to turn the episode index into an adapter
            // position.
            notifyItemChanged(pos + (isLoading ? 1 : 0));
        });




        delete_episode.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            try {
                boolean isAllDeleted = true;
                AnimeModel savedAnime;
                // The saved copy is preferred over the shown model, and the reset below uses the
                // same index pos in it. So the saved episode list is expected to keep the shown
                // order.
                if ((savedAnime = AnimeRepository.load(anime.title)) == null) {
                    savedAnime = anime;
                }

                savedAnime.episodes.get(pos).downloadState = 0;
                savedAnime.episodes.get(pos).downloadedBytes = 0;
                savedAnime.episodes.get(pos).chunks.clear();

                String downloadFolder = AppUtils.storePath;
                String fileName = downloadFolder + "/" + savedAnime.title + "/" + savedAnime.episodes.get(pos).title + ".mp4";
                // Strips every character outside word characters, the listed Unicode letter
                // ranges, digits, underscore, slash, dot and hyphen before building the File.
                fileName = fileName.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                // Each delete is tried on its own. Either failure is only logged, and the state
                // reset still gets saved.
                try {
                    FileUtils.forceDelete(new File(fileName));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    FileUtils.forceDelete(new File(fileName + ".download"));
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The download record is cleared and the title removed from the DOWNLOAD list only
                // when no episode still has a positive downloadState.
                for (AnimeModel.EpisodeModel episodeModel1 : savedAnime.episodes) {
                    if (episodeModel1.downloadState > 0) {
                        isAllDeleted = false;
                        break;
                    }
                }

                if (isAllDeleted) {
                    AppUtils.getInstance().clearDownloadRecord(savedAnime.title);
                    ArrayList<String> downloadList = AppUtils.getInstance().getStorage(context).getList("DOWNLOAD");
                    downloadList.remove(savedAnime.title);
                    AppUtils.getInstance().getStorage(context).putList("DOWNLOAD", downloadList);
                }

                // Saving happens before the refresh. Any throwable in this handler is caught and
                // printed, so a failure stops the rest of the handler without notice.
                AnimeRepository.save(savedAnime);
                ((Detail) context).refreshData();

            } catch (Throwable e) {
                e.printStackTrace();
            }
        });

        if(context instanceof Detail) {
            holder.contentLayout.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                // The old row is rebound so that it repaints in the normal colour. The tapped view
                // is painted at once rather than waiting for a rebind.
                int oldSelected = selected_position;
                setSelectedPos(pos);
                if (oldSelected >= 0 && oldSelected != pos)
                    notifyItemChanged(oldSelected + (isLoading ? 1 : 0));
                view.setBackgroundColor(selectedBackGroundColor);

                // Moves the title to the front of the recent list, removing an earlier entry so it
                // appears only once.
                ArrayList<String> recentList = AppUtils.getInstance().getStorage(context).getList("RECENT");
                recentList.remove(anime.title);
                recentList.add(0, anime.title);
                AppUtils.getInstance().getStorage(context).putList("RECENT", recentList);

                AnimeRepository.save(anime);

                // Episode is given the index and title as extras, and also gets the model through
                // this shared static field.
                AppUtils.currentAnime = anime;

                Intent intent = new Intent(context, Episode.class);
                intent.putExtra("iPosEpisode", pos);
                intent.putExtra("AnimeName", anime.title);
                startActivityLogged(context, intent);

            });
        }
        if(AppUtils.isTvMode()) {

            // In TV mode focus drives the highlight, and losing focus paints the normal colour
            // even on the selected row.
            holder.contentLayout.setOnFocusChangeListener((view, b) -> {
                if(b) {
                    view.setBackgroundColor(selectedBackGroundColor);
                }
                else {
                    view.setBackgroundColor(backGroundColor);
                }
            });
        }
    }

    public static void startActivityLogged(Context context, Intent intent) {
        // The log line is written before the null check, so it appears even when no activity
        // starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Only stores the index. The caller must notify the affected rows, as the row click handler
     * does for the old selection.
     */
    public void setSelectedPos(int selected_position){
        this.selected_position = selected_position;
    }
}
