package app.support;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Chrome client of the web player: when the page asks for fullscreen (a video element's
 * fullscreen button), its video view is laid over the whole window and the activity's own views
 * (nonVideoLayout) are hidden; leaving fullscreen puts them back.
 */
public class FullscreenChromeClient extends WebChromeClient {

    private final View nonVideoLayout;
    private final WebView webView;

    private View customView;
    private CustomViewCallback customViewCallback;

    public FullscreenChromeClient(View nonVideoLayout, WebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.webView = webView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            // Already fullscreen: the page must drop the new view.
            callback.onCustomViewHidden();
            return;
        }
        View anchor = nonVideoLayout != null ? nonVideoLayout : webView;
        if (anchor == null || !(anchor.getRootView() instanceof ViewGroup)) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        view.setBackgroundColor(Color.BLACK);
        ((ViewGroup) anchor.getRootView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (nonVideoLayout != null) {
            nonVideoLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        if (customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        if (nonVideoLayout != null) {
            nonVideoLayout.setVisibility(View.VISIBLE);
        }
        CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }
}
