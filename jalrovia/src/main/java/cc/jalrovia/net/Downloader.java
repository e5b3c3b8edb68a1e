/*
 * Downloads files and small text documents from ordered lists of source URLs, trying each source
 * in turn for up to RETRY_PASSES rounds. A single-file fetch writes into a .part sibling, checks
 * SHA-1 when one is given, and then moves the file over the target. fetchOnce polls the response
 * every second and cancels it when the .part stops growing or a size-based hard cap runs out.
 * Batches run runPasses → onePass → fetch, spreading files round-robin over the sources cached by
 * sources() and retrying failed files in later rounds. User messages go through note to a
 * replaceable callback, and a daemon watchdog reports long stalls.
 */
package cc.jalrovia.net;

import cc.jalrovia.util.Log;
import cc.jalrovia.util.Sha1;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多源下载器：同一文件按序尝试多个源（bmclapi 镜像优先，原始源兜底），先写 .part，
 * SHA-1 校验通过后改名。批量下载按源轮询分配、并行执行，失败的文件自动换源重试。
 * <p>
 * 卡死判定看单文件有没有新数据到达，另有单文件硬上限兜底；批量下载有看门狗在长时间无进展时提示用户。
 */
public final class Downloader {

    /**
     * One client is shared by every download thread. It sets no overall request timeout; each
     * request gets its own through req, and fetchOnce judges stalls separately.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            // 整体不在客户端层强制超时:大文件慢速下载由 fetch 的无数据卡住检测判死,见下。
            .build();
    private static final String UA = "OMCL/0.1.0 (+https://launcher.example)";
    private static final String BMCL = "https://bmclapi2.bangbang93.com";
    /**
     * With both sources live, a batch runs at most 2 × 24 = 48 threads.
     */
    private static final int THREADS_PER_SOURCE = 24;
    /** 总停顿提示时长(秒):全批没完成一个文件且持续这么久,提示用户正在重试 */
    private static final long STALL_MS = Long.getLong("omcl.dl.stall.seconds", 20L) * 1000L;

    /**
     * This is read once from a system property, defaults to 30 s, and also serves as the default
     * for NO_DATA_SEC.
     */
    private static final long MIN_TIMEOUT_SEC = Long.getLong("omcl.dl.timeout.seconds", 30L);
    /** 单文件“无数据”卡住判定(秒):这么久文件一个字节都没增长 → 判卡住、换源重试。
     *  大文件慢速在下就不会被误判。 */
    private static final long NO_DATA_SEC = Long.getLong("omcl.dl.nodata.seconds", MIN_TIMEOUT_SEC);
    /**
     * With the defaults, a 4,000,000-byte file gets timeoutFor = 130 s and a hard cap of max(60,
     * 130 × 4) = 520 s.
     */
    private static final long HARD_CAP_FACTOR = Long.getLong("omcl.dl.hardcap.factor", 4L); // 单文件硬上限=factor×超时
    /** 面向用户的提示回调 */
    private static volatile java.util.function.Consumer<String> note = m -> { };

    /**
     * Passing null installs a no-op, so note never has to check the callback for null.
     */
    public static void onNote(java.util.function.Consumer<String> consumer) {
        note = consumer == null ? m -> { } : consumer;
    }

    /**
     * The message is logged first. Exceptions from the callback are swallowed so that a failing UI
     * hook cannot abort the download thread that reports through it.
     */
    public static void note(String text) {
        Log.info(text);
        try { note.accept(text); } catch (Exception ignore) { }
    }

    /** 按文件大小自适应的超时:MIN_TIMEOUT_SEC 基础 + 每 40KB 加 1s,上限 240s。
     *  用于推算单文件下载的硬上限。 */
    private static Duration timeoutFor(long size) {
        // For example, 4,000,000 bytes gives 30 + 100 = 130 s. 20,000,000 bytes gives 530, which
        // is clamped to 240. A size of 0 or below keeps the 30 s base.
        long sec = MIN_TIMEOUT_SEC + (size > 0 ? size / 40_000 : 0);
        return Duration.ofSeconds(Math.max(MIN_TIMEOUT_SEC, Math.min(sec, 240)));
    }

