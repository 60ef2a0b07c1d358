/*
 * The album screen: lists the album's items newest first, or the trash, with thumbnails, dates and
 * video lengths. Tapping an item opens a sheet of actions, and the 관리 sheet leads to the trash,
 * the other album screens and the lock settings. Listing, thumbnails and file work run on one
 * background thread in order; results come back through the main-thread handler, where busy is
 * cleared and the list rebuilt. Every resume reloads, so results of the editors and other album
 * screens show up on return.
 */
package kr.branedor.camera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class GalleryActivity extends ProtectedAlbumActivity {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs listing, thumbnails, moves, deletes and gallery saves in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private EditorUi ui;
    private TextView title, status;
    private LinearLayout list;
    private Dialog sheet;
    /**
     * trash selects the trash view; unread is RecordingHistory.unread from the last album load.
     * busy stays set on the main thread while a listing or file task is outstanding.
     */
    private boolean trash, unread, busy;
    /**
     * Volatile because worker tasks read it to skip work and to cancel a gallery save.
     */
    private volatile boolean destroyed;
    private static final int DRIVE_ACCOUNT = 7301, DRIVE_CONSENT = 7302;
    /**
     * The account chosen for Drive backup, whether it is being restored rather than connected, and
     * whether a chooser or consent result waits for the album to be unlocked again.
     */
    private String driveAccount;
    private boolean driveRestore, driveDue;

    private interface Task { String run() throws Exception; }

    @Override protected void onAlbumCreate(Bundle saved) {
        ui = new EditorUi(this);
        LinearLayout root = ui.root();
        LinearLayout top = ui.row();
        TextView back = ui.button("‹", false, () -> { if (trash) show(false); else finish(); });
        back.setContentDescription("돌아가기");
        top.addView(back, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        title = ui.text("앨범", 20, EditorUi.WHITE);
        title.setPadding(ui.dp(12), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        top.addView(ui.button("관리", false, this::manage), new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(48)));
        root.addView(top);
        status = ui.text("앨범을 불러오고 있어요.", 13, EditorUi.MUTED);
        status.setPadding(0, ui.dp(12), 0, ui.dp(12));
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        list = ui.column();
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    @Override protected void onAlbumResume() {
        if (busy) return;
        // The chooser and consent screens lock the album behind them, so the Drive step starts here.
        if (driveDue) work(this::drive); else load();
        driveDue = false;
    }

    private void show(boolean trashed) {
        if (busy) return;
        trash = trashed;
        title.setText(trashed ? "휴지통" : "앨범");
        load();
    }

    private void load() {
        busy = true;
        boolean trashed = trash;
        worker.execute(() -> {
            List<MediaAlbum.Item> items = null;
            boolean historyUnread = false;
            try {
                items = MediaAlbum.query(this, trashed, null);
                historyUnread = !trashed && RecordingHistory.unread(this);
            } catch (Exception ignored) {}
            List<MediaAlbum.Item> loaded = items;
            boolean loadedUnread = historyUnread;
            main.post(() -> {
                if (destroyed) return;
                busy = false;
                // If the album locked meanwhile, the next resume loads again.
                if (!albumReady()) return;
                if (!trashed) unread = loadedUnread;
                list.removeAllViews();
                status.setText(loaded == null ? "앨범을 읽지 못했어요. 다시 열어주세요."
                        : loaded.isEmpty() ? (trashed ? "휴지통이 비어 있어요." : "아직 사진이나 영상이 없어요.")
                        : (trashed ? "휴지통 " : "사진·영상 ") + loaded.size() + "개");
                if (loaded != null) for (MediaAlbum.Item item : loaded) add(item);
            });
        });
    }

    private void add(MediaAlbum.Item item) {
        LinearLayout row = ui.row();
        row.setPadding(0, ui.dp(6), 0, ui.dp(6));
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(EditorUi.PANEL);
        row.addView(thumb, new LinearLayout.LayoutParams(ui.dp(64), ui.dp(64)));
        LinearLayout labels = ui.column();
        labels.setPadding(ui.dp(12), 0, 0, 0);
        labels.addView(ui.text(date(item), 16, EditorUi.WHITE));
        // Minutes and seconds of the stored length in milliseconds, so 65,000 shows as 1:05.
        if (item.video) labels.addView(ui.text(String.format(Locale.KOREA, "영상 · %d:%02d",
                item.duration / 60000, item.duration / 1000 % 60), 12, EditorUi.MUTED));
        row.addView(labels);
        row.setOnClickListener(v -> open(item));
        list.addView(row);
        int size = ui.dp(64);
        worker.execute(() -> {
            if (destroyed) return;
            try {
                Bitmap bitmap = MediaAlbum.thumbnail(this, item.uri, new Size(size, size), null);
                main.post(() -> { if (albumReady()) thumb.setImageBitmap(bitmap); });
            } catch (Exception ignored) {}
        });
    }

    private String date(MediaAlbum.Item item) {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.KOREA).format(new Date(item.date));
    }

    private void open(MediaAlbum.Item item) {
        if (busy) return;
        LinearLayout content = CameraStyle.column(this);
        if (trash) {
            action(content, "복원", "", () -> work(() -> {
                MediaAlbum.files(this).move(MediaAlbum.file(this, item.uri), false);
                return "앨범으로 복원했어요.";
            }));
            action(content, "영구 삭제", "", () -> new AlertDialog.Builder(this).setTitle("영구 삭제할까요?")
                    .setMessage("삭제한 항목은 다시 복구할 수 없어요.")
                    .setNegativeButton("취소", null)
                    .setPositiveButton("영구 삭제", (dialog, which) -> work(() -> {
                        MediaAlbum.files(this).deleteForever(MediaAlbum.file(this, item.uri));
                        return "영구 삭제했어요.";
                    })).show());
        } else {
            action(content, "편집", "", () -> startActivity(new Intent(this,
                    item.video ? VideoEditorActivity.class : PhotoEditorActivity.class).setData(item.uri)));
            action(content, "공유", "", () -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType(SharedMediaFiles.mime(item.name))
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + getPackageName() + ".share/" + item.name))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "공유")));
            action(content, "갤러리에 저장", "사본은 앱 앨범 잠금으로 보호되지 않아요", () -> work(() ->
                    GalleryExporter.save(this, item, () -> { if (destroyed) throw new IOException("Save cancelled"); })
                            ? "갤러리에 사본을 저장했어요." : "갤러리에 같은 사본이 이미 있어요."));
            action(content, "휴지통으로 이동", "", () -> work(() -> {
                MediaAlbum.files(this).move(MediaAlbum.file(this, item.uri), true);
                return "휴지통으로 옮겼어요.";
            }));
        }
        present(date(item), content);
    }

    private void manage() {
        present("관리", manageRows());
    }

    /**
     * Builds the 관리 sheet's column; each section of the sheet is appended here.
     */
    private LinearLayout manageRows() {
        LinearLayout content = CameraStyle.column(this);
        CameraStyle.section(this, content, "앨범");
        action(content, "휴지통", "", () -> show(true));
        action(content, "촬영 기록", unread ? "새 기록이 있어요" : "",
                () -> startActivity(new Intent(this, RecordingHistoryActivity.class)));
        action(content, "영상 복구", "", () -> startActivity(new Intent(this, RecoveryActivity.class)));
        action(content, "이전 촬영 가져오기", "", () -> startActivity(new Intent(this, ImportActivity.class)));
        action(content, "앨범 동기화", "", () -> startActivity(new Intent(this, CloudActivity.class)));
        CameraStyle.section(this, content, "드라이브 백업");
        SharedPreferences drive = BackupState.prefs(this);
        action(content, BackupState.configured(this) ? "계정 다시 연결" : "계정 연결", drive.getString("account", ""),
                () -> chooseDrive(false));
        action(content, "지금 백업", drive.getString("status", "연결 안 됨") + " · " + drive.getInt("verified", 0) + " / "
                + drive.getInt("total", 0) + "개 확인됨", () -> BackupState.request(this));
        action(content, "자동 백업", drive.getBoolean("enabled", false) ? "켜짐" : "꺼짐", () -> driveSwitch("enabled", false));
        action(content, "Wi-Fi에서만", drive.getBoolean("wifiOnly", true) ? "켜짐" : "꺼짐", () -> driveSwitch("wifiOnly", true));
        action(content, "백업에서 복원", "", () -> chooseDrive(true));
        CameraStyle.section(this, content, "잠금");
        action(content, "비밀번호 변경", "", this::changeAlbumPin);
        action(content, "지문 잠금 해제", "", this::enableAlbumBiometric);
        return content;
    }

    private void driveSwitch(String key, boolean fallback) {
        BackupState.prefs(this).edit().putBoolean(key, !BackupState.prefs(this).getBoolean(key, fallback)).commit();
        BackupState.schedule(this);
        BackupState.request(this);
    }

    private void chooseDrive(boolean restore) {
        driveRestore = restore;
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
                null, null, null, null), DRIVE_ACCOUNT);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == DRIVE_ACCOUNT) driveAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (requestCode == DRIVE_ACCOUNT || requestCode == DRIVE_CONSENT) driveDue = true;
    }

    /**
     * Connects the chosen account to a new vault, or with driveRestore to its newest vault and
     * restores that vault's items; a needed consent screen is shown and the step runs again after it.
     */
    private String drive() {
        try {
            String token;
            try {
                token = DriveAuth.token(this, driveAccount);
            } catch (DriveAuth.AuthorizationNeeded needed) {
                PendingIntent consent = Tasks.await(Identity.getAuthorizationClient(this)
                        .authorize(DriveAuth.request(driveAccount))).getPendingIntent();
                main.post(() -> {
                    try {
                        startIntentSenderForResult(consent.getIntentSender(), DRIVE_CONSENT, null, 0, 0, 0);
                    } catch (Exception ignored) {}
                });
                return "구글 권한을 허용해 주세요.";
            }
            BackupCrypto.Check check = () -> { if (destroyed) throw new InterruptedIOException(); };
            DriveStore store = new DriveStore(token, check);
            if (!driveAccount.equalsIgnoreCase(store.account())) throw new IOException("Account mismatch");
            byte[] key = new byte[32];
            JSONObject vault = null;
            if (driveRestore) {
                for (JSONObject one : store.list("vault", null))
                    if (DriveStore.complete(one) && (vault == null
                            || one.getString("createdTime").compareTo(vault.getString("createdTime")) > 0)) vault = one;
                if (vault == null) throw new DriveStore.DriveError(404, "");
                key = store.vaultBytes(vault);
            } else {
                new SecureRandom().nextBytes(key);
                vault = store.list("vault", store.createVault(key, BackupState.folder(this))).get(0);
            }
            String id = vault.getJSONObject("appProperties").getString("vault");
            BackupState.connected(this, driveAccount, id, vault.getJSONObject("appProperties").getString("folder"),
                    vault.getString("md5Checksum"), key);
            if (!driveRestore) return "드라이브 백업을 연결했어요.";
            int[] counts = BackupEngine.restore(this, store, id, key, check);
            return "복원 " + counts[0] + "개 · 이미 있음 " + counts[1] + "개 · 실패 " + counts[2] + "개";
        } catch (Exception error) {
            return BackupState.readable(error);
        }
    }

    private void present(String heading, LinearLayout content) {
        sheet = CameraStyle.sheet(this, heading, "", content);
        sheet.show();
    }

    /**
     * A sheet row that closes the sheet before running its action.
     */
    private void action(LinearLayout content, String label, String value, Runnable run) {
        CameraStyle.setting(this, content, label, value, () -> {
            sheet.dismiss();
            run.run();
        });
    }

    /**
     * Runs one file task on the worker, then shows its message, or a failure message if it threw,
     * and reloads the list.
     */
    private void work(Task task) {
        if (busy) return;
        busy = true;
        ui.enabled(list, false);
        worker.execute(() -> {
            String message = "완료하지 못했어요. 다시 시도해 주세요.";
            try {
                message = task.run();
            } catch (Exception ignored) {}
            String finalMessage = message;
            main.post(() -> {
                if (destroyed) return;
                busy = false;
                if (!albumReady()) return;
                ui.toast(finalMessage);
                load();
            });
        });
    }

    @Override protected void onDestroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        worker.shutdown();
        super.onDestroy();
    }
}
