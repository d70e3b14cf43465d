/*
 * Stand-in for the game portal (the sign-in and game server at HUCNSdk.HUCN_HOST),
 * on loopback. It answers what the SDK asks, from its own state: the login form
 * (a new account is registered with its password), auto-login with a session it
 * issued, status reports (kept; "kill_user" for an account that kick() marked),
 * and update files from a folder, honouring Range unless ignoreRange() was called.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.synevan.bug.MessageDigestUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GamePortal {
    private final HttpServer server;
    private final File files;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();    // "account.session" issued
    private final Set<String> kicked = ConcurrentHashMap.newKeySet();
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean ranges = true;

    /** files: the folder of update files served under /files/, or null. */
    public GamePortal(File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    public GamePortal start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Marks an account: its next status report is answered "kill_user". */
    public void kick(String account) {
        kicked.add(account);
    }

    /** From now on files are answered whole, as by a server that ignores Range. */
    public void ignoreRange() {
        ranges = false;
    }

    /** The status reports received, each its query's parameters. */
    public List<Map<String, String>> reports() {
        return reports;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/mango_login.asp")) login(exchange);
        else if (path.equals("/mango_autologin.asp")) autoLogin(exchange);
        else if (path.equals("/mango_refresh.asp")) refresh(exchange);
        else if (path.startsWith("/files/")) file(exchange, path.substring(7));
        else send(exchange, 404, "text/html; charset=utf-8", "<html><body>404</body></html>");
    }

    private void login(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "text/html; charset=utf-8", form(""));
            return;
        }
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String account = form.getOrDefault("account", "");
        String password = form.getOrDefault("password", "");
        String message = null;
        if (account.isEmpty() || password.isEmpty()) message = "请输入帐号和密码";
        else if (!account.matches("^[a-zA-Z0-9]{1,20}$")) message = "帐号只能由1-20位字母和数字组成";
        else if (!password.equals(passwords.computeIfAbsent(account, a -> password))) message = "密码错误";
        if (message != null) {
            send(exchange, 200, "text/html; charset=utf-8", form(message));
            return;
        }
        String address = "login:" + loginLine(account, newSession(account));
        send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>登录成功</title></head><body>"
                + "<a id=\"login\" href=\"" + address + "\">进入游戏</a>"
                + "<script>location.href=document.getElementById('login').href;</script></body></html>");
    }

    private void autoLogin(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String saved = form.getOrDefault("userinfo", "").split("\\|")[0];
        String answer = "3";
        if (sessions.contains(saved)) {
            String[] s = saved.split("\\.");
            answer = loginLine(s[0], s[1]);
        }
        send(exchange, 200, "text/plain; charset=utf-8", answer);
    }

    private void refresh(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        reports.add(query);
        send(exchange, 200, "text/plain; charset=utf-8", kicked.contains(query.get("us")) ? "kill_user" : "ok");
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        File file = (files == null || name.contains("/") ? null : new File(files, name));
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/html; charset=utf-8", "<html><body>文件不存在</body></html>");
            return;
        }
        long length = file.length();
        long from = 0;
        String range = ranges ? exchange.getRequestHeaders().getFirst("Range") : null;
        if (range != null && range.matches("^bytes=\\d+-$")) from = Long.parseLong(range.substring(6, range.length() - 1));
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (from >= length && range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        if (range != null) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
    }

    private String newSession(String account) {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        StringBuilder session = new StringBuilder();
        for (byte b : bytes) session.append(String.format("%02x", b & 0xff));
        sessions.add(account + "." + session);
        return session.toString();
    }

    /** account|session|showservermode|defaultserver|sign|timestamp|nickname */
    private static String loginLine(String account, String session) {
        long timestamp = System.currentTimeMillis() / 1000;
        return account + "|" + session + "|0|1|" + MessageDigestUtil.getMD5(account + "&" + session + "&" + timestamp) + "|" + timestamp + "|" + account;
    }

    private static String form(String message) {
        return "<html><head><title>登录</title></head><body><p>" + message + "</p>"
                + "<form method=\"post\" action=\"/mango_login.asp\">"
                + "<input name=\"account\"/><input name=\"password\" type=\"password\"/>"
                + "<input type=\"submit\" value=\"登录\"/></form></body></html>";
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
