/*
 * Binds the navigation drawer list: each row is a String[] whose first element is the title, with
 * an optional icon and description taken by the same index from parallel arrays. Rows 0 to 7 get
 * fixed theme colours, and row 7 is a non-clickable header. Later rows become headers when their
 * title matches a section name, and plain sub-items otherwise. Every colour comes from a theme
 * attribute resolved on each bind. The selected index, set through the constructor or
 * setSelectedPos, paints one row with the selection colour, and on TV devices focus moves that
 * colour between rows.
 */
package ani.appworld.id.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.module.MenuHolder;
import ani.appworld.R;

import java.util.List;

public class MyDrawerAdapter extends RecyclerView.Adapter<MenuHolder>
{
    private Context context;

    /**
     * Row data; only element 0 of each array, the title, is read here, and the list size sets the
     * row count.
     */
    private List<String[]> menuItems;

    /**
     * Descriptions by row index; the array may be shorter than menuItems, and missing or null
     * entries hide the description view.
     */
    private String[] desc;

    /**
     * Icon drawable ids by row index; rows past the end of this array show no icon, e.g. with 5
     * ids, row 5 onward hides the icon.
     */
    private int[] images;

    /**
     * Index of the highlighted row; a value that matches no position highlights nothing.
     */
    private int selectedposition;

    public MyDrawerAdapter(Context context, List<String[]> menuItems, String[] desc, int[] images, int selectedposition)
    {
        this.context = context;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selectedposition;
    }

    /**
     * Only stores the index; rows already on screen keep their old background until they are
     * rebound, for instance after the caller sends a notify call.
     */
    public void setSelectedPos(int selectedposition)
    {
        this.selectedposition = selectedposition;
    }

    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the row itself; the holder gets
        // the adapter's context rather than the parent's.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_drawer, parent, false);
        return new MenuHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position)
    {
        holder.tvTitle.setText(menuItems.get(position)[0]);

        // Base row background; 0 is a fully transparent ARGB colour, kept for ordinary rows and
        // replaced by the title colour for header rows.
        int backgroundcolor = 0;

        if (images.length <= position)
        {
            holder.ivIcon.setVisibility(View.GONE);
        }
        else
        {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[position]);
        }

        if (desc.length <= position)
        {
            holder.tvDesc.setVisibility(View.GONE);
        }
        else
        {
            if (desc[position] == null)
            {
                holder.tvDesc.setVisibility(View.GONE);
            }
            else
            {
                holder.tvDesc.setVisibility(View.VISIBLE);
                holder.tvDesc.setText(desc[position]);

                // Row 6 is the only row whose description uses the alternate background drawable.
                if (position == 6)
                {
                    holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc_pre);
                }
                else
                {
                    holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc);
                }
            }
        }

        // Typeface, size and clickability are reset on every bind because holders are recycled;
        // without this, a row reusing a header's holder would stay non-clickable or keep the wrong
        // text style.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16);
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);

        Resources.Theme theme = context.getTheme();
        int color;

        TypedValue typedColor = new TypedValue();

        TypedValue typedPrimary = new TypedValue();
        // With resolveRefs true, data holds the final colour value even when the attribute points
        // at a colour resource; this colour doubles as the header background.
        theme.resolveAttribute(R.attr.color_drawer_title, typedPrimary, true);
        int primaryColor = typedPrimary.data;

        // Positions 0 to 6 only choose a title colour, while position 7 and rows with matching
        // section titles become headers with a title-coloured background that is neither clickable
        // nor focusable.
        switch (position)
        {
            case 0:

                theme.resolveAttribute(R.attr.color_drawer_main, typedColor, true);
                color = typedColor.data;
                holder.tvTitle.setTextColor(color);

                break;

            case 1:

                theme.resolveAttribute(R.attr.color_drawer_airing, typedColor, true);
                color = typedColor.data;
                holder.tvTitle.setTextColor(color);

                break;

            case 2:

                theme.resolveAttribute(R.attr.color_drawer_trending, typedColor, true);
                color = typedColor.data;
                holder.tvTitle.setTextColor(color);

                break;

            case 3:

                theme.resolveAttribute(R.attr.color_drawer_high_quality, typedColor, true);
                color = typedColor.data;
                holder.tvTitle.setTextColor(color);

                break;

            case 4:

                theme.resolveAttribute(R.attr.color_drawer_advanced_search, typedColor, true);
                color = typedColor.data;
                holder.tvTitle.setTextColor(color);

                break;

            case 5:

                theme.resolveAttribute(R.attr.color_drawer_site, typedColor, true);
                color = typedColor.data;
                holder.tvTitle.setTextColor(color);

                break;

            case 6:

                theme.resolveAttribute(R.attr.color_drawer_pre_site, typedColor, true);
                color = typedColor.data;
                holder.tvTitle.setTextColor(color);

                break;

            case 7:

                holder.itemView.setBackgroundColor(primaryColor);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                backgroundcolor = primaryColor;

                theme.resolveAttribute(R.attr.color_drawer_genre, typedColor, true);
                color = typedColor.data;
                holder.tvTitle.setTextColor(color);

                break;

            default:

                // The title is compared, ignoring case, against four string resources and four
                // English literals, so either form marks the row as a header.
                String title = menuItems.get(position)[0];

                // Section headers are shown as non-clickable rows
                if (title.equalsIgnoreCase(AppUtils.getString(R.string.praStatus))
                        || title.equalsIgnoreCase(AppUtils.getString(R.string.praType))
                        || title.equalsIgnoreCase(AppUtils.getString(R.string.praGenre))
                        || title.equalsIgnoreCase(AppUtils.getString(R.string.praAlphabet))
                        || title.equalsIgnoreCase("Status")
                        || title.equalsIgnoreCase("Type")
                        || title.equalsIgnoreCase("Genres")
                        || title.equalsIgnoreCase("Alphabetic"))
                {
                    holder.itemView.setBackgroundColor(primaryColor);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    backgroundcolor = primaryColor;

                    theme.resolveAttribute(R.attr.color_drawer_sub_head, typedColor, true);
                    color = typedColor.data;
                    holder.tvTitle.setTextColor(color);
                }
                else
                {
                    // Non-header rows past position 7 are drawn as sub-items, with normal weight
                    // and size 14 instead of 16.
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);

                    theme.resolveAttribute(R.attr.color_drawer_sub_item, typedColor, true);
                    color = typedColor.data;
                    holder.tvTitle.setTextColor(color);

                    holder.tvTitle.setTextSize(14);
                }

                break;
        }

        TypedValue typedSelected = new TypedValue();
        theme.resolveAttribute(R.attr.color_drawer_selection, typedSelected, true);
        int backgroundSelected = typedSelected.data;
        // The selection colour overrides the base background, including a header's.
        if (position == selectedposition)
        {
            holder.itemView.setBackgroundColor(backgroundSelected);
        }
        else
        {
            holder.itemView.setBackgroundColor(backgroundcolor);
        }

        if (AppUtils.isTvDevice())
        {
            // The lambda needs an effectively final copy, since backgroundcolor is reassigned
            // above.
            int finalBackgroundcolor = backgroundcolor;
            // On TV the focused row shows the selection colour and returns to its base background
            // when focus leaves; each bind sets a new listener, replacing the one from the
            // holder's previous row.
            holder.itemView.setOnFocusChangeListener((view, b) ->
            {
                if (b)
                {
                    view.setBackgroundColor(backgroundSelected);
                }
                else
                {
                    view.setBackgroundColor(finalBackgroundcolor);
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
        // The row count follows menuItems alone; desc and images need not match it.
        return menuItems.size();
    }
}
