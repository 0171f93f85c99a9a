/*
 * Shows search results as a list of titles. While isLoading is true, one extra progress row is
 * added at the end. getItemViewType returns 1 for result rows and 0 for the trailing slot, and
 * onCreateViewHolder inflates the result layout or the progress layout to match. Clicking a result
 * marks it selected in light grey and repaints the previous selection. It then stores the model in
 * AnimeRepository if its title is absent, sets it as AppUtils.currentAnime and opens the Detail
 * screen. selected_position is shared by binding, click handling and TV focus handling.
 */
package ani.appworld.ar.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.ar.activity.Detail;
import ani.appworld.module.SearchHolder;
import ani.appworld.module.AnimeModel;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {
    /**
     * Toggling this changes getItemCount by one. The caller must notify the adapter for the
     * progress row to appear or disappear.
     */
    public boolean isLoading = true;
    private Context context;
    private List<AnimeModel> animeList;
    private int selected_position = 0;

    public SearchAdapter(Context context, ArrayList<AnimeModel> data, int selected_position) {
        this.context = context;
        this.animeList = data;
        this.selected_position = selected_position;
    }


    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, int position) {
        // The progress row sits at index animeList.size(), so binding returns here and leaves the
        // loading view as inflated.
        if (position >= animeList.size()) return;
        AnimeModel anime = animeList.get(position);
        if (anime == null) return;
        // HTML-escaped ampersands in titles are turned back into "&" for display.
        holder.txtAnime.setText(anime.title.replaceAll("&amp;", "&"));

        holder.itemView.setOnClickListener(v -> {
            int prev_selected_position = selected_position;
            // The current adapter position is read at click time, since the bound position can
            // go stale if the list changes before the click.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= animeList.size()) return;
            selected_position = pos;
            if (prev_selected_position != selected_position) {
                // Only the previously selected row is rebound. The clicked row is repainted
                // directly a few lines below.
                notifyItemChanged(prev_selected_position);
            }
            AnimeModel model = animeList.get(pos);
            // The model is saved only when its title is not yet stored, so repeated clicks on the
            // same title add nothing new.
            if (!AnimeRepository.contains(model.title)){
                AnimeRepository.save(model);
            }
            v.setBackgroundColor(Color.LTGRAY);
            AppUtils.currentAnime = model;
            Intent intent = new Intent(context, Detail.class);
            startActivitySafely(context, intent);
        });
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (AppUtils.isTv()){
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    // Unlike the drawer adapter, this reads selected_position when focus is lost,
                    // so it reflects clicks made after the bind.
                    v.setBackgroundColor(holder.getAdapterPosition() == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
    }

    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_anime, parent, false);
            return new SearchHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
            // Progress rows receive a null context.
            return new SearchHolder(null, view);
        }
    }

    /**
     * Logs a marker line, then starts the activity. A null intent starts nothing.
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
        // For example, 20 results while loading give 21 rows. After loading finishes they give 20.
        int PROGRESS_BAR_SIZE = isLoading ? 1 : 0;
        return animeList.size() + PROGRESS_BAR_SIZE;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any index at or past the end of the data, which is only the progress slot, is view type
        // 0.
        if (position >= animeList.size()) return 0;
        return 1;
    }
}
