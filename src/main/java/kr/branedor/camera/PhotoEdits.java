/*
 * Holds one photo's edit settings and renders them: a quarter-turn rotation, a crop window, a
 * colour filter and a brightness offset. render gets the crop window from crop, builds the
 * rotation matrix, shifts it so the window's corner lands at the output origin, and draws through
 * a Paint that carries the combined colour matrix. width and height give the rotated size that the
 * crop is computed against.
 */
package kr.branedor.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

final class PhotoEdits {
    final int turns;
    final int filter;
    final int brightness;
    final float aspect;
    final float zoom;
    final float centerX;
    final float centerY;

    PhotoEdits(int turns, int filter, int brightness, float aspect, float zoom, float centerX, float centerY) {
        this.turns = turns;
        this.filter = filter;
        this.brightness = brightness;
        this.aspect = aspect;
        this.zoom = zoom;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * Odd turns swap the sides: a 4000×3000 source with turns 1 measures 3000 wide and 4000 high,
     * and height mirrors this.
     */
    int width(Bitmap source) {
        return turns % 2 == 0 ? source.getWidth() : source.getHeight();
    }

    int height(Bitmap source) {
        return turns % 2 == 0 ? source.getHeight() : source.getWidth();
    }

    /**
     * EditMath.crop works in the rotated frame, and render reads its result as left, top, right,
     * bottom.
     */
    int[] crop(Bitmap source) {
        return EditMath.crop(width(source), height(source), aspect, zoom, centerX, centerY);
    }

    /**
     * setRotate pivots on the origin, which moves the image out of view, so each translate shifts
     * it back. With turns 1, a W×H source lands at x from −H to 0 and is moved right by H. Only
     * turns 1 to 3 get a shift.
     */
    Matrix matrix(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.setRotate(turns * 90);
        if (turns == 1) matrix.postTranslate(source.getHeight(), 0);
        if (turns == 2) matrix.postTranslate(source.getWidth(), source.getHeight());
        if (turns == 3) matrix.postTranslate(0, source.getWidth());
        return matrix;
    }

    Paint paint() {
        ColorMatrix color = new ColorMatrix(Filters.matrix(filter));
        // postConcat applies the brightness step after the filter. It adds the same offset to red,
        // green and blue on the 0–255 scale and leaves alpha alone, so brightness 20 adds 30.
        float amount = brightness * 1.5f;
        color.postConcat(new ColorMatrix(new float[]{
                1,0,0,0,amount,
                0,1,0,0,amount,
                0,0,1,0,amount,
                0,0,0,1,0
        }));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(color));
        return paint;
    }

    Bitmap render(Bitmap source) {
        int[] crop = crop(source);
        Bitmap output = Bitmap.createBitmap(crop[2] - crop[0], crop[3] - crop[1], Bitmap.Config.ARGB_8888);
        Matrix matrix = matrix(source);
        // This is applied after the rotation, so the crop corner is in rotated coordinates: a crop
        // starting at (100, 50) draws that point at (0, 0).
        matrix.postTranslate(-crop[0], -crop[1]);
        new Canvas(output).drawBitmap(source, matrix, paint());
        return output;
    }
}
