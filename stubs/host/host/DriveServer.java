/* Replaces Google Drive v3 (https://www.googleapis.com) for what DriveStore calls; data in the folder given to main. */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriveServer {
    private static final Pattern PROPERTY =
            Pattern.compile("appProperties has \\{ key='([^']*)' and value='([^']*)' \\}");
    private final File folder;
    private final HttpsServer server;
    /** Upload sessions by id: owner, metadata, total, fields, received, and id once complete. */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** Accounts that took back the app's access (in their Google account): their tokens answer 401. */
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
    }

    public static DriveServer start(File folder) throws Exception {
        return new DriveServer(folder);
    }

    private DriveServer(File folder) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/host-tls.p12")) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                error(exchange, 400, "badRequest", String.valueOf(e.getMessage()));
            } finally { exchange.close(); }
        });
        server.start();
    }

    public void revoke(String account) {
        revoked.add(account);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String owner = auth == null || !auth.startsWith("Bearer ") ? null : SignIn.account(auth.substring(7));
        if (owner == null || revoked.contains(owner)) { error(x, 401, "authError", "Invalid Credentials"); return; }
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            q.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), "UTF-8"),
                    at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
        String fields = q.getOrDefault("fields", "id,name,mimeType");
        if (path.equals("/drive/v3/about") && method.equals("GET")) {
            // Answers with only the user's email whatever fields asks for, where Drive's about.get
            // returns just the fields named there.
            send(x, 200, new JSONObject().put("user", new JSONObject().put("emailAddress", owner)));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(x, owner, q, fields);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            send(x, 200, pick(save(owner, new JSONObject(body(x)), null), fields));
        } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
            String id = path.substring(16);
            JSONObject file = load(id);
            if (file == null || !file.getString("owner").equals(owner)) {
                error(x, 404, "notFound", "File not found: " + id);
            } else if ("media".equals(q.get("alt"))) {
                File content = new File(folder, id + ".bin");
                x.sendResponseHeaders(200, content.length());
                try (OutputStream out = x.getResponseBody()) { Files.copy(content.toPath(), out); }
            } else send(x, 200, pick(file, fields));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")
                && "resumable".equals(q.get("uploadType"))) {
            String id = UUID.randomUUID().toString().replace("-", "");
            // A missing X-Upload-Content-Length header makes Long.parseLong fail, and the
            // handler's catch turns that into a 400; in Drive this header is optional.
            sessions.put(id, new JSONObject().put("owner", owner).put("metadata", new JSONObject(body(x)))
                    .put("fields", fields).put("received", 0L)
                    .put("total", Long.parseLong(x.getRequestHeaders().getFirst("X-Upload-Content-Length"))));
            x.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files"
                    + "?uploadType=resumable&upload_id=" + id);
            x.sendResponseHeaders(200, -1);
        } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")) {
            upload(x, owner, q.get("upload_id"));
        } else error(x, 404, "notFound", "Not found");
    }

    private void list(HttpExchange x, String owner, Map<String, String> q, String fields) throws Exception {
        String query = q.getOrDefault("q", "");
        Map<String, String> wanted = new HashMap<>();
        Matcher m = PROPERTY.matcher(query);
        while (m.find()) wanted.put(m.group(1), m.group(2));
        // Only "appProperties has" terms, "trashed = false" and "and" are understood, and any
        // other query text gets a 400, where Drive accepts its full query language.
        String rest = PROPERTY.matcher(query).replaceAll("").replace("trashed = false", "").replace(" and ", "");
        if (!rest.isBlank()) { error(x, 400, "invalid", "Invalid Value"); return; }
        List<JSONObject> found = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        for (File f : files) {
            JSONObject file = new JSONObject(Files.readString(f.toPath()));
            JSONObject properties = file.optJSONObject("appProperties");
            boolean match = file.getString("owner").equals(owner);
            for (Map.Entry<String, String> e : wanted.entrySet())
                match &= properties != null && e.getValue().equals(properties.optString(e.getKey(), null));
            if (match) found.add(file);
        }
        // Results always come oldest createdTime first, and any orderBy parameter is ignored,
        // unlike Drive, which sorts by it.
        found.sort((a, b) -> a.optString("createdTime").compareTo(b.optString("createdTime")));
        // Page tokens are plain list positions, so "2" resumes at the third file; a token that is
        // not a number throws and ends as a 400, where Drive's tokens are opaque.
        int start = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int end = Math.min(found.size(), start + Integer.parseInt(q.getOrDefault("pageSize", "100")));
        int open = fields.indexOf("files(");
        String inner = open < 0 ? "id,name,mimeType" : fields.substring(open + 6, fields.indexOf(')', open));
        JSONArray page = new JSONArray();
        for (JSONObject file : found.subList(start, end)) page.put(pick(file, inner));
        JSONObject response = new JSONObject().put("files", page);
        if (end < found.size()) response.put("nextPageToken", Integer.toString(end));
        send(x, 200, response);
    }

    private synchronized void upload(HttpExchange x, String owner, String id) throws Exception {
        JSONObject session = id == null ? null : sessions.get(id);
        if (session == null || !session.getString("owner").equals(owner)) {
            error(x, 404, "notFound", "Upload session not found");
            return;
        }
        byte[] data = x.getRequestBody().readAllBytes();
        Matcher range = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+)")
                .matcher(x.getRequestHeaders().getFirst("Content-Range"));
        long total = session.getLong("total"), received = session.getLong("received");
        if (!range.matches() || Long.parseLong(range.group(3)) != total) {
            error(x, 400, "badContentRange", "Invalid Content-Range");
            return;
        }
        File part = new File(folder, id + ".part");
        if (session.has("id")) {
            send(x, 200, pick(load(session.getString("id")), session.getString("fields")));
            return;
        }
        // A chunk of any length is accepted, where Drive requires every chunk but the last to be a
        // multiple of 256 KiB.
        if (range.group(1) != null && Long.parseLong(range.group(1)) == received
                && Long.parseLong(range.group(2)) == received + data.length - 1) {
            try (FileOutputStream out = new FileOutputStream(part, true)) { out.write(data); }
            session.put("received", received += data.length);
        }
        if (received == total) {
            JSONObject file = save(owner, session.getJSONObject("metadata"), part);
            session.put("id", file.getString("id"));
            send(x, 200, pick(file, session.getString("fields")));
            return;
        }
        if (received > 0) x.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
        x.sendResponseHeaders(308, -1);
    }

    private synchronized JSONObject save(String owner, JSONObject metadata, File content) throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject file = new JSONObject(metadata.toString()).put("id", id).put("owner", owner)
                .put("createdTime", Instant.now().toString());
        if (!file.has("mimeType")) file.put("mimeType", "application/octet-stream");
        if (content != null) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (InputStream in = new DigestInputStream(new FileInputStream(content), md5)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) hex.append(String.format("%02x", b));
            file.put("size", Long.toString(content.length())).put("md5Checksum", hex);
            Files.move(content.toPath(), new File(folder, id + ".bin").toPath());
        }
        Files.writeString(new File(folder, id + ".json").toPath(), file.toString());
        return file;
    }

    private JSONObject load(String id) throws Exception {
        File f = new File(folder, id + ".json");
        return id.matches("[0-9a-f]+") && f.isFile() ? new JSONObject(Files.readString(f.toPath())) : null;
    }

    private static JSONObject pick(JSONObject file, String fields) throws Exception {
        JSONObject out = new JSONObject();
        for (String name : fields.split(",")) if (file.has(name.trim())) out.put(name.trim(), file.get(name.trim()));
        return out;
    }

    private static String body(HttpExchange x) throws Exception {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange x, int status, JSONObject json) throws java.io.IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        x.sendResponseHeaders(status, data.length);
        try (OutputStream out = x.getResponseBody()) { out.write(data); }
    }

    private static void error(HttpExchange x, int status, String reason, String message) {
        try {
            send(x, status, new JSONObject().put("error", new JSONObject().put("code", status)
                    .put("message", message).put("errors", new JSONArray().put(new JSONObject()
                            .put("domain", "global").put("reason", reason).put("message", message)))));
        } catch (Exception ignored) { }
    }
}
