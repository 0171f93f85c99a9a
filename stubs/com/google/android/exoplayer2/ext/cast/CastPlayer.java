/*
 * Stand-in for CastPlayer of com.google.android.exoplayer:extension-cast 2.19.1, which Maven Central
 * does not serve. No Cast device can be reached from this build, so this player never has a session:
 * isCastSessionAvailable() is false, the SessionAvailabilityListener is never called, and like the
 * real CastPlayer without a session it stays idle with an empty timeline and ignores playback
 * commands. It is a full Player (SimpleBasePlayer), so a control view can still be bound to it.
 */
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.SimpleBasePlayer;
import com.google.android.gms.cast.framework.CastContext;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class CastPlayer extends SimpleBasePlayer {

    @Nullable private SessionAvailabilityListener sessionAvailabilityListener;

    /** castContext may be null (no Play services); there is no session either way. */
    public CastPlayer(@Nullable CastContext castContext, MediaItemConverter mediaItemConverter) {
        super(Looper.getMainLooper());
    }

    /** Always false: no Cast session can exist here. */
    public boolean isCastSessionAvailable() {
        return false;
    }

    /** Kept for the caller's sake; with no session it is never told anything. */
    public void setSessionAvailabilityListener(@Nullable SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    @Override
    protected State getState() {
        // Idle, empty playlist; only release is on offer (the other commands are ignored).
        return new State.Builder()
                .setAvailableCommands(new Commands.Builder().add(COMMAND_RELEASE).build())
                .setPlaybackState(STATE_IDLE)
                .build();
    }

    @Override
    protected ListenableFuture<?> handleRelease() {
        sessionAvailabilityListener = null;
        return Futures.immediateVoidFuture();
    }
}
