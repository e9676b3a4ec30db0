// Stand-in for the game's servers, on 127.0.0.1: the update check, the new APK's download (with Range) and the
// pay orders. Every answer is computed from the request. The app reaches it through the system property bsqb.server.
package gameserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GameServer {
    private static final String PARTNER_ID = "stub-partner";
    private static final String SIGN_KEY = "stub-server-key";
    private static final int CHUNK = 16 * 1024;
    private final int latestVersion;
    private final File apk;
    private final ServerSocket socket;

    /** Starts the server on the given port (0: a free one), knowing the latest version and the file it serves as its APK. */
    public GameServer(int latestVersion, File apk, int port) throws IOException {
        this.latestVersion = latestVersion;
        this.apk = apk;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "GameServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    // HTTP/1.1 by hand: Aria reads the exact header name Content-Length, which the JDK's HttpServer would send as Content-length.
    private void serve(Socket client) {
        try (Socket c = client; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                String[] header = line.split(":", 2);
                headers.put(header[0].trim().toLowerCase(), header[1].trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            String path = request[1];
            if (path.equals("/p58/client/hot_update/check/version")) {
                reply(out, checkVersion(body));
            } else if (path.equals("/p58/uc/pay/CreateOrder")) {
                reply(out, createOrder(body));
            } else if (path.equals("/apk/" + apk.getName())) {
                download(out, request[0], headers.get("range"));
            } else {
                respond(out, "404 Not Found", "", new byte[0], 0, 0);
            }
        } catch (IOException e) {
            // the client went away, as Aria does once it has read a download's headers
        }
    }

    private static void sleep() throws IOException {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private JSONObject checkVersion(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        try {
            for (String field : new String[]{"game", "sdk", "platform"}) {
                Integer.parseInt(form.get(field));
            }
            boolean newer = Integer.parseInt(form.get("version")) < latestVersion;
            JSONObject data = new JSONObject().put("code", newer ? 1 : 0);
            if (newer) {
                data.put("url", url() + "/apk/" + apk.getName());
            }
            return new JSONObject().put("code", 0).put("data", data);
        } catch (NumberFormatException | JSONException e) {
            return error("bad request: " + form);
        }
    }

    private void download(OutputStream out, String method, String range) throws IOException {
        byte[] data = Files.readAllBytes(apk.toPath());
        int from = 0;
        int to = data.length - 1;
        String status = "200 OK";
        String headers = "Accept-Ranges: bytes\r\nContent-Type: application/vnd.android.package-archive\r\n";
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1]));
            }
            status = "206 Partial Content";
            headers += "Content-Range: bytes " + from + "-" + to + "/" + data.length + "\r\n";
        }
        respond(out, status, headers, data, from, method.equals("HEAD") ? 0 : to - from + 1);
    }

    private JSONObject createOrder(String body) throws IOException {
        try {
            JSONObject order = new JSONObject(body);
            String pay = order.getString("pay");
            for (String field : new String[]{"sdk", "game_id", "platform", "productId", "svrNo"}) {
                order.getInt(field);
            }
            for (String field : new String[]{"token", "chanUser", "productName", "orderId"}) {
                if (order.getString(field).isEmpty()) {
                    throw new JSONException(field + " is empty");
                }
            }
            int amount = order.getInt("amount");
            if (amount <= 0) {
                throw new JSONException("amount " + amount);
            }
            String orderId = order.getString("orderId");
            if (pay.equals("alipay")) {
                String orderStr = "out_trade_no=" + URLEncoder.encode(orderId, "UTF-8")
                        + "&subject=" + URLEncoder.encode(order.getString("productName"), "UTF-8")
                        + "&total_amount=" + amount / 100 + "." + String.format("%02d", amount % 100);
                return new JSONObject().put("code", 0).put("orderStr", orderStr + "&sign=" + sign(orderStr));
            } else if (pay.equals("wechat")) {
                JSONObject data = new JSONObject()
                        .put("partnerId", PARTNER_ID)
                        .put("prepayId", "wx" + sign(orderId + amount).substring(0, 30))
                        .put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000))
                        .put("nonceStr", UUID.randomUUID().toString().replace("-", ""))
                        .put("package", "Sign=WXPay");
                String signed = "nonceStr=" + data.getString("nonceStr") + "&package=Sign=WXPay&partnerId=" + PARTNER_ID
                        + "&prepayId=" + data.getString("prepayId") + "&timeStamp=" + data.getString("timeStamp");
                return new JSONObject().put("code", 0).put("data", data.put("sign", sign(signed)));
            } else {
                throw new JSONException("pay " + pay);
            }
        } catch (JSONException e) {
            return error("bad order: " + e.getMessage());
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("code", 1001).put("msg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((text + "&key=" + SIGN_KEY).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(OutputStream out, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        respond(out, "200 OK", "Content-Type: application/json; charset=utf-8\r\n", bytes, 0, bytes.length);
    }

    private static void respond(OutputStream out, String status, String headers, byte[] body, int from, int length) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n" + headers + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        // 16 KiB at a time, ten times a second: about as fast as a slow phone network, so a download shows its progress
        for (int sent = 0; sent < length; sent += CHUNK) {
            out.write(body, from + sent, Math.min(CHUNK, length - sent));
            out.flush();
            if (length - sent > CHUNK) {
                sleep();
            }
        }
    }
}
