/*
 * Lists search results and, while isLoading is true, one extra progress row after them.
 * getItemViewType picks the row view and treats any position past the end of animeList as the
 * progress row. Tapping a result moves the grey highlight to it and saves it to AnimeRepository
 * when its title is not yet saved. It then puts the result in AppUtils.currentAnime and opens
 * Detail with an intent that carries no extras.
 */
package ani.appworld.id.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.id.activity.Detail;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.SearchHolder;
import ani.appworld.R;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder>
{
    private Context context;
    private List<AnimeModel> animeList;
    /**
     * Index of the highlighted row; clicks change it and every bind compares against it.
     */
    private int selected_position;

    /**
     * Starts true; while true, getItemCount adds one progress row, so changing it changes the row
     * count and the view must be told.
     */
    public boolean isLoading;

    public SearchAdapter(Context context, ArrayList<AnimeModel> animeList, int selected_position)
    {
        isLoading = true;
        this.context = context;
        this.animeList = animeList;
        this.selected_position = selected_position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // For example, with 20 results, position 19 is an item and position 20 is the progress
        // row.
        return position < animeList.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_PROGRESS;
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == VIEW_TYPE_ITEM)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_anime, parent, false);
            return new SearchHolder(context, view);
        }
        else
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
            // The progress row gets no context because it is never bound to data.
            return new SearchHolder(null, view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, int position)
    {
        // Progress rows and null list entries are left as inflated.
        if (position >= animeList.size())
        {
            return;
        }

        AnimeModel anime = animeList.get(position);
        if (anime == null)
        {
            return;
        }

        // Turns each escaped ampersand entity into a plain ampersand, e.g. "A &amp; B" becomes "A
        // & B".
        String title = anime.title.replaceAll("&amp;", "&");
        holder.txtAnime.setText(title);

        // The adapter position is read at click time, since the index the row had when last
        // bound can go stale.
        holder.itemView.setOnClickListener(view ->
        {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= animeList.size()) return;
            int previous = selected_position;
            selected_position = pos;
            if (previous != pos)
            {
                // Rebinding the old row repaints it transparent; the clicked row is painted
                // directly below.
                notifyItemChanged(previous);
            }

            AnimeModel selectedAnime = animeList.get(pos);
            if (AnimeRepository.isSaved(selectedAnime.title) == false)
            {
                AnimeRepository.saveAnime(selectedAnime);
            }

            view.setBackgroundColor(Color.LTGRAY);
            AppUtils.currentAnime = selectedAnime;
            Intent intent = new Intent(context, Detail.class);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
        });

        if (position == selected_position)
        {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        }
        else
        {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (AppUtils.isTvDevice())
        {
            // On TV a focused row turns grey, and on losing focus it stays grey only when its
            // bound position equals the selected one.
            holder.itemView.setOnFocusChangeListener((view, b) ->
            {
                if (b)
                {
                    view.setBackgroundColor(Color.LTGRAY);
                }
                else
                {
                    view.setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public int getItemCount()
    {
        // For example, 20 results while loading gives 21 rows, and 20 once loading ends.
        return animeList.size() + (isLoading ? 1 : 0);
    }

    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_PROGRESS = 0;

    /**
     * Logs a tagged line, then starts the activity from the given context; a null intent is
     * skipped without starting anything.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
        {
            return;
        }
        context.startActivity(intent);
    }
}
