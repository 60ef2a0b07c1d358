/*
 * Pure helpers for the editor. They compute a crop rectangle from a zoom level and a normalized
 * center, validate a trim range in milliseconds, and parse typed seconds into milliseconds.
 */
package kr.branedor.camera;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Geometry and segment math for the editor. */
final class EditMath {
    /**
     * Returns {left, top, right, bottom} in pixels, clamped inside the image; an aspect of 0 means
     * the image's own ratio. Example: a 4000x3000 image with aspect 1, zoom 2 and center 0.5/0.5
     * gives width min(4000, 3000)/2 = 1500, so the box is 1500x1500 at left 1250, top 750.
     */
    static int[] crop(int imageWidth, int imageHeight, float cropAspect,
                      float zoom, float centerX, float centerY) {
        if (imageWidth <= 0 || imageHeight <= 0 || !Float.isFinite(zoom)
                || zoom < 1f || !Float.isFinite(cropAspect)
                || cropAspect < 0f)
            throw new IllegalArgumentException("Invalid crop");
        float aspect = cropAspect == 0f
                ? imageWidth / (float) imageHeight : cropAspect;
        float width = Math.min(imageWidth, imageHeight * aspect) / zoom;
        int outputWidth = Math.max(1, Math.min(imageWidth, Math.round(width)));
        int outputHeight = Math.max(1, Math.min(imageHeight, Math.round(width / aspect)));
        int left = Math.max(0, Math.min(imageWidth - outputWidth,
                Math.round(centerX * imageWidth - outputWidth / 2f)));
        int top = Math.max(0, Math.min(imageHeight - outputHeight,
                Math.round(centerY * imageHeight - outputHeight / 2f)));
        return new int[] { left, top, left + outputWidth, top + outputHeight };
    }

    /**
     * A trim must span at least 500 ms, or the whole duration when the clip is shorter than that.
     */
    static void validateTrim(long start, long end, long duration) {
        if (duration <= 0 || start < 0 || end > duration || end <= start
                || end - start < Math.min(500L, duration))
            throw new IllegalArgumentException("최소 0.5초 이상, 영상 길이 안에서 구간을 선택해 주세요.");
    }

    /**
     * Rounds half up to whole milliseconds, so 12.5 becomes 12500 and 0.0005 becomes 1.
     * Non-numeric text and values outside the long range all become the same
     * IllegalArgumentException.
     */
    static long parseSeconds(String input) {
        try {
            return new BigDecimal(input.trim()).multiply(BigDecimal.valueOf(1000))
                    .setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (Exception e) {
            throw new IllegalArgumentException("시간을 숫자로 입력해 주세요. 예: 12.5");
        }
    }
}