    /**
     * 由一个 URL 构建【有序】多源(bmclapi 优先,原始源兜底)。用于动态生成的 URL(如 Fabric 库制品)。
     */
    public static List<String> mirrors(String original) {
        // The mirror URL, when there is one, always comes before the original, so callers try the
        // mirror first.
        List<String> list = new ArrayList<>(2);
        String bmcl = toBmcl(original);
        if (bmcl != null) {
            list.add(bmcl);
        }
        list.add(original);
        return list;
    }

    /** Mojang 官方 URL → bmclapi 镜像 URL（未知 host 返回 null）。 */
    private static String toBmcl(String url) {
        // Each row maps an upstream prefix to a mirror prefix. The first prefix the URL starts
        // with wins, and the rest of the URL's path is kept after the new prefix.
        String[][] map = {
                {"https://piston-meta.mojang.com", BMCL},
                {"https://piston-data.mojang.com", BMCL},
                {"https://launchermeta.mojang.com", BMCL},
                {"https://launcher.mojang.com", BMCL},
                {"https://libraries.minecraft.net", BMCL + "/maven"},
                {"https://resources.download.minecraft.net", BMCL + "/assets"},
                {"https://meta.fabricmc.net", BMCL + "/fabric-meta"},
                {"https://maven.fabricmc.net", BMCL + "/maven"},
        };
        for (String[] entry : map) {
            if (url.startsWith(entry[0])) {
                return entry[1] + url.substring(entry[0].length());
            }
        }
        return null;
    }

    /** 读取文本（如版本清单 JSON），按顺序尝试多源，全失败抛 IOException。 */
    public static String text(List<String> urls) throws IOException {
        // 取元数据是【小 JSON】:短超时快速换源,别让一个卡住的源卡掉整个「版本清单」界面。
        long waitSec = Long.getLong("omcl.text.timeout.seconds", 20L);
        // The per-request timeout and the get() wait below both come from this one value. get()
        // waits 3 s longer, so in the normal case the request's own timeout fires first.
        Duration limit = Duration.ofSeconds(waitSec);
        IOException last = null;
        // Attempts total RETRY_PASSES × urls.size(): two passes over two URLs make four tries,
        // each lasting up to about 23 s by default.
        for (int pass = 1; pass <= RETRY_PASSES; pass++) {
            for (String url : urls) {
                CompletableFuture<HttpResponse<String>> future =
                        HTTP.sendAsync(req(url, limit), BodyHandlers.ofString());
                try {
                    // 不只靠底层 per-request 超时:get(timeout) 到时立刻返回 + cancel 中断
                    HttpResponse<String> resp = future.get(waitSec + 3, java.util.concurrent.TimeUnit.SECONDS);
                    // Only a 2xx response returns its body. Any other status is recorded as the
                    // last error, and the loop moves on to the next source.
                    if (resp.statusCode() / 100 == 2) {
                        return resp.body();
                    }
                    last = new IOException(url + " -> HTTP " + resp.statusCode());
                } catch (java.util.concurrent.TimeoutException ex) {
                    // Cancelling drops the pending exchange so that a hung source does not keep a
                    // connection busy after we move on.
                    future.cancel(true);
                    last = new IOException(url + " -> " + waitSec + " 秒无响应");
                } catch (Exception ex) {
                    last = new IOException(url + " -> " + ex, ex);
                }
                // Only the last URL of the last pass counts as giving up. Every earlier failure
                // also sends the user a retrying note.
                boolean giveUp = pass == RETRY_PASSES && url.equals(urls.get(urls.size() - 1));
                Log.info((giveUp ? "取元数据失败,放弃: " : "取元数据卡住,换源重试: ") + last.getMessage());
                if (!giveUp) {
                    note("网络卡了一下,正在换个源重试…");
                }
            }
        }
        // An empty URL list never enters the loop, so it ends with the "no urls" error.
        throw last != null ? last : new IOException("no urls");
    }

    public static String text(String url) throws IOException {
        return text(mirrors(url));
    }

    /**
     * 下载到指定路径（先写 .part，校验后改名）。
     * 
     * @param sha1
     *            期望摘要，可为 null（跳过校验）
     * @param size
     *            期望大小，用于已存在文件的简单校验与超时推算
     */

