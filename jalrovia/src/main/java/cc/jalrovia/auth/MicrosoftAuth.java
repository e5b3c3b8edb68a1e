/*
 * Signs in a Microsoft account for Minecraft. requestDeviceCode starts the device-code flow,
 * pollToken waits for the user to approve it in a browser and returns Microsoft access and refresh
 * tokens, and refresh renews them later. minecraftAccount chains an access token through Xbox
 * Live, XSTS, the Minecraft token and the profile request to build an Account. All requests share
 * one static HttpClient, and each endpoint base is read from its system property on every call.
 * Known error codes become UserIssue (an IOException) with plain-language advice; others become
 * ordinary IOExceptions.
 */
package cc.jalrovia.auth;

import cc.jalrovia.json.Json;
import cc.jalrovia.util.Log;
import cc.jalrovia.util.UserIssue;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * 微软设备码 → Xbox Live → XSTS → Minecraft token → Minecraft 档案。
 *
 * <p>走 <b>device-code</b> 流程,用 {@code /consumers} 端点 +
 * {@code XboxLive.signin offline_access} scope,不需要 client secret。
 *
 * <p>每个端点都可用 system property <b>整段替换</b>:
 * {@code omcl.ms.login}(默认 https://login.microsoftonline.com)、
 * {@code omcl.ms.xbl}(默认 https://user.auth.xboxlive.com)、
 * {@code omcl.ms.xsts}(默认 https://xsts.auth.xboxlive.com)、
 * {@code omcl.ms.mcs}(默认 https://api.minecraftservices.com)。
 */
public final class MicrosoftAuth {

    /**
     * Shared by all calls of all instances; the 15 s limit applies to connecting only.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).build();

    /**
     * A null or blank property falls back to def. The value replaces the whole base, so setting
     * omcl.ms.mcs redirects both the login_with_xbox and the profile requests.
     */
    private static String base(String prop, String def) {
        String v = System.getProperty(prop);
        return (v == null || v.isBlank()) ? def : v;
    }

    private static String login() { return base("omcl.ms.login", "https://login.microsoftonline.com"); }

    private static String xbl() { return base("omcl.ms.xbl", "https://user.auth.xboxlive.com"); }

    private static String xsts() { return base("omcl.ms.xsts", "https://xsts.auth.xboxlive.com"); }

    private static String mcs() { return base("omcl.ms.mcs", "https://api.minecraftservices.com"); }
    private static final String SCOPE = "XboxLive.signin offline_access";

    /**
     * Filled from user_code, verification_uri, device_code, interval and expires_in. Only
     * deviceCode is sent back to the server; the first two are for showing to the user.
     */
    public record DeviceCode(String userCode, String verificationUri, String deviceCode,
                             long intervalSec, long expiresSec) {}

    private final String clientId;

    public MicrosoftAuth(String clientId) {
        this.clientId = clientId;
    }

    /** 发起设备码;调用方拿到 userCode+verificationUri 给用户看。 */
    public DeviceCode requestDeviceCode() throws IOException, InterruptedException {
        Object json = postForm(login() + "/consumers/oauth2/v2.0/devicecode", Map.of(
                "client_id", clientId,
                "scope", SCOPE));
        return new DeviceCode(
                Json.str(json, "user_code"), Json.str(json, "verification_uri"),
                Json.str(json, "device_code"),
                Json.lng(json, "interval"), Json.lng(json, "expires_in"));
    }

    /**
     * 轮询直到用户在网页上授权;authorization_pending / slow_down 继续等,其余错误码译成白话异常。
     * 每轮等待后通过 {@code onTick} 回调一句进度。到设备码有效期仍未完成则抛 {@link UserIssue}。
     */
    public String[] pollToken(DeviceCode dc, Consumer<String> onTick)
            throws IOException, InterruptedException {
        // The whole wait is bounded by the code's lifetime counted from now, e.g. expires_in 900
        // gives a deadline 900 000 ms away.
        long deadline = System.currentTimeMillis() + dc.expiresSec() * 1000L;
        // Never less than 1 s even if interval is 0 or negative.
        long intervalSec = Math.max(1, dc.intervalSec());
        while (System.currentTimeMillis() < deadline) {
            // Sleeps before every request, including the first.
            Thread.sleep(intervalSec * 1000L);
            Object json = postForm(login() + "/consumers/oauth2/v2.0/token", Map.of(
                    "client_id", clientId,
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                    "device_code", dc.deviceCode()));
            // A response without an error field counts as success. Index 0 is the access token and
            // index 1 the refresh token, the same layout refresh() returns.
            String error = Json.str(json, "error");
            if (error == null) {
                return new String[]{Json.str(json, "access_token"), Json.str(json, "refresh_token")};
            }
            // Any other error ends polling at once, e.g. expired_token throws a UserIssue and an
            // unknown code throws an IOException that carries the raw code.
            if (!("authorization_pending".equals(error) || "slow_down".equals(error))) {
                throw deviceCodeError(error);
            }
            // slow_down:按设备码流程,此后每轮多等 5 秒
            if ("slow_down".equals(error)) intervalSec += 5;
            // 仍在等待用户授权:报一句进度
            if (onTick != null) onTick.accept("等待浏览器授权…");
        }
        // Reached only when the deadline passes while the server still answers pending or
        // slow_down.
        throw new UserIssue("网页授权一直没完成,这次登录先取消了。重新点一次「正版登录」会给一串新的码。");
    }

    /* package */ static IOException deviceCodeError(String error) {
        // Null is mapped to an empty string so the switch cannot throw; it then reaches default,
        // and the message shows the original null.
        return switch (error == null ? "" : error) {
            case "authorization_declined" ->
                    new UserIssue("你在微软的网页上点了拒绝,正版登录没做完。想继续就重新点一次「正版登录」。");
            case "access_denied" ->
                    new UserIssue("微软拒绝了这次登录(账号可能被家长控制或组织策略限制)。先用离线登录也能进服。");
            case "expired_token" ->
                    new UserIssue("登录码过期了(网页上那串码只有 15 分钟有效)。重新点一次「正版登录」会给一串新的。");
            case "bad_verification_code" ->
                    new UserIssue("这串登录码微软不认(多半是输的时候错了一位)。重新点一次「正版登录」拿一串新的。");
            default -> new IOException("微软登录失败: " + error);
        };
    }

    /** 用 refresh token 静默续期;失败抛异常。 */
    public String[] refresh(String refreshToken) throws IOException, InterruptedException {
        // Same token endpoint as polling, but with the refresh_token grant; unlike pollToken, the
        // scope is sent again here.
        Object json = postForm(login() + "/consumers/oauth2/v2.0/token", Map.of(
                "client_id", clientId,
                "grant_type", "refresh_token",
                "refresh_token", refreshToken,
                "scope", SCOPE));
        if (Json.str(json, "error") != null) {
            throw new IOException("refresh 失败: " + Json.str(json, "error"));
        }
        // Returns the refresh_token from the response, not the one passed in, so a response
        // without it gives null at index 1.
        return new String[]{Json.str(json, "access_token"), Json.str(json, "refresh_token")};
    }

    /**
     * 把 XSTS 的 XErr 码译成有出路的 {@link UserIssue}——这些多是"微软账号本身"的问题
     * (没建 Xbox 档案、地区不支持、需成人验证、未成年需家庭组、账号被封)。未认识的码给中性说法,
     * 并在信息里留下原码。
     */
    /* package */ static IOException xstsError(String xErr) {
        // Null becomes empty and surrounding whitespace is trimmed, so stray spaces do not hide a
        // known code.
        String code = xErr == null ? "" : xErr.trim();
        String hint = switch (code) {
            case "2148916233" ->
                    "这个微软账号还没有 Xbox 档案。拿它登录一次 minecraft.net 或 xbox.com "
                    + "把档案建出来,再回来点正版登录。";
            case "2148916236", "2148916237" ->
                    "这个账号得先在微软那边过一次成人验证(部分地区要求),验完再来。";
            case "2148916238" ->
                    "这是个未成年账号,要先被加进一个微软「家庭组」才能用 Xbox 服务。让家长把它加进家庭组再试。";
            case "2148916235" ->
                    "这个微软账号所在的国家/地区不提供 Xbox Live 服务,用不了正版登录。";
            case "2148916227" ->
                    "这个微软账号被微软封了,不能用正版登录。";
            default -> "";
        };
        // A known code gives a UserIssue with the code appended. An unknown or empty code gives a
        // plain IOException.
        return hint.isEmpty()
                ? new IOException("XSTS 拒绝: " + code + "(微软没说是为什么;先用离线登录一样能进服)")
                : new UserIssue(hint + "(微软给的码是 " + code + ")");
    }

    /** 微软 access token → Minecraft token → 档案(UUID/名字)。没有 Minecraft 档案 → UserIssue(白话)。 */
    public Account minecraftAccount(String msAccessToken, String refreshToken)
            throws IOException, InterruptedException {
        // Xbox Live
        Object xbl = postJson(xbl() + "/user/authenticate", Json.write(Map.of(
                "Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", "d=" + msAccessToken),
                "RelyingParty", "http://auth.xboxlive.com",
                "TokenType", "JWT")));
        String xblToken = Json.str(xbl, "Token");
        // uhs comes from the first entry of DisplayClaims.xui and is needed later for
        // identityToken; an empty xui array makes get(0) throw.
        String uhs = Json.str(Json.arr(Json.at(xbl, "DisplayClaims.xui")).get(0), "uhs");

        // XSTS
        Object xsts = postJson(xsts() + "/xsts/authorize", Json.write(Map.of(
                "Properties", Map.of("SandboxId", "RETAIL", "UserTokens", List.of(xblToken)),
                "RelyingParty", "rp://api.minecraftservices.com/",
                "TokenType", "JWT")));
        // send() parses the body whatever the status, so an XSTS denial shows up here as an XErr
        // field and is checked before the XSTS Token is used.
        if (Json.str(xsts, "XErr") != null) {
            throw xstsError(Json.str(xsts, "XErr"));
        }

        // Minecraft login_with_xbox
        Object mc = postJson(mcs() + "/authentication/login_with_xbox", Json.write(Map.of(
                "identityToken", "XBL3.0 x=" + uhs + ";" + Json.str(xsts, "Token"))));
        // The identityToken sent above has the form "XBL3.0 x=<uhs>;<XSTS token>"; without
        // access_token in the answer the chain stops.
        String mcToken = Json.str(mc, "access_token");
        if (mcToken == null) throw new IOException("login_with_xbox 无 token");

        // 档案。失败时先把真实状态码记进日志再分流——404=真没档案(白话给出路);
        // 429/5xx=接口暂不可用(过会儿重试);其余=让用户重试。
        HttpRequest req = HttpRequest.newBuilder(URI.create(mcs() + "/minecraft/profile"))
                .header("Authorization", "Bearer " + mcToken).GET().build();
        // Sent directly instead of through send(), so the status code and a blank body can be
        // inspected rather than failing as an empty response.
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        int code = resp.statusCode();
        String body = resp.body() == null ? "" : resp.body();
        // A non-blank body is parsed even on error statuses; the error branch below is chosen only
        // when name or id is missing.
        Object profile = body.isBlank() ? null : Json.parse(body);
        String name = profile == null ? null : Json.str(profile, "name");
        String id = profile == null ? null : Json.str(profile, "id");
        // Example: HTTP 404 gives the no-Java-edition UserIssue, 429 or 503 gives the busy
        // IOException, and 401 gives the generic retry IOException.
        if (name == null || id == null) {
            Log.info("Minecraft 档案获取失败: HTTP " + code + " body=" + snippet(body));
            if (code == 404) {
                throw new UserIssue("这个微软账号没有 Minecraft Java 版,不能用正版登录。"
                        + "请改用离线登录(填小程序用户名),或换一个已购买 Minecraft 的微软账号。");
            }
            if (code == 429 || code >= 500) {
                throw new IOException("Minecraft 登录服务器繁忙(HTTP " + code + "),请过一会儿再试正版登录。");
            }
            throw new IOException("拿不到 Minecraft 账号信息(HTTP " + code + "),请重试;仍不行就先用离线登录。");
        }
        // An undashed 32-character id is regrouped 8-4-4-4-12 so UUID.fromString accepts it, e.g.
        // aaaaaaaabbbbccccddddeeeeeeeeeeee becomes aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee. An id
        // already dashed has no 32-character word run, so it passes through unchanged.
        UUID uuid = UUID.fromString(id.replaceFirst(
                "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        Log.info("正版登录成功: " + name);
        // The Minecraft token becomes the account's access token; AccountStore.save leaves it out.
        return new Account(Account.MICROSOFT, name, uuid, mcToken, refreshToken);
    }

    /**
     * Only values are URL-encoded, not keys; the field order follows the Map.of iteration order,
     * which is unspecified.
     */
    private static Object postForm(String url, Map<String, String> fields)
            throws IOException, InterruptedException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(sb.toString())).build();
        return send(req);
    }

    private static Object postJson(String url, String body) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return send(req);
    }

    private static Object send(HttpRequest req) throws IOException, InterruptedException {
        // The status code is not checked. Any non-blank body is parsed and returned, so error
        // answers reach callers as JSON, and the callers then look for error or XErr fields.
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // 空 body 不当 JSON 解析,直接报空响应
        if (resp.body() == null || resp.body().isBlank()) {
            throw new IOException(req.uri() + " -> HTTP " + resp.statusCode() + " 空响应");
        }
        return Json.parse(resp.body());
    }

    /** 响应体截断成可进诊断日志的一小段单行。 */
    private static String snippet(String body) {
        String one = body.replaceAll("\\s+", " ").trim();
        // Collapses whitespace runs to one space and cuts at 160 characters plus an ellipsis, e.g.
        // a 300-character body is logged as its first 160 characters followed by "…".
        return one.length() <= 160 ? one : one.substring(0, 160) + "…";
    }
}
