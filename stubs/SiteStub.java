// 替身服务器（stand-in）：本机没有真正的网站，试运行和测试用它代替，只实现 APP 用到的接口。
// 会员只存在内存里：POST /login、/register 收 LoginActivity 提交的表单，答 303；
// GET /api/app/version 答启动时给的最新版本号。
// 运行：java stubs/SiteStub.java 端口 [最新版本号]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SiteStub {

    private static final String SESSION_COOKIE = "qiaocheng_member";

    private final HttpServer server;
    private final String latestVersion;
    /** 用户名 → 密码 */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public SiteStub(int port, String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post && (path.equals("/login") || path.equals("/register"))) {
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = form.getOrDefault("username", ""), pwd = form.getOrDefault("password", "");
            String err = null;
            if (path.equals("/register")) {
                if (passwords.putIfAbsent(user, pwd) != null) err = "用户名已被注册";
            } else if (!passwords.containsKey(user)) {
                err = "用户不存在";
            } else if (!passwords.get(user).equals(pwd)) {
                err = "密码错误";
            }
            if (err != null) {
                ex.getResponseHeaders().add("Location", "/login?err=" + URLEncoder.encode(err, StandardCharsets.UTF_8));
            } else {
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
                ex.getResponseHeaders().add("Location", "/");
            }
            send(ex, 303, "text/plain", "");
        } else if (path.equals("/api/app/version")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            send(ex, 200, "application/json", "{\"version\":\"" + latestVersion + "\",\"url\":\"http://" + host + "/app.apk\"}");
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SiteStub stub = new SiteStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1.3.7");
        System.out.println("替身服务器已启动：http://127.0.0.1:" + stub.port());
    }
}
