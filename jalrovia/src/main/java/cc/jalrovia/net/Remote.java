/*
 * Fetches a text document by URL with a conditional GET, keeping the body and ETag in cacheDir
 * under a key taken from the URL's hash code. fetch sends If-None-Match only when both a cached
 * ETag and a cached body exist. A 304 serves the cached body, a 200 stores the new body and ETag
 * through store, and any other status or exception falls back to whatever body is cached. Log
 * lines go through say, which drops repeats per key, or shout, which always logs.
 */
package cc.jalrovia.net;

import cc.jalrovia.util.Log;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程配置拉取：带 ETag 的条件请求，结果缓存在本地目录；拉取失败或非 200/304 时回落到缓存。
 * <p>
 * 缓存用 ETag：304 直接用本地体（内容不变 → 不重新写），避免无谓磁盘/带宽。
 */
public final class Remote {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(5)).build();

    /**
     * @param body         最终内容（来自远程或缓存，都没有时为 null）
     * @param notModified  远程返回 304，或 200 但内容与缓存相同
     * @param fromCache    内容来自本地缓存
     * @param bytesOnWire  估算的响应字节数（响应头 + 响应体；304 只计响应头，失败为 0）
     */
    public record Fetched(String body, boolean notModified, boolean fromCache, long bytesOnWire) {
        /** 是否成功取到内容（远程或缓存）。 */
        public boolean ok() {
            return body != null;
        }
    }

    private final Path cacheDir;

    public Remote(Path cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * 拉取 URL 文本内容：
     * <ol>
     * <li>有本地缓存带 ETag → 发条件请求，304 用缓存，省字节</li>
     * <li>200 → 写缓存（原子）</li>
     * <li>其他状态或网络失败 → 返回缓存（若有）；再无则 body 为 null，交上层兜底</li>
     * </ol>
     */
    public Fetched fetch(String url, int httpTimeoutSec) {
        // The key is the hex of String.hashCode, so the same URL always maps to the same
        // .body/.etag pair.
        String key = Integer.toHexString(url.hashCode());
        Path body = cacheDir.resolve(key + ".body");
        Path etag = cacheDir.resolve(key + ".etag");
        String cachedEtag = readQuiet(etag);
        try {
            java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                    .timeout(Duration.ofSeconds(httpTimeoutSec)).header("User-Agent", "OMCL").GET();
            // The condition requires the body file too, so a 304 is only invited when there is a
            // body to serve.
            if (cachedEtag != null && Files.exists(body)) {
                b.header("If-None-Match", cachedEtag);
            }
            HttpResponse<String> resp = HTTP.send(b.build(), BodyHandlers.ofString(StandardCharsets.UTF_8));
            int sc = resp.statusCode();
            if (sc == 304) {
                String cached = readQuiet(body);
                if (cached != null) {
                    say(key, "远程配置: 304 未变更，用本地缓存");
                    // A 304 carries no body, so only the header estimate counts as bytes on the
                    // wire.
                    return new Fetched(cached, true, true, headerBytes(resp));
                }
                // 回退：缓存丢失 → 去掉 ETag 强制全量重拉
                deleteQuiet(etag);
                // The ETag is deleted first, so the repeat request sends no If-None-Match and asks
                // for a full 200.
                return fetch(url, httpTimeoutSec);
            }
            if (sc == 200) {
                String remote = resp.body();
                // With no cached body, readQuiet gives null and the content counts as changed.
                boolean changed = !remote.equals(readQuiet(body));
                // HttpHeaders lookups ignore case, so an "ETag" header is matched by "etag".
                store(body, etag, remote, resp.headers().firstValue("etag").orElse(null));
                if (changed) {
                    shout(key, "远程配置: 已更新 (" + remote.length() + " 字节)");
                } else {
                    say(key, "远程配置: 内容未变 (" + remote.length() + " 字节)");
                }
                // For example, a 1,200-byte UTF-8 body with 300 bytes of estimated headers reports
                // 1,500.
                return new Fetched(remote, !changed, false, remote.getBytes(StandardCharsets.UTF_8).length + headerBytes(resp));
            }
            say(key, "远程配置: HTTP " + sc + "，回落缓存/内置");
        } catch (Exception e) {
            // The interrupt flag is restored, and the code still falls through to the cache so the
            // caller gets a result.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();   // 留住调用方的取消
            say(key, "远程配置: 拉取失败 (" + e.getClass().getSimpleName() + ")，回落缓存/内置");
        }
        // The fallback reports notModified as false and 0 bytes; fromCache is true only when a
        // cached body exists.
        String cached = readQuiet(body);
        return new Fetched(cached, false, cached != null, 0);
    }

    /**
     * LAST is static, so repeat suppression is shared by every Remote instance and thread.
     */
    private static final Map<String, String> LAST = new ConcurrentHashMap<>();

    /** 常规提示：同一 URL 与上次相同的提示不重复打印。 */
    private static void say(String key, String line) {
        // put returns the previous line, so a line is logged only when it differs from the last
        // one for that key.
        String prev = LAST.put(key, line);
        if (!line.equals(prev)) {
            Log.info(line);
        }
    }

    /** 重要提示：总是打印。 */
    private static void shout(String key, String line) {
        // Recording the line here means that a later say with the same text stays silent.
        LAST.put(key, line);
        Log.info(line);
    }

    private void store(Path body, Path etag, String remote, String newEtag) {
        try {
            Files.createDirectories(cacheDir);
            Path part = body.resolveSibling(body.getFileName() + ".part");
            Files.writeString(part, remote, StandardCharsets.UTF_8);
            // The body is written to .part and then moved atomically, so a reader sees either the
            // old body or the whole new one.
            Files.move(part, body, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            // The ETag is written after the body. With no ETag header the old file is deleted, so
            // a stale tag is never paired with the new body.
            if (newEtag != null) {
                Files.writeString(etag, newEtag, StandardCharsets.UTF_8);
            } else {
                deleteQuiet(etag);
            }
        } catch (Exception e) {
            Log.info("远程配置: 缓存写入失败(不影响本次使用) " + e.getMessage());
        }
    }

    /** 响应头字节估算（供“线上用量”统计）。 */
    private static long headerBytes(HttpResponse<?> resp) {
        long n = 0;
        for (Map.Entry<String, List<String>> e : resp.headers().map().entrySet()) {
            for (String v : e.getValue()) {
                // Each value adds name + value + 4, matching "name: value" plus CRLF; "etag" with
                // a 10-character value adds 18.
                n += e.getKey().length() + v.length() + 4;
            }
        }
        return n;
    }

    private static String readQuiet(Path p) {
        try {
            // A missing or unreadable file both give null, which callers treat as no cache.
            return Files.exists(p) ? Files.readString(p, StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void deleteQuiet(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (Exception ignored) { }
    }
}
