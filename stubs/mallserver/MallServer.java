// Stand-in for the mall's server, which cannot be had here: the delivery API the app calls, from the
// accounts and version data files beside this file. Run: java -cp target/classes mallserver.MallServer PORT
package mallserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the delivery API on loopback, using accounts read once from a CSV of
 * account,password,alias lines and skipping lines that start with # or lack three fields. Each
 * request merges query and form-body parameters, with body values winning, and looks up its token
 * among the UUIDs that a POST login issues. Failed logins and unknown tokens still get HTTP 200,
 * with the code inside the JSON "other" object; only unknown paths get 404. Version data and the
 * APK path are reread from the properties file on each request, and pushOf returns the push
 * parameters last saved for an account.
 */
public class MallServer {

    private final Map<String, String[]> accounts = new HashMap<>(); // account -> {password, alias}
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> account
    private final Map<String, Map<String, String>> push = new ConcurrentHashMap<>(); // account -> push params
    private final File versionFile;
    private final HttpServer server;

    public MallServer(int port, File accountsFile, File versionFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile.toPath())) {
            String[] f = line.split(",", -1);
            if (!line.startsWith("#") && f.length == 3) accounts.put(f[0], new String[]{f[1], f[2]});
        }
        this.versionFile = versionFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MallServer s = new MallServer(Integer.parseInt(args[0]), new File("stubs/mallserver/accounts.csv"),
                new File("stubs/mallserver/version.properties"));
        System.out.println("mall server at http://127.0.0.1:" + s.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String> pushOf(String account) {
        return push.get(account);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String account = p.get("token") == null ? null : tokens.get(p.get("token"));
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case "/mall/deliver/login.do": {
                String[] a = accounts.get(p.get("account"));
                if (a == null || !a[0].equals(p.get("pwd")) || !"POST".equals(ex.getRequestMethod())) {
                    reply(ex, answer(401, "账号或密码错误", ""));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, p.get("account"));
                reply(ex, answer(200, "登录成功", "\"token\":" + q(token) + ",\"alias\":" + q(a[1])));
                return;
            }
            case "/mall/deliver/updateUMengParams.do":
                if (account != null) push.put(account, p);
                // falls through: answers as loginCheck does
            case "/mall/deliver/loginCheck.do":
                reply(ex, account == null ? answer(401, "登录已失效", "") : answer(200, "", ""));
                return;
            case "/mall/member/center/getLatestVersion.do": {
                Properties v = version();
                String url = v.getProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/mall/apk/deliveryman.apk");
                StringBuilder data = new StringBuilder("\"url\":" + q(url));
                for (String k : new String[]{"versionCode", "versionName"}) {
                    if (v.getProperty(k) != null) data.append(",").append(q(k)).append(":").append(q(v.getProperty(k)));
                }
                reply(ex, "{\"data\":{" + data + "}}");
                return;
            }
            case "/mall/apk/deliveryman.apk":
                reply(ex, "application/vnd.android.package-archive", Files.readAllBytes(new File(version().getProperty("apk")).toPath()));
                return;
            case "/mall/m/deliver/home.html":
                reply(ex, "text/html; charset=utf-8", ("<!DOCTYPE html><meta charset=\"utf-8\"><title>配送员</title>"
                        + (account == null ? "<p>登录已失效</p>" : "<h1>配送员 " + account.replace("<", "&lt;") + "</h1>")
                        + "<button onclick=\"android.getLogout()\">退出登录</button>").getBytes(StandardCharsets.UTF_8));
                return;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
        }
    }

    private Properties version() throws IOException {
        Properties v = new Properties();
        try (Reader in = Files.newBufferedReader(versionFile.toPath())) {
            v.load(in);
        }
        return v;
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String answer(int code, String message, String data) {
        return "{\"data\":{" + data + "},\"other\":{\"code\":" + code + ",\"message\":" + q(message) + "}}";
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        reply(ex, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
