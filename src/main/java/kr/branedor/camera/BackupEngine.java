/*
 * Backs up the album's photos and videos to Drive as encrypted items, and restores them. backup
 * first checks the signed-in account and the current vault file. It then maps completed remote
 * items by item id and encrypts and uploads each local entry that is missing. For each item it
 * keeps an .enc file and a .json state file in the backup folder, so an interrupted upload can
 * resume with the same ciphertext and upload session. restore downloads and decrypts every item
 * and skips any digest already in the album. Both call check.check() between steps so the caller
 * can abort by throwing.
 */
package kr.branedor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupEngine {
    /**
     * Returns an empty object when the file is missing, unreadable or not valid JSON, so callers
     * treat any bad state as having no saved progress.
     */
    static JSONObject readState(File file) {
        try {
            return new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Writes through AtomicFile so an interrupted write leaves the previous contents in place; on
     * failure the partial write is discarded and the exception rethrown.
     */
    static void saveState(File file, JSONObject next) throws Exception {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(next.toString().getBytes("UTF-8"));
            atomic.finishWrite(output);
        } catch (Exception e) {
            if (output != null) atomic.failWrite(output);
            throw e;
        }
    }

    /**
     * Publishes the "total" and "verified" counters and status text through prefs while it runs;
     * the key is zeroed in finally whatever the outcome.
     */
    static void backup(Context context, BackupCrypto.Check check) throws Exception {
        SharedPreferences prefs = BackupState.prefs(context);
        String account = prefs.getString("account", "");
        String vault = prefs.getString("vault", "");
        String token = DriveAuth.token(context, account);
        DriveStore store = new DriveStore(token, check);
        byte[] key = BackupState.key(context);
        try {
            // Stops before any upload if the token belongs to an account other than the one stored
            // in prefs.
            if (!account.equalsIgnoreCase(store.account()))
                throw new IOException("Account mismatch");
            boolean current = false;
            // At least one complete vault file must carry the MD5 recorded in prefs, otherwise the
            // remote recovery data no longer matches and nothing is uploaded.
            for (JSONObject vaultFile : store.list("vault", vault))
                if (DriveStore.complete(vaultFile)
                        && vaultFile.optString("md5Checksum").equals(prefs.getString("vaultMd5", "")))
                    current = true;
            if (!current) throw new IOException("Recovery key missing or changed");
            HashMap<String, JSONObject> remote = new HashMap<>();
            // Incomplete remote items are left out of the map, so their media is uploaded again.
            for (JSONObject one : store.list("item", vault))
                if (DriveStore.complete(one))
                    remote.put(one.getJSONObject("appProperties").optString("item"), one);
            List<AlbumFiles.Entry> media = MediaAlbum.files(context).list(false);
            File folder = BackupState.folder(context);
            int verified = 0;
            int total = media.size();
            prefs.edit().putInt("total", total).putInt("verified", 0).apply();
            for (AlbumFiles.Entry entry : media) {
                check.check();
                String digest = BackupCrypto.hash(entry.file, "SHA-256", check);
                // The id depends on the key, content digest, date and duration, so the same media
                // yields the same id on every run; that lets it match remote items and the local
                // .enc and .json names.
                String id = BackupCrypto.itemId(key, digest, entry.date, entry.duration);
                File encrypted = new File(folder, id + ".enc");
                File pending = new File(folder, id + ".json");
                if (!remote.containsKey(id)) {
                    BackupState.status(context, "백업 중 · " + verified + " / " + total + "개 확인됨");
                    JSONObject state = readState(pending);
                    String cipherMd5;
                    // A previous .enc is reused only if its state names the same vault and its MD5
                    // still matches; a run cut off mid-upload resumes here without re-encrypting.
                    if (encrypted.isFile() && state.optString("vault").equals(vault)
                            && state.optString("md5").equals(BackupCrypto.hash(encrypted, "MD5", check))) {
                        cipherMd5 = state.getString("md5");
                    } else {
                        // The fresh state has no "session", so the upload below starts from
                        // scratch.
                        state = new JSONObject();
                        BackupCrypto.encrypt(entry.file, encrypted, key,
                                new BackupCrypto.Metadata(entry.file.getName(),
                                        entry.file.getName().endsWith(".mp4"), entry.date,
                                        entry.duration, entry.file.length(), digest), check);
                        cipherMd5 = BackupCrypto.hash(encrypted, "MD5", check);
                        // Saved before uploading so the ciphertext MD5 survives an interruption
                        // and the next run can reuse the file.
                        saveState(pending, state.put("vault", vault).put("md5", cipherMd5));
                    }
                    JSONObject properties = DriveStore.properties("item", vault)
                            .put("item", id).put("cipherMd5", cipherMd5);
                    JSONObject metadata = new JSONObject().put("name", id + ".pnc-media")
                            .put("mimeType", "application/octet-stream")
                            .put("parents", new JSONArray().put(prefs.getString("folder", "")))
                            .put("appProperties", properties);
                    // Effectively final copy for the callback below.
                    JSONObject tracked = state;
                    // Whenever upload reports a session, it is written into the state file, so a
                    // later run can pass it back and resume.
                    store.upload(encrypted, metadata, tracked.optString("session", null), session -> {
                        tracked.put("session", session);
                        saveState(pending, tracked);
                    });
                }
                // The item is on Drive now; drop the local encrypted copy and its state.
                encrypted.delete();
                new AtomicFile(pending).delete();
                // Counts both items already on Drive and ones uploaded just now.
                prefs.edit().putInt("verified", ++verified).apply();
            }
            // commit rather than apply, so the final status is written before the method returns.
            prefs.edit().putLong("lastComplete", System.currentTimeMillis())
                    .putString("status", media.isEmpty()
                            ? "백업할 사진·동영상이 없어요."
                            : "백업 완료 · " + verified + "개를 드라이브에서 확인했어요.")
                    .commit();
        } catch (DriveStore.DriveError error) {
            // On a 401 the token is passed to DriveAuth.clear before the error is rethrown.
            if (error.code == 401) DriveAuth.clear(context, token);
            throw error;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Returns {restored, duplicates, failed}. Every local file is hashed first so duplicates are
     * detected against the album. A failure on one item is counted and the loop moves on.
     * InterruptedIOException and DriveError end the whole run.
     */
    static int[] restore(Context context, DriveStore store, String vault, byte[] key,
            BackupCrypto.Check check) throws Exception {
        AlbumFiles files = MediaAlbum.files(context);
        Set<String> local = new HashSet<>();
        int restored = 0, duplicates = 0, failed = 0;
        for (AlbumFiles.Entry entry : files.list(false))
            local.add(BackupCrypto.hash(entry.file, "SHA-256", check));
        List<JSONObject> items = store.list("item", vault);
        for (JSONObject item : items) {
            check.check();
            // Example: after 2 restored and 1 duplicate, the status shows item 4 of the list size.
            BackupState.status(context, "복원 확인 중 · " + (restored + duplicates + failed + 1)
                    + " / " + items.size());
            File encrypted = File.createTempFile("restore-", ".enc", BackupState.folder(context));
            File plain = files.pending();
            try {
                if (!DriveStore.complete(item)) throw new IOException("Incomplete cloud backup");
                store.download(item, encrypted);
                BackupCrypto.Metadata metadata = BackupCrypto.decrypt(encrypted, plain, key, check);
                // continue still runs finally, so both temp files are deleted.
                if (local.contains(metadata.digest)) {
                    duplicates++;
                    continue;
                }
                // Throws for media that won't parse, which is counted as failed.
                validateMedia(plain, metadata.video);
                files.commit(plain, metadata.video, metadata.date, metadata.duration,
                        "backup:" + vault, metadata.digest);
                // A second copy of the same media later in the list then counts as a duplicate.
                local.add(metadata.digest);
                restored++;
            } catch (InterruptedIOException shutdown) {
                throw shutdown;
            } catch (DriveStore.DriveError error) {
                throw error;
            } catch (Exception error) {
                failed++;
            } finally {
                encrypted.delete();
                plain.delete();
            }
        }
        return new int[] { restored, duplicates, failed };
    }

    /**
     * Reads only headers: a video must report a video track, and a photo must decode to a positive
     * width and height.
     */
    private static void validateMedia(File file, boolean video) throws Exception {
        if (video) {
            try (MediaMetadataRetriever media = new MediaMetadataRetriever()) {
                media.setDataSource(file.getAbsolutePath());
                if (media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null)
                    throw new IOException("Invalid video");
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Invalid photo");
        }
    }
}
