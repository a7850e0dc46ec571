/*
 * Stand-in for two servers that can't be had here, in one program on 127.0.0.1:
 * - WeChat's token service: GET /sns/oauth2/access_token?appid=…&secret=…&code=… answers access_token,
 *   expires_in and openid, computed from what was sent; an errmsg without openid when one is missing.
 * - The portal site's upload backend: POST /handler/SaveUserImgInfo.ashx?uid=…&tag=… with the multipart
 *   part "image" keeps the image and answers its tag and imgPath, a URL under /images/ at which it then
 *   serves the kept bytes; it answers err when uid, tag or the image is missing.
 * Start it with: java stubs/server/standin/StandInServer.java [port]   (8080 when no port is given)
 * The app's URLs stay as the code sets them: the JVM's proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=port) points plain http at it, and it answers since the request line carries the whole URL.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class StandInServer {

    private static final int TOKEN_LIFETIME_SECONDS = 7200;

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Map<String, byte[]> images = new ConcurrentHashMap<>();
        server.createContext("/sns/oauth2/access_token", exchange -> token(exchange));
        server.createContext("/handler/SaveUserImgInfo.ashx", exchange -> upload(exchange, images));
        server.createContext("/images/", exchange -> image(exchange, images));
        server.start();
        return server;
    }

    /** The openid that the token service gives a user who signed in to appId with code. */
    public static String openId(String appId, String code) {
        return "o" + sha256(appId + "\n" + code).substring(0, 27);
    }

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String appId = query.get("appid");
        String secret = query.get("secret");
        String code = query.get("code");
        if (isEmpty(appId) || isEmpty(secret) || isEmpty(code)) {
            replyJson(exchange, "{\"errcode\":41001,\"errmsg\":\"appid, secret and code are required\"}");
            return;
        }
        replyJson(exchange, "{\"access_token\":" + json(sha256(appId + "\n" + secret + "\n" + code))
                + ",\"expires_in\":" + TOKEN_LIFETIME_SECONDS + ",\"openid\":" + json(openId(appId, code)) + "}");
    }

    private static void upload(HttpExchange exchange, Map<String, byte[]> images) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String uid = query.get("uid");
        String tag = query.get("tag");
        byte[] image = part(exchange.getRequestBody().readAllBytes(),
                exchange.getRequestHeaders().getFirst("Content-Type"), "image");
        String quotedTag = tag == null ? "null" : json(tag);
        if (!"POST".equals(exchange.getRequestMethod()) || isEmpty(uid) || isEmpty(tag) || image == null) {
            replyJson(exchange, "{\"tag\":" + quotedTag + ",\"err\":\"a POST with uid, tag and image is required\"}");
            return;
        }
        String name = UUID.randomUUID().toString();
        images.put(name, image);
        String imgPath = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/" + name;
        replyJson(exchange, "{\"tag\":" + quotedTag + ",\"imgPath\":" + json(imgPath) + "}");
    }

    private static void image(HttpExchange exchange, Map<String, byte[]> images) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] image = images.get(path.substring(path.lastIndexOf('/') + 1));
        if (image == null) {
            reply(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "application/octet-stream", image);
        }
    }

    /** The body of the multipart part of that name, or null. */
    private static byte[] part(byte[] body, String contentType, String name) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headersEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void replyJson(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
