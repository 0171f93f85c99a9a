/*
 * Builds the rows of a navigation drawer from three parallel sources indexed by position: a list
 * of string arrays whose first element is the title, an icon array and a description array. Each
 * bind first resets the title style and clickability. A switch on the position then picks a theme
 * colour attribute for the title; positions 0 to 7 are fixed entries, and later rows are either
 * non-clickable group headers, matched by title text, or smaller plain items. Finally the row
 * background is chosen from the selected position, and on TV a focus listener moves the highlight.
 */
package ani.appworld.vi.adapter;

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
     * Index of the highlighted row, compared against the bound position; a value outside
     * 0..size-1, such as -1, highlights nothing.
     */
    private int selectedposition;
    private List<String[]> menuItems;
    /**
     * desc and images may be shorter than menuItems, and desc entries may be null;
     * onBindViewHolder hides the matching view in those cases instead of indexing past the end.
     */
    private String[] desc;
    private int[] images;

    public MyDrawerAdapter(Context context, List<String[]> items, String[] desc, int[] images, int selected_position) {
        this.context = context;
        this.menuItems = items;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selected_position;
    }

    /**
     * Only stores the index, so rows that are already bound keep their old background until they
     * are rebound, for example after notifyItemChanged on the old and new positions.
     */
    public void setSelectedPos(int selected_position) {
        this.selectedposition = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int i) {
        holder.tvTitle.setText(menuItems.get(i)[0]);
        // Visibility is set in both branches because holders are recycled. For example, with 5
        // icons, rows 5 and later hide the icon, while rows 0 to 4 must show it again.
        if (images.length <= i) {
            holder.ivIcon.setVisibility(View.GONE);
        }
        else{
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[i]);
        }
        // A missing or null description hides the badge; a present one is shown, and only row 6
        // gets the alternative background drawable.
        if (desc.length <= i) {
            holder.tvDesc.setVisibility(View.GONE);
        }
        else if (desc[i] == null){
            holder.tvDesc.setVisibility(View.GONE);
        }
        else{
            holder.tvDesc.setVisibility(View.VISIBLE);
            holder.tvDesc.setText(desc[i]);
            if (i==6){
                holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc_pre);
            } else {
                holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc);
            }
        }

        // Default Attributes
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        // Reset on every bind because the default branch drops plain items to 14 and normal
        // weight; without this, a recycled holder would keep the smaller text on a header row.
        holder.tvTitle.setTextSize(16);
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);

        final Resources.Theme theme = context.getTheme();
        TypedValue textTypedValue = new TypedValue();
        TypedValue backTypedValue = new TypedValue();
        int backgroundColor = 0;
        // Background used when the item is not selected; stays transparent for plain items
        int unselectBackgroundColor = 0;

        // This title background colour is used only by row 7 and by group headers, which also keep
        // it as their unselected background; every other row stays transparent when not selected.
        theme.resolveAttribute(R.attr.color_drawer_title, backTypedValue, true);
        backgroundColor = backTypedValue.data;
        // Positions 0 to 6 only change the title colour and stay clickable. Row 7 is a header
        // because of its position, whatever its text.
        switch (i) {
            case 0:
                theme.resolveAttribute(R.attr.color_drawer_main, textTypedValue, true);
                holder.tvTitle.setTextColor(textTypedValue.data);
                break;
            case 1:
                theme.resolveAttribute(R.attr.color_drawer_airing, textTypedValue, true);
                holder.tvTitle.setTextColor(textTypedValue.data);
                break;
            case 2:
                theme.resolveAttribute(R.attr.color_drawer_trending, textTypedValue, true);
                holder.tvTitle.setTextColor(textTypedValue.data);
                break;
            case 3:
                theme.resolveAttribute(R.attr.color_drawer_high_quality, textTypedValue, true);
                holder.tvTitle.setTextColor(textTypedValue.data);
                break;
            case 4:
                theme.resolveAttribute(R.attr.color_drawer_advanced_search, textTypedValue, true);
                holder.tvTitle.setTextColor(textTypedValue.data);
                break;
            case 5:
                theme.resolveAttribute(R.attr.color_drawer_site, textTypedValue, true);
                holder.tvTitle.setTextColor(textTypedValue.data);
                break;
            case 6:
                theme.resolveAttribute(R.attr.color_drawer_pre_site, textTypedValue, true);
                holder.tvTitle.setTextColor(textTypedValue.data);
                break;
            case 7:
                holder.itemView.setBackgroundColor(backgroundColor);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.color_drawer_genre, textTypedValue, true);
                holder.tvTitle.setTextColor(textTypedValue.data);
                unselectBackgroundColor = backgroundColor;
                break;
            default: // Group headers are not clickable, other entries are plain items
                // The title is matched case-insensitively against both the localized resource
                // strings and the English literals, so a header is recognised whichever text the
                // list carries.
                String item = menuItems.get(i)[0];
                if (item.equalsIgnoreCase(AppUtils.getString(R.string.praStatus)) ||
                        item.equalsIgnoreCase(AppUtils.getString(R.string.praType)) ||
                        item.equalsIgnoreCase(AppUtils.getString(R.string.praGenre)) ||
                        item.equalsIgnoreCase(AppUtils.getString(R.string.praAlphabet)) ||
                        item.equalsIgnoreCase("Status") ||
                        item.equalsIgnoreCase("Type") ||
                        item.equalsIgnoreCase("Genres") ||
                        item.equalsIgnoreCase("Alphabetic")) {
                    // Clickable and focusable are set to false here; every bind sets them back to
                    // true before the switch, so a recycled plain item stays clickable.
                    holder.itemView.setBackgroundColor(backgroundColor);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.color_drawer_sub_head, textTypedValue, true);
                    holder.tvTitle.setTextColor(textTypedValue.data);
                    unselectBackgroundColor = backgroundColor;
                } else {
                    // Plain items under a header get normal weight, a sub-item colour and 14sp
                    // text, which sets them apart from the 16sp bold entries above.
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.color_drawer_sub_item, textTypedValue, true);
                    holder.tvTitle.setTextColor(textTypedValue.data);
                    holder.tvTitle.setTextSize(14);
                }
                break;
        }

        TypedValue colorTypedValue = new TypedValue();
        theme.resolveAttribute(R.attr.color_drawer_selection, colorTypedValue, true);
        int selectedBackgroundColor = colorTypedValue.data;

        // This overrides whatever the switch set. If header row 7 is the selected position, it
        // shows the selection colour instead of the title background.
        if (i == selectedposition) {
            holder.itemView.setBackgroundColor(selectedBackgroundColor);
        } else {
            holder.itemView.setBackgroundColor(unselectBackgroundColor);
        }

        // On TV, focus replaces touch selection as the highlight; the selected row keeps its colour
        // when focus leaves it. The effectively-final copy is needed for the lambda to capture it.
        if (AppUtils.isTv()){
            int finalUnselectBackgroundColor = i == selectedposition ? selectedBackgroundColor : unselectBackgroundColor;
            // The listener is replaced on every bind, so it always uses the colours worked out for
            // the current position; it is only installed on TV.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(selectedBackgroundColor);
                } else {
                    v.setBackgroundColor(finalUnselectBackgroundColor);
                }
            });

        }
    }


    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view is inflated against the parent without being attached, so it gets the parent's
        // layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_drawer, viewGroup, false);
        return new MenuHolder(context, view);
    }

    @Override
    public int getItemCount() {
        // The row count follows menuItems alone; shorter desc or images arrays only hide views and
        // never limit the count.
        return menuItems.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
