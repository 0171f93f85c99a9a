package ani.appworld;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the WebView renderer, which Robolectric doesn't have: a page load fetches the page
 * over the app's HTTP client (so the stand-in site answers it) and reports it finished; the
 * scripts the app runs to hand the page's HTML to its JavaScript bridge hand it that HTML.
 */
@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView
{
    @RealObject
    private WebView real;

    private String html = "";

    @Implementation
    protected void loadUrl(String url)
    {
        loadUrl(url, Collections.emptyMap());
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers)
    {
        super.loadUrl(url, headers);
        if (url.startsWith("javascript:"))
        {
            runScript(url);
            return;
        }
        try (Response response = AppUtils.webViewPool().httpClientFor(url)
                .newCall(new Request.Builder().url(url).build()).execute())
        {
            html = response.body() == null ? "" : response.body().string();
        }
        catch (Exception e)
        {
            html = "";
        }
        WebViewClient client = getWebViewClient();
        if (client != null)
        {
            new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(real, url));
        }
    }

    /** A script asking for the page's outerHTML answers it (a JSON string, as a WebView does); others answer nothing. */
    @Implementation
    protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback)
    {
        if (callback != null && script.contains("outerHTML"))
        {
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(org.json.JSONObject.quote(html)));
        }
    }

    /** Only the scripts that pass the page's HTML to the bridge: setData(...outerHTML) and the like. */
    private void runScript(String script)
    {
        Object bridge = getJavascriptInterface("JSFunction");
        int call = script.indexOf("JSFunction.");
        if (bridge == null || call < 0 || !script.contains("outerHTML"))
        {
            return;
        }
        String name = script.substring(call + "JSFunction.".length(), script.indexOf('(', call));
        try
        {
            Method method = bridge.getClass().getMethod(name, String.class);
            method.setAccessible(true);
            method.invoke(bridge, html);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
