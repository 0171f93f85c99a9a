/*
 * Caches every view a settings row can hold, plus the hosting Activity, so the settings adapter
 * binds rows without repeated lookups. Each field is looked up once in the constructor and never
 * reassigned.
 */
package ani.appworld.module;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.R;

/**
 * One settings row (layout item_setting): icon, title, value, the storage info line, and the
 * controls a row may show (spinner, switch, orientation segments, info and link buttons).
 */
public class SettingHolder extends RecyclerView.ViewHolder {
    public final Activity activity;
    public final ImageView itemIcon;
    public final TextView itemTitle;
    public final TextView itemValue;
    public final TextView storageInfo;
    public final Spinner spinner;
    /**
     * Typed as CompoundButton, so the layout may hold any checkable button here, such as a Switch
     * or CheckBox, without changing this class.
     */
    public final CompoundButton switchButton;
    public final RadioGroup segmentControl;
    public final ImageButton btnInfo;
    public final ImageButton imageButton;

    public SettingHolder(Activity activity, View itemView) {
        super(itemView);
        this.activity = activity;
        itemIcon = itemView.findViewById(R.id.itemIcon);
        itemTitle = itemView.findViewById(R.id.itemTitle);
        itemValue = itemView.findViewById(R.id.itemValue);
        storageInfo = itemView.findViewById(R.id.storageInfo);
        // Each lookup yields null for a view the row layout does not contain, so code binding a
        // control has to allow for that.
        spinner = itemView.findViewById(R.id.spinner);
        switchButton = itemView.findViewById(R.id.switchButton);
        segmentControl = itemView.findViewById(R.id.segmentControl);
        btnInfo = itemView.findViewById(R.id.btnInfo);
        imageButton = itemView.findViewById(R.id.imageButton);
    }
}
