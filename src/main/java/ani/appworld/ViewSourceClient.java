/*
 * After the first page finishes, loads the view-source form of the HtmlSource's url in the same
 * WebView with the app's headers, tags the view ViewSource and releases its pageWaiter.
 */
package ani.appworld;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

class ViewSourceClient extends MyWebViewClient {
    final HtmlSource source;

    @Override
    public void onPageFinished(WebView view, String url) {
        ((MyWebView) source.webView).setWebViewClient(new MyWebViewClient());
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Requested-With", AppUtils.REQUESTED_WITH);
        headerMap.put("Upgrade-Insecure-Requests", "1");

        ((MyWebView) source.webView).loadUrl("view-source:" + source.url, headerMap);
        ((MyWebView) source.webView).setTag("ViewSource");
        // Released right after the load starts, not when the view-source page finishes.
        source.pageWaiter.release();
    }
    ViewSourceClient(HtmlSource source) {
        super();
        this.source = source;
    }
}
