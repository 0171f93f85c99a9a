/*
 * Gives the shared episode adapter the pl Detail and Episode classes to open, and a way to refresh
 * the Detail screen it belongs to.
 */
package ani.appworld.pl.adapter;

import android.content.Context;

import ani.appworld.EpisodeListAdapter;
import ani.appworld.module.AnimeModel;
import ani.appworld.pl.activity.Detail;
import ani.appworld.pl.activity.Episode;

/** Episode rows of pl's Detail and of Episode's episode dialog (EpisodeListAdapter). */
public class DetailAdapter extends EpisodeListAdapter {

    public DetailAdapter(Context c, AnimeModel anime, int selected_position) {
        super(c, anime, selected_position, Detail.class, Episode.class);
    }

    /**
     * The cast assumes the context is a pl Detail; any other context throws ClassCastException.
     */
    @Override
    protected void refreshDetail(Context detail) {
        ((Detail) detail).refreshData();
    }
}
