/*
 * Builds the rows of a navigation drawer list. Each row's title is element 0 of its menuItems
 * array, and its icon and description come from the parallel images and desc arrays at the same
 * index. Theme attributes supply the colors. Positions 0 to 7 each get a fixed title color.
 * Position 7, and any later row whose title matches one of a set of heading names, becomes a
 * non-clickable header on the default background. Other later rows are drawn as smaller,
 * normal-weight options. The row at selectedposition, set by the constructor or setSelectedPos,
 * gets the selected color instead.
 */
package ani.appworld.th.adapter;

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

public class MyDrawerAdapter extends RecyclerView.Adapter<MenuHolder>
{

    /**
     * Index of the row painted with colorSelected. Each bind compares it with the row's position.
     */
    private int selectedposition=0;
    private Context context;
    /**
     * May be shorter than menuItems. Rows past its length show no icon.
     */
    private int[] images;
    private String[] desc;
    private List<String[]> menuItems;

    public MyDrawerAdapter(Context context, List<String[]> menuItems , String[] desc , int[] images , int selectedposition)
    {
        this.context = context;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selectedposition;
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v =  null;

        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_drawer, parent, false);

        return new MenuHolder(context, v );
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position)
    {
        // Every menuItems entry needs at least one element, because only index 0 is read as the
        // title.
        holder.tvTitle.setText(menuItems.get(position)[0]);


            // With 3 images, rows 3 and up hide the icon. Rows 0 to 2 show images[0..2].
            if (images.length<=position)
            {
                holder.ivIcon.setVisibility(View.GONE);
            }
            else
            {
                holder.ivIcon.setVisibility(View.VISIBLE);
                holder.ivIcon.setImageResource(images[position]);
            }
            if (desc.length<=position)
            {
                holder.tvDesc.setVisibility(View.GONE);
            }
            else
            {
                // A null slot inside the array hides the description the same way a missing slot
                // does.
                if (desc[position ]==null)
                {
                    holder.tvDesc.setVisibility(View.GONE);
                }
                else {
                    holder.tvDesc.setVisibility(View.VISIBLE);
                    holder.tvDesc.setText(desc[position]);
                    // Row 6, the row whose title uses colorUpdateIcon, gets its own description
                    // background.
                    if (position == 6 ) {
                        holder.tvDesc.setBackgroundResource(R.drawable.item_description_update);
                    } else {
                        holder.tvDesc.setBackgroundResource(R.drawable.item_description_bg);
                    }
                }
            }

            // Holders are recycled, and option rows switch to normal weight, 14sp and no header
            // state. So every bind first restores bold, 16sp and clickable before the position
            // branches run.
            holder.tvTitle.setTypeface(null, Typeface.BOLD);
            holder.tvTitle.setTextSize(16);
            holder.itemView.setClickable(true);
            holder.itemView.setFocusable(true);

        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue defaultData = new TypedValue();
        // Resolved once up front, because both header cases use it for their background.
        theme.resolveAttribute(R.attr.colorDefault, defaultData, true);
        // Stays 0 (fully transparent) unless a header case sets it. Both the unselected background
        // and the TV unfocus color use this value.
        int backgroundColor = 0;

        switch (position) {
            case 0: theme.resolveAttribute(R.attr.colorHomeIcon, typedValue, true); holder.tvTitle.setTextColor(typedValue.data); break;
            case 1: theme.resolveAttribute(R.attr.colorLibraryIcon, typedValue, true); holder.tvTitle.setTextColor(typedValue.data);break;
            case 2: theme.resolveAttribute(R.attr.colorDownloadIcon, typedValue, true); holder.tvTitle.setTextColor(typedValue.data);break;
            case 3: theme.resolveAttribute(R.attr.colorHistoryIcon, typedValue, true); holder.tvTitle.setTextColor(typedValue.data);break;
            case 4: theme.resolveAttribute(R.attr.colorSeasonIcon, typedValue, true); holder.tvTitle.setTextColor(typedValue.data);break;
            case 5: theme.resolveAttribute(R.attr.colorNewsIcon, typedValue, true); holder.tvTitle.setTextColor(typedValue.data);break;
            case 6: theme.resolveAttribute(R.attr.colorUpdateIcon, typedValue, true); holder.tvTitle.setTextColor(typedValue.data);break;
            // Row 7 is a header: default background, not clickable or focusable, settings title
            // color.
            case 7:
                backgroundColor = defaultData.data;
                holder.itemView.setBackgroundColor(backgroundColor);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.colorSettingsIcon, typedValue, true); holder.tvTitle.setTextColor(typedValue.data);break;
            default:
                // Past row 7, headers are found by title, compared case-insensitively with
                // localized strings and fixed English words. For example, "genres" matches
                // "Genres".
                String name = menuItems.get(position)[0];
                if (name.equalsIgnoreCase(AppUtils.getString(R.string.item_options))
                        || name.equalsIgnoreCase(AppUtils.getString(R.string.item_views))
                        || name.equalsIgnoreCase(AppUtils.getString(R.string.item_size))
                        || name.equalsIgnoreCase(AppUtils.getString(R.string.settings))
                        || name.equalsIgnoreCase("Status")
                        || name.equalsIgnoreCase("Type")
                        || name.equalsIgnoreCase("Genres")
                        || name.equalsIgnoreCase("Alphabetic")
                ) {
                    backgroundColor = defaultData.data;
                    holder.itemView.setBackgroundColor(backgroundColor);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.colorCategoryTitle, typedValue, true);
                    holder.tvTitle.setTextColor(typedValue.data);
                } else {
                    // Anything not matched is an option row: normal weight, option color, 14sp,
                    // still clickable and keeping the transparent background.
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);

                    theme.resolveAttribute(R.attr.colorCategoryOption, typedValue, true);
                    holder.tvTitle.setTextColor(typedValue.data);
                    holder.tvTitle.setTextSize(14);
                }
                break;
        }
        TypedValue colorSelect = new TypedValue();
        theme.resolveAttribute(R.attr.colorSelected, colorSelect, true);
        int colorSelected = colorSelect.data;
        // Selection wins over any header background set above.
        if (position == selectedposition) {
            holder.itemView.setBackgroundColor(colorSelected);
        } else {
            holder.itemView.setBackgroundColor(backgroundColor);
        }
        // On TV devices, highlight the focused item
        if (AppUtils.isTelevision()) {
            // Copied into a local so the lambda captures the color chosen for this bind.
            int finalColor = backgroundColor;
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(colorSelected);
                } else {
                    // Set back to the assigned background color
                    v.setBackgroundColor(finalColor);
                }
            });
        }
    }


    @Override
    public long getItemId(int position) {

        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        // Only menuItems sets the count. images and desc never add or remove rows.
        return menuItems.size();
    }

    /**
     * Only stores the index. Rows show the new selection once they are rebound.
     */
    public void setSelectedPos(int selectedposition) {
       this.selectedposition = selectedposition;
    }
}
