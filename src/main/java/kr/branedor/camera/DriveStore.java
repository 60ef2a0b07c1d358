/*
 * Talks to the Drive v3 REST API to store and fetch encrypted backups. Every request goes through
 * open, which runs the shared cancellation check, pins the endpoint host and adds the bearer
 * token, and every response body is read with a size cap. Files are found by their appProperties
 * tags (app, kind and optionally vault). Uploads use a resumable session that is handed to the
 * Session callback and can be resumed later by probing its offset, and they are verified
 * afterwards by comparing size and MD5 with the local file. Downloads stream into a file with size
 * and MD5 checks, and any non-2xx status surfaces as DriveError.
 */
package kr.branedor.camera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small, bounded Google Drive REST client with explicit resumable recovery. */
final class DriveStore {
    /**
     * Receives the resumable upload session URI as soon as Drive issues it, before any data is
     * sent, so the caller can keep it and pass it back to upload to resume an interrupted
     * transfer.
     */
    interface Session { void save(String uri) throws Exception; }

    private static final String API = "https://www.googleapis.com/drive/v3/";
    private static final String UPLOAD = "https://www.googleapis.com/upload/drive/v3/";
    /**
     * Field mask requested for listed, uploaded and verified files; verify and complete rely on
     * size, md5Checksum and appProperties being present in the returned objects.
     */
    static final String FIELDS = "id,name,size,md5Checksum,appProperties,createdTime";
    private final String token;
    /**
     * Its check() runs before every connection is opened and inside the upload and download loops,
     * so whatever it throws stops a transfer between chunks.
     */
    private final BackupCrypto.Check check;

    DriveStore(String token, BackupCrypto.Check check) {
        this.token = token;
        this.check = check;
    }

