package ani.appworld.module;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import ani.appworld.R;

/**
 * An episode row of a Detail screen's list (the SwipeLayout row, whose surface is contentLayout),
 * or its loading row, which holds none of these views.
 */
public class EpisodesHolder extends RecyclerView.ViewHolder {
    public final SwipeLayout swipeLayout;
    public final View contentLayout;
    public final View readView;
    public final View readOffView;
    public final TextView txtEpisodeName;
    public final TextView txtEpisodeDetail;
    public final TextView txtDownload;

    public EpisodesHolder(Context context, View itemView) {
        super(itemView);
        swipeLayout = itemView.findViewById(R.id.swipeLayout);
        contentLayout = itemView.findViewById(R.id.contentLayout);
        readView = itemView.findViewById(R.id.readView);
        readOffView = itemView.findViewById(R.id.readOffView);
        txtEpisodeName = itemView.findViewById(R.id.txtEpisodeName);
        txtEpisodeDetail = itemView.findViewById(R.id.txtEpisodeDetail);
        txtDownload = itemView.findViewById(R.id.txtDownload);
    }
}
