/* Replaces androidx.media3.transformer.EditedMediaItem: a MediaItem and whether its audio is left out. */
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

/**
 * Unlike media3, this offers only audio removal: no video removal or effects.
 */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;

    private EditedMediaItem(MediaItem mediaItem, boolean removeAudio) {
        this.mediaItem = mediaItem;
        this.removeAudio = removeAudio;
    }

    public static final class Builder {
        private final MediaItem item;
        private boolean removeAudio;
        public Builder(MediaItem item) { this.item = item; }
        public Builder setRemoveAudio(boolean remove) { removeAudio = remove; return this; }
        public EditedMediaItem build() { return new EditedMediaItem(item, removeAudio); }
    }
}
