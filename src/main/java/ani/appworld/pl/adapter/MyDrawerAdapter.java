/*
 * Binds navigation drawer rows from a list of string arrays whose first element is the title, with
 * parallel arrays of descriptions and icon resource ids. Rows 0 to 6 get fixed title colours from
 * theme attributes. Row 7, and any later row whose title matches a section name, becomes a
 * non-clickable header with a tinted background. All other rows are plain sub-items. The row at
 * the stored selected position is painted with the selection colour, and in TV mode focus changes
 * swap that colour in and out.
 */
package ani.appworld.pl.adapter;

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

public class MyDrawerAdapter extends RecyclerView.Adapter<MenuHolder> {

    private Context context;
    /**
     * Only index 0 of each array, the title, is read here; the list size alone decides how many
     * rows exist.
     */
    private List<String[]> menuItems;
    /**
     * Indexed by adapter position and may be shorter than the list or hold nulls; either case
     * hides the description for that row.
     */
    private String[] desc;
    /**
     * Indexed by adapter position; rows past its end get no icon, so the array may cover only the
     * leading rows.
     */
    private int[] images;
    /**
     * Adapter position that receives the selection colour in onBindViewHolder; changed only
     * through setSelectedPos.
     */
    private int selectedposition;

    public MyDrawerAdapter(Context context, List<String[]> menuItems, String[] desc, int[] images, int selectedposition) {
        this.context = context;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selectedposition;
    }


    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public long getItemId(int pos) {
        // Every position reports id 0, so item ids do not tell rows apart.
        return 0;
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_drawer, viewGroup, false);
        // The holder receives the adapter's own context rather than the parent view's context.
        return new MenuHolder(context, v);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int pos) {

        holder.tvTitle.setText(menuItems.get(pos)[0]);

        // Each branch sets visibility explicitly because holders are recycled; with 5 icons, rows
        // 5 and later hide the icon that an earlier row may have left shown.
        if (images.length <= pos) {
            holder.ivIcon.setVisibility(View.GONE);
        } else {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[pos]);
        }

        if (desc.length <= pos) {
            holder.tvDesc.setVisibility(View.GONE);
        } else {
            if (desc[pos] == null) {
                holder.tvDesc.setVisibility(View.GONE);
            } else {
                holder.tvDesc.setVisibility(View.VISIBLE);
                holder.tvDesc.setText(desc[pos]);
                // Only row 6 gets the alternate description background; every other described row
                // gets the default one.
                if (pos == 6) {
                    holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc_pre);
                } else {
                    holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc);
                }
            }
        }

        // Bold 16sp is the default for every row and is set on each bind, because the sub-item
        // branch switches recycled views to normal 14sp.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16f);
        // Header rows turn these off below; every other row must get them back after recycling.
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);
        Resources.Theme theme = context.getTheme();
        // background colour of the row; stays 0 for ordinary rows
        int[] col = new int[]{0, 0, 0};

        TypedValue itemTypedValue = new TypedValue();
        TypedValue selectedItemTypedValue = new TypedValue();

        // The title colour attribute is used as the header row background, not as a text colour.
        theme.resolveAttribute(R.attr.color_drawer_title, selectedItemTypedValue, true);
        int defaultSelectedItemColor = selectedItemTypedValue.data;

        // Positions 0 to 7 are recognised by index alone; later positions are classified by their
        // title text.
        switch (pos) {
            case 0:
                theme.resolveAttribute(R.attr.color_drawer_main, itemTypedValue, true);
                holder.tvTitle.setTextColor(itemTypedValue.data);
                break;
            case 1:
                theme.resolveAttribute(R.attr.color_drawer_airing, itemTypedValue, true);
                holder.tvTitle.setTextColor(itemTypedValue.data);
                break;
            case 2:
                theme.resolveAttribute(R.attr.color_drawer_trending, itemTypedValue, true);
                holder.tvTitle.setTextColor(itemTypedValue.data);
                break;
            case 3:
                theme.resolveAttribute(R.attr.color_drawer_high_quality, itemTypedValue, true);
                holder.tvTitle.setTextColor(itemTypedValue.data);
                break;
            case 4:
                theme.resolveAttribute(R.attr.color_drawer_advanced_search, itemTypedValue, true);
                holder.tvTitle.setTextColor(itemTypedValue.data);
                break;
            case 5:
                theme.resolveAttribute(R.attr.color_drawer_site, itemTypedValue, true);
                holder.tvTitle.setTextColor(itemTypedValue.data);
                break;
            case 6: {
                theme.resolveAttribute(R.attr.color_drawer_pre_site, itemTypedValue, true);
                holder.tvTitle.setTextColor(itemTypedValue.data);
                break;
            }
            case 7:
                // header row, not selectable
                col[0] = defaultSelectedItemColor;
                holder.itemView.setBackgroundColor(col[0]);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.color_drawer_genre, itemTypedValue, true);
                holder.tvTitle.setTextColor(itemTypedValue.data);
                break;
            default: {
                String title = menuItems.get(pos)[0];
                // Titles are compared case-insensitively against both the localized strings and
                // English literals, so "genres" or a translated section name both make the row a
                // header.
                if (title.equalsIgnoreCase(AppUtils.getString(R.string.praStatus))
                        || title.equalsIgnoreCase(AppUtils.getString(R.string.praType))
                        || title.equalsIgnoreCase(AppUtils.getString(R.string.praGenre))
                        || title.equalsIgnoreCase(AppUtils.getString(R.string.praAlphabet))
                        || title.equalsIgnoreCase("Status")
                        || title.equalsIgnoreCase("Type")
                        || title.equalsIgnoreCase("Genres")
                        || title.equalsIgnoreCase("Alphabetic")

                ) {
                    // header row, not selectable
                    col[0] = defaultSelectedItemColor;
                    holder.itemView.setBackgroundColor(col[0]);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.color_drawer_sub_head, itemTypedValue, true);
                    holder.tvTitle.setTextColor(itemTypedValue.data);
                } else {
                    // Sub-items drop the bold 16sp defaults set above and use normal weight at
                    // 14sp.
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);

                    theme.resolveAttribute(R.attr.color_drawer_sub_item, itemTypedValue, true);
                    holder.tvTitle.setTextColor(itemTypedValue.data);
                    holder.tvTitle.setTextSize(14f);

                }
                break;
            }
        }

        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.color_drawer_selection, typedValue, true);
        int backgroundColor = typedValue.data;

        // Selection wins over the header tint: if the selected position is 7, row 7 shows the
        // selection colour instead of the title colour.
        if (pos == selectedposition) {
            holder.itemView.setBackgroundColor(backgroundColor);
            
        } else {
            // Resets recycled rows to col[0], either the header tint or transparent, clearing any
            // selection colour left from another position.
            holder.itemView.setBackgroundColor(col[0]);
        }

        // The listener is only attached in TV mode. Losing focus paints col[0] even on the
        // selected row, so that row keeps its highlight only until focus leaves it.
        if (AppUtils.isTvMode())
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus)
                    view.setBackgroundColor(backgroundColor);
                else
                    view.setBackgroundColor(col[0]);
            });

    }

    /**
     * Only stores the index and sends no change notification, so bound rows keep their old
     * backgrounds until they are bound again.
     */
    public void setSelectedPos(int pos) {
        selectedposition = pos;
    }



}
