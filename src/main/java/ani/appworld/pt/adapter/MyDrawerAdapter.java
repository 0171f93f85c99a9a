/*
 * Binds the navigation drawer rows from a list of string arrays, using element 0 of each as the
 * title, with optional icons and description badges taken from parallel arrays at the same index.
 * Rows 0 to 7 get fixed title colours resolved from theme attributes. Later rows are split into
 * sub-headers, matched by title, and ordinary sub-items. Header rows are made non-clickable and
 * keep a theme background. The row whose index equals the selected position is painted with the
 * selection colour.
 */
package ani.appworld.pt.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.module.MenuHolder;
import ani.appworld.R;

import java.util.List;

public class MyDrawerAdapter extends RecyclerView.Adapter<MenuHolder> {

    /**
     * Only index 0 of each array, the title, is read here, and the list size alone sets
     * getItemCount.
     */
    private List<String[]> menuItems;
    /**
     * Icon resources indexed by row; this may be shorter than menuItems, and rows past its end
     * hide the icon.
     */
    private int[] images;
    /**
     * Description texts indexed by row; a shorter array or a null entry hides the description view
     * for that row.
     */
    private String[] desc;
    private Context context;
    /**
     * Row index drawn with the selection colour; a value outside 0 to size-1 highlights no row.
     */
    private int selectedposition;

    public MyDrawerAdapter(Context context, List<String[]> menuItems, String[] desc, int[] image, int selectPos) {
        this.context = context;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = image;
        selectedposition = selectPos;
    }

    @Override
    public MenuHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_drawer, parent, false);
        return new MenuHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MenuHolder holder, final int position) {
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
            // Row 6 gets a different badge background, and every other row that has a description
            // uses the default one.
            if (position == 6) {
                holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc_pre);
            } else {
                holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc);
            }
        }

        // Bold 16sp is reset on every bind because holders are recycled; only plain sub-items
        // later switch to normal 14sp.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16.0f);
        // These are restored on each bind since a recycled holder may last have shown a header row
        // that turned them off.
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);


        final Resources.Theme theme = context.getTheme();
        final TypedValue value = new TypedValue();
        final TypedValue value1 = new TypedValue();
        // The header background comes from the title colour attribute; it is applied only to row 7
        // and to sub-header rows.
        theme.resolveAttribute(R.attr.color_drawer_title, value1, true);
        int _background = value1.data;
        // header rows keep the background colour, all other rows stay transparent
        int _itemBackground = 0;
        @ColorInt final int color;
        // Rows 0 to 6 only recolour the title, row 7 is a fixed header, and positions 8 and up are
        // classified by their title text.
        switch (position) {
            case 0:
                theme.resolveAttribute(R.attr.color_drawer_main, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 1:
                theme.resolveAttribute(R.attr.color_drawer_airing, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 2:
                theme.resolveAttribute(R.attr.color_drawer_trending, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 3:
                theme.resolveAttribute(R.attr.color_drawer_high_quality, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 4:
                theme.resolveAttribute(R.attr.color_drawer_advanced_search, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 5:
                theme.resolveAttribute(R.attr.color_drawer_site, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 6:
                theme.resolveAttribute(R.attr.color_drawer_pre_site, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 7:
                holder.itemView.setBackgroundColor(_background);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.color_drawer_genre, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                _itemBackground = _background;
                break;
            default:
                String _title = menuItems.get(position)[0];
                // A row is a sub-header when its title matches, ignoring case, either one of the
                // localized string resources or one of the fixed English words; for example a
                // title of "GENRES" matches "Genres".
                if ((_title.equalsIgnoreCase(AppUtils.getResString(R.string.praStatus)))
                        || (_title.equalsIgnoreCase(AppUtils.getResString(R.string.praType)))
                        || (_title.equalsIgnoreCase(AppUtils.getResString(R.string.praGenre)))
                        || (_title.equalsIgnoreCase(AppUtils.getResString(R.string.praAlphabet)))
                        || (_title.equalsIgnoreCase("Status"))
                        || (_title.equalsIgnoreCase("Type"))
                        || (_title.equalsIgnoreCase("Genres"))
                        || (_title.equalsIgnoreCase("Alphabetic"))
                ) {
                    holder.itemView.setBackgroundColor(_background);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.color_drawer_sub_head, value, true);
                    color = value.data;
                    holder.tvTitle.setTextColor(color);
                    _itemBackground = _background;
                } else {
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.color_drawer_sub_item, value, true);
                    color = value.data;
                    holder.tvTitle.setTextColor(color);
                    holder.tvTitle.setTextSize(14.0f);
                }
                break;
        }

        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.color_drawer_selection, typedValue, true);
        final int category_color = typedValue.data;

        // Selection takes precedence over the header background; unselected ordinary rows get 0,
        // which is a fully transparent colour.
        if (selectedposition == position) {
            holder.itemView.setBackgroundColor(category_color);
        } else {
            holder.itemView.setBackgroundColor(_itemBackground);
        }
        // In TV mode focus shows the selection colour, and losing focus restores _itemBackground,
        // the row's unselected colour, even on the selected row.
        if (AppUtils.isTvMode()) {
            // Copied into an effectively final local so the focus lambda can capture it.
            final int _normalColor = _itemBackground;
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(category_color);
                } else {
                    v.setBackgroundColor(_normalColor);
                }
            });
        }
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
     * Only stores the index and makes no notify call, so the caller must refresh the affected rows
     * for the change to show.
     */
    public void setSelectedPos(int selectedPos) {
        this.selectedposition = selectedPos;
    }
}
