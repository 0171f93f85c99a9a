/*
 * Provides one hidden, preconfigured WebView shared across the app and reachable from any thread.
 * getSharedWebView builds it on the main thread, posting there and blocking the caller on a latch
 * when called elsewhere; destroy clears the static reference so the next call builds a fresh one,
 * and its client destroys it when the renderer process is lost.
 */
package ani.appworld;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MyWebView extends WebView {
    /**
     * Package-visible so MyWebViewClient can recognise the shared view; null until first requested
     * or after destroy.
     */
    static MyWebView sharedInstance;

    private static MyWebView obtainSharedInstance(Context context)
    {
        // Settings are applied once, when the instance is first created; later calls return it
        // unchanged.
        if (sharedInstance == null) {
            sharedInstance = new MyWebView(context);
            WebSettings settings = sharedInstance.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setUseWideViewPort(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);

            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);

            // whether the WebView needs a user gesture to play media
            settings.setMediaPlaybackRequiresUserGesture(true);

            int sdk = Build.VERSION.SDK_INT;
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            sharedInstance.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

            sharedInstance.setVisibility(GONE);
            // setRendererPriorityPolicy exists only from API 26; with true the priority is waived
            // while the view is not visible, which applies to this GONE view.
            if (sdk >= 26)
            {
                sharedInstance.setRendererPriorityPolicy(RENDERER_PRIORITY_BOUND, true);
            }
            // The client keeps this instance so onRenderProcessGone can destroy it.
            sharedInstance.setWebViewClient(new MyWebViewClient(sharedInstance));
        }

        return sharedInstance;
    }

    @SuppressLint("NewApi")
    private static Context withLegacyConfiguration(Context context) {
        try {
            int sdk = Build.VERSION.SDK_INT;
            // On API 21 and 22 the view is built with a context carrying a fresh default
            // Configuration; elsewhere, or if that throws, the given context is used.
            return (sdk == 21 || sdk == 22)
                    ? context.createConfigurationContext(new Configuration())
                    : context;
        } catch (Throwable e) {
            e.printStackTrace();
            return context;
        }
    }

    public MyWebView(Context context)
    {
        super(withLegacyConfiguration(context));
    }

    public MyWebView(Context context, AttributeSet attrs)
    {
        super(withLegacyConfiguration(context), attrs);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(withLegacyConfiguration(context), attrs, defStyle);
    }

    @Override
    public void destroy()
    {
        // A destroyed shared view is replaced on the next getSharedWebView call.
        if (sharedInstance == this) sharedInstance = null;
        super.destroy();
    }

    private static boolean isMainThread()
    {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    private static void fillSharedInstance(MyWebView[] arr, AppUtils.BlockingLatch latch)
    {
        arr[0] = obtainSharedInstance(MyApplication.getContext());
        latch.release();
    }

    private static void runOnMainThread(Runnable runnable)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    public static MyWebView getSharedWebView()
    {
        if (isMainThread())
        {
            return obtainSharedInstance(MyApplication.getContext());
        }

        // The one-element array carries the result out of the lambda, whose captured locals must
        // be effectively final.
        AppUtils.BlockingLatch latch = new AppUtils.BlockingLatch();
        final MyWebView[] arr = new MyWebView[1];
        runOnMainThread(() ->
        {
            fillSharedInstance(arr, latch);
        });
        latch.await();
        return arr[0];
    }
}