    public static void fetch(List<String> urls, Path dest, String sha1, long size) throws IOException {
        // An existing target is reused when it already matches. Otherwise the code falls through
        // and downloads again, replacing a corrupt or truncated file.
        if (Files.exists(dest)) {
            // Without a hash, any existing file is accepted when the size is unknown (0 or below);
            // otherwise its length must equal size exactly.
            if (sha1 == null && (size <= 0 || Files.size(dest) == size)) {
                return;
            }
            if (sha1 != null && Sha1.of(dest).equalsIgnoreCase(sha1)) {
                return;
            }
            // 本地文件校验不过,重下(缓存损坏/半截文件都在这里修复)
            Log.info("本地文件校验不过，重下: " + dest.getFileName());

        }
        Files.createDirectories(dest.getParent());
        // Bytes land in "name.part" beside the target, so a partly downloaded file never carries
        // the final name.
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        IOException lastError = null;
        // 404/401 等【确定性】状态码:这个源不会有这个文件,记下、不再试,
        // 不在后续轮次里白跑一趟。
        java.util.Set<String> deadUrls = new java.util.LinkedHashSet<>(); // 放弃的 URL(文件级记忆)
        // This keeps the status code of the most recent permanent failure, only for the final
        // message.
        int lastDeadStatus = 0;
        Duration timeout = timeoutFor(size);
        // The pass loop also stops early once every URL has returned a permanent status, since no
        // source is left to try.
        for (int pass = 1; pass <= RETRY_PASSES && deadUrls.size() < urls.size(); pass++) {
            for (String url : urls) {
                if (deadUrls.contains(url)) {
                    continue;
                }
                try {
                    fetchOnce(url, part, timeout);
                    // The hash is checked on the .part before the move, so the target only appears
                    // after it has passed verification.
                    if (sha1 != null && !Sha1.of(part).equalsIgnoreCase(sha1)) {
                        throw new IOException("sha1 mismatch");
                    }
                    Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
                    return;
                } catch (Exception ex) {
                    // Only an HttpStatus with a permanent code retires the URL. Timeouts, stalls,
                    // hash mismatches and network errors are tried again in the next pass.
                    boolean deterministic = ex instanceof HttpStatus hs && permanent(hs.code);
                    if (deterministic) {
                        deadUrls.add(url);
                        lastDeadStatus = ((HttpStatus) ex).code;
                    }
                    lastError = new IOException(url + " (第 " + pass + " 轮) -> " + ex.getMessage(), ex);
                    // Giving up means every source is dead, or this is the last URL of the last
                    // pass. The user is notified on all other failures.
                    boolean giveUp = deadUrls.size() == urls.size()
                            || (pass == RETRY_PASSES && url.equals(urls.get(urls.size() - 1)));
                    Log.info("下载失败, " + (giveUp ? "放弃" : "换源重试") + ": " + lastError.getMessage());
                    if (!giveUp) {
                        note((deterministic ? "这个源上没有这个文件,换一个试试 · " : "网络卡了一下,正在换个下载源重试 · ")
                                + dest.getFileName());
                    }
                }
            }
        }
        // After all attempts fail, the leftover .part is removed, so a later call starts from an
        // empty file.
        Files.deleteIfExists(part);
        // This message is used only when every source answered with a permanent status. A mix of
        // dead and flaky sources falls through to the last error.
        if (!urls.isEmpty() && deadUrls.size() == urls.size()) {
            // 所有源都返回确定性错误码:上游暂时没有这个文件,码留着给日志。
            throw new IOException(
                    "服务器上暂时没有 " + dest.getFileName() + "(HTTP " + lastDeadStatus + ") —— 不是你的网络问题,过一会儿再试一次",
                    lastError);
        }
        throw lastError != null ? lastError : new IOException("no urls for " + dest);
    }

    /** 这些码:同一个 URL 再试 N 遍也不会变——404 是没文件、401/403 是没权限、405 是路由不对。 */
    private static boolean permanent(int code) {
        return code == 400 || code == 401 || code == 403 || code == 404 || code == 405 || code == 410;
    }

