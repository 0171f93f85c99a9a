package app.support;

/**
 * Told when an account or purchase check succeeded (called on the main thread).
 */
public interface SuccessCallback {
    void onSuccess();
}
