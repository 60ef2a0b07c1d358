/* Placeholder: the least that compiles until its issue is done. */
package kr.branedor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.VideoView;

final class VideoAudio {
    static boolean enabled(SharedPreferences camera) { return camera.getBoolean("audio", true); }
    static boolean microphoneMuted(Context c) { return false; }
    static String trackWarning(boolean audioExpected, String hasAudio) { return null; }
    static void configurePlayback(Context c, VideoView v) {}
    static void remindPlaybackVolume(Context c) {}
}
