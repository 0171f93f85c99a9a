/*
 * Lists search results, followed by a spinner row at the end while isLoading is true. View type 1
 * is a result and 0 is the loading row. Tapping a result updates the grey selection highlight and
 * stores the anime in AnimeRepository if its title is not already saved. It then places the anime
 * in AppUtils.currentAnime and starts the Detail activity.
 */
package ani.appworld.pl.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.SearchHolder;
import ani.appworld.pl.activity.Detail;
import ani.appworld.R;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {

    /**
     * Read by getItemCount on every call; callers that flip it must notify the adapter so the
     * extra row appears or disappears.
     */
    public boolean isLoading = true;
    private Context context;
    private List<AnimeModel> animeList;
    private int selected_position;

    public SearchAdapter(Context context, ArrayList<AnimeModel> animeList, int selected_position) {
        this.context = context;
        this.animeList = animeList;
        this.selected_position = selected_position;
    }

    @Override
    public int getItemCount() {
        // Example: 20 results while loading gives 21 rows, and position 20 is the spinner.
        return animeList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last result maps to the loading type 0.
        return position >= animeList.size() ? 0 : 1;
    }


    @Override
    public SearchHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_search_anime, viewGroup, false);
            return new SearchHolder(context, v);
        } else { //LOADING TAB
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progressbar_loading, viewGroup, false);
            // The loading holder is built with a null context.
            return new SearchHolder(null, v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, final int position) {
        // The loading row has nothing to bind.
        if (position >= animeList.size()) return;

        AnimeModel anime = animeList.get(position);
        // A null entry leaves the recycled holder with whatever it showed before.
        if (anime == null) return;

        // The HTML entity is decoded only for display; the stored title keeps "&amp;".
        holder.txtAnime.setText(anime.title.replaceAll("&amp;", "&"));
        // The previous selection is rebound so it turns transparent again; the tapped view is
        // painted grey directly rather than being rebound.
        holder.itemView.setOnClickListener(v -> {
            int old_pos = selected_position;
            selected_position = position;
            if (old_pos != selected_position) {
                notifyItemChanged(old_pos);
            }

            AnimeModel item = animeList.get(position);
            // The repository is keyed by title here, so an anime already saved under the same
            // title is not written again.
            if (!AnimeRepository.isSaved(item.title))
                AnimeRepository.saveAnime(item);

            v.setBackgroundColor(Color.LTGRAY);
            // The chosen anime is handed to Detail through this static field rather than through
            // intent extras.
            AppUtils.currentAnime = item;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        });
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        // In TV mode focus alone drives the grey highlight, so moving focus off the selected row
        // clears its grey until it is rebound.
        if (AppUtils.isTvMode())
            holder.itemView.setOnFocusChangeListener((view, isFocused) -> {
                if (isFocused) view.setBackgroundColor(Color.LTGRAY);
                else view.setBackgroundColor(Color.TRANSPARENT);
            });

    }

}
