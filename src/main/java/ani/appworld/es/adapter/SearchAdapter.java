/*
 * Shows anime search results as a list of titles, with an optional loading row at the end. While
 * isLoading is true the count includes one extra position of view type 0, which inflates a
 * progress bar and is skipped when bound. Tapping a title makes it the selected position and
 * repaints the old selection. It also stores the anime in AnimeRepository if its title is not
 * already stored, sets it as AppUtils.currentAnime and opens the Detail screen. The selected row
 * has a light gray background, and in TV mode focus shows the same gray.
 */
package ani.appworld.es.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.es.activity.Detail;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.SearchHolder;
import ani.appworld.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;

public  class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {
    /**
     * Public so the caller can switch the trailing loading row on or off; it starts true, so a new
     * adapter shows the progress row until cleared.
     */
    public boolean isLoading;
    private Context context;
    private int selected_position;
    private List<AnimeModel> animeList;

    public SearchAdapter(Context context, ArrayList<AnimeModel> animeList, int selected_position){
        this.isLoading = true;
        this.context = context;
        this.animeList = animeList;
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, int position) {
        // The loading row sits at position animeList.size(): with 10 results and isLoading true
        // the count is 11, and position 10 returns here.
        if(position >= animeList.size()) return;

        AnimeModel anime = animeList.get(position);

        if(anime == null){
            return;
        }

        // Turns the HTML entity for an ampersand back into a plain ampersand before display.
        holder.txtAnime.setText(anime.title.replaceAll("&amp;", "&"));

        // The click handler reads the current adapter position, since the bound position can go
        // stale if the list changes before the click.
        holder.itemView.setOnClickListener(v -> {
            int previous_pos = selected_position;
            int pos = holder.getAdapterPosition();
            if(pos == RecyclerView.NO_POSITION || pos >= animeList.size()) return;
            selected_position = pos;

            // Only the old row is notified; the tapped row is painted gray directly below.
            if(previous_pos != pos) {
                notifyItemChanged(previous_pos);
            }

            AnimeModel anime2 = animeList.get(pos);

            // Saved only when the title is not already stored, so repeated taps add no duplicates.
            if(!AnimeRepository.isStored(anime2.title)){
                AnimeRepository.save(anime2);
            }

            v.setBackgroundColor(Color.LTGRAY);
            AppUtils.currentAnime = anime2;

            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        });

        if(position == selected_position){
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        }else{
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if(AppUtils.isTvMode()){
            final int normal = 0x00000000;
            final int focused = Color.LTGRAY;

            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if(hasFocus){
                    view.setBackgroundColor(focused);
                }else{
                    // On focus loss the position captured at bind time is checked against the
                    // current selection, so the selected row keeps its gray.
                    view.setBackgroundColor(position == selected_position ? focused : normal);
                }
            });
        }
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 1 for positions inside the list; any other type is the loading
        // row, whose holder gets a null context.
        if(viewType == 1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_anime, parent, false);
            return new SearchHolder(context, view);
        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
            return new SearchHolder(null, view);
        }
    }

    @Override
    public int getItemCount() {
        // For example 20 results with isLoading true give 21 rows.
        return animeList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= animeList.size()) {
            return 0;
        } else {
            return 1;
        }
    }
}
