/*
 * Runs the album lock screen, which either checks the saved six-digit code, sets a new code from
 * two matching entries, or in "change" mode checks the current code and then sets a new one. stage
 * 0 means verify, 1 means the first entry of a new code and 2 means the confirmation entry;
 * AlbumLock decides the starting stage and handles checking, record creation, saving, lockout time
 * and lock/unlock. Slow work runs on one worker thread and reports back through the main-thread
 * handler. Each job captures the generation counter, and any cancel, pause, loss of focus or
 * completion increments it, so late results are dropped. Both a correct code and a successful
 * BiometricPrompt end in completeUnlock, which unlocks AlbumLock and returns RESULT_OK.
 */
package kr.branedor.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AlbumPinActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the code checks and biometric preparation one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the digits typed at the current stage, never more than six; showStage and every reset
     * clear it.
     */
    private final StringBuilder digits = new StringBuilder();
    private TextView title, hint, dots, error, biometricButton;
    private LinearLayout keypad;
    /**
     * generation is compared against the value each async callback captured; changing it turns any
     * pending result into a no-op.
     */
    private int stage, generation;
    /**
     * busy is set while a worker job or prompt is outstanding; active follows resumed/top-resumed;
     * completed is set once unlock succeeded so later lifecycle callbacks skip relocking.
     */
    private boolean busy, active, completed, change, autoAttempted, enrollBiometric;
    /**
     * Keeps the stage-1 entry until stage 2 compares against it; cleared on mismatch, completion
     * and every reset.
     */
    private String first;
    private AlbumBiometric biometrics;
    private CancellationSignal biometricCancel;
    /**
     * Ticks once a second while active, refreshing the lockout message unless busy; it reposts
     * itself, so only removeCallbacks or active going false stops it.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            if (!busy) updateWait();
            ui.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the code screen out of screenshots and the recents thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        change = getIntent().getBooleanExtra("change", false);
        // With no code saved yet, the screen starts straight at setting one.
        stage = AlbumLock.configured(this) ? 0 : 1;
        biometrics = new AlbumBiometric(this);
        // Enrollment is offered only when a saved code exists and outside change mode, because the
        // current code must be entered before the prompt starts.
        enrollBiometric = !change && stage == 0 && getIntent().getBooleanExtra("enableBiometric", false);
        // Locks on every opening, so an earlier unlock does not carry over if the user leaves
        // without entering the code.
        AlbumLock.lock();
        buildUi();
        showStage();
        // Canceled is the default result; only completeUnlock switches it to RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    private TextView text(String value, int size, int color) {
        TextView view = CameraStyle.text(this, value, size, color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private int dp(int value) {
        return CameraStyle.dp(this, value);
    }

    private void addText(LinearLayout parent, TextView view, int minimumHeight) {
        view.setMinHeight(dp(minimumHeight));
        view.setPadding(0, dp(5), 0, dp(5));
        parent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(CameraStyle.BG);
        LinearLayout root = CameraStyle.column(this);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(16), dp(24), dp(24));
        scroll.addView(root);
        setContentView(scroll);
        // From API 30 the window draws edge to edge. The listener recomputes padding as the base
        // padding plus the bar and cutout insets on each dispatch, so the padding never
        // accumulates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets inset = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                root.setPadding(
                        dp(24) + inset.left,
                        dp(16) + inset.top,
                        dp(24) + inset.right,
                        dp(24) + inset.bottom);
                return insets;
            });
        }
        TextView back = text("‹  카메라", 15, CameraStyle.MUTED);
        back.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        back.setOnClickListener(v -> cancel());
        root.addView(back, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        root.addView(text("앨범 잠금", 13, CameraStyle.ACCENT),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        title = text("", 25, CameraStyle.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        addText(root, title, 46);
        hint = text("", 13, CameraStyle.MUTED);
        addText(root, hint, 46);
        dots = text("", 28, CameraStyle.ACCENT);
        dots.setLetterSpacing(0.28f);
        // Keeps autofill services away from the digit indicator.
        dots.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        root.addView(dots, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(68)));
        error = text("", 13, 0xFFFFAAA6);
        // A polite live region lets screen readers announce each new error or status message.
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addText(root, error, 44);
        biometricButton = text("", 15, CameraStyle.ACCENT);
        CameraStyle.button(this, biometricButton, false);
        biometricButton.setOnClickListener(v -> chooseBiometric());
        addText(root, biometricButton, 50);
        keypad = CameraStyle.column(this);
        // Keypad width is capped at 330dp but shrinks on narrow screens: on a 360dp-wide display,
        // 360−48 = 312dp is used.
        root.addView(keypad, new LinearLayout.LayoutParams(Math.min(dp(330),
                getResources().getDisplayMetrics().widthPixels - dp(48)),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        String[][] rows = new String[][]{
                new String[]{"1", "2", "3"},
                new String[]{"4", "5", "6"},
                new String[]{"7", "8", "9"},
                new String[]{"취소", "0", "⌫"}
        };
        for (String[] names : rows) {
            LinearLayout row = new LinearLayout(this);
            keypad.addView(row);
            for (String name : names) {
                // Only the multi-character cancel label gets the smaller font; digits and the
                // backspace glyph use 25.
                TextView key = text(name, name.length() > 1 ? 15 : 25, CameraStyle.WHITE);
                CameraStyle.button(this, key, false);
                key.setContentDescription(name.equals("⌫") ? "한 자리 지우기" : name);
                // Zero width with weight 1 splits each row into three equal keys; height is at
                // least 58dp and grows with font spacing plus 16dp so large font scales still fit.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0,
                        Math.max(dp(58),
                                (int) Math.ceil(key.getPaint().getFontSpacing()) + dp(16)),
                        1f);
                params.setMargins(dp(4), dp(4), dp(4), dp(4));
                row.addView(key, params);
                key.setOnClickListener(v -> press(name));
            }
        }
    }

    /**
     * Clears typed digits and the error before choosing title and hint from stage, change and
     * enrollBiometric, so callers that want a message must set it after this call.
     */
    private void showStage() {
        digits.setLength(0);
        error.setText("");
        title.setText(stage == 0 ? (change ? "현재 비밀번호"
                : enrollBiometric ? "지문 사용 설정" : "비밀번호 입력")
                : stage == 1 ? "6자리 비밀번호 설정" : "한 번 더 입력");
        hint.setText(stage == 0 ? (enrollBiometric
                ? "먼저 현재 6자리 비밀번호를 입력해 주세요"
                : "사진·동영상을 보려면 입력해 주세요")
                : stage == 1 ? "잊으면 앨범을 열 수 없어요"
                : "같은 숫자 6자리를 다시 입력해 주세요");
        updateDots();
        updateBiometricButton();
    }

    private void updateDots() {
        StringBuilder value = new StringBuilder();
        // Fills one slot per typed digit: with 4 typed the row shows four filled and two empty
        // circles.
        for (int index = 0; index < 6; index++) value.append(index < digits.length() ? "●" : "○");
        dots.setText(value);
        dots.setContentDescription("비밀번호 " + digits.length() + "자리 입력됨");
    }

    private void enabled(boolean value) {
        for (int row = 0; row < keypad.getChildCount(); row++) {
            ViewGroup parent = (ViewGroup) keypad.getChildAt(row);
            for (int column = 0; column < parent.getChildCount(); column++) {
                TextView key = (TextView) parent.getChildAt(column);
                // The cancel key is exempt so the user can always leave, even while busy or locked
                // out.
                key.setEnabled(value || key.getText().toString().equals("취소"));
            }
        }
        updateBiometricButton();
    }

    private void updateBiometricButton() {
        // Shown only on the verify stage outside change mode; the label switches between leaving
        // enrollment, unlocking with a fingerprint and starting enrollment.
        biometricButton.setVisibility(stage == 0 && !change ? View.VISIBLE : View.GONE);
        biometricButton.setText(enrollBiometric ? "비밀번호로만 열기"
                : biometrics.enabled() ? "지문으로 잠금 해제" : "지문 사용 설정");
        biometricButton.setEnabled(!busy);
    }

    private void chooseBiometric() {
        if (!active || busy || change || stage != 0) return;
        // Pressing during enrollment backs out to plain code entry without touching the stored
        // biometric setting.
        if (enrollBiometric) {
            enrollBiometric = false;
            showStage();
            return;
        }
        if (!biometricAvailable()) return;
        // When biometrics are already enabled, this prompts right away; otherwise it enters
        // enrollment, and press() starts startBiometric(true) after the current code is confirmed.
        if (biometrics.enabled()) startBiometric(false);
        else {
            enrollBiometric = true;
            showStage();
        }
    }

    private boolean biometricAvailable() {
        int status = biometrics.availability();
        // Only BIOMETRIC_SUCCESS counts as available; any other value leaves an explanatory
        // message and returns false.
        if (status == BiometricManager.BIOMETRIC_SUCCESS) return true;
        error.setText(status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
                ? "휴대폰 설정에서 지문을 등록한 뒤 다시 시도해 주세요."
                : status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                ? "이 기기는 지문 잠금 해제를 지원하지 않아요. 비밀번호를 입력해 주세요."
                : "지문을 사용할 수 없어요. 비밀번호로 열어주세요.");
        return false;
    }

    private void startBiometric(boolean enrolling) {
        if (!active || busy || change || stage != 0 || !biometricAvailable()) return;
        // Captures generation, marks busy and disables the keypad before preparing the cipher on
        // the worker, then builds the prompt on the main thread.
        int callbackGeneration = generation;
        busy = true;
        digits.setLength(0);
        updateDots();
        enabled(false);
        error.setText("지문 인증 준비 중…");
        worker.execute(() -> {
            AlbumBiometric.Request request = null;
            try { request = biometrics.prepare(enrolling); }
            catch (Exception ignored) {}
            AlbumBiometric.Request prepared = request;
            ui.post(() -> {
                if (!current(callbackGeneration)) return;
                if (prepared == null) {
                    // A failed preparation turns the stored biometric setting off, so the user
                    // falls back to the code.
                    biometrics.disable();
                    biometricEnded("지문 사용 설정을 다시 해주세요. 비밀번호로도 열 수 있어요.");
                    return;
                }
                biometricCancel = new CancellationSignal();
                BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this)
                        .setTitle(enrolling ? "지문 잠금 해제 사용" : "앨범 잠금 해제")
                        .setSubtitle(enrolling ? "휴대폰에 등록된 지문으로 확인해 주세요"
                                : "지문을 확인해 주세요")
                        .setNegativeButton("비밀번호 입력", getMainExecutor(),
                                (dialog, which) -> {
                                    // The negative button returns to code entry with no error
                                    // text.
                                    if (current(callbackGeneration)) biometricEnded("");
                                });
                // On API 30+ the prompt is limited to strong biometrics.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG);
                try {
                    builder.build().authenticate(
                            new BiometricPrompt.CryptoObject(prepared.cipher),
                            biometricCancel,
                            getMainExecutor(),
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override public void onAuthenticationSucceeded(
                                        BiometricPrompt.AuthenticationResult result) {
                                    if (!current(callbackGeneration)) return;
                                    try {
                                        // Success counts only when the prompt returned a crypto
                                        // object and biometrics.complete accepts its cipher. An
                                        // exception also disables biometrics, while a false result
                                        // only shows the failure message.
                                        if (result != null && result.getCryptoObject() != null
                                                && biometrics.complete(prepared,
                                                result.getCryptoObject().getCipher())) {
                                            // Cleared first so completeUnlock's stopBiometric does
                                            // not cancel a prompt that already finished.
                                            biometricCancel = null;
                                            completeUnlock();
                                            return;
                                        }
                                    } catch (Exception ignored) {
                                        biometrics.disable();
                                    }
                                    biometricEnded("지문을 확인하지 못했어요. 비밀번호를 입력해 주세요.");
                                }
                                // A non-matching finger keeps the prompt open; only the message
                                // changes and busy stays set.
                                @Override public void onAuthenticationFailed() {
                                    if (current(callbackGeneration)) error.setText(
                                            "지문이 일치하지 않아요. 다시 대 주세요.");
                                }
                                @Override public void onAuthenticationError(
                                        int code, CharSequence message) {
                                    if (!current(callbackGeneration)) return;
                                    // User or system cancellation returns quietly to code entry;
                                    // other error codes show a message.
                                    biometricEnded(code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                            || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                                            ? "" : "지문 인증을 사용할 수 없어요. 비밀번호로 열어주세요.");
                                }
                            });
                    // Set only after authenticate returned; if building or starting the prompt
                    // throws, the catch ends the attempt.
                    error.setText("휴대폰 지문 인증을 진행해 주세요.");
                } catch (Exception exception) {
                    biometricEnded("지문을 사용할 수 없어요. 비밀번호로 열어주세요.");
                }
            });
        });
    }

    private boolean current(int value) {
        // A callback still applies only while the screen is active, not completed, not finishing
        // or destroyed, and generation has not moved since it was captured.
        return active && !completed && !isFinishing() && !isDestroyed()
                && value == generation;
    }

    private void stopBiometric() {
        // Callers increment generation before this, so any error callback that cancellation
        // triggers fails current() and is ignored.
        CancellationSignal cancel = biometricCancel;
        biometricCancel = null;
        if (cancel != null) cancel.cancel();
    }

    private void biometricEnded(String message) {
        // Incrementing generation drops any further callbacks from this prompt. The message is set
        // after showStage because showStage clears it, then updateWait re-enables the keypad
        // unless a lockout applies.
        generation++;
        stopBiometric();
        busy = false;
        enrollBiometric = false;
        showStage();
        error.setText(message);
        updateWait();
    }

    private void completeUnlock() {
        // completed is set first so current() rejects everything afterward and the lifecycle
        // handlers skip relocking during finish.
        completed = true;
        generation++;
        stopBiometric();
        busy = false;
        AlbumLock.unlock();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns true when input must be blocked. Seconds round up: 1500 ms gives (1500+999)/1000 =
     * 2, and 1 ms gives 1.
     */
    private boolean updateWait() {
        try {
            long waiting = AlbumLock.waitMillis(this);
            if (waiting > 0) {
                error.setText(((waiting + 999) / 1000) + "초 후 다시 입력해 주세요");
                enabled(false);
                return true;
            }
            // Clears only the countdown message, leaving other errors in place once the wait is
            // over.
            if (error.getText().toString().contains("초 후")) error.setText("");
            enabled(!busy);
            return false;
        } catch (Exception exception) {
            // If the lock state can't be read, input stays blocked, with only the cancel key left
            // usable.
            error.setText("잠금 정보를 읽지 못했어요. 앱을 다시 열어주세요.");
            enabled(false);
            return true;
        }
    }

    private void press(String value) {
        // Cancel is handled before the active, busy and lockout checks so leaving always works.
        if (value.equals("취소")) {
            cancel();
            return;
        }
        // Calling updateWait here also refuses digits during a lockout and refreshes its message.
        if (!active || busy || updateWait()) return;
        if (value.equals("⌫")) {
            if (digits.length() > 0) digits.deleteCharAt(digits.length() - 1);
            updateDots();
            return;
        }
        if (digits.length() < 6) digits.append(value);
        updateDots();
        if (digits.length() != 6) return;
        String entered = digits.toString();
        // Digits are cleared before any work, so the entered value lives on only in the local
        // variable.
        digits.setLength(0);
        if (stage == 1) {
            first = entered;
            stage = 2;
            showStage();
            return;
        }
        // A mismatch discards the first entry and restarts setup from stage 1.
        if (stage == 2 && !entered.equals(first)) {
            first = null;
            stage = 1;
            showStage();
            error.setText("번호가 달라요. 처음부터 다시 설정해 주세요.");
            return;
        }
        int callbackGeneration = generation;
        // Stage is snapshotted because lifecycle resets can change it before the worker finishes;
        // mode 0 verifies, mode 2 builds a new record.
        int mode = stage;
        busy = true;
        enabled(false);
        error.setText("확인 중…");
        worker.execute(() -> {
            boolean ok = false;
            JSONObject record = null;
            // The message stays non-null only when an exception occurred, which lets the result
            // below tell a wrong code from a failure.
            String message = "비밀번호를 확인·저장하지 못했어요. 다시 시도해 주세요.";
            try {
                if (mode == 0) ok = AlbumLock.verify(this, entered);
                else {
                    record = AlbumLock.newRecord(entered);
                    ok = true;
                }
                message = null;
            } catch (Exception ignored) {
            }
            boolean verified = ok;
            JSONObject newRecord = record;
            String reason = message;
            ui.post(() -> {
                // Drops the result if the screen was destroyed or deactivated, or generation
                // changed since submission.
                if (isDestroyed() || !active || callbackGeneration != generation) return;
                busy = false;
                first = null;
                // In change mode, a correct current code moves on to setting a new one.
                if (verified && mode == 0 && change) {
                    stage = 1;
                    showStage();
                    enabled(true);
                    return;
                }
                // During enrollment, a correct code launches the prompt in enrolling mode instead
                // of unlocking.
                if (verified && mode == 0 && enrollBiometric) {
                    startBiometric(true);
                    return;
                }
                if (verified) {
                    // newRecord is non-null only for a newly set code. It is saved on the main
                    // thread before unlocking, and a save failure restarts setup.
                    if (newRecord != null) {
                        try {
                            AlbumLock.saveRecord(this, newRecord);
                        } catch (Exception exception) {
                            stage = 1;
                            showStage();
                            error.setText("저장하지 못했어요. 다시 설정해 주세요.");
                            enabled(true);
                            return;
                        }
                    }
                    completeUnlock();
                    return;
                }
                // Wrong code or failure: entry resets, a failed new code restarts setup, and
                // updateWait may replace the message with a lockout countdown from AlbumLock.
                if (mode == 2) stage = 1;
                showStage();
                error.setText(reason == null ? "비밀번호가 맞지 않아요." : reason);
                updateWait();
            });
        });
    }

    private void cancel() {
        // Invalidates pending callbacks and relocks, then returns to MainActivity, clearing
        // activities above it and reusing its existing instance.
        generation++;
        stopBiometric();
        first = null;
        digits.setLength(0);
        AlbumLock.lock();
        setResult(RESULT_CANCELED);
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        ui.post(countdown);
        // The automatic prompt is tried only on the first resume of this instance, and only when
        // biometrics are stored as enabled and available; posting lets onResume finish first.
        if (autoAttempted) return;
        autoAttempted = true;
        if (!change && !enrollBiometric && stage == 0 && biometrics.enabled()
                && biometrics.availability() == BiometricManager.BIOMETRIC_SUCCESS)
            ui.post(() -> startBiometric(false));
    }

    @Override
    public void onTopResumedActivityChanged(boolean topResumed) {
        super.onTopResumedActivityChanged(topResumed);
        // After a successful unlock, focus changes are ignored so finishing does not relock.
        if (completed) return;
        active = topResumed;
        ui.removeCallbacks(countdown);
        if (topResumed) ui.post(countdown);
        else {
            // Losing top-resumed focus throws away all progress, relocks and restarts from the
            // stage AlbumLock implies, so a half-set new code is lost.
            generation++;
            stopBiometric();
            busy = false;
            enrollBiometric = false;
            first = null;
            digits.setLength(0);
            AlbumLock.lock();
            stage = AlbumLock.configured(this) ? 0 : 1;
            showStage();
        }
    }

    @Override
    protected void onPause() {
        // Mirrors losing focus: pending work is invalidated, and unless unlock completed, the
        // album is relocked and entry restarts.
        active = false;
        generation++;
        stopBiometric();
        busy = false;
        enrollBiometric = false;
        first = null;
        digits.setLength(0);
        ui.removeCallbacks(countdown);
        if (!completed) {
            AlbumLock.lock();
            stage = AlbumLock.configured(this) ? 0 : 1;
            showStage();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        generation++;
        stopBiometric();
        // Jobs still queued may finish after shutdown, but any result they post later fails its
        // destroyed, active or generation check.
        worker.shutdown();
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
