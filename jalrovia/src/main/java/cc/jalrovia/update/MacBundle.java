/*
 * Turns a flat macOS package, recognised by its .command launcher, into an app bundle beside it,
 * or refreshes the boot layer of the bundle it is already running from. migrate() chooses between
 * these from where the package directory sits. A package directory under Contents/Resources means
 * a refresh. Otherwise the bundle is built in a hidden .part directory, renamed into place, signed
 * ad hoc, and the .command is rewritten to forward to it. The boot script, icon and Info.plist
 * template come from the classpath, with @VERSION@ filled in. Errors are logged and returned as a
 * Result rather than thrown.
 */
package cc.jalrovia.update;

import cc.jalrovia.boot.Meta;
import cc.jalrovia.util.Log;
import cc.jalrovia.util.OS;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * 在 Mac 上把扁平发行包的入口换成 {@code 启动OMCL.app}。
 *
 * 包目录里有 {@code 启动OMCL.command} 且还没有 .app 时,就地组装一个 bundle:
 * 引导脚本放到 {@code Contents/MacOS/omcl},图标、当前 jar 放到 {@code Contents/Resources},
 * 再写 Info.plist 和 PkgInfo,最后做 ad-hoc codesign,并把 .command 改写成转交给 .app 的短脚本。
 *
 * 如果本身就在 .app 里运行,且 Info.plist 的版本和当前不一样,就地把启动脚本、图标、
 * Info.plist 刷成这一版,不重建包。
 *
 * 失败只记日志,不影响 OMCL 本身启动。
 */
public final class MacBundle {

    public static final String APP = "启动OMCL.app";
    /** 老发行包留下的入口文件。 */
    public static final String CMD = "启动OMCL.command";

    private MacBundle() { }

    /** 包目录该在的位置:启动器传进来的 omcl.pkg,绝无则 user.dir。 */
    public static Path packageDir() {
        String pkg = System.getProperty("omcl.pkg");
        // A blank value counts as missing, so an empty -Domcl.pkg= also falls back to the working
        // directory.
        if (pkg == null || pkg.isBlank()) pkg = System.getProperty("user.dir");
        return Path.of(pkg);
    }

