/*
 * Opened by a widget button while CameraWidget.ready refuses the capture, with the boolean extra
 * "video". It asks for the camera, for a video with sound also the microphone, and for
 * notifications where the system asks for them. Granted, the widgets are redrawn and the user is
 * told to tap again; refused, it says what is missing. Either way the screen closes.
 */
package kr.branedor.camera;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

public final class WidgetSetupActivity extends Activity {
    private final ArrayList<String> asked = new ArrayList<>();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        boolean video = getIntent().getBooleanExtra("video", false);
        TextView text = CameraStyle.text(this, (video ? "동영상" : "사진") + " 위젯에 필요한 권한을 허용해 주세요.",
                16, CameraStyle.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(CameraStyle.BG);
        setContentView(text);
        asked.add(Manifest.permission.CAMERA);
        if (video && VideoAudio.enabled(getSharedPreferences("camera", MODE_PRIVATE))) {
            asked.add(Manifest.permission.RECORD_AUDIO);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) asked.add(Manifest.permission.POST_NOTIFICATIONS);
        // A recreated screen gets the answer to the request its first instance made.
        if (state == null) requestPermissions(asked.toArray(new String[0]), 1);
    }

    /**
     * Notifications are not needed for a capture, so only a refused camera or microphone counts
     * as missing.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        StringBuilder missing = new StringBuilder();
        for (String permission : asked) {
            if (!permission.equals(Manifest.permission.POST_NOTIFICATIONS) && !CameraWidget.granted(this, permission)) {
                missing.append(missing.length() == 0 ? "" : "·")
                        .append(permission.equals(Manifest.permission.CAMERA) ? "카메라" : "마이크");
            }
        }
        // feedback stores the text and redraws every widget, so the buttons now lead to the capture.
        CameraWidget.feedback(this, missing.length() == 0 ? "준비됐어요. 위젯을 다시 눌러 촬영해 주세요."
                : missing + " 권한이 없어 위젯으로 촬영할 수 없어요. 설정에서 허용해 주세요.");
        finish();
    }
}
