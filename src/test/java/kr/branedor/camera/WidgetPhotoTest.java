/*
 * Drives the photo widget's service under Robolectric, with the CameraHal shadows acting as the
 * sensor, and checks the text the service leaves in the camera preferences and the files it adds
 * to the album. tap starts the service with the PHOTO intent, lets the main looper run, then waits
 * for a fresh widgetResult once the service is no longer busy, so each assertion reads the answer
 * of that one tap. The tests cover a filtered mirrored photo, an undecodable still kept as it
 * came, and each refusal.
 */
package kr.branedor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import host.CameraHal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** A widget photo taken through camera2 and the JPEG reader, saved to the album with the saved look. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraHal.Session.class, CameraHal.Frame.class, ShadowImageReader.class})
public class WidgetPhotoTest {
    final Application app = TestDevice.install();
    final SharedPreferences camera = app.getSharedPreferences("camera", 0);

    /** A widget photo tap; returns what the widget then says. */
    String tap() {
        // Removing the previous answer first is what lets the wait below tell this tap's answer
        // from the last one.
        camera.edit().remove("widgetResult").apply();
        Robolectric.buildService(WidgetPhotoService.class, new Intent(CameraWidget.PHOTO)).create().startCommand(0, 1);
        // Runs the paused main looper 1.3 s ahead, so work posted to it with a delay runs before
        // the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        TestDevice.await(() -> camera.contains("widgetResult") && !WidgetPhotoService.busy());
        return camera.getString("widgetResult", null);
    }

    @Test public void widgetPhotoIsSavedWithTheSavedLook() throws Exception {
        camera.edit().putBoolean("front", true).putBoolean("mirror", true).putInt("filter", 4).putInt("aspect", 2).apply();
        CameraHal.still = HelpersTest.jpeg(64, 48);
        assertEquals("사진 저장 완료", tap());
        File first = MediaAlbum.files(app).list(false).get(0).file;
        HelpersTest.assertGreySquareMirrored(Files.readAllBytes(first.toPath()));

        // Filtering fails on what isn't a decodable JPEG: the original is kept as it came.
        CameraHal.still = new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        assertEquals("사진 원본 저장 · 필터 적용 불가", tap());
        List<AlbumFiles.Entry> album = MediaAlbum.files(app).list(false);
        assertEquals(2, album.size());
        // The album's order isn't relied on: whichever entry isn't the first photo is the new one.
        File kept = album.get(album.get(0).file.equals(first) ? 1 : 0).file;
        assertArrayEquals(CameraHal.still, Files.readAllBytes(kept.toPath()));
    }

    @Test public void refusalsSayWhy() throws Exception {
        ServiceController<RecordingService> recording = Robolectric.buildService(RecordingService.class,
                new Intent(CameraWidget.VIDEO)).create().startCommand(0, 1);
        TestDevice.await(recording.get()::isRecording);
        assertEquals("녹화를 마친 뒤 사진을 촬영해 주세요.", tap());
        // STOP reaches the same service as a second start command, and waiting for isRunning to
        // drop keeps the recording out of the next refusals.
        recording.withIntent(new Intent(CameraWidget.STOP)).startCommand(0, 2);
        TestDevice.await(() -> !recording.get().isRunning());
        recording.destroy();

        // cameraVisible is a static flag, set back right after so later taps aren't refused for
        // it.
        CameraWidget.cameraVisible = true;
        assertEquals("열려 있는 카메라 화면에서 촬영해 주세요.", tap());
        CameraWidget.cameraVisible = false;
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals("휴대폰 잠금을 해제한 뒤 눌러 주세요.", tap());
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals("위젯을 다시 눌러 촬영 권한을 설정해 주세요.", tap());
        assertEquals("위젯을 다시 눌러 촬영 권한을 설정해 주세요.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowStatFs.registerStats(app.getNoBackupFilesDir(), 100_000, 5_000, 5_000);
        assertEquals("저장 공간이 부족해요. 공간을 확보한 뒤 다시 촬영해 주세요.", tap());
        // None of the refused taps may leave a file in the album.
        assertTrue(MediaAlbum.files(app).list(false).isEmpty());
    }
}
