/*
 * Gets a Fabric loader version ready locally. ensure downloads its profile JSON from the Fabric
 * meta service only when no file exists at paths.versionJson(versionId), then parses it from disk.
 * It turns each listed library into a Downloader.Task using mavenPath and the library's repository
 * base, and runs them through Downloader.fetchAll while forwarding progress. It then checks that
 * every jar starts with the zip signature before returning the parsed document.
 */
package cc.jalrovia.game;

import cc.jalrovia.json.Json;
import cc.jalrovia.net.Downloader;
import cc.jalrovia.profile.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 确保 Fabric loader 对应版本就绪:下载 version json 到 versions 目录,
 * 并下载其 libraries 到 minecraft/libraries。
 */
public final class FabricInstaller {

    private final GamePaths paths;

    public FabricInstaller(GamePaths paths) { this.paths = paths; }

    /**
     * Loader version L and game version G give "fabric-loader-L-G"; this id names both the version
     * directory and its JSON file.
     */
    public static String versionId(Profile p) {
        return "fabric-loader-" + p.loaderVersion + "-" + p.gameVersion;
    }

    /**
     * 本地缺版本 json 时下载,下载并校验其 libraries,返回解析后的版本 json。
     */
    @SuppressWarnings("unchecked")
    public Object ensure(Profile p, BiConsumer<String, int[]> progress) throws IOException {
        String ver = versionId(p);
        Path vjson = paths.versionJson(ver);
        // 本地没有才拉 profile json
        if (!Files.exists(vjson)) {
            String url = "https://meta.fabricmc.net/v2/versions/loader/"
                    + p.gameVersion + "/" + p.loaderVersion + "/profile/json";
            String body = Downloader.text(url);
            Files.createDirectories(vjson.getParent());
            Files.writeString(vjson, body, StandardCharsets.UTF_8);
        }
        // Parsed from disk even right after a download, so both paths yield the same document.
        Object doc = Json.parse(Files.readString(vjson, StandardCharsets.UTF_8));

        // 下载 Fabric 的 libraries(maven 坐标 → 路径)
        List<Downloader.Task> tasks = new ArrayList<>();
        List<Path> libs = new ArrayList<>();
        for (Object o : Json.arr(Json.obj(doc).get("libraries"))) {
            Map<String, Object> lib = Json.obj(o);
            String name = (String) lib.get("name"); // group:artifact:version
            String rel = mavenPath(name);
            String base = (String) lib.get("url"); // maven base
            // Entries without their own url fall back to the Fabric maven repository.
            if (base == null) base = "https://maven.fabricmc.net/";
            // The trailing slash lets base + rel form a valid URL for bases given without one.
            if (!base.endsWith("/")) base += "/";
            Path dest = paths.libraries.resolve(rel);
            // Each task carries the candidate URLs from Downloader.mirrors, the destination under
            // libraries, and the entry's sha1 and size for Downloader to use.
            tasks.add(new Downloader.Task(Downloader.mirrors(base + rel), dest,
                    (String) lib.get("sha1"), Json.lng(lib, "size")));
            libs.add(dest);
        }
        // Progress arrays are {done, total}; {0, total} is reported before fetchAll starts so the
        // count appears right away.
        if (progress != null) progress.accept("下载 Fabric", new int[]{0, tasks.size()});
        Downloader.fetchAll(tasks, (d, t) -> {
            if (progress != null) progress.accept("下载 Fabric", new int[]{d, t});
        });
        // Runs only after all downloads return, so an HTML page or empty body saved under a jar
        // name fails here rather than at launch.
        for (Path lib : libs) requireZip(lib);
        return doc;
    }

    /** group:artifact:version[:classifier] → group/path/artifact/version/artifact-version[-classifier].jar */
    public static String mavenPath(String name) {
        // Example: "a.b:art:1.0" gives "a/b/art/1.0/art-1.0.jar", and a fourth part "x" adds "-x"
        // before ".jar"; fewer than three parts throws.
        String[] parts = name.split(":");
        String group = parts[0].replace('.', '/');
        String artifact = parts[1];
        String ver = parts[2];
        String classifier = parts.length > 3 ? "-" + parts[3] : "";
        return group + "/" + artifact + "/" + ver + "/" + artifact + "-" + ver + classifier + ".jar";
    }

    // 最小校验:jar 是 zip,应有 PK 头。HTTP 200 但返回 html/空文件时,在这里先报错比启动后闪退更易诊断。
    private static void requireZip(Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            // Reads at most two bytes; a file shorter than that fails the h.length check.
            byte[] h = in.readNBytes(2);
            if (h.length < 2 || h[0] != 'P' || h[1] != 'K')
                throw new IOException("不是合法 jar: " + p);
        }
    }
}
