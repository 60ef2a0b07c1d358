/*
 * Takes one photo from a widget tap inside a short-lived foreground service. onStartCommand checks
 * the preconditions, goes foreground with a wake lock and opens the camera. The open callback
 * calls configure, which starts a preview whose results call capture once focus and exposure
 * settle, with a timer as fallback. The JPEG arrives in received, which copies the bytes, closes
 * the camera and hands saving to a background thread that posts finish back. Camera callbacks,
 * reader listeners and timers all run on the main handler, so the state flags are only changed on
 * that thread, and finish is the single exit that runs once.
 */
package kr.branedor.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WidgetPhotoService extends Service {
    /**
     * Every camera callback, reader listener and timer is delivered through this handler, and the
     * save worker reaches finish only through main.post, so the flags below never race.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps file writing off the main thread and runs saves one after another.
     */
    private final ExecutorService saver = Executors.newSingleThreadExecutor();
    /**
     * Fallback that takes the picture even if focus and exposure never report a settled state; it
     * is posted 1.2 s after the preview starts, and capture removes it.
     */
    private final Runnable focusTimeout = this::capture;
    /**
     * Overall deadline posted just before the camera opens; received removes it once the JPEG is
     * in hand, so the save itself is never cut off by it.
     */
    private final Runnable timeout = () -> finish("촬영 준비가 지연됐어요. 다시 눌러 주세요.", false);

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so busy()
     * can report the state without a binding.
     */
    private static WidgetPhotoService current;

    private ImageReader jpeg, preview;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private WidgetCamera.Plan plan;
    private PowerManager.WakeLock wake;
    /**
     * Elapsed-realtime moment the session was configured; preview results in the first 350 ms
     * after it are ignored.
     */
    private long readyAt;
    /**
     * running spans from an accepted start until finish or onDestroy; capturing is set once a
     * still request is sent and is never cleared, so each run sends at most one; saving covers
     * JPEG receipt until finish; destroyed makes late open or configure callbacks close what they
     * receive.
     */
    private boolean running, foreground, capturing, saving, destroyed;

    /** Returns true while the widget is opening the camera or saving a photo. */
    static boolean busy() {
        // Reading the static field once means the null check and the running read use the same
        // instance.
        WidgetPhotoService service = current;
        return service != null && service.running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        NotificationChannel channel = new NotificationChannel("widget_photos",
                "위젯 사진 촬영", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        getSystemService(NotificationManager.class).cancel(1705);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents, other actions and redelivered starts are dropped; the service stops only
        // when no capture is running, and stopSelf(startId) leaves it alive if a later start has
        // arrived.
        if (intent == null || !CameraWidget.PHOTO.equals(intent.getAction())
                || (flags & START_FLAG_REDELIVERY) != 0) {
            if (!running) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A second tap during a capture is ignored without stopSelf, so the run in progress
        // continues.
        if (running) return START_NOT_STICKY;
        // Each check below rejects before running is set, so reject only shows feedback and stops;
        // no camera, notification or wake lock exists yet.
        RecordingService recorder = RecordingService.current();
        if (recorder != null && recorder.isRunning()) {
            reject("녹화를 마친 뒤 사진을 촬영해 주세요.", startId);
            return START_NOT_STICKY;
        }
        if (CameraWidget.cameraVisible) {
            reject("열려 있는 카메라 화면에서 촬영해 주세요.", startId);
            return START_NOT_STICKY;
        }
        if (!CameraWidget.unlocked(this)) {
            reject("휴대폰 잠금을 해제한 뒤 눌러 주세요.", startId);
            return START_NOT_STICKY;
        }
        if (!CameraWidget.ready(this, false)) {
            reject("위젯을 다시 눌러 촬영 권한을 설정해 주세요.", startId);
            return START_NOT_STICKY;
        }
        // Set before the widget update so busy() already reports true when the widget redraws.
        running = true;
        CameraWidget.update(this);
        try {
            Notification notice = notice("사진 촬영 중", "사진 한 장을 앱 앨범에 저장하고 있어요.", true);
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    : 0;
            startForeground(1704, notice, type);
            foreground = true;
            wake = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "PlannewCamera:WidgetPhoto");
            // Not reference counted, so the single release in finish or onDestroy drops it; the 30
            // s timeout frees it even if neither runs.
            wake.setReferenceCounted(false);
            wake.acquire(30_000);
            // Check free storage before opening the camera.
            CaptureStorage.require(this, false);
            plan = WidgetCamera.plan(this, false);
            // The JPEG reader must match the plan's still size; two buffers are enough because
            // only one still is ever requested.
            jpeg = ImageReader.newInstance(
                    plan.image.getWidth(), plan.image.getHeight(), ImageFormat.JPEG, 2);
            jpeg.setOnImageAvailableListener(this::received, main);
            preview = ImageReader.newInstance(
                    plan.preview.getWidth(), plan.preview.getHeight(), ImageFormat.PRIVATE, 2);
            // Drain preview frames so none accumulate.
            preview.setOnImageAvailableListener(reader -> {
                try {
                    Image image = reader.acquireLatestImage();
                    if (image != null) image.close();
                } catch (Exception ignored) {
                }
            }, main);
            // Posted before the camera opens, so the 12 s budget covers opening, configuring and
            // waiting for focus.
            main.postDelayed(timeout, 12_000);
            // The permission can be revoked after the widget check; throwing here lands in the
            // catch below with the generic message.
            if (checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Camera permission was revoked");
            }
            getSystemService(CameraManager.class).openCamera(
                    plan.id, new CameraDevice.StateCallback() {
                        @Override public void onOpened(CameraDevice device) {
                            // If finish already ran, for example on timeout, closeCamera has
                            // finished and will never see this device, so it is closed directly.
                            if (!running || destroyed) {
                                device.close();
                                return;
                            }
                            camera = device;
                            configure();
                        }

                        // Once saving is set the bytes are already copied and the camera closed on
                        // purpose, so a late disconnect must not replace the save result.
                        @Override public void onDisconnected(CameraDevice device) {
                            device.close();
                            if (!saving) finish("카메라 연결이 끊겼어요. 다시 촬영해 주세요.", false);
                        }

                        // Same rule as a disconnect: errors only end the run if no image has been
                        // received yet.
                        @Override public void onError(CameraDevice device, int error) {
                            device.close();
                            if (!saving) {
                                finish("카메라를 사용하지 못했어요. 다른 카메라 앱을 닫고 "
                                        + "다시 눌러 주세요.", false);
                            }
                        }
                    }, main);
        } catch (Exception e) {
            // A storage shortage shows its own message; any other failure during setup gets the
            // generic one, and finish releases whatever was acquired so far.
            finish(e instanceof CaptureStorage.SpaceException
                            ? e.getMessage()
                            : "사진을 시작하지 못했어요. 권한과 카메라 사용 상태를 확인해 주세요.",
                    false);
        }
        return START_NOT_STICKY;
    }

    private void reject(String message, int startId) {
        CameraWidget.feedback(this, message);
        stopSelf(startId);
    }

    private void configure() {
        try {
            // Both surfaces must be in the one session because the still request targets the JPEG
            // reader on this same session.
            camera.createCaptureSession(Arrays.asList(preview.getSurface(), jpeg.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession captureSession) {
                            if (!running || destroyed) {
                                captureSession.close();
                                return;
                            }
                            session = captureSession;
                            // Marks the start of the 350 ms settle window checked in the preview
                            // callback.
                            readyAt = SystemClock.elapsedRealtime();
                            try {
                                CaptureRequest.Builder builder =
                                        camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                // The same control setup as the still request, so preview metering
                                // matches the capture.
                                WidgetCamera.controls(builder, plan.characteristics, false, false);
                                builder.addTarget(preview.getSurface());
                                session.setRepeatingRequest(builder.build(),
                                        new CameraCaptureSession.CaptureCallback() {
                                            @Override public void onCaptureCompleted(
                                                    CameraCaptureSession captureSession,
                                                    CaptureRequest request,
                                                    TotalCaptureResult frame) {
                                                // Results are skipped after a capture has started,
                                                // after finish, or too soon after setup: configured
                                                // at 1000 ms, a result at 1300 ms is ignored and one
                                                // at 1360 ms is checked.
                                                if (capturing || !running
                                                        || SystemClock.elapsedRealtime() - readyAt < 350) {
                                                    return;
                                                }
                                                Integer af = frame.get(CaptureResult.CONTROL_AF_STATE);
                                                Integer ae = frame.get(CaptureResult.CONTROL_AE_STATE);
                                                // A missing AF or AE state counts as settled, so
                                                // cameras without those controls capture on the
                                                // first result after the window; capture's own
                                                // guards stop repeated calls.
                                                if ((af == null
                                                        || af == CaptureResult.CONTROL_AF_STATE_INACTIVE
                                                        || af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                                                        || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                                                        || af == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                                                        && (ae == null
                                                        || ae == CaptureResult.CONTROL_AE_STATE_CONVERGED
                                                        || ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                                                        || ae == CaptureResult.CONTROL_AE_STATE_LOCKED)) {
                                                    capture();
                                                }
                                            }
                                        }, main);
                                // In AUTO focus mode the lens does not focus by itself, so one
                                // trigger is sent; the repeating request was already built, so
                                // adding the trigger here does not repeat it.
                                if (Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO)
                                        .equals(builder.get(CaptureRequest.CONTROL_AF_MODE))) {
                                    builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                            CaptureRequest.CONTROL_AF_TRIGGER_START);
                                    session.capture(builder.build(), null, main);
                                }
                                // If the states never settle, the picture is taken 1.2 s after the
                                // preview starts.
                                main.postDelayed(focusTimeout, 1_200);
                            } catch (Exception e) {
                                finish("사진 준비를 마치지 못했어요. 다시 눌러 주세요.", false);
                            }
                        }

                        // The rejected session is closed here because it was never stored in the
                        // session field.
                        @Override public void onConfigureFailed(CameraCaptureSession captureSession) {
                            captureSession.close();
                            finish("이 카메라에서 위젯 촬영을 준비하지 못했어요.", false);
                        }
                    }, main);
        } catch (Exception e) {
            finish("사진 촬영을 준비하지 못했어요.", false);
        }
    }

    private void capture() {
        // The guards make repeated calls from preview results and the focus timer harmless; the
        // first call wins.
        if (!running || capturing || saving || session == null || camera == null) return;
        capturing = true;
        main.removeCallbacks(focusTimeout);
        try {
            CaptureRequest.Builder builder = camera.createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE);
            WidgetCamera.controls(builder, plan.characteristics, false, false);
            builder.addTarget(jpeg.getSurface());
            // The orientation comes from the plan and is written into the JPEG, not applied to the
            // pixels here.
            builder.set(CaptureRequest.JPEG_ORIENTATION, plan.orientation);
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
            session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession captureSession,
                        CaptureRequest request, CaptureFailure failure) {
                    // A failure reported after the image was received is ignored, since the save
                    // is already under way.
                    if (!saving) finish("사진을 촬영하지 못했어요. 다시 눌러 주세요.", false);
                }
            }, main);
        } catch (Exception e) {
            finish("사진을 촬영하지 못했어요. 다시 눌러 주세요.", false);
        }
    }

    private void received(ImageReader reader) {
        // A second image or a late delivery after finish or destroy is dropped.
        if (!running || saving || destroyed) return;
        final byte[] bytes;
        // try-with-resources closes the image on every path, so the bytes are copied out first
        // because the buffer is invalid after close.
        try (Image image = reader.acquireNextImage()) {
            if (image == null) return;
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        } catch (Exception | OutOfMemoryError e) {
            finish("사진을 읽지 못했어요. 다시 눌러 주세요.", false);
            return;
        }
        // Set before closing the camera so callbacks raised by the close or after it leave the run
        // alone.
        saving = true;
        main.removeCallbacks(timeout);
        main.removeCallbacks(focusTimeout);
        // The camera is released before the slow save, so it is free again as early as possible.
        closeCamera();
        // The worker thread reads this local rather than the field.
        WidgetCamera.Plan capturePlan = plan;
        saver.execute(() -> {
            String message;
            boolean success = false;
            try {
                // The filter step gets the plan's filter, aspect and mirror; the result reports
                // the file written and whether only the unfiltered original was kept.
                CaptureSave.Result saved = CaptureSave.save(MediaAlbum.files(this),
                        bytes, source -> Filters.photo(
                                source, capturePlan.filter, capturePlan.aspect, capturePlan.mirror));
                // Stores the saved file as a file Uri string under "lastPhoto".
                getSharedPreferences("camera", MODE_PRIVATE).edit()
                        .putString("lastPhoto", android.net.Uri.fromFile(saved.file).toString())
                        .apply();
                // Backup and cloud requests are best effort; a failure in either does not change
                // the reported result.
                try { BackupState.request(this); } catch (Exception ignored) { }
                try { CloudAlbum.request(this); } catch (Exception ignored) { }
                // A save that kept only the original still completes the widget capture.
                message = saved.original
                        ? "사진 원본 저장 · 필터 적용 불가"
                        : "사진 저장 완료";
                success = true;
            } catch (Exception e) {
                message = "사진을 저장하지 못했어요. 저장 공간을 확인해 주세요.";
            }
            // Copies into effectively final locals so the posted lambda can capture them.
            String text = message;
            boolean done = success;
            // finish runs on the main thread like every other state change.
            main.post(() -> finish(text, done));
        });
    }

    /**
     * Each resource is closed and its field set to null, so calling this again from finish or
     * onDestroy does nothing; repeating stops before the session closes, and the readers close
     * after the camera.
     */
    private void closeCamera() {
        if (session != null) {
            try { session.stopRepeating(); } catch (Exception ignored) { }
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (jpeg != null) {
            jpeg.close();
            jpeg = null;
        }
        if (preview != null) {
            preview.close();
            preview = null;
        }
    }

    /**
     * Tapping the notification opens MainActivity; FLAG_IMMUTABLE keeps the intent from being
     * changed by other senders.
     */
    private Notification notice(String title, String text, boolean ongoing) {
        PendingIntent open = PendingIntent.getActivity(this, 267,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "widget_photos")
                .setSmallIcon(R.drawable.ic_recording)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(Notification.PRIORITY_LOW)
                .setDefaults(0)
                .setSound(null)
                .setVibrate(null)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
    }

    private void finish(String message, boolean success) {
        // The running guard makes finish run once, even when a timer, a camera error and the save
        // result all arrive.
        if (!running) return;
        running = false;
        saving = false;
        // Clears both timers and any other pending posts so nothing fires after the run ends.
        main.removeCallbacksAndMessages(null);
        closeCamera();
        if (wake != null && wake.isHeld()) wake.release();
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        // The widget shows the message while running is already false, so busy() reports idle.
        CameraWidget.result(this, message);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // destroyed makes any late open or configure callback close its object instead of storing
        // it.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        closeCamera();
        if (wake != null && wake.isHeld()) wake.release();
        // The interruption message is shown only when the run ended without a save under way.
        if (!saving && running) {
            running = false;
            CameraWidget.result(this, "위젯 사진 촬영이 중단됐어요.");
        }
        // Cleared only if this instance is still current, so a newer instance keeps its reference.
        if (current == this) current = null;
        // Called after current is cleared, so the redrawn widget sees busy() as false.
        CameraWidget.update(this);
        // shutdown refuses new tasks but lets an already queued save finish instead of cancelling
        // it.
        saver.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
