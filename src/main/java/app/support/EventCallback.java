/*
 * Callback interface with one method for an incoming Message and one for a Request2.
 */
package app.support;

public interface EventCallback {

    void onMessage(Message message);

    void onRequest(Request2 request);
}
