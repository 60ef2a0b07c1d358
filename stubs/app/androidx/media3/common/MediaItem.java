/* Placeholder for androidx.media3: the least that compiles until its issue is done. */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public static final class Builder {
        public Builder setUri(Uri uri) { return this; }
        public Builder setClippingConfiguration(ClippingConfiguration c) { return this; }
        public MediaItem build() { return new MediaItem(); }
    }
    public static final class ClippingConfiguration {
        public static final class Builder {
            public Builder setStartPositionMs(long ms) { return this; }
            public Builder setEndPositionMs(long ms) { return this; }
            public ClippingConfiguration build() { return new ClippingConfiguration(); }
        }
    }
}
