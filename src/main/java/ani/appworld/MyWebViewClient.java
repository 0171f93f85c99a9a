/*
 * Routes page navigation back through loadUrl with an X-Requested-With header, asks the user in a
 * dialog whether to continue past SSL errors, and destroys its view when the renderer process
 * dies.
 */
package ani.appworld;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class MyWebViewClient extends WebViewClient {

    /**
     * Null for the no-argument constructor, and set back to null once destroyed.
     */
    private MyWebView webView;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("X-Requested-With", AppUtils.REQUESTED_WITH);
        // Returning true tells the WebView the navigation is handled, since the URL is loaded here
        // with the header instead.
        view.loadUrl(url, extraHeaders);
        return true;
    }

    @Override
    @TargetApi(24)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        try
        {
            // Adding to the request's header map may throw; the catch logs it and loads the URL
            // the same way, so both paths end in the String overload.
            request.getRequestHeaders().put("X-Requested-With", AppUtils.REQUESTED_WITH);
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        // With no activity to host a dialog, the error is cancelled at once.
        Activity activity = AppUtils.getInstance().getCurrentActivity();
        if (activity == null)
        {
            handler.cancel();
            return;
        }

        activity.runOnUiThread(() ->
        {
            // The activity is looked up again when the runnable runs, not reused from above.
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getInstance().getCurrentActivity());
            builder.setTitle("SSL Certificate Confirm");
            builder.setMessage("Do you want to continue anyway?");
            builder.setPositiveButton("continue", (dialogInterface, i) -> {
                // Choosing continue also stores ConfirmSSL as true in the app's preferences.
                AppUtils.getInstance().getPreferences().putBoolean("ConfirmSSL", true);
                handler.proceed();
            });
            builder.setNegativeButton("cancel", (dialogInterface, i) -> handler.cancel());
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
        // HtmlSource's clients hold no view; the shared view they serve is still destroyed here.
        if (webView == null && view == MyWebView.sharedInstance) webView = MyWebView.sharedInstance;
        // The renderer might be terminated by the system without having crashed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !detail.didCrash()) {
            Log.e("MY_APP_TAG", "System killed the WebView rendering " +
                    "process to reclaim memory. Recreating...");
        } else {
            Log.e("MY_APP_TAG", "The WebView rendering process crashed!");
        }
        // Destroying the shared view through MyWebView.destroy clears sharedInstance, so the next
        // getSharedWebView builds a new one.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        // Returning true reports the loss as handled so the app process is not killed along with
        // the renderer.
        return true;
    }

    public MyWebViewClient()
    {
        super();
    }

    public MyWebViewClient(MyWebView webView)
    {
        super();
        this.webView = webView;
    }
}
