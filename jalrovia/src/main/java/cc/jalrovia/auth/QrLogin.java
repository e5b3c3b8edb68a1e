/*
 * Runs a scan-to-log-in exchange with a backend. newSession gets a one-time token and a QR image,
 * the caller shows the image, and await polls with that token until the phone confirms or the
 * attempt ends. The base address is fixed in the constructor, so the property is read once per
 * instance. Requests go through send(), which requires a JSON body and turns non-2xx answers into
 * IOExceptions that carry the backend's own message when it gives one.
 */
package cc.jalrovia.auth;

import cc.jalrovia.json.Json;
import cc.jalrovia.util.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * 扫码登录:向后台申请一次性码和二维码,用户用手机扫码确认后拿到用户名。
 *
 * <p>协议(2 端点):
 * {@code POST /omcl/qr/new} → {@code {token, expiresIn, image(base64 PNG)}};
 * {@code GET /omcl/qr/poll?token=} → {@code {status}} 状态机
 * pending → scanned → confirmed{mcId,accountType} | denied | expired。
 *
 * <p>后台地址由构造参数给出,{@code omcl.qr.base} 可覆盖。
 */
public final class QrLogin {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).build();
    /** 轮询间隔。 */
    private static final long POLL_INTERVAL_MS = 2000L;

    /** 一次扫码会话:token 路由键 + 有效期 + 展示给用户的二维码位图。 */
    public record Session(String token, long expiresSec, BufferedImage image) {}

    /** 一次轮询的结果;confirmed 时带 mcId/accountType。 */
    public record Result(String status, String mcId, String accountType) {
        /**
         * Only the exact string "premium" counts; a null or any other accountType gives false.
         */
        public boolean premium() { return "premium".equals(accountType); }
    }

    private final String base;

    /** baseDefault 为默认后台地址;omcl.qr.base 覆盖。 */
    public QrLogin(String baseDefault) {
        String b = System.getProperty("omcl.qr.base");
        if (b == null || b.isBlank()) b = baseDefault;
        // Strips one trailing slash, because every path appended later starts with "/".
        this.base = (b != null && b.endsWith("/")) ? b.substring(0, b.length() - 1) : b;
    }

    /** 取新码会话。后台出错或没给 token / 二维码图解不开 → IOException。 */
    public Session newSession() throws IOException, InterruptedException {
        Object j = post(base + "/omcl/qr/new", "{}");
        String token = Json.str(j, "token");
        if (token == null || token.isBlank()) {
            throw new IOException("后台没有返回 token");
        }
        long exp = Json.lng(j, "expiresIn");
        // A non-positive expiresIn falls back to 180 seconds. The image is decoded here, so a bad
        // image fails the whole session.
        return new Session(token, exp > 0 ? exp : 180, decodeImage(Json.str(j, "image")));
    }

    /** 轮询一次当前状态。 */
    public Result poll(String token) throws IOException, InterruptedException {
        // The token is URL-encoded because it goes into the query string.
        Object j = get(base + "/omcl/qr/poll?token="
                + URLEncoder.encode(token, StandardCharsets.UTF_8));
        return new Result(Json.str(j, "status"), Json.str(j, "mcId"), Json.str(j, "accountType"));
    }

    /**
     * 阻塞轮询直到终态(2s 查一次、带超时,不无限等)。
     * 刚扫到时通过 onState 报一句状态。
     * 返回 confirmed 的结果;denied/expired/超时抛 IOException。
     */
    public Result await(Session session, Consumer<String> onState)
            throws IOException, InterruptedException {
        // Waits at least 30 s even if the session claims less, e.g. expiresSec 10 still allows 30
        // s, while 180 allows 180 s.
        long deadline = System.currentTimeMillis() + Math.max(30, session.expiresSec()) * 1000L;
        String shown = "";   // 上一次的状态:"已扫到"只在刚进入 scanned 时报一次
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(POLL_INTERVAL_MS);
            Result r = poll(session.token());
            // A null status becomes an empty string and is handled like pending by the default
            // branch.
            switch (r.status() == null ? "" : r.status()) {
                case "scanned" -> {
                    // The message is sent only on the change into scanned. Any other status resets
                    // shown, so scanned after pending is reported again.
                    if (onState != null && !"scanned".equals(shown)) {
                        onState.accept("已扫到,请在手机上点确认");
                    }
                    shown = "scanned";
                }
                case "confirmed" -> {
                    // A confirmed status without a user name is treated as an error, not as a
                    // success with an empty name.
                    if (r.mcId() == null || r.mcId().isBlank()) {
                        throw new IOException("扫码成功但没拿到用户名");
                    }
                    Log.info("扫码登录成功: " + r.mcId() + " (" + r.accountType() + ")");
                    return r;
                }
                case "denied" -> throw new IOException("手机上拒绝了这次登录");
                case "expired" -> throw new IOException("二维码已过期,请重新获取");
                default -> shown = "pending";
            }
        }
        // The local deadline and an "expired" status from the backend give different messages.
        throw new IOException("扫码超时,请重新获取二维码");
    }

    /** 解 "data:image/png;base64,…"(纯 base64 也收)。 */
    private static BufferedImage decodeImage(String image) throws IOException {
        if (image == null || image.isBlank()) {
            throw new IOException("后台没有返回二维码图片");
        }
        int comma = image.indexOf(',');
        // Everything after the first comma is taken as base64, which drops a data-URL prefix;
        // without a comma the whole string is used.
        String b64 = comma >= 0 ? image.substring(comma + 1) : image;
        BufferedImage img;
        try {
            // Bad base64 raises IllegalArgumentException, which is rewrapped. ImageIO returns null
            // rather than throwing for bytes it cannot read as an image, hence the null check
            // below.
            img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
        } catch (IllegalArgumentException e) {
            throw new IOException("二维码图片不是合法的 base64");
        }
        if (img == null) throw new IOException("二维码图片解不开");
        return img;
    }

    private static Object post(String url, String body) throws IOException, InterruptedException {
        // Besides the client's connect timeout, this 20 s request timeout also bounds waiting for
        // the response.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
        return send(req);
    }

    private static Object get(String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json").GET().build();
        return send(req);
    }

    /**
     * 回包解析:必须是 JSON(空/解析失败 → IOException);
     * 非 2xx 优先用后台给的 message,其次 detail,再不行按状态码描述。
     */
    private static Object send(HttpRequest req) throws IOException, InterruptedException {
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        String body = resp.body();
        if (body == null || body.isBlank()) {
            throw new IOException(req.uri() + " -> HTTP " + resp.statusCode() + " 空响应");
        }
        Object json;
        try {
            // Only RuntimeExceptions from parsing are converted into an IOException that names the
            // URI and status.
            json = Json.parse(body);
        } catch (RuntimeException e) {
            throw new IOException(req.uri() + " -> HTTP " + resp.statusCode() + " 响应不是 JSON");
        }
        // The status is checked after parsing, so a non-JSON error page reports "not JSON" instead
        // of a status message.
        if (resp.statusCode() / 100 != 2) {
            String msg = Json.str(json, "message");
            // Lookup order is message, then detail, then a generic text with the status, e.g. HTTP
            // 403 with body {} gives the generic text.
            if (msg == null || msg.isBlank()) msg = Json.str(json, "detail");
            throw new IOException(msg == null || msg.isBlank()
                    ? "后台拒绝了请求(HTTP " + resp.statusCode() + ")" : msg);
        }
        return json;
    }
}
