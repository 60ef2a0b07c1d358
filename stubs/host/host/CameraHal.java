// Stands in for the phone's camera HAL: a still capture request writes the sensor's JPEG into its JPEG reader.
package host;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/** Shadows for a test's @Config, with Robolectric's ShadowImageReader (its surfaces call the reader back). */
public final class CameraHal {
    /** The JPEG the sensor gives for the next still. */
    public static byte[] still;

    private CameraHal() {}

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) target.unlockCanvasAndPost(target.lockCanvas(null));
            return 1;
        }
    }

    /** An image of a JPEG reader holds the still in its one plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int planes, int format, long usage) throws Exception {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            if (reader.getImageFormat() != ImageFormat.JPEG) throw new IllegalStateException("not a still");
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = type.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object result = Array.newInstance(type, 1);
            Array.set(result, 0, plane.newInstance(image, 0, 0, ByteBuffer.wrap(still.clone())));
            return result;
        }
    }
}
