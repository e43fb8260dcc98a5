// Stand-in for the game's servers (login, resources, SDK API) as one small HTTP server on this
// machine's loopback. It answers from its inputs and from the sample game under game/ beside this
// file: versions.json with the sizes of its files, the client and config folders as zips, and the
// remote and web folders file by file.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer {
    public static final String GAME_DIR = "stubs/gameserver/game";
    /** Recharge id to price and product name. */
    static final String[][] PRICES = {{"1", "6.00", "60 gems"}, {"2", "30.00", "320 gems"}, {"3", "98.00", "1080 gems"}};

    public final HttpServer http;
    public final String url;
    /** What appversion answers; a test may change it as the server's side of an update. */
    public final JSONObject versions;
    final File game;
    /** Built once at start and only read after. */
    final Map<String, byte[]> zips = new HashMap<>();
    final Set<String> registered = new HashSet<>();
    int orders = 0;

    public static GameServer start() throws Exception {
        return new GameServer(new File(GAME_DIR));
    }

    GameServer(File game) throws Exception {
        this.game = game;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        versions = new JSONObject(read(new File(game, "versions.json")));
        for (String module : new String[]{"client", "config"}) {
            JSONObject json = versions.getJSONObject(module);
            byte[] zip = zip(new File(game, module));
            zips.put("/Download/" + module + "/" + json.getString("ver") + ".zip", zip);
            json.put("size", zip.length);
        }
        sizes("remote", "remote");
        sizes("clientremote", "web");
        JSONObject app = versions.getJSONObject("app");
        app.put("url", url + "/Download/app/" + app.getString("ver") + ".apk");
        versions.put("result", true);

        http.createContext("/login/", json(this::login));
        http.createContext("/fulllogin/", json(this::fullLogin));
        http.createContext("/fullpay/", json(this::fullPay));
        http.createContext("/api/game/getIsRegister", json(this::isRegister));
        http.createContext("/Download/", this::download);
        http.createContext("/jx_res/TOWER/", ex -> file(ex, new File(game, "remote"), "/jx_res/TOWER/"));
        http.createContext("/H5Res/", this::clientFile);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    void sizes(String key, String dir) throws Exception {
        JSONObject files = versions.getJSONObject(key);
        for (Iterator<String> it = files.keys(); it.hasNext(); ) {
            String path = it.next();
            JSONArray entry = files.getJSONArray(path);
            entry.put(1, new File(game, dir + "/" + path).length());
        }
    }

    synchronized JSONObject login(Map<String, String> q) throws Exception {
        String func = q.get("func");
        if ("getCmGid".equals(func)) {
            return new JSONObject().put("result", true).put("data", new JSONObject().put("gid", "256"));
        }
        if ("appversion".equals(func)) {
            return versions;
        }
        return fail("unknown func: " + func);
    }

    JSONObject fullLogin(Map<String, String> q) throws Exception {
        String userid = q.get("userid"), token = q.get("token");
        if (userid == null || userid.isEmpty() || token == null || token.isEmpty()) {
            return fail("userid and token are required");
        }
        JSONObject data = new JSONObject().put("userid", userid).put("gid", q.get("gid")).put("exparam", "android");
        return new JSONObject().put("result", true).put("data", data);
    }

    synchronized JSONObject fullPay(Map<String, String> q) throws Exception {
        for (String[] price : PRICES) {
            if (price[0].equals(q.get("rechargeid"))) {
                orders++;
                JSONObject data = new JSONObject().put("price", price[1]).put("productID", "tower." + price[0])
                        .put("productName", price[2]).put("orderId", "TW" + System.currentTimeMillis() + "-" + orders);
                return new JSONObject().put("result", true).put("data", data);
            }
        }
        return fail("no such recharge: " + q.get("rechargeid"));
    }

    synchronized JSONObject isRegister(Map<String, String> q) throws Exception {
        String uid = q.get("uid");
        if (uid == null || uid.isEmpty()) {
            return new JSONObject().put("code", 1).put("msg", "uid is required");
        }
        return new JSONObject().put("code", 0).put("isRegister", !registered.add(uid));
    }

    static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("result", false).put("msg", msg);
    }

    void download(HttpExchange ex) throws IOException {
        send(ex, zips.get(ex.getRequestURI().getPath()));
    }

    void clientFile(HttpExchange ex) throws IOException {
        String prefix = "/H5Res/" + versions.optJSONObject("client").optString("ver") + "/web/";
        file(ex, new File(game, "web"), prefix);
    }

    void file(HttpExchange ex, File dir, String prefix) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = path.startsWith(prefix) ? new File(dir, path.substring(prefix.length())) : null;
        boolean inside = file != null && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        send(ex, inside && file.isFile() ? Files.readAllBytes(file.toPath()) : null);
    }

    /** Sends the bytes, from the start of a "Range: bytes=N-" header on; 404 for none. */
    static void send(HttpExchange ex, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Math.min(Integer.parseInt(range.substring(6).split("-")[0]), body.length);
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        int length = body.length - from;
        ex.sendResponseHeaders(from > 0 ? 206 : 200, length > 0 ? length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, length);
        }
    }

    interface Answer {
        JSONObject get(Map<String, String> query) throws Exception;
    }

    static HttpHandler json(Answer answer) {
        return ex -> {
            byte[] body;
            try {
                body = answer.get(query(ex)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException(e);
            }
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        };
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }
}