    /** HTTP 状态错误 + 码,供上层判定。 */
    static final class HttpStatus extends IOException {
        final int code;
        HttpStatus(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /** 单个 URL 的一次尝试。 */
    private static void fetchOnce(String url, Path dest, Duration timeout) throws Exception {
        // 卡死主要看【有没有新数据】,总耗时只用一个宽松的硬上限兜底,免得大文件慢速下载被误判。
        long hardCap = Math.max(NO_DATA_SEC * 2, timeout.toSeconds() * HARD_CAP_FACTOR);
        // The request timeout equals the hard cap, and BodyHandlers.ofFile writes straight into
        // the path passed in, which is the .part from fetch.
        CompletableFuture<HttpResponse<Path>> future =
                HTTP.sendAsync(req(url, Duration.ofSeconds(hardCap)), BodyHandlers.ofFile(dest));
        long start = System.currentTimeMillis();
        // lastSize starts at -1, so the first poll counts as progress even at 0 bytes and starts
        // the no-data clock there.
        long lastSize = -1, lastChange = start;
        while (true) {
            try {
                // The 1-second get() turns the wait into a polling loop, which lets the file size
                // be checked between waits.
                HttpResponse<Path> resp = future.get(1, java.util.concurrent.TimeUnit.SECONDS);
                // A non-2xx status becomes an HttpStatus so that fetch can tell permanent codes
                // from ones worth retrying.
                if (resp.statusCode() / 100 != 2) {
                    throw new HttpStatus(resp.statusCode());
                }
                return;
            } catch (java.util.concurrent.TimeoutException ex) {
                long now = System.currentTimeMillis();
                long size = Files.exists(dest) ? Files.size(dest) : 0;
                if (size > lastSize) {
                    lastSize = size;
                    lastChange = now;
                }
                // With defaults, 30 s without the .part growing cancels the request, even if the
                // hard cap is far away.
                if (now - lastChange >= NO_DATA_SEC * 1000L) {
                    future.cancel(true);
                    throw new IOException(NO_DATA_SEC + " 秒没有新数据");
                }
                // The hard cap catches a trickle that keeps growing too slowly to finish, e.g.
                // after 520 s for a 4 MB file.
                if (now - start >= hardCap * 1000L) {
                    future.cancel(true);
                    throw new IOException("下了 " + hardCap + " 秒还没下完,这条线太慢了");
                }
            }
        }
    }

    /**
     * 下载到指定路径——单文件便捷版，委托 {@link #fetch(List, Path, String, long)}。
     */
    public static void fetch(String url, Path dest, String sha1, long size) throws IOException {
        fetch(mirrors(url), dest, sha1, size);
    }

    /** 一个待批量下载的文件任务。 */
    public record Task(List<String> urls, Path dest, String sha1, long size) { }

    /** 批量下载里失败的一个文件：原任务 + 失败原因。 */
    public record Failure(Task task, IOException error) { }

    /**
     * 批量下载：各文件按源轮询分配、并行下载，失败的自动重试。
     * 仍有文件失败时抛出第一个失败的原因。
     */
    public static void fetchAll(Collection<Task> tasks, java.util.function.BiConsumer<Integer, Integer> progress) throws IOException {
        List<Failure> failures = runPasses(tasks, progress);
        if (!failures.isEmpty()) {
            // Only the first failure is thrown; the remaining failures are not reported to the
            // caller.
            throw failures.get(0).error();
        }
    }

    /** 重试轮数:单文件换源的总轮数,以及批量下载在首轮之后的重试轮数。 */
    private static final int RETRY_PASSES = 2;

    /**
     * 批量下载的不抛异常版本:返回重试耗尽后仍失败的文件列表,由调用方决定如何处理。
     */

    public static List<Failure> fetchAllBestEffort(Collection<Task> tasks,
            java.util.function.BiConsumer<Integer, Integer> progress) {
        return runPasses(tasks, progress);
    }

    /**
     * 多轮调度:首轮全量,后续轮只重试上轮失败的文件,每轮起点源错开。
     * 上一轮一个文件都没成功时不再重试。
     */
    private static List<Failure> runPasses(Collection<Task> tasks,
            java.util.function.BiConsumer<Integer, Integer> progress) {
        // An empty batch returns at once without starting the watchdog.
        if (tasks.isEmpty()) {
            return List.of();
        }
        int total = tasks.size();
        // done counts successful files across all passes, so progress is always reported against
        // the original batch size.
        AtomicInteger done = new AtomicInteger();
        // 总停顿看门狗挂后台:全批长时间没完成一个文件时提示用户。
        Thread watchdog = startWatchdog(done, total);
        try {
            Collection<Task> current = tasks;
            List<Failure> failures = onePass(current, 0, done, total, progress);
            int pass = 1;
            // done is cumulative, so retries continue if any file has succeeded in any earlier
            // pass. There are at most RETRY_PASSES rounds after the first.
            while (pass <= RETRY_PASSES && !failures.isEmpty() && done.get() > 0) {
                note("还差 " + failures.size() + " 个文件,正在自动重试(第 " + pass + " 次) · 不用关窗口");
                try {
                    // The pause grows with the pass number: 1.5 s before retry 1 and 3 s before
                    // retry 2.
                    Thread.sleep(1500L * pass); // 给瞬断的镜像喘口气:1.5s、3s…
                } catch (InterruptedException e) {
                    // On interrupt, the interrupt flag is restored and the failures known so far
                    // are returned, without further passes.
                    Thread.currentThread().interrupt();
                    return failures;
                }
                List<Task> retry = new ArrayList<>(failures.size());
                for (Failure f : failures) {
                    retry.add(f.task());
                }
                current = retry;
                // Passing pass as the seed shifts the round-robin, so a file that failed on one
                // source starts on the next source this time.
                failures = onePass(current, pass, done, total, progress);
                pass++;
            }
            return failures;
        } finally {
            // The watchdog is stopped whether the passes finish, return early, or throw.
            watchdog.interrupt();
        }
    }

    /** 单轮:把 tasks 轮询分配到各活源,并行下载,返回该轮失败。{@code seed} 让每轮起点源错开。 */
    private static List<Failure> onePass(Collection<Task> taskList, int seed, AtomicInteger done, int total,
            java.util.function.BiConsumer<Integer, Integer> progress) {
        List<String> active = sources();
        // For example, two sources and 100 tasks give min(48, 100) = 48 threads, while 3 tasks
        // give 3. At least one thread is always used.
        int parallel = Math.min(active.size() * THREADS_PER_SOURCE, Math.max(1, taskList.size()));
        if (taskList.size() > 8) { // 只报"真实批量"(库/资源),小批不刷
            Log.info("下载源: " + String.join("+", active) + " · " + parallel + " 线程 · "
                    + taskList.size() + " 个文件轮询分配");
        }
        ExecutorService pool = Executors.newFixedThreadPool(parallel);
        List<Failure> failures = Collections.synchronizedList(new ArrayList<>());
        // 失败数上限:本轮失败超过它后,剩余任务直接记为失败,不再发起网络请求。
        int failBail = Math.max(20, taskList.size() / 50);
        List<Future<?>> futures = new ArrayList<>();
        try {
            int i = 0;
            for (Task task : taskList) {
                // Round-robin over sources: with two sources and seed 1, task 0 goes to the second
                // source, task 1 to the first, and so on.
                String source = active.get((i++ + seed) % active.size());
                futures.add(pool.submit(() -> {
                    // failBail is max(20, n/50), e.g. 100 for 5,000 tasks. Once more failures than
                    // that pile up, queued tasks are recorded as failed without touching the
                    // network.
                    if (failures.size() > failBail) {
                        failures.add(new Failure(task, new IOException(
                                "整批失败过多,未再尝试: " + task.dest().getFileName())));
                        return null;
                    }
                    try {
                        // preferSource only reorders the URLs; fetch still falls back to the other
                        // sources within the same call.
                        fetch(preferSource(task.urls(), source), task.dest(), task.sha1(), task.size());
                    } catch (IOException ex) {
                        failures.add(new Failure(task, ex));
                        return null;
                    }
                    // The counter moves only on success, which drives both progress and the
                    // watchdog's stall check.
                    int now = done.incrementAndGet();
                    if (progress != null) {
                        progress.accept(now, total);
                    }
                    return null;
                }));
            }
            // Each task catches its own IOException, so anything caught here is some other
            // failure. It is logged, and its file is not added to failures.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (Exception ex) {
                    Log.error("下载任务异常", ex);
                }
            }
        } finally {
            // shutdownNow runs after every future has been awaited, and also when the loop exits
            // with an exception.
            pool.shutdownNow();
        }
        return failures;
    }

