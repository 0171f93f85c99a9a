/*
 * Shows search results with an optional trailing loading row. While isLoading is true,
 * getItemCount reports one extra position past the list. getItemViewType gives that position type
 * 0, and onCreateViewHolder inflates a progress-bar layout for it, which onBindViewHolder leaves
 * untouched. Result rows show their title on an LTGRAY background when selected and transparent
 * otherwise. Clicking a row moves the selection, saves the anime if needed, hands it to Detail
 * through AppUtils.currentAnime, and starts that activity.
 */
package ani.appworld.th.adapter;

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
import ani.appworld.module.AnimeModel;
import ani.appworld.module.SearchHolder;
import ani.appworld.th.activity.Detail;

import app.support.AnimeRepository;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {
    private List<AnimeModel> animeList;
    private int selected_position;
    private Context context;
    /**
     * Public so the caller can drop the loading row. Changing it alters getItemCount, so the list
     * must be notified afterwards.
     */
    public boolean isLoading=true;

    public SearchAdapter(Context context, ArrayList<AnimeModel> mAnime, int mPosition )
    {
        this.context=context;
        this.animeList =mAnime;
        this.selected_position =mPosition;

    }




    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(  @NonNull ViewGroup parent, int viewType)
    {
        // Type 1 means a real result, as set by getItemViewType. Any other type gets the loader
        // layout.
        if(viewType == 1)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_anime, parent, false);
            return new SearchHolder(context,v);
        }
        else
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
            // The loading row's holder is built without a context.
            return new SearchHolder(null,v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(position< animeList.size() )
            return 1;
        else
            return 0;
    }


    @Override
    public void onBindViewHolder(@NonNull  SearchHolder holder, final int position)
    {

        // The loading row needs no binding.
        if(position>= animeList.size())
            return;
        final AnimeModel mAnimeModel = animeList.get(position);
        // A null list entry leaves the row as inflated or recycled.
        if(mAnimeModel ==null)
            return ;

        // Only the "&amp;" entity is turned back into "&"; other entities stay as they are.
        holder.txtAnime.setText(mAnimeModel.title.replaceAll("&amp;","&"));

        // The listener captures this bind's position; it moves the selection, redraws the old row,
        // saves the anime if its title is not stored yet, then opens Detail through
        // AppUtils.currentAnime.
        holder.itemView.setOnClickListener(view -> {
            int prev = selected_position;
            selected_position = position;
            // Rebinding the old row repaints it transparent, because selected_position no longer
            // matches it.
            if (prev != position)
                notifyItemChanged(prev);
            AnimeModel animeModel =  animeList.get(position);
            if (!AnimeRepository.isSaved(animeModel.title)) {
                AnimeRepository.save(animeModel);
            }
            // Colors the clicked row at once, without waiting for it to be rebound.
            view.setBackgroundColor(Color.LTGRAY);
            AppUtils.currentAnime = animeModel;
            Intent detailActivity = new Intent(context, Detail.class);
            startActivityLogged(context, detailActivity);
        });

        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        }
        else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        // On TV devices, highlight the focused item
        if (AppUtils.isTelevision()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    // Set back to the assigned background color
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
    }

    /**
     * Logs the call, then starts the activity. A null intent returns after logging.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // With 20 results and isLoading true there are 21 rows. Position 20 is the loader.
        return animeList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId( int position) {
        // Every row reports id 0.
        return 0;
    }



}
