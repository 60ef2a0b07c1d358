/*
 * Converts between display and sensor orientation, fits and crops rectangles to an aspect ratio,
 * and formats elapsed time, all without Android state.
 */
package kr.branedor.camera;

import java.util.Locale;

/** Pure geometry and format helpers. */
public final class CameraMath {
    private CameraMath() {}

    /**
     * Display rotation is snapped to the nearest multiple of 90, e.g. 100 becomes 90; for a front
     * sensor at 270 the result is (270 - 90 + 360) % 360 = 180, while a back sensor gives 0.
     */
    public static int jpegOrientation(int sensorOrientation, int displayRotation, boolean front) {
        int rotation = ((displayRotation + 45) / 90 * 90) % 360;
        return (sensorOrientation + (front ? -rotation : rotation) + 360) % 360;
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Maps a normalized preview point to sensor space, mirroring first for the front camera; with
     * rotation 0 on the back camera, (0.2, 0.7) swaps to {0.2, 0.7} from y = x and x =
     * normalizedY, and both values are clamped to 0..1.
     */
    public static float[] sensorPoint(float normalizedX, float normalizedY,
                                      int displayRotation, boolean front) {
        float x = front ? 1f - normalizedX : normalizedX;
        float y;
        if (displayRotation == 90) {
            x = 1f - x;
            y = normalizedY;
        } else if (displayRotation == 270) {
            y = 1f - normalizedY;
        } else if (displayRotation == 180) {
            y = 1f - x;
            x = 1f - normalizedY;
        } else {
            y = x;
            x = normalizedY;
        }
        return new float[]{clamp(y, 0f, 1f), clamp(x, 0f, 1f)};
    }

    /**
     * Keeps full width when possible, e.g. 4000x3000 at aspect 1 first gives height 4000, which is
     * too tall, so it falls back to 3000x3000; each side is at least 1.
     */
    public static int[] fit(int sourceW, int sourceH, float targetAspect) {
        int width = sourceW;
        int height = Math.round(width / targetAspect);
        if (height > sourceH) {
            height = sourceH;
            width = Math.round(height * targetAspect);
        }
        return new int[]{Math.max(1, width), Math.max(1, height)};
    }

    /**
     * Returns {left, top, width, height}; 4000x3000 at aspect 1 is wider than the target, so the
     * crop is 3000x3000 at offset (500, 0).
     */
    public static int[] centerCrop(int sourceW, int sourceH, float targetAspect) {
        float sw = sourceW, sh = sourceH;
        int cropW, cropH;
        if (sw / sh > targetAspect) { cropW = Math.max(1, Math.round(sh * targetAspect)); cropH = sourceH; }
        else { cropH = Math.max(1, Math.round(sw / targetAspect)); cropW = sourceW; }
        return new int[]{(sourceW - cropW) / 2, (sourceH - cropH) / 2, cropW, cropH};
    }

    /**
     * Negative input clamps to zero; 65,000 ms gives "01:05" and 3,725,000 ms gives "1:02:05",
     * since hours appear only from one hour up.
     */
    public static String duration(long millis) {
        long sec = Math.max(0, millis / 1000);
        return sec >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60)
                : String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }
}
