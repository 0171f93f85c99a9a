/*
 * A WebView client whose request hook logs each intercepted URL under the HtmlSource tag and then
 * throws instead of returning a response; the owner passed to its constructor is not stored.
 */
package ani.appworld;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

class BlockingWebViewClient extends MyWebViewClient {
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        AppUtils.log("=== HtmlSource", "shouldInterceptRequest: " + request.getUrl().toString());
        throw null;
    }

    BlockingWebViewClient(ClientOwner owner) {}
}
