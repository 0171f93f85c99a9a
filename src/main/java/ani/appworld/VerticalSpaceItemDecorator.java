/*
 * Adds a bottom offset of a fixed pixel height to each row of a RecyclerView, except the adapter's
 * last item.
 */
package ani.appworld;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given height (pixels) under every row but the last.
 */
public class VerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {
    private final int verticalSpaceHeight;

    public VerticalSpaceItemDecorator(int verticalSpaceHeight) {
        this.verticalSpaceHeight = verticalSpaceHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        // With 5 items and a height of 2, positions 0 to 3 get 2 px below them and position 4 gets
        // none. Rows with no position, or a list with no adapter, get no gap.
        if (adapter != null && position != RecyclerView.NO_POSITION
                && position != adapter.getItemCount() - 1) {
            outRect.bottom = verticalSpaceHeight;
        }
    }
}
