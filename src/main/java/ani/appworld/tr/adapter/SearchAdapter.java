/*
 * Shows search results as a tappable list, with one extra progress row at the end while isLoading
 * is true. getItemCount and getItemViewType decide the rows together: real entries get view type 1
 * and the result layout, and the trailing position gets type 0 and the progress layout. Tapping a
 * row moves selected_position, repaints the old row, stores the anime in AnimeRepository if it is
 * not saved yet, puts it in AppUtils.currentAnime and opens Detail.
 */
package ani.appworld.tr.adapter;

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
import ani.appworld.module.SearchHolder;
import ani.appworld.module.AnimeModel;
import ani.appworld.tr.activity.Detail;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {

    private Context context;
    /**
     * Public so the caller can switch the footer on or off; changing it changes getItemCount, so
     * the adapter has to be notified after each change.
     */
    public boolean isLoading = true;
    private List<AnimeModel> animeList;
    /**
     * Index of the highlighted row; clicks update it, and each bind compares against it to choose
     * gray or transparent.
     */
    private int selected_position;

    public SearchAdapter(Context context, ArrayList<AnimeModel> animeList, int selected_position) {
        this.context = context;
        this.animeList = animeList;
        this.selected_position = selected_position;
    }


    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_animesearchupdate, parent, false);
            return new SearchHolder(context,view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_layout, parent, false);
            // The progress row gets no context; onBindViewHolder returns before touching its
            // views.
            return new SearchHolder(null,view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, int position) {
        // Positions at or past the list size are the progress row: with 3 results and isLoading
        // true the count is 4, and position 3 returns here.
        if (position >= animeList.size())
            return;

        AnimeModel anime = animeList.get(position);
        if (anime == null)
            return;

        // Only the "&amp;" entity is decoded in names.
        holder.txtAnime.setText(anime.title.replaceAll("&amp;", "&"));
        holder.itemView.setOnClickListener(v -> {
            // The old index is notified so its gray background is redrawn as transparent; the
            // tapped row is painted directly below rather than notified.
            int old = selected_position;
            selected_position = position;
            if (old != position)
                notifyItemChanged(old);
            AnimeModel tempanime = animeList.get(position);
            if (!AnimeRepository.isSaved(tempanime.title))
                AnimeRepository.save(tempanime);
            v.setBackgroundColor(Color.LTGRAY);
            // Set before Detail starts, because the chosen anime reaches it only through this
            // shared field; the intent carries no extras.
            AppUtils.currentAnime = tempanime;
            Intent intent = new Intent(context, Detail.class);
            startActivityLogged(context, intent);
        });

        if (position == selected_position)
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        else
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        // On television, focus moves through the rows instead of touch, so the focused row turns
        // gray and goes back to transparent when focus leaves.
        if (AppUtils.isTelevision()){
            holder.itemView.setOnFocusChangeListener(
                    (v, hasFocus) -> {
                        if (hasFocus) {
                            v.setBackgroundColor(Color.LTGRAY);
                        } else {
                            v.setBackgroundColor(Color.TRANSPARENT);
                        }
                    });
        }
    }

    // Logs the call, then starts the activity; a null intent is ignored
    public static void startActivityLogged(Context context, Intent intent) {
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
        // Matches onCreateViewHolder: 0 picks the progress layout and 1 the result layout.
        return position >= animeList.size() ? 0 : 1;
    }
}
