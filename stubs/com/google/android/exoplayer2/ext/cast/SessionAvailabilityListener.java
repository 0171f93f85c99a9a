/*
 * Stand-in for SessionAvailabilityListener of com.google.android.exoplayer:extension-cast 2.19.1,
 * which Maven Central does not serve: the same interface, told when a Cast session comes or goes.
 */
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {

    /** A Cast session is available and the CastPlayer can be used. */
    void onCastSessionAvailable();

    /** The Cast session is gone. */
    void onCastSessionUnavailable();
}
