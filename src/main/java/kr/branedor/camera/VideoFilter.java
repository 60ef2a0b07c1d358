/* Placeholder: the least that compiles until its issue is done. */
package kr.branedor.camera;

import android.view.Surface;

final class VideoFilter {
    VideoFilter(Runnable onError) {}
    Surface prepare(Surface recorderInput, int width, int height, int filterId) { return recorderInput; }
    void setEnabled(boolean enabled) {}
    void close() {}
}
