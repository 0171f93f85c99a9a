package ani.appworld;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import static ani.appworld.AppUtils.*;

public class HtmlSource{

    /**
     * url is normalized in init; referer, when set, is sent as the Referer header and is preferred
     * over url as the key for recordUrl and for picking the pooled HTTP client.
     */
    String url, referer;
    /**
     * Non-null only while the challenge dialog from showDialog is up; the fetchPage navigation
     * callbacks test it to know the user is on the challenge, and hideDialogAndRelease sets it
     * back to null.
     */
    AlertDialog dialog;
    /**
     * Bound to a HandlerThread made by setupWebView; it only schedules timeoutRunnable and
     * slowLoadRunnable, and releaseWebView quits its looper and drops it.
     */
    Handler handler;
    /**
     * pageWaiter is released when a page load, script result or timeout gives the worker something
     * to read; dataWaiter is released when the user is done with a visible WebView.
     */
    BlockingLatch pageWaiter = new BlockingLatch();
    BlockingLatch dataWaiter = new BlockingLatch();
    private ResultListener listener;
    private JsBridge jsBridge = new JsBridge();
    /**
     * Written from the UI thread, the bridge thread and evaluateJavascript callbacks and read by
     * the worker, hence volatile; callers clear it before a capture so an empty value means
     * nothing has arrived yet.
     */
    private volatile String content = "";
    /**
     * HTML sent to setDataCheck after each page finishes in fetchPage; a challenge marker in it
     * sends fetchPage into the dialog-and-retry path.
     */
    private volatile String checkContent = "";
    /**
     * Holds the WebView's own user agent, read in setupWebView just before it is replaced by
     * userAgentFor(url); loadWithRetry compares and stores it for its single retry.
     */
    private String userAgent = DEFAULT_USER_AGENT;
    /**
     * False while a preLoadScript is pending; the fetchPage callbacks only capture URLs once it is
     * true, so the first load's pages are ignored.
     */
    boolean pageLoaded = false;
    /**
     * keepWebView is true for constructors given a view or asked to keep it, so fetch methods then
     * skip releaseWebView; retried limits the user-agent retry in loadWithRetry to one round.
     */
    private boolean keepWebView = false, retried = false;
    private int waitedMs = 0;
    /**
     * timeoutMs arms slowLoadRunnable and maxWaitMs arms timeoutRunnable; the int-timeout
     * constructors set both to one value, e.g. 20000 makes both fire after 20 s instead of 45 s
     * and 90 s.
     */
    long timeoutMs = 45000L, maxWaitMs = 90000L;
    /**
     * Shared by every fetchPage call on this instance; fetchPage clears its url but keeps the
     * object, and the bridge methods overwrite its content.
     */
    PageResult result;
    /**
     * Raised by slowLoadRunnable and cleared by the progress and page-finished handlers once they
     * act on it.
     */
    boolean timedOut = false;

    /**
     * Held as Object and cast to MyWebView at each use; volatile because the UI thread and the
     * worker both set and null it.
     */
    volatile Object webView;

    Runnable timeoutRunnable = this::onTimeout;
    Runnable slowLoadRunnable = this::onSlowLoad;

    /**
     * Handler of the dialog's Close button; releasing dataWaiter lets the waiting fetchPage call
     * go on to its retry.
     */
    private void dismissDialog(DialogInterface di, int i) {
        dialog.dismiss();
        dataWaiter.release();
    }

