/*
 * Binds the navigation drawer's rows from a list of string arrays, showing element 0 of each as
 * the title. Icon and description arrays run parallel to the list and may be shorter than it.
 * Fixed positions 0 to 7 get their own theme colours. Position 7, and any later row whose title
 * matches a section name, becomes a non-clickable header; the other later rows are plain
 * sub-items. The row at selectedposition is painted with the selection colour. setSelectedPos
 * moves that row, and on TV a focus listener swaps the same colour in and out.
 */
package ani.appworld.en.adapter;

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
     * Element 0 of each entry is the title; no other element is read here.
     */
    private List<String[]> menuItems;
    /**
     * Drawable ids by position; rows at or past its length show no icon.
     */
    private int[] images;
    /**
     * Descriptions by position; a null entry, or a row past the end, hides the description view.
     */
    private String[] desc;
    /**
     * Row drawn with the selection colour, compared against the bind position.
     */
    private int selectedposition;

    public MyDrawerAdapter(Context context, List<String[]> menuItems,String[] desc, int[] images, int selectedposition) {
        this.context = context;
        this.menuItems = menuItems;
        this.desc=desc;
        this.images = images;
        this.selectedposition=selectedposition;
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        holder.tvTitle.setText((menuItems.get(position))[0]);
        // The icon and description arrays can be shorter than the menu; with 5 images, for
        // example, rows 5 and up hide the icon.
        if(images.length<=position){
            holder.ivIcon.setVisibility(View.GONE);
        }else {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[position]);
        }
        if(desc.length<=position){
            holder.tvDesc.setVisibility(View.GONE);
        }else {
            if(desc[position]==null){
                holder.tvDesc.setVisibility(View.GONE);
            }else {
                holder.tvDesc.setVisibility(View.VISIBLE);
                holder.tvDesc.setText(desc[position]);
                // Row 6, when it has a description, gets a different badge background from the
                // other rows.
                if(position==6) {
                    holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc_pre);
                }else {
                    holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc);
                }
            }
        }
        // Typeface, size, clickability and focus are reset on every bind. A recycled holder may
        // last have shown a header or a sub-item that changed them.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16);
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        int color;
        TypedValue bgcolor = new TypedValue();
        // Header background colour, resolved once and reused by row 7 and by the section-header
        // rows.
        theme.resolveAttribute(R.attr.color_drawer_title, bgcolor, true);
        int bgcolor_value = bgcolor.data;
        // Background of the item when not selected; section headers use the app background
        int itemBackground = 0;
        // Rows 0 to 6 only recolour the title. Each case ties one fixed position to one menu
        // entry, so reordering the menu list needs this switch changed too.
        switch (position) {
            case 0:
                theme.resolveAttribute(R.attr.color_drawer_main, typedValue, true);
                color = typedValue.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 1:
                theme.resolveAttribute(R.attr.color_drawer_airing, typedValue, true);
                color = typedValue.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 2:
                theme.resolveAttribute(R.attr.color_drawer_trending, typedValue, true);
                color = typedValue.data;
                holder.tvTitle.setTextColor(color);
                break;

            case 3:
                theme.resolveAttribute(R.attr.color_drawer_high_quality, typedValue, true);
                color = typedValue.data;
                holder.tvTitle.setTextColor(color);
                break;

            case 4:
                theme.resolveAttribute(R.attr.color_drawer_advanced_search, typedValue, true);
                color = typedValue.data;
                holder.tvTitle.setTextColor(color);
                break;

            case 5:
                theme.resolveAttribute(R.attr.color_drawer_site, typedValue, true);
                color = typedValue.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 6:
                theme.resolveAttribute(R.attr.color_drawer_pre_site, typedValue, true);
                color = typedValue.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 7:
                // Row 7 is a header: it is drawn with the header colour and is neither clickable
                // nor focusable.
                holder.itemView.setBackgroundColor(bgcolor_value);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.color_drawer_genre, typedValue, true);
                color = typedValue.data;
                holder.tvTitle.setTextColor(color);
                itemBackground = bgcolor_value;
                break;

            default:
                final String title = (menuItems.get(position))[0];
                // Past row 7, a row is a header when its title matches, ignoring case, one of the
                // localised section names or the English words Status, Type, Genres or Alphabetic.
                if (title.equalsIgnoreCase(AppUtils.getString(R.string.praStatus)) || title.equalsIgnoreCase(AppUtils.getString(R.string.praType)) || title.equalsIgnoreCase(AppUtils.getString(R.string.praGenre)) || title.equalsIgnoreCase(AppUtils.getString(R.string.praAlphabet)) || title.equalsIgnoreCase("Status") || title.equalsIgnoreCase("Type") || title.equalsIgnoreCase("Genres")|| title.equalsIgnoreCase("Alphabetic")) {
                    holder.itemView.setBackgroundColor(bgcolor_value);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.color_drawer_sub_head, typedValue, true);
                    color = typedValue.data;
                    holder.tvTitle.setTextColor(color);
                    itemBackground = bgcolor_value;
                }else{
                    // Sub-items switch to normal weight and size 14, overriding the bold 16 set
                    // above.
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.color_drawer_sub_item, typedValue, true);
                    color= typedValue.data;
                    holder.tvTitle.setTextColor(color);
                    holder.tvTitle.setTextSize(14);
                }
                break;
        }
        TypedValue typedValue1 = new TypedValue();
        theme.resolveAttribute(R.attr.color_drawer_selection, typedValue1, true);
        int menubackground = typedValue1.data;
        // The selection colour wins over the header background. Otherwise the row gets
        // itemBackground, for example 0 for row 3 or the header colour for row 7.
        if (position == selectedposition) {
            holder.itemView.setBackgroundColor(menubackground);
        } else {
            holder.itemView.setBackgroundColor(itemBackground);
        }
        // On TV the focus highlight stands in for touch. Losing focus restores the row's own
        // background, or the selection colour on the selected row.
        if (AppUtils.isTvMode()) {
            // Captured per bind, so the listener restores the colour this bind chose; a later
            // setSelectedPos reaches the listener only after a rebind.
            final int unselectedBackground = position == selectedposition ? menubackground : itemBackground;
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(menubackground);
                } else {
                    v.setBackgroundColor(unselectedBackground);
                }
            });
        }
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_drawer, parent, false);
        // The holder gets the adapter's context rather than the parent's.
        return new MenuHolder(context, view);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setSelectedPos(int selectedPos) {
        // Only stores the position; rows are not redrawn until the caller notifies the adapter.
        this.selectedposition = selectedPos;
    }
}
