package cc.jalrovia.game;

import cc.jalrovia.auth.Account;
import cc.jalrovia.json.Json;
import cc.jalrovia.net.Downloader;
import cc.jalrovia.profile.Profile;
import cc.jalrovia.profile.Profiles;
import cc.jalrovia.remote.Manifest;
import cc.jalrovia.util.Log;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 启动流水线:读 profile → 准备(Java、原版文件、库、资源、Fabric、模组、首次默认值)→ 拼命令 → 启动。
 * 进度按 (标题, {已完成, 总数}) 报给调用方。
 */
public final class Pipeline {

    private static final String ASSETS = "https://resources.download.minecraft.net/";
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    public final GamePaths paths;
    public volatile Profile profile;
    public volatile Manifest manifest;

    private Path java;
    private Object vanillaJson;
    private Object loaderJson;

    public Pipeline(GamePaths paths) {
        this.paths = paths;
    }

    /** 远程清单里的 profile(带缓存),拿不到就是内置的。 */
    public Profile loadProfile() {
        Profiles.Loaded loaded = Profiles.load(paths.cache);
        profile = loaded.profile();
        manifest = loaded.manifest();
        return profile;
    }

    /** 把启动要的东西都备齐;已有且校验通过的文件不再下载。 */
    public void prepare(BiConsumer<String, int[]> progress) throws IOException {
        Profile p = profile;
        java = new JavaProvisioner(paths).ensure(progress);

        progress.accept("下载游戏版本信息", new int[]{0, 1});
        Path versionJson = paths.versionJson(p.gameVersion);
        if (!Files.exists(versionJson)) {
            String body = Downloader.text(p.vanillaJsonUrl);
            Files.createDirectories(versionJson.getParent());
            Files.writeString(versionJson, body, StandardCharsets.UTF_8);
        }
        vanillaJson = Json.parse(Files.readString(versionJson, StandardCharsets.UTF_8));

        Object client = Json.at(vanillaJson, "downloads.client");
        progress.accept("下载游戏本体", new int[]{0, 1});
        Downloader.fetch(Json.str(client, "url"), paths.versionJar(p.gameVersion),
                Json.str(client, "sha1"), Json.lng(client, "size"));
        progress.accept("下载游戏本体", new int[]{1, 1});

        List<Downloader.Task> libraries = new ArrayList<>();
        for (Object o : Json.arr(Json.obj(vanillaJson).get("libraries"))) {
            Map<String, Object> lib = Json.obj(o);
            Object artifact = Json.at(lib, "downloads.artifact");
            if (artifact == null || !Rules.allowed(lib.get("rules"), null)) continue;
            libraries.add(new Downloader.Task(Downloader.mirrors(Json.str(artifact, "url")),
                    paths.libraries.resolve(Json.str(artifact, "path")),
                    Json.str(artifact, "sha1"), Json.lng(artifact, "size")));
        }
        fetchAll("下载游戏库", libraries, progress);

        Object index = Json.at(vanillaJson, "assetIndex");
        Path indexFile = paths.assets.resolve("indexes").resolve(Json.str(index, "id") + ".json");
        Downloader.fetch(Json.str(index, "url"), indexFile, Json.str(index, "sha1"), Json.lng(index, "size"));
        List<Downloader.Task> assets = new ArrayList<>();
        Map<String, Object> objects = Json.obj(Json.at(
                Json.parse(Files.readString(indexFile, StandardCharsets.UTF_8)), "objects"));
        if (objects != null) for (Object o : objects.values()) {
            String hash = Json.str(o, "hash");
            String rel = hash.substring(0, 2) + "/" + hash;
            assets.add(new Downloader.Task(Downloader.mirrors(ASSETS + rel),
                    paths.assets.resolve("objects").resolve(rel), hash, Json.lng(o, "size")));
        }
        fetchAll("下载游戏资源", assets, progress);

        loaderJson = new FabricInstaller(paths).ensure(p, progress);

        progress.accept("安装模组", new int[]{0, p.mods.size()});
        new ModInstaller(paths).ensure(p);
        progress.accept("安装模组", new int[]{p.mods.size(), p.mods.size()});

        ClientDefaults.ensure(paths);
        Log.info("准备完成: " + p.gameVersion + " + Fabric " + p.loaderVersion + " + " + p.mods.size() + " 个模组");
    }

    private static void fetchAll(String title, List<Downloader.Task> tasks, BiConsumer<String, int[]> progress)
            throws IOException {
        progress.accept(title, new int[]{0, tasks.size()});
        Downloader.fetchAll(tasks, (done, total) -> progress.accept(title, new int[]{done, total}));
    }

    /** 启动命令;server 非 null 时进游戏直连它。要先 prepare。 */
    public List<String> command(Account account, Profile.Server server) throws IOException {
        long physical = ((com.sun.management.OperatingSystemMXBean)
                ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
        return LaunchCommand.build(paths, vanillaJson, loaderJson, profile, account, server, java,
                LaunchCommand.heapGiB(physical));
    }

    /** 在游戏目录里启动;输出和错误都写进 logs/game-<时间>.log(文件名按时间排序)。 */
    public Process launch(List<String> cmd) throws IOException {
        Files.createDirectories(paths.logs);
        Files.createDirectories(paths.minecraft);
        Path log = paths.logs.resolve("game-" + LocalDateTime.now().format(LOG_TIME) + ".log");
        Log.info("启动游戏, 日志 " + log);
        return new ProcessBuilder(cmd)
                .directory(paths.minecraft.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
    }

    /** 游戏刚启动就退出时,从日志末尾猜一句白话原因。 */
    public static String explainCrash(String logTail) {
        String t = logTail == null ? "" : logTail;
        if (t.contains("OutOfMemoryError") || t.contains("Could not reserve enough space"))
            return "游戏内存不够,退出了。请关掉一些程序再启动。";
        if (t.contains("UnsupportedClassVersionError"))
            return "Java 版本不对,游戏起不来。删掉数据目录里的 runtime 文件夹再启动,会重新下载。";
        if (t.contains("Incompatible mods") || t.contains("Mod resolution") || t.contains("ModResolutionException"))
            return "模组之间有冲突,游戏起不来。如果自己往 mods 里放过模组,请先拿出来再启动。";
        if (t.contains("GLFW") || t.contains("OpenGL") || t.contains("Pixel format"))
            return "显卡驱动不支持,游戏打不开窗口。请更新显卡驱动后再试。";
        return "游戏刚启动就退出了,日志已上报。可以点「打开日志」看看,或者把日志发给管理员。";
    }
}
