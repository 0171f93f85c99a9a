package ani.appworld.it.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ani.appworld.MainDrawerActivity;
import ani.appworld.it.adapter.MyDrawerAdapter;

/**
 * The screen Root opens for this source: the drawer and the fragment container.
 */
public class Main extends MainDrawerActivity
{
    @Override
    protected RecyclerView.Adapter<?> createDrawerAdapter(List<String[]> items, String[] desc, int[] images, int selectedPosition)
    {
        return new MyDrawerAdapter(this, items, desc, images, selectedPosition);
    }
}