    /**
     * 总停顿看门狗（守护线程）:每 5 秒看一次完成计数;连续 {@link #STALL_MS} 没动,
     * 就提示用户仍在自动重试(每 {@link #STALL_MS} 最多一次)。
     * 返回线程句柄,调用方 runPasses 在 finally 里中断它。
     */
    private static Thread startWatchdog(AtomicInteger done, int total) {
        Thread t = new Thread(() -> {
            // last starts at -1, so the first check always counts as a change and resets the stall
            // clock.
            int last = -1;
            long lastChange = System.currentTimeMillis();
            long lastNote = 0;
            while (true) {
                try {
                    Thread.sleep(5_000L);
                } catch (InterruptedException e) {
                    return;
                }
                int now = done.get();
                long t1 = System.currentTimeMillis();
                if (now != last) {
                    last = now;
                    lastChange = t1;
                } else if (t1 - lastChange >= STALL_MS && t1 - lastNote >= STALL_MS) {
                    lastNote = t1;
                    note("网络有点慢,还差 " + (total - now) + " 个文件,正在自动重试 · 不用关窗口");
                }
            }
        }, "omcl-dl-watchdog");
        // As a daemon, the watchdog cannot keep the JVM alive if runPasses never gets to interrupt
        // it.
        t.setDaemon(true);
        t.start();
        return t;
    }

