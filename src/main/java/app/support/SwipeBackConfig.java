package app.support;

import android.graphics.Color;

/**
 * Settings of the swipe-back gesture SwipeBackHelper attaches to an activity: the edge it starts
 * from, the drag sensitivity, the scrim drawn over the uncovered part (colour, alpha at the start
 * and at the end of the drag), the fling speed and the fraction of the width that finish the
 * activity, and whether the drag must start at the edge (edgeSize = that strip's share of the
 * width).
 */
public class SwipeBackConfig {

    public SwipeDirection direction = SwipeDirection.LEFT;
    public float sensitivity = 1f;
    public int scrimColor = Color.BLACK;
    public float scrimStartAlpha = 0.8f;
    public float scrimEndAlpha = 0f;
    /** Fling speed (px/s) that finishes the activity whatever the distance. */
    public float velocityThreshold = 2400f;
    /** Share of the width past which a released drag finishes the activity. */
    public float distanceThreshold = 0.25f;
    public boolean edgeOnly = false;
    public float edgeSize = 0.18f;

    /**
     * Builds a SwipeBackConfig. id Detail names the same settings in the same order as id Episode
     * (direction = position, scrimAlpha = sensitivity, shadowAlpha = scrimStartAlpha, shadowOffset =
     * scrimEndAlpha, maxDistance = velocityThreshold, threshold = distanceThreshold, enabled = edge,
     * velocityFactor = edgeSize); those names hand on to the fuller ones.
     */
    public static class SwipeBackConfigBuilder {
        private final SwipeBackConfig config = new SwipeBackConfig();

        public SwipeBackConfigBuilder position(SwipeDirection direction) {
            config.direction = direction == null ? SwipeDirection.LEFT : direction;
            return this;
        }

        public SwipeBackConfigBuilder sensitivity(float sensitivity) {
            config.sensitivity = sensitivity;
            return this;
        }

        public SwipeBackConfigBuilder scrimColor(int color) {
            config.scrimColor = color;
            return this;
        }

        public SwipeBackConfigBuilder scrimStartAlpha(float alpha) {
            config.scrimStartAlpha = alpha;
            return this;
        }

        public SwipeBackConfigBuilder scrimEndAlpha(float alpha) {
            config.scrimEndAlpha = alpha;
            return this;
        }

        public SwipeBackConfigBuilder velocityThreshold(float threshold) {
            config.velocityThreshold = threshold;
            return this;
        }

        public SwipeBackConfigBuilder distanceThreshold(float threshold) {
            config.distanceThreshold = threshold;
            return this;
        }

        public SwipeBackConfigBuilder edge(boolean edgeOnly) {
            config.edgeOnly = edgeOnly;
            return this;
        }

        public SwipeBackConfigBuilder edgeSize(float edgeSize) {
            config.edgeSize = edgeSize;
            return this;
        }

        public SwipeBackConfigBuilder direction(SwipeDirection direction) {
            return position(direction);
        }

        public SwipeBackConfigBuilder scrimAlpha(float sensitivity) {
            return sensitivity(sensitivity);
        }

        public SwipeBackConfigBuilder shadowAlpha(float alpha) {
            return scrimStartAlpha(alpha);
        }

        public SwipeBackConfigBuilder shadowOffset(float alpha) {
            return scrimEndAlpha(alpha);
        }

        public SwipeBackConfigBuilder maxDistance(float threshold) {
            return velocityThreshold(threshold);
        }

        public SwipeBackConfigBuilder threshold(float threshold) {
            return distanceThreshold(threshold);
        }

        public SwipeBackConfigBuilder enabled(boolean edgeOnly) {
            return edge(edgeOnly);
        }

        public SwipeBackConfigBuilder velocityFactor(float edgeSize) {
            return edgeSize(edgeSize);
        }

        public SwipeBackConfigBuilder maxAlpha(float sensitivity) {
            return sensitivity(sensitivity);
        }

        public SwipeBackConfigBuilder shadowColor(int color) {
            return scrimColor(color);
        }

        public SwipeBackConfigBuilder minAlpha(float alpha) {
            return scrimEndAlpha(alpha);
        }

        public SwipeBackConfigBuilder velocityLimit(float threshold) {
            return velocityThreshold(threshold);
        }

        public SwipeBackConfigBuilder edgeFraction(float threshold) {
            return distanceThreshold(threshold);
        }
        // The it Detail's names for the same settings, in the same order.
        public SwipeBackConfigBuilder setDirection(SwipeDirection d) { return position(d); }

        public SwipeBackConfigBuilder setOpacity(float v) { return sensitivity(v); }

        public SwipeBackConfigBuilder setColor(int c) { return scrimColor(c); }

        public SwipeBackConfigBuilder setShadowOpacity(float v) { return scrimStartAlpha(v); }

        public SwipeBackConfigBuilder setShadowSize(float v) { return scrimEndAlpha(v); }

        public SwipeBackConfigBuilder setMaxDistance(float v) { return velocityThreshold(v); }

        public SwipeBackConfigBuilder setScrimOpacity(float v) { return distanceThreshold(v); }

        public SwipeBackConfigBuilder setEdgeTracking(boolean b) { return edge(b); }

        public SwipeBackConfigBuilder setEdgeSize(float v) { return edgeSize(v); }

        public SwipeBackConfig build() {
            return config;
        }
    }
}
