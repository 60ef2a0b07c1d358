/*
 * Chooses the camera and output sizes for a capture started from a widget, using the "camera"
 * preferences and what the device reports. plan first picks a lens with the saved facing and
 * clamps the saved filter and aspect. It then chooses a photo or video size and a preview size
 * that matches the photo or video size's aspect ratio. Last it derives the output orientation from
 * the sensor and the display rotation. Plan carries the results, and video() turns them into a
 * RecordingService.Config. controls applies matching auto-exposure, white balance, focus and
 * stabilization settings to a request built for the chosen camera.
 */
package kr.branedor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Size;
import android.view.Display;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;

final class WidgetCamera {
    /**
     * Mutable result of plan; aspect and mirror are filled in but not passed on by video().
     */
    static final class Plan {
        String id;
        boolean front;
        CameraCharacteristics characteristics;
        Size image;
        Size preview;
        int orientation;
        int filter;
        int aspect;
        boolean mirror;
        boolean audio;

        RecordingService.Config video() {
            return new RecordingService.Config(id, image, preview, audio,
                    front, orientation, filter);
        }
    }

    /**
     * Any camera access failure propagates, and IllegalStateException is thrown when no lens,
     * stream map or usable size exists.
     */
    static Plan plan(Context context, boolean video) throws Exception {
        SharedPreferences settings = context.getSharedPreferences("camera", Context.MODE_PRIVATE);
        CameraManager manager = context.getSystemService(CameraManager.class);
        Plan plan = new Plan();
        plan.front = settings.getBoolean("front", false);
        plan.id = select(manager, plan.front);
        // With no lens of the saved facing, the other facing is tried, so front always describes
        // the lens actually chosen and drives mirror and orientation.
        if (plan.id == null) {
            plan.front = !plan.front;
            plan.id = select(manager, plan.front);
        }
        if (plan.id == null) {
            throw new IllegalStateException("카메라를 찾을 수 없어요.");
        }
        plan.characteristics = manager.getCameraCharacteristics(plan.id);
        StreamConfigurationMap outputs = plan.characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (outputs == null) {
            throw new IllegalStateException("촬영 구성을 확인하지 못했어요.");
        }
        // Keeps the filter a valid index into Filters.NAMES: with 7 names a saved 99 becomes 6 and
        // -3 becomes 0.
        plan.filter = Math.max(0, Math.min(Filters.NAMES.length - 1,
                settings.getInt("filter", 0)));
        plan.aspect = Math.max(0, Math.min(2, settings.getInt("aspect", 0)));
        // Mirroring is only possible for a front lens, whatever the setting says.
        plan.mirror = plan.front && settings.getBoolean("mirror", false);
        plan.audio = VideoAudio.enabled(settings);
        // Video sizes are capped by the saved height in videoQuality (default 1080); photo sizes
        // by photoLimit megapixels (default 16).
        plan.image = video
                ? video(outputs, settings.getInt("videoQuality", 1080), plan.filter)
                : jpeg(outputs.getOutputSizes(ImageFormat.JPEG),
                settings.getInt("photoLimit", 16));
        // Video previews come from SurfaceTexture sizes, photo previews from PRIVATE-format sizes,
        // each matched to the chosen image size.
        plan.preview = preview(video ? outputs.getOutputSizes(SurfaceTexture.class)
                : outputs.getOutputSizes(ImageFormat.PRIVATE), plan.image);
        Integer sensor = plan.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        // With no default display the rotation counts as 0.
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        // Display rotation is turned into degrees with 90 and 270 swapped (90 gives 270, 270 gives
        // 90, 180 gives 180, else 0); a sensor that reports no orientation counts as 90.
        plan.orientation = CameraMath.jpegOrientation(sensor == null ? 90 : sensor,
                rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_90 ? 270
                        : rotation == Surface.ROTATION_270 ? 90 : 0, plan.front);
        return plan;
    }

