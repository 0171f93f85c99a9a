/*
 * Lists search results and, while isLoading is true, one extra progress row after them. Tapping a
 * result marks it as the selected row in light grey and stores it in AnimeRepository if its title
 * is not stored yet. It then puts the result in AppUtils.currentAnime and opens the Detail screen.
 * On TV, focus also paints the light grey highlight.
 */
package ani.appworld.en.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.en.activity.Detail;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.SearchHolder;
import ani.appworld.R;

import com.safedk.android.utils.Logger;

import app.support.AnimeRepository;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {
    /**
     * Adds the progress footer row to the count; callers change this flag and must notify the
     * adapter.
     */
    public boolean isLoading = true;
    /**
     * Adapter position of the highlighted row.
     */
    private int selected_position;
    private Context context;
    private List<AnimeModel> animeList;

    public SearchAdapter(Context context, ArrayList<AnimeModel> animeList, int selected_position) {
        this.context = context;
        this.animeList = animeList;
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, final int position) {
        // A position past the list is the progress row, which has nothing to bind.
        if (position >= animeList.size()) return;
        final AnimeModel anime = animeList.get(position);
        if (anime == null) return;
        // Only the &amp; entity is turned back into &; any other entity stays as it is.
        holder.txtAnime.setText(anime.title.replaceAll("&amp;", "&"));
        // The listener reads the current adapter position at click time, since the bind-time
        // position goes stale if the list changes without a rebind.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= animeList.size()) return;
            int last_position = selected_position;
            selected_position = pos;
            // Only the old row is rebound; the tapped row is coloured directly below. For example,
            // with row 3 selected, tapping row 5 redraws row 3 transparent and turns row 5 light
            // grey.
            if (last_position != pos) {
                notifyItemChanged(last_position);
            }
            AnimeModel model = animeList.get(pos);
            if(!AnimeRepository.isStored(model.title)) {
                AnimeRepository.saveAnime(model);
            }
            v.setBackgroundColor(Color.LTGRAY);
            // Set before the activity starts, so the model is in place when Detail opens.
            AppUtils.currentAnime = model;
            Intent intent = new Intent(context, Detail.class);
            startActivity(context, intent);
        });
        // Every bind sets the background, because a recycled view may still carry an earlier
        // highlight.
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (AppUtils.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    // Reads the position when focus is lost, so a row selected after this bind
                    // still keeps its grey.
                    v.setBackgroundColor(holder.getAdapterPosition() == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
    }

    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a result row; any other type is the progress footer, whose holder gets a null
        // context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_search_anime, parent, false);
            return new SearchHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progressbar_loading, parent, false);
            return new SearchHolder(null, view);
        }
    }

    /**
     * Logs a fixed marker line, then starts the activity; a null intent is ignored.
     */
    public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return animeList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the list size, meaning the footer, are type 0.
        return position >= animeList.size() ? 0 : 1;
    }
}
