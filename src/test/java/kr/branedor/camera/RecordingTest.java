/*
 * Runs RecordingService directly with the widget's start and stop intents, with no screen
 * involved. It checks what each recording leaves in the album, the history, the recovery list and
 * the widget result. record() is the shared path. It starts the service with CameraWidget.VIDEO
 * and waits for recording and the foreground notification. It then lets a Recorder fill the one
 * empty pending file, sends CameraWidget.STOP and waits for the service to stop itself. The tests
 * differ only in what the Recorder writes: a fake MP4, nothing, bytes with no media facts, or a
 * filtered silent video. The last test covers audio warnings, readiness and a muted microphone
 * without calling record().
 */
package kr.branedor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Video recording started and stopped from the widget through RecordingService. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Can throw, so file I/O inside a lambda passes its exception straight up through record().
     */
    interface Recorder { void write(File pending) throws Exception; }

    private Application app;

    @Before public void device() {
        app = TestDevice.install();
    }

    /** A widget start, what the recorder writes, a widget stop; returns the closed history entry. */
    private JSONObject record(Recorder recorder) throws Exception {
        ServiceController<RecordingService> controller = Robolectric.buildService(RecordingService.class,
                new Intent(CameraWidget.VIDEO)).create().startCommand(0, 1);
        RecordingService service = controller.get();
        TestDevice.await(service::isRecording);
        // While recording, the service posts its foreground notification under id 1701.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1701);
        assertEquals("동영상 녹화 중", shown.extras.getString(Notification.EXTRA_TITLE));
        // Requiring length 0 picks the file this recording has just opened. Non-empty files left
        // by earlier calls in the same test are not counted.
        File[] pending = MediaAlbum.files(app).pendingFolder().listFiles(f -> f.getName().endsWith(".pending") && f.length() == 0);
        assertEquals(1, pending.length);
        recorder.write(pending[0]);
        controller.withIntent(new Intent(CameraWidget.STOP)).startCommand(0, 2);
        TestDevice.await(() -> !service.isRunning());
        // The service must stop itself and leave the foreground once the stop has been handled.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Index 0 holds the recording just made. The three calls in
        // emptyUnreadableAndFilteredRecordings each depend on this.
        JSONObject entry = RecordingHistory.list(app).getJSONObject(0);
        assertFalse(entry.getBoolean("open"));
        return entry;
    }

    @Test public void widgetRecordingIsSavedToTheAlbum() throws Exception {
        // A three-second file with a sound track.
        JSONObject entry = record(file -> TestDevice.record(file, 3000, true));
        List<MediaAlbum.Item> album = MediaAlbum.query(app, false, null);
        assertEquals(1, album.size());
        assertTrue(album.get(0).video);
        // The album's duration comes from the metadata facts TestDevice registered for the file.
        assertEquals(3000, album.get(0).duration);
        assertEquals(1, entry.getInt("saved"));
        assertEquals("촬영 종료 · 저장 완료", entry.getString("reason"));
        // The widget reads its last outcome from the "widgetResult" key in the "camera"
        // preferences.
        assertEquals("동영상 저장 완료", app.getSharedPreferences("camera", 0).getString("widgetResult", ""));
    }

    @Test public void emptyUnreadableAndFilteredRecordings() throws Exception {
        // An empty file is rejected as too short, and nothing is kept for recovery.
        assertEquals("영상이 너무 짧아요. 1초 이상 촬영해 주세요.", record(file -> { }).getString("reason"));
        assertEquals(0, VideoRecovery.list(app).size());

        // Bytes without readable media facts: the commit fails and the file is kept for recovery.
        JSONObject kept = record(file -> Files.write(file.toPath(), new byte[]{0, 0, 0, 8}));
        // Here nothing reaches the album, but the file is retained and listed for recovery.
        assertEquals(0, kept.getInt("saved"));
        assertEquals(1, kept.getInt("retained"));
        assertEquals(1, VideoRecovery.list(app).size());

        // commit() writes synchronously, so the next recording reads filter 2 with sound off.
        app.getSharedPreferences("camera", 0).edit().putInt("filter", 2).putBoolean("audio", false).commit();
        JSONObject filtered = record(file -> TestDevice.record(file, 2000, false));
        assertEquals("촬영 종료 · 저장 완료", filtered.getString("reason"));
        // The first two recordings never reached the album, so this filtered one is its only item.
        assertEquals(1, MediaAlbum.query(app, false, null).size());
    }

    @Test public void soundSwitchAndMutedMicrophone() throws Exception {
        // A warning appears only when sound was wanted and the audio-track value is null or "no".
        assertNull(VideoAudio.trackWarning(true, "yes"));
        assertNull(VideoAudio.trackWarning(false, null));
        assertEquals("소리가 녹음되지 않았어요. 마이크 권한과 설정을 확인해 주세요.", VideoAudio.trackWarning(true, null));
        assertEquals(VideoAudio.trackWarning(true, null), VideoAudio.trackWarning(true, "no"));

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Readiness for video fails only while the microphone is denied and sound is on. Turning
        // sound off makes video ready again, and photos are never blocked.
        assertFalse(CameraWidget.ready(app, true));
        assertTrue(CameraWidget.ready(app, false));
        app.getSharedPreferences("camera", 0).edit().putBoolean("audio", false).commit();
        assertTrue(CameraWidget.ready(app, true));

        app.getSharedPreferences("camera", 0).edit().putBoolean("audio", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the microphone muted, the start is refused: the service is not running, and the
        // reason is shown as a toast.
        app.getSystemService(AudioManager.class).setMicrophoneMute(true);
        RecordingService service = Robolectric.buildService(RecordingService.class,
                new Intent(CameraWidget.VIDEO)).create().startCommand(0, 1).get();
        assertFalse(service.isRunning());
        assertEquals("마이크가 차단됐어요. 시스템 마이크 설정을 확인해 주세요.", ShadowToast.getTextOfLatestToast());
    }
}
