/*
 * Single static helper taking an HTTP client listener, a response body and a status code; its body
 * is empty.
 */
package app.support;

import net.pubnative.lite.sdk.network.PNHttpClient;

public final class HttpListenerNotifier {

    public static void notifyResponse(PNHttpClient.Listener listener, String response, int code) {
    }
}
