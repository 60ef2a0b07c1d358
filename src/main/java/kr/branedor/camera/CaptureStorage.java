/*
 * Reads free bytes on the volume holding the app's no-backup directory and turns them into capture
 * rules: a minimum for photos and videos, a per-recording byte cap, and an estimated remaining
 * recording time with a display label.
 */
package kr.branedor.camera;

import android.content.Context;
import android.os.StatFs;

import java.io.IOException;

final class CaptureStorage {
    static final long MIB = 1024L * 1024L;
    static final long PHOTO_MIN = 32 * MIB, VIDEO_MIN = 128 * MIB, VIDEO_RESERVE = 64 * MIB;
    static final long VIDEO_SEGMENT = 2_000_000_000L;
    static final class SpaceException extends IOException {
        SpaceException() { super("저장 공간이 부족해요. 공간을 확보한 뒤 다시 촬영해 주세요."); }
    }
    static long available(Context context) {
        return new StatFs(context.getNoBackupFilesDir().getAbsolutePath()).getAvailableBytes();
    }
    static void require(Context context, boolean video) throws IOException {
        if (available(context) < (video ? VIDEO_MIN : PHOTO_MIN)) throw new SpaceException();
    }
    static long videoLimit(long available) throws SpaceException {
        if (available < VIDEO_MIN) throw new SpaceException();
        // Always leaves 64 MiB free and caps one recording at the segment size; e.g. 1 GiB
        // available gives min(2,000,000,000, 1,006,632,960) = 1,006,632,960 bytes.
        return Math.min(VIDEO_SEGMENT, available - VIDEO_RESERVE);
    }
    static long remainingSeconds(long available, int width, boolean audio) {
        if (available < 0) return -1;
        if (available < VIDEO_MIN) return 0;
        // Worked example: width 1920 with audio is 14,128,000 bit/s, about 1,942,600 bytes/s after
        // overhead; 1 GiB minus the reserve divided by that gives 518 seconds, labelled as 8
        // minutes.
        int bitrate = videoBitrate(width) + (audio ? 128_000 : 0);
        // bytes per second with 10% container overhead
        return (long) (((available - VIDEO_RESERVE) / (bitrate / 8.0 * 1.10)));
    }
    static String remainingLabel(long seconds) {
        if (seconds < 0) return "용량 확인 중";
        if (seconds == 0) return "저장 공간 부족";
        if (seconds < 60) return "예상 1분 미만";
        // Whole hours are split out at 60 minutes or more, e.g. 7,500 seconds is 125 minutes,
        // shown as 2 hours 5 minutes.
        long minutes = seconds / 60; if (minutes >= 60) return "예상 " + (minutes / 60) + "시간 " + (minutes % 60) + "분";
        return "예상 " + minutes + "분";
    }
    static int videoBitrate(int width) { return width >= 3840 ? 40_000_000 : width >= 1920 ? 14_000_000 : 6_500_000; }
}