    private static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }

    private HttpURLConnection open(String raw, String method) throws Exception {
        check.check();
        URL url = new URL(raw);
        if (!url.getProtocol().equals("https") || !url.getHost().equals("www.googleapis.com")
                || url.getPort() != -1) throw new IOException("Unexpected Drive endpoint");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20_000);
        c.setReadTimeout(30_000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    /**
     * Reads the whole stream into memory and closes it. It throws as soon as the accumulated size
     * would pass limit rather than truncating: with limit 4096, a single 5000-byte read fails
     * immediately.
     */
    private static byte[] read(InputStream in, int limit) throws IOException {
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                if (out.size() + n > limit) throw new IOException("Response too large");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Always throws DriveError. The reason is taken on a best-effort basis from errors[0].reason
     * in the JSON error body, and it stays empty when that body is absent, too large or shaped
     * differently.
     */
    private static void error(HttpURLConnection c, int status) throws IOException {
        String reason = "";
        try {
            JSONObject error = new JSONObject(new String(read(c.getErrorStream(), 65_536), "UTF-8"))
                    .getJSONObject("error");
            reason = error.getJSONArray("errors").getJSONObject(0).optString("reason");
        } catch (Exception ignored) { }
        throw new DriveError(status, reason);
    }

    /**
     * Sends an optional JSON body with a fixed length, then parses a 2xx response of up to 8 MiB
     * as a JSON object. A non-2xx status goes to error, which throws, so the return is reached
     * only on success. The connection is disconnected in every case.
     */
    private JSONObject json(String url, String method, JSONObject body) throws Exception {
        HttpURLConnection c = open(url, method);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = c.getOutputStream()) { out.write(data); }
            }
            int status = c.getResponseCode();
            if (status < 200 || status >= 300) error(c, status);
            return new JSONObject(new String(
                    read(c.getInputStream(), 8 * 1024 * 1024), "UTF-8"));
        } finally { c.disconnect(); }
    }

    /**
     * Returns the signed-in account's email address, asking the about endpoint for that single
     * field.
     */
    String account() throws Exception {
        return json(API + "about?fields=user(emailAddress)", "GET", null)
                .getJSONObject("user").getString("emailAddress");
    }

    /**
     * Collects every non-trashed file tagged for this app with the given kind, and with the given
     * vault when one is passed, across all result pages.
     */
    List<JSONObject> list(String kind, String vaultId) throws Exception {
        String query = "trashed = false and appProperties has { key='app' and value='plannew-camera-v1"
                + "' } and appProperties has { key='kind' and value='" + kind + "' }";
        if (vaultId != null) {
            // The vault id is spliced directly into the query text, so it is limited to 1 to 200
            // letters, digits, underscores and hyphens.
            if (!vaultId.matches("[A-Za-z0-9_-]{1,200}")) throw new IOException("Invalid vault");
            query += " and appProperties has { key='vault' and value='" + vaultId + "' }";
        }
        List<JSONObject> result = new ArrayList<>();
        // An empty page token means the first page is requested.
        String pageToken = "";
        do {
            String url = API + "files?spaces=drive&pageSize=1000&q=" + enc(query) + "&fields="
                    + enc("nextPageToken,files(" + FIELDS + ")")
                    + (pageToken.isEmpty() ? "" : "&pageToken=" + enc(pageToken));
            JSONObject response = json(url, "GET", null);
            JSONArray files = response.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) result.add(files.getJSONObject(i));
            // A missing nextPageToken becomes empty, which ends the loop after the last page.
            pageToken = response.optString("nextPageToken", "");
        } while (!pageToken.isEmpty());
        return result;
    }

    /**
     * Builds the tags that list queries on; files written with different app or kind values would
     * not be returned by list.
     */
    static JSONObject properties(String kind, String vaultId) throws Exception {
        JSONObject p = new JSONObject().put("app", "plannew-camera-v1").put("kind", kind);
        if (vaultId != null) p.put("vault", vaultId);
        return p;
    }

    /**
     * Creates a folder named with the current local time, then uploads the key bytes into it as a
     * vault file. That file is tagged with a new random vault id, the folder id and its own MD5 as
     * cipherMd5, so complete accepts it. Returns the vault id.
     */
    String createVault(byte[] key, File workDir) throws Exception {
        String vault = UUID.randomUUID().toString();
        JSONObject folder = json(API + "files?fields=id", "POST", new JSONObject()
                .put("name", "카메라 암호화 백업 " + new SimpleDateFormat("yyyy-MM-dd HHmm", Locale.KOREA)
                        .format(new Date()))
                .put("mimeType", "application/vnd.google-apps.folder")
                .put("appProperties", properties("folder", vault)));
        // The key is staged in a temp file because upload works from a File, and it is deleted
        // whether or not the upload succeeds.
        File file = File.createTempFile("vault-", ".key", workDir);
        try {
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(key); }
            // Passes no prior session and a store that does nothing, so an interrupted key upload
            // cannot be resumed and starts over on the next call.
            upload(file, new JSONObject()
                            .put("name", "복원키.pnc-key")
                            .put("parents", new JSONArray().put(folder.getString("id")))
                            .put("mimeType", "application/octet-stream")
                            .put("appProperties", properties("vault", vault)
                                    .put("folder", folder.getString("id"))
                                    .put("cipherMd5", BackupCrypto.hash(file, "MD5"))),
                    null, s -> { });
        } finally { file.delete(); }
        return vault;
    }

    /**
     * Fetches a vault file's content into memory, refusing bodies over 4096 bytes; any status
     * other than 200 throws.
     */
    byte[] vaultBytes(JSONObject remote) throws Exception {
        HttpURLConnection c = open(API + "files/" + enc(remote.getString("id")) + "?alt=media", "GET");
        try {
            int status = c.getResponseCode();
            if (status != 200) error(c, status);
            return read(c.getInputStream(), 4096);
        } finally { c.disconnect(); }
    }

    JSONObject upload(File source, JSONObject metadata, String session, Session store) throws Exception {
        long size = source.length();
        long offset = 0L;
        if (session != null && !session.isEmpty()) {
            HttpURLConnection c = open(session, "PUT");
            try {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(0);
                c.setRequestProperty("Content-Range", "bytes */" + size);
                c.getOutputStream().close();
                int status = c.getResponseCode();
                if (status == 200 || status == 201) return verify(new JSONObject(new String(
                        read(c.getInputStream(), 65_536), "UTF-8")), source);
                // For example, a 308 response carrying Range bytes=0-1048575 resumes sending at
                // offset 1048576.
                if (status == 308) offset = offset(c, size);
                else if (status == 404 || status == 410) session = null;
                else error(c, status);
            } finally { c.disconnect(); }
        }
        // The initial POST carries only the metadata plus the total size in
        // X-Upload-Content-Length. Its Location header is the session URI that all data PUTs go
        // to, and it is saved before any bytes are sent.
        if (session == null || session.isEmpty()) {
            HttpURLConnection c = open(UPLOAD + "files?uploadType=resumable&fields=" + enc(FIELDS), "POST");
            try {
                byte[] data = metadata.toString().getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                c.setRequestProperty("X-Upload-Content-Type", "application/octet-stream");
                c.setRequestProperty("X-Upload-Content-Length", Long.toString(size));
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = c.getOutputStream()) { out.write(data); }
                int status = c.getResponseCode();
                if (status != 200 && status != 201) error(c, status);
                session = c.getHeaderField("Location");
                if (session == null) throw new IOException("Missing upload session");
                store.save(session);
            } finally { c.disconnect(); }
        }

        // Sends at most 1 MiB per PUT with an explicit Content-Range, re-seeking to the offset the
        // server acknowledged each time. For a 2621440-byte file the ranges are 0-1048575,
        // 1048576-2097151 and then 2097152-2621439, and the final PUT returns 200 or 201 with the
        // file resource.
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            byte[] buffer = new byte[1024 * 1024];
            while (offset < size) {
                check.check();
                in.seek(offset);
                int n = (int) Math.min(buffer.length, size - offset);
                in.readFully(buffer, 0, n);
                HttpURLConnection c = open(session, "PUT");
                try {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/octet-stream");
                    c.setRequestProperty("Content-Range", "bytes " + offset + "-"
                            + (offset + n - 1) + "/" + size);
                    c.setFixedLengthStreamingMode(n);
                    try (OutputStream out = c.getOutputStream()) { out.write(buffer, 0, n); }
                    int status = c.getResponseCode();
                    if (status == 200 || status == 201) return verify(new JSONObject(new String(
                            read(c.getInputStream(), 65_536), "UTF-8")), source);
                    if (status != 308) error(c, status);
                    long next = offset(c, size);
                    // Stops instead of looping forever when a 308 reports no progress past the
                    // bytes just sent.
                    if (next <= offset) throw new IOException("Upload did not advance");
                    offset = next;
                } finally { c.disconnect(); }
            }
        }
        // Reached without any data PUT when offset already equals size, for example with a
        // zero-length source or a probe whose 308 Range covered every byte.
        throw new IOException("Upload needs confirmation");
    }

    /**
     * Turns the 308 Range header into the next byte to send, so bytes=0-N becomes N+1; "bytes=0-"
     * is the 8-character prefix skipped. No header means nothing was stored, so sending restarts
     * at 0. Any other form, or a result beyond size or wrapped negative, throws.
     */
    private long offset(HttpURLConnection c, long size) throws IOException {
        String range = c.getHeaderField("Range");
        if (range == null) return 0L;
        if (!range.matches("bytes=0-[0-9]+")) throw new IOException("Invalid upload offset");
        long next = Long.parseLong(range.substring(8)) + 1L;
        if (next < 0L || next > size) throw new IOException("Invalid upload offset");
        return next;
    }

    /**
     * Re-fetches the created file rather than trusting the upload response, and accepts it only
     * when the remote size and md5Checksum equal the local file's length and MD5.
     */
    private JSONObject verify(JSONObject created, File source) throws Exception {
        JSONObject remote = json(API + "files/" + enc(created.getString("id")) + "?fields="
                + enc(FIELDS), "GET", null);
        if (remote.optLong("size", -1L) != source.length()
                || !BackupCrypto.hash(source, "MD5").equals(remote.optString("md5Checksum")))
            throw new IOException("Drive verification failed");
        return remote;
    }

    /**
     * Treats a listed file as a finished backup only when it has appProperties, a 32-digit
     * lowercase hex md5Checksum equal to the cipherMd5 tag written before upload, and a positive
     * size.
     */
    static boolean complete(JSONObject remote) {
        JSONObject props = remote.optJSONObject("appProperties");
        String md5 = remote.optString("md5Checksum");
        return props != null && md5.matches("[a-f0-9]{32}") && md5.equals(props.optString("cipherMd5"))
                && remote.optLong("size", 0L) > 0L;
    }

    /**
     * Streams the file into destination, bounded by the listed size. Sizes below 1 or above the
     * fixed cap are refused before connecting. More bytes than expected abort mid-stream, and
     * fewer abort after the loop. The result must then match the listed MD5.
     */
    void download(JSONObject remote, File destination) throws Exception {
        long expected = remote.optLong("size", -1L);
        if (expected < 1L || expected > 3221225472L)
            throw new IOException("Backup too large");
        HttpURLConnection c = open(API + "files/" + enc(remote.getString("id")) + "?alt=media", "GET");
        try {
            int status = c.getResponseCode();
            if (status != 200) error(c, status);
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[65_536];
                long total = 0L;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    check.check();
                    total += n;
                    if (total > expected) throw new IOException("Unexpected download size");
                    out.write(buffer, 0, n);
                }
                out.flush();
                // Flushes and syncs the data to storage before the stream closes and the size and
                // hash checks run.
                out.getFD().sync();
                if (total != expected) throw new IOException("Incomplete download");
            }
            if (!BackupCrypto.hash(destination, "MD5")
                    .equals(remote.optString("md5Checksum")))
                throw new IOException("Download verification failed");
        } catch (Throwable t) {
            c.disconnect();
            destination.delete();
            throw t;
        }
        c.disconnect();
    }

    /**
     * Carries the HTTP status and the Drive error reason, which may be empty, so callers can
     * branch on them rather than on the message text.
     */
    static class DriveError extends IOException {
        final int code;
        final String reason;
        DriveError(int code, String reason) {
            super("Drive request failed: " + code);
            this.code = code;
            this.reason = reason;
        }
    }
}
