/*
 * Binds the episodes of one AnimeModel, read live from anime.episodes, so the rows follow whatever
 * the model holds when notified. isLoading adds a progress row after the episodes. selectedPos
 * marks one row, and setSelectedPos redraws every row. Tap handling is attached only when the
 * context is a Detail.
 */
package ani.appworld.th.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.module.AnimeModel;
import ani.appworld.th.activity.Detail;
import ani.appworld.th.activity.Episode;

/**
 * The episodes of an anime (Detail's list, Episode's episode dialog): the selected (last watched or
 * playing) row is marked, watched rows are dimmed. In Detail a tap hands the anime over in
 * AppUtils.currentAnime and opens Episode at that episode (extras iPosEpisode, AnimeName); Episode
 * handles taps on its dialog itself.
 */
public class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final AnimeModel anime;
    private int selectedPos;
    public boolean isLoading = true;

    public DetailAdapter(Context context, AnimeModel anime, int selectedPos) {
        this.context = context;
        this.anime = anime;
        // A value of -1, or any index outside the list, marks no row.
        this.selectedPos = selectedPos;
    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
        // Redraws every row so both the old and the new selection update.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position < anime.episodes.size() ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.item_list_search_anime : R.layout.progressbar_loading;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() != 1 || position >= anime.episodes.size()) return;
        AnimeModel.EpisodeModel episode = anime.episodes.get(position);
        TextView title = holder.itemView.findViewById(R.id.txtAnime);
        title.setText(episode.title);
        // Watched episodes are drawn at half opacity.
        title.setAlpha(episode.watched ? 0.5f : 1f);
        holder.itemView.setBackgroundColor(position == selectedPos ? Color.LTGRAY : Color.TRANSPARENT);
        if (context instanceof Detail) {
            holder.itemView.setOnClickListener(v -> {
                // Uses the adapter position at tap time rather than the bound position, which can
                // be stale. It is -1 (NO_POSITION) if the row was removed before the tap.
                int clicked = holder.getAdapterPosition();
                // The row is marked before Episode opens, so it shows as selected when the user
                // comes back.
                setSelectedPos(clicked);
                AppUtils.currentAnime = anime;
                context.startActivity(new Intent(context, Episode.class)
                        .putExtra("iPosEpisode", clicked)
                        .putExtra("AnimeName", anime.title));
            });
        }
    }

    @Override
    public int getItemCount() {
        return anime.episodes.size() + (isLoading ? 1 : 0);
    }
}
