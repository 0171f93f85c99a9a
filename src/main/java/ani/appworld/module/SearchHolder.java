package ani.appworld.module;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.R;

/**
 * One row of a search result list (layout item_list_search_anime: the title); the adapters also
 * use it for their loading row, where txtAnime is null.
 */
public class SearchHolder extends RecyclerView.ViewHolder
{
    public final Context context;
    public final TextView txtAnime;

    public SearchHolder(Context context, View itemView)
    {
        super(itemView);
        this.context = context;
        txtAnime = itemView.findViewById(R.id.txtAnime);
    }
}
