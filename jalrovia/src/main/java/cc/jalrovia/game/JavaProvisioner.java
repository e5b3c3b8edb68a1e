/*
 * Finds or obtains a Java 25 or newer for the game. ensure first probes executables already on the
 * machine (the running JVM's home, the macOS java_home tool, then JAVA_HOME and PATH), trusting
 * each only if running it reports major version 25 or more. It then tries a runtime downloaded
 * earlier, and only after that downloads one from the runtime manifest. provision turns manifest
 * entries into directories, checked downloads and symlinks, all confined to the runtime directory,
 * and writes a ready marker once bin/java is found; later runs trust that marker. findJava,
 * majorOf and versionOf serve both the system probe and the downloaded-runtime checks.
 */
package cc.jalrovia.game;

import cc.jalrovia.json.Json;
import cc.jalrovia.net.Downloader;
import cc.jalrovia.util.Log;
import cc.jalrovia.util.OS;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

/**
 * 确保有一个 Java 25 —— 本机有就直用,没有就按 Mojang 的 runtime 清单下载到 OMCL 运行时目录,
 * 不碰用户机器上的任何 Java 设置。
 */
public final class JavaProvisioner {

    /** Mojang 的 runtime 总清单地址。 */
    private static final String MOJANG_ALL_JSON = "https://piston-meta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";

    /** 可用系统属性 omcl.jre.all 换源/指向镜像。 */
    private static String allJsonUrl() {
        // Read on every call, so setting the property before ensure runs is enough; when it is
        // unset the built-in manifest address is used.
        return System.getProperty("omcl.jre.all", MOJANG_ALL_JSON);
    }
    private static final String COMPONENT = "java-runtime-epsilon"; // Java 25
    /** 就绪标记文件。标记里记下是全部文件校验通过,还是实跑 java -version 通过。 */
    private static final String READY = ".omcl-ready";

    private final GamePaths paths;

    public JavaProvisioner(GamePaths paths) {
        this.paths = paths;
    }

    /**
     * 先试本机的:有个 Java 25 直接用,不下载;
     * 没有就用已下载的运行时,再不行就按清单下载/补齐到运行时目录。
     */
    public Path ensure(BiConsumer<String, int[]> progress) throws IOException {
        // The system probe comes first so a suitable local Java means no network access and no
        // writes under the runtime directory, though it may spawn one -version process per
        // candidate.
        Path system = systemJava();
        if (system != null) {
            Log.info("使用本机已有 Java(跳过下载): " + system);
            return system;
        }
        Path javaDir = paths.runtime.resolve(COMPONENT);
        Path ready = usableRuntime(javaDir);
        if (ready != null) return ready;
        // 已有 java 但跑不起来:按清单补齐,不推倒重下
        boolean half = findJava(javaDir) != null;
        if (half) Log.info("已下载的 Java 运行时跑不起来(多半是上次下到一半),按清单补齐: " + javaDir);
        return provision(javaDir, half, progress);
    }

