/*
 * Makes the Robolectric environment look like a phone and gives tests helpers for waiting and for
 * fake recordings. Tests call install() before building any activity or service. It grants
 * permissions, registers both cameras, the encoder and the free space, and returns the
 * Application. await() drains the main looper while the app's worker threads run in real time.
 * record() and facts() stand in for the camera's recorder. record() writes the file's bytes, then
 * facts() registers what the MediaMetadataRetriever shadow reports for that exact path.
 */
package kr.branedor.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The phone the tests run on: a back camera "0" and a front camera "1" (4:3 JPEG up to 4000x3000,
 * 16:9 video and preview sizes up to 3840x2160), an AVC encoder as a phone reports it, 4 GB free,
 * camera and microphone granted; plus the main-looper wait and the facts of a recorded video.
 */
final class TestDevice {
    /**
     * These sizes are registered under the builder's default format for both cameras. The 16:9
     * sizes go up to 3840x2160, alongside the 4:3 sizes 1440x1080 and 640x480.
     */
    static final Size[] STREAMS = {new Size(3840, 2160), new Size(1920, 1080), new Size(1440, 1080),
            new Size(1280, 720), new Size(640, 480)};

    static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager manager = app.getSystemService(CameraManager.class);
        // The loop index is also the camera id, "0" or "1", and picks back or front facing.
        for (int facing = 0; facing < 2; facing++) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            // 0x21 is the HAL's BLOB format, which ImageFormat.JPEG sizes are read from.
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(0x21, new Size(1600, 1200));
            // Each stream size is added without a format argument, so it takes the builder's
            // default format, separate from the JPEG sizes above.
            for (Size size : STREAMS) map.addOutputSize(size);
            shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing == 0
                    ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            // The back sensor is mounted at 90 degrees and the front at 270.
            shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, facing == 0 ? 90 : 270);
            // Autofocus modes are given as raw control-mode values.
            shadowOf(camera).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3, 4});
            shadowOf(manager).addCamera(String.valueOf(facing), camera);
        }
        // The capability strings take the form a device codec reports. The block rate matches 4K
        // at 30 fps: 3840x2160 in 16x16 blocks is 240 x 135 = 32,400 blocks per frame, and 32,400
        // x 30 = 972,000.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160);
        avc.setString("size-range", "176x144-3840x2160");
        avc.setString("block-size", "16x16");
        avc.setString("blocks-per-second-range", "1-972000");
        avc.setString("frame-rate-range", "1-60");
        avc.setString("bitrate-range", "1-100000000");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        // A hardware encoder that accepts COLOR_FormatSurface input, at AVC High profile, level
        // 5.1.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.phone.avc.encoder")
                .setIsEncoder(true).setIsHardwareAccelerated(true).setCapabilities(
                        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                                .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                                .build()).build());
        // Registers 1,000,000 blocks for the no-backup files directory. At Robolectric's
        // 4,096-byte StatFs block size, that is about 4 GB free.
        ShadowStatFs.registerStats(app.getNoBackupFilesDir(), 1_000_000, 1_000_000, 1_000_000);
        return app;
    }

    /** Runs the main looper, letting the app's worker threads go on, until done holds (20 s at most). */
    static void await(BooleanSupplier done) {
        // The deadline is measured in wall-clock time, because the workers run on real threads.
        // After 20 s, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs whatever workers have posted to the main thread, then sleeps 5 ms so they can
            // make progress. An interrupt becomes an AssertionError, so callers declare no checked
            // exception.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Writes what a recorder leaves in file (an MP4 header and data) and registers its facts. */
    static void record(File file, long millis, boolean audio) throws IOException {
        // Overwrites anything the file already holds.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    0, 0, 0, 16, 'm', 'd', 'a', 't', 1, 2, 3, 4, 5, 6, 7, 8});
        }
        // The facts are keyed by absolute path, so the app must read the same path the test wrote.
        facts(file.getAbsolutePath(), millis, audio);
    }

    /** What MediaMetadataRetriever reports for the video at path, with one 16x9 frame. */
    static void facts(String path, long millis, boolean audio) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        // With no sound, the HAS_AUDIO key is left out rather than set to "no".
        // VideoAudio.trackWarning treats a missing value the same as "no".
        if (audio) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        // Every fake video reports 1920x1080, whatever the stream size, and a 16x9 frame at time
        // 0.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
    }
}
