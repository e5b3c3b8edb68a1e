/*
 * Starts a given jar in a fresh JVM using the current java executable and returns the child
 * Process without waiting for it. Every omcl.* system property is passed on, plus a package
 * directory and the Dock name and icon.
 */
package cc.jalrovia.update;

import cc.jalrovia.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * 更新好了之后叫自己再生一回。
 *
 * 用同一个 java、同一份 omcl.* 系统属性,以 {@code java -jar} 拉起新 jar。
 * 新进程的输出和错误输出都丢弃。
 */
public final class Relaunch {

    private Relaunch() { }

    /**
     * 当前 JVM 的 java 可执行文件;拿不到就到 java.home/bin 里找。
     */
    public static Path javaBin() {
        Path fromHandle = ProcessHandle.current().info().command()
                .map(Path::of)
                .orElse(null);
        // The process info can lack a command; the reported path is used only if it is executable.
        if (fromHandle != null && Files.isExecutable(fromHandle)) return fromHandle;

        // 兜底:按 javaw.exe、java.exe、java 的顺序在 java.home/bin 里找。
        Path binDir = Path.of(System.getProperty("java.home"), "bin");
        // The Windows names are tried first so that javaw, which opens no console, is preferred;
        // on other systems only "java" exists.
        for (String candidate : new String[]{"javaw.exe", "java.exe", "java"}) {
            Path p = binDir.resolve(candidate);
            if (Files.isExecutable(p)) return p;
        }
        return binDir.resolve("java");
    }

    /** 开个新 JVM 跑 jar。 */
    public static Process into(Path jar) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(javaBin().toString());
        // 把所有 -Domcl.* 透一份,新进程拿一模一样的语境。
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("omcl.")) {
                // Each property becomes a single argument. ProcessBuilder uses no shell, so spaces
                // in values survive.
                cmd.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        // 没有 omcl.pkg 时把当前工作目录当包目录传下去。
        if (System.getProperty("omcl.pkg") == null)
            cmd.add("-Domcl.pkg=" + System.getProperty("user.dir"));
        // Dock 名称和图标也透传给新进程。
        String dockName = System.getProperty("omcl.dock.name");
        String dockIcon = System.getProperty("omcl.dock.icon");
        if (dockName != null) cmd.add("-Xdock:name=" + dockName);
        if (dockIcon != null) cmd.add("-Xdock:icon=" + dockIcon);
        // The JVM options must come before -jar, since anything after the jar path goes to the
        // program.
        cmd.add("-jar");
        cmd.add(jar.toAbsolutePath().toString());

        Log.info("自动重启: " + String.join(" ", cmd));
        // The jar's folder becomes the working directory. Output is discarded so the child never
        // blocks on pipes that this process does not read.
        Process process = new ProcessBuilder(cmd)
                .directory(jar.toAbsolutePath().getParent().toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        Log.info("新进程 pid=" + process.pid());
        return process;
    }
}
