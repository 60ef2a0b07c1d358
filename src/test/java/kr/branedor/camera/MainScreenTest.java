/*
 * Drives MainActivity through Robolectric, starting from the launcher intent, with a real
 * RecordingService instance bound in place of the system binding. Each test calls launch() first.
 * It creates the service, registers its binder for bindService, builds the activity and drains the
 * main looper so the bound state reaches the views. find() and tapSetting() reach buttons and
 * settings rows by their text. Results are read back from the service's own state,
 * WidgetCamera.plan, RecordingHistory, the shared preferences and the latest toast. The tests
 * cover a full record, pause, resume and stop cycle, the permission request when the microphone is
 * denied, and settings rows writing their values.
 */
package kr.branedor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher start records through the bound service with live status, pause, settings and result. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a freshly installed
     * fake phone with camera and microphone granted.
     */
    private final Application app = TestDevice.install();
    /**
     * Set by launch(). Tests poll it because recording starts and stops on worker threads.
     */
    private RecordingService service;

    /** Starts the launcher intent with the service bindable, as the system would bind it. */
    private ActivityController<MainActivity> launch() {
        service = Robolectric.buildService(RecordingService.class).create().get();
        // Hands bindService this instance's binder, so the screen drives the same service object
        // the test checks with isRecording and isPaused.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordingService.class), service.onBind(null));
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher entry resolves to MainActivity, so the test starts
        // the app the way the home screen would.
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, start).setup();
        // setup() runs create, start and resume. Idling then runs posted work, such as the service
        // connection callback, before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The view showing text, or the settings row whose description starts with it. */
    private static View find(View view, String text) {
        // Matches a TextView whose text equals the given text exactly, or any view whose content
        // description starts with the text plus " ·". For example, "화질" finds a row described as
        // "화질 · ..." but not a TextView reading "화질 설정". The search is depth-first, the first
        // match wins, and it returns null if nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && view.getContentDescription().toString().startsWith(text + " ·")) return view;
        // The loop condition rechecks instanceof, so leaf views end the recursion without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void tapSetting(String title) {
        // Looks only in the most recent dialog, which is the settings dialog opened just before. A
        // missing row throws a NullPointerException here.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title).performClick();
    }

    @Test public void launcherRecordsWithStatusPauseAndResult() throws Exception {
        ActivityController<MainActivity> screen = launch();
        View root = screen.get().getWindow().getDecorView();
        // This static flag follows the screen's visibility. It is checked again after stop and
        // after resume.
        assertTrue(CameraWidget.cameraVisible);
        find(root, "설정").performClick();
        tapSetting("소리 녹음");
        // With sound recording switched off, the video plan carries audio false, which is why the
        // status line below says the recording is silent.
        assertFalse(WidgetCamera.plan(app, true).audio);

        // The status view is found by its idle prompt. These captured views are reused as their
        // texts change.
        TextView status = (TextView) find(root, "녹화 버튼을 누르면 촬영을 시작해요."), record = (TextView) find(root, "녹화"),
                pause = (TextView) find(root, "일시정지");
        record.performClick();
        TestDevice.await(service::isRecording);
        // Advancing the main looper's clock by two seconds lets the status ticker reach 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("종료", record.getText());
        // Only the prefix is checked, so the value after the estimate label is left free.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("녹화 중 00:02 · 1번째 파일 · 소리 없이 녹화 · 예상 "));
        pause.performClick();
        TestDevice.await(service::isPaused);
        assertEquals("계속", pause.getText());
        // While paused, the status shows the time frozen at the moment of pausing.
        assertTrue(status.getText().toString().startsWith("일시정지 00:02"));
        pause.performClick();
        TestDevice.await(() -> !service.isPaused());

        // Leaving keeps the recording going; coming back shows it again.
        screen.pause().stop();
        // Stopping the activity clears the visibility flag, but the service keeps recording.
        assertFalse(CameraWidget.cameraVisible);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isRecording());
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(CameraWidget.cameraVisible);
        // The elapsed time has moved past the paused 00:02 while the screen was away.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("녹화 중 00:03"));

        // The service's output is the single ".pending" file in the pending folder. The test fills
        // it with a fake four-second MP4 so that stopping can commit it to the album.
        File output = MediaAlbum.files(app).pendingFolder().listFiles((dir, name) -> name.endsWith(".pending"))[0];
        TestDevice.record(output, 4000, false);
        record.performClick();
        // Saving runs off the main thread, so the test waits until the service has fully stopped
        // before reading the status and history.
        TestDevice.await(() -> !service.isRunning());
        assertEquals("촬영한 동영상을 앱 앨범에 저장했어요.", status.getText());
        assertEquals("촬영한 동영상을 앱 앨범에 저장했어요.", ShadowToast.getTextOfLatestToast());
        // Entry 0 is this recording, now closed with one file saved.
        JSONObject entry = RecordingHistory.list(app).getJSONObject(0);
        assertFalse(entry.getBoolean("open"));
        assertEquals(1, entry.getInt("saved"));
        screen.pause().stop();
    }

    @Test public void missingPermissionsAreAskedForFirst() {
        // install() granted both permissions, so the microphone is denied afterwards and stays
        // denied through launch().
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> screen = launch();
        find(screen.get().getWindow().getDecorView(), "녹화").performClick();
        // Both permissions are requested together, camera first, even though only the microphone
        // is missing.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        // Tapping record while permissions are missing asks for them and does not start the
        // service.
        assertFalse(service.isRunning());
        screen.pause().stop();
    }

    @Test public void settingsWriteTheValuesTheirReadersTake() throws Exception {
        ActivityController<MainActivity> screen = launch();
        find(screen.get().getWindow().getDecorView(), "설정").performClick();
        // Each tap moves a row one step, so the rows listed twice move two steps. The result is
        // the front camera with mirroring on, filter 1, aspect 1, the 1600x1200 photo size and
        // 720-line video, with stabilization switched off.
        for (String row : new String[]{"카메라", "필터", "비율", "최대 화소", "최대 화소", "전면 카메라 좌우 반전", "화질", "화질", "손떨림 보정"})
            tapSetting(row);
        WidgetCamera.Plan photo = WidgetCamera.plan(app, false), video = WidgetCamera.plan(app, true);
        assertTrue(photo.front && photo.mirror);
        assertEquals(1, photo.filter);
        assertEquals(1, photo.aspect);
        // 1600x1200 is the smaller of the two JPEG sizes TestDevice offers, so two steps move from
        // 4000x3000 to it.
        assertEquals(1600 * 1200, photo.image.getWidth() * photo.image.getHeight());
        assertEquals(720, video.image.getHeight());
        // The default of true makes this check fail if the toggle never wrote the key.
        assertFalse(app.getSharedPreferences("camera", 0).getBoolean("stabilization", true));
        screen.pause().stop();
    }
}
