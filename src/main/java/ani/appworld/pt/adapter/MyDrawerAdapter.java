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

import java.util.List;

/**
 * Drawer list adapter: titles come from menuItems, with optional per-position icons and
 * descriptions in parallel arrays that may be shorter than the menu.
 */
public class MyDrawerAdapter extends RecyclerView.Adapter<MenuHolder> {

    private List<String[]> menuItems;
    private int[] images;
    private String[] desc;
    private Context context;
    private int selectedposition;

    /**
     * The lists and arrays are kept by reference, not copied, so changes made by the caller show
     * up on the next bind.
     */
    public MyDrawerAdapter(Context context, List<String[]> menuItems, String[] desc, int[] image, int selectPos) {
        this.context = context;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = image;
        selectedposition = selectPos;
    }

    @Override
    public MenuHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131624034, parent, false);
        return new MenuHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MenuHolder holder, final int position) {
        // Only element 0 of each String[] is used as the title; each entry must have at least one
        // element.
        holder.tvTitle.setText(menuItems.get(position)[0]);

        // An images array shorter than the menu hides the icon for the rows past its end instead
        // of throwing.
        if (images.length <= position) {
            holder.ivIcon.setVisibility(View.GONE);
        } else {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[position]);
        }

        // A missing or null description hides the text view. Because views are recycled, both
        // branches must set visibility explicitly.
        if (desc.length <= position) {
            holder.tvDesc.setVisibility(View.GONE);
        } else if (desc[position] == null) {
            holder.tvDesc.setVisibility(View.GONE);
        } else {
            holder.tvDesc.setVisibility(View.VISIBLE);
            holder.tvDesc.setText(desc[position]);
            // Position 6 gets a different description background from every other row.
            if (position == 6) {
                holder.tvDesc.setBackgroundResource(2131230958);
            } else {
                holder.tvDesc.setBackgroundResource(2131230957);
            }
        }

        // Bold at 16sp is the default for every row; only ordinary default-branch entries switch
        // to normal at 14sp.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16.0f);
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);


        final Resources.Theme theme = context.getTheme();
        final TypedValue value = new TypedValue();
        final TypedValue value1 = new TypedValue();
        theme.resolveAttribute(2130969460, value1, true);
        int _background = value1.data;
        // header rows keep the background colour, all other rows stay transparent
        int _itemBackground = 0;
        @ColorInt final int color;
        // Positions 0 to 7 each take their own themed title colour. Only position 7 is also
        // treated as a non-clickable header.
        switch (position) {
            case 0:
                theme.resolveAttribute(2130969452, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 1:
                theme.resolveAttribute(2130969453, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 2:
                theme.resolveAttribute(2130969454, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 3:
                theme.resolveAttribute(2130969455, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 4:
                theme.resolveAttribute(2130969456, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 5:
                theme.resolveAttribute(2130969457, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 6:
                theme.resolveAttribute(2130969458, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                break;
            case 7:
                holder.itemView.setBackgroundColor(_background);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(2130969459, value, true);
                color = value.data;
                holder.tvTitle.setTextColor(color);
                _itemBackground = _background;
                break;
            // Past position 7, a row is a header only when its title matches one of these labels,
            // ignoring case. Renaming a label without updating this list turns that header into an
            // ordinary row.
            default:
                String _title = menuItems.get(position)[0];
                if ((_title.equalsIgnoreCase(AppUtils.getResString(2131952262)))
                        || (_title.equalsIgnoreCase(AppUtils.getResString(2131952267)))
                        || (_title.equalsIgnoreCase(AppUtils.getResString(2131952257)))
                        || (_title.equalsIgnoreCase(AppUtils.getResString(2131952253)))
                        || (_title.equalsIgnoreCase("Status"))
                        || (_title.equalsIgnoreCase("Type"))
                        || (_title.equalsIgnoreCase("Genres"))
                        || (_title.equalsIgnoreCase("Alphabetic"))
                ) {
                    holder.itemView.setBackgroundColor(_background);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(2130969462, value, true);
                    color = value.data;
                    holder.tvTitle.setTextColor(color);
                    _itemBackground = _background;
                } else {
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(2130969463, value, true);
                    color = value.data;
                    holder.tvTitle.setTextColor(color);
                    holder.tvTitle.setTextSize(14.0f);
                }
                break;
        }

        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(2130968728, typedValue, true);
        final int category_color = typedValue.data;

        // The selection highlight overrides whatever background the switch set, including on
        // header rows.
        if (selectedposition == position) {
            holder.itemView.setBackgroundColor(category_color);
        } else {
            holder.itemView.setBackgroundColor(_itemBackground);
        }
        // On TV the focus listener restores the row's own background when focus leaves, so headers
        // get their colour back rather than turning transparent.
        if (AppUtils.isTvMode()) {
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

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Only the field is stored; the caller has to notify the adapter for the highlight to move.
     */
    public void setSelectedPos(int selectedPos) {
        this.selectedposition = selectedPos;
    }
}
