/* Placeholder for androidx.media3: the least that compiles until its issue is done. */
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class EditedMediaItem {
    public static final class Builder {
        public Builder(MediaItem item) {}
        public Builder setRemoveAudio(boolean remove) { return this; }
        public EditedMediaItem build() { return new EditedMediaItem(); }
    }
}
