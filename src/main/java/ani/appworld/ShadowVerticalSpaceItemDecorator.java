/*
 * RecyclerView decoration that draws one divider drawable under each visible child, across the
 * parent's width inside its left and right padding. A constructor picks the drawable, either from
 * the orientation value or from a given resource. onDraw then reuses that one drawable for every
 * row, moving its bounds each time.
 */
package ani.appworld;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class ShadowVerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {
    private Drawable divider;

    /**
     * Only orientation 0 or 1 picks a drawable; any other value leaves divider unset.
     */
    public ShadowVerticalSpaceItemDecorator(Context context, int orientation) {
        if (orientation == 0) {
            divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        }

        if (orientation == 1) {
            divider = ContextCompat.getDrawable(context, R.drawable.line_dividerx);
        }
    }

    /**
     * Takes the drawable straight from the given resource id.
     */
    public ShadowVerticalSpaceItemDecorator(Context context, int orientation, int res) {
        divider = ContextCompat.getDrawable(context, res);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent,
                       RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height. Example: a child ending at 200 px with an 8 px margin
            // and a 2 px drawable gets top 208 and bottom 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);

            divider.draw(c);
        }
    }
}
