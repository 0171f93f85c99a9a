/*
 * Wraps an activity's window content in a FrameLayout that lets the user drag the whole page to
 * the right to close the activity. attach moves the decor view's first child into a
 * SwipeBackPanel. On ACTION_DOWN the panel decides whether the gesture may drag, then feeds
 * touches to a ViewDragHelper whose callback clamps the page, tracks its offset as a fraction of
 * the width, and on release settles it fully out or back. dispatchDraw fades a scrim over the
 * uncovered strip using that fraction, and the activity finishes once a settle ends with the page
 * fully off-screen.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Swipe-back: the activity's window content is put inside a panel that lets the user drag the
 * page from the configured edge; released past the distance threshold (or flung faster than the
 * velocity threshold) the page slides out and the activity finishes, otherwise it slides back.
 */
public final class SwipeBackHelper {

    private SwipeBackHelper() {
    }

    public static void attach(Activity activity, SwipeBackConfig config) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Returning when the first child is already a panel means a second attach does not nest
        // panels.
        if (decor.getChildCount() == 0 || decor.getChildAt(0) instanceof SwipeBackPanel) return;
        View content = decor.getChildAt(0);
        // The content must leave the decor before the panel adopts it, because a view can have
        // only one parent. The panel then takes index 0 where the content was.
        decor.removeViewAt(0);
        SwipeBackPanel panel = new SwipeBackPanel(activity, content,
                config == null ? new SwipeBackConfig() : config);
        panel.addView(content);
        decor.addView(panel, 0);
    }

    private static final class SwipeBackPanel extends FrameLayout {
        private final Activity activity;
        private final View page;
        private final SwipeBackConfig config;
        private final ViewDragHelper dragHelper;
        private final Paint scrimPaint = new Paint();
        private float fraction;
        private boolean startedAtEdge;

        SwipeBackPanel(Activity activity, View page, SwipeBackConfig config) {
            super(activity);
            this.activity = activity;
            this.page = page;
            this.config = config;
            // ViewDragHelper divides its touch slop by the sensitivity, so the floor of 0.1 keeps
            // a zero or negative setting from breaking that division.
            this.dragHelper = ViewDragHelper.create(this, Math.max(0.1f, config.sensitivity), new DragCallback());
            setWillNotDraw(false);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Decided once per gesture. With width 1000 and edgeSize 0.18, a down at x up to
                // 180 may drag; with edgeOnly false, any x may.
                startedAtEdge = !config.edgeOnly || ev.getX() <= getWidth() * config.edgeSize;
            }
            try {
                return startedAtEdge && dragHelper.shouldInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Returning false for gestures outside the edge strip leaves them to the page's own
            // views.
            if (!startedAtEdge) return false;
            try {
                dragHelper.processTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
            return true;
        }

        @Override
        public void computeScroll() {
            // After settleCapturedViewAt, each frame advances the slide and re-posts itself until
            // continueSettling reports the slide is done.
            if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (fraction <= 0f) return;
            float alpha = config.scrimStartAlpha + (config.scrimEndAlpha - config.scrimStartAlpha) * fraction;
            scrimPaint.setColor(config.scrimColor);
            // Example: start 0.8, end 0, fraction 0.25 gives 0.8 - 0.8 * 0.25 = 0.6, and 0.6 * 255
            // (opaque black) = 153.
            scrimPaint.setAlpha((int) (Math.max(0f, Math.min(1f, alpha)) * Color.alpha(config.scrimColor)));
            canvas.drawRect(0, 0, page.getLeft(), getHeight(), scrimPaint);
        }

        private final class DragCallback extends ViewDragHelper.Callback {
            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                return child == page && startedAtEdge;
            }

            @Override
            public int getViewHorizontalDragRange(@NonNull View child) {
                return getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                // The page only moves right, between its resting place and one full width
                // off-screen.
                return Math.max(0, Math.min(left, getWidth()));
            }

            @Override
            public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
                // Example: width 1080, left 270 gives 0.25. The zero-width guard covers calls made
                // before layout.
                fraction = getWidth() == 0 ? 0f : (float) left / getWidth();
                invalidate();
            }

            @Override
            public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
                // With the defaults, a rightward fling over 2400 px/s finishes from any distance.
                // A slow release at 0.3 finishes, while any leftward velocity sends the page back
                // even at 0.9.
                boolean back = xvel > config.velocityThreshold
                        || (xvel >= 0 && fraction > config.distanceThreshold);
                dragHelper.settleCapturedViewAt(back ? getWidth() : 0, 0);
                invalidate();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                // Finishing only once the settle is idle and fully out lets the slide finish
                // first. Clearing the transition stops a second exit animation.
                if (state == ViewDragHelper.STATE_IDLE && fraction >= 1f && !activity.isFinishing()) {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                }
            }
        }
    }
}
