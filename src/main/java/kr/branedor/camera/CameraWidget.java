/*
 * Draws the home-screen camera widgets and decides what their buttons launch. The kind index picks
 * the layout: 0 shows both buttons, 1 photo only and 2 video only, and update walks the three
 * providers in that same order. Each rebuild reads live recording and photo-save state, so callers
 * use result or update to refresh every widget after a change. A button goes to the setup screen
 * until permissions allow a capture, and while recording it sends a stop action instead.
 */
package kr.branedor.camera;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

public class CameraWidget extends AppWidgetProvider {
    static final String PHOTO = "kr.branedor.camera.WIDGET_PHOTO";
    static final String VIDEO = "kr.branedor.camera.WIDGET_VIDEO";
    static final String STOP = "kr.branedor.camera.WIDGET_STOP";
    static boolean cameraVisible;

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, views(c, kind()));
    }

    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m,
                                                    int id, Bundle opts) {
        m.updateAppWidget(id, views(c, kind()));
    }

    static void update(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            Class<?>[] providers = {CameraWidget.class, PhotoWidget.class, VideoWidget.class};
            for (int kind = 0; kind < providers.length; kind++)
                for (int id : m.getAppWidgetIds(new ComponentName(c, providers[kind])))
                    m.updateAppWidget(id, views(c, kind));
        } catch (RuntimeException ignored) {}
    }

    static boolean granted(Context c, String permission) {
        return c.checkSelfPermission(permission)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    static boolean ready(Context c, boolean video) {
        if (!granted(c, Manifest.permission.CAMERA)) return false;
        // Microphone permission matters only for video and only when audio recording is turned on
        // in the "camera" preferences.
        return !video || !VideoAudio.enabled(c.getSharedPreferences("camera", Context.MODE_PRIVATE))
                || granted(c, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * A device without a KeyguardManager is treated as unlocked.
     */
    static boolean unlocked(Context c) {
        KeyguardManager k = c.getSystemService(KeyguardManager.class);
        return k == null || !k.isKeyguardLocked();
    }

    /**
     * Stores the latest status text and redraws every widget at once.
     */
    static void result(Context c, String status) {
        c.getSharedPreferences("camera", Context.MODE_PRIVATE).edit()
                .putString("widgetResult", status).apply();
        update(c);
    }

    static void feedback(Context c, String status) {
        result(c, status);
        Toast.makeText(c, status, Toast.LENGTH_LONG).show();
    }

    static PendingIntent button(Context c, boolean video, boolean recording) {
        if (recording) {
            Intent i = new Intent(c, RecordingService.class).setAction(STOP);
            // Each target uses its own request code so FLAG_UPDATE_CURRENT does not let one
            // PendingIntent overwrite another; the two setup intents differ only by their extra,
            // so they need distinct codes.
            return PendingIntent.getService(c, 261, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        if (!ready(c, video)) {
            Intent i = new Intent(c, WidgetSetupActivity.class).putExtra("video", video);
            return PendingIntent.getActivity(c, video ? 263 : 262, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        Intent i = new Intent(c, video ? RecordingService.class : WidgetPhotoService.class)
                .setAction(video ? VIDEO : PHOTO);
        return PendingIntent.getForegroundService(c, video ? 265 : 264, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static RemoteViews views(Context c) { return views(c, 0); }

    static RemoteViews views(Context c, int kind) {
        int layout = kind == 1 ? R.layout.camera_widget_photo
                : kind == 2 ? R.layout.camera_widget_video : R.layout.camera_widget;
        RemoteViews views = new RemoteViews(c.getPackageName(), layout);
        // service is only used when recording is true, which already requires it to be non-null.
        RecordingService service = RecordingService.current();
        boolean recording = service != null && service.isRunning();
        boolean photoBusy = WidgetPhotoService.busy();
        if (kind != 2) {
            views.setOnClickPendingIntent(R.id.widget_photo, button(c, false, false));
            // Taking a photo is blocked while recording or while a previous photo is still being
            // saved.
            boolean photoEnabled = !recording && !photoBusy;
            views.setBoolean(R.id.widget_photo, "setEnabled", photoEnabled);
            views.setFloat(R.id.widget_photo, "setAlpha", photoEnabled ? 1f : 0.38f);
            views.setContentDescription(R.id.widget_photo, recording
                    ? "녹화 중에는 사진 촬영을 사용할 수 없어요"
                    : photoBusy ? "사진 저장 중" : "잎사귀 · 사진 한 장 촬영");
        }
        if (kind != 1) {
            views.setOnClickPendingIntent(R.id.widget_video, button(c, true, recording));
            // The video button stays active during recording so a tap can stop it, but is disabled
            // while a stop is finishing or a photo is saving.
            boolean videoEnabled = !photoBusy && !(recording && service.isStopping());
            views.setBoolean(R.id.widget_video, "setEnabled", videoEnabled);
            views.setFloat(R.id.widget_video, "setAlpha", videoEnabled ? 1f : 0.38f);
            views.setImageViewResource(R.id.widget_video, recording
                    ? R.drawable.widget_video_active : R.drawable.widget_video);
            views.setContentDescription(R.id.widget_video, recording
                    ? service.isStopping() ? "동영상 저장 중"
                    : service.isPaused() ? "녹화 일시정지 · 눌러서 종료 및 저장"
                    : "녹화 중 · 눌러서 종료 및 저장"
                    : "별 · 동영상 녹화 시작");
        }
        return views;
    }

    /**
     * Layout index for this provider; onUpdate and option changes rebuild with it, and 0 gives the
     * two-button layout.
     */
    int kind() { return 0; }
}
