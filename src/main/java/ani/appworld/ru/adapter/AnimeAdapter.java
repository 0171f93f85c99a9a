/*
 * Ties AnimeListAdapter to ru's Detail class, so a tapped row in these lists opens the ru detail
 * screen. Every other argument passes through unchanged.
 */
package ani.appworld.ru.adapter;

import android.app.Activity;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

import ani.appworld.AnimeListAdapter;
import ani.appworld.module.AnimeModel;
import ani.appworld.ru.activity.Detail;

/** Rows of the ru lists (AnimeListAdapter); a tap opens ru's Detail. */
public class AnimeAdapter extends AnimeListAdapter
{
    public AnimeAdapter(Activity activity, ArrayList<AnimeModel> animeList, int selected_position, ToolTipRelativeLayout toolTipLayout)
    {
        super(activity, animeList, selected_position, toolTipLayout, Detail.class);
    }
}
