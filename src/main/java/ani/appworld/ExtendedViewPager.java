/*
 * Keeps the pager from turning pages while a zoomed TouchImageView child can still pan in the drag
 * direction; other children use the default check.
 */
package ani.appworld;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context)
    {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
    {
        if(v instanceof TouchImageView)
        {
            // Negated as in the default check, since dx is finger movement and the content scrolls
            // the opposite way.
            return (((TouchImageView) v).canScrollHorizontallyBy(-dx));
        }
        else
        {
            return(super.canScroll(v, checkV, dx, x, y));
        }
    }
}
