/*
 * Builds colour filters for captured photos and re-encodes a single JPEG. An integer effect index
 * selects a 4x5 row-major colour matrix that serves three uses: a `Paint` for Canvas drawing, a
 * transposed 4x4 matrix plus a separate bias vector for OpenGL, and `photo()`, which crops,
 * mirrors and filters a decoded JPEG in one draw before encoding it again.
 */
package kr.branedor.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class Filters {
    public static final String[] NAMES = {"원본", "선명하게", "따뜻하게", "차갑게", "흑백", "세피아", "빈티지"};

    private Filters() {}

    /**
     * Each array holds four rows of five values, one row per R, G, B and A output: four input
     * multipliers, then an offset on the 0..255 scale. Index 0 and any out-of-range value fall to
     * the identity matrix.
     */
    public static float[] matrix(int fx) {
        switch (fx) {
            case 1: return new float[]{1.22f,-.10f,-.02f,0,-8, -.04f,1.16f,-.02f,0,-8, -.04f,-.10f,1.24f,0,-8, 0,0,0,1,0};
            case 2: return new float[]{1.06f,0,0,0,6, 0,1.00f,0,0,2, 0,0,0.91f,0,0, 0,0,0,1,0};
            case 3: return new float[]{0.94f,0,0,0,0, 0,1.01f,0,0,1, 0,0,1.08f,0,4, 0,0,0,1,0};
            case 4: return new float[]{.213f,.715f,.072f,0,0, .213f,.715f,.072f,0,0, .213f,.715f,.072f,0,0, 0,0,0,1,0};
            case 5: return new float[]{.393f,.769f,.189f,0,0, .349f,.686f,.168f,0,0, .272f,.534f,.131f,0,0, 0,0,0,1,0};
            case 6: return new float[]{.81f,.10f,.05f,0,15, .06f,.83f,.04f,0,12, .04f,.13f,.69f,0,17, 0,0,0,1,0};
            default: return new float[]{1,0,0,0,0, 0,1,0,0,0, 0,0,1,0,0, 0,0,0,1,0};
        }
    }

    public static Paint paint(int fx) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Index 0 adds no colour filter, since the identity matrix would leave every pixel
        // unchanged.
        if (fx != 0) p.setColorFilter(new ColorMatrixColorFilter(matrix(fx)));
        return p;
    }

    /** Android ColorMatrix to OpenGL (row-major -> column-major), without the bias column. */
    public static float[] glMatrix(int fx) {
        float[] m = matrix(fx);
        float[] gl = new float[16];
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++) gl[c * 4 + r] = m[r * 5 + c];
        return gl;
    }

    /** Bias column of the ColorMatrix, scaled from 0..255 to 0..1. */
    public static float[] glBias(int fx) {
        float[] m = matrix(fx);
        // For index 1 the offset -8 becomes about -0.031.
        return new float[]{m[4] / 255f, m[9] / 255f, m[14] / 255f, m[19] / 255f};
    }

    /** Applies ratio, mirror and filter to one original JPEG frame. */
    public static byte[] photo(byte[] jpeg, int fx, int ratio, boolean mirror) throws Exception {
        // With nothing to change, the caller gets back the same array rather than a new encoding.
        if (fx == 0 && ratio == 0 && !mirror) return jpeg;
        // Software allocation gives a bitmap whose pixels the software `Canvas` below can draw
        // from.
        Bitmap src = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(jpeg)), (d, i, s) ->
                d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE));
        Bitmap dst = null;
        try {
            int sw = src.getWidth(), sh = src.getHeight();
            // Ratio 1 picks 16:9 for a landscape source and 9:16 for a portrait one, so 4000x3000
            // gets 1.7777778. Ratio 2 picks square, and any other value keeps the source's own
            // aspect.
            float target = ratio == 1 ? (sw > sh ? 1.7777778f : 0.5625f)
                    : ratio == 2 ? 1f : sw / (float) sh;
            // The result is read as left, top, width and height of the source region, and its size
            // sets the output bitmap size.
            int[] c = CameraMath.centerCrop(sw, sh, target);
            dst = Bitmap.createBitmap(c[2], c[3], Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dst);
            // Scaling by -1 around the vertical centre line flips the image horizontally within
            // the same bounds.
            if (mirror) canvas.scale(-1, 1, dst.getWidth() / 2f, dst.getHeight() / 2f);
            canvas.drawBitmap(src, new Rect(c[0], c[1], c[0] + c[2], c[1] + c[3]),
                    new Rect(0, 0, dst.getWidth(), dst.getHeight()), paint(fx));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!dst.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                throw new IllegalStateException("JPEG encode failed");
            }
            return output.toByteArray();
        } finally {
            src.recycle();
            if (dst != null) dst.recycle();
        }
    }
}
