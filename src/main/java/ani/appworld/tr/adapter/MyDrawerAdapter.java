package ani.appworld.tr.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.module.MenuHolder;

import java.util.List;

/**
 * Drawer rows are bound by position: rows 0-7 each get a fixed theme colour, and later rows are
 * either non-selectable headers or normal options.
 */
public class MyDrawerAdapter extends RecyclerView.Adapter<MenuHolder> {
    private Context context;
    private List<String[]> menuItems;
    private String[] desc;
    private int[] images;
    private int selectedposition;

    /**
     * The images and desc arrays may be shorter than menuItems; rows past their end simply hide
     * the icon or the badge.
     */
    public MyDrawerAdapter(Context context,List<String[]> menuItems,String[] desc, int[] images,int selectedposition) {
        this.context = context;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selectedposition;
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false);
        // Return a new holder instance
        return new MenuHolder(context,contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        // Set item views based on your views and data model
        TextView tvTitle = holder.tvTitle;

        // Only the first element of each menu item's array is shown as the title.
        tvTitle.setText(menuItems.get(position)[0]);
        // A missing image slot hides the icon instead of throwing, so images may cover just the
        // first rows.
        if (images.length<=position) {
            holder.ivIcon.setVisibility(View.GONE);
        }else{
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[position]);
        }
        if (desc.length<=position) {
            holder.tvDesc.setVisibility(View.GONE);
        }else if (desc[position]==null){
            holder.tvDesc.setVisibility(View.GONE);
        }else{
            holder.tvDesc.setVisibility(View.VISIBLE);
            holder.tvDesc.setText(desc[position]);
            // Row 6 gets its own badge background; every other described row uses the plain
            // polygon.
            if (position==6){
                holder.tvDesc.setBackgroundResource(R.drawable.polygon_xp);
            }else{
                holder.tvDesc.setBackgroundResource(R.drawable.polygon);
            }
        }
        // Bold and 16sp are the defaults, and plain option rows reset them further down; a
        // recycled holder would otherwise keep the last row's style.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16);
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);

        // Retrieve the theme
        Resources.Theme theme = context.getTheme();
        // Create a TypedValue object
        TypedValue tv=new TypedValue();
        // Create a TypedValue object
        TypedValue bgcolor = new TypedValue();

        // Resolve the attribute
        theme.resolveAttribute(R.attr.bgcolor, bgcolor, true);

        // Get the color value from the TypedValue
        int bgColor = bgcolor.data;

        // Background for the unselected item; only header rows get one
        int normalBgColor = 0;

        // Each fixed row resolves its own text colour attribute into the shared tv value, so
        // tv.data must be read right after each resolve.
        switch (position) {
            case 0:
                theme.resolveAttribute(R.attr.txtcolor1, tv, true);
                // Get the color value from the TypedValue
                int txt_color1 = tv.data;

                // Use the color value
                holder.tvTitle.setTextColor(txt_color1);
                break;
            case 1:
                theme.resolveAttribute(R.attr.txtcolor2, tv, true);
                // Get the color value from the TypedValue
                int txt_color2 = tv.data;

                // Use the color value
                holder.tvTitle.setTextColor(txt_color2);
                break;
            case 2:
                theme.resolveAttribute(R.attr.txtcolor3, tv, true);
                // Get the color value from the TypedValue
                int txt_color3 = tv.data;

                // Use the color value
                holder.tvTitle.setTextColor(txt_color3);
                break;
            case 3:
                theme.resolveAttribute(R.attr.txtcolor4, tv, true);
                // Get the color value from the TypedValue
                int txt_color4 = tv.data;

                // Use the color value
                holder.tvTitle.setTextColor(txt_color4);
                break;
            case 4:
                theme.resolveAttribute(R.attr.txtcolor5, tv, true);
                // Get the color value from the TypedValue
                int txt_color5 = tv.data;

                // Use the color value
                holder.tvTitle.setTextColor(txt_color5);
                break;
            case 5:
                theme.resolveAttribute(R.attr.txtcolor6, tv, true);
                // Get the color value from the TypedValue
                int txt_color6 = tv.data;

                // Use the color value
                holder.tvTitle.setTextColor(txt_color6);
                break;
            case 6:
                theme.resolveAttribute(R.attr.txtcolor7, tv, true);
                // Get the color value from the TypedValue
                int txt_color7 = tv.data;

                // Use the color value
                holder.tvTitle.setTextColor(txt_color7);
                break;
            // Row 7 is a header: it takes the theme background, can't be clicked or focused, and
            // keeps that background when not selected.
            case 7:
                holder.itemView.setBackgroundColor(bgColor);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.txtcolor8, tv, true);
                // Get the color value from the TypedValue
                int txt_color = tv.data;

                // Use the color value
                holder.tvTitle.setTextColor(txt_color);
                normalBgColor = bgColor;
                break;
            // Later rows count as headers when their title matches a drawer or filter heading,
            // either localised or in English; case is ignored.
            default:
                String case_default=menuItems.get(position)[0];

                // Any title added here turns into a non-clickable header with the category colour.
                if (case_default.equalsIgnoreCase(AppUtils.getString(R.string.drawer_category))||
                        case_default.equalsIgnoreCase(AppUtils.getString(R.string.drawer_genres))||
                        case_default.equalsIgnoreCase(AppUtils.getString(R.string.drawer_alphabet))||
                        case_default.equalsIgnoreCase(AppUtils.getString(R.string.filter_type))||
                        case_default.equalsIgnoreCase("Status")||
                        case_default.equalsIgnoreCase("Type")||
                        case_default.equalsIgnoreCase("Genres")||
                        case_default.equalsIgnoreCase("Alphabetic")){
                    holder.itemView.setBackgroundColor(bgColor);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.catcolor, tv, true);
                    // Get the color value from the TypedValue
                    int txt_color_cat = tv.data;

                    // Use the color value
                    holder.tvTitle.setTextColor(txt_color_cat);
                    normalBgColor = bgColor;
                }else {
                    holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.options, tv, true);
                    // Get the color value from the TypedValue
                    int color_cat = tv.data;

                    // Use the color value
                    holder.tvTitle.setTextColor(color_cat);
                    holder.tvTitle.setTextSize(14);

                }
        }
        // Resolve the attribute
        TypedValue hlvalue = new TypedValue();
        theme.resolveAttribute(R.attr.highlight, hlvalue, true);

        // Get the color value from the TypedValue
        int highlightBgColor = hlvalue.data;

        // The selected row always takes the highlight colour, even on header rows; every other row
        // falls back to its normal colour, which is 0 for options.
        if (position==selectedposition){
            holder.itemView.setBackgroundColor(highlightBgColor);
        }else{
            holder.itemView.setBackgroundColor(normalBgColor);
        }

        // On TV, focus moves with the remote, so focus shows the highlight and losing it restores
        // the row's own background.
        if (AppUtils.isTelevision()){
            // Copied into a final local so the lambda keeps this row's colour.
            final int itemBgColor = normalBgColor;
            holder.itemView.setOnFocusChangeListener(
                    (v, hasFocus) -> {
                        if (hasFocus) {
                            v.setBackgroundColor(highlightBgColor);
                        } else {
                            v.setBackgroundColor(itemBgColor);
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Does not refresh any row; the caller has to notify the adapter so the highlight moves.
     */
    public void setSelectedPos(int pos){
        selectedposition=pos;
    }
}
