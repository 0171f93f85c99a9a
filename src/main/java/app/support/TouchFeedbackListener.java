package app.support;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for image buttons and rows: the view is dimmed while a finger is on it and
 * restored when it lifts or the gesture is cancelled. The event is not consumed, so the view's
 * click listener still runs.
 */
public class TouchFeedbackListener implements View.OnTouchListener {

    private static final float PRESSED_ALPHA = 0.5f;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(PRESSED_ALPHA);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
            default:
                break;
        }
        return false;
    }
}
