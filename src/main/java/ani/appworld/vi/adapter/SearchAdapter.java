/*
 * Shows anime titles and, while isLoading is true, one extra row after them for a loading
 * indicator. getItemViewType returns 1 for data rows and 0 for that trailing row, and
 * onCreateViewHolder inflates a different layout for each type. A click moves the highlight,
 * stores the anime through AnimeRepository if no entry with its title is saved, puts it into
 * AppUtils.currentAnime and starts Detail.
 */
package ani.appworld.vi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.module.SearchHolder;
import ani.appworld.module.AnimeModel;
import ani.appworld.vi.activity.Detail;
import ani.appworld.R;

import app.support.AnimeRepository;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {

    private final List<AnimeModel> animeList;
    private final Context context;
    /**
     * Row that carries the highlight; the click listener changes it and rebinds the row that held
     * it before.
     */
    private int selected_position;

    /**
     * getItemCount reads this flag, so changing it changes the row count and needs a matching
     * notify call for the loader row to appear or disappear.
     */
    public boolean isLoading = true;
    public SearchAdapter(Context context, ArrayList<AnimeModel> animeList, int selected_position) {
        this.context = context;
        this.animeList = animeList;
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchHolder holder, final int position) {
        // The loading row sits at position animeList.size(), so its bind returns here without
        // touching the progress layout.
        if(position >= animeList.size()) return;
        final AnimeModel anime = animeList.get(position);
        if (anime == null) return;

        // Only the "&amp;" entity is decoded; any other entities stay as they are.
        holder.txtAnime.setText(anime.title.replaceAll("&amp;","&"));
        holder.itemView.setOnClickListener(v1 -> {
            // Redraws the previously selected row so that only one row stays highlighted. The
            // clicked view is coloured directly, without a rebind.
            // The current adapter position is read at click time, since the bound position can go
            // stale if the list changes before the click.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= animeList.size()) return;
            int previous = selected_position;
            selected_position = pos;
            if (previous != pos) notifyItemChanged(previous);

            AnimeModel data = animeList.get(pos);
            // The saved check is keyed by title, so a second anime with the same title is not
            // saved again.
            if (!AnimeRepository.isSaved(data.title)) {
                AnimeRepository.saveAnime(data);
            }

            v1.setBackgroundColor(0xFFCCCCCC);

            // Set before startActivity so the value is already in place when Detail is launched.
            AppUtils.currentAnime = data;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        });
        // Set on every bind because holders are recycled; otherwise a reused view could keep the
        // highlight of an earlier row.
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(0xFFCCCCCC);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (AppUtils.isTv()){
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(0xFFCCCCCC);
                } else {
                    // Unlike the click listener, this compares the position captured at bind time
                    // with selected_position as it stands when focus leaves.
                    v.setBackgroundColor(position == selected_position ? 0xFFCCCCCC : 0);
                }
            });
        }
    }

    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType 1 is a data row; every other type gets the progress layout, whose holder is
        // given a null context.
        if (viewType == 1){
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_search_anime, viewGroup, false);
            return new SearchHolder(context, view);
        }
        else{
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progressbar_loading, viewGroup, false);
            return new SearchHolder(null, view);
        }
    }

    @Override
    public int getItemCount() {
        // For example, 20 anime with isLoading true give 21 rows; the last, at position 20, has
        // type 0.
        return animeList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return (position >= animeList.size()) ? 0 : 1;
    }
}
