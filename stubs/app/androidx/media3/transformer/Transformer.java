/* Placeholder for androidx.media3: the least that compiles until its issue is done. */
package androidx.media3.transformer;

import android.content.Context;

public final class Transformer {
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult result) {}
        default void onError(Composition composition, ExportResult result, ExportException error) {}
    }
    public static final class Builder {
        public Builder(Context c) {}
        public Builder experimentalSetMp4EditListTrimEnabled(boolean b) { return this; }
        public Builder setVideoMimeType(String m) { return this; }
        public Builder setAudioMimeType(String m) { return this; }
        public Builder addListener(Listener l) { return this; }
        public Transformer build() { return new Transformer(); }
    }
    public void start(EditedMediaItem item, String path) {}
    public int getProgress(ProgressHolder h) { return 0; }
    public void cancel() {}
}
