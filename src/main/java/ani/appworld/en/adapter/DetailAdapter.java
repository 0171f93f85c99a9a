/*
 * Shows an anime's episode list in a RecyclerView, with an extra loading row at the top while
 * isLoading is true. Each bind builds the row from its episode model: a cleaned-up label, a
 * duration/date line, download text, watched styling and a progress bar height. The bind also
 * attaches click handlers that change the model and save it through AnimeRepository. They then
 * rebind rows with notifyItemChanged, ask the hosting Detail activity to refresh, or open the
 * Episode activity. While the loading row is shown, adapter positions and episode indexes differ
 * by one, so the code converts between them both ways.
 */
package ani.appworld.en.adapter;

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
import ani.appworld.R;
import ani.appworld.en.activity.Detail;
import ani.appworld.en.activity.Episode;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.EpisodesHolder;

import app.support.AnimeRepository;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {
    /** One listener shared by every row, so a rebound row does not gain another. */
    private final SimpleSwipeListener tadaSwipeListener = new SimpleSwipeListener() {
        // Plays a short Tada animation on both action buttons each time a row's swipe layer opens.
        @Override
        public void onOpen(SwipeLayout layout) {
            YoYo.with(Techniques.Tada)
                    .duration(500)
                    .playOn(layout.findViewById(R.id.imgDelete));
            YoYo.with(Techniques.Tada)
                    .duration(500)
                    .playOn(layout.findViewById(R.id.imgMarkSeenDetail));
        }
    };
    /**
     * Public flag read on every bind and count; when true, adapter position 0 is the loading row
     * and every episode sits one position lower. Call notifyDataSetChanged after changing it, or
     * positions already shown will be off by one.
     */
    public boolean isLoading = true;
    /**
     * Holds an episode index, not an adapter position, because it is compared against the already
     * shifted position in onBindViewHolder.
     */
    private int selected_position;
    private AnimeModel anime;
    /**
     * Used for string resources, theme colours, preferences and starting activities, and cast to
     * Detail by the delete handler.
     */
    private Context context;

    public DetailAdapter(Context context, AnimeModel anime, int pos) {
        this.context = context;
        this.anime = anime;
        selected_position = pos;
    }

    @Override
    public EpisodesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is an episode row holding the context; any other type gets the loading layout
        // with a null context.
        if (viewType == 1) {
            // normal view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.anime_list_item_grid, parent, false);
            return new EpisodesHolder(context, view);
        } else {
            // loading view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
            return new EpisodesHolder(null, view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position can be the loading row, and only while isLoading is set.
        if (isLoading && position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodesHolder holder, int position) {

        // while loading, the first row is the loading indicator
        if (isLoading)
            position--;

        // Returns without binding the row when the shifted index is outside the list. Position 0
        // of a loading row becomes -1, so it is skipped here.
        if (position >= anime.episodes.size() || position < 0) {
            return;
        }

        AnimeModel.EpisodeModel episode = anime.episodes.get(position);
        if (episode == null) {
            return;
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottomWrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottomWrapper2));

        ImageButton btnDelete = (ImageButton) holder.swipeLayout.findViewById(R.id.imgDelete);
        ImageButton imgMarkSeenDetail = (ImageButton) holder.swipeLayout.findViewById(R.id.imgMarkSeenDetail);

        // Removing before adding keeps the listener registered once on a recycled layout.
        holder.swipeLayout.removeSwipeListener(tadaSwipeListener);
        holder.swipeLayout.addSwipeListener(tadaSwipeListener);

        // The tag stores the icon state (1 watched, 0 not) so the click handler can toggle it
        // without reading the model.
        if (episode.watched) {
            imgMarkSeenDetail.setImageResource(R.drawable.ic_outline_check_circle_24);
            imgMarkSeenDetail.setTag(1);
        } else {
            imgMarkSeenDetail.setImageResource(R.drawable.ic_outline_remove_circle_outline_24);
            imgMarkSeenDetail.setTag(0);
        }

        // Clamps progress into range: an episode marked watched with no progress shows as full,
        // and anything above 1 is capped at 1.
        if (episode.progress == 0 && episode.watched || episode.progress > 1)
            episode.progress = 1F;

        // Posted so it runs after layout, when readOffView has a measured height; for example, a
        // height of 120 px and progress 0.25 give a bar 30 px tall.
        holder.readView.post(() -> {
            int realHeight = (int) (holder.readOffView.getMeasuredHeight() * (episode.progress));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            params.height = realHeight ;
            holder.readView.setLayoutParams(params);
        });

        // Strips the anime title, then the greedy regex drops everything before the last
        // occurrence of the Episode resource text. The resource text is used as a regex pattern,
        // so any regex symbols in it take effect. For example, with the resource "Episode", "Show
        // - Episode 12" minus "Show" becomes "- Episode 12", then "Episode 12".
        String episodeName = episode.title.replace(anime.title, "")
                .trim()
                .replaceAll(".*" + context.getString(R.string.Episode), context.getString(R.string.Episode))
                .trim();

        // Short leftovers such as "12" are taken to be a bare number and are given the resource
        // prefix, giving "Episode 12".
        if (episodeName.length() <= 5) {
            episodeName = context.getString(R.string.Episode) + " " + episodeName;
        }

        holder.txtEpisodeName.setText(episodeName);

        // Shows the duration with the date in brackets, just the date, or nothing; the view is
        // hidden only when both are empty.
        if (!AppUtils.isEmptyText(episode.durationText)) {

            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.durationText);

            if (!AppUtils.isEmptyText(episode.date)) {
                String eDetail = episode.durationText + " " + "[" + episode.date + "]";
                holder.txtEpisodeDetail.setText(eDetail);
            }
        } else if (!AppUtils.isEmptyText(episode.date)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.date);
        } else {
            holder.txtEpisodeDetail.setVisibility(View.GONE);
        }

        // State 2 shows the size of the finished file; any other positive state shows percent
        // progress of the partial ".download" file.
        if (episode.downloadState > 0) {

            String textDownload = "";

            if (episode.downloadState == 2) {

                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));

                String fileName = anime.title + "/" + episode.title + ".mp4";
                File file = AppUtils.findFile(fileName, AppUtils.storePath);
                // Uses the size of the file on disk only when downloadedBytes is still 0; a
                // missing file counts as 0 bytes.
                long fileLength = file == null ? 0 : file.length();

                if (episode.downloadedBytes == 0) {
                    textDownload = FileUtils.byteCountToDisplaySize(fileLength);
                } else {
                    textDownload = FileUtils.byteCountToDisplaySize(episode.downloadedBytes);
                }

            } else {

                holder.txtDownload.setTextColor(Color.GRAY);

                String fileName = anime.title + "/" + episode.title + ".mp4" + ".download";
                File file = AppUtils.findFile(fileName, AppUtils.storePath);
                long downloadLengthSize = file == null ? 0 : file.length();

                // No partial file shows 0%. A zero downloadedBytes shows "---%" so the division
                // below never divides by zero.
                if (downloadLengthSize == 0) {
                    textDownload = "0%";
                } else if (episode.downloadedBytes == 0) {
                    textDownload = "---%";
                } else {
                    // Integer percent of the partial file size over downloadedBytes, for example
                    // 25,000,000 * 100 / 100,000,000 = 25%.
                    long per = (downloadLengthSize * 100 / episode.downloadedBytes);
                    textDownload = per + "%";
                }
            }

            holder.txtDownload.setText(textDownload);
        } else {
            holder.txtDownload.setText("");
        }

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

        // Resolves the theme colours on every bind and captures them in the click and focus
        // listeners below; each TypedValue's data holds a colour int only when the attribute
        // resolves to a colour.
        Resources.Theme theme = context.getTheme();

        TypedValue backgroundColor = new TypedValue();
        TypedValue accentColor = new TypedValue();
        theme.resolveAttribute(com.google.android.material.R.attr.backgroundColor, backgroundColor, true);
        theme.resolveAttribute(R.attr.colorPrimaryContainer, accentColor, true);
        int bgColor = backgroundColor.data;
        int accentColorValue = accentColor.data;

        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(accentColorValue);
        } else {
            holder.contentLayout.setBackgroundColor(bgColor);
        }

        // An effectively final copy of the episode index, so the lambdas below can capture it.
        int computePosition = position;

        imgMarkSeenDetail.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(view);

            ImageButton _imgMarkSeenDetail = (ImageButton) view;

            // Reads the 0/1 tag set during bind or by an earlier click; the icon and tag are
            // flipped at once, then the model follows.
            int tag = (int) _imgMarkSeenDetail.getTag();

            if (tag == 0) {
                _imgMarkSeenDetail.setImageResource(R.drawable.ic_outline_check_circle_24);
                _imgMarkSeenDetail.setTag(1);

                AnimeModel.EpisodeModel e = anime.episodes.get(computePosition);

                e.watched = true;

                AnimeRepository.saveAnime(anime);

            } else {
                _imgMarkSeenDetail.setImageResource(R.drawable.ic_outline_remove_circle_outline_24);
                _imgMarkSeenDetail.setTag(0);

                // Unmarking loads the stored copy of the anime and saves that copy, and also
                // updates the in-memory anime.
                AnimeModel animeFound = AppUtils.getDatabase().reloadAnime(anime);

                anime.episodes.get(computePosition).watched = false;

                AnimeModel.EpisodeModel e = animeFound.episodes.get(computePosition);

                e.watched = false;

                AnimeRepository.saveAnime(animeFound);
            }


            // Converts the episode index back to an adapter position before rebinding the row.
            notifyItemChanged(computePosition + (isLoading ? 1 : 0));
        });

        btnDelete.setOnClickListener(view -> {

            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(view);

            try {

                // Uses the stored copy of the anime when there is one by this title; otherwise it
                // resets the in-memory one.
                AnimeModel animeFound = AnimeRepository.findAnime(anime.title);

                if (animeFound == null) {
                    animeFound = anime;
                }

                AnimeModel.EpisodeModel e = animeFound.episodes.get(computePosition);

                e.downloadState = 0;
                e.downloadedBytes = 0;
                e.chunks.clear();

                String mFileName = AppUtils.storePath + "/"
                        + animeFound.title + "/" + e.title + ".mp4";

                // Removes every character that is not a word character, a Cyrillic letter, a
                // digit, an underscore, a slash, a dot or a hyphen, spaces included. For example,
                // "Show A/Ep 1.mp4" becomes "ShowA/Ep1.mp4".
                mFileName = mFileName.replaceAll("[^\\w\u0410-\u044F0-9_/.-]+", "");

                // The finished file and the partial ".download" file are deleted in separate try
                // blocks, so if deleting the first one throws, the second is still attempted.
                try {
                    File file = new File(mFileName);
                    FileUtils.forceDelete(file);
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }

                try {
                    File file = new File(mFileName + ".download");
                    FileUtils.forceDelete(file);
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }

                // drop the anime from the downloads when none of its episodes is downloaded any more
                boolean result = true;
                // Stops at the first episode that still has any download state; result stays true
                // only when none does.
                for (AnimeModel.EpisodeModel episodeModel : animeFound.episodes) {
                    if (episodeModel.downloadState > 0) {
                        result = false;
                        break;
                    }
                }

                // Removes the title both from the database's download records and from the
                // "DOWNLOAD" preference list.
                if (result) {
                    AppUtils.getDatabase().removeDownload(animeFound.title);
                    ArrayList<String> results = AppUtils.getDatabase().getPrefs(context).getList("DOWNLOAD");
                    results.remove(animeFound.title);
                    AppUtils.getDatabase().getPrefs(context).setList("DOWNLOAD", results);
                }

                AnimeRepository.saveAnime(animeFound);
                // Runs after the save, so the saved reset stays in place even if the context is
                // not a Detail, in which case the ClassCastException is caught by the outer
                // handler.
                Detail detail = (Detail) context;

                detail.refreshData();

            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        });

        // Tapping a row to open it is only wired when the adapter is hosted by a Detail activity.
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener(view -> {

                YoYo.with(Techniques.Shake)
                        .duration(200)
                        .playOn(holder.itemView);

                // Moves the highlight: the old selected row is rebound with the plain background
                // (if it is still a valid index), and the tapped view is painted at once.
                int previousPosition = selected_position;
                setSelectedPos(computePosition);
                if (previousPosition != computePosition && previousPosition >= 0
                        && previousPosition < anime.episodes.size()) {
                    notifyItemChanged(previousPosition + (isLoading ? 1 : 0));
                }

                view.setBackgroundColor(accentColorValue);

                // Moves the title to the front of the "RECENT" list without duplicating it; for
                // example, [A, B, C] with B tapped becomes [B, A, C].
                ArrayList<String> results = AppUtils.getDatabase().getPrefs(context).getList("RECENT");
                results.remove(anime.title);
                results.add(0, anime.title);
                AppUtils.getDatabase().getPrefs(context).setList("RECENT", results);

                AnimeRepository.saveAnime(anime);

                // Sets the shared current anime before the Episode activity starts; the intent
                // carries only the episode index and title.
                AppUtils.currentAnime = anime;

                Intent intent = new Intent(context, Episode.class);
                intent.putExtra("iPosEpisode", computePosition);
                intent.putExtra("AnimeName", anime.title);
                startActivitySafely(context, intent);
            });
        }

        if (AppUtils.isTvDevice()) {
            // On TV devices, focus stands in for touch, so the focused row takes the accent colour
            // and loses it again when focus leaves.
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(accentColorValue);
                } else {
                    v.setBackgroundColor(bgColor);
                }
            });
        }

    }

    /**
     * Returns without doing anything when the intent is null; otherwise it starts the activity
     * from the given context.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // One more than the episode count while the loading row is shown.
        return anime.episodes.size() + (isLoading ? 1 : 0);
    }

    /**
     * Expects an episode index; the caller must rebind affected rows for the highlight to change.
     */
    public void setSelectedPos(int pos) {
        selected_position = pos;
    }
}
