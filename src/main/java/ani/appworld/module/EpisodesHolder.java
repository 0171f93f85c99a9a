package ani.appworld.module;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import ani.appworld.R;

/**
 * One episode row of the Detail adapters (layout anime_list_item_grid: a SwipeLayout whose surface
 * is contentLayout; readView's height shows the watched part); the adapters also use it for their
 * loading row, where the views are null.
 */
public class EpisodesHolder extends RecyclerView.ViewHolder
{
    public final Context context;
    public final SwipeLayout swipeLayout;
    public final View contentLayout;
    public final View readView;
    public final View readOffView;
    public final TextView txtEpisodeName;
    public final TextView txtEpisodeDetail;
    public final TextView txtDownload;

    public EpisodesHolder(Context context, View itemView)
    {
        super(itemView);
        this.context = context;
        swipeLayout = itemView.findViewById(R.id.swipeLayout);
        contentLayout = itemView.findViewById(R.id.contentLayout);
        readView = itemView.findViewById(R.id.readView);
        readOffView = itemView.findViewById(R.id.readOffView);
        txtEpisodeName = itemView.findViewById(R.id.txtEpisodeName);
        txtEpisodeDetail = itemView.findViewById(R.id.txtEpisodeDetail);
        txtDownload = itemView.findViewById(R.id.txtDownload);
    }
}
