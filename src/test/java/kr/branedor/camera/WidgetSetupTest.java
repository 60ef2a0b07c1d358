/*
 * Clicks the buttons of a widget made through ShadowAppWidgetManager and follows what each click
 * starts: the WidgetSetupActivity while permissions are missing, the capture services once they
 * are held. setup opens that activity from the started intent, checks the permissions it
 * requested, feeds back granted or denied results and expects the activity to finish with the
 * given toast.
 */
package kr.branedor.camera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** A widget tap without permission opens the setup, and after granting the buttons capture. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final int id = widgets.createWidget(CameraWidget.class, R.layout.camera_widget);

    @Test public void setupGrantsThenButtonsCapture() {
        setup(false, true, "준비됐어요. 위젯을 다시 눌러 촬영해 주세요.", CAMERA, POST_NOTIFICATIONS);
        // The photo grants leave the microphone out, which a video with sound still needs.
        setup(true, true, "준비됐어요. 위젯을 다시 눌러 촬영해 주세요.", CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS);
        // With every permission granted the buttons start the services directly; filterEquals
        // compares action and component but not extras.
        assertTrue(new Intent(CameraWidget.PHOTO).setClass(app, WidgetPhotoService.class)
                .filterEquals(tap(R.id.widget_photo, false)));
        assertTrue(new Intent(CameraWidget.VIDEO).setClass(app, RecordingService.class)
                .filterEquals(tap(R.id.widget_video, false)));
    }

    @Test public void refusalSaysWhatIsMissing() {
        setup(true, false, "카메라·마이크 권한이 없어 위젯으로 촬영할 수 없어요. 설정에서 허용해 주세요.",
                CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS);
        // Even with the camera granted, the video setup requests all three again, and the refusal
        // then names only the microphone.
        shadowOf(app).grantPermissions(CAMERA);
        setup(true, false, "마이크 권한이 없어 위젯으로 촬영할 수 없어요. 설정에서 허용해 주세요.",
                CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS);
    }

    /** Taps the button, answers the permission request of the setup screen it opens, and checks the outcome. */
    private void setup(boolean video, boolean grant, String told, String... asked) {
        Intent opened = tap(video ? R.id.widget_video : R.id.widget_photo, true);
        assertEquals(WidgetSetupActivity.class.getName(), opened.getComponent().getClassName());
        // Defaulting to !video makes a missing extra fail in either direction.
        assertEquals(video, opened.getBooleanExtra("video", !video));
        WidgetSetupActivity screen = Robolectric.buildActivity(WidgetSetupActivity.class, opened).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        // Zero is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so the array
        // stays all granted unless the answer is a refusal.
        int[] results = new int[asked.length];
        // A grant is also put on the application shadow before the callback, so later permission
        // checks, such as those of the next button taps, find it held.
        if (grant) shadowOf(app).grantPermissions(asked); else Arrays.fill(results, -1);
        screen.onRequestPermissionsResult(request.requestCode, asked, results);
        assertTrue(screen.isFinishing());
        assertEquals(told, ShadowToast.getTextOfLatestToast());
    }

    private Intent tap(int button, boolean activity) {
        widgets.getViewFor(id).findViewById(button).performClick();
        // Each call takes the next started intent from the application shadow's activity queue or
        // service queue.
        return activity ? shadowOf(app).getNextStartedActivity() : shadowOf(app).getNextStartedService();
    }
}
