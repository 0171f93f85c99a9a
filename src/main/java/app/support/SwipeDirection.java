package app.support;

/**
 * The screen edge a swipe-back gesture starts from (SwipeBackConfig.direction / position).
 * LEFT: the page is dragged from the left edge towards the right to go back.
 */
public enum SwipeDirection {
    LEFT
}
