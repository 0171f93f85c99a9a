/*
 * Shows AnimeModel search results in a RecyclerView, with one extra loading row at the end while
 * isLoading is true. getItemViewType returns 1 for positions inside the list and 0 for the extra
 * row, and onCreateViewHolder inflates a result row or a progress bar to match. Tapping a result
 * marks it selected and stores it in AnimeRepository if its title is not yet stored. The tap then
 * puts the result in AppUtils.currentAnime and starts the Detail activity.
 */
package ani.appworld.ru.adapter;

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
import ani.appworld.ru.activity.Detail;
import ani.appworld.R;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {

    /**
     * Public so the owner can switch the trailing loading row on or off; getItemCount adds one
     * while it is true, and the owner must notify the adapter after changing it.
     */
    public boolean isLoading = true;
    private Context context;
    private int selected_position;
    private List<AnimeModel> animeList;

    public SearchAdapter(Context context, ArrayList<AnimeModel> animeList, int selected_position) {
        this.context = context;
        this.animeList = animeList;
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, final int i) {

        // The loading row's position equals the list size, so it has nothing to bind and returns
        // here.
        if (i >= animeList.size()) {
            return;
        }

        AnimeModel animeModel = animeList.get(i);
        if (animeModel == null) {
            return;
        }

        holder.txtAnime.setText(animeModel.title.replaceAll("&amp;", "&"));

        // The listener captures the position from this bind, so it reads animeList.get(i) at click
        // time.
        holder.itemView.setOnClickListener(view -> {
            int old_position = selected_position;
            selected_position = i;

            // Only the previously selected row is redrawn; the tapped row is coloured directly
            // below.
            if (old_position != selected_position)
                notifyItemChanged(old_position);

            AnimeModel selected = animeList.get(i);
            // The title serves as the lookup key, so a result is saved only once.
            if(!AnimeRepository.isStored(selected.title)){
                AnimeRepository.save(selected);
            }


            view.setBackgroundColor(Color.LTGRAY);

            // Shared static state, set before the activity is started.
            AppUtils.currentAnime = selected;

            Intent detail = new Intent(context, Detail.class);
            startActivityLogged(context, detail);
        });

        if (i == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (AppUtils.isTv()) {
            // On losing focus a row goes back to grey only if it is still the selected one.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(i == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
    }

    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 1 is a result row; type 0 is the loading row, which gets a null context.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_anime, parent, false);
            return new SearchHolder(context, view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
            return new SearchHolder(null, view);
        }

    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 20 results and isLoading true, getItemCount is 21 and position 20 is
        // type 0.
        return (position >= animeList.size()) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return animeList.size() + (isLoading ? 1 : 0);
    }

}
