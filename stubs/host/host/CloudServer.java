// Replaces the cloud album server at https://cloud.example: browser approval of device links and each account's synced media.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps devices/&lt;token hash&gt; (account, then device name) and accounts/&lt;hash of account&gt;/ with
 * &lt;id&gt; (the bytes, id being their SHA-256), &lt;id&gt;.json (what the device announced), &lt;id&gt;.pending
 * (announced, not yet sent) and order (ids in upload order, the paging cursor being a line number).
 */
public final class CloudServer implements HttpHandler {
    static final long ACCOUNT = 1024L * 1024 * 1024, FILE = 64L * 1024 * 1024; static final int PAGE = 100;
    final File devices, accounts;

    CloudServer(File folder) { devices = new File(folder, "devices"); accounts = new File(folder, "accounts"); devices.mkdirs(); accounts.mkdirs(); }

    public static void main(String[] args) throws Exception { start(new File(args[0])); }

    /** Serves on 127.0.0.3:443 with the build's target/host-tls.p12; stop(0) ends it. */
    public static HttpsServer start(File folder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/host-tls.p12")) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.3", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls)); s.createContext("/", new CloudServer(folder)); s.start(); return s;
    }

    @Override public void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod(); Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (path.equals("/camera/connect")) connect(x, method.equals("POST") ? form(new String(x.getRequestBody().readNBytes(8192), StandardCharsets.UTF_8)) : q);
            else if (path.equals("/camera/devices")) devices(x, q.get("account"));
            else if (!path.startsWith("/api/camera/")) json(x, 404, error("없는 주소예요."));
            else {
                String account = account(x.getRequestHeaders().getFirst("Authorization"));
                if (account == null) { json(x, 401, error("연결이 승인되지 않았어요. 브라우저에서 로그인하고 연결을 승인해 주세요.")); return; }
                File home = new File(accounts, hex(account.getBytes(StandardCharsets.UTF_8))); home.mkdirs();
                String id = path.startsWith("/api/camera/file/") ? path.substring(17) : "";
                if (path.equals("/api/camera/connect")) json(x, 200, new JSONObject().put("account", account));
                else if (path.equals("/api/camera/media") && method.equals("POST")) announce(x, home);
                else if (path.equals("/api/camera/media")) page(x, home, q.getOrDefault("after", ""));
                else if (!id.matches("[0-9a-f]{64}")) json(x, 404, error("없는 주소예요."));
                else if (method.equals("PUT")) store(x, home, id);
                else if (new File(home, id).isFile()) {
                    x.getResponseHeaders().set("Content-Type", new JSONObject(read(new File(home, id + ".json"))).getString("mime"));
                    x.sendResponseHeaders(200, new File(home, id).length()); Files.copy(new File(home, id).toPath(), x.getResponseBody());
                } else json(x, 404, error("파일을 찾을 수 없어요."));
            }
        } catch (Exception e) { send(x, 500, "application/json; charset=utf-8", "{\"error\":\"서버 오류 · 잠시 후 다시 시도해 주세요.\"}"); } finally { x.close(); }
    }

    /** The page a person opens from the app's link: GET shows the code and asks the account, POST approves. */
    void connect(HttpExchange x, Map<String, String> f) throws Exception {
        String hash = f.getOrDefault("hash", ""), name = f.getOrDefault("name", ""), account = f.getOrDefault("account", "").trim();
        if (!hash.matches("[0-9a-f]{64}")) { html(x, 400, "<p>잘못된 연결 주소예요.</p>"); return; }
        if (!x.getRequestMethod().equals("POST")) html(x, 200, "<h1>기기 연결</h1><p>확인 번호 <b>" + hash.substring(0, 6).toUpperCase(Locale.ROOT) + "</b> · " + esc(name)
                + "</p><form method=\"post\" action=\"/camera/connect\"><input type=\"hidden\" name=\"hash\" value=\"" + hash + "\"><input type=\"hidden\" name=\"name\" value=\"" + esc(name)
                + "\"><label>계정 <input name=\"account\"></label><button>로그인하고 연결 승인</button></form>");
        else if (account.isEmpty()) html(x, 400, "<p>계정을 입력해 주세요.</p>");
        else { Files.write(new File(devices, hash).toPath(), (account + "\n" + name).getBytes(StandardCharsets.UTF_8)); html(x, 200, "<p>연결을 승인했어요. 앱에서 ‘연결 확인’을 눌러 주세요.</p>"); }
    }

    void devices(HttpExchange x, String account) throws Exception {
        if (account == null) { html(x, 200, "<form><label>계정 <input name=\"account\"></label><button>로그인</button></form>"); return; }
        StringBuilder list = new StringBuilder("<h1>연결한 기기</h1><ul>");
        for (File d : devices.listFiles()) { String[] v = read(d).split("\n", 2); if (v[0].equals(account)) list.append("<li>").append(esc(v[1])).append(" · ").append(d.getName().substring(0, 6).toUpperCase(Locale.ROOT)).append("</li>"); }
        html(x, 200, list + "</ul>");
    }

    String account(String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        File d = new File(devices, hex(authorization.substring(7).getBytes(StandardCharsets.UTF_8)));
        return d.isFile() ? read(d).split("\n", 2)[0] : null;
    }

    /** POST /api/camera/media: ready when the account holds the digest, else the announcement is kept for the PUT. */
    void announce(HttpExchange x, File home) throws Exception {
        JSONObject meta = new JSONObject(new String(x.getRequestBody().readNBytes(65536), StandardCharsets.UTF_8)); String id = meta.getString("id");
        if (!id.matches("[0-9a-f]{64}")) { json(x, 400, error("잘못된 파일 정보예요.")); return; }
        if (new File(home, id).isFile()) { json(x, 200, new JSONObject().put("ready", true)); return; }
        String full = full(home, meta.getLong("bytes")); if (full != null) { json(x, 413, error(full)); return; }
        Files.write(new File(home, id + ".pending").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8)); json(x, 200, new JSONObject().put("ready", false));
    }

    String full(File home, long bytes) throws Exception {
        if (bytes > FILE) return "파일당 64MB까지 올릴 수 있어요.";
        return used(home) + bytes > ACCOUNT ? "계정당 1GB 온라인 보관 공간이 가득 찼어요." : null;
    }

    /** PUT /api/camera/file/{id}: kept only when the body has the announced length and its SHA-256 is the id. */
    void store(HttpExchange x, File home, String id) throws Exception {
        File pending = new File(home, id + ".pending"), part = new File(home, id + ".part");
        if (!pending.isFile()) { json(x, 409, error("파일 정보를 먼저 보내 주세요.")); return; }
        long bytes = new JSONObject(read(pending)).getLong("bytes"), total = 0; String full = full(home, bytes);
        if (full != null) { json(x, 413, error(full)); return; }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = x.getRequestBody(); OutputStream out = new FileOutputStream(part)) {
            byte[] b = new byte[65536]; int n; while (total <= bytes && (n = in.read(b)) != -1) { sha.update(b, 0, n); out.write(b, 0, n); total += n; }
        }
        if (total != bytes || !hex(sha).equals(id)) { part.delete(); json(x, 400, error("파일 확인에 실패했어요. 다시 올려 주세요.")); return; }
        if (!part.renameTo(new File(home, id)) || !pending.renameTo(new File(home, id + ".json"))) throw new IOException("rename");
        Files.write(new File(home, "order").toPath(), (id + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        json(x, 200, new JSONObject().put("id", id).put("used", used(home)));
    }

    /** GET /api/camera/media?after=: up to PAGE items in upload order after the cursor, next being null on the last page. */
    void page(HttpExchange x, File home, String after) throws Exception {
        List<String> ids = order(home); int from = after.isEmpty() ? 0 : Integer.parseInt(after), to = Math.min(ids.size(), from + PAGE);
        JSONArray items = new JSONArray(); for (int i = from; i < to; i++) items.put(new JSONObject(read(new File(home, ids.get(i) + ".json"))));
        json(x, 200, new JSONObject().put("used", used(home)).put("items", items).put("next", to < ids.size() ? String.valueOf(to) : JSONObject.NULL));
    }

    static List<String> order(File home) throws IOException { File f = new File(home, "order"); return f.isFile() ? Files.readAllLines(f.toPath()) : List.of(); }
    static long used(File home) throws IOException { long u = 0; for (String id : order(home)) u += new File(home, id).length(); return u; }
    static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
    static JSONObject error(String text) throws Exception { return new JSONObject().put("error", text); }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String hex(byte[] data) throws Exception { MessageDigest sha = MessageDigest.getInstance("SHA-256"); sha.update(data); return hex(sha); }
    static String hex(MessageDigest sha) { StringBuilder out = new StringBuilder(); for (byte v : sha.digest()) out.append(String.format(Locale.ROOT, "%02x", v & 255)); return out.toString(); }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>(); if (raw == null) return m;
        for (String pair : raw.split("&")) { int i = pair.indexOf('='); if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8)); }
        return m;
    }

    static void json(HttpExchange x, int code, JSONObject body) throws IOException { send(x, code, "application/json; charset=utf-8", body.toString()); }
    static void html(HttpExchange x, int code, String body) throws IOException { send(x, code, "text/html; charset=utf-8", "<!doctype html><meta charset=\"utf-8\"><title>카메라 앨범</title>" + body); }
    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8); x.getResponseHeaders().set("Content-Type", type); x.sendResponseHeaders(code, b.length); x.getResponseBody().write(b);
    }
}