    /**
     * Returns the first lens of the requested facing that advertises logical multi-camera, else
     * the first lens of that facing, else null; lenses with unknown or other facing are skipped.
     */
    static String select(CameraManager manager, boolean front) throws CameraAccessException {
        String fallback = null;
        for (String candidate : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(candidate);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == null || facing != (front ? CameraCharacteristics.LENS_FACING_FRONT
                    : CameraCharacteristics.LENS_FACING_BACK)) {
                continue;
            }
            if (fallback == null) {
                fallback = candidate;
            }
            if (contains(characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES),
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
                return candidate;
            }
        }
        return fallback;
    }

    /**
     * Score is pixels minus a 4:3 penalty of |w/h − 4/3| × 1e8, and sizes over the limit count as
     * negative pixels. With limit 16, 4000×3000 scores 12e6, while 4000×2250 scores 9e6 − 44.4e6 =
     * −35.4e6. A 5000×3750 size (18.75e6 pixels) scores −18.75e6, so any fitting 4:3 size beats
     * it. A limit of 0 or less counts as 1, and a null or empty array throws.
     */
    static Size jpeg(Size[] values, int limit) {
        Size best = null;
        double score = -Double.MAX_VALUE;
        for (Size candidate : values == null ? new Size[0] : values) {
            long pixels = (long) candidate.getWidth() * candidate.getHeight();
            double penalty = Math.abs((double) candidate.getWidth()
                    / candidate.getHeight() - 4d / 3d) * 100_000_000d;
            double next = (pixels > Math.max(1, limit) * 1_000_000L
                    ? -pixels : pixels) - penalty;
            if (next > score) {
                score = next;
                best = candidate;
            }
        }
        if (best == null) {
            throw new IllegalStateException("지원하는 사진 크기가 없어요.");
        }
        return best;
    }

    /**
     * Aspect mismatch is weighted by 1e10 and dominates. Among sizes within 1920×1080, larger ones
     * win (−pixels); a larger size adds pixels + 1e9, so it only wins when nothing fits. For a
     * 4000×3000 image, 1440×1080 scores −1,555,200, while 1920×1080 scores about 4.44e9 −
     * 2,073,600.
     */
    static Size preview(Size[] values, Size image) {
        double aspect = (double) image.getWidth() / image.getHeight();
        Size best = null;
        double score = Double.MAX_VALUE;
        for (Size candidate : values == null ? new Size[0] : values) {
            long pixels = (long) candidate.getWidth() * candidate.getHeight();
            double next = Math.abs((double) candidate.getWidth()
                    / candidate.getHeight() - aspect) * 10_000_000_000d
                    + (candidate.getWidth() <= 1920 && candidate.getHeight() <= 1080
                    ? -pixels : pixels + 1_000_000_000L);
            if (next < score) {
                score = next;
                best = candidate;
            }
        }
        if (best == null) {
            throw new IllegalStateException("촬영 준비 화면을 구성하지 못했어요.");
        }
        return best;
    }

    /**
     * Keeps 16:9 recorder sizes (within 0.03) whose width is 640 to 3840 and whose height is at
     * most the limit. Each must also reach a minimum frame duration of 35 ms or less, about 28.6
     * fps or more. With a filter set, the size must also be a SurfaceTexture output. The largest
     * area with an AVC encoder for it at 30 fps wins; with a limit of 1080, 1920×1080 passes but
     * 2560×1440 and 1440×1080 are skipped.
     */
    static Size video(StreamConfigurationMap outputs, int maximum, int filter) {
        Size[] recording = outputs.getOutputSizes(MediaRecorder.class);
        Size[] preview = outputs.getOutputSizes(SurfaceTexture.class);
        // The encoder list is read once and reused for every candidate size.
        List<MediaCodecInfo> codecs = Arrays.asList(new MediaCodecList(
                MediaCodecList.REGULAR_CODECS).getCodecInfos());
        Size best = null;
        for (Size candidate : recording == null ? new Size[0] : recording) {
            if (candidate.getHeight() > maximum || candidate.getWidth() > 3840
                    || candidate.getWidth() < 640
                    || Math.abs((double) candidate.getWidth()
                    / candidate.getHeight() - 16d / 9d) > 0.03d
                    || outputs.getOutputMinFrameDuration(MediaRecorder.class, candidate) > 35_000_000L
                    || filter != 0 && (preview == null
                    || !Arrays.asList(preview).contains(candidate))) {
                continue;
            }
            boolean supported = false;
            for (MediaCodecInfo codec : codecs) {
                if (!codec.isEncoder()) {
                    continue;
                }
                // getCapabilitiesForType throws IllegalArgumentException for an encoder without
                // AVC support; such an encoder is simply skipped.
                try {
                    if (codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                            .getVideoCapabilities().areSizeAndRateSupported(
                                    candidate.getWidth(), candidate.getHeight(), 30d)) {
                        supported = true;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
            // On equal area the earlier candidate stays.
            if (supported && (best == null || (long) candidate.getWidth()
                    * candidate.getHeight() > (long) best.getWidth() * best.getHeight())) {
                best = candidate;
            }
        }
        if (best == null) {
            throw new IllegalStateException("이 화질로 촬영하지 못했어요. 앱에서 동영상 화질을 낮춰 주세요.");
        }
        return best;
    }

    /**
     * Auto mode, auto exposure, auto white balance and flash off are always set. Focus uses
     * continuous video or picture mode when the lens lists it, else AUTO, else OFF, and OFF is
     * also used when no modes are reported.
     */
    static void controls(CaptureRequest.Builder request, CameraCharacteristics characteristics,
            boolean video, boolean steady) {
        request.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        request.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        request.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        int preferred = video ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        request.set(CaptureRequest.CONTROL_AF_MODE, contains(afModes, preferred)
                ? preferred : contains(afModes, CameraMetadata.CONTROL_AF_MODE_AUTO)
                ? CameraMetadata.CONTROL_AF_MODE_AUTO : CameraMetadata.CONTROL_AF_MODE_OFF);
        // Stabilization is set only for steady video on a lens that offers it; otherwise the
        // builder's existing value is left unchanged.
        if (video && steady && contains(characteristics.get(
                CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES),
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON)) {
            request.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        }
    }

    /**
     * Linear search that treats a null array as containing nothing.
     */
    private static boolean contains(int[] values, int expected) {
        if (values != null) {
            for (int candidate : values) {
                if (candidate == expected) {
                    return true;
                }
            }
        }
        return false;
    }
}
