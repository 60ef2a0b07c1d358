/*
 * Links the device to a cloud album and keeps local camera media and the server's media in step in
 * both directions. begin creates a random token, stores it sealed, and returns a connect link that
 * carries only the token's SHA-256 hash. confirm then fetches the server account, pins it in
 * preferences, and turns on syncing and job scheduling. Every request goes through connection,
 * which attaches the decrypted token as a bearer credential, and response, which caps and parses
 * the JSON reply. sync uploads local files the server lacks, then pages through the server list
 * and downloads items missing locally, polling a Check callback that can stop it.
 */
package kr.branedor.camera;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudAlbum {
    static final String ORIGIN = "https://cloud.example";
    /**
     * CloudJob holds this for a whole sync so that runs it starts do not overlap; working is true
     * while such a run is inside sync.
     */
    static final Object LOCK = new Object();
    static volatile boolean working;
    /**
     * sync and copy poll this stop hook, and any exception it throws ends the run. During an
     * upload the exception is caught as that file's failure, so the check before the next file is
     * what stops the loop.
     */
    interface Check { void run() throws Exception; }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("investment-camera", Context.MODE_PRIVATE); }
    static void status(Context c, String s) { prefs(c).edit().putString("status", s).apply(); }
    /**
     * Returns the empty string when nothing is stored. The stored value is Base64 of a 12-byte GCM
     * nonce followed by the ciphertext and its 128-bit tag, decrypted with an Android keystore
     * key. A tampered value makes doFinal throw instead of returning wrong text.
     */
    static String token(Context c) throws Exception {
        String s = prefs(c).getString("token", ""); if (s.isEmpty()) return "";
        byte[] e = Base64.decode(s, Base64.DEFAULT); KeyStore k = KeyStore.getInstance("AndroidKeyStore"); k.load(null);
        Cipher d = Cipher.getInstance("AES/GCM/NoPadding");
        d.init(Cipher.DECRYPT_MODE, k.getKey(BackupState.ALIAS, null), new GCMParameterSpec(128, Arrays.copyOf(e, 12)));
        return new String(d.doFinal(Arrays.copyOfRange(e, 12, e.length)), "UTF-8");
    }
    /**
     * Gives the lowercase hex SHA-256 of the token's UTF-8 bytes, always 64 characters, so the
     * link carries this digest and not the raw token.
     */
    static String hash(String token) throws Exception {
        byte[] b = MessageDigest.getInstance("SHA-256").digest(token.getBytes("UTF-8")); StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format(Locale.US, "%02x", x & 255)); return out.toString();
    }
    /**
     * Turns 32 random bytes into a 64-character hex token, stores it sealed, and resets linked and
     * enabled to false, so a previous link stops syncing until confirm succeeds. commit rather
     * than apply means the link is returned only after the token is written.
     */
    static String begin(Context c) throws Exception {
        byte[] b = new byte[32]; new SecureRandom().nextBytes(b); StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format(Locale.US, "%02x", x & 255)); String token = out.toString();
        if (!prefs(c).edit().putString("token", BackupState.sealKey(c, token.getBytes("UTF-8"))).putBoolean("linked", false).putBoolean("enabled", false).commit()) throw new IOException("연결 정보를 저장하지 못했어요.");
        return ORIGIN + "/camera/connect?hash=" + hash(token) + "&name=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&created=" + System.currentTimeMillis();
    }
    /**
     * Redirects are not followed, so a 3xx reply reaches response as a non-2xx code and fails
     * there. The caller must disconnect the returned connection.
     */
    static HttpURLConnection connection(Context c, String path, String method) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        h.setInstanceFollowRedirects(false); h.setConnectTimeout(20000); h.setReadTimeout(45000); h.setRequestMethod(method);
        h.setRequestProperty("Authorization", "Bearer " + token(c)); return h;
    }
    /**
     * Reads the error stream for codes 400 and above, and fails once the body would pass 262,144
     * bytes. The body must be JSON even on failure. For a non-2xx code its error field becomes the
     * exception message, with a generic fallback. An empty body fails parsing and gives the
     * generic message.
     */
    static JSONObject response(HttpURLConnection h) throws Exception {
        int code = h.getResponseCode();
        InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) try (InputStream source = in) {
            byte[] b = new byte[4096]; int n; while ((n = source.read(b)) != -1) {
                if (body.size() + n > 256 * 1024) throw new IOException("응답이 너무 큽니다.");
                body.write(b, 0, n);
            }
        }
        JSONObject json; try { json = new JSONObject(body.toString("UTF-8")); } catch (Exception e) { throw new IOException("서버 연결을 확인해 주세요."); }
        if (code < 200 || code >= 300) throw new IOException(json.optString("error", "서버 연결을 확인해 주세요."));
        return json;
    }
    /**
     * Sends GET when body is null and otherwise POST with a fixed-length UTF-8 JSON body; the
     * finally block disconnects even when response throws.
     */
    static JSONObject json(Context c, String path, JSONObject body) throws Exception {
        HttpURLConnection h = connection(c, path, body == null ? "GET" : "POST");
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes("UTF-8"); h.setDoOutput(true);
                h.setRequestProperty("Content-Type", "application/json"); h.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = h.getOutputStream()) { out.write(data); }
            }
            return response(h);
        } finally { h.disconnect(); }
    }
    /**
     * Pins the server account on first success, and refuses a later confirm with a different
     * account before any flag changes. After the flags are committed it starts both the periodic
     * job and an immediate one-off run.
     */
    static void confirm(Context c) throws Exception {
        String account = json(c, "/api/camera/connect", null).getString("account"), recorded = prefs(c).getString("account", "");
        if (!recorded.isEmpty() && !recorded.equals(account)) throw new IOException("이 앨범에 처음 연결한 투자노트 계정으로 로그인해 주세요. 다른 계정에 사진이 섞이지 않도록 연결을 중단했어요.");
        if (!prefs(c).edit().putString("account", account).putBoolean("linked", true).putBoolean("enabled", true).commit()) throw new IOException("연결 설정 저장 실패");
        schedule(c); request(c);
    }
    /**
     * True only when linked, enabled and a network is active. With the wifi preference on, its
     * default, a metered network is refused: on mobile data wifi=true gives false and wifi=false
     * gives true.
     */
    static boolean allowed(Context c) {
        if (!prefs(c).getBoolean("enabled", false) || !prefs(c).getBoolean("linked", false)) return false;
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE); if (cm.getActiveNetwork() == null) return false;
        return !prefs(c).getBoolean("wifi", true) || !cm.isActiveNetworkMetered();
    }
    /**
     * In this shared base, the network type follows the wifi preference, storage must not be low,
     * and retries back off exponentially from 30 seconds.
     */
    static JobInfo.Builder job(Context c, int id) {
        return new JobInfo.Builder(id, new ComponentName(c, CloudJob.class)).setRequiredNetworkType(prefs(c).getBoolean("wifi", true) ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY).setRequiresStorageNotLow(true).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
    }
    /**
     * Id 7412 is the persisted 15-minute periodic job and 7411 the one-off job from request;
     * disabling or unlinking cancels both. A failure shows up only as a status message.
     */
    static void schedule(Context c) {
        try {
            JobScheduler s = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (prefs(c).getBoolean("enabled", false) && prefs(c).getBoolean("linked", false))
                s.schedule(job(c, 7412).setPersisted(true).setPeriodic(15 * 60_000).build());
            else { s.cancel(7411); s.cancel(7412); }
        } catch (Exception e) { status(c, "자동 예약 실패 · 지금 동기화를 눌러 주세요."); }
    }
    /**
     * Queues job 7411 to start no sooner than 2 seconds from now; scheduling the same id again
     * replaces a pending one, and errors are ignored.
     */
    static void request(Context c) {
        try { if (prefs(c).getBoolean("enabled", false) && prefs(c).getBoolean("linked", false)) ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job(c, 7411).setMinimumLatency(2000).build()); } catch (Exception ignored) {}
    }
    /**
     * Checks the server account again before touching files, so an account mismatch stops the run.
     * Upload failures are kept in failure, the last one winning, and are thrown only after the
     * download phase, so last is recorded only for a run without failures.
     */
    static void sync(Context c, Check check) throws Exception {
        if (!allowed(c)) throw new IOException("Wi-Fi 연결 또는 자동 동기화 설정을 확인해 주세요.");
        if (!json(c, "/api/camera/connect", null).getString("account").equals(prefs(c).getString("account", ""))) throw new IOException("계정이 달라 동기화를 중단했어요.");
        // local collects the digest of every hashed local file, so the download phase skips
        // anything the device already has.
        AlbumFiles files = MediaAlbum.files(c); Set<String> local = new HashSet<>(); int up = 0, down = 0, large = 0; String failure = "";
        for (AlbumFiles.Entry e : files.list(false)) {
            check.run(); if (!allowed(c)) throw new IOException("동기화 일시 중지");
            // Files over 67,108,864 bytes (64 MiB) are only counted and are never hashed or
            // uploaded.
            if (e.file.length() > 64L * 1024 * 1024) { large++; continue; }
            String id = AlbumFiles.digest(e.file); local.add(id);
            try {
                JSONObject meta = new JSONObject().put("id", id).put("bytes", e.file.length())
                        .put("mime", e.file.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg").put("date", e.date).put("duration", e.duration);
                // ready means the server already holds this digest, so an unchanged file is
                // uploaded once. The seen flag also stops the file being downloaded back.
                if (json(c, "/api/camera/media", meta).getBoolean("ready")) { prefs(c).edit().putBoolean("seen:" + id, true).apply(); continue; }
                status(c, "사진·동영상 올리는 중 · " + e.file.getName());
                HttpURLConnection h = connection(c, "/api/camera/file/" + id, "PUT");
                try {
                    h.setDoOutput(true); h.setFixedLengthStreamingMode(e.file.length()); h.setRequestProperty("Content-Type", meta.getString("mime"));
                    // copy enforces exactly the declared length, matching the fixed-length
                    // streaming mode set above.
                    try (InputStream in = new FileInputStream(e.file); OutputStream out = h.getOutputStream()) { copy(in, out, check, e.file.length()); }
                    response(h); up++;
                } finally { h.disconnect(); }
                prefs(c).edit().putBoolean("seen:" + id, true).apply();
            } catch (IOException e2) { failure = e2.getMessage(); }
        }
        // Entries from list(true) are only hashed into local and never uploaded, so they are also
        // excluded from downloads.
        for (AlbumFiles.Entry e : files.list(true)) { check.run(); local.add(AlbumFiles.digest(e.file)); }
        // Paging starts with an empty cursor and ends when the server returns a null next.
        String cursor = "";
        do {
            check.run(); JSONObject page = json(c, "/api/camera/media?after=" + cursor, null);
            prefs(c).edit().putLong("used", page.optLong("used")).apply(); JSONArray items = page.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                check.run(); JSONObject item = items.getJSONObject(i); String id = item.getString("id");
                // Items skipped by digest or seen flag need no transfer, so allowed is checked
                // only before a real download.
                if (local.contains(id) || prefs(c).getBoolean("seen:" + id, false)) continue; if (!allowed(c)) throw new IOException("동기화 일시 중지");
                long bytes = item.getLong("bytes"); if (bytes < 1 || bytes > 64L * 1024 * 1024) throw new IOException("지원 범위를 넘는 파일입니다.");
                // Needs the item's size plus a 32 MiB margin free; for example, a 10 MiB item
                // needs 42 MiB usable.
                if (c.getNoBackupFilesDir().getUsableSpace() < bytes + 32L * 1024 * 1024) throw new IOException("기기 저장 공간이 부족해요.");
                File tmp = files.pending(); HttpURLConnection h = connection(c, "/api/camera/file/" + id, "GET");
                try {
                    // Only exactly 200 is accepted, and response is bypassed because this body is
                    // raw media, not JSON.
                    if (h.getResponseCode() != 200) throw new IOException("사진을 내려받지 못했어요. 다시 시도해 주세요."); status(c, "다른 기기의 사진·동영상 내려받는 중");
                    try (InputStream in = h.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) { copy(in, out, check, bytes); out.getFD().sync(); }
                    // Length and digest must both match the id, so a truncated or altered download
                    // is never committed.
                    if (tmp.length() != bytes || !AlbumFiles.digest(tmp).equals(id)) throw new IOException("다운로드 검증 실패 · 원본을 다시 요청할게요.");
                    files.commit(tmp, item.getString("mime").equals("video/mp4"), item.getLong("date"), item.getLong("duration"), "investment-cloud", id);
                    // commit writes the seen flag and change time to disk before the next item
                    // starts.
                    prefs(c).edit().putBoolean("seen:" + id, true).putLong("changed", System.currentTimeMillis()).commit(); down++;
                } finally { h.disconnect(); tmp.delete(); }
            }
            cursor = page.isNull("next") ? "" : page.getString("next");
        } while (!cursor.isEmpty());
        if (!failure.isEmpty()) throw new IOException(failure); prefs(c).edit().putLong("last", System.currentTimeMillis()).apply();
        status(c, "동기화 완료 · 올림 " + up + "개 / 받음 " + down + "개" + (large > 0 ? "\n64MB 초과 " + large + "개는 기기에만 있어요." : ""));
    }
    /**
     * Polls check once per 64 KiB chunk, failing as soon as more than expected bytes arrive or
     * when the stream ends short. For example, with expected 100,000 and a source ending at
     * 65,536, it throws the interruption error.
     */
    static void copy(InputStream in, OutputStream out, Check check, long expected) throws Exception {
        byte[] b = new byte[64 * 1024]; long total = 0; int n;
        while ((n = in.read(b)) != -1) { check.run(); total += n; if (total > expected) throw new IOException("파일 크기 불일치"); out.write(b, 0, n); }
        if (total != expected) throw new IOException("전송이 중단됐어요.");
    }
}
