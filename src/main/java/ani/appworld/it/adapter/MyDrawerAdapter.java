/*
 * Binds the navigation drawer rows. Each row's title comes from element 0 of its String[] entry,
 * and its icon and description come from parallel arrays at the same index when present. Rows 0 to
 * 6 get their own theme colors. Row 7, and any later row whose title matches a section name,
 * becomes a non-clickable panel header, and the remaining rows are plain sub-items. All colors are
 * read from theme attributes at bind time, and the chosen row, set at construction or through
 * setSelectedPos, is painted with the selection color.
 */
package ani.appworld.it.adapter;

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
    /**
     * Only element 0 of each array is read, as the row title; the list size sets the row count.
     */
    private List<String[]> menuItems;
    /**
     * Icon resources by row index; rows at or past its length show no icon.
     */
    private int[] images;
    /**
     * Descriptions by row index; a row past its length, or with a null entry, hides its
     * description.
     */
    private String[] desc;
    private Context context;
    /**
     * Row painted with the selection color; it changes only through the constructor or
     * setSelectedPos.
     */
    private int selectedposition;

    public MyDrawerAdapter(Context context, List<String[]> items, String[] desc, int[] images, int selectedposition) {
        this.context = context;
        this.menuItems = items;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selectedposition;
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        holder.tvTitle.setText(menuItems.get(position)[0]);
        if (images.length <= position) {
            holder.ivIcon.setVisibility(View.GONE);
        } else {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[position]);
        }
        if (desc.length <= position) {
            holder.tvDesc.setVisibility(View.GONE);
        } else if (desc[position] == null) {
            holder.tvDesc.setVisibility(View.GONE);
        } else {
            holder.tvDesc.setVisibility(View.VISIBLE);
            holder.tvDesc.setText(desc[position]);
            // Row 6 uses its own description background; every other row that shows a description
            // gets the standard one.
            if (position == 6)
                holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc_pre);
            else holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc);
        }
        // Resting background color of the row. It stays 0, a fully transparent color int, for
        // ordinary rows and becomes the panel color for header rows; the row returns to it when
        // not selected or focused.
        int pointer = 0;
        // Bold at 16 is reset on every bind because a recycled holder may still carry the normal
        // 14 style that sub-items set below.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16);
        // Panel rows turn these off below; every other row gets them back after recycling.
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue panel = new TypedValue();
        // The panel color is resolved once here and reused by row 7 and by matched header rows.
        theme.resolveAttribute(R.attr.color_drawer_title, panel, true);
        int panelColor = panel.data;

        switch (position) {
            case 0:
                theme.resolveAttribute(R.attr.color_drawer_main, typedValue, true);
                holder.tvTitle.setTextColor(typedValue.data);
                break;
            case 1:
                theme.resolveAttribute(R.attr.color_drawer_airing, typedValue, true);
                holder.tvTitle.setTextColor(typedValue.data);
                break;
            case 2:
                theme.resolveAttribute(R.attr.color_drawer_trending, typedValue, true);
                holder.tvTitle.setTextColor(typedValue.data);
                break;
            case 3:
                theme.resolveAttribute(R.attr.color_drawer_high_quality, typedValue, true);
                holder.tvTitle.setTextColor(typedValue.data);
                break;
            case 4:
                theme.resolveAttribute(R.attr.color_drawer_advanced_search, typedValue, true);
                holder.tvTitle.setTextColor(typedValue.data);
                break;
            case 5:
                theme.resolveAttribute(R.attr.color_drawer_site, typedValue, true);
                holder.tvTitle.setTextColor(typedValue.data);
                break;
            case 6:
                theme.resolveAttribute(R.attr.color_drawer_pre_site, typedValue, true);
                holder.tvTitle.setTextColor(typedValue.data);
                break;
            // Row 7 is a header whatever its title is.
            case 7: {
                pointer = panelColor;
                holder.itemView.setBackgroundColor(pointer);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.color_drawer_genre, typedValue, true);
                holder.tvTitle.setTextColor(typedValue.data);
                break;
            }
            default:
                boolean archived = false;
                // A title matches when it equals, ignoring case, one of four localized section
                // names or their English forms, e.g. "GENRES" matches "Genres"; a title such as
                // "Action" falls through to the sub-item style.
                String check = menuItems.get(position)[0];
                if (check.equalsIgnoreCase(AppUtils.getString(R.string.praStatus)) || check.equalsIgnoreCase(AppUtils.getString(R.string.praType)) || check.equalsIgnoreCase(AppUtils.getString(R.string.praGenre)) || check.equalsIgnoreCase(AppUtils.getString(R.string.praAlphabet)) || check.equalsIgnoreCase("Status") || check.equalsIgnoreCase("Type") || check.equalsIgnoreCase("Genres") || check.equalsIgnoreCase("Alphabetic"))
                    archived = true;
                if (archived) {
                    pointer = panelColor;
                    holder.itemView.setBackgroundColor(pointer);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.color_drawer_sub_head, typedValue, true);
                    holder.tvTitle.setTextColor(typedValue.data);
                } else {
                    // Sub-items use normal weight at size 14 with the sub-item color, and their
                    // background stays 0.
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.color_drawer_sub_item, typedValue, true);
                    holder.tvTitle.setTextColor(typedValue.data);
                    holder.tvTitle.setTextSize(14);
                }
                break;
        }

        // Highlight color for the selected item
        TypedValue selected = new TypedValue();
        theme.resolveAttribute(R.attr.color_drawer_selection, selected, true);
        int color = selected.data;

        // Selection overrides the resting color, so a selected header row shows the selection
        // color instead of the panel color.
        if (position == selectedposition) {
            holder.itemView.setBackgroundColor(color);
        } else {
            holder.itemView.setBackgroundColor(pointer);
        }
        // pointer is reassigned above, so the lambda needs this effectively final copy.
        int finalPointer = pointer;
        // On television the highlight follows focus: a focused row gets the selection color, and
        // losing focus restores the resting color, including on the selected row.
        if (AppUtils.isTelevision()) {
            holder.itemView.setOnFocusChangeListener((v, b) -> {
                if (b) {
                    v.setBackgroundColor(color);
                } else {
                    v.setBackgroundColor(finalPointer);
                }

            });
        }

    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_drawer, parent, false);
        // The holder gets the adapter's context rather than the parent's.
        return new MenuHolder(context, v);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    /**
     * Stores the new index only; the caller must notify the adapter for rows to repaint.
     */
    public void setSelectedPos(int position) {
        selectedposition = position;
    }
}
