/*
 * Fills the rows of a navigation drawer list from three parallel sources, each indexed by row
 * position: titles from the first element of each String array, optional icon ids and optional
 * descriptions. Rows 0 to 7 get fixed title colors, and row 7 is drawn as a non-clickable header.
 * Rows from 8 on are headers or plain sub items, depending on whether their title matches a
 * section name. One selected position, set in the constructor and changed through setSelectedPos,
 * gets the theme's selection color, and in TV mode a focus listener paints that color while a row
 * holds focus.
 */
package ani.appworld.es.adapter;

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
     * Compared with the bound position on every onBindViewHolder, so a change only shows once the
     * affected rows are bound again.
     */
    private int selectedposition;
    private Context context;
    /**
     * Only the first element of each array is read here, as the row title.
     */
    private List<String[]> menuItems;
    /**
     * May be shorter than the menu list; rows past its end, and null entries, hide the
     * description.
     */
    private String[] desc;
    /**
     * Rows past the end of this array show no icon.
     */
    private int[] images;

    public MyDrawerAdapter(Context context, List<String[]> list, String[] desc, int[] images, int selectedposition){
        this.context = context;
        this.menuItems = list;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selectedposition;
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        // Every view property below is set on both branches because holders are recycled, so a row
        // that hid its icon or description does not pass that state to the next row bound to the
        // same holder.
        holder.tvTitle.setText(menuItems.get(position)[0]);

        // For example with 5 icons, rows 0 to 4 show images[position] and row 5 onward hides the
        // icon.
        if(images.length <= position){
            holder.ivIcon.setVisibility(View.GONE);
        }else{
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[position]);
        }

        if(desc.length <= position){
            holder.tvDesc.setVisibility(View.GONE);
        }else{
            if(desc[position] == null){
                holder.tvDesc.setVisibility(View.GONE);
            }else{
                holder.tvDesc.setVisibility(View.VISIBLE);
                holder.tvDesc.setText(desc[position]);

                // Only row 6 gets the other description background; every other described row uses
                // the normal one.
                if(position == 6){
                    holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc_pre);
                }else{
                    holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc);
                }
            }
        }

        // Bold at size 16 is reset on every bind because sub item rows in the default branch
        // switch to normal weight and size 14, and a reused holder would keep that.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16);

        // Background of a row that is not selected; headers use the header color
        int background = 0;
        // Set to the color_drawer_title theme color; header rows copy it into background.
        int transparent = 0;
        final Resources.Theme theme = this.context.getTheme();
        final TypedValue value = new TypedValue();
        TypedValue t = new TypedValue();
        theme.resolveAttribute(R.attr.color_drawer_title, t, true);
        transparent = t.data;

        // Entries are clickable and focusable unless they are treated as headers below.
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);

        // Positions 0 to 6 only change the title color and keep background at 0, a fully
        // transparent ARGB value; position 7 is always a header.
        switch(position){
            case 0:
                theme.resolveAttribute(R.attr.color_drawer_main, value, true);
                holder.tvTitle.setTextColor(value.data);
                break;
            case 1:
                theme.resolveAttribute(R.attr.color_drawer_airing, value, true);
                holder.tvTitle.setTextColor(value.data);
                break;
            case 2:
                theme.resolveAttribute(R.attr.color_drawer_trending, value, true);
                holder.tvTitle.setTextColor(value.data);
                break;
            case 3:
                theme.resolveAttribute(R.attr.color_drawer_high_quality, value, true);
                holder.tvTitle.setTextColor(value.data);
                break;
            case 4:
                theme.resolveAttribute(R.attr.color_drawer_advanced_search, value, true);
                holder.tvTitle.setTextColor(value.data);
                break;
            case 5:
                theme.resolveAttribute(R.attr.color_drawer_site, value, true);
                holder.tvTitle.setTextColor(value.data);
                break;
            case 6:
                theme.resolveAttribute(R.attr.color_drawer_pre_site, value, true);
                holder.tvTitle.setTextColor(value.data);
                break;
            case 7:
                holder.itemView.setBackgroundColor(transparent);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);

                theme.resolveAttribute(R.attr.color_drawer_genre, value, true);
                holder.tvTitle.setTextColor(value.data);
                background = transparent;
                break;

            default:
                // From position 8 on, a title matching, ignoring case, one of the four localized
                // section names or their English forms makes the row a header.
                String text = menuItems.get(position)[0];

                if(text.equalsIgnoreCase(AppUtils.getStringRes(R.string.praStatus))
                || text.equalsIgnoreCase(AppUtils.getStringRes(R.string.praType))
                || text.equalsIgnoreCase(AppUtils.getStringRes(R.string.praGenre))
                || text.equalsIgnoreCase(AppUtils.getStringRes(R.string.praAlphabet))
                || text.equalsIgnoreCase("Status")
                || text.equalsIgnoreCase("Type")
                || text.equalsIgnoreCase("Genres")
                || text.equalsIgnoreCase("Alphabetic")){

                    holder.itemView.setBackgroundColor(transparent);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);

                    theme.resolveAttribute(R.attr.color_drawer_sub_head, value, true);
                    holder.tvTitle.setTextColor(value.data);
                    background = transparent;
                }else{
                    // A plain sub item: normal weight, size 14 and the sub item color, keeping the
                    // zero background and the clickable state set above.
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);

                    theme.resolveAttribute(R.attr.color_drawer_sub_item, value, true);
                    holder.tvTitle.setTextColor(value.data);
                    holder.tvTitle.setTextSize(14);
                }
                break;

        }

        // The selection color is applied after the switch, so it overrides the header background
        // when the selected position is a header row.
        Resources.Theme ttheme = this.context.getTheme();
        TypedValue typedValue = new TypedValue();
        ttheme.resolveAttribute(R.attr.color_drawer_selection, typedValue, true);
        int colorPrimary = typedValue.data;

        if(position == selectedposition){
            holder.itemView.setBackgroundColor(colorPrimary);
        }else{
            holder.itemView.setBackgroundColor(background);
        }

        // In TV mode focus paints the primary color too, and losing focus restores the color
        // chosen above: the primary color for the selected row, else its normal background.
        if(AppUtils.isTvMode()){
            // Captured once per bind, so the listener restores the colors that were current when
            // this row was bound.
            final int normal = position == selectedposition ? colorPrimary : background;
            final int focused = colorPrimary;

            // Setting the listener replaces any listener a recycled holder carried from an earlier
            // row.
            holder.itemView.setOnFocusChangeListener((view2, hasFocus) -> {
                if(hasFocus){
                    view2.setBackgroundColor(focused);
                }else{
                    view2.setBackgroundColor(normal);
                }
            });
        }
    }

    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_drawer, parent, false);

        // The layout is inflated with the parent's context, but the holder gets the adapter's own
        // context.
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

    /**
     * Only stores the position; nothing is notified here, so the caller must refresh the affected
     * rows.
     */
    public void setSelectedPos(int _selectedposition){
        selectedposition = _selectedposition;
    }

}
