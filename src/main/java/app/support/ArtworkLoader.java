/*
 * Chooses how to load the artwork for a media item's metadata. Embedded artwork bytes take
 * precedence over the artwork URI; with neither set, it returns null, as the @Nullable marks.
 */
package app.support;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.util.BitmapLoader;
import com.google.common.util.concurrent.ListenableFuture;

public final class ArtworkLoader {

    @Nullable
    public static ListenableFuture loadArtwork(BitmapLoader bitmapLoader, MediaMetadata metadata) {
        Uri artworkUri = metadata.artworkUri;
        ListenableFuture future;
        byte[] artworkData = metadata.artworkData;
        // Bytes are decoded even when a URI is also present.
        if (artworkData != null) {
            future = bitmapLoader.decodeBitmap(artworkData);
        } else if (artworkUri != null) {
            future = bitmapLoader.loadBitmap(artworkUri);
        } else
        future = null;
        return future;
    }
}
