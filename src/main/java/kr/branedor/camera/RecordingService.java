/*
 * Runs a foreground service that records video with Camera2 while a preview SurfaceTexture is
 * shown or hidden. A start goes through begin, then recording.prepare; onReady supplies the
 * recorder input surface, which leads to openCamera, createSession and applyRequest, and only then
 * recording.start. Every error goes to fail, then stopRecording, then recording.stop; its
 * onFinished callback reaches finish, which releases resources and reports the result. A
 * generation counter, raised by begin and closeCamera, makes camera callbacks from older attempts
 * close what they opened. State changes go through publish to the widget, the ongoing notification
 * and the one bound listener.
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
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.Arrays;

public final class RecordingService extends Service {
    private static final String CHANNEL = "video_recording";
    private static final String STOP = "kr.branedor.camera.STOP_RECORDING";
    private static final String WIDGET_CHANNEL = "widget_recording";
    private static final int NOTICE = 1701;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
     * current() returns null when no service exists.
     */
    private static RecordingService live;

    static RecordingService current() { return live; }

    /**
     * Only one listener is held at a time; onStateChanged is fired from publish and onFinished
     * from finish.
     */
    interface Listener {
        void onStateChanged();
        void onFinished(Uri saved, String message);
    }

    /**
     * Immutable settings for one recording: cameraId picks the device, previewSize sizes the
     * preview buffer, and videoSize, audio, orientation and filter go to recording.prepare.
     */
    static final class Config {
        final String cameraId;
        final Size videoSize;
        final Size previewSize;
        final boolean audio;
        final boolean front;
        final int orientation;
        final int filter;

        Config(
                String cameraId,
                Size videoSize,
                Size previewSize,
                boolean audio,
                boolean front,
                int orientation,
                int filter
        ) {
            this.cameraId = cameraId;
            this.videoSize = videoSize;
            this.previewSize = previewSize;
            this.audio = audio;
            this.front = front;
            this.orientation = orientation;
            this.filter = filter;
        }
    }

    private final LocalBinder binder = new LocalBinder();
    /**
     * Camera and session callbacks, timeouts, the wake lock renewal and the storage watch all run
     * on this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RecordingState state = new RecordingState();

    private CameraDevice camera;
    private CameraCaptureSession session;
    private CaptureRequest controls;
    private Surface input;
    private Surface preview;
    private SurfaceTexture previewTexture;
    private VideoRecording recording;
    private PowerManager.WakeLock wakeLock;
    /**
     * Holds the first failure message only, because fail never overwrites it; finish merges it
     * with the recorder's message.
     */
    private String failure;
    private Config config;
    private Listener listener;
    private boolean destroyed;
    private boolean foreground;
    /**
     * When true, no view owns previewTexture, so finish releases it; a widget start and
     * retainPreview set it, attachPreview clears it.
     */
    private boolean retainedTexture;
    /**
     * Decides whether the repeating request also targets the preview surface; the session always
     * has both outputs configured.
     */
    private boolean previewVisible;
    /**
     * Chooses the notification channel and suppresses the result notification for widget-started
     * recordings.
     */
    private boolean widgetCapture;
    /**
     * Bumped on every begin and closeCamera; callbacks carry the value they started with and are
     * ignored once it changes.
     */
    private int generation;
    private int savedParts;
    /**
     * The part number last shown, so storageWatch republishes when the recorder moves to a new
     * file.
     */
    private int noticedPart;
    /**
     * An empty string means no warning; a non-empty one replaces the ongoing notification text.
     */
    private String healthWarning = "";
    private String historyId;

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "동영상 촬영",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("화면이 잠겨도 진행 중인 촬영과 종료 버튼을 표시합니다.");
        channel.setSound(null, null);
        channel.enableVibration(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        NotificationChannel widget = new NotificationChannel(
                WIDGET_CHANNEL,
                "위젯 동영상 촬영 중",
                NotificationManager.IMPORTANCE_LOW
        );
        widget.setDescription("위젯으로 시작한 녹화의 상태와 종료 버튼. 저장 완료 알림은 보내지 않습니다.");
        widget.setSound(null, null);
        widget.enableVibration(false);
        widget.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(widget);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action and the widget stop intent both end the recording.
        if (intent != null && (STOP.equals(intent.getAction()) || CameraWidget.STOP.equals(intent.getAction()))) stopRecording();
        // A widget start is taken only on a fresh delivery and only when nothing is running, so a
        // redelivered intent cannot start a second recording.
        if (intent != null && CameraWidget.VIDEO.equals(intent.getAction()) && (flags & START_FLAG_REDELIVERY) == 0 && !state.running()) startFromWidget();
        CameraWidget.update(this);
        // stopSelf(startId) stops only if no newer start command has arrived; when a recording is
        // running the service is kept alive.
        if (!state.running()) stopSelf(startId);
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    void setListener(Listener value) {
        listener = value;
    }

    void removeListener(Listener value) {
        if (listener == value) listener = null;
    }

    boolean isRunning() {
        return state.running();
    }

    boolean isRecording() {
        return state.capturing();
    }

    boolean isPaused() {
        return state.phase() == RecordingState.Phase.PAUSED;
    }

    boolean isStopping() {
        return state.phase() == RecordingState.Phase.STOPPING;
    }

    long duration() {
        // Returns 0 when no recorder exists; amplitude and remainingSeconds use -1 instead, and
        // part uses 1.
        return recording == null ? 0 : recording.duration();
    }

    Config config() {
        return config;
    }

    int amplitude() {
        return recording == null ? -1 : recording.amplitude();
    }

    int part() { return recording == null ? 1 : recording.part(); }

    int savedParts() { return savedParts; }

    long remainingSeconds() { return recording == null ? -1 : recording.remainingSeconds(); }

    String inputDevice() { return recording == null ? RecordingInput.UNKNOWN : recording.inputDevice(); }

    String healthWarning() { return healthWarning; }

    /**
     * Polls every 2000 ms while capturing, starting from onStarted. It republishes when the part
     * number or the warning text changes, and stops capture when free space drops below 64 MiB (64
     * × 1024 × 1024 = 67,108,864 bytes) or cannot be read. Returning without reposting ends the
     * loop, and stopRecording also removes it.
     */
    private final Runnable storageWatch = new Runnable() {
        @Override public void run() {
            if (!state.capturing()) return;
            String warning = RecordingHealth.read(RecordingService.this);
            // Compared before overwriting, so a warning that appears or clears counts as a change.
            boolean unchanged = warning.equals(healthWarning);
            healthWarning = warning;
            if (part() != noticedPart || !unchanged) {
                noticedPart = part();
                publish();
            }
            try {
                if (CaptureStorage.available(RecordingService.this) < 64L * 1024 * 1024) {
                    fail("저장 공간이 부족해 촬영을 마치고 영상을 저장했어요.");
                    return;
                }
            } catch (Exception error) {
                fail("저장 공간을 확인하지 못해 촬영을 종료했어요.");
                return;
            }
            main.postDelayed(this, 2000);
        }
    };

    /**
     * Each check refuses with widget feedback and returns before anything is allocated. Storage is
     * checked and the plan built before a detached SurfaceTexture is created to receive preview
     * frames that nobody views.
     */
    private void startFromWidget() {
        if (WidgetPhotoService.busy()) {
            CameraWidget.feedback(this, "사진 저장이 끝난 뒤 녹화를 시작해 주세요.");
            return;
        }
        if (CameraWidget.cameraVisible) {
            CameraWidget.feedback(this, "열려 있는 카메라 화면에서 녹화를 시작해 주세요.");
            return;
        }
        if (!CameraWidget.unlocked(this)) {
            CameraWidget.feedback(this, "휴대폰 잠금을 해제한 뒤 눌러 주세요.");
            return;
        }
        if (!CameraWidget.ready(this, true)) {
            CameraWidget.feedback(this, "위젯을 다시 눌러 촬영 권한을 설정해 주세요.");
            return;
        }
        SurfaceTexture temporary = null;
        try {
            CaptureStorage.require(this, true);
            WidgetCamera.Plan plan = WidgetCamera.plan(this, true);
            if (plan.audio && VideoAudio.microphoneMuted(this)) {
                CameraWidget.feedback(this, "마이크가 차단됐어요. 시스템 마이크 설정을 확인해 주세요.");
                return;
            }
            temporary = new SurfaceTexture(false);
            // On success the texture is owned by begin, which marks it retained so finish releases
            // it.
            begin(plan.video(), temporary, null, true);
        } catch (Exception error) {
            // The texture is released here only when begin was never reached or threw before
            // taking it.
            if (temporary != null) temporary.release();
            // A storage-space error shows its own message; any other error shows a generic hint.
            CameraWidget.feedback(this, error instanceof CaptureStorage.SpaceException
                    ? error.getMessage()
                    : "위젯 녹화를 시작하지 못했어요. 앱에서 카메라·화질 설정을 확인해 주세요.");
        }
    }

    /**
     * Used by the app screen: the caller's texture stays visible and is not released by the
     * service. A null request means controls are built when the camera opens.
     */
    void begin(Config value, SurfaceTexture texture, CaptureRequest request) {
        begin(value, texture, request, false);
    }

    private void begin(
            Config value,
            SurfaceTexture texture,
            CaptureRequest request,
            boolean fromWidget
    ) {
        // A false result from state.begin leaves a running recording untouched and nothing is
        // reset.
        if (!state.begin()) return;
        widgetCapture = fromWidget;
        config = value;
        controls = request;
        failure = null;
        destroyed = false;
        // Per-run counters and messages are reset here because the same service instance can
        // record several times.
        savedParts = 0;
        noticedPart = 1;
        healthWarning = "";
        historyId = null;
        // A history failure is swallowed here; historyId stays null and finish then adds a note to
        // the result message.
        try { historyId = RecordingHistory.begin(this); } catch (Exception ignored) { }
        // Each attempt takes a new ticket; callbacks compare it with generation to detect that
        // they belong to an older or stopped attempt.
        int ticket = ++generation;
        previewTexture = texture;
        retainedTexture = fromWidget;
        previewVisible = !fromWidget;
        try {
            // An in-app start only binds the service, so this also starts it and keeps it alive
            // after the screen unbinds; a widget start already arrived as a start command.
            if (!fromWidget) startForegroundService(new Intent(this, RecordingService.class));
            int serviceType = 0;
            // From Android R onward the declared type adds the microphone only when audio is
            // recorded; on older versions 0 is passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                serviceType = value.audio
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            startForeground(NOTICE, notification(), serviceType);
            foreground = true;
            wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlannewCamera:Recording");
            // Not reference counted, so each renewal re-arms one lock instead of stacking holds.
            wakeLock.setReferenceCounted(false);
            // The lock lapses after 600000 ms and is renewed every 300000 ms, so it stays held
            // while running but expires on its own if the renewals stop.
            wakeLock.acquire(600000L);
            main.postDelayed(renewWakeLock, 300000L);

            previewTexture = texture;
            retainedTexture = fromWidget;
            previewVisible = !fromWidget;
            // The buffer size must be set before the Surface is created so the camera delivers
            // preview frames at previewSize.
            texture.setDefaultBufferSize(
                    value.previewSize.getWidth(),
                    value.previewSize.getHeight()
            );
            preview = new Surface(texture);
            recording = new VideoRecording(this, new VideoRecording.Listener() {
                @Override
                public void onReady(Surface surface) {
                    // If the attempt was superseded or a stop began while preparing, the recorder
                    // is stopped instead of opening the camera; its onFinished still reaches
                    // finish.
                    if (ticket != generation || isStopping()) {
                        recording.stop();
                        return;
                    }
                    input = surface;
                    openCamera(ticket);
                }

                @Override
                public void onStarted() {
                    // A false result from state.started means the recording is no longer starting,
                    // so the timeout and watcher stay unscheduled.
                    if (!state.started()) return;
                    main.removeCallbacks(prepareTimeout);
                    main.post(storageWatch);
                    publish();
                }

                @Override
                public void onPaused(boolean value) {
                    // Publishes only when state.pause reports a real change.
                    if (state.pause(value)) publish();
                }

                @Override public void onStopRequired() { stopRecording(); }

                @Override
                public void onFinished(Uri saved, String message) {
                    finish(saved, message);
                }
            });
            // The 20000 ms deadline covers preparation, camera opening and session setup;
            // onStarted cancels it.
            main.postDelayed(prepareTimeout, 20000L);
            recording.prepare(
                    value.videoSize,
                    value.audio,
                    value.orientation,
                    value.filter
            );
            publish();
        } catch (Exception error) {
            // When setup throws before the recorder exists, stopRecording calls finish directly
            // with this message.
            fail("녹화를 시작하지 못했어요. 카메라·마이크 권한을 확인해 주세요.");
        }
    }

    private final Runnable prepareTimeout =
            () -> fail("녹화 준비가 지연됐어요. 다시 시도해 주세요.");

    private final Runnable renewWakeLock = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once the recording is no longer running; finish also removes the
            // callback.
            if (state.running() && wakeLock != null) {
                wakeLock.acquire(600000L);
                main.postDelayed(this, 300000L);
            }
        }
    };

    private void openCamera(int ticket) {
        // A stop or destroy that arrives while the recorder prepares prevents the camera from
        // being opened.
        if (isStopping() || destroyed) return;
        try {
            // The explicit permission check throws into the catch below, so a missing permission
            // ends in fail like any other open error.
            if (checkSelfPermission(
                    android.Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException();
            }
            getSystemService(CameraManager.class).openCamera(
                    config.cameraId,
                    new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice opened) {
                            // A device that opens after a stop or a newer attempt is closed at
                            // once rather than stored.
                            if (
                                    ticket != generation
                                            || isStopping()
                                            || destroyed
                            ) {
                                opened.close();
                                return;
                            }
                            camera = opened;
                            // Controls are null for widget starts or when the caller passed none;
                            // a record-template request is then built, with stabilization on
                            // unless the preference turns it off.
                            if (controls == null) {
                                try {
                                    CaptureRequest.Builder builder = opened.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                    CameraCharacteristics characteristics = getSystemService(CameraManager.class).getCameraCharacteristics(config.cameraId);
                                    WidgetCamera.controls(builder, characteristics, true, getSharedPreferences("camera", MODE_PRIVATE).getBoolean("stabilization", true));
                                    controls = builder.build();
                                } catch (Exception error) { fail("카메라 설정을 준비하지 못했어요."); return; }
                            }
                            createSession(ticket);
                        }

                        @Override
                        public void onDisconnected(CameraDevice disconnected) {
                            disconnected.close();
                            // A disconnect from an older attempt is closed but does not fail the
                            // current one.
                            if (ticket == generation) fail("카메라 연결이 끊겨 촬영을 종료했어요.");
                        }

                        @Override
                        public void onError(CameraDevice errored, int error) {
                            errored.close();
                            if (ticket == generation) fail("카메라를 사용할 수 없어 촬영을 종료했어요.");
                        }
                    },
                    main
            );
        } catch (Exception error) {
            fail("녹화용 카메라를 열지 못했어요. 다시 시도해 주세요.");
        }
    }

    private void createSession(int ticket) {
        try {
            // Both the recorder input and the preview are session outputs, so hiding or showing
            // the preview only changes request targets and never reconfigures the session.
            camera.createCaptureSession(
                    Arrays.asList(input, preview),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(
                                CameraCaptureSession configured
                        ) {
                            if (
                                    ticket != generation
                                            || isStopping()
                                            || destroyed
                            ) {
                                configured.close();
                                return;
                            }
                            session = configured;
                            // Recording starts only after the repeating request is in place, so
                            // the first frames reach the recorder input.
                            if (applyRequest()) {
                                recording.start();
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession failed
                        ) {
                            failed.close();
                            if (ticket == generation) {
                                fail(
                                        "이 화질로 녹화하지 못했어요. 화질을 낮춰 다시 시도해 주세요."
                                );
                            }
                        }
                    },
                    main
            );
        } catch (Exception error) {
            fail("동영상 촬영 구성을 준비하지 못했어요.");
        }
    }

    private boolean applyRequest() {
        // Returns false without changes before the session exists or once stopping; setControls
        // and setPreviewVisible depend on this when called early.
        if (session == null || camera == null || isStopping()) return false;
        try {
            // A fresh record-template builder is filled with every key from controls on each call,
            // so the request always reflects the latest controls and target choice.
            CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            for (CaptureRequest.Key<?> key : controls.getKeys()) builder.set((CaptureRequest.Key<Object>) key, controls.get(key));
            builder.addTarget(input);
            // When the preview is hidden, frames go only to the recorder input.
            if (previewVisible) builder.addTarget(preview);
            session.setRepeatingRequest(builder.build(), null, main);
            return true;
        } catch (Exception error) {
            fail("카메라 촬영이 중단되어 저장하고 있어요.");
            return false;
        }
    }

    /**
     * Stores the new controls; if the session is not ready yet they are used when it is
     * configured.
     */
    void setControls(CaptureRequest value) {
        controls = value;
        applyRequest();
    }

    CaptureRequest.Builder newControls()
            throws CameraAccessException {
        CaptureRequest.Builder builder = camera.createCaptureRequest(
                CameraDevice.TEMPLATE_RECORD
        );
        copyControls(builder);
        return builder;
    }

    private void copyControls(CaptureRequest.Builder builder) {
        for (CaptureRequest.Key<?> key : controls.getKeys()) {
            @SuppressWarnings("unchecked")
            CaptureRequest.Key<Object> typedKey =
                    (CaptureRequest.Key<Object>) key;
            builder.set(typedKey, controls.get(typedKey));
        }
    }

    /**
     * Gives the service's texture to the view and drops retention, so finish no longer releases
     * it; ignored when nothing is running or a stop has begun.
     */
    void attachPreview(TextureView view) {
        if (previewTexture == null || !state.running() || isStopping()) return;
        if (view.getSurfaceTexture() != previewTexture) {
            view.setSurfaceTexture(previewTexture);
        }
        retainedTexture = false;
        setPreviewVisible(true);
    }

    /**
     * Only the texture the service is recording into can be retained; a false result tells the
     * caller to handle its texture itself.
     */
    boolean retainPreview(SurfaceTexture texture) {
        if (texture != previewTexture || !state.running()) return false;
        setPreviewVisible(false);
        retainedTexture = true;
        return true;
    }

    void setPreviewVisible(boolean value) {
        // Unchanged values return early so no redundant repeating request is issued.
        if (previewVisible == value) return;
        previewVisible = value;
        applyRequest();
    }

    void togglePause() {
        if (state.capturing() && recording != null) recording.togglePause();
    }

    void stopRecording() {
        // A false result from state.stop turns repeated stop requests into no-ops.
        if (!state.stop()) return;
        main.removeCallbacks(prepareTimeout);
        main.removeCallbacks(storageWatch);
        // Closing the camera first bumps generation, so late open or session callbacks close what
        // they get instead of resuming.
        closeCamera();
        publish();
        // Finishing then waits for the recorder's onFinished; with no recorder, finish runs at
        // once with the stored failure.
        if (recording != null) recording.stop();
        else finish(null, failure);
    }

    private void fail(String message) {
        // The first failure message wins; later ones only trigger stopRecording, which is already
        // a no-op.
        if (failure == null) failure = message;
        stopRecording();
    }

    private void closeCamera() {
        generation++;
        if (session != null) {
            try {
                // Errors from stopRepeating are ignored because the session is closed right after
                // anyway.
                session.stopRepeating();
            } catch (Exception ignored) {
            }
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    private void finish(Uri saved, String message) {
        // Also releases the camera and session when finish comes directly from the recorder
        // without a prior stopRecording.
        closeCamera();
        main.removeCallbacks(prepareTimeout);
        main.removeCallbacks(renewWakeLock);
        main.removeCallbacks(storageWatch);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        if (preview != null) preview.release();
        preview = null;
        // Only a retained texture is released; a texture shown in a view still belongs to that
        // view.
        if (retainedTexture && previewTexture != null) previewTexture.release();
        // Read before recording is cleared below, since it is the only source of the count.
        savedParts = recording == null ? 0 : recording.savedParts();
        String finishMessage = message != null ? message : failure;
        // Example: failure "A" with message "B" gives "A\nB"; a message that already contains "A"
        // is used alone, and a null message falls back to the failure.
        if (
                message != null
                        && failure != null
                        && !message.contains(failure)
        ) {
            finishMessage = failure + "\n" + message;
        }
        try {
            // A missing history id is handled like a failed write, adding a note that the history
            // record was lost.
            if (historyId == null) throw new IOException();
            RecordingHistory.finish(this, historyId, duration(), savedParts,
                    recording == null ? 0 : recording.retainedParts(), finishMessage);
        } catch (Exception ignored) {
            finishMessage = (finishMessage == null ? "" : finishMessage + "\n")
                    + "이번 촬영 결과 기록을 보관하지 못했어요. 앨범에서 저장된 영상을 확인해 주세요.";
        }
        historyId = null;
        healthWarning = "";
        previewTexture = null;
        retainedTexture = false;
        input = null;
        recording = null;
        state.finished();
        if (saved != null) {
            // The saved URI is stored under lastPhoto even though it is a video.
            getSharedPreferences("camera", MODE_PRIVATE)
                    .edit()
                    .putString("lastPhoto", saved.toString())
                    .apply();
        }
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        // After destroy nothing is reported; otherwise the listener gets the result, and with no
        // listener only in-app recordings post a result notification.
        if (!destroyed) {
            if (listener != null) {
                listener.onFinished(saved, finishMessage);
            } else if (!widgetCapture) {
                showResult(saved, finishMessage);
            }
        }
        // Example: savedParts 3 reports three videos saved; a null URI reports that the result is
        // in the app.
        CameraWidget.result(this, saved == null ? "촬영 종료 · 앱에서 결과 확인"
                : savedParts > 1 ? "동영상 " + savedParts + "개 저장" : "동영상 저장 완료");
        stopSelf();
    }

    private Notification.Builder baseNotification() {
        // The tap target reuses an existing MainActivity at the top of the task instead of
        // stacking a new one.
        PendingIntent open = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                ),
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return new Notification.Builder(
                this,
                widgetCapture ? WIDGET_CHANNEL : CHANNEL
        )
                .setSmallIcon(R.drawable.ic_recording)
                .setContentIntent(open)
                .setPriority(Notification.PRIORITY_LOW)
                .setDefaults(0)
                .setSound(null)
                .setVibrate(null)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE);
    }

    private Notification notification() {
        boolean stopping = isStopping();
        boolean paused = isPaused();
        boolean recordingNow = isRecording();
        // Title precedence is saving, then paused, then recording, then preparing.
        String title = stopping
                ? "동영상 저장 중"
                : paused
                ? "녹화 일시정지"
                : recordingNow
                ? "동영상 녹화 중"
                : "동영상 준비 중";
        Notification.Builder builder = baseNotification()
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(
                        stopping
                                ? "촬영한 영상을 앱 앨범에 저장하고 있어요."
                                : (config != null && config.audio
                                ? "마이크 소리 포함"
                                : "소리 없이 녹화")
                                + (part() > 1 ? " · " + part() + "번째 파일" : "")
                                + " · 아래 버튼으로 종료하세요."
                );
        if (recordingNow && !paused) {
            // The base time is moved back by duration() so the system chronometer counts from the
            // start of capture; paused or preparing states hide the time.
            builder.setWhen(System.currentTimeMillis() - duration())
                    .setUsesChronometer(true);
        } else {
            builder.setShowWhen(false);
        }
        // The stop action is left out while saving, since stopRecording would ignore it.
        if (!stopping) {
            PendingIntent stop = PendingIntent.getService(
                    this,
                    1,
                    new Intent(this, RecordingService.class).setAction(STOP),
                    PendingIntent.FLAG_IMMUTABLE
                            | PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.addAction(new Notification.Action.Builder(
                    null,
                    "촬영 종료 · 저장",
                    stop
            ).build());
        }
        // A health warning replaces the normal text and is shown in expanded form.
        if (!stopping && !healthWarning.isEmpty()) {
            builder.setStyle(new Notification.BigTextStyle().bigText(healthWarning))
                    .setContentText(healthWarning);
        }
        return builder.build();
    }

    private void publish() {
        CameraWidget.update(this);
        // The ongoing notification is updated only after startForeground has posted it.
        if (foreground) {
            getSystemService(NotificationManager.class)
                    .notify(NOTICE, notification());
        }
        if (listener != null) listener.onStateChanged();
    }

    private void showResult(Uri saved, String message) {
        String text;
        if (saved != null) {
            text = message == null
                    ? savedParts > 1 ? "촬영한 동영상을 " + savedParts + "개 파일로 저장했어요." : "촬영한 동영상을 앱 앨범에 저장했어요."
                    : "저장 가능한 영상을 보관했어요. " + message;
        } else {
            text = message != null ? message : "녹화를 취소했어요.";
        }
        NotificationManager manager =
                getSystemService(NotificationManager.class);
        // A separate id keeps this result notification visible after stopForeground removes the
        // ongoing one.
        manager.notify(
                1702,
                baseNotification()
                        .setContentTitle(
                                saved != null ? "동영상 저장 완료" : "촬영 종료"
                        )
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setAutoCancel(true)
                        .build()
        );
    }

    @Override
    public void onDestroy() {
        // Marked destroyed first so finish reports nothing to screens or notifications.
        destroyed = true;
        listener = null;
        // Gives the stop a reason when the system destroys the service while recording.
        if (state.running() && failure == null) failure = "촬영 서비스가 종료되어 녹화를 마쳤어요.";
        stopRecording();
        // The camera is closed again and all handler callbacks are dropped, in case the stop above
        // was a no-op or is still waiting for the recorder.
        closeCamera();
        main.removeCallbacksAndMessages(null);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (live == this) live = null;
        CameraWidget.update(this);
        super.onDestroy();
    }

    /**
     * Bound clients get the service object directly through service().
     */
    final class LocalBinder extends Binder {
        RecordingService service() {
            return RecordingService.this;
        }
    }
}
