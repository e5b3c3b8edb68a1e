/*
 * Derives every local data path from one root, so classes such as FabricInstaller (libraries,
 * versionJson) and ClientDefaults (minecraft) share a single layout. The constructor only computes
 * paths and never touches the disk.
 */
package cc.jalrovia.game;

import cc.jalrovia.util.OS;

import java.nio.file.Path;

/**
 * 启动器本地数据的目录布局。纯路径推导,零副作用 —— 目录在真正下载/安装时再创建。
 *
 * <pre>
 * root/
 *   minecraft/
 *     versions/
 *     libraries/
 *     assets/
 *     mods/
 *   logs/
 *   runtime/
 *   cache/
 *   launcher/
 * </pre>
 */
public final class GamePaths {

    public final Path root;       // 数据根
    public final Path minecraft;  // 游戏目录(minecraftDir)
    public final Path versions;
    public final Path libraries;
    public final Path assets;
    public final Path mods;
    public final Path logs;
    public final Path runtime;
    public final Path cache;
    public final Path launcher;

    public GamePaths(Path root) {
        this.root = root;
        // versions, libraries, assets and mods sit inside minecraft, while logs, runtime, cache
        // and launcher sit beside it directly under root.
        this.minecraft = root.resolve("minecraft");
        this.versions = minecraft.resolve("versions");
        this.libraries = minecraft.resolve("libraries");
        this.assets = minecraft.resolve("assets");
        this.mods = minecraft.resolve("mods");
        this.logs = root.resolve("logs");
        this.runtime = root.resolve("runtime");
        this.cache = root.resolve("cache");
        this.launcher = root.resolve("launcher");
    }

    /** 以 OS.dataDir() 为根的标准布局 */
    public static GamePaths standard() {
        return new GamePaths(OS.dataDir());
    }

    public Path versionDir(String versionKey) { return versions.resolve(versionKey); }

    /**
     * Example: key "x" gives root/minecraft/versions/x/x.json; versionJar puts x.jar in the same
     * directory.
     */
    public Path versionJson(String versionKey) {
        return versionDir(versionKey).resolve(versionKey + ".json");
    }

    public Path versionJar(String versionKey) {
        return versionDir(versionKey).resolve(versionKey + ".jar");
    }

    /** 账号文件路径 */
    public Path accounts() { return root.resolve("accounts.json"); }
}