    // --- 多源探测 --------------------

    /** 运行期可用源缓存：null = 未初探 */
    private static volatile List<String> activeSources = null;

    /**
     * 探测可用源(bmclapi 在前,mojang 在后),并行发 HEAD 请求,结果缓存。
     * 都不可达时仍返回两源。
     */
    public static synchronized List<String> sources() {
        // The method is synchronized, so concurrent first callers probe once and everyone else
        // reads the cached list.
        if (activeSources != null) {
            return activeSources;
        }
        record Probe(String id, String url) { }
        // 探针指向真正在拉的版本清单端点,两源同一口径。
        List<Probe> probes = List.of(
                new Probe("bmclapi", BMCL + "/mc/game/version_manifest_v2.json"),
                new Probe("mojang", "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"));
        List<String> ok = new ArrayList<>();
        List<CompletableFuture<Boolean>> probing = new ArrayList<>();
        for (Probe p : probes) {
            // Both probes run in parallel. Any HTTP response, whatever its status, counts as
            // reachable; only an exception, including the 4 s timeout, counts as down.
            probing.add(CompletableFuture.supplyAsync(() -> {
                try {
                    HttpRequest head = HttpRequest.newBuilder(java.net.URI.create(p.url()))
                            .timeout(Duration.ofSeconds(4))
                            .method("HEAD", HttpRequest.BodyPublishers.noBody())
                            .header("User-Agent", UA).build();
                    HTTP.send(head, BodyHandlers.discarding());
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }));
        }
        // Results are read in probe order, so the bmclapi label stays ahead of mojang in the list.
        for (int i = 0; i < probes.size(); i++) {
            boolean alive;
            try {
                alive = probing.get(i).get();
            } catch (Exception e) {
                alive = false;
            }
            if (alive) {
                ok.add(probes.get(i).id());
            }
            Log.info("源探测 " + probes.get(i).id() + ": " + (alive ? "可达" : "不可达"));
        }
        // 都不可达时仍给出两源,运行时换源重试兜底
        activeSources = ok.isEmpty() ? List.of("bmclapi", "mojang") : List.copyOf(ok);
        // The list is immutable either way, so it can be shared across threads.
        return activeSources;
    }

    /** 清除源探测缓存。 */
    public static void resetSources() {
        // The next sources() call probes again, because onePass reads the cache at the start of
        // each pass.
        activeSources = null;
    }

    /** URL 的源标签(bmclapi / mojang) —— 路由用。 */
    private static String sourceOf(String url) {
        // Any URL not under the BMCL prefix is labelled mojang, including hosts from other
        // services.
        return url.startsWith(BMCL) ? "bmclapi" : "mojang";
    }

    /**
     * 把属于指定源的 URL 排到前面,其余按原顺序跟在后面;没有属于该源的 URL 时原样返回。
     */
    private static List<String> preferSource(List<String> urls, String source) {
        // With 0 or 1 URLs there is nothing to reorder.
        if (urls.size() < 2) {
            return urls;
        }
        // For example, [mirror, original] with source "mojang" becomes [original, mirror], while
        // source "bmclapi" keeps the order.
        List<String> first = new ArrayList<>(urls.size());
        for (String u : urls) {
            if (sourceOf(u).equals(source)) {
                first.add(u);
            }
        }
        if (first.isEmpty()) {
            return urls;
        }
        for (String u : urls) {
            if (!sourceOf(u).equals(source)) {
                first.add(u);
            }
        }
        return first;
    }

    private static HttpRequest req(String url) {
        return req(url, Duration.ofSeconds(60));
    }

    private static HttpRequest req(String url, Duration timeout) {
        return HttpRequest.newBuilder(java.net.URI.create(url))
                .timeout(timeout)
                .header("User-Agent", UA)
                .GET().build();
    }
}
