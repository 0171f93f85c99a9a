/*
 * Looks up a drawer row's title, icon and description views once, when the holder is made, so
 * binding a row reuses them.
 */
package ani.appworld.module;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.R;

/**
 * One row of a language's navigation drawer: title, optional icon, optional description.
 */
public class MenuHolder extends RecyclerView.ViewHolder
{
    public final Context context;
    public final TextView tvTitle;
    public final ImageView ivIcon;
    public final TextView tvDesc;

    public MenuHolder(Context context, View itemView)
    {
        super(itemView);
        this.context = context;
        tvTitle = itemView.findViewById(R.id.tvTitle);
        // findViewById returns null when the row layout lacks that view, so ivIcon and tvDesc may
        // be null.
        ivIcon = itemView.findViewById(R.id.ivIcon);
        tvDesc = itemView.findViewById(R.id.tvDesc);
    }
}
