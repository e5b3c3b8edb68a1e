/*
 * Writes each crash report to disk before sending it in the background, so a report survives when
 * sending fails or no address is set. report builds one JSON object, saves it under crashDir and
 * passes the file to sendLater; flushPending passes every saved .json at startup. The static
 * settings are volatile and read once per call, so a configure during a send changes only later
 * batches. Each batch runs on its own thread and stops at the first failure, leaving that file and
 * the rest for the next flush.
 */
package cc.jalrovia.diag;

import cc.jalrovia.boot.Meta;
import cc.jalrovia.json.Json;
import cc.jalrovia.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * 崩溃上报:每份报告(类型、启动器版本、系统、Java、玩家名、堆栈、附加信息、日志末尾)先落到
 * crash/ 目录,再在后台带 pin 发给上报地址,发成功就删掉。地址为空或发不出去的留在 crash/,
 * 下次启动由 {@link #flushPending()} 补发。任何失败都不抛给调用方。
 */
public final class CrashReporter {

    private static final int LOG_TAIL_LINES = 80;
    /**
     * One shared client; the connect timeout is 5 s, and each request adds its own 10 s timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    private static volatile String endpoint = "";
    private static volatile String pin = "";
    private static volatile Path logFile;
    private static volatile Path crashDir;
    private static volatile Supplier<String> names;

    private CrashReporter() {}

    /** nameSupplier 为 null 时保留原来的。 */
    public static void configure(String endpoint, String pin, Path logFile, Path crashDir, Supplier<String> nameSupplier) {
        // Nulls become empty strings, so sendLater's isBlank check never meets null.
        CrashReporter.endpoint = endpoint == null ? "" : endpoint;
        CrashReporter.pin = pin == null ? "" : pin;
        CrashReporter.logFile = logFile;
        CrashReporter.crashDir = crashDir;
        // A null supplier keeps the one already set, for example by nameSupplier.
        if (nameSupplier != null) names = nameSupplier;
    }

    /** 报告里的玩家名,每次现取。 */
    public static void nameSupplier(Supplier<String> supplier) {
        names = supplier;
    }

    /** 记一份报告;error 和 extra 都可为 null。 */
    public static void report(String kind, Throwable error, String extra) {
        try {
            // Insertion order fixes the key order in the written JSON.
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("kind", kind);
            r.put("launcher", Meta.VERSION);
            r.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version")
                    + " " + System.getProperty("os.arch"));
            r.put("java", String.valueOf(Runtime.version()));
            r.put("name", playerName());
            r.put("time", Instant.now().toString());
            if (error != null) {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                r.put("stack", trace.toString());
            }
            r.put("extra", extra);
            r.put("log", logTail());
            // null when no crash directory is set; the report is then neither kept nor sent.
            Path saved = save(Json.write(r));
            if (saved != null) sendLater(List.of(saved));
            Log.info("崩溃报告已记下: " + kind);
        } catch (Throwable t) {
            // Nested so that a failing logger cannot throw out of report either.
            try { Log.error("崩溃报告没记下", t); } catch (Throwable ignored) {}
        }
    }

    /** 后台补发 crash/ 里的报告,发成功一份删一份。 */
    public static void flushPending() {
        try {
            Path dir = crashDir;
            if (dir == null || !Files.isDirectory(dir)) return;
            List<Path> pending;
            try (Stream<Path> files = Files.list(dir)) {
                // Name order is time order while the millisecond counts have the same number of
                // digits, so older reports go first.
                pending = files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList();
            }
            if (!pending.isEmpty()) sendLater(pending);
        } catch (Throwable t) {
            try { Log.error("补发崩溃报告失败", t); } catch (Throwable ignored) {}
        }
    }

    private static String playerName() {
        try {
            Supplier<String> s = names;
            // A supplier that throws gives a null name instead of failing the report.
            return s == null ? null : s.get();
        } catch (Exception e) {
            return null;
        }
    }

    private static String logTail() {
        try {
            Path f = logFile;
            if (f == null || !Files.exists(f)) return "";
            List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
            // Keeps the last 80 lines: a 200-line log gives subList(120, 200), a 30-line log is
            // kept whole.
            return String.join("\n", lines.subList(Math.max(0, lines.size() - LOG_TAIL_LINES), lines.size()));
        } catch (Exception e) {
            return "";
        }
    }

    private static Path save(String json) throws Exception {
        Path dir = crashDir;
        if (dir == null) return null;
        Files.createDirectories(dir);
        // The last five digits of nanoTime tell apart two reports written in the same millisecond.
        Path f = dir.resolve("crash-" + System.currentTimeMillis() + "-" + System.nanoTime() % 100000 + ".json");
        Files.writeString(f, json, StandardCharsets.UTF_8);
        return f;
    }

    private static void sendLater(List<Path> reports) {
        // Endpoint and pin are read once, so the whole batch uses the same pair.
        String url = endpoint;
        // With no address nothing is sent and the files stay in crashDir.
        if (url.isBlank()) return;
        String key = pin;
        Thread t = new Thread(() -> {
            for (Path report : reports) {
                try {
                    HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                            .timeout(Duration.ofSeconds(10))
                            .header("Content-Type", "application/json")
                            .header("X-OMCL-Pin", key)
                            .POST(HttpRequest.BodyPublishers.ofString(Files.readString(report, StandardCharsets.UTF_8)))
                            .build();
                    int code = HTTP.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
                    // Any answer outside 2xx ends the batch; this file and those after it remain
                    // for flushPending.
                    if (code / 100 != 2) {
                        Log.info("崩溃报告上报被拒 HTTP " + code + ",留待下次: " + report.getFileName());
                        return;
                    }
                    // A file is deleted only after a 2xx answer.
                    Files.deleteIfExists(report);
                    Log.info("崩溃报告已上报: " + report.getFileName());
                } catch (Exception e) {
                    Log.info("崩溃报告发不出去,留待下次: " + report.getFileName() + " (" + e + ")");
                    return;
                }
            }
        }, "omcl-crash-report");
        t.start();
    }
}
