/*
 * Sound rules for video: whether recording takes sound (the "audio" switch of the "camera"
 * preferences, on by default), whether the system microphone is muted, the warning for a saved
 * file without its expected sound track, and how the editor's preview plays.
 */
package kr.branedor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.widget.Toast;
import android.widget.VideoView;

final class VideoAudio {
    static boolean enabled(SharedPreferences camera) {
        return camera.getBoolean("audio", true);
    }

    static boolean microphoneMuted(Context c) {
        return c.getSystemService(AudioManager.class).isMicrophoneMute();
    }

    /**
     * hasAudio is the file's METADATA_KEY_HAS_AUDIO value; only "yes" counts as a sound track.
     */
    static String trackWarning(boolean audioExpected, String hasAudio) {
        return audioExpected && !"yes".equals(hasAudio)
                ? "소리가 녹음되지 않았어요. 마이크 권한과 설정을 확인해 주세요." : null;
    }

    /**
     * Plays as a movie without requesting audio focus, so music in other apps keeps playing.
     */
    static void configurePlayback(Context c, VideoView v) {
        v.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
        v.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
    }

    static void remindPlaybackVolume(Context c) {
        if (c.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
            Toast.makeText(c, "미디어 볼륨이 0이라 미리보기 소리가 들리지 않아요.", Toast.LENGTH_LONG).show();
    }
}