    /**
     * 从 Mojang 清单取这个运行时的第一个版本,逐个文件带 sha1 下载到 javaDir。
     */
    static Path provision(Path javaDir, boolean repairing, BiConsumer<String, int[]> progress)
            throws IOException {
        Log.info((repairing ? "补齐" : "下载") + " Java 25 运行时 (" + OS.mojangJreKey() + ")");
        // Expected shape: platform key → component name → list of versions, each with a
        // manifest.url.
        Map<String, Object> all = Json.obj(Json.parse(Downloader.text(allJsonUrl())));
        Object platform = all.get(OS.mojangJreKey());
        if (platform == null) throw new IOException("平台不受支持: " + OS.mojangJreKey());
        List<Object> versions = Json.arr(Json.obj(platform).get(COMPONENT));
        if (versions == null || versions.isEmpty())
            throw new IOException(COMPONENT + " 在此平台无分发");

        // Only the first listed version is used; its own manifest maps relative paths to
        // directory, file or link entries.
        Map<String, Object> manifest = Json.obj(Json.parse(
                Downloader.text(Json.str(versions.get(0), "manifest.url"))));
        Map<String, Object> files = Json.obj(manifest.get("files"));

        List<Downloader.Task> downloads = new ArrayList<>();
        List<Path> executables = new ArrayList<>();
        Map<Path, String> links = new LinkedHashMap<>(); // linked_path → target

        for (var e : files.entrySet()) {
            Map<String, Object> f = Json.obj(e.getValue());
            // Every manifest path passes through within before anything is written, so an entry
            // like "../x" aborts the whole run before any download starts.
            Path out = within(javaDir, e.getKey());
            switch ((String) f.get("type")) {
                case "directory" -> Files.createDirectories(out);
                case "file" -> {
                    // Files are only queued here; nothing is fetched until fetchAll, so the
                    // progress total is known up front.
                    Map<String, Object> raw = Json.obj(Json.at(f, "downloads.raw"));
                    downloads.add(new Downloader.Task(
                            Downloader.mirrors((String) raw.get("url")), out,
                            (String) raw.get("sha1"), Json.lng(raw, "size")));
                    // Executable entries are remembered because the files do not exist yet; their
                    // permission bits are set after fetchAll.
                    if (Boolean.TRUE.equals(f.get("executable"))) executables.add(out);
                }
                // Links are deferred too, so they are created after the downloads and any entry
                // type other than the three handled is ignored.
                case "link" -> links.put(out, (String) f.get("target"));
                default -> { }
            }
        }

        String title = (repairing ? "修复" : "下载") + " Java 运行时";
        // Progress is reported as {done, total}, starting at {0, N}; a null callback simply gets
        // no updates.
        if (progress != null) progress.accept(title, new int[]{0, downloads.size()});
        Downloader.fetchAll(downloads, (d, t) -> {
            if (progress != null) progress.accept(title, new int[]{d, t});
        });

        // On Windows both execute bits and symlinks are skipped entirely.
        if (OS.KIND != OS.Kind.WINDOWS) {
            // The false argument grants execute permission to everyone, not only the file owner.
            for (Path x : executables) x.toFile().setExecutable(true, false);
            for (var l : links.entrySet()) {
                Files.createDirectories(l.getKey().getParent());
                // Deleting first lets a repair run replace an existing link or file, since
                // createSymbolicLink fails if the path already exists.
                Files.deleteIfExists(l.getKey());
                try {
                    Path target = Path.of(l.getValue());
                    // The target is relative to the link's own directory, so it is resolved there
                    // for the check. For example, link a/b/l with target ../../../y normalizes
                    // outside javaDir and is refused. The link itself keeps the raw relative
                    // target.
                    if (!l.getKey().getParent().resolve(target).toAbsolutePath().normalize()
                            .startsWith(javaDir.toAbsolutePath().normalize()))
                        throw new IOException("链接目标越出运行时目录: " + l.getValue());
                    Files.createSymbolicLink(l.getKey(), target);
                } catch (IOException badLink) {
                    // 坏符号链接不该毒死整个下载;记一笔继续
                    Log.error("symlink " + l.getKey(), badLink);
                }
            }
        }

        Path java = findJava(javaDir);
        if (java == null) throw new IOException("下载完成但找不到 bin/java");
        // The marker records the number of queued file downloads; its presence, not its text, is
        // what usableRuntime checks.
        markReady(javaDir, downloads.size());
        Log.info("Java 运行时就绪: " + java);
        return java;
    }

    /**
     * 能直接拿来启动的,给 java 路径;不行就 null。
     * <p>有就绪标记直接认;没有就实跑一把 -version,够 25 就补一个标记接着用。
     */
    static Path usableRuntime(Path javaDir) {
        // A marker is trusted without running Java. Without one, the runtime must report 25+, and
        // a marker is then written so later calls skip the process launch.
        Path java = findJava(javaDir);
        if (java == null) return null;
        if (Files.exists(javaDir.resolve(READY))) return java;
        if (majorOf(java) < 25) return null;
        markReady(javaDir, -1);
        return java;
    }

