/*
 * Binds the navigation drawer's rows in a RecyclerView. Each row's title is the first element of a
 * String[] from the list, and its optional icon and description come from parallel arrays indexed
 * by position. The title colour is resolved from a theme attribute chosen by position. Positions 0
 * to 7 are fixed entries. Position 7, and any later row whose title matches a section name, is
 * drawn as a non-clickable header on the header background. Other later rows are plain sub-items.
 * The row at the selected position gets the selection background, and on TV focus swaps between
 * that and the row's own background.
 */
package ani.appworld.ru.adapter;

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
     * Only element 0 of each array is read, as the row title; the list size is the item count.
     */
    private List<String[]> menuItems;
    /**
     * May be shorter than the list or hold nulls; such rows hide the description view.
     */
    private String[] desc;
    /**
     * Drawable resource ids, and may be shorter than the list; rows past its end hide the icon.
     */
    private int[] images;
    /**
     * Row drawn with the selection background; setSelectedPos changes it without notifying, so the
     * caller must trigger a rebind for the change to show.
     */
    private int selectedposition;

    public MyDrawerAdapter(Context context, List<String[]> menuItems, String[] desc, int[] images, int selected_pos) {
        this.context = context;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selected_pos;
    }

    /**
     * Holders are recycled, so every view property that some row changes is set again here on each
     * bind; otherwise a header's non-clickable state or smaller text could carry over to another
     * row.
     */
    @Override
    public void onBindViewHolder(@NonNull final MenuHolder menuHolder, final int i) {

        menuHolder.tvTitle.setText(menuItems.get(i)[0]);

        // pbg: header background, sbg: selected background, bg: background of this row when not selected
        int pbg = 0, sbg = 0, bg = 0;
        // For example, with 8 icons, position 8 and beyond hide the icon instead of indexing past
        // the array.
        if (images.length <= i) {
            menuHolder.ivIcon.setVisibility(View.GONE);
        } else {
            menuHolder.ivIcon.setVisibility(View.VISIBLE);
            menuHolder.ivIcon.setImageResource(images[i]);
        }
        if (desc.length <= i) {
            menuHolder.tvDesc.setVisibility(View.GONE);
        } else {
            // A null entry lets the array skip a description for a row that still sits inside its
            // length.
            if (desc[i] == null) {
                menuHolder.tvDesc.setVisibility(View.GONE);
            } else {
                menuHolder.tvDesc.setVisibility(View.VISIBLE);
                menuHolder.tvDesc.setText(desc[i]);
                // Position 6 gets its own description background, matching its own title colour
                // attribute below.
                if (i == 6) {
                    menuHolder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc_pre);
                } else {
                    menuHolder.tvDesc.setBackgroundResource(R.drawable.background_drawer_desc);
                }
            }
        }
        // Defaults for a clickable, bold, 16-size row; the header and sub-item branches below
        // override them.
        menuHolder.tvTitle.setTypeface(null, Typeface.BOLD);
        menuHolder.tvTitle.setTextSize(16);
        menuHolder.itemView.setClickable(true);
        menuHolder.itemView.setFocusable(true);

        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();

        TypedValue typedValueBG = new TypedValue();
        theme.resolveAttribute(R.attr.color_drawer_title, typedValueBG, true);
        // The resolved title background is reused both as the header rows' background and as the
        // colour they return to on deselection or focus loss.
        pbg = typedValueBG.data;

        // Positions 0 to 6 only change the text colour and keep bg at 0.
        switch (i) {
            case 0: {
                theme.resolveAttribute(R.attr.color_drawer_main, typedValue, true);
                int cl = typedValue.data;
                menuHolder.tvTitle.setTextColor(cl);
                break;
            }
            case 1: {
                theme.resolveAttribute(R.attr.color_drawer_airing, typedValue, true);
                int cl = typedValue.data;
                menuHolder.tvTitle.setTextColor(cl);
                break;
            }
            case 2: {
                theme.resolveAttribute(R.attr.color_drawer_trending, typedValue, true);
                int cl = typedValue.data;
                menuHolder.tvTitle.setTextColor(cl);
                break;
            }
            case 3: {
                theme.resolveAttribute(R.attr.color_drawer_high_quality, typedValue, true);
                int cl = typedValue.data;
                menuHolder.tvTitle.setTextColor(cl);
                break;
            }
            case 4: {
                theme.resolveAttribute(R.attr.color_drawer_advanced_search, typedValue, true);
                int cl = typedValue.data;
                menuHolder.tvTitle.setTextColor(cl);
                break;
            }
            case 5: {
                theme.resolveAttribute(R.attr.color_drawer_site, typedValue, true);
                int cl = typedValue.data;
                menuHolder.tvTitle.setTextColor(cl);
                break;
            }
            case 6: {
                theme.resolveAttribute(R.attr.color_drawer_pre_site, typedValue, true);
                int cl = typedValue.data;
                menuHolder.tvTitle.setTextColor(cl);
                break;
            }
            // Header row: it can't be tapped or focused, and bg is set to pbg so the later
            // selection and focus code restores the header colour rather than transparency.
            case 7: {
                menuHolder.itemView.setBackgroundColor(pbg);
                menuHolder.itemView.setClickable(false);
                menuHolder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.color_drawer_genre, typedValue, true);
                int cl = typedValue.data;
                menuHolder.tvTitle.setTextColor(cl);
                bg = pbg;
                break;
            }
            default: {
                String menu = menuItems.get(i)[0];
                // Rows past the fixed entries are recognised as section headers by title,
                // comparing case-insensitively against both the localized strings and the English
                // literals.
                if (menu.equalsIgnoreCase(AppUtils.getStr(R.string.praStatus)) || menu.equalsIgnoreCase(AppUtils.getStr(R.string.praType)) || menu.equalsIgnoreCase(AppUtils.getStr(R.string.praGenre)) || menu.equalsIgnoreCase(AppUtils.getStr(R.string.praAlphabet)) || menu.equalsIgnoreCase("Status") || menu.equalsIgnoreCase("Type") || menu.equalsIgnoreCase("Genres") || menu.equalsIgnoreCase("Alphabetic")) {
                    menuHolder.itemView.setBackgroundColor(pbg);
                    menuHolder.itemView.setClickable(false);
                    menuHolder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.color_drawer_sub_head, typedValue, true);
                    int cl = typedValue.data;
                    menuHolder.tvTitle.setTextColor(cl);
                    bg = pbg;
                } else {
                    // Ordinary sub-item: normal weight, 14 size, and bg stays 0, which as an ARGB
                    // colour is fully transparent.
                    menuHolder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.color_drawer_sub_item, typedValue, true);
                    int cl = typedValue.data;
                    menuHolder.tvTitle.setTextColor(cl);
                    menuHolder.tvTitle.setTextSize(14);
                }
                break;
            }
        }

        TypedValue typedValueSBG = new TypedValue();
        theme.resolveAttribute(R.attr.color_drawer_selection, typedValueSBG, true);
        sbg = typedValueSBG.data;

        // Runs after the switch, so a selected header shows the selection colour instead of pbg.
        if (i == selectedposition) {
            menuHolder.itemView.setBackgroundColor(sbg);
        } else {
            menuHolder.itemView.setBackgroundColor(bg);
        }
        if (AppUtils.isTv()) {
            // The lambda needs effectively final copies; they capture this bind's colours, and the
            // listener is replaced on the next bind.
            final int finalBg = bg;
            final int finalSbg = sbg;
            menuHolder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(finalSbg);
                } else {
                    v.setBackgroundColor(finalBg);
                }
            });
        }
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_drawer, parent, false);
        // The holder gets the adapter's context rather than the parent's.
        return new MenuHolder(context, v);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setSelectedPos(int pos) {
        this.selectedposition = pos;
    }
}