    /**
     * Runs on the UI thread and shows the WebView, which still holds the challenge page, inside a
     * dialog over the current activity; any exception is only printed.
     */
    private void showDialog() {
        try {
            dialog = new AlertDialog.Builder(MyApplication.getApp().getCurrentActivity(), R.style.MyPopup).create();
            ((MyWebView) webView).setVisibility(View.VISIBLE);
            ((MyWebView) webView).setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            dialog.setView((MyWebView) webView);
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", this::dismissDialog);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the current content to the listener, if one was set through init.
     */
    private void notifyListener() {
        if (listener != null) listener.onResult(content);
    }

    /**
     * Runs maxWaitMs after fetchPage starts loading; releasing pageWaiter ends the wait even when
     * no callback captured a URL, so result.url may stay empty.
     */
    private void onTimeout() {
        if (pageWaiter != null) pageWaiter.release();
    }

    /**
     * Only raises the flag; the onProgressChanged handlers act on it at their next progress
     * report.
     */
    private void onSlowLoad() {
        //If the page is taking so long to load, change strategy
        timedOut = true;
    }

    /**
     * Full check, not the layout-only one, so short or error pages also fail.
     */
    private static boolean isHtmlValid(String content) {
        return checkContent(content, false);
    }

    /**
     * A null client makes executeRequest take the pooled client for referer or url.
     */
    private Response executeWithoutClient(Map<String, String> headersMap, String postDataStr) throws Exception {
        return executeRequest(headersMap, postDataStr, null);
    }

    /**
     * Builds a request to url with default browser-style headers, then adds the caller's headers;
     * addHeader appends rather than replaces, so a key also set here, such as Accept, is sent with
     * both values.
     */
    private Response executeRequest(Map<String, String> headersMap, String postDataStr, OkHttpClient client) throws Exception {
        Request.Builder builder = new Request.Builder().url(url);
        if (!isNullOrBlank(referer)) builder.addHeader("Referer", referer);
        builder.addHeader("Accept", httpAccept);
        builder.addHeader("Accept-Language", httpAcceptLanguage);
        builder.addHeader("User-Agent", userAgentFor(url));
        builder.addHeader("Upgrade-Insecure-Requests", "1");
        // XMLHttpRequest is used only when REQUESTED_WITH is blank.
        if (isNullOrBlank(REQUESTED_WITH)) builder.addHeader("X-Requested-With", "XMLHttpRequest");
        else builder.addHeader("X-Requested-With", REQUESTED_WITH);
        if (headersMap != null) {
            for (String key : headersMap.keySet()) {
                builder.addHeader(key, headersMap.get(key));
                // A "Method: POST" entry turns the request into a multipart form post built from postDataStr
                if ("Method".equalsIgnoreCase(key) && "POST".equalsIgnoreCase(headersMap.get(key))) {
                    // Example: postDataStr "q=a%20b&page" gives form parts q = "a b" and page =
                    // ""; the split limit of 2 keeps any '=' inside a value.
                    String[] pairs = postDataStr.split("&");
                    MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for (String pair : pairs) {
                        String[] parts = pair.split("=", 2);
                        if (parts.length > 1) {
                            formBuilder.addFormDataPart(URLDecoder.decode(parts[0], "UTF-8"),
                                    URLDecoder.decode(parts[1], "UTF-8"));
                        } else {
                            formBuilder.addFormDataPart(URLDecoder.decode(parts[0], "UTF-8"), "");
                        }
                    }
                    // The Method entry has already been added as an ordinary header above as well.
                    builder.post(formBuilder.build());
                }
            }
        }
        Request request = builder.build();
        // The pooled client is chosen by referer when present, otherwise by url.
        return (client == null ? webViewPool().httpClientFor(isNullOrBlank(referer) ? url : referer) : client)
                .newCall(request).execute();
    }

    /**
     * Registered as window.JSFunction; its methods are called on the WebView's JavaScript bridge
     * thread rather than the UI thread, which is why the fields they write are volatile.
     */
    private class JsBridge {
        @JavascriptInterface
        public void setData(String value) {
            // One pair of surrounding double quotes is stripped, e.g. "abc" in quotes becomes abc;
            // a value lacking either quote is kept as trimmed.
            content = value.trim();
            if (content.startsWith("\"") && content.endsWith("\"")) {
                content = content.substring(1, content.length() - 1);
            }
            result.content = content;
            // Wakes the worker in loadWithRetry, evaluateScript, fetchDocument or postViewSource,
            // whichever injected the setData call.
            pageWaiter.release();
        }

        @JavascriptInterface
        public void setData2(String value) {
            content = value.trim();
            if (content.startsWith("\"") && content.endsWith("\"")) {
                content = content.substring(1, content.length() - 1);
            }
            result.content = content;
            // Same capture as setData but wakes whoever waits on dataWaiter instead.
            dataWaiter.release();
        }

        @JavascriptInterface
        public void setDataCheck(String value) {
            checkContent = value.trim();
            if (checkContent.startsWith("\"") && checkContent.endsWith("\"")) {
                checkContent = checkContent.substring(1, checkContent.length() - 1);
            }
            // Only a page carrying a challenge marker ends fetchPage's wait here; ordinary pages
            // leave that to the URL-capture callbacks or the timeout.
            result.content = checkContent;
            if (containsAnyOf(checkContent, CHALLENGE_MARKERS, ";"))
                pageWaiter.release();
        }
    }

    /**
     * Plain fetch: no scripts, no extra headers, every callback may capture, nothing excluded.
     */
    public PageResult fetchPageDefault(String baseUrl) {
        return fetchPage(baseUrl, "", "", null, 0, "");
    }

    public PageResult fetchPageWithScript(String baseUrl, String preLoadScript, String postLoadScript) {
        return fetchPage(baseUrl, preLoadScript, postLoadScript, null, 0, "");
    }

    /**
     * Filled by fetchPage: url is the first captured matching URL, content the HTML left in
     * content at the end.
     */
    public static class PageResult {
        public String content = "", url = "";
    }

    //THIS METHOD REQUIRES MULTITHREADING.
    public PageResult fetchPage(String baseUrl, String preLoadScript, String postLoadScript, Map<String, String> headers, int timeout, String buttonId) {
        // timeout selects the callbacks that may capture the result URL:
        // 0 = all, 1 = URL loading, 2 = intercepted requests, 3 = page start/finish
        try {
            // Reset before loading; the capture callbacks below only write result.url while it is
            // blank, so the first match of this load wins.
            content = "";
            result.url = "";
            pageLoaded = false;

            MyApplication.getApp().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Creates the handler before the postDelayed calls further down use it.
                    setupWebView();
                    ((MyWebView) webView).getSettings().setLoadsImagesAutomatically(true);

                    ((MyWebView) webView).setWebViewClient(new MyWebViewClient() {
                        // Hides the view, dismisses the dialog and nulls it so the navigation
                        // checks below stop firing, then releases dataWaiter so fetchPage retries.
                        private void hideDialogAndRelease() {
                            ((MyWebView) webView).setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                            dialog = null;
                            dataWaiter.release();
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // With a preLoadScript, captures wait until onProgressChanged has
                            // loaded the script and set pageLoaded.
                            if (isNullOrBlank(preLoadScript) || pageLoaded) {
                                // The URL must match baseUrl and not buttonId, both given to
                                // containsAnyOf with ';' as separator, and analytics requests are
                                // skipped.
                                if ((timeout == 0 || timeout == 3) && containsAnyOf(url, baseUrl, ";") && !containsAnyOf(url, buttonId, ";")
                                        && !url.contains("google-analytics.com")) {
                                    if (isNullOrBlank(result.url)) result.url = url;
                                    log("=== HtmlSource", "==> onPageFinished: " + url);
                                    pageWaiter.release();
                                }
                            }
                            recordUrl(isNullOrBlank(referer) ? HtmlSource.this.url : referer);
                            // After every finished page its HTML goes to setDataCheck, which
                            // releases the wait only when a challenge marker is present.
                            if (webView != null) {
                                ((MyWebView) webView).loadUrl("javascript:window.JSFunction.setDataCheck(document.getElementsByTagName('html')[0].outerHTML)");
                            }
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            if (isNullOrBlank(preLoadScript) || pageLoaded) {
                                if ((timeout == 0 || timeout == 3) && containsAnyOf(url, baseUrl, ";") && !containsAnyOf(url, buttonId, ";")
                                        && !url.contains("google-analytics.com")) {
                                    if (isNullOrBlank(result.url)) result.url = url;
                                    log("=== HtmlSource", "==> onPageStarted: " + url);
                                    pageWaiter.release();
                                }
                            }
                        }

                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                            // This callback is invoked off the UI thread, so result.url may be
                            // written here and from the UI callbacks; the blank check keeps only
                            // the first match.
                            String requestUrl = request.getUrl().toString();
                            log("=== HtmlSource", "shouldInterceptRequest: " + requestUrl);
                            if (isNullOrBlank(preLoadScript) || pageLoaded) {
                                if ((timeout == 0 || timeout == 2) && containsAnyOf(requestUrl, baseUrl, ";") && !containsAnyOf(requestUrl, buttonId, ";")
                                        && !requestUrl.contains("google-analytics.com")) {
                                    if (isNullOrBlank(result.url)) result.url = requestUrl;
                                    recordUrl(isNullOrBlank(referer) ? HtmlSource.this.url : referer);
                                    log("=== HtmlSource", "==> shouldInterceptRequest: " + requestUrl);
                                    pageWaiter.release();
                                }
                            }
                            // Edits the request's header map; any exception is printed and the
                            // request still goes to the parent client.
                            try {
                                request.getRequestHeaders().put("X-Requested-With", "");
                                request.getRequestHeaders().put("Referer", request.getUrl().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return super.shouldInterceptRequest(view, request);
                        }

                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            String requestUrl = request.getUrl().toString();
                            log("=== HtmlSource", "shouldOverrideUrlLoading: " + requestUrl);
                            if (isNullOrBlank(preLoadScript) || pageLoaded) {
                                if ((timeout == 0 || timeout == 1) && containsAnyOf(requestUrl, baseUrl, ";") && !containsAnyOf(requestUrl, buttonId, ";")
                                        && !requestUrl.contains("google-analytics.com")) {
                                    if (isNullOrBlank(result.url)) result.url = requestUrl;
                                    log("=== HtmlSource", "==> shouldOverrideUrlLoading: " + requestUrl);
                                    pageWaiter.release();
                                }
                            }
                            // While the dialog is showing, a navigation back to the page's domain
                            // counts as the challenge being passed: returning true cancels that
                            // navigation and the dialog is closed.
                            if (((MyWebView) webView).getVisibility() == View.VISIBLE && dialog != null
                                    && contains(requestUrl, domainOf(HtmlSource.this.url, ""))) {
                                recordUrl(isNullOrBlank(referer) ? HtmlSource.this.url : referer);
                                MyApplication.getApp().getCurrentActivity().runOnUiThread(this::hideDialogAndRelease);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (isNullOrBlank(preLoadScript) || pageLoaded) {
                                if ((timeout == 0 || timeout == 1) && containsAnyOf(url, baseUrl, ";") && !containsAnyOf(url, buttonId, ";")
                                        && !url.contains("google-analytics.com")) {
                                    if (isNullOrBlank(result.url)) result.url = url;
                                    log("=== HtmlSource", "==> shouldOverrideUrlLoading: " + url);
                                    pageWaiter.release();
                                }
                            }
                            if (((MyWebView) webView).getVisibility() == View.VISIBLE && dialog != null
                                    && contains(url, domainOf(HtmlSource.this.url, ""))) {
                                recordUrl(isNullOrBlank(referer) ? HtmlSource.this.url : referer);
                                MyApplication.getApp().getCurrentActivity().runOnUiThread(this::hideDialogAndRelease);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                            if (isNullOrBlank(preLoadScript) || pageLoaded) {
                                if ((timeout == 0 || timeout == 2) && containsAnyOf(url, baseUrl, ";") && !containsAnyOf(url, buttonId, ";")
                                        && !url.contains("google-analytics.com")) {
                                    if (isNullOrBlank(result.url)) result.url = url;
                                    recordUrl(isNullOrBlank(referer) ? HtmlSource.this.url : referer);
                                    log("=== HtmlSource", "==> shouldInterceptRequest: " + url);
                                    pageWaiter.release();
                                }
                            }
                            return super.shouldInterceptRequest(view, url);
                        }
                    });
                    if (!isNullOrBlank(preLoadScript)) {
                        ((MyWebView) webView).setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onProgressChanged(WebView view, int newProgress) {
                                // Runs once: when progress reaches 99 or a slow load was flagged,
                                // the chrome client is replaced so later progress does nothing,
                                // the load is stopped and preLoadScript is loaded in its place.
                                if (timedOut || newProgress >= 99) {
                                    timedOut = false;
                                    if (handler != null) handler.removeCallbacks(slowLoadRunnable);
                                    ((MyWebView) webView).setWebChromeClient(new WebChromeClient());
                                    ((MyWebView) webView).stopLoading();
                                    ((MyWebView) webView).loadUrl(preLoadScript);
                                    pageLoaded = true;
                                    log("=== HtmlSource", "Start loading: " + preLoadScript);
                                }
                            }
                        });
                        // After timeoutMs the slow-load flag lets the next progress report start
                        // the script early.
                        handler.postDelayed(slowLoadRunnable, timeoutMs);
                    } else {
                        pageLoaded = true;
                    }
                    // Caller headers go in last, so they replace defaults of the same name.
                    HashMap<String, String> headerMap = new HashMap<>();
                    if (!isNullOrBlank(referer)) headerMap.put("Referer", referer);
                    headerMap.put("X-Requested-With", REQUESTED_WITH);
                    headerMap.put("Upgrade-Insecure-Requests", "1");
                    if (headers != null) {
                        headerMap.putAll(headers);
                    }
                    ((MyWebView) webView).loadUrl(url, headerMap);
                    // Hard limit: after maxWaitMs the wait below ends whatever the callbacks did.
                    handler.postDelayed(timeoutRunnable, maxWaitMs);
                }
            });
            // Blocks until a capture callback, setDataCheck or timeoutRunnable releases the latch.
            pageWaiter.await();
            log("=== HtmlSource","Finish waitProducer");
            // Both timers are cancelled once the wait is over so they cannot release a later wait.
            if (handler != null) handler.removeCallbacks(timeoutRunnable);
            if (handler != null) handler.removeCallbacks(slowLoadRunnable);
            // Challenge path: checkContent is cleared so the retry starts fresh, the WebView is
            // shown to the user, and after the dialog ends the whole fetch runs again with the
            // same arguments, its result being returned.
            if (containsAnyOf(checkContent, CHALLENGE_MARKERS, ";")) {
                checkContent = "";
                MyApplication.getApp().getCurrentActivity().runOnUiThread(this::showDialog);
                dataWaiter.await();
                return fetchPage(baseUrl, preLoadScript, postLoadScript, headers, timeout, buttonId);
            }
            // Polls for valid HTML containing postLoadScript, escalating to a visible WebView if
            // it is still missing.
            waitForContent(postLoadScript);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // result.content is refreshed even when an exception cut the fetch short.
            if (!keepWebView) releaseWebView();
            result.content = content;
        }
        return result;
    }


    /**
     * Plain GET over HTTP; a body that fails isHtmlValid is fetched again through loadWithRetry,
     * which loads the same URL in the WebView with these headers.
     */
    public String fetchText() {
        try {
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Method", "GET");
            headerMap.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            headerMap.put("Accept", "*/*");
            headerMap.put("X-Requested-With", "XMLHttpRequest");
            headerMap.put("Upgrade-Insecure-Requests", "1");

            Response response = executeWithoutClient(headerMap, "");
            if (response.isRedirect()) {
                content = response.priorResponse().body().string();
            } else {
                content = response.body().string();
            }

            if (!isHtmlValid(content)) {
                content = loadWithRetry("", "", "", headerMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    //THIS METHOD REQUIRES MULTITHREADING.
    public String fetchBody(Map<String, String> headers, String postData, OkHttpClient client) {
        // A 404 leaves the body empty, as does any exception, which is only printed; the response
        // is closed after reading in every case.
        String body = "";
        Response response = null;

        try {
            response = executeRequest(headers, postData, client);
            if (response.code() != 404) {
                if (response.isRedirect()) {
                    body = response.priorResponse().body().string();
                } else {
                    body = response.body().string();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (response != null) response.close();
        }
        return body;
    }

    public String fetchBodyWith(OkHttpClient client) {
        return fetchBody(new HashMap<>(), "", client);
    }
    public String fetchBodyWithHeaders(Map<String, String> headers, String postData) {
        return fetchBody(headers, postData, null);
    }
    /**
     * Same as fetchBodyWith(null): no extra headers and the pooled client chosen in
     * executeRequest.
     */
    public String fetchTextDefault() {
        return fetchBodyWith(null);
    }

    /**
     * The caller owns the returned stream and must close it to free the response; after an
     * exception the response is closed here and null is returned.
     */
    public InputStream fetchStream(Map<String, String> headers, String postData, OkHttpClient client) {
        Response response = null;
        InputStream body = null;

        try {
            response = executeRequest(headers, postData, client);
            if (response.isRedirect()) {
                body = response.priorResponse().body().byteStream();
            } else {
                body = response.body().byteStream();
            }
            // The response stays open while the caller reads the stream
            if (body != null) return body;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) response.close();
        return body;
    }

    public InputStream fetchStreamDefault(OkHttpClient client) {
        return fetchStream(new HashMap<>(), "", client);
    }

    public String fetchSourceFallback() {
        return fetchWithFallback(true);
    }

    public String fetchSourceDefault() {
        return fetchSource(false);
    }

    /**
     * Retries the script up to five times, one second apart, until the setData bridge call fills
     * content; a blank script returns content untouched.
     */
    public String evaluateScript(String js) {
        try {
            if (!isNullOrBlank(js)) {
                content = "";
                for (int iter = 0; content.isEmpty() && iter < 5; iter++) {
                    MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> loadScript(js));
                    Thread.sleep(1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!keepWebView) releaseWebView();
        }
        return content;
    }

    public Document fetchDocumentFromPage() {
        return Jsoup.parse(fetchPageContent());
    }

    /**
     * The argument reaches loadWithRetry as postLoadJs, so it acts as text the loaded HTML must
     * contain, not as POST data.
     */
    public Document parseDocumentFrom(String postData) {
        return Jsoup.parse(fetchPageContentFor(postData));
    }

    public Document fetchDocumentWithScript(String preScript, String postScript, String script) {
        return Jsoup.parse(fetchPageWithJs(preScript, postScript, script));
    }

    /**
     * An empty marker means waitForContent only needs valid HTML.
     */
    public String fetchPageContent() {
        return fetchPageContentFor("");
    }

    public String fetchPageContentFor(String baseUrl){
        return fetchPageWithJs(baseUrl, "", null);
    }

    /**
     * Arguments shift on the way: preScript becomes the marker waitForContent looks for,
     * postScript the script retried through runScript, and script the JavaScript run once after
     * the load.
     */
    public String fetchPageWithJs(String preScript, String postScript, String script) {
        return loadWithRetry(preScript, postScript, script, null);
    }

    public String fetchResultUrl(String baseUrl){
        return fetchResultUrl(baseUrl, "");
    }

    /**
     * Returns only the captured URL, which is empty when the wait ended by timeout with no match.
     */
    public String fetchResultUrl(String baseUrl, String preLoadScript){
        return fetchPage(baseUrl, preLoadScript, "", null, 0, "").url;
    }

    /**
     * Returns the captured URL like fetchResultUrl, with URLs containing buttonId excluded from
     * capture.
     */
    public String fetchResultContent(String baseUrl, String preLoadScript, String postLoadScript, String buttonId){
        return fetchPage(baseUrl, preLoadScript, postLoadScript, null, 0, buttonId).url;
    }

    public Document fetchDocumentDefault() {
        return fetchDocumentWithFallback(true);
    }

    public Document fetchDocumentWithFallback(boolean isRetry) {
        return Jsoup.parse(fetchWithFallback(isRetry));
    }

    public Document fetchDocumentRaw() {
        return Jsoup.parse(fetchSourceDefault());
    }

    /**
     * HTTP first through the pooled client; when isRetry is set and the body fails isHtmlValid,
     * the page is loaded in the WebView instead, e.g. a 300-character body fails the 500-character
     * minimum and triggers that load.
     */
    public String fetchWithFallback(boolean isRetry) {
        content = fetchTextDefault();

        if (isRetry && !isHtmlValid(content)) {
            content = fetchPageContent();
        }
        return content;
    }

    /**
     * With USE_PROXY off and noRetry false the direct paths are used; otherwise the page is
     * requested as BASE_URL followed by url, and any failure or a body under 100 characters falls
     * back to fetchSourceFallback.
     */
    public String fetchSource(boolean noRetry) {
        if (!USE_PROXY && !noRetry) {
            if (ALWAYS_FALLBACK) return fetchPageContent();
            else return fetchSourceFallback();
        }

        String source;
        try {
            String targetUrl = BASE_URL + url;
            // referer is appended as it is, without URL encoding.
            if (!isNullOrBlank(referer)) targetUrl += "&referer=" + referer;
            Request request = new Request.Builder().url(targetUrl)
                    .addHeader("User-Agent",
                            userAgentFor(url))
                    .build();

            // A fresh client with default settings, not the pooled one.
            OkHttpClient newClient = new OkHttpClient.Builder()
                    .build();

            Response response = newClient.newCall(request).execute();
            if (response.isRedirect()) {
                source = response.priorResponse().body().string();
            } else {
                source = response.body().string();
            }
            if (source.length() < 100) {
                throw new Exception("Web host incorrect");
            }
        } catch (Exception e) {
            e.printStackTrace();
            source = fetchSourceFallback();
        }
        return source;
    }

    /**
     * With postData, runs a synchronous jQuery POST to url inside the loaded page and captures its
     * response through setData, so it needs a page that provides $.ajax; without postData it
     * captures the page's own HTML.
     */
    public Document fetchDocument(String postData) {
        try {
            content = "";
            // escapeEcmaScript keeps quotes in url and postData from ending the single-quoted
            // literals of the script.
            String scriptToInject = "javascript:$.ajax({type:'POST', async:false, cache:false, url:'"+StringEscapeUtils.escapeEcmaScript(url)+"', data:'"+StringEscapeUtils.escapeEcmaScript(postData)+"', success: function(response) { window.JSFunction.setData(response);}, error: function() {window.JSFunction.setData('');}});";
            if (isNullOrBlank(postData))
                scriptToInject = "javascript:window.JSFunction.setData(document.getElementsByTagName('html')[0].outerHTML)";
            String finalScriptToInject = scriptToInject;
            MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> loadOrEvaluate(finalScriptToInject));
            pageWaiter.await();

            // Up to ten more snapshots 500 ms apart, about 5 s, until isReadyContent passes;
            // onHtmlSnapshot updates content without touching pageWaiter, so the sleep paces these
            // rounds.
            if (isNullOrBlank(postData)) {
                int iter = 0;
                while (!isReadyContent(content) && iter < 10) {
                    Thread.sleep(500);
                    MyApplication.getApp().getCurrentActivity().runOnUiThread(this::fetchHtmlViaJs);
                    iter++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Jsoup.parse(content);
    }

    /**
     * Switches http to https, splits url at '?' into the post target and body, and posts from the
     * WebView after visiting referer; a url without '?' throws at arr[1], which is printed, and
     * the current content is returned.
     */
    public String postViewSource() {
        try {
            String targetUrl = url.replace("http:", "https:");
            String[] arr = targetUrl.split("\\?");
            String baseUrl = arr[0];
            String postData = arr[1];

            MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> postPage(baseUrl, postData));

            pageWaiter.await();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The view goes back to the pool here whatever keepWebView says.
            webViewPool().releaseView((MyWebView) webView);
        }
        return content;
    }

    public HtmlSource(String pageUrl, int timeout) {
        timeoutMs = maxWaitMs = timeout;
        init(pageUrl, null, false, null, null);
    }

    public HtmlSource(String pageUrl, boolean keepWebViewAlive) {
        init(pageUrl, null, keepWebViewAlive, null, null);
    }

    public HtmlSource(String pageUrl, String refererUrl) {
        init(pageUrl, refererUrl, false, null, null);
    }

    public HtmlSource(String pageUrl, String refererUrl, int timeout) {
        timeoutMs = maxWaitMs = timeout;
        init(pageUrl, refererUrl, false, null, null);
    }

    /**
     * Reuses the caller's view and keeps it after fetches, since keepWebView is set.
     */
    public HtmlSource(String pageUrl, MyWebView ctx) {
        init(pageUrl, null, true, null, ctx);
    }

    public HtmlSource(String pageUrl, String refererUrl, MyWebView ctx) {
        init(pageUrl, refererUrl, true, null, ctx);
    }

    public HtmlSource(String pageUrl) {
        init(pageUrl, null, false, null, null);
    }

    private void runJavascript(String js) {
        if (webView != null) ((MyWebView) webView).loadUrl("javascript:" + js);
    }

    /**
     * postLoadJs is the marker waitForContent requires in the HTML, script runs once after the
     * load, and secondaryJs is retried through runScript until it returns something.
     */
    public String loadWithRetry(String postLoadJs, String secondaryJs, String script, Map<String, String> headerMap) {
        // pageWaiter will use content from jsBridge
        try {

            MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> loadPageWithHeaders(headerMap));

            // Released by the setData call that loadPageWithHeaders injects, or at once for a
            // javascript URL; only slowLoadRunnable is armed on this path, so there is no hard
            // timeout.
            pageWaiter.await();
            if (handler != null) handler.removeCallbacks(slowLoadRunnable);
            // Content is cleared so the polling below reads only what follows the script.
            if (!isNullOrBlank(script)) {
                content = "";
                MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> runJavascript(script));
            }

            waitForContent(postLoadJs);

            if (!isNullOrBlank(secondaryJs)) {
                content = "";
                int iter = 0;
                // At most five tries, one second apart, stopping once runScript's setData call
                // fills content.
                while (content.isEmpty() && iter < 5) {
                    MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> runScript(secondaryJs));
                    Thread.sleep(1000);
                    iter++;
                }
            } else if (!isHtmlValid(content) && !userAgent.equalsIgnoreCase(userAgentFor(url)) && !retried) {
                retried = true;
                storeUserAgent(url, userAgent);
                releaseWebView();
                return loadWithRetry(postLoadJs, secondaryJs, script, headerMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!keepWebView) releaseWebView();
        }
        return content;
    }

    /**
     * Shared by every constructor; webView stays null unless a view is passed, in which case
     * setupWebView builds one on the first load.
     */
    private void init(String pageUrl, String refererUrl, boolean keepWebViewAlive, ResultListener eventListener, MyWebView ctx) {
        url = normalizeUrl(pageUrl);
        referer = refererUrl;
        keepWebView = keepWebViewAlive;
        listener = eventListener;
        result = new PageResult();
        webView = ctx;
    }

    /**
     * Must run on the UI thread, as it creates and configures a WebView; the bridge is added
     * before the caller's load, since an added interface is only seen by pages loaded after it.
     */
    final void setupWebView() {
        // One handler thread per release cycle; releaseWebView ends it and the next setup starts
        // another.
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("HtmlSource");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        if (webView != null) {
            WebSettings settings = ((MyWebView) webView).getSettings();
            // The view's current agent is saved before the per-URL agent replaces it.
            userAgent = settings.getUserAgentString();
            settings.setUserAgentString(userAgentFor(url));
            ((MyWebView) webView).addJavascriptInterface(jsBridge, "JSFunction");
        } else {
            // A new view starts GONE, so nothing is shown until a challenge needs the user.
            webView = new MyWebView(MyApplication.getApp().getCurrentActivity());

            WebSettings settings = ((MyWebView) webView).getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setUseWideViewPort(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(true);

            int currentApiVersion = Build.VERSION.SDK_INT;
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            ((MyWebView) webView).setLayerType(View.LAYER_TYPE_HARDWARE, null);
            ((MyWebView) webView).setVisibility(View.GONE);

            // On API 26 and up the renderer gets bound priority, waived while the view is not
            // visible.
            if (currentApiVersion >= Build.VERSION_CODES.O) {
                ((MyWebView) webView).setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
            }
            ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
            userAgent = settings.getUserAgentString();
            settings.setUserAgentString(userAgentFor(url));
            ((MyWebView) webView).addJavascriptInterface(jsBridge, "JSFunction");
        }
    }

    private void loadPageWithHeaders(Map<String, String> headerMap) {
        setupWebView();

        ((MyWebView) webView).setWebViewClient(new MyWebViewClient() {
            // Whichever of onPageFinished and the progress handler fires first swaps out the
            // other's client, so the page HTML is normally sent to setData once.
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    ((MyWebView) webView).setWebChromeClient(new WebChromeClient());
                    timedOut = false;
                    if (handler != null) handler.removeCallbacks(slowLoadRunnable);
                    recordUrl(!isNullOrBlank(referer) ? referer : HtmlSource.this.url);
                   ((MyWebView) webView).loadUrl("javascript:window.JSFunction.setData(document.getElementsByTagName('html')[0].outerHTML)");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        ((MyWebView) webView).setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                   // Either near-complete progress or the slow-load flag ends the wait early by
                   // sending the current HTML.
                   if (timedOut || newProgress >= 99) {
                        ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
                       timedOut = false;
                       if (handler != null) handler.removeCallbacks(slowLoadRunnable);
                        ((MyWebView) webView).setWebChromeClient(new WebChromeClient());
                        recordUrl(!isNullOrBlank(referer) ? referer : HtmlSource.this.url);
                        ((MyWebView) webView).loadUrl("javascript:window.JSFunction.setData(document.getElementsByTagName('html')[0].outerHTML)");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Caller headers are merged last and replace defaults with the same name.
        Map<String, String> noticeHeaders = new HashMap<>();
        if (!isNullOrBlank(referer)) noticeHeaders.put("Referer", referer);
        noticeHeaders.put("X-Requested-With", REQUESTED_WITH);
        noticeHeaders.put("Upgrade-Insecure-Requests", "1");

        if (headerMap != null) {
            noticeHeaders.putAll(headerMap);
        }

        ((MyWebView) webView).loadUrl(url, noticeHeaders);
        // A javascript URL is not treated as a page load, so the wait is released at once instead
        // of arming the slow-load timer.
        if (!url.startsWith("javascript")) {
            if (handler != null) handler.postDelayed(slowLoadRunnable, timeoutMs);
        } else pageWaiter.release();
    }

    /**
     * Both clients are cleared first so the load callbacks cannot inject outerHTML over the
     * script's result; a script not already calling setData is wrapped in it, e.g. document.title
     * becomes window.JSFunction.setData(document.title);.
     */
    private void runScript(String script) {
        ((MyWebView) webView).setWebViewClient(null);
        ((MyWebView) webView).setWebChromeClient(null);
        if(webView != null) {
            if (!script.contains("window.JSFunction.setData")) ((MyWebView) webView).loadUrl("javascript:window.JSFunction.setData("+script+");");
            else ((MyWebView) webView).loadUrl("javascript:" + script);
        }
    }

    /**
     * Same wrapping as runScript, but the view's clients stay in place.
     */
    private void loadScript(String script) {
        if (webView != null) {
            if (!script.contains("window.JSFunction.setData")) ((MyWebView) webView).loadUrl("javascript:window.JSFunction.setData("+script+");");
            else ((MyWebView) webView).loadUrl("javascript:" + script);
        }
    }

    /**
     * With no view yet, a minimal one loads url and runs js as a javascript URL once the page
     * finishes; with a view, js goes to evaluateJavascript and onScriptResult releases pageWaiter.
     * A leading "javascript:" is read there as a statement label, so the same string works both
     * ways.
     */
    private void loadOrEvaluate(String js) {
        if (webView == null) {
            webView = new MyWebView(MyApplication.getApp().getCurrentActivity());

            WebSettings settings = ((MyWebView) webView).getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setUserAgentString(userAgentFor(url));
            ((MyWebView) webView).setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((MyWebView) webView).setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
            }
            ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
            ((MyWebView) webView).addJavascriptInterface(jsBridge, "JSFunction");

            ((MyWebView) webView).setWebViewClient(new MyWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
                    // The plain client set just before makes this run only after the first
                    // finished page.
                    recordUrl(isNullOrBlank(referer)?HtmlSource.this.url:referer);
                    ((MyWebView) webView).loadUrl(js);
                }
            });
            Map<String, String> noticeHeaders = new HashMap<>();
            noticeHeaders.put("X-Requested-With", REQUESTED_WITH);
            noticeHeaders.put("Upgrade-Insecure-Requests", "1");
            ((MyWebView) webView).loadUrl(url, noticeHeaders);
        } else {
            ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
            recordUrl(isNullOrBlank(referer) ? HtmlSource.this.url : referer);
            ((MyWebView) webView).evaluateJavascript(js, this::onScriptResult);
        }
    }

    /**
     * Three steps: load referer, post postData to baseUrl once that finishes, then on the next
     * finish send the body's innerText to setData, which fills content and releases pageWaiter.
     */
    private void postPage(String baseUrl, String postData) {
        setupWebView();
        ((MyWebView) webView).getSettings().setLoadsImagesAutomatically(true);

        ((MyWebView) webView).setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ((MyWebView) webView).setWebViewClient(new MyWebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
                        recordUrl(isNullOrBlank(referer) ? HtmlSource.this.url : referer);
                        ((MyWebView) webView).loadUrl("javascript:window.JSFunction.setData(document.body.innerText)");
                    }
                });
                ((MyWebView) webView).postUrl(baseUrl, postData.getBytes());
            }
        });
        ((MyWebView) webView).loadUrl(referer);
    }

    public void releaseWebView() {
        try {
            webViewPool().releaseView((MyWebView) webView);
            webView = null;
            if (handler != null) {
                // Drops any pending timeoutRunnable and slowLoadRunnable and stops the handler
                // thread.
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quit();
                handler = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Challenge markers fail both modes and layoutOnly skips the rest; full mode needs at least
     * 500 characters and no error marker, e.g. a 600-character page containing "404 Not Found"
     * fails.
     */
    public static boolean checkContent(String content, boolean layoutOnly) {
        if (containsAnyOf(content, CHALLENGE_MARKERS, ";"))
            return false;
        if (!layoutOnly) {
            if (isNullOrBlank(content) || content.length() < 500)//Ensure that we have at least some content
                return false;
            if (containsAnyOf(content, ERROR_PAGE_MARKERS, ";"))
                return false;
            if (contains(content, "404 Not Found"))
                return false;
            if (contains(content, "400 Request Header"))
                return false;
            if (!isNullOrBlank(ERROR_MARKERS)) {
                String[] errIndicators = ERROR_MARKERS.split(";");
                for (String errIndicator : errIndicators) {
                    if (contains(content, errIndicator))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Stricter check used by fetchDocument: at least 1000 characters, no BLOCKED_MARKERS entry and
     * every REQUIRED_MARKERS entry present; a blank marker list skips its check.
     */
    private boolean isReadyContent(String content) {
        if (isNullOrBlank(content) || content.length() < 1000)
            return false;
        if (!BLOCKED_MARKERS.trim().isEmpty()) {
            String[] badContentIndicators = BLOCKED_MARKERS.trim().split(";");
            for (String blockedMarker : badContentIndicators) {
                if (contains(content, blockedMarker))
                    return false;
            }
        }
        if (!REQUIRED_MARKERS.trim().isEmpty()) {
            String[] requiredIndicators = REQUIRED_MARKERS.trim().split(";");
            for (String requiredMarker : requiredIndicators) {
                if (!contains(content, requiredMarker))
                    return false;
            }
        }
        return true;
    }

    final long INTERVAL = 1000;//Wait time between checks in ms

    /**
     * evaluateJavascript hands back a JSON-encoded string; unescapeJava turns escapes such as \n
     * back into characters and leaves the outer quotes in place.
     */
    private void onHtmlSnapshot(String result) {
        if (result != null) content = StringEscapeUtils.unescapeJava(result);
    }

    private void fetchHtmlViaJs() {
        try {
            recordUrl(url);
            ((MyWebView) webView).evaluateJavascript("(function() { return document.getElementsByTagName('html')[0].outerHTML; })();", this::onHtmlSnapshot);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unescapes, then strips one pair of outer quotes, then wakes the worker waiting in
     * fetchDocument.
     */
    private void onScriptResult(String result) {
        if (result != null) content = StringEscapeUtils.unescapeJava(result.trim());
        if (content.startsWith("\"") && content.endsWith("\"")) {
            content = content.substring(1, content.length() - 1);
        }
        pageWaiter.release();
    }

    /**
     * Paired with waitForContent, which blocks on pageWaiter after each snapshot request.
     */
    private void onHtmlReceived(String result) {
        if (result != null) content = StringEscapeUtils.unescapeJava(result);
        pageWaiter.release();
    }

    /**
     * Releases pageWaiter on failure too, so waitForContent never blocks on a snapshot that will
     * not arrive.
     */
    private void fetchHtmlSnapshot() {
        try {
            recordUrl(isNullOrBlank(referer)?url:referer);
            ((MyWebView) webView).evaluateJavascript("(function() { return document.getElementsByTagName('html')[0].outerHTML; })();", this::onHtmlReceived);
        } catch (Throwable e) {
            e.printStackTrace();
            pageWaiter.release();
        }
    }

    /**
     * Runs on the worker thread; each round sleeps one INTERVAL, asks the UI thread for a snapshot
     * and blocks until onHtmlReceived releases pageWaiter.
     */
    private void waitForContent(String script) {
        // Polls the page HTML until it is valid and contains the script marker, for up to 7 seconds
        waitedMs = 0;
        while (waitedMs < 7000) {
            // The check uses content from before the sleep, so HTML already valid returns without
            // polling.
            if (isHtmlValid(content) && (isNullOrBlank(script) || contains(content, script)))
                break;
            try {
                log("=== HtmlSource", "waitForContent : " + waitedMs);
                Thread.sleep(INTERVAL);
                waitedMs += INTERVAL;
                MyApplication.getApp().getCurrentActivity().runOnUiThread(this::fetchHtmlSnapshot);
                pageWaiter.await();
                // Checked once, when waitedMs reaches exactly 5000 after five polls: if the HTML
                // still shows a challenge or lacks the marker and the main layout exists, the
                // WebView is shown over it and the worker waits for the user.
                if (waitedMs == 5000 && (!checkContent(content, true) || (!isNullOrBlank(script) && !contains(content, script)))) {
                    if (MyApplication.getApp().getCurrentActivity().findViewById(R.id.main_activity) != null) {
                        MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> loadVisibleWebView(script));
                        dataWaiter.await();
                        Thread.sleep(INTERVAL);
                        MyApplication.getApp().getCurrentActivity().runOnUiThread(this::notifyListener);
                        // Counting the escalation as a second leaves waitedMs at 6000, so one more
                        // poll follows before the 7000 ms limit.
                        waitedMs += INTERVAL;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Sets the interrupt flag and releases pageWaiter before leaving the loop.
                Thread.currentThread().interrupt();
                pageWaiter.release();
                break;
            }
        }
    }

    /**
     * The parameter is used as a marker the HTML must contain, as in waitForContent; the view is
     * hidden and dataWaiter released when a request or navigation matches url outside the
     * captcha-check paths, or when a finished page yields valid HTML holding the marker.
     */
    private void loadVisibleWebView(String urlToRecord) {

        try {
            ((MyWebView) webView).setWebViewClient(new MyWebViewClient() {

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if(containsAnyOf(url, HtmlSource.this.url, ";") && !containsAnyOf(url, "cdn-cgi/l/chk_captcha;__cf_chl_captcha_tk__", ";")) {
                        recordUrl(url);
                        MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> {
                            if (webView != null) {
                                ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
                                ((MyWebView) webView).setVisibility(View.INVISIBLE);
                            }
                            dataWaiter.release();
                        });
                    }
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if(containsAnyOf(url, HtmlSource.this.url, ";") && !containsAnyOf(url, "cdn-cgi/l/chk_captcha;__cf_chl_captcha_tk__", ";")) {
                        recordUrl(url);
                        MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> {
                            if (webView != null) {
                                ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
                                ((MyWebView) webView).setVisibility(View.INVISIBLE);
                            }
                            dataWaiter.release();
                        });
                    }
                    return false;
                }

                @Override
                @TargetApi(Build.VERSION_CODES.N)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The request overloads forward to the String versions so both API forms share
                    // one rule.
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return shouldInterceptRequest(view, request.getUrl().toString());
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    ((MyWebView) webView).evaluateJavascript("(function() { return document.getElementsByTagName('html')[0].outerHTML; })();", (s) -> {
                        if (s != null) content = StringEscapeUtils.unescapeJava(s);
                        if (isHtmlValid(content) && (isNullOrBlank(urlToRecord) || contains(content, urlToRecord))) {
                            recordUrl(HtmlSource.this.url);
                            // The page's final URL is recorded as well when it does not match url.
                            if(!containsAnyOf(url, HtmlSource.this.url, ";"))
                                recordUrl(url);
                            MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> {
                                if (webView != null) {
                                    ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
                                    ((MyWebView) webView).setVisibility(View.INVISIBLE);
                                }
                                dataWaiter.release();
                            });
                        }
                    });
                }
            });

            ViewGroup main = MyApplication.getApp().getCurrentActivity().findViewById(R.id.main_activity);
            // Added as the last child, at full size, so it sits above the rest of the main layout.
            main.addView((MyWebView) webView, main.getChildCount(), new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            ((MyWebView) webView).setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            // Releasing here keeps waitForContent from waiting forever when the view cannot be
            // shown.
            e.printStackTrace();
            dataWaiter.release();
        }
    }
}