    /**
     * startsWith here compares whole path elements, so a sibling such as runtime/x-other is not
     * treated as inside runtime/x.
     */
    private static Path within(Path base, String name) throws IOException {
        Path p = base.resolve(name);
        if (!p.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize()))
            throw new IOException("清单条目越出运行时目录: " + name);
        return p;
    }

    private static void markReady(Path javaDir, int files) {
        try {
            // The -1 sentinel from usableRuntime selects the "-version passed" wording instead of
            // a file count.
            Files.writeString(javaDir.resolve(READY),
                    COMPONENT + "\n"
                    + (files >= 0 ? files + " 个文件全部校验通过\n" : "已有运行时实跑 -version 通过\n")
                    + Instant.now() + "\n");
        } catch (IOException e) {
            Log.error("写运行时就绪标记", e);   // 卷只读之类:标记没了下回多跑一次 -version 罢了
        }
    }

    /**
     * 本机有没有已装好的 Java 25+。有就直接用它,省一次下载。
     * 只认真能跑出 25+ 的。
     */
    Path systemJava() {
        // Candidate order is the running JVM's home, then macOS java_home, then JAVA_HOME/bin,
        // then each PATH entry; the first one that is executable and reports 25+ wins.
        List<Path> candidates = new ArrayList<>();
        String exe = OS.KIND == OS.Kind.WINDOWS ? "java.exe" : "java";
        // OMCL 进程自己跑在 25+ 上时,java.home 就是现成的一个
        if (Runtime.version().feature() >= 25)
            addCandidate(candidates, System.getProperty("java.home"), "bin", exe);
        // macOS 的 java_home 先于环境变量里的候选
        if (OS.KIND == OS.Kind.OSX) {
            try {
                // java_home prints the selected home on stdout; a non-zero exit, empty output or
                // any exception simply adds no candidate.
                Process p = new ProcessBuilder("/usr/libexec/java_home", "-v", "25+")
                        .redirectErrorStream(false).start();
                String home = new String(p.getInputStream().readAllBytes()).trim();
                if (p.waitFor() == 0 && !home.isEmpty())
                    addCandidate(candidates, home, "bin", "java");
            } catch (Exception ignored) { }
        }
        candidates.addAll(envCandidates(
                System.getenv("JAVA_HOME"), System.getenv("PATH"), exe));
        for (Path p : candidates) {
            // The cheap executable check filters out missing files before a -version process is
            // spawned.
            if (!Files.isExecutable(p)) continue;
            if (majorOf(p) >= 25) return p;
        }
        return null;
    }

    /** 候选优先级:JAVA_HOME/bin 优先于 PATH 上的项。 */
    static List<Path> envCandidates(String javaHome, String path, String javaExe) {
        List<Path> out = new ArrayList<>();
        // A null or blank JAVA_HOME adds nothing. Empty PATH segments, such as from "a::b", are
        // dropped by addCandidate.
        addCandidate(out, javaHome, "bin", javaExe);
        if (path != null)
            for (String dir : path.split(File.pathSeparator))
                addCandidate(out, dir, javaExe);
        return out;
    }

    /**
     * The head is trimmed and stripped of double quotes, and the tail is appended as further path
     * elements. For example, ' "C:\jdk\bin" ' with tail java.exe becomes C:\jdk\bin\java.exe.
     */
    private static void addCandidate(List<Path> out, String head, String... tail) {
        // Path.of 遇脏字符就抛——一个 PATH 项写歪不该毒死整轮探测
        if (head == null || head.isBlank()) return;
        String cleaned = head.trim().replace("\"", "").trim();    // 去掉粘贴带进来的引号和空白
        if (cleaned.isEmpty()) return;
        try {
            out.add(Path.of(cleaned, tail));
        } catch (InvalidPathException e) {
            Log.info("跳过写歪了的路径条目: " + head);
        }
    }

    /** 读 `java -version` 的首行报的主版本号。解析失败上报 -1(当它不够新)。 */
    static int majorOf(Path java) {
        try {
            String line = versionOf(java);
            // 覆盖新老格式:openjdk version "25.0.2" 与 java version "1.8.0_401"
            var m = Pattern.compile("version \"(\\d+)(?:\\.(\\d+))?").matcher(line);
            if (!m.find()) return -1;
            int major = Integer.parseInt(m.group(1));
            return major == 1 && m.group(2) != null ? Integer.parseInt(m.group(2)) : major;
        } catch (Exception e) {
            return -1;
        }
    }

    /** 递归找 bin/java(macos 有 Contents/Home 的多一层目录,所以要找)。 */
    static Path findJava(Path root) {
        // The walk stops at the first file named java or java.exe whose parent directory is bin.
        // With several matches, walk order decides which is returned. An I/O error ends the walk
        // with whatever was found, possibly null.
        if (!Files.isDirectory(root)) return null;
        String exe = OS.KIND == OS.Kind.WINDOWS ? "java.exe" : "java";
        final Path[] found = {null};
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override public FileVisitResult visitFile(
                        Path f, BasicFileAttributes a) {
                    if (f.getFileName().toString().equals(exe)
                            && f.getParent().getFileName().toString().equals("bin")) {
                        found[0] = f;
                        return FileVisitResult.TERMINATE;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) { }
        return found[0];
    }

    public static String versionOf(Path java) throws IOException, InterruptedException {
        // -version 写到 stderr;合流再读(值只在首行,不必两路独立读)
        Process p = new ProcessBuilder(java.toString(), "-version")
                .redirectErrorStream(true).start();
        // The child writes to a pipe; reading it fully before waitFor keeps the child from
        // blocking on a full pipe. Bytes are decoded with the platform default charset, and empty
        // output yields "?".
        String out = new String(p.getInputStream().readAllBytes()); // 先读完输出再等退出
        p.waitFor();
        return out.lines().findFirst().orElse("?");
    }
}
