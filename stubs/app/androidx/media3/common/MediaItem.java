/* Replaces androidx.media3.common.MediaItem: a source URI and the clipped range VideoEditorActivity sets. */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(Uri uri, ClippingConfiguration clippingConfiguration) {
        this.uri = uri;
        this.clippingConfiguration = clippingConfiguration;
    }

    public static final class Builder {
        private Uri uri;
        private ClippingConfiguration clipping;
        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setClippingConfiguration(ClippingConfiguration c) { clipping = c; return this; }
        /**
         * Unset clipping stays null here; media3 supplies an unclipped default.
         */
        public MediaItem build() { return new MediaItem(uri, clipping); }
    }

    public static final class ClippingConfiguration {
        public final long startPositionMs, endPositionMs;

        private ClippingConfiguration(long start, long end) {
            startPositionMs = start;
            endPositionMs = end;
        }

        public static final class Builder {
            /**
             * An unset end stays 0; media3 defaults it to the source's end.
             */
            private long start, end;
            public Builder setStartPositionMs(long ms) { start = ms; return this; }
            public Builder setEndPositionMs(long ms) { end = ms; return this; }
            public ClippingConfiguration build() { return new ClippingConfiguration(start, end); }
        }
    }
}
