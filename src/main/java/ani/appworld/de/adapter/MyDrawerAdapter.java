/*
 * Binds the navigation drawer's rows from parallel inputs: a list of title entries, and
 * description and icon arrays that may be shorter. Every bind resets the recycled row's text style
 * and clickability. It then applies a per-position title colour from the current theme. Rows at
 * position 7 and rows with certain titles become non-clickable section headers. Last it paints the
 * background, using the highlight colour for the selected position. On TV devices a focus listener
 * swaps in the highlight while the row has focus and restores the row's captured colour after.
 */
package ani.appworld.de.adapter;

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
    /**
     * Only element 0 of each entry is read, as the row title; the list size alone decides the row
     * count.
     */
    private List<String[]> menuItems;
    /**
     * Indexed by row position; an index past the end or a null entry hides the description for
     * that row.
     */
    private String[] desc;
    /**
     * Drawable resource ids by row position; with 5 ids, rows 5 and later get no icon.
     */
    private int[] images;
    /**
     * Compared with each row's position on bind; it is changed only through setSelectedPos.
     */
    private int selectedposition;

    public MyDrawerAdapter(Context context, List<String[]> menuItems, String[] desc, int[] images, int selectedposition) {
        this.context = context;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selectedposition;
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the layout params come from the
        // RecyclerView, which adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_items, parent, false);
        // The holder gets the adapter's context, not the parent view's.
        return new MenuHolder(context, view);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        holder.tvTitle.setText(menuItems.get(position)[0]);
        // Visibility is set in both branches because a recycled holder may still carry the state
        // of the row it showed before.
        if (images.length <= position) {
            holder.ivIcon.setVisibility(View.GONE);
        } else {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[position]);
        }

        // Both a short array and a null entry leave the description hidden.
        if (desc.length <= position) {
            holder.tvDesc.setVisibility(View.GONE);
        } else if (desc[position] == null) {
            holder.tvDesc.setVisibility(View.GONE);
        } else {
            holder.tvDesc.setVisibility(View.VISIBLE);
            holder.tvDesc.setText(desc[position]);
            // Row 6 alone gets the active badge background; every other described row gets the
            // inactive one.
            if (position == 6) {
                holder.tvDesc.setBackgroundResource(R.drawable.drawer_desc_active);
            } else {
                holder.tvDesc.setBackgroundResource(R.drawable.drawer_desc_inactive);
            }
        }

        // Background of the row when not selected; section headers use the drawer background
        int white = 0;
        final Resources.Theme theme = context.getTheme();
        TypedValue colorbg = new TypedValue();
        TypedValue colorbg_with = new TypedValue();
        int colorInt;

        // These defaults are restored on every bind, because header and plain branches below
        // change them on holders that get reused.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16);
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);

        // With resolveRefs true, data holds the final colour int, provided the attribute is a
        // colour; this drawer colour serves as the header background.
        theme.resolveAttribute(R.attr.colorDrawerBG, colorbg_with, true);
        int headerBg = colorbg_with.data;

        // Positions 0 to 6 each take their own title colour attribute, position 7 is a fixed
        // header, and later rows are classed by their title text.
        switch (position) {
            case 0:
                theme.resolveAttribute(R.attr.title_home, colorbg, true);
                colorInt = colorbg.data;
                holder.tvTitle.setTextColor(colorInt);
                break;
            case 1:
                theme.resolveAttribute(R.attr.title_anime, colorbg, true);
                colorInt = colorbg.data;
                holder.tvTitle.setTextColor(colorInt);
                break;
            case 2:
                theme.resolveAttribute(R.attr.title_aniworld, colorbg, true);
                colorInt = colorbg.data;
                holder.tvTitle.setTextColor(colorInt);
                break;
            case 3:
                theme.resolveAttribute(R.attr.title_fav, colorbg, true);
                colorInt = colorbg.data;
                holder.tvTitle.setTextColor(colorInt);
                break;
            case 4:
                theme.resolveAttribute(R.attr.title_downloads, colorbg, true);
                colorInt = colorbg.data;
                holder.tvTitle.setTextColor(colorInt);
                break;
            case 5:
                theme.resolveAttribute(R.attr.title_follow, colorbg, true);
                colorInt = colorbg.data;
                holder.tvTitle.setTextColor(colorInt);
                break;
            case 6:
                theme.resolveAttribute(R.attr.title_foot, colorbg, true);
                colorInt = colorbg.data;
                holder.tvTitle.setTextColor(colorInt);
                break;
            case 7:
                holder.itemView.setBackgroundColor(headerBg);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.title_col, colorbg, true);
                colorInt = colorbg.data;
                holder.tvTitle.setTextColor(colorInt);
                // Keeps the header colour for the background step below, which otherwise falls
                // back to 0, a fully transparent ARGB value.
                white = headerBg;
                break;
            default:
                String title = menuItems.get(position)[0];
                // Titles are compared case-insensitively with four localized strings and four
                // literal labels; any match turns the row into a header.
                if (title.equalsIgnoreCase(AppUtils.getString(R.string.layouts)) || title.equalsIgnoreCase(AppUtils.getString(R.string.theme)) || title.equalsIgnoreCase(AppUtils.getString(R.string.settings)) || title.equalsIgnoreCase(AppUtils.getString(R.string.more_title)) || title.equalsIgnoreCase("Status") || title.equalsIgnoreCase("Type") || title.equalsIgnoreCase("Genres") || title.equalsIgnoreCase("Alphabetic")) {
                    holder.itemView.setBackgroundColor(headerBg);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.title_s2, colorbg, true);
                    colorInt = colorbg.data;
                    holder.tvTitle.setTextColor(colorInt);
                    white = headerBg;
                }else {
                    // Plain entries are drawn non-bold at 14 instead of the default 16.
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.title_s3, colorbg, true);
                    int colorbg_s3_dark2 = colorbg.data;
                    holder.tvTitle.setTextColor(colorbg_s3_dark2);
                    holder.tvTitle.setTextSize(14);
                }
        }

        TypedValue colorbg_with2 = new TypedValue();
        theme.resolveAttribute(R.attr.colorDrawerBGheight, colorbg_with2, true);
        int lastbg = colorbg_with2.data;

        // This overrides any background set in the switch: the selected row gets the highlight,
        // others get 0 or the header colour held in white.
        if (position == selectedposition) {
            holder.itemView.setBackgroundColor(lastbg);
        } else {
            holder.itemView.setBackgroundColor(white);
        }

        // On TV the highlight follows focus instead of touch. Focus lost falls back to the row's
        // own colour, captured here: the highlight for the selected row, else its unselected one.
        if (AppUtils.isTvDevice()) {
            final int unselectedBg = position == selectedposition ? lastbg : white;
            // A new listener is set on every bind, so a reused holder never keeps the colours
            // captured for an earlier row.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(lastbg);
                } else {
                    v.setBackgroundColor(unselectedBg);
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    public void setSelectedPos(int selectedposition) {
        // Only the field changes; rows already on screen keep their old background until they are
        // bound again.
        this.selectedposition = selectedposition;
    }

}
