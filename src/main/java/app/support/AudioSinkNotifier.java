/*
 * Static notification helpers that each take an AudioSink.Listener plus event details. Every body
 * is empty, so a call returns without invoking the listener.
 */
package app.support;

import com.google.android.exoplayer2.audio.AudioSink;

public final class AudioSinkNotifier {

    public static void notifyStarted(AudioSink.Listener listener) {
    }

    public static void notifyFlushed(AudioSink.Listener listener) {
    }

    public static void notifyUnderrun(AudioSink.Listener listener, long elapsedSinceLastFeedMs) {
    }

    public static void notifyError(AudioSink.Listener listener, Exception error) {
    }

    public static void notifyEnded(AudioSink.Listener listener) {
    }
}
