package app.support;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/**
 * The player events an Episode hands on from its Player.Listener methods that it doesn't handle
 * itself: Player.Listener's own defaults do nothing with them, and so does every method here.
 */
public final class PlayerEventForwarder {

    public static void forwardAudioAttributesChanged(Player.Listener listener, AudioAttributes audioAttributes) {
    }

    public static void forwardAudioSessionIdChanged(Player.Listener listener, int audioSessionId) {
    }

    public static void forwardAvailableCommandsChanged(Player.Listener listener, Player.Commands availableCommands) {
    }

    public static void forwardCues(Player.Listener listener, CueGroup cueGroup) {
    }

    public static void forwardCuesList(Player.Listener listener, List<Cue> cues) {
    }

    public static void forwardDeviceInfoChanged(Player.Listener listener, DeviceInfo deviceInfo) {
    }

    public static void forwardDeviceVolumeChanged(Player.Listener listener, int volume, boolean muted) {
    }

    public static void forwardEvents(Player.Listener listener, Player player, Player.Events events) {
    }

    public static void forwardIsLoadingChanged(Player.Listener listener, boolean isLoading) {
    }

    public static void forwardIsPlayingChanged(Player.Listener listener, boolean isPlaying) {
    }

    public static void forwardLoadingChanged(Player.Listener listener, boolean isLoading) {
    }

    public static void forwardMaxSeekToPreviousPositionChanged(Player.Listener listener, long maxSeekToPreviousPositionMs) {
    }

    public static void forwardMediaItemTransition(Player.Listener listener, MediaItem mediaItem, int reason) {
    }

    public static void forwardMediaMetadataChanged(Player.Listener listener, com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
    }

    public static void forwardMetadata(Player.Listener listener, Metadata metadata) {
    }

    public static void forwardPlayWhenReadyChanged(Player.Listener listener, boolean playWhenReady, int reason) {
    }

    public static void forwardPlaybackParametersChanged(Player.Listener listener, PlaybackParameters playbackParameters) {
    }

    public static void forwardPlaybackSuppressionReasonChanged(Player.Listener listener, int playbackSuppressionReason) {
    }

    public static void forwardPlayerErrorChanged(Player.Listener listener, PlaybackException error) {
    }

    public static void forwardPlayerStateChanged(Player.Listener listener, boolean playWhenReady, int playbackState) {
    }

    public static void forwardPlaylistMetadataChanged(Player.Listener listener, com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
    }

    public static void forwardPositionDiscontinuity(Player.Listener listener, int reason) {
    }

    public static void forwardPositionDiscontinuityInfo(Player.Listener listener, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    public static void forwardRenderedFirstFrame(Player.Listener listener) {
    }

    public static void forwardRepeatModeChanged(Player.Listener listener, int repeatMode) {
    }

    public static void forwardSeekBackIncrementChanged(Player.Listener listener, long seekBackIncrementMs) {
    }

    public static void forwardSeekForwardIncrementChanged(Player.Listener listener, long seekForwardIncrementMs) {
    }

    public static void forwardShuffleModeEnabledChanged(Player.Listener listener, boolean shuffleModeEnabled) {
    }

    public static void forwardSkipSilenceEnabledChanged(Player.Listener listener, boolean skipSilenceEnabled) {
    }

    public static void forwardSurfaceSizeChanged(Player.Listener listener, int width, int height) {
    }

    public static void forwardTimelineChanged(Player.Listener listener, Timeline timeline, int reason) {
    }

    public static void forwardTrackSelectionParametersChanged(Player.Listener listener, TrackSelectionParameters parameters) {
    }

    public static void forwardTracksChanged(Player.Listener listener, Tracks tracks) {
    }

    public static void forwardVideoSizeChanged(Player.Listener listener, VideoSize videoSize) {
    }

    public static void forwardVolumeChanged(Player.Listener listener, float volume) {
    }
}
