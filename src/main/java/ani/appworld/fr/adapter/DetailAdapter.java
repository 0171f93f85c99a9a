/*
 * Feeds a RecyclerView with one row per episode of a single anime, with an extra loading-indicator
 * row first while isLoading is true. getItemCount and getItemViewType account for that extra row
 * and mark it, onCreateViewHolder inflates the matching layout, and onBindViewHolder shifts the
 * adapter position back by one so it indexes anime.episodes. Each bound row shows the name,
 * duration and date, a progress bar, and the download size or percentage. It also has swipe
 * buttons that toggle the watched flag or delete the downloaded files, and both save through
 * AnimeRepository. Tapping a row inside the Detail activity records the anime as recent and opens
 * the Episode activity for that episode.
 */
package ani.appworld.fr.adapter;

import android.content.Context;
import android.content.Intent;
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
import ani.appworld.fr.activity.Detail;
import ani.appworld.fr.activity.Episode;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import ani.appworld.module.EpisodesHolder;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import ani.appworld.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;

import org.apache.commons.io.FileUtils;

public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {
    /** One listener shared by every row, so a rebound row does not gain another. */
    private final SimpleSwipeListener tadaSwipeListener = new SimpleSwipeListener() {
        // Plays a short tada animation on both revealed action buttons each time a row's swipe
        // opens.
        @Override
        public void onOpen(SwipeLayout layout) {
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.imgDelete));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.imgMarkSeenDetail));
        }
    };

    /**
     * While true, getItemCount reports one extra row and adapter position 0 is the loading
     * indicator, so every episode sits one position later.
     */
    public boolean isLoading = true;
    private AnimeModel anime;
    /**
     * Index into anime.episodes, not an adapter position: onBindViewHolder compares it after
     * removing the loading-row offset.
     */
    private int selected_position;
    private Context context;

    public DetailAdapter(Context c, AnimeModel anime, int selected_position) {
        this.context = c;
        this.anime = anime;
        this.selected_position = selected_position;
    }

    /**
     * Only stores the index; the highlight changes when rows are next bound, or directly in the
     * row click listener.
     */
    public void setSelectedPos(int pos) {
        this.selected_position = pos;
    }


    @Override
    public EpisodesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is an episode row; any other type (0, the loading row) gets the progress bar
        // layout and a holder built without a context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.anime_list_item_grid, parent, false);
            return new EpisodesHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
            return new EpisodesHolder(null, view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodesHolder holder, int position) {
        // The first row is the loading indicator while loading
        if (this.isLoading)
            position--;
        // Skips the loading row (position -1 after the shift) and any index past the episode list;
        // such rows are left unbound.
        if (position < anime.episodes.size() && position >= 0) {
            final EpisodeModel episode = anime.episodes.get(position);
            if (episode == null)
                return;

            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            holder.swipeLayout.setClickToClose(true);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottomWrapper));
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottomWrapper2));
            final ImageButton btnDownload = holder.swipeLayout.findViewById(R.id.imgDelete);
            final ImageButton btnWatched = holder.swipeLayout.findViewById(R.id.imgMarkSeenDetail);
            holder.swipeLayout.removeSwipeListener(tadaSwipeListener);
            holder.swipeLayout.addSwipeListener(tadaSwipeListener);

            // The button tag mirrors the watched flag (1 watched, 0 not), so the click listener
            // can toggle without reading the model first.
            if (episode.watched) {
                btnWatched.setImageResource(R.drawable.ic_outline_check_circle_24);
                btnWatched.setTag(1);
            } else {
                btnWatched.setImageResource(R.drawable.ic_outline_remove_circle_outline_24);
                btnWatched.setTag(0);
            }

            float p = episode.progress;
            // Clamps progress and writes it back to the model: a watched episode with no recorded
            // progress shows a full bar, and values above 1 cannot overflow the track.
            if ((p == 0 && episode.watched) || p > 1) {
                p = 1;
                episode.progress = p;
            }
            // Posted so it runs after layout, when readOffView has a measured height; the bar
            // height is that height times progress, e.g. 200 px and 0.25 give 50 px.
            holder.readView.post(() -> {
                int h = (int) (((float) holder.readOffView.getMeasuredHeight()) * episode.progress);
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
                lParams.height = h;
                holder.readView.setLayoutParams(lParams);
            });


            // Strips the anime title from the episode title, and a remainder of five characters or
            // fewer gets the localized Episode word in front, so "Naruto 12" under "Naruto"
            // becomes "12" and is shown as "Episode 12".
            String epName = episode.title.replace(anime.title, "").trim();
            if (epName.length() <= 5)
                epName = context.getString(R.string.Episode) + " " + epName;
            holder.txtEpisodeName.setText(epName);

            // With both values set the line reads "duration [date]"; with one, that value alone;
            // with neither, the line is hidden.
            if (!AppUtils.isNullOrEmpty(episode.durationText)) {
                holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
                holder.txtEpisodeDetail.setText(episode.durationText);
                if (!AppUtils.isNullOrEmpty(episode.date)) {
                    String epDetails = episode.durationText + " [" + episode.date + "]";
                    holder.txtEpisodeDetail.setText(epDetails);
                }
            } else {
                if (!AppUtils.isNullOrEmpty(episode.date)) {
                    holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
                    holder.txtEpisodeDetail.setText(episode.date);
                } else {
                    holder.txtEpisodeDetail.setVisibility(View.GONE);
                }
            }

            // State 2 shows the finished size in blue, from the stored fileSize or, when that is
            // 0, the length of the .mp4 on disk; any other positive state shows grey progress of
            // the .download file; 0 or below clears the text.
            if (episode.downloadState > 0) {
                String s;
                if (episode.downloadState == 2) {
                    holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                    String episodeName = anime.title + "/" + episode.title + ".mp4";
                    long len = AppUtils.getFileLength(episodeName, AppUtils.storePath);
                    if (episode.fileSize == 0)
                        s = FileUtils.byteCountToDisplaySize(len);
                    else
                        s = FileUtils.byteCountToDisplaySize(episode.fileSize);
                } else {
                    holder.txtDownload.setTextColor(Color.GRAY);
                    String episodeName = anime.title + "/" + episode.title + ".mp4";
                    long len = AppUtils.getFileLength(episodeName + ".download", AppUtils.storePath);
                    // The percentage uses long arithmetic: 50,000,000 bytes of a 200,000,000 byte
                    // file gives 25%; a fileSize of 0 shows ---% instead of dividing by zero.
                    if (len == 0)
                        s = "0%";
                    else if (episode.fileSize == 0)
                        s = "---%";
                    else
                        s = (len * 100 / episode.fileSize) + "%";
                }
                holder.txtDownload.setText(s);
            } else
                holder.txtDownload.setText("");


            // Watched episodes are dimmed to half alpha in normal weight; unwatched ones are bold
            // and opaque. Both branches set every field because holders are reused.
            if (episode.watched) {
                holder.txtEpisodeName.setTypeface(null, Typeface.NORMAL);
                holder.txtEpisodeDetail.setTypeface(null, Typeface.NORMAL);
                holder.txtDownload.setTypeface(null, Typeface.NORMAL);
                holder.txtEpisodeName.setAlpha(0.5f);
                holder.txtEpisodeDetail.setAlpha(0.5f);
                holder.txtDownload.setAlpha(0.5f);
            } else {
                holder.txtEpisodeName.setTypeface(null, Typeface.BOLD);
                holder.txtEpisodeDetail.setTypeface(null, Typeface.BOLD);
                holder.txtDownload.setTypeface(null, Typeface.BOLD);
                holder.txtEpisodeName.setAlpha(1f);
                holder.txtEpisodeDetail.setAlpha(1f);
                holder.txtDownload.setAlpha(1f);
            }

            // Resolves the theme's plain and selection colours on every bind; both values are also
            // captured by the click and focus listeners below.
            final android.content.res.Resources.Theme theme = context.getTheme();
            final TypedValue value1 = new TypedValue();
            final TypedValue value2 = new TypedValue();
            theme.resolveAttribute(R.attr.backgroundColor, value1, true);
            theme.resolveAttribute(R.attr.color_drawer_selection, value2, true);
            final int backgroundColor = value1.data;
            final int selectedColor = value2.data;
            if (position == selected_position) {
                holder.contentLayout.setBackgroundColor(selectedColor);
            } else
                holder.contentLayout.setBackgroundColor(backgroundColor);

            // Copy of the shifted index for the lambdas; it indexes anime.episodes, not the
            // adapter.
            final int finalPosition = position;
            // Toggles the watched state from the tag and persists it, then rebinds this row so the
            // text styling follows the new state.
            btnWatched.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                ImageButton b = (ImageButton) view;
                if ((int) b.getTag() == 0) {
                    b.setImageResource(R.drawable.ic_outline_check_circle_24);
                    b.setTag(1);
                    //mark as watched
                    anime.episodes.get(finalPosition).watched = true;
                    AnimeRepository.save(anime);
                } else {
                    b.setImageResource(R.drawable.ic_outline_remove_circle_outline_24);
                    b.setTag(0);
                    // Unmarking reloads the anime and saves that copy, and clears the flag on the
                    // in-memory anime too, so the rebind shows it unwatched.
                    AnimeModel a = AppUtils.getInstance().reloadAnime(anime);
                    a.episodes.get(finalPosition).watched = false;
                    anime.episodes.get(finalPosition).watched = false;
                    AnimeRepository.save(a);
                }
                // Uses the holder's current adapter position rather than finalPosition, which is
                // one lower while the loading row is shown.
                notifyItemChanged(holder.getAdapterPosition());
            });

            // Works on the stored copy of the anime when one exists, otherwise on the in-memory
            // one, resetting the episode's download state, byte count and chunks before deleting
            // its files.
            btnDownload.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                try {
                    AnimeModel a = AnimeRepository.load(anime.title);
                    if (a == null)
                        a = anime;

                    final List<EpisodeModel> adaperEpisodes = a.episodes;
                    EpisodeModel ep = adaperEpisodes.get(finalPosition);
                    ep.downloadState = 0;
                    ep.downloadedBytes = 0;
                    ep.chunks.clear();
                    String episodeName = AppUtils.storePath + "/" + a.title + "/" + ep.title + ".mp4";
                    // Removes from the path every character that is not a word character, Cyrillic
                    // letter, slash, dot or hyphen.
                    episodeName = episodeName.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                    try {
                        // The finished .mp4 and the partial .download file are each deleted in
                        // their own try, so failing to delete one still attempts the other.
                        FileUtils.forceDelete(new File(episodeName));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    try {
                        FileUtils.forceDelete(new File(episodeName + ".download"));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // If no episode still has a positive download state, the anime is dropped from
                    // the download manager and from the DOWNLOAD preference list.
                    boolean animeEmpty = true;
                    for (EpisodeModel episodeFindEmpty : adaperEpisodes) {
                        if (episodeFindEmpty.downloadState > 0) {
                            animeEmpty = false;
                            break;
                        }
                    }
                    if (animeEmpty) {
                        AppUtils.getInstance().removeDownload(a.title);
                        ArrayList<String> anime_to_download = AppUtils.getInstance().getPrefs(context).getList("DOWNLOAD");
                        anime_to_download.remove(a.title);
                        AppUtils.getInstance().getPrefs(context).setList("DOWNLOAD", anime_to_download);
                    }
                    // Saves the edited copy, then asks the Detail activity to refresh its data.
                    AnimeRepository.save(a);
                    ((Detail) context).refreshData();

                } catch (Throwable t) {
                    // Any failure during the whole deletion is printed and swallowed, so the click
                    // does not propagate an exception.
                    t.printStackTrace();
                }

            });
            // Row taps open the player only when the adapter is hosted by the Detail activity.
            if (context instanceof Detail) {
                holder.contentLayout.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

                    setSelectedPos(finalPosition);
                    view.setBackgroundColor(selectedColor);
                    // Moves the title to the front of the RECENT list, removing any earlier entry
                    // so it appears once.
                    ArrayList<String> animeWatching = AppUtils.getInstance().getPrefs(context).getList("RECENT");
                    animeWatching.remove(anime.title);
                    animeWatching.add(0, anime.title);
                    AppUtils.getInstance().getPrefs(context).setList("RECENT", animeWatching);
                    AnimeRepository.save(anime);
                    // Start the episode player activity
                    AppUtils.currentAnime = anime;
                    // The player receives the episode index and anime title as extras, while the
                    // anime object itself travels through the static AppUtils.currentAnime.
                    Intent detailIntent = new Intent(context, Episode.class);
                    detailIntent.putExtra("iPosEpisode", finalPosition);
                    detailIntent.putExtra("AnimeName", anime.title);
                    safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, detailIntent);
                });
            }
            // In TV mode focus drives the highlight: a focused row takes the selection colour, an
            // unfocused one the plain background.
            if (AppUtils.isTvMode()) {
                holder.contentLayout.setOnFocusChangeListener((view, b) -> {
                    if (b)
                        view.setBackgroundColor(selectedColor);
                    else
                        view.setBackgroundColor(backgroundColor);
                });
            }

        }

    }

    @Override
    public int getItemCount() {
        // Example: 12 episodes while loading give 13 rows, row 0 being the indicator and rows 1 to
        // 12 mapping to episodes 0 to 11.
        return this.anime.episodes.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 during loading is type 0; every other row is an episode row.
        if (isLoading && position ==0){
            return 0;
        }
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Logs the call, then starts the activity from the given context; a null intent is ignored.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {

        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
