package ani.appworld;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import android.app.Activity;

import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import ani.appworld.module.EpisodesHolder;

import app.support.AnimeRepository;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * What every language's episode rows show (each passes its own Detail and Episode screens).
 * Episode rows of a Detail (and of Episode's episode-list dialog). A row shows the episode's
 * name, duration and date, its watched part as a bar, and its download state; swiping reveals
 * "delete the downloaded file" and "watched" buttons. Inside Detail a tap opens Episode with the
 * anime in AppUtils.currentAnime and the extras "iPosEpisode" (index in anime.episodes) and
 * "AnimeName" (anime.title), and a long press picks the episode for Detail's "delete selected".
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodesHolder> {

    /**
     * While true, row 0 is the loading row and every episode row sits one position lower; changing
     * this flag changes getItemCount and getItemViewType, so the list must be refreshed with it.
     */
    public boolean isLoading = true;
    private final AnimeModel anime;
    /** Index into anime.episodes of the highlighted (last opened) episode. */
    private int selected_position;
    private final Context context;
    private final Class<? extends Activity> detailClass;
    private final Class<? extends Activity> episodeClass;
    /** One listener shared by every row, so a rebound row does not gain another. */
    private final SimpleSwipeListener swipeListener = new SimpleSwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.imgDelete));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.imgMarkSeenDetail));
        }
    };

    public EpisodeListAdapter(Context c, AnimeModel anime, int selected_position,
                              Class<? extends Activity> detailClass, Class<? extends Activity> episodeClass) {
        this.context = c;
        this.anime = anime;
        this.selected_position = selected_position;
        this.detailClass = detailClass;
        this.episodeClass = episodeClass;
    }

    /** Detail shows the anime again after a change of its rows (its refreshData). */
    protected void refreshDetail(Context detail) {
    }

    public void setSelectedPos(int pos) {
        this.selected_position = pos;
    }

    @NonNull
    @Override
    public EpisodesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.anime_list_item_grid, parent, false);
            return new EpisodesHolder(context, view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
        return new EpisodesHolder(null, view);
    }

    /** The stored file of an episode (storePath/<anime>/<episode>.mp4[.download]) or null. */
    private File storedFile(EpisodeModel episode, String suffix) {
        return AppUtils.findFile(anime.title + "/" + episode.title + ".mp4" + suffix, AppUtils.storePath);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodesHolder holder, int position) {
        if (this.isLoading)
            position--;
        if (position < 0 || position >= anime.episodes.size() || holder.swipeLayout == null)
            return;
        final EpisodeModel episode = anime.episodes.get(position);
        if (episode == null)
            return;

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottomWrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottomWrapper2));
        final ImageButton btnDownload = holder.swipeLayout.findViewById(R.id.imgDelete);
        final ImageButton btnWatched = holder.swipeLayout.findViewById(R.id.imgMarkSeenDetail);
        holder.swipeLayout.removeSwipeListener(swipeListener);
        holder.swipeLayout.addSwipeListener(swipeListener);

        if (episode.watched) {
            btnWatched.setImageResource(R.drawable.ic_outline_check_circle_24);
            btnWatched.setTag(1);
        } else {
            btnWatched.setImageResource(R.drawable.ic_outline_remove_circle_outline_24);
            btnWatched.setTag(0);
        }

        // A watched episode with no recorded progress, or progress above 1, shows a full bar.
        if ((episode.progress == 0 && episode.watched) || episode.progress > 1)
            episode.progress = 1;
        final float progress = episode.progress;
        holder.readView.post(() -> {
            int h = (int) (((float) holder.readOffView.getMeasuredHeight()) * progress);
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            lParams.height = h;
            holder.readView.setLayoutParams(lParams);
        });

        // The anime title is stripped from the episode name; a short remainder such as "3" gets
        // the word "Episode" put in front of it.
        String epName = episode.title.replace(anime.title, "").trim();
        if (epName.length() <= 5)
            epName = context.getString(R.string.Episode) + " " + epName;
        // Episodes picked for Detail's "delete selected" carry a check mark.
        holder.txtEpisodeName.setText(episode.selected ? "\u2714 " + epName : epName);

        String detail = episode.durationText;
        if (!AppUtils.isNullOrEmpty(episode.date))
            detail = AppUtils.isNullOrEmpty(detail) ? episode.date : detail + " [" + episode.date + "]";
        if (AppUtils.isNullOrEmpty(detail)) {
            holder.txtEpisodeDetail.setVisibility(View.GONE);
        } else {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(detail);
        }

        // State 2 shows the finished file's size; state 1 (queued or running) what has arrived.
        if (episode.downloadState == 2) {
            holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            File file = storedFile(episode, "");
            long len = file != null ? file.length() : episode.downloadedBytes;
            holder.txtDownload.setText(FileUtils.byteCountToDisplaySize(len));
        } else if (episode.downloadState == 1) {
            holder.txtDownload.setTextColor(Color.GRAY);
            File part = storedFile(episode, ".download");
            long len = part != null ? part.length() : episode.downloadedBytes;
            holder.txtDownload.setText(len == 0 ? "0%" : FileUtils.byteCountToDisplaySize(len) + "...");
        } else {
            holder.txtDownload.setText("");
        }

        int style = episode.watched ? Typeface.NORMAL : Typeface.BOLD;
        float alpha = episode.watched ? 0.5f : 1f;
        holder.txtEpisodeName.setTypeface(null, style);
        holder.txtEpisodeDetail.setTypeface(null, style);
        holder.txtDownload.setTypeface(null, style);
        holder.txtEpisodeName.setAlpha(alpha);
        holder.txtEpisodeDetail.setAlpha(alpha);
        holder.txtDownload.setAlpha(alpha);

        final android.content.res.Resources.Theme theme = context.getTheme();
        final TypedValue value1 = new TypedValue();
        final TypedValue value2 = new TypedValue();
        theme.resolveAttribute(com.google.android.material.R.attr.backgroundColor, value1, true);
        theme.resolveAttribute(R.attr.color_drawer_selection, value2, true);
        final int backgroundColor = value1.data;
        final int selectedColor = value2.data;
        holder.contentLayout.setBackgroundColor(position == selected_position ? selectedColor : backgroundColor);

        final int finalPosition = position;
        btnWatched.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            ImageButton b = (ImageButton) view;
            boolean watched = (int) b.getTag() == 0;
            b.setImageResource(watched ? R.drawable.ic_outline_check_circle_24 : R.drawable.ic_outline_remove_circle_outline_24);
            b.setTag(watched ? 1 : 0);
            // The stored copy is brought in first, so what other screens recorded stays.
            AppUtils.getInstance().refreshAnime(anime);
            if (finalPosition < anime.episodes.size()) {
                anime.episodes.get(finalPosition).watched = watched;
                AnimeRepository.save(anime);
            }
            notifyItemChanged(isLoading ? finalPosition + 1 : finalPosition);
        });

        btnDownload.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            try {
                deleteDownload(finalPosition);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });

        // Opening an episode is wired up only inside Detail (Episode's dialog handles its taps).
        if (detailClass.isInstance(context)) {
            holder.contentLayout.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                setSelectedPos(finalPosition);
                view.setBackgroundColor(selectedColor);
                // RECENT holds the title once, as the newest entry.
                ArrayList<String> animeWatching = AppUtils.getInstance().listStore(context).getList("RECENT");
                animeWatching.remove(anime.title);
                animeWatching.add(0, anime.title);
                AppUtils.getInstance().listStore(context).setList("RECENT", animeWatching);
                AnimeRepository.save(anime);
                AppUtils.currentAnime = anime;
                Intent episodeIntent = new Intent(context, episodeClass);
                episodeIntent.putExtra("iPosEpisode", finalPosition);
                episodeIntent.putExtra("AnimeName", anime.title);
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, episodeIntent);
            });
            // A long press picks the episode for (or drops it from) Detail's "delete selected".
            holder.contentLayout.setOnLongClickListener(view -> {
                episode.selected = !episode.selected;
                notifyItemChanged(isLoading ? finalPosition + 1 : finalPosition);
                return true;
            });
        }
        if (AppUtils.isTvMode()) {
            holder.contentLayout.setOnFocusChangeListener((view, b) ->
                    view.setBackgroundColor(b ? selectedColor : backgroundColor));
        }
    }

    /**
     * Deletes one episode's stored file and resets its download state; an anime left with no
     * downloaded or queued episode leaves the DOWNLOAD list.
     */
    private void deleteDownload(int position) {
        AnimeModel a = AnimeRepository.find(anime.title);
        if (a == null)
            a = anime;
        final List<EpisodeModel> episodes = a.episodes;
        if (position >= episodes.size())
            return;
        EpisodeModel ep = episodes.get(position);
        ep.downloadState = 0;
        ep.downloadedBytes = 0;
        ep.chunks.clear();
        String episodePath = (AppUtils.storePath + "/" + a.title + "/" + ep.title)
                .replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
        FileUtils.deleteQuietly(new File(episodePath + ".mp4"));
        FileUtils.deleteQuietly(new File(episodePath + ".mp4.download"));
        boolean animeEmpty = true;
        for (EpisodeModel other : episodes) {
            if (other.downloadState > 0) {
                animeEmpty = false;
                break;
            }
        }
        if (animeEmpty) {
            a.downloaded = false;
            ArrayList<String> toDownload = AppUtils.getInstance().listStore(context).getList("DOWNLOAD");
            toDownload.remove(a.title);
            AppUtils.getInstance().listStore(context).setList("DOWNLOAD", toDownload);
        }
        a.storageSize = AppUtils.getInstance().getStorageSize(AppUtils.storePath + "/" + a.title);
        AnimeRepository.save(a);
        AppUtils.getInstance().refreshAnime(anime);
        if (detailClass.isInstance(context))
            refreshDetail(context);
        else
            notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.anime.episodes.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return (isLoading && position == 0) ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /** Logs the call, ignores a null intent, and otherwise starts the activity. */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
