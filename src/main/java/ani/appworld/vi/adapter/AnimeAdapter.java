/*
 * Binds the rows of the vi lists through the shared AnimeListAdapter, passing every argument on
 * and adding vi's Detail as the screen a tapped row opens.
 */
package ani.appworld.vi.adapter;

import android.app.Activity;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

import ani.appworld.AnimeListAdapter;
import ani.appworld.vi.activity.Detail;
import ani.appworld.module.AnimeModel;

/** Rows of the vi lists (AnimeListAdapter); a tap opens vi's Detail. */
public class AnimeAdapter extends AnimeListAdapter
{
    public AnimeAdapter(Activity activity, ArrayList<AnimeModel> animeList, int selected_position, ToolTipRelativeLayout toolTipLayout)
    {
        super(activity, animeList, selected_position, toolTipLayout, Detail.class);
    }
}
