/*
 * Sends a notice read receipt without blocking the caller. send builds a JSON body of the notice
 * id, the player name and the UUID string. It then posts the body from a new daemon thread through
 * one shared HttpClient and discards the response body. Only the status code, or the failure,
 * reaches the log.
 */
package cc.jalrovia.remote;

import cc.jalrovia.json.Json;
import cc.jalrovia.util.Log;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** 公告阅读回执:后台 POST {notice, name, uuid};没配地址不发,失败只记日志。 */
public final class Ack {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    private Ack() {}

    public static void send(String endpoint, String noticeId, String name, UUID uuid) {
        // A null or blank endpoint means receipts are off, so nothing is built or started.
        if (endpoint == null || endpoint.isBlank()) return;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("notice", noticeId);
        body.put("name", name);
        // A null uuid is put in the map as a null value instead of calling toString on it.
        body.put("uuid", uuid == null ? null : uuid.toString());
        Thread t = new Thread(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(endpoint))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build();
                int code = HTTP.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
                Log.info("公告回执 " + noticeId + " -> HTTP " + code);
            } catch (Exception e) {
                Log.info("公告回执发送失败(忽略): " + e);
            }
        }, "omcl-ack");
        // As a daemon, a receipt still in flight never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }
}