    /** 此刻跑的那个 jar,没有就是 null。 */
    static Path runningJar() {
        try {
            // The code source of this class is the jar only when running from one. When running
            // from a classes directory the path is not a regular file, so this returns null and
            // migrate reports NO_FLAT_PACKAGE.
            Path p = Path.of(MacBundle.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(p) ? p : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 查 + 做,返回刚发生了啥。 */
    public enum Result { NOT_MAC, IN_BUNDLE, REFRESHED, NO_FLAT_PACKAGE, ALREADY_DONE, DONE, FAILED }

    public static Result migrate() {
        // Uses the resolved package directory, the running jar and the built-in version; the
        // three-argument form takes them explicitly.
        return migrate(packageDir(), runningJar(), Meta.VERSION);
    }

    public static Result migrate(Path pkg, Path jar, String version) {
        // The checks run in a fixed order: OS first, then the null inputs, the in-bundle case, the
        // .command check, and finally whether the bundle already exists.
        if (OS.KIND != OS.Kind.OSX) return Result.NOT_MAC;
        if (pkg == null || jar == null) return Result.NO_FLAT_PACKAGE;

        // 包目录是某个 .app 的 Contents/Resources:已经在 bundle 里,只刷新引导层。
        if ("Resources".equals(str(pkg.getFileName()))
                && pkg.getParent() != null
                && "Contents".equals(str(pkg.getParent().getFileName()))) {
            // Example: a package directory of /X/启动OMCL.app/Contents/Resources refreshes
            // /X/启动OMCL.app. This can be null when Contents sits at the filesystem root, which
            // refresh handles.
            return refresh(pkg.getParent().getParent(), version);
        }

        // 没有老入口就不是扁平发行包。
        if (!Files.isRegularFile(pkg.resolve(CMD))) return Result.NO_FLAT_PACKAGE;

        Path app = pkg.resolve(APP);
        // An existing bundle directory is never rebuilt or overwritten, whatever version it holds.
        if (Files.isDirectory(app)) return Result.ALREADY_DONE;

        // The staging directory sits in the same directory as the target, so the final move is a
        // rename within one filesystem. Leftovers from an earlier failed run are removed first.
        Path stage = pkg.resolve("." + APP + ".part");
        try {
            deleteTree(stage);
            Path macos = stage.resolve("Contents/MacOS");
            Path res = stage.resolve("Contents/Resources");
            Files.createDirectories(macos);
            Files.createDirectories(res);

            // 引导脚本作为 bundle 的可执行文件,名字是 omcl。
            Path stub = macos.resolve("omcl");
            copyResource("/cc/jalrovia/mac/boot.sh", stub);
            // On a filesystem without POSIX attributes this throws, which ends in FAILED through
            // the catch below.
            Files.setPosixFilePermissions(stub, java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"));

            copyResource("/cc/jalrovia/mac/omcl.icns", res.resolve("omcl.icns"));
            // The running jar is copied, not moved, so the flat package keeps its own jar.
            Files.copy(jar, res.resolve("omcl.jar"), StandardCopyOption.REPLACE_EXISTING);

            // String.replace substitutes every occurrence of the placeholder in the template.
            String plist = new String(readResource("/cc/jalrovia/mac/Info.plist"), java.nio.charset.StandardCharsets.UTF_8)
                    .replace("@VERSION@", version);
            Files.writeString(stage.resolve("Contents/Info.plist"), plist);

            // PkgInfo:8 字节的类型和创建者代码。
            // 最后一步做 rename——staging→真名,一次性整体换上。
            Files.writeString(stage.resolve("Contents/PkgInfo"), "APPL????");
            // If the move cannot be done atomically it throws instead of copying piecemeal, and
            // the catch removes the staging tree.
            Files.move(stage, app, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Log.error("生成 " + APP + " 失败", e);
            // A cleanup error is swallowed so that the original failure decides the result.
            try { deleteTree(stage); } catch (Exception ignored) { }
            return Result.FAILED;
        }

        // Signing and forwarding run only once the bundle is in place. Both log their own
        // failures, so DONE is returned regardless.
        sign(app);
        forward(pkg.resolve(CMD), app);
        Log.info("已就地生成 " + app);
        return Result.DONE;
    }

    /** 在 .app 里运行时把引导层刷成本版;版本已一致或刷新失败都返回 IN_BUNDLE。 */
    private static Result refresh(Path bundle, String version) {
        if (bundle == null) return Result.IN_BUNDLE;
        Path plist = bundle.resolve("Contents/Info.plist");
        try {
            // Example: for version 1.2.3 the plist is current if it contains ">1.2.3<", i.e. an
            // element whose text is exactly the version; nothing is then rewritten or re-signed. A
            // missing plist throws and ends as IN_BUNDLE.
            if (Files.readString(plist).contains(">" + version + "<")) return Result.IN_BUNDLE;
            // The plist is written last. If the script or icon fails, the old version stays
            // recorded and the next start tries the refresh again.
            replace(bundle.resolve("Contents/MacOS/omcl"), readResource("/cc/jalrovia/mac/boot.sh"), true);
            replace(bundle.resolve("Contents/Resources/omcl.icns"), readResource("/cc/jalrovia/mac/omcl.icns"), false);
            replace(plist, new String(readResource("/cc/jalrovia/mac/Info.plist"), java.nio.charset.StandardCharsets.UTF_8)
                    .replace("@VERSION@", version).getBytes(java.nio.charset.StandardCharsets.UTF_8), false);
        } catch (Exception e) {
            Log.error("刷新 " + bundle.getFileName() + " 的引导层失败", e);
            return Result.IN_BUNDLE;
        }
        // Re-signing follows because the replaced files no longer match the earlier signature.
        sign(bundle);
        Log.info("引导层已刷新到 " + version + ": " + bundle);
        return Result.REFRESHED;
    }

    /** 先写到同目录的 .new,再原子地改名盖掉目标文件。 */
    private static void replace(Path target, byte[] bytes, boolean executable) throws Exception {
        // Example: Contents/MacOS/omcl is staged as omcl.new in the same directory, so the move is
        // a rename. A stale .new file is truncated and overwritten.
        Path tmp = target.resolveSibling(target.getFileName() + ".new");
        Files.write(tmp, bytes);
        if (executable) {
            // The permissions are set before the move, so the target never appears without its
            // execute bit.
            Files.setPosixFilePermissions(tmp,
                    java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"));
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void sign(Path app) {
        try {
            // Output goes to a file so the child cannot stall on an unread pipe, and the text is
            // still available for the failure message.
            Path log = Files.createTempFile("omcl-codesign", ".log");
            // The "-" identity requests ad-hoc signing, --deep signs nested code too, and --force
            // replaces any existing signature.
            Process cs = new ProcessBuilder("/usr/bin/codesign", "--force", "--deep", "--sign", "-", app.toString())
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            if (!cs.waitFor(30, TimeUnit.SECONDS)) {
                // A signer still running after 30 seconds is killed and the bundle stays unsigned.
                cs.destroyForcibly();
                Log.info("codesign 超时(30s),跳过");
            } else if (cs.exitValue() != 0) {
                Log.info("codesign 失败 rc=" + cs.exitValue() + ": " + Files.readString(log).strip());
            }
            Files.deleteIfExists(log);
        } catch (Exception e) {
            // Any exception, including a missing /usr/bin/codesign, is logged at info level and
            // never propagates.
            Log.info("codesign 跳过: " + e);
        }
    }

    /** 把老 .command 改写成只转交给同目录 .app 的短脚本。 */
    private static void forward(Path cmdOnDisk, Path app) {
        // The script resolves its own directory and execs open on the bundle there. The bundle
        // name must match APP. Without the bundle it prints a message, waits for Enter and exits
        // 1.
        String shell = """
                #!/bin/bash
                # OMCL 0.5.20 起,Mac 入口是同目录的「启动OMCL」(.app)。双击它不会再出现
                # 这个黑色终端窗口 —— 那个窗口是启动器和游戏的父进程,关掉它会把游戏一起带走。
                # 这个文件只为兼容老习惯保留:它把活转交给 .app 之后立刻退出,不再挂任何进程。
                DIR="$(cd "$(dirname "$0")" && pwd)"
                APP="$DIR/启动OMCL.app"
                [ -d "$APP" ] && exec open "$APP"
                echo "找不到 $APP —— 请重新解压一份 OMCL。"
                read -r -p "按回车关闭…" _
                exit 1
                """;
        try {
            Files.writeString(cmdOnDisk, shell, java.nio.charset.StandardCharsets.UTF_8);
            Files.setPosixFilePermissions(cmdOnDisk,
                    java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"));
        } catch (Exception e) {
            // A failed rewrite leaves the old .command content as it was.
            Log.info("改写 " + CMD + " 跳过: " + e);
        }
    }

    private static void copyResource(String resource, Path target) throws Exception {
        Files.write(target, readResource(resource));
    }

    private static byte[] readResource(String resource) throws Exception {
        try (InputStream in = MacBundle.class.getResourceAsStream(resource)) {
            // getResourceAsStream returns null for a missing resource; throwing here lets the
            // callers' catch blocks handle it like any other error.
            if (in == null) throw new IllegalStateException("jar 里缺资源 " + resource);
            return in.readAllBytes();
        }
    }

    private static void deleteTree(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse ordering puts children before their parents, e.g. a/b/c before a/b before a,
            // so each directory is already empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }

    /**
     * getFileName is null for a root path; the empty string never matches "Resources" or
     * "Contents".
     */
    private static String str(Path p) { return p == null ? "" : p.toString(); }

    /** DONE 时给出提示横幅,其他结果没有横幅。 */
    public static String bannerFor(Result r) {
        if (r == Result.DONE) return "✅ 已生成「启动OMCL」应用,以后双击它启动 —— 不会再有黑色终端窗口";
        // Callers must accept null for every result except DONE.
        return null;
    }
}
