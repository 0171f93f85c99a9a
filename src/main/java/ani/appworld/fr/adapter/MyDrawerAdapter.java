/*
 * Binds the navigation drawer rows, with each row's look chosen from its position, its title and
 * theme attributes. The title comes from element 0 of each menuItems entry. The icon and the
 * description come from the parallel arrays images and desc at the same index, and are hidden when
 * the array has no usable entry there. Positions 0–7 have fixed title colors, and position 7 plus
 * rows with certain titles become non-clickable headers on the sidebar color. After that, the row
 * at selectedposition is painted with the highlight color instead.
 */
package ani.appworld.fr.adapter;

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
import ani.appworld.R;
import ani.appworld.module.MenuHolder;

import java.util.List;

public class MyDrawerAdapter extends RecyclerView.Adapter<MenuHolder> {

    /**
     * Each entry's element 0 is the row title; the list size alone sets the row count, so images
     * and desc may be shorter than it.
     */
    private List<String[]> menuItems;
    private String[] desc;
    private int[] images;
    private Context context;
    private int selectedposition;

    public MyDrawerAdapter(Context context, List<String[]> menuItem, String[] desc, int[] images, int pos) {
        this.context = context;
        this.menuItems = menuItem;
        this.desc=desc;
        this.images = images;
        selectedposition = pos;
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_menu, parent, false);
        // The holder gets the context passed to the adapter, not the parent's context.
        return new MenuHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        holder.tvTitle.setText(menuItems.get(position)[0]);
        // A row past the end of images has no icon, e.g. with 5 images, position 5 and later hide
        // it.
        if (images.length <= position)
            holder.ivIcon.setVisibility(View.GONE);
        else {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[position]);
        }

        // A description is hidden either when desc is too short or when its entry is null, so
        // callers can skip rows with null.
        if(desc.length <= position)
            holder.tvDesc.setVisibility(View.GONE);
        else if(desc[position] == null)
            holder.tvDesc.setVisibility(View.GONE);
        else {
                holder.tvDesc.setVisibility(View.VISIBLE);
                holder.tvDesc.setText(desc[position]);
            // Only the row at index 6 gets the rainbow background; every other described row gets
            // the rounded shape.
            if(position == 6)
                holder.tvDesc.setBackgroundResource(R.drawable.rainbow_rect);
            else
                holder.tvDesc.setBackgroundResource(R.drawable.rounded_shape);
        }
        
        // Bold, 16sp and clickable are reset on every bind because recycled views may keep header
        // or plain-row settings from an earlier position.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16.0f);
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);
        
        // One TypedValue is reused for each resolveAttribute call, which is fine because its data
        // is read right after each call.
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        
        /* Theme: Attributes */
        theme.resolveAttribute(R.attr.SidebarColor, typedValue, true);
        // The sidebar color serves as the background of header rows only.
        int color = typedValue.data;
        /* Background used for non-selected rows; only header rows get the sidebar color */
        int backgroundColor = 0;
        
        /* Title color per fixed menu position */
        switch (position) {
            // Positions 0–6 only change the title color, so they keep the bold 16sp style and
            // backgroundColor 0, which is fully transparent.
            case 0:
                theme.resolveAttribute(R.attr.SidebarItemTextColor1, typedValue, true);
                int color0 = typedValue.data;
                holder.tvTitle.setTextColor(color0);
                break;
    
            case 1:
                theme.resolveAttribute(R.attr.SidebarItemTextColor2, typedValue, true);
                int color1 = typedValue.data;
                holder.tvTitle.setTextColor(color1);
                break;
            case 2:
                theme.resolveAttribute(R.attr.SidebarItemTextColor3, typedValue, true);
                int color2 = typedValue.data;
                holder.tvTitle.setTextColor(color2);
                break;
                
            case 3:
                theme.resolveAttribute(R.attr.SidebarItemTextColor4, typedValue, true);
                int color3 = typedValue.data;
                holder.tvTitle.setTextColor(color3);
                break;
    
            case 4:
                theme.resolveAttribute(R.attr.SidebarItemTextColor5, typedValue, true);
                int color4 = typedValue.data;
                holder.tvTitle.setTextColor(color4);
                break;
            
            case 5:
                theme.resolveAttribute(R.attr.SidebarItemTextColor6, typedValue, true);
                int color5 = typedValue.data;
                holder.tvTitle.setTextColor(color5);
                break;
            
            case 6:
                theme.resolveAttribute(R.attr.SidebarItemTextColor7, typedValue, true);
                int color6 = typedValue.data;
                holder.tvTitle.setTextColor(color6);
                break;
                
            // Position 7 is always a header: sidebar background, not clickable or focusable, and
            // it keeps the bold style.
            case 7:
                holder.itemView.setBackgroundColor(color);
    
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.SidebarItemTextColor8, typedValue, true);
                int color7 = typedValue.data;
                holder.tvTitle.setTextColor(color7);
                backgroundColor = color;
                break;
                
            /* Color item 'Autres items' */
            default:
                // Rows past 7 become headers when the title matches, ignoring case, one of four
                // localized strings or the literals Status, Type, Genres or Alphabetic.
                String itemTitle =  menuItems.get(position)[0];
                if (itemTitle.equalsIgnoreCase(AppUtils.getString(R.string.newly_added_menu_item)) ||
                        itemTitle.equalsIgnoreCase(AppUtils.getString(R.string.popular_menu_item)) ||
                        itemTitle.equalsIgnoreCase(AppUtils.getString(R.string.popular_manga_menu_item)) ||
                        itemTitle.equalsIgnoreCase(AppUtils.getString(R.string.popular_movies_menu_item)) ||
                        itemTitle.equalsIgnoreCase("Status") ||
                        itemTitle.equalsIgnoreCase("Type") ||
                        itemTitle.equalsIgnoreCase("Genres") ||
                        itemTitle.equalsIgnoreCase("Alphabetic")) {
    
                    holder.itemView.setBackgroundColor(color);
                    
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.SidebarCategoryItemTextColor, typedValue, true);
                    int color8 = typedValue.data;
                    holder.tvTitle.setTextColor(color8);
                    backgroundColor = color;
                    
                } else {
                    // Ordinary entries drop to normal weight and 14sp, so they read as lighter
                    // than the headers.
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.SidebarItemTextColor, typedValue, true);
                    int color9 = typedValue.data;
                    holder.tvTitle.setTextColor(color9);
        
                    holder.tvTitle.setTextSize(14.0f);
                }
                break;
        }
    
        /* Highlight the selected item */
        TypedValue typedValue1 = new TypedValue();
        theme.resolveAttribute(R.attr.SidebarHightlightColor, typedValue1, true);
        int highlightColorItem = typedValue1.data;
    
        // Selection wins over header coloring: a selected header row also shows the highlight.
        if (position == selectedposition) {
            holder.itemView.setBackgroundColor(highlightColorItem);
        } else {
            holder.itemView.setBackgroundColor(backgroundColor);
        }
    
        if(AppUtils.isTvDevice()){
            /* Change background color onFocus */
            int finalColor = backgroundColor;
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(highlightColorItem);
                } else {
                    v.setBackgroundColor(finalColor);
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * This only stores the index; rows repaint with the new highlight only once they are bound
     * again, e.g. after the caller notifies the adapter.
     */
    public void setSelectedPos(int selectedposition) {
        this.selectedposition = selectedposition;
    }
}
