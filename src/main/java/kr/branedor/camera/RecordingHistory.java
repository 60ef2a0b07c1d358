/*
 * Keeps a log of video recordings as a JSON array in an AtomicFile under the no-backup directory,
 * newest first and capped at 40 entries. begin adds an open entry and finish closes it with its
 * results. list closes any open entry whose id is not in ACTIVE, which holds only recordings begun
 * in this process, so records left open by a killed process show as interrupted. unread and seen
 * track which closed entries the user has viewed. Every method that touches the file or ACTIVE is
 * synchronized on the class.
 */
package kr.branedor.camera;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecordingHistory {
    private static final int LIMIT = 40;
    /**
     * Held in memory only, so it is empty after the process restarts; that is how list tells a
     * live recording from an abandoned one.
     */
    private static final Set<String> ACTIVE = new HashSet<>();

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "recording-history.json"));
    }

    private static JSONArray read(Context context) throws IOException {
        AtomicFile file = file(context);
        // AtomicFile keeps a copy with a .bak suffix while a write is in progress. Checking both
        // files means the log is still read when the base file is missing but the backup survives.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return new JSONArray();
        try {
            // A corrupt file becomes an IOException, so callers handle a single failure type.
            return new JSONArray(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw new IOException("촬영 기록을 읽지 못했어요.", error);
        }
    }

    private static void write(Context context, JSONArray entries) throws IOException {
        AtomicFile file = file(context);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(entries.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException error) {
            // failWrite discards the partial new file so the previous contents stay in place.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    static synchronized String begin(Context context) throws IOException {
        try {
            String id = UUID.randomUUID().toString();
            JSONArray old = read(context);
            JSONArray next = new JSONArray();
            next.put(new JSONObject().put("id", id).put("date", System.currentTimeMillis()).put("open", true).put("read", false));
            // The new entry takes the first slot and at most 39 old ones follow. With 40 stored,
            // the oldest is dropped and the count stays 40.
            for (int index = 0; index < Math.min(old.length(), LIMIT - 1); index++) next.put(old.getJSONObject(index));
            write(context, next);
            // The id is registered only after the write succeeds, so a failed begin leaves no id
            // that list would treat as live.
            ACTIVE.add(id);
            return id;
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    static synchronized void finish(Context context, String id, long duration, int saved, int retained, String reason) throws IOException {
        if (id == null) return;
        try {
            JSONArray entries = read(context);
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                // Only an open entry with this id is closed. A closed or already trimmed id writes
                // nothing.
                if (!id.equals(entry.optString("id")) || !entry.optBoolean("open")) continue;
                if (reason == null) {
                    if (saved > 0) reason = "촬영 종료 · 저장 완료";
                    else reason = "촬영 취소";
                }
                // read is reset so the finished result shows as unread, and a negative duration is
                // stored as 0.
                entry.put("open", false).put("duration", Math.max(0, duration))
                        .put("saved", saved).put("retained", retained).put("reason", reason).put("read", false);
                write(context, entries);
                return;
            }
        } catch (JSONException error) {
            throw new IOException(error);
        } finally {
            // This runs even when reading or writing fails, so a finished id never keeps its entry
            // from later being marked interrupted.
            ACTIVE.remove(id);
        }
    }

    static synchronized JSONArray list(Context context) throws IOException {
        try {
            JSONArray entries = read(context);
            boolean changed = false;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                // An open entry is closed here only if its id is not live in this process, and
                // saved and retained become −1 to mark the counts as unknown.
                if (!entry.optBoolean("open") || ACTIVE.contains(entry.optString("id"))) continue;
                entry.put("open", false).put("interrupted", true).put("saved", -1).put("retained", -1)
                        .put("reason", "종료 결과를 확인하지 못했어요. 앱 강제 종료·전원 종료 등이 원인일 수 있어요. 앨범과 영상 복구에서 파일을 확인해 주세요.");
                changed = true;
            }
            // The file is written back only when something changed, so plain viewing does not
            // rewrite it.
            if (changed) write(context, entries);
            return entries;
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    static synchronized boolean unread(Context context) throws IOException {
        JSONArray entries = list(context);
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            // Because list runs first, entries abandoned by an earlier process count as closed and
            // unread.
            if (!entry.optBoolean("open") && !entry.optBoolean("read")) return true;
        }
        return false;
    }

    static synchronized void seen(Context context, JSONArray displayed) throws IOException {
        try {
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < displayed.length(); index++) {
                // Only entries that were closed when displayed are marked. An entry still open in
                // the snapshot stays unread, so its final result is noticed later.
                if (!displayed.getJSONObject(index).optBoolean("open")) ids.add(displayed.getJSONObject(index).getString("id"));
            }
            JSONArray entries = read(context);
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                // Entries are matched by id against a fresh read, so entries added since the
                // snapshot keep their own state.
                if (ids.contains(entry.optString("id"))) entry.put("read", true);
            }
            write(context, entries);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }
}
