// Stand-in for the launcher's plain-HTTP services, all on one loopback port: the launcher config
// server (/manifest.json), the Microsoft, Xbox, XSTS and Minecraft sign-in services (/ms/...),
// the QR login backend (/omcl/qr/...) and the crash-report and read-receipt receivers (/crash,
// /ack), which keep what they receive in memory and under received/ in the stand-ins' folder.
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ConfigHost implements AutoCloseable {

    private final StandIns.Settings settings;
    private final Path received;
    private final HttpServer server;
    private final String mods;
    private final String launcherEntry;

    public final List<String> crashReports = new CopyOnWriteArrayList<>();
    public final List<String> acks = new CopyOnWriteArrayList<>();

    private final Map<String, AtomicInteger> deviceCodes = new ConcurrentHashMap<>();
    private final Set<String> msTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> xblTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> xstsTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> mcTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, AtomicInteger> qrPolls = new ConcurrentHashMap<>();

    /** mods and launcherEntry: what the download stand-in serves, as the manifest names them. */
    public ConfigHost(StandIns.Settings settings, Path dir, String mods, String launcherEntry) throws IOException {
        this.settings = settings;
        this.received = dir.resolve("received");
        this.mods = mods;
        this.launcherEntry = launcherEntry;
        Files.createDirectories(received);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), settings.httpPort), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + settings.httpPort;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = form("POST".equals(ex.getRequestMethod()) ? body : ex.getRequestURI().getRawQuery());
        String out;
        int code = 200;
        switch (path) {
            case "/manifest.json" -> out = manifest();
            case "/ms/login/consumers/oauth2/v2.0/devicecode" -> {
                String device = UUID.randomUUID().toString();
                deviceCodes.put(device, new AtomicInteger());
                out = "{\"user_code\": \"" + settings.userCode + "\", \"device_code\": \"" + device
                        + "\", \"verification_uri\": \"" + base() + "/ms/verify\", \"interval\": 1, \"expires_in\": 900}";
            }
            case "/ms/login/consumers/oauth2/v2.0/token" -> out = token(form);
            // Answers with a fixed JSON body, whereas the real verification address is an HTML
            // page where the user signs in; nothing here has to be visited before tokens are
            // granted.
            case "/ms/verify" -> out = "{\"page\": \"stand-in sign-in page\"}";
            case "/ms/xbl/user/authenticate" -> {
                String ticket = field(body, "RpsTicket");
                if (ticket == null || !msTokens.contains(ticket.replaceFirst("^d=", ""))) {
                    code = 401;
                    out = "";
                } else {
                    // uhs is the fixed value uhs-standin for every user, whereas Xbox Live returns
                    // a hash tied to the user. login_with_xbox below accepts only this fixed
                    // value.
                    out = "{\"Token\": \"" + issue(xblTokens, "xbl") + "\", \"DisplayClaims\": {\"xui\": [{\"uhs\": \"uhs-standin\"}]}}";
                }
            }
            case "/ms/xsts/xsts/authorize" -> {
                Matcher user = Pattern.compile("\"UserTokens\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(body);
                if (!settings.xstsError.isBlank()) {
                    code = 401;
                    out = "{\"Identity\": \"0\", \"XErr\": " + settings.xstsError + ", \"Message\": \"\"}";
                } else if (!user.find() || !xblTokens.contains(user.group(1))) {
                    code = 401;
                    out = "";
                } else {
                    out = "{\"Token\": \"" + issue(xstsTokens, "xsts") + "\", \"DisplayClaims\": {\"xui\": [{\"uhs\": \"uhs-standin\"}]}}";
                }
            }
            case "/ms/mcs/authentication/login_with_xbox" -> {
                String identity = field(body, "identityToken");
                Matcher m = Pattern.compile("^XBL3\\.0 x=uhs-standin;(.+)$").matcher(identity == null ? "" : identity);
                if (!m.find() || !xstsTokens.contains(m.group(1))) {
                    code = 401;
                    out = "{\"error\": \"invalid identity token\"}";
                } else {
                    out = "{\"access_token\": \"" + issue(mcTokens, "mc") + "\", \"token_type\": \"Bearer\", \"expires_in\": 86400}";
                }
            }
            case "/ms/mcs/minecraft/profile" -> {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !mcTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                    code = 401;
                    out = "{\"error\": \"UNAUTHORIZED\"}";
                } else {
                    out = "{\"id\": \"" + uuidOf(settings.msName) + "\", \"name\": \"" + settings.msName + "\"}";
                }
            }
            case "/omcl/qr/new" -> out = qrNew();
            case "/omcl/qr/poll" -> out = qrPoll(form.get("token"));
            case "/crash", "/ack" -> {
                if (path.equals("/crash") && settings.crashDown) {
                    code = 503;
                    out = "{\"message\": \"receiver down\"}";
                } else {
                    (path.equals("/crash") ? crashReports : acks).add(body);
                    Files.writeString(received.resolve(path.substring(1) + ".jsonl"), body.replace('\n', ' ') + "\n",
                            StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    out = "{\"ok\": true}";
                }
            }
            default -> {
                code = 404;
                out = "{\"message\": \"not found\"}";
            }
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String token(Map<String, String> form) {
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("refresh_token")) {
            if (!refreshTokens.remove(form.getOrDefault("refresh_token", ""))) {
                return "{\"error\": \"invalid_grant\", \"error_description\": \"unknown refresh token\"}";
            }
            return grantTokens();
        }
        AtomicInteger polls = deviceCodes.get(form.getOrDefault("device_code", ""));
        if (polls == null) return "{\"error\": \"bad_verification_code\"}";
        if (!settings.deviceError.isBlank()) return "{\"error\": \"" + settings.deviceError + "\"}";
        // Tokens arrive after settings.pendingPolls polls without any user sign-in. Errors such as
        // authorization_pending go out with status 200 here, while an OAuth token endpoint answers
        // them with status 400.
        if (polls.incrementAndGet() <= settings.pendingPolls) return "{\"error\": \"authorization_pending\"}";
        deviceCodes.remove(form.get("device_code"));
        return grantTokens();
    }

    private String grantTokens() {
        return "{\"token_type\": \"Bearer\", \"access_token\": \"" + issue(msTokens, "ms") + "\", \"refresh_token\": \""
                + issue(refreshTokens, "refresh") + "\", \"expires_in\": 3600}";
    }

    private String qrNew() throws IOException {
        String token = UUID.randomUUID().toString();
        qrPolls.put(token, new AtomicInteger());
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(base() + "/omcl/qr/scan?token=" + token, BarcodeFormat.QR_CODE, 160, 160);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return "{\"token\": \"" + token + "\", \"expiresIn\": 120, \"image\": \"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}";
    }

    /** First poll pending, second scanned, then the outcome the settings give. */
    private String qrPoll(String token) {
        AtomicInteger polls = token == null ? null : qrPolls.get(token);
        if (polls == null) return "{\"status\": \"expired\"}";
        int n = polls.incrementAndGet();
        if (n == 1) return "{\"status\": \"pending\"}";
        if (n == 2) return "{\"status\": \"scanned\"}";
        if (!settings.qrOutcome.equals("confirmed")) return "{\"status\": \"" + settings.qrOutcome + "\"}";
        return "{\"status\": \"confirmed\", \"mcId\": \"" + settings.qrName + "\", \"accountType\": \"" + settings.qrAccountType + "\"}";
    }

    private String manifest() {
        StandIns.Settings s = settings;
        String server = "{\"id\": \"%s\", \"name\": \"%s\", \"host\": \"127.0.0.1\", \"port\": %d, \"svcPort\": %d, \"group\": \"%s\"}";
        return """
                {"profile": {
                  "schema": 1, "notice": "%s",
                  "game": {"version": "26.1.2", "loader": {"type": "fabric", "version": "0.19.3"},
                           "vanillaJsonUrl": "https://piston-meta.mojang.com/v1/packages/b6eceb24d9494a52f3a75073fb13c6ebe9909296/26.1.2.json"},
                  "mods": %s,
                  "servers": [%s, %s, %s, %s],
                  "auth": {"microsoft": {"enabled": true, "clientId": "standin-client-id"},
                           "qr": {"enabled": true, "baseUrl": "%s"}},
                  "texts": {"server.title": "松果主服", "crash.endpoint": "%s/crash", "crash.pin": "standin-pin",
                            "ack.endpoint": "%s/ack"}},
                 "notices": %s%s}
                """.formatted(s.notice, s.badMods ? "{\"format\": 2, \"list\": []}"
                        : "[{\"name\": \"voicechat\", \"file\": \"voicechat-fabric-2.6.21+26.1.2-gaia6.jar\", "
                        + "\"url\": \"res:cc/jalrovia/mods/voicechat-fabric-2.6.21+26.1.2-gaia6.jar\", \"required\": true}, "
                        + mods.substring(1),
                server.formatted("standin-telecom", "松果主服(电信)", s.gamePorts[0], s.svcPort, "main"),
                server.formatted("standin-unicom", "松果主服(联通)", s.gamePorts[1], s.svcPort, "main"),
                server.formatted("standin-mobile", "松果主服(移动)", s.deadPort, s.deadSvcPort, "main"),
                server.formatted("standin-bedwars", "起床战争", s.gamePorts[1], s.svcPort, "minigame"),
                base(), base(), base(), s.notices,
                s.update ? ", \"launcher\": " + launcherEntry : "");
    }

    private static String issue(Set<String> into, String kind) {
        String token = kind + "-" + UUID.randomUUID();
        into.add(token);
        return token;
    }

    /** The offline-style uuid of a name, without dashes, as the profile service gives ids. */
    static String uuidOf(String name) {
        // Derives the id from the name alone, whereas the real profile service returns the
        // account's own id, which does not follow from the name.
        return UUID.nameUUIDFromBytes(("StandInProfile:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null || text.isBlank()) return out;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
