/*
 * Stand-in for MediaItemConverter of com.google.android.exoplayer:extension-cast 2.19.1, which Maven
 * Central does not serve: the same interface, turning player MediaItems into Cast queue items and back.
 */
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.MediaQueueItem;

public interface MediaItemConverter {

    MediaQueueItem toMediaQueueItem(MediaItem mediaItem);

    MediaItem toMediaItem(MediaQueueItem mediaQueueItem);
}
