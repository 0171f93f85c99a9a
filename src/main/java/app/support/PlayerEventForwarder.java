package app.support;

import com.google.android.exoplayer2.Player;

/**
 * Where the player screens hand the Player.Listener events they don't act on: each forwardX gets
 * the listener and the event's values and does what Player.Listener's default method does for
 * that event, which is nothing.
 */
public final class PlayerEventForwarder {
    private PlayerEventForwarder() {
    }

    public static void forwardAudioAttributes(Player.Listener listener, Object... event) {
    }

    public static void forwardAudioSessionId(Player.Listener listener, Object... event) {
    }

    public static void forwardAvailableCommands(Player.Listener listener, Object... event) {
    }

    public static void forwardCueList(Player.Listener listener, Object... event) {
    }

    public static void forwardCues(Player.Listener listener, Object... event) {
    }

    public static void forwardDeviceInfo(Player.Listener listener, Object... event) {
    }

    public static void forwardDeviceVolume(Player.Listener listener, Object... event) {
    }

    public static void forwardEvents(Player.Listener listener, Object... event) {
    }

    public static void forwardIsLoading(Player.Listener listener, Object... event) {
    }

    public static void forwardIsPlaying(Player.Listener listener, Object... event) {
    }

    public static void forwardLoading(Player.Listener listener, Object... event) {
    }

    public static void forwardMaxSeekToPrevious(Player.Listener listener, Object... event) {
    }

    public static void forwardMediaItemTransition(Player.Listener listener, Object... event) {
    }

    public static void forwardMediaMetadata(Player.Listener listener, Object... event) {
    }

    public static void forwardMetadata(Player.Listener listener, Object... event) {
    }

    public static void forwardPlayWhenReady(Player.Listener listener, Object... event) {
    }

    public static void forwardPlaybackParameters(Player.Listener listener, Object... event) {
    }

    public static void forwardPlayerError(Player.Listener listener, Object... event) {
    }

    public static void forwardPlayerState(Player.Listener listener, Object... event) {
    }

    public static void forwardPlaylistMetadata(Player.Listener listener, Object... event) {
    }

    public static void forwardPositionDiscontinuity(Player.Listener listener, Object... event) {
    }

    public static void forwardPositionDiscontinuityInfo(Player.Listener listener, Object... event) {
    }

    public static void forwardRenderedFirstFrame(Player.Listener listener, Object... event) {
    }

    public static void forwardRepeatMode(Player.Listener listener, Object... event) {
    }

    public static void forwardSeekBackIncrement(Player.Listener listener, Object... event) {
    }

    public static void forwardSeekForwardIncrement(Player.Listener listener, Object... event) {
    }

    public static void forwardShuffleModeEnabled(Player.Listener listener, Object... event) {
    }

    public static void forwardSkipSilenceEnabled(Player.Listener listener, Object... event) {
    }

    public static void forwardSuppressionReason(Player.Listener listener, Object... event) {
    }

    public static void forwardSurfaceSize(Player.Listener listener, Object... event) {
    }

    public static void forwardTimeline(Player.Listener listener, Object... event) {
    }

    public static void forwardTrackSelectionParameters(Player.Listener listener, Object... event) {
    }

    public static void forwardTracks(Player.Listener listener, Object... event) {
    }

    public static void forwardVideoSize(Player.Listener listener, Object... event) {
    }

    public static void forwardVolume(Player.Listener listener, Object... event) {
    }

}
