/*
 * The launcher's camera screen. It binds RecordingService while shown and records through its
 * in-app API: the record button asks for what CameraWidget.ready checks, then begins with
 * WidgetCamera.plan and shows the preview on the TextureView; while recording the same button
 * stops. One status line follows the service's listener and a one-second timer. Leaving the screen
 * hands the preview texture to the service (retainPreview) and coming back attaches it again. The
 * settings sheet writes the "camera" preferences that WidgetCamera.plan and RecordingService read.
 */
package kr.branedor.camera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.TextureView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity implements RecordingService.Listener {
    private static final String[] OFF_ON = {"끔", "켬"};
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::refresh;
    private EditorUi ui;
    private TextureView preview;
    private TextView status, pause, record;
    private RecordingService service;
    /**
     * True while the service holds the view's texture for a recording that goes on unseen, so the
     * view must not release it when it is destroyed.
     */
    private boolean retained;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((RecordingService.LocalBinder) binder).service();
            service.setListener(MainActivity.this);
            // Shows a recording that went on while the screen was away.
            service.attachPreview(preview);
            retained = false;
            refresh();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            service = null;
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new EditorUi(this);
        LinearLayout root = ui.root();
        LinearLayout top = ui.row();
        top.addView(ui.text("카메라", 20, EditorUi.WHITE), new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        ui.rowButton(top, ui.button("앨범", false, () -> startActivity(new Intent(this, GalleryActivity.class))));
        ui.rowButton(top, ui.button("설정", false, this::settings));
        root.addView(top);
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) {}
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {}
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) { return !retained; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture t) {}
        });
        root.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        status = ui.text("녹화 버튼을 누르면 촬영을 시작해요.", 13, EditorUi.MUTED);
        status.setPadding(0, ui.dp(12), 0, ui.dp(12));
        root.addView(status);
        LinearLayout bottom = ui.row();
        pause = ui.button("일시정지", false, () -> service.togglePause());
        record = ui.button("녹화", true, this::record);
        ui.rowButton(bottom, pause);
        ui.rowButton(bottom, record);
        root.addView(bottom);
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The album screens leave the lock open when one closes onto another; this screen is
        // outside the album, so coming back here locks it.
        AlbumLock.lock();
        CameraWidget.cameraVisible = true;
        bindService(new Intent(this, RecordingService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        CameraWidget.cameraVisible = false;
        main.removeCallbacks(tick);
        if (service != null) {
            // A running recording keeps going without the screen; the service now owns the texture.
            retained = service.retainPreview(preview.getSurfaceTexture());
            service.removeListener(this);
            service = null;
        }
        unbindService(connection);
        super.onStop();
    }

    /** Enabled only while the service is bound. */
    private void record() {
        if (service.isRunning()) {
            service.stopRecording();
            return;
        }
        if (!CameraWidget.ready(this, true)) {
            requestPermissions(VideoAudio.enabled(getSharedPreferences("camera", MODE_PRIVATE))
                    ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                    : new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }
        // The view has no texture until it is first drawn; a detached one is then given to it by
        // attachPreview.
        SurfaceTexture texture = preview.getSurfaceTexture();
        try {
            service.begin(WidgetCamera.plan(this, true).video(),
                    texture == null || texture.isReleased() ? new SurfaceTexture(false) : texture, null);
            service.attachPreview(preview);
        } catch (Exception error) {
            status.setText(error.getMessage());
        }
    }

    private void refresh() {
        main.removeCallbacks(tick);
        boolean running = service != null && service.isRunning();
        record.setText(running ? "종료" : "녹화");
        ui.enabled(record, service != null && !service.isStopping());
        pause.setText(running && service.isPaused() ? "계속" : "일시정지");
        ui.enabled(pause, running && service.isRecording() && !service.isStopping());
        if (!running) return;
        int level = service.amplitude();
        String warning = service.healthWarning();
        status.setText((service.isStopping() ? "저장 중" : service.isPaused() ? "일시정지"
                : service.isRecording() ? "녹화 중" : "준비 중")
                + " " + CameraMath.duration(service.duration()) + " · " + service.part() + "번째 파일 · "
                + (service.config().audio ? service.inputDevice() + (level < 0 ? "" : " " + level * 100 / 32767 + "%") : "소리 없이 녹화")
                + " · " + CaptureStorage.remainingLabel(service.remainingSeconds())
                + (warning.isEmpty() ? "" : "\n" + warning));
        main.postDelayed(tick, 1000);
    }

    @Override public void onStateChanged() { refresh(); }

    @Override public void onFinished(Uri saved, String message) {
        int parts = service.savedParts();
        String text = message != null ? message : saved == null ? "녹화를 취소했어요."
                : parts > 1 ? "촬영한 동영상을 " + parts + "개 파일로 저장했어요." : "촬영한 동영상을 앱 앨범에 저장했어요.";
        refresh();
        status.setText(text);
        ui.toast(text);
    }

    /** Each row steps its setting to the next value, then the sheet is built again to show it. */
    private void settings() {
        LinearLayout list = ui.column();
        Dialog[] sheet = new Dialog[1];
        CameraStyle.section(this, list, "촬영");
        toggle(list, sheet, "카메라", "front", new String[]{"후면", "전면"}, false);
        pick(list, sheet, "필터", "filter", null, Filters.NAMES, 0);
        CameraStyle.section(this, list, "사진");
        pick(list, sheet, "비율", "aspect", null, new String[]{"원본", "16:9", "1:1"}, 0);
        pick(list, sheet, "최대 화소", "photoLimit", new int[]{8, 12, 16, 50},
                new String[]{"800만", "1200만", "1600만", "5000만"}, 16);
        toggle(list, sheet, "전면 카메라 좌우 반전", "mirror", OFF_ON, false);
        CameraStyle.section(this, list, "동영상");
        pick(list, sheet, "화질", "videoQuality", new int[]{720, 1080, 2160},
                new String[]{"HD 720p", "FHD 1080p", "4K 2160p"}, 1080);
        toggle(list, sheet, "손떨림 보정", "stabilization", OFF_ON, true);
        toggle(list, sheet, "소리 녹음", "audio", OFF_ON, true);
        sheet[0] = CameraStyle.sheet(this, "카메라 설정", "바꾼 설정은 다음 촬영부터 적용돼요.", list);
        sheet[0].show();
    }

    /** Stores an int: values[i] for label i, or the index itself when values is null. */
    private void pick(LinearLayout list, Dialog[] sheet, String title, String key, int[] values,
            String[] labels, int fallback) {
        SharedPreferences camera = getSharedPreferences("camera", MODE_PRIVATE);
        int saved = camera.getInt(key, fallback), at = 0;
        for (int i = 0; i < labels.length; i++) if ((values == null ? i : values[i]) == saved) at = i;
        int next = (at + 1) % labels.length;
        CameraStyle.setting(this, list, title, labels[at], () -> {
            camera.edit().putInt(key, values == null ? next : values[next]).apply();
            sheet[0].dismiss();
            settings();
        });
    }

    private void toggle(LinearLayout list, Dialog[] sheet, String title, String key, String[] labels,
            boolean fallback) {
        SharedPreferences camera = getSharedPreferences("camera", MODE_PRIVATE);
        boolean on = camera.getBoolean(key, fallback);
        CameraStyle.setting(this, list, title, labels[on ? 1 : 0], () -> {
            camera.edit().putBoolean(key, !on).apply();
            sheet[0].dismiss();
            settings();
        });
    }
}
