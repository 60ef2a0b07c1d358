/*
 * Moves photos and videos that the app once saved to the shared gallery into its private album, in
 * two steps: copy first, then delete the originals. load queries LegacyAlbum on a single worker
 * thread and posts the list back to the main thread. copyOriginals streams each item into a
 * pending file, hashes it, checks that it decodes as media, and commits it along with its source
 * URI and digest. verifyAndRemove deletes only originals whose current content hash matches an
 * intact imported copy. The busy flag is changed only on the main thread and keeps these jobs from
 * overlapping. The volatile destroyed flag stops worker loops and posted callbacks after
 * onDestroy.
 */
package kr.branedor.camera;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImportActivity extends ProtectedAlbumActivity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single-thread executor runs load, copy and verify jobs one at a time, in the order they
     * are submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the result of the last load, replaced as a whole each time; it is owned by the main
     * thread, and worker jobs read only copies of it.
     */
    private final ArrayList<LegacyAlbum.Item> originals = new ArrayList<>();
    private TextView status, list;
    private Button copy, remove;
    private boolean busy;
    /**
     * Number of URIs in the outstanding system delete request; it is saved in the instance state
     * so the toast in onActivityResult can still report it after the activity is recreated.
     */
    private int pendingDeleteCount;
    /**
     * Volatile because worker threads poll it inside their copy, hash and delete loops.
     */
    private volatile boolean destroyed;

    @Override
    protected void onAlbumCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) pendingDeleteCount = savedInstanceState.getInt("deleteCount");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(CameraStyle.BG);
        getWindow().setNavigationBarColor(CameraStyle.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(16));
        root.setBackgroundColor(CameraStyle.BG);
        // On API 30+ the window no longer fits system windows, so the base padding is increased by
        // the system-bar and cutout insets; on older versions the base padding stays as it is.
        root.setOnApplyWindowInsetsListener((v, inset) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets in = inset.getInsets(WindowInsets.Type.systemBars() |
                    WindowInsets.Type.displayCutout());
                root.setPadding(dp(20) + in.left, in.top + dp(12),
                    dp(20) + in.right, in.bottom + dp(16));
            }
            return inset;
        });
        Button back = new Button(this);
        back.setText("‹ 앱 앨범으로 돌아가기");
        back.setSoundEffectsEnabled(false);
        back.setOnClickListener(v -> finish());
        root.addView(back);
        root.addView(text("이전 촬영 가져오기", 23));
        root.addView(text("이전 버전이 갤러리에 저장한 사진·동영상만 앱 내부로 복사해요. " +
            "새 촬영은 앱 앨범에 저장돼요.\n\n" +
            "1. 앱 앨범에 복사\n2. 복사본을 확인한 뒤 갤러리 원본 삭제\n\n" +
            "구글 포토에 이미 백업된 사본은 별도로 남을 수 있어요. 앱 삭제·데이터 초기화 " +
            "시 내부 앨범도 삭제돼요.", 14));
        status = text("이전 촬영 목록을 확인하고 있어요…", 14);
        status.setTextColor(CameraStyle.ACCENT); root.addView(status);
        ScrollView scroll = new ScrollView(this); list = text("", 12);
        scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        copy = new Button(this); copy.setText("1. 앱 앨범에 복사");
        copy.setOnClickListener(v -> copyOriginals());
        copy.setSoundEffectsEnabled(false); root.addView(copy);
        remove = new Button(this);
        remove.setText("2. 확인된 갤러리 원본 삭제");
        remove.setOnClickListener(v -> confirmRemove());
        remove.setSoundEffectsEnabled(false); root.addView(remove);
        for (Button b : new Button[]{back, copy, remove}) {
            b.setBackgroundTintList(null);
            CameraStyle.button(this, b, b == copy);
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
            lp.topMargin = dp(8); b.setLayoutParams(lp);
        }
        // requestApplyInsets makes the listener run for the first layout; load then starts with
        // both action buttons disabled.
        setContentView(root); root.requestApplyInsets(); load();
    }

    /**
     * Converts dp to pixels with rounding, e.g. dp(20) at density 2.625 is 52.5, which rounds to
     * 53.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(size);
        t.setTextColor(Color.WHITE); t.setPadding(0, dp(8), 0, dp(8));
        t.setLineSpacing(dp(3), 1); return t;
    }

    /**
     * Both actions stay disabled while a job runs or when there is nothing to import.
     */
    private void buttons() {
        copy.setEnabled(!busy && !originals.isEmpty());
        remove.setEnabled(!busy && !originals.isEmpty());
    }

    /**
     * If the query fails, the list is left empty and the error text replaces the count; no
     * cancellation signal is passed, so the query runs to completion.
     */
    private void load() {
        busy = true; buttons();
        worker.execute(() -> {
            List<LegacyAlbum.Item> result = new ArrayList<>(); String error = null;
            try { result = LegacyAlbum.query(getContentResolver(), null); }
            catch (Exception e) { error = "이전 촬영 파일을 읽지 못했어요. 앱을 삭제 후 재설치했다면 접근하지 못할 수 있어요."; }
            List<LegacyAlbum.Item> finalResult = result; String finalError = error;
            ui.post(() -> {
                // Posted results are dropped once the activity is destroyed, so views are never
                // updated after teardown.
                if (destroyed) return;
                originals.clear(); originals.addAll(finalResult); busy = false; buttons();
                status.setText(finalError != null ? finalError : originals.isEmpty() ?
                    "가져올 이전 촬영이 없어요." : "이전 촬영 " + originals.size() + "개 · 먼저 복사해 주세요.");
                StringBuilder names = new StringBuilder();
                for (LegacyAlbum.Item item : originals) names.append(
                    item.video ? "동영상  " : "사진  ").append(item.name).append('\n');
                list.setText(names.toString());
            });
        });
    }

    /**
     * Writes and hashes the same bytes in one pass and returns the hex SHA-256 of everything read;
     * the destroyed flag is checked once per 64 KiB chunk.
     */
    private String copyStream(InputStream in, File out) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileOutputStream write = new FileOutputStream(out)) {
            byte[] buffer = new byte[65536]; int count;
            while ((count = in.read(buffer)) != -1) {
                if (destroyed) throw new IOException("Import cancelled");
                write.write(buffer, 0, count); digest.update(buffer, 0, count);
            }
            // Flush and fsync before closing, so the bytes are on storage before AlbumFiles.digest
            // reads the file back for verification.
            write.flush(); write.getFD().sync();
        }
        return hex(digest.digest());
    }

    /**
     * Reads the source URI again to hash its current content; a null stream or cancellation
     * throws, and the caller then skips that pair.
     */
    private String sourceDigest(Uri uri) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("No input");
            byte[] buffer = new byte[65536]; int count;
            while ((count = in.read(buffer)) != -1) {
                if (destroyed) throw new IOException("Cancelled");
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase digits, e.g. -1 becomes "ff"
        // and 10 becomes "0a"; a SHA-256 digest gives 64 characters.
        for (byte item : bytes) value.append(String.format(Locale.US, "%02x", item & 0xff));
        return value.toString();
    }

    private void copyOriginals() {
        if (busy) return; busy = true; buttons();
        final ArrayList<LegacyAlbum.Item> snapshot = new ArrayList<>(originals);
        worker.execute(() -> {
            int copiedCount = 0, failed = 0;
            // Cancellation ends the loop early, and the remaining items count as neither copied
            // nor failed.
            for (int i = 0; i < snapshot.size() && !destroyed; i++) {
                final int position = i + 1, total = snapshot.size();
                final LegacyAlbum.Item source = snapshot.get(i);
                // Progress reads, for example, "3 / 10" followed by the file name.
                ui.post(() -> { if (!destroyed) status.setText(
                    position + " / " + total + " 복사 중 · " + source.name); });
                File temp = null;
                try {
                    AlbumFiles files = MediaAlbum.files(this); temp = files.pending();
                    String digest;
                    try (InputStream in = getContentResolver().openInputStream(source.uri)) {
                        if (in == null) throw new IOException("No input");
                        digest = copyStream(in, temp);
                    }
                    // The hash of the stream must equal the value AlbumFiles.digest returns for
                    // the written file; a mismatch counts as a failure.
                    if (!digest.equals(AlbumFiles.digest(temp))) throw new IOException("Copy verification failed");
                    long duration = 0;
                    if (source.video) {
                        try (MediaMetadataRetriever r = new MediaMetadataRetriever()) {
                            r.setDataSource(temp.getAbsolutePath());
                            // Long.parseLong throws NumberFormatException on a missing duration,
                            // so such videos fall into the failure count.
                            duration = Long.parseLong(r.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION));
                            if (duration <= 0 || r.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null)
                                throw new IOException("Invalid video");
                        }
                    } else {
                        // A decode of the bounds only; non-positive dimensions mean the file is
                        // not a decodable image.
                        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(temp.getAbsolutePath(), o);
                        if (o.outWidth <= 0 || o.outHeight <= 0) throw new IOException("Invalid photo");
                    }
                    // An entry with the same source URI and digest, whose file still hashes to
                    // that digest, means the item was already imported; it is counted as copied
                    // but not committed again, so repeated runs add no duplicates.
                    boolean alreadyImported = false;
                    for (AlbumFiles.Entry entry : files.list(false)) {
                        if (entry.source.equals(source.uri.toString()) &&
                            entry.digest.equals(digest) && digest.equals(AlbumFiles.digest(entry.file))) {
                            alreadyImported = true; break;
                        }
                    }
                    // The stored source URI and digest are what verifyAndRemove later matches
                    // against the gallery original.
                    if (!alreadyImported) files.commit(temp, source.video, source.date, duration,
                        source.uri.toString(), digest);
                    copiedCount++;
                } catch (Exception e) { failed++; }
                finally { if (temp != null && temp.exists()) temp.delete(); }
            }
            // A backup is requested only when at least one item was copied, while CloudAlbum is
            // requested after every run.
            if (copiedCount > 0) BackupState.request(this);
            CloudAlbum.request(this);
            int done = copiedCount, lost = failed;
            ui.post(() -> { if (destroyed) return; busy = false; buttons();
                status.setText(done + "개를 앱 앨범에 보관했어요." +
                    (lost > 0 ? " " + lost + "개 실패." : "") +
                    "\n갤러리 원본은 아직 남아 있어요. 앱 사본을 확인한 뒤 원본 삭제를 선택하세요.");
            });
        });
    }

    private void confirmRemove() {
        if (busy) return;
        new AlertDialog.Builder(this).setTitle("복사한 파일의 갤러리 원본 삭제")
            .setMessage("앱 내부 사본과 원본의 내용이 같은 항목만 확인해서 삭제해요. 갤러리 원본은 영구 삭제되며 앱 내부 사본은 유지돼요.\n\n" +
                "이미 구글 포토에 백업된 사본은 이 작업으로 삭제하지 않아요.")
            .setNegativeButton("취소", null).setPositiveButton("확인 후 삭제", (dialog, option) -> verifyAndRemove()).show();
    }

    /**
     * An original is queued only if some imported entry names its URI as source, has a non-empty
     * digest, still hashes to that digest, and the source's current hash matches as well; an
     * exception on one pair just moves on to the next entry, and a failed listing is reported.
     */
    private void verifyAndRemove() {
        busy = true; buttons();
        status.setText("앱 사본과 원본 내용을 다시 비교하고 있어요…");
        final ArrayList<LegacyAlbum.Item> snapshot = new ArrayList<>(originals);
        worker.execute(() -> {
            final ArrayList<Uri> uris = new ArrayList<>();
            boolean listed = true;
            try {
                List<AlbumFiles.Entry> imported = MediaAlbum.files(this).list(false);
                for (LegacyAlbum.Item original : snapshot) {
                    // At most 2000 URIs are collected per run; later originals are left for
                    // another run.
                    if (destroyed || uris.size() >= 2000) break;
                    for (AlbumFiles.Entry copy : imported) {
                        if (!copy.source.equals(original.uri.toString()) || copy.digest.isEmpty()) continue;
                        try {
                            if (copy.digest.equals(AlbumFiles.digest(copy.file)) &&
                                copy.digest.equals(sourceDigest(original.uri))) {
                                uris.add(original.uri); break;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Exception e) { listed = false; }
            boolean verified = listed;
            // Below API 30 each URI is deleted directly, and only calls that remove at least one
            // row are counted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                int deleted = 0;
                for (Uri uri : uris) if (!destroyed) {
                    try { deleted += getContentResolver().delete(uri, null, null) > 0 ? 1 : 0; }
                    catch (Exception ignored) {}
                }
                int count = deleted;
                // busy is cleared here, and load sets it again and refreshes the buttons itself.
                ui.post(() -> { if (destroyed) return; busy = false;
                    Toast.makeText(this, !verified && count == 0 ? "앱 사본을 확인하지 못했어요. 다시 시도해 주세요."
                        : count + "개의 갤러리 원본을 삭제했어요.", Toast.LENGTH_LONG).show();
                    load();
                });
                return;
            }
            // On API 30+ deletion goes through the system confirmation built by
            // createDeleteRequest, and the user's answer arrives in onActivityResult under request
            // code 721.
            ui.post(() -> {
                if (destroyed) return;
                if (uris.isEmpty()) {
                    busy = false; buttons();
                    status.setText(!verified ? "앱 사본을 확인하지 못했어요. 다시 시도해 주세요."
                        : "삭제할 수 있는 원본이 없어요. 먼저 앱 앨범에 복사하고 사본이 휴지통에 있지 않은지 확인해 주세요.");
                    return;
                }
                // The count is stored before launching, so it survives recreation while the system
                // dialog is shown.
                try { pendingDeleteCount = uris.size();
                    startIntentSenderForResult(MediaStore.createDeleteRequest(
                        getContentResolver(), uris).getIntentSender(), 721, null, 0, 0, 0);
                }
                catch (Exception e) { busy = false; buttons();
                    status.setText("원본 삭제를 요청하지 못했어요. 앱 사본은 유지돼요.");
                }
            });
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the delete request is handled here; the toast reports the number of URIs requested,
        // then the list is reloaded to show what remains.
        if (requestCode != 721) return; busy = false;
        Toast.makeText(this, resultCode == RESULT_OK ? 
            pendingDeleteCount + "개의 갤러리 원본을 삭제했어요." : "원본 삭제를 취소했어요.",
            Toast.LENGTH_LONG).show();
        pendingDeleteCount = 0; load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("deleteCount", pendingDeleteCount);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() { destroyed = true; worker.shutdown(); ui.removeCallbacksAndMessages(null); super.onDestroy(); }
}
