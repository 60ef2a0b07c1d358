/*
 * Lists the videos that VideoRecovery reports as pending, and lets the user retry saving each one
 * into the album, delete it for good, or copy its raw bytes to a document chosen through the
 * system picker. All file work runs on one background thread, and results come back to the main
 * thread through the handler, where the busy flag is cleared and the list is rebuilt. Export spans
 * the picker round trip: the chosen file name and the waiting flag survive in the instance state,
 * onActivityResult stores the destination, and the next onAlbumResume starts the copy. The
 * destroyed flag stops late results from touching views.
 */
package kr.branedor.camera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RecoveryActivity extends ProtectedAlbumActivity {
    /**
     * Request code that lets onActivityResult pick out the picker's result from any other result.
     */
    private static final int EXPORT = 1405;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs listing, recovery, deletion and export one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private EditorUi ui;
    private TextView status;
    private LinearLayout list;
    /**
     * Main-thread flag that stays set while a worker task is outstanding; every action checks it
     * first, so the UI queues at most one task.
     */
    private boolean busy;
    /**
     * Volatile because the export cancellation check reads it on the worker thread.
     */
    private volatile boolean destroyed;
    /**
     * Picker result held until the next onAlbumResume starts the copy; null when no export is
     * waiting.
     */
    private Uri exportDestination;
    private String exportName;
    /**
     * waitingPicker is true from the picker launch until its result arrives and holds back
     * reloads; pickerReturned marks that a result has already been applied.
     */
    private boolean waitingPicker, pickerReturned;
    /**
     * Message that the next onAlbumResume shows in a dialog and then clears.
     */
    private String resultMessage;

    @Override protected void onAlbumCreate(Bundle saved) {
        // Skipped once a picker result has been applied, so restored values can't overwrite the
        // destination it set.
        if (saved != null && !pickerReturned) {
            exportName = saved.getString("exportName");
            waitingPicker = saved.getBoolean("waitingPicker");
            String destination = saved.getString("exportDestination");
            if (destination != null) exportDestination = Uri.parse(destination);
        }
        ui = new EditorUi(this);
        LinearLayout root = ui.root();
        LinearLayout top = ui.row();
        TextView back = ui.button("‹", false, this::finish);
        back.setContentDescription("돌아가기");
        top.addView(back, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        TextView title = ui.text("영상 복구", 20, EditorUi.WHITE);
        title.setPadding(ui.dp(12), 0, 0, 0);
        top.addView(title);
        root.addView(top);
        status = ui.text("저장하지 못한 영상을 확인하고 있어요.", 13, EditorUi.MUTED);
        status.setPadding(0, ui.dp(12), 0, ui.dp(12));
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        list = ui.column();
        scroll.addView(list);
        // MATCH_PARENT fills the width, and zero height with weight 1 gives the scroll view all the
        // space left below the header and status line.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * A pending destination wins and returns early: exportSelected either starts the copy, whose
     * completion calls back into this method, or re-enters it with an error message.
     */
    @Override protected void onAlbumResume() {
        if (exportDestination != null && !busy) {
            exportSelected();
            return;
        }
        String saved = resultMessage;
        if (saved != null) {
            showResult(saved);
            resultMessage = null;
        }
        // No reload while a task is running or a picker result is still expected.
        if (!busy && !waitingPicker) load();
    }

    /**
     * busy stays true until the list is rebuilt on the main thread, so no action can start against
     * a stale list.
     */
    private void load() {
        busy = true;
        worker.execute(() -> {
            List<VideoRecovery.Item> items = Collections.emptyList();
            // The failure text is the default and is cleared only when VideoRecovery.list returns,
            // so any exception leaves the list empty and shows this text.
            String error = "복구할 영상을 확인하지 못했어요. 다시 열어주세요.";
            try {
                items = VideoRecovery.list(this);
                error = null;
            } catch (Exception ignored) {}
            List<VideoRecovery.Item> finalItems = items;
            String finalError = error;
            main.post(() -> {
                // Results posted after onDestroy has cleared the handler would still run, so this
                // check keeps them away from views after teardown.
                if (destroyed) return;
                busy = false;
                list.removeAllViews();
                status.setText(finalError != null ? finalError :
                        finalItems.isEmpty() ? "복구 대기 영상이 없어요."
                                : "복구 대기 " + finalItems.size() + "개 · 복구하지 못한 파일도 계속 보관해요.");
                for (VideoRecovery.Item item : finalItems) add(item);
                // Re-enables the controls that recover, discard and export disabled.
                ui.enabled(list, true);
            });
        });
    }

    private void add(VideoRecovery.Item item) {
        LinearLayout card = ui.column();
        card.setPadding(0, ui.dp(12), 0, ui.dp(14));
        card.addView(ui.text(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA)
                .format(new Date(item.date)), 16, EditorUi.WHITE));
        // Size in units of 1,048,576 bytes with one decimal place, so 5,242,880 bytes shows as 5.0
        // MB.
        card.addView(ui.text(String.format(Locale.KOREA, "%.1f MB · 원본 보관 중",
                item.file.length() / 1048576.0), 12, EditorUi.MUTED));
        LinearLayout buttons = ui.row();
        ui.rowButton(buttons, ui.button("복구 시도", true, () -> recover(item)));
        ui.rowButton(buttons, ui.button("삭제", false, () -> {
            // discard repeats the busy check, because the dialog can be confirmed after another
            // task has started.
            if (busy) return;
            new AlertDialog.Builder(this).setTitle("복구 대기 영상을 삭제할까요?")
                    .setMessage("이 파일은 영구 삭제되며 다시 복구할 수 없어요.")
                    .setNegativeButton("취소", null)
                    .setPositiveButton("영구 삭제", (dialog, which) -> discard(item)).show();
        }));
        card.addView(buttons);
        list.addView(card);
        card.addView(ui.button("원본 파일 내보내기", false, () -> chooseExport(item)));
    }

    private void chooseExport(VideoRecovery.Item item) {
        // The same checks run again in the positive button, because state can change while the
        // dialog is open.
        if (busy || waitingPicker || !albumReady()) return;
        new AlertDialog.Builder(this).setTitle("복구 대기 원본 내보내기")
                .setMessage("재생되지 않는 파일도 원본 그대로 복사해요. 저장한 사본은 앱 앨범 잠금으로 보호되지 않아요. 앱 안의 원본은 계속 보관해요.")
                .setNegativeButton("취소", null)
                .setPositiveButton("저장 위치 선택", (dialog, which) -> {
                    if (!albumReady() || busy || waitingPicker) return;
                    // Only the bare name is kept: exportSelected reopens the source from the
                    // pending folder and rejects any name that has a path part.
                    exportName = item.file.getName();
                    waitingPicker = true;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("video/mp4")
                            .putExtra(Intent.EXTRA_TITLE,
                                    "RECOVERY_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                                            .format(new Date(item.date)) + ".mp4");
                    try {
                        startActivityForResult(intent, EXPORT);
                    } catch (Exception e) {
                        waitingPicker = false;
                        exportName = null;
                        ui.toast("저장 위치 선택 창을 열지 못했어요.");
                    }
                }).show();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != EXPORT) return;
        // Falls back to the name in albumCreationState() when the field has not been restored yet.
        if (exportName == null && albumCreationState() != null)
            exportName = albumCreationState().getString("exportName");
        pickerReturned = true;
        waitingPicker = false;
        // A cancelled picker or missing data leaves the destination null and clears the name, so
        // the next resume only reloads the list.
        Uri destination = result == RESULT_OK && data != null ? data.getData() : null;
        exportDestination = destination;
        if (destination == null) exportName = null;
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // While the fields are still unfilled and no picker result has arrived, takes them from
        // albumCreationState() so they survive another recreation.
        if (exportName == null && !pickerReturned && albumCreationState() != null) {
            exportName = albumCreationState().getString("exportName");
            waitingPicker = albumCreationState().getBoolean("waitingPicker");
        }
        super.onSaveInstanceState(state);
        state.putString("exportName", exportName);
        state.putBoolean("waitingPicker", waitingPicker);
        if (exportDestination != null)
            state.putString("exportDestination", exportDestination.toString());
    }

    private void exportSelected() {
        if (!albumReady() || busy) return;
        Uri destination = exportDestination;
        String name = exportName;
        // Both fields are cleared before the checks, so a repeated resume can't start a second
        // copy of the same selection.
        exportDestination = null;
        exportName = null;
        // Requires a bare file name, a content scheme and an authority other than the app's own
        // .share provider; on failure the message is stored and onAlbumResume runs again, now
        // finds no destination, shows the message and reloads.
        if (destination == null || name == null || !name.equals(new File(name).getName())
                || !"content".equals(destination.getScheme())
                || getPackageName().concat(".share").equals(destination.getAuthority())) {
            resultMessage = "저장 위치를 확인하지 못했어요. 다시 선택해 주세요.";
            onAlbumResume();
            return;
        }
        busy = true;
        ui.enabled(list, false);
        status.setText("원본을 복사하고 저장된 사본을 검증하고 있어요…");
        worker.execute(() -> {
            // Kept as the result unless VideoRecovery.export returns normally.
            String message = "내보내기를 완료하지 못했어요. 앱 안의 원본은 그대로 보관해요. 선택한 위치에 불완전한 사본이 남았다면 삭제 후 다시 시도해 주세요.";
            try {
                VideoRecovery.export(this, new File(MediaAlbum.files(this).pendingFolder(), name),
                        new VerifiedMediaCopy.Target() {
                    @Override public OutputStream write() throws IOException {
                        // Mode "wt" truncates anything the document already holds before writing.
                        return getContentResolver().openOutputStream(destination, "wt");
                    }

                    @Override public InputStream read() throws IOException {
                        return getContentResolver().openInputStream(destination);
                    }

                    // Nothing to publish, because the picker has already created the document in
                    // place.
                    @Override public void publish() {}

                    // Deleting the partial document is best effort; failures are ignored, which is
                    // why the failure message asks the user to check the location.
                    @Override public void discard() {
                        try {
                            DocumentsContract.deleteDocument(getContentResolver(), destination);
                        } catch (Exception ignored) {}
                    }
                }, () -> {
                    // Polled during the copy; teardown or an interrupt throws and aborts the
                    // export.
                    if (destroyed || Thread.currentThread().isInterrupted()) throw new IOException("Export cancelled");
                });
                message = "원본 파일을 내보내고 사본 검증을 마쳤어요. 앱 안의 원본도 그대로 남아 있어요. 손상된 영상의 재생을 보장하는 기능은 아니에요.";
            } catch (Exception ignored) {}
            String finalMessage = message;
            main.post(() -> {
                if (destroyed) return;
                busy = false;
                resultMessage = finalMessage;
                // If the album is not ready, the message stays in resultMessage for the next
                // resume.
                if (albumReady()) onAlbumResume();
            });
        });
    }

    private void showResult(String message) {
        new AlertDialog.Builder(this).setTitle("원본 내보내기").setMessage(message)
                .setPositiveButton("확인", null).show();
    }

    /**
     * Saves a pending video into the album on the worker thread, then reloads the list and reports
     * the result in a dialog.
     */
    private void recover(VideoRecovery.Item item) {
        if (busy) return;
        busy = true;
        ui.enabled(list, false);
        status.setText("영상을 확인하고 앨범에 저장하고 있어요…");
        worker.execute(() -> {
            String message = "아직 앨범으로 복구하지 못했어요. 저장 공간을 확인한 뒤 다시 시도해 주세요.\n\n"
                    + "정상적으로 닫히지 않은 영상은 복구가 어려울 수 있으며, 원본 파일은 계속 보관해요.";
            try {
                VideoRecovery.Saved saved = VideoRecovery.recover(this, item.file);
                // The recovered item's URI is stored under "lastPhoto" in the "camera"
                // preferences.
                getSharedPreferences("camera", MODE_PRIVATE)
                        .edit().putString("lastPhoto", saved.uri.toString()).apply();
                // Backup and cloud requests are each wrapped separately, so a failure there can't
                // turn a completed recovery into the failure message.
                try { BackupState.request(this); } catch (Exception ignored) {}
                try { CloudAlbum.request(this); } catch (Exception ignored) {}
                message = saved.warning == null ? "영상을 앨범으로 복구했어요."
                        : "영상을 복구했어요.\n" + saved.warning;
            } catch (Exception ignored) {}
            String finalMessage = message;
            main.post(() -> {
                if (destroyed) return;
                busy = false;
                // load sets busy again right away, so the controls stay disabled until the new
                // list appears.
                load();
                if (albumReady()) new AlertDialog.Builder(this).setTitle("영상 복구")
                        .setMessage(finalMessage).setPositiveButton("확인", null).show();
            });
        });
    }

    /**
     * Deletes the file on the worker thread and reloads the list whether or not deletion worked,
     * showing a toast only when it failed.
     */
    private void discard(VideoRecovery.Item item) {
        if (busy) return;
        busy = true;
        ui.enabled(list, false);
        worker.execute(() -> {
            boolean deleted = false;
            try {
                deleted = VideoRecovery.discard(this, item.file);
            } catch (Exception ignored) {}
            boolean finalDeleted = deleted;
            main.post(() -> {
                if (destroyed) return;
                busy = false;
                if (!finalDeleted) ui.toast("파일을 삭제하지 못했어요.");
                load();
            });
        });
    }

    /**
     * The flag is set first so that worker posts and the export cancellation check see it; queued
     * main-thread posts are dropped, and shutdown lets a running task finish but accepts no new
     * ones.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        worker.shutdown();
        super.onDestroy();
    }
}
