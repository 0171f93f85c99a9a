/*
 * Binds the shared list adapter to the German source by passing in its Detail class. The base
 * adapter opens that screen for a tapped row, and all other behaviour stays in AnimeListAdapter.
 */
package ani.appworld.de.adapter;

import android.app.Activity;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

import ani.appworld.AnimeListAdapter;
import ani.appworld.de.activity.Detail;
import ani.appworld.module.AnimeModel;

/** Rows of the de lists (AnimeListAdapter); a tap opens de's Detail. */
public class AnimeAdapter extends AnimeListAdapter
{
    public AnimeAdapter(Activity activity, ArrayList<AnimeModel> animeList, int selected_position, ToolTipRelativeLayout toolTipLayout)
    {
        super(activity, animeList, selected_position, toolTipLayout, Detail.class);
    }
}
