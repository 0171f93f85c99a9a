/*
 * Binds the navigation drawer's menu rows. Each row shows the first string of its menuItems entry
 * as its title, plus an optional icon and description taken from parallel arrays by the same
 * index. Positions 0 to 7 get fixed title colours resolved from theme attributes. Later rows are
 * either sub-headings, recognised by their title text, or plain sub-items. Header rows and the
 * selected row get background colours. setSelectedPos only changes the stored index, so the
 * highlight moves when rows are rebound. On TV, a focus listener shows the selection colour while
 * a row is focused.
 */
package ani.appworld.ar.adapter;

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

    private Context context;
    private List<String[]> menuItems;
    /**
     * Descriptions indexed like menuItems. The array may be shorter than the list, and null
     * entries also hide the description view.
     */
    private String[] desc;
    /**
     * Drawable resource ids indexed like menuItems. Rows past the end of this array show no icon.
     */
    private int[] images;
    /**
     * Index of the highlighted row, compared against each bound position in onBindViewHolder.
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
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        holder.tvTitle.setText(menuItems.get(position)[0]);
        // The arrays may be shorter than the menu list. With three images, position 5 hides its
        // icon instead of throwing ArrayIndexOutOfBoundsException.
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
            // Position 6 is the only row whose description gets the alternate background drawable.
            if (position == 6) {
                holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc_pre);
            } else {
                holder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc);
            }
        }

        // Bold weight and 16 size are reset on every bind, because a recycled holder may still
        // carry the NORMAL weight and size 14 of a sub-item row.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16);
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValue2 = new TypedValue();
        // The title colour is resolved once and reused as the background of both the position 7
        // header and the sub-heading rows.
        theme.resolveAttribute(R.attr.color_drawer_title, typedValue2, true);
        final int color_title = typedValue2.data;
        // header rows take the title color as background, all other rows stay transparent
        int backgroundColor = 0;
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);
        // Positions 0 to 6 only recolour the title and stay clickable. Position 7 is a fixed,
        // non-clickable header. Every later position is classified by its text.
        switch (position) {
            case 0:
                theme.resolveAttribute(R.attr.color_drawer_main, typedValue, true);
                final int color_0 = typedValue.data;
                holder.tvTitle.setTextColor(color_0);
                break;
            case 1:
                theme.resolveAttribute(R.attr.color_drawer_airing, typedValue, true);
                final int color_1 = typedValue.data;
                holder.tvTitle.setTextColor(color_1);
                break;
            case 2:
                theme.resolveAttribute(R.attr.color_drawer_trending, typedValue, true);
                final int color_2 = typedValue.data;
                holder.tvTitle.setTextColor(color_2);
                break;
            case 3:
                theme.resolveAttribute(R.attr.color_drawer_high_quality, typedValue, true);
                final int color_3 = typedValue.data;
                holder.tvTitle.setTextColor(color_3);
                break;
            case 4:
                theme.resolveAttribute(R.attr.color_drawer_advanced_search, typedValue, true);
                final int color_4 = typedValue.data;
                holder.tvTitle.setTextColor(color_4);
                break;
            case 5:
                theme.resolveAttribute(R.attr.color_drawer_site, typedValue, true);
                final int color_5 = typedValue.data;
                holder.tvTitle.setTextColor(color_5);
                break;
            case 6:
                theme.resolveAttribute(R.attr.color_drawer_pre_site, typedValue, true);
                final int color_6 = typedValue.data;
                holder.tvTitle.setTextColor(color_6);
                break;
            case 7:
                holder.itemView.setBackgroundColor(color_title);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.color_drawer_genre, typedValue, true);
                final int color_7 = typedValue.data;
                holder.tvTitle.setTextColor(color_7);
                backgroundColor = color_title;
                break;


            default:
                // The title is compared, ignoring case, against four localised strings and four
                // English words, so a heading is recognised in either language.
                String sub_text = menuItems.get(position)[0];
                if (sub_text.equalsIgnoreCase(AppUtils.getString(R.string.praStatus)) ||
                        sub_text.equalsIgnoreCase(AppUtils.getString(R.string.praType)) ||
                        sub_text.equalsIgnoreCase(AppUtils.getString(R.string.praGenre)) ||
                        sub_text.equalsIgnoreCase(AppUtils.getString(R.string.praAlphabet)) ||
                        sub_text.equalsIgnoreCase("Status") ||
                        sub_text.equalsIgnoreCase("Type") ||
                        sub_text.equalsIgnoreCase("Genres") ||
                        sub_text.equalsIgnoreCase("Alphabetic")
                ) {
                    // Clickable and focusable are turned off here and turned back on before the
                    // switch, so a recycled holder that was once a header becomes clickable again.
                    holder.itemView.setBackgroundColor(color_title);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.color_drawer_sub_head, typedValue, true);
                    final int color_sub_head = typedValue.data;
                    holder.tvTitle.setTextColor(color_sub_head);
                    backgroundColor = color_title;
                } else {
                    // Plain sub-items are the only rows drawn at normal weight and size 14.
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.color_drawer_sub_item, typedValue, true);
                    final int color_sub_item = typedValue.data;
                    holder.tvTitle.setTextColor(color_sub_item);
                    holder.tvTitle.setTextSize(14);
                }

                break;
        }


        TypedValue typedValue_sel = new TypedValue();

        theme.resolveAttribute(R.attr.color_drawer_selection, typedValue_sel, true);
        final int color_sel = typedValue_sel.data;

        // The selection colour overrides any header background. A selected position 7 row is
        // therefore painted with color_sel rather than color_title.
        if (position == selectedposition) {
            holder.itemView.setBackgroundColor(color_sel);
        } else {
            holder.itemView.setBackgroundColor(backgroundColor);
        }
        if (AppUtils.isTv()){
            // The colour is captured at bind time, so losing focus restores the colour from the
            // last bind. For example, unselected row 7 goes back to color_title. The lambda does
            // not re-read selectedposition.
            final int unselectedColor = position == selectedposition ? color_sel : backgroundColor;
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(color_sel);
                } else {
                    v.setBackgroundColor(unselectedColor);
                }
            });
        }
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The layout is inflated with the parent's context, but the holder is given the adapter's
        // own context.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_drawer, parent, false);

        return new MenuHolder(context, view);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Only stores the index. The caller must notify the adapter before the old and new rows
     * repaint.
     */
    public void setSelectedPos(int pos) {
        selectedposition = pos;
    }
}
