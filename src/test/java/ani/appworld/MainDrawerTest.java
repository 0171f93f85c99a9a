package ani.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest
{
    @Test
    public void mainShowsDrawerAndContainer()
    {
        ani.appworld.id.activity.Main main = Robolectric.buildActivity(ani.appworld.id.activity.Main.class).setup().get();
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 2000);
        assertEquals(4, drawer.getAdapter().getItemCount());
        assertNotNull(main.findViewById(R.id.container));
        assertEquals("Home", main.getTitle().toString());
        TextView first = drawer.getChildAt(0).findViewById(R.id.tvTitle);
        assertEquals("Home", first.getText().toString());
    }
}
