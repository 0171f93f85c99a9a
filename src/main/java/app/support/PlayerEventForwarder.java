/*
 * Static no-op counterparts of ExoPlayer's Player.Listener callbacks, each taking the receiving
 * Activity first and then the callback's own arguments. Every body is empty, so a call changes no
 * state and returns at once. The class keeps no fields, so calls may come in any order and on
 * whatever thread the player delivers listener callbacks.
 */
package app.support;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/**
 * Where an Episode activity's Player.Listener callbacks that it does not handle itself go: the
 * listener's own defaults, which do nothing in ExoPlayer 2.19.
 */
public final class PlayerEventForwarder {

    /**
     * Private so the class is only a holder of static methods and is never instantiated.
     */
    private PlayerEventForwarder() {
    }

    public static void onAudioAttributesChanged(Activity activity, AudioAttributes audioAttributes) {
    }

    public static void onAudioSessionIdChanged(Activity activity, int audioSessionId) {
    }

    public static void onAvailableCommandsChanged(Activity activity, Player.Commands availableCommands) {
    }

    /**
     * The CueGroup form of the cue callback; like the List form below, it draws no cue.
     */
    public static void onCues(Activity activity, CueGroup cueGroup) {
    }

    /**
     * Takes a raw List, as the listener's list-based cue callback does, so the element type is not
     * checked here.
     */
    public static void onCues(Activity activity, List list) {
    }

    public static void onDeviceInfoChanged(Activity activity, DeviceInfo deviceInfo) {
    }

    public static void onDeviceVolumeChanged(Activity activity, int volume, boolean muted) {
    }

    /**
     * Player.Listener sends onEvents after the individual callbacks of the same batch; it is
     * dropped like those are.
     */
    public static void onEvents(Activity activity, Player player, Player.Events events) {
    }

    public static void onIsLoadingChanged(Activity activity, boolean isLoading) {
    }

    public static void onIsPlayingChanged(Activity activity, boolean isPlaying) {
    }

    /**
     * The listener declares both this and onIsLoadingChanged for the loading flag; both are empty,
     * so neither form acts.
     */
    public static void onLoadingChanged(Activity activity, boolean isLoading) {
    }

    public static void onMaxSeekToPreviousPositionChanged(Activity activity, long maxSeekToPreviousPositionMs) {
    }

    /**
     * The item may be null, for example when the playlist is emptied; nothing here reads it.
     */
    public static void onMediaItemTransition(Activity activity, @Nullable MediaItem mediaItem, int reason) {
    }

    public static void onMediaMetadataChanged(Activity activity, com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
    }

    public static void onMetadata(Activity activity, Metadata metadata) {
    }

    public static void onPlayWhenReadyChanged(Activity activity, boolean playWhenReady, int reason) {
    }

    public static void onPlaybackParametersChanged(Activity activity, PlaybackParameters playbackParameters) {
    }

    public static void onPlaybackSuppressionReasonChanged(Activity activity, int playbackSuppressionReason) {
    }

    /**
     * ExoPlayer passes null here when a previous error is cleared; the body ignores both cases.
     */
    public static void onPlayerErrorChanged(Activity activity, @Nullable PlaybackException error) {
    }

    /**
     * Combines playWhenReady with the playback state in one call, beside the separate
     * onPlayWhenReadyChanged above.
     */
    public static void onPlayerStateChanged(Activity activity, boolean playWhenReady, int playbackState) {
    }

    public static void onPlaylistMetadataChanged(Activity activity, com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
    }

    public static void onPositionDiscontinuity(Activity activity, int reason) {
    }

    /**
     * The form with old and new PositionInfo; the int-only overload above receives the reason
     * alone.
     */
    public static void onPositionDiscontinuity(Activity activity, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    public static void onRenderedFirstFrame(Activity activity) {
    }

    public static void onRepeatModeChanged(Activity activity, int repeatMode) {
    }

    public static void onSeekBackIncrementChanged(Activity activity, long seekBackIncrementMs) {
    }

    public static void onSeekForwardIncrementChanged(Activity activity, long seekForwardIncrementMs) {
    }

    public static void onShuffleModeEnabledChanged(Activity activity, boolean shuffleModeEnabled) {
    }

    public static void onSkipSilenceEnabledChanged(Activity activity, boolean skipSilenceEnabled) {
    }

    public static void onSurfaceSizeChanged(Activity activity, int width, int height) {
    }

    public static void onTimelineChanged(Activity activity, Timeline timeline, int reason) {
    }

    public static void onTrackSelectionParametersChanged(Activity activity, TrackSelectionParameters parameters) {
    }

    public static void onTracksChanged(Activity activity, Tracks tracks) {
    }

    public static void onVideoSizeChanged(Activity activity, VideoSize videoSize) {
    }

    public static void onVolumeChanged(Activity activity, float volume) {
    }
}
