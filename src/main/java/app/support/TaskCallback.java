/*
 * Callback with a single no-argument completion method.
 */
package app.support;

public interface TaskCallback {

    void onComplete();
}
