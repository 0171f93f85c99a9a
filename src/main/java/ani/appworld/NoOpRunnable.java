/*
 * A Runnable that does nothing when run.
 */
package ani.appworld;

class NoOpRunnable implements Runnable {
    @Override
    public void run() {
        // No operation
    }
}
