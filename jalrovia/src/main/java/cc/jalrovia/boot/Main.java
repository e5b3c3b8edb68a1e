/*
 * Starts the launcher. It sets up the data and log directories, a last-resort exception handler
 * and crash reporting, then takes one of three paths: it runs one command-line mode and exits,
 * hands off to a downloaded update that is waiting, or claims the single-instance lock and opens
 * the main window. Each mode builds a Pipeline from the same GamePaths and loads the profile
 * before using it. Crash reporting is first configured with an empty endpoint and pin; the GUI
 * path configures it again from profile values. The fatal handler reads logDir so its dialog can
 * show where the logs are.
 */
package cc.jalrovia.boot;

import cc.jalrovia.auth.Account;
import cc.jalrovia.auth.AccountStore;
import cc.jalrovia.game.GamePaths;
import cc.jalrovia.game.Pipeline;
import cc.jalrovia.profile.Profile;
import cc.jalrovia.ui.MainWindow;

import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * OMCL 版启动器入口。
 * <ul>
 *   <li>--dry-run [--offline-name 名字]：跑完整准备管线，打印启动参数</li>
 *   <li>--probe：探测各服务器的 TCP 延迟与服务端口</li>
 *   <li>--ms-probe：走一遍微软登录</li>
 *   <li>--smoke：启动游戏 40 秒后检查日志</li>
 *   <li>--ui-shot 路径：把主窗口渲染到文件</li>
 *   <li>无参数：打开主窗口</li>
 * </ul>
 */
public final class Main {

    /** 最晚建立的日志目录引用：致命异常弹窗时告诉用户看哪里(null=路径尚未定)。 */
    private static volatile Path logDir;

    public static void main(String[] args) throws Exception {
        List<String> a = List.of(args);
        // 命令行模式下出错不弹窗。
        boolean cli = a.contains("--dry-run") || a.contains("--probe") || a.contains("--smoke")
                || a.contains("--ui-shot") || a.contains("--ms-probe");
        // Installed before any directory or log setup, so failures there still reach fatal. The
        // cli flag is captured here, so command-line runs never open dialogs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> fatal(cli, t.getName(), e));
        GamePaths gp = GamePaths.standard();
        java.nio.file.Files.createDirectories(gp.root);
        cc.jalrovia.util.Log.init(gp.logs);
        // Set only after logging is initialised, so a crash before this point shows a dialog
        // without a log path.
        logDir = gp.logs;
        // 先以空端点配置崩溃上报，读到 profile 后再重配。
        cc.jalrovia.diag.CrashReporter.configure("", "", gp.logs.resolve("omcl.log"), gp.root.resolve("crash"), null);
        cc.jalrovia.util.Log.info(Meta.NAME + " " + Meta.VERSION + " 启动, 数据目录 " + gp.root
                + ", Java " + Runtime.version());

        // Modes are checked in a fixed order and only the first match runs. For example, --dry-run
        // given together with --probe runs only the dry run.
        if (a.contains("--dry-run")) {
            dryRun(gp, a.contains("--offline-name") ? args[a.indexOf("--offline-name") + 1] : "OmclTest");
            return;
        }
        if (a.contains("--probe")) { probe(gp); return; }
        if (a.contains("--ms-probe")) { msProbe(gp); return; }   // 微软 device-code 走通一遍并打印 MC 身份
        if (a.contains("--smoke")) { smoke(gp); return; }
        if (a.contains("--ui-shot")) {
            // 截图：建一个 MainWindow，渲染到给定路径。
            var p = new cc.jalrovia.game.Pipeline(gp);
            p.loadProfile();
            // A one-element array lets the lambda that runs on the event thread hand the window
            // back to this thread.
            final MainWindow[] holder = new MainWindow[1];
            SwingUtilities.invokeAndWait(() -> {
                holder[0] = new MainWindow(p, new AccountStore(gp.accounts()));
            });
            // 等窗口加载完再截图。
            Thread.sleep(4000);
            var shot = java.nio.file.Path.of(a.get(a.indexOf("--ui-shot") + 1));
            // renderTo runs on the event thread; its checked exception is wrapped in a
            // RuntimeException so invokeAndWait can pass it back.
            SwingUtilities.invokeAndWait(() -> {
                try { holder[0].renderTo(shot); } catch (Exception e) { throw new RuntimeException(e); }
            });
            System.out.println("shot -> " + shot);
            // Exits explicitly because the window that was created would otherwise keep the event
            // thread, and so the process, running.
            System.exit(0);
        }

        // 上次下好、还没生效的新版本在启动器目录里等着:换它上场,自己退出。
        String waiting = cc.jalrovia.update.Updater.pendingVersion(gp.launcher, Meta.VERSION);
        // Checked before the single-instance lock is claimed, so this process hands over to the
        // waiting jar without ever holding the lock. A null result means no update is waiting.
        if (waiting != null) { cc.jalrovia.update.Relaunch.into(gp.launcher.resolve("omcl-" + waiting + ".jar")); System.exit(0); }

        // 同一时间只让一个实例运行；已有实例时唤醒它并退出。
        if (!SingleInstance.claim(gp.root)) return;

        var pipeline = new Pipeline(gp);
        pipeline.loadProfile();
        // 用 profile 里的端点和 pin 重配崩溃上报，然后补发上次没传成的崩溃。
        cc.jalrovia.diag.CrashReporter.configure(
                pipeline.profile.text("crash.endpoint", ""),
                pipeline.profile.text("crash.pin", ""),
                gp.logs.resolve("omcl.log"), gp.root.resolve("crash"), null);
        // Runs after the second configure, so pending reports go to the profile's endpoint rather
        // than the empty one.
        cc.jalrovia.diag.CrashReporter.flushPending();
        var store = new AccountStore(gp.accounts());
        // Set before the window is built on the event thread; if this fails, the default look and
        // feel stays in place.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
        SwingUtilities.invokeLater(() -> {
            var win = new MainWindow(pipeline, store);
            win.setVisible(true);
            // 第二个实例可以通过唤醒通道把窗口叫到前面。
            SingleInstance.listen(gp.root, () -> bringToFront(win));
            // 后台迁移 Mac 应用包，有提示就显示在窗口上。
            Thread t = new Thread(() -> {
                var mig = cc.jalrovia.update.MacBundle.migrate();
                String banner = cc.jalrovia.update.MacBundle.bannerFor(mig);
                if (banner != null) win.notice(banner);
            }, "mac-bundle-migrate");
            // Daemon, so the migration thread does not keep the process alive after everything
            // else ends.
            t.setDaemon(true);
            t.start();
        });
    }

    /**
     * 把窗口叫到前面：只调 toFront 系统不一定照办，先临时置顶再取消。
     */
    private static void bringToFront(javax.swing.JFrame win) {
        // Clears only the iconified bit, which restores a minimised window and keeps any maximised
        // state.
        win.setExtendedState(win.getExtendedState() & ~java.awt.Frame.ICONIFIED);
        if (!win.isVisible()) win.setVisible(true);
        // Turning always-on-top on and then off again pushes the window above others even where
        // toFront alone is ignored.
        win.setAlwaysOnTop(true);
        win.toFront();
        win.requestFocus();
        win.setAlwaysOnTop(false);
    }

    /**
     * 最后防线：任何漏网的异常都落进日志(含完整堆栈)，图形界面下再弹一句白话告诉用户看日志。
     */
    static void fatal(boolean cli, String thread, Throwable e) {
        // Each reporting step is guarded on its own, so a failure in logging or crash reporting
        // cannot skip the later steps or throw out of the handler.
        try { cc.jalrovia.util.Log.error("未捕获异常 @" + thread, e); } catch (Throwable ignored) {}
        try { cc.jalrovia.diag.CrashReporter.report("fatal", e, "thread=" + thread); } catch (Throwable ignored) {}
        e.printStackTrace();
        // Command-line runs and headless environments stop after the stack trace; only interactive
        // GUI sessions get a dialog.
        if (cli || java.awt.GraphicsEnvironment.isHeadless()) return;
        String msg = "出错了: " + friendly(e)
                + (logDir != null ? "\n\n日志在: " + logDir : "");
        try {
            // On the event thread the dialog is shown directly, because invokeAndWait throws when
            // called there. From other threads, the call blocks until the user dismisses the
            // dialog.
            if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                javax.swing.JOptionPane.showMessageDialog(null, msg, Meta.TITLE,
                        javax.swing.JOptionPane.ERROR_MESSAGE);
            } else {
                javax.swing.SwingUtilities.invokeAndWait(() ->
                        javax.swing.JOptionPane.showMessageDialog(null, msg, Meta.TITLE,
                                javax.swing.JOptionPane.ERROR_MESSAGE));
            }
        } catch (Throwable ignored) {}
    }

    /** 把报错翻成一般人能看懂的一句话。 */
    static String friendly(Throwable e) {
        // Walks to the innermost cause; the check c.getCause() != c stops at a cause that points
        // to itself. For example, a RuntimeException wrapping an UnknownHostException produces the
        // network message.
        Throwable c = e;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        String simple = c.getClass().getSimpleName();
        if (c instanceof java.net.UnknownHostException || c instanceof java.net.ConnectException
                || c instanceof java.net.http.HttpConnectTimeoutException)
            return "连不上网络(" + c.getMessage() + ")。请检查网络后再试一次。";
        if (c instanceof java.nio.file.AccessDeniedException)
            return "没有权限写入文件: " + c.getMessage();
        if (c instanceof OutOfMemoryError) return "内存不够用了,请关掉一些程序再试。";
        String m = c.getMessage();
        // Other errors fall back to the simple class name plus the message, such as
        // "IllegalStateException: bad state", or just the class name when the message is null or
        // blank.
        return simple + (m == null || m.isBlank() ? "" : ": " + m);
    }

    private static void dryRun(GamePaths gp, String name) throws Exception {
        long t0 = System.currentTimeMillis();
        Pipeline pl = new Pipeline(gp);
        Profile pf = pl.loadProfile();
        pl.prepare((stage, p) -> {
            // p[0] is the done count and p[1] the total. With a total of 450, lines are logged at
            // 0, 200, 400 and 450; a total of 0 logs nothing.
            if (p[1] > 0 && (p[0] == p[1] || p[0] % 200 == 0))
                cc.jalrovia.util.Log.info(stage + " " + p[0] + "/" + p[1]);
        });
        // Targets the first listed server; the command is only built and printed, never launched.
        Profile.Server target = pf.servers.get(0);
        var cmd = pl.command(Account.offline(name), target);
        cc.jalrovia.util.Log.info("dry-run 完成, 耗时 " + (System.currentTimeMillis() - t0) + "ms");
        System.out.println("=== LAUNCH COMMAND (" + cmd.size() + " args) ===");
        for (var s : cmd) System.out.println(s);
    }

    private static void smoke(GamePaths gp) throws Exception {
        Pipeline pl = new Pipeline(gp);
        pl.loadProfile();
        pl.prepare((s, p) -> {});
        // No server target is passed here, unlike in the dry run.
        Process proc = pl.launch(pl.command(Account.offline("OmclSmoke"), null));
        Thread.sleep(40_000);
        // Liveness is sampled once, after the fixed 40-second wait and before the process is
        // destroyed.
        boolean aliveAt40s = proc.isAlive();
        // 结束游戏进程，再去读它的日志。
        proc.destroy();
        proc.waitFor();
        // 读最新一份日志看 Fabric 是否正常加载。
        Path logFile;
        try (var s = java.nio.file.Files.list(gp.logs)) {
            // Treats the "game-" log with the greatest file name as the latest one; if no such
            // file exists, the log text is empty.
            logFile = s.filter(f -> f.getFileName().toString().startsWith("game-"))
                    .max(java.util.Comparator.<Path, String>comparing(f -> f.getFileName().toString()))
                    .orElse(null);
        }
        String logText = logFile == null ? "" : java.nio.file.Files.readString(logFile);
        boolean fabricLoaded = logText.contains("Loading Minecraft") || logText.contains("FabricLoader");
        // 每个模组名都要在日志里出现。
        String lt = logText.toLowerCase();
        StringBuilder mods = new StringBuilder();
        boolean allMods = true;
        for (var m : pl.profile.mods) {
            // The match is a case-insensitive substring search for the mod name anywhere in the
            // log.
            boolean loaded = lt.contains(m.name().toLowerCase());
            allMods &= loaded;
            mods.append(' ').append(m.name()).append('=').append(loaded);
        }
        System.out.println("SMOKE alive40s=" + aliveAt40s + " fabricLoaded=" + fabricLoaded
                + " mods:" + mods + (logFile != null ? " log=" + logFile : ""));
        // The exit code is 0 only when the process was alive, the loader marker was found and
        // every mod matched; otherwise it is 1.
        System.exit(aliveAt40s && fabricLoaded && allMods ? 0 : 1);
    }

    /**
     * 微软登录自检: 走一遍 device-code 流程, 打印 MC 正规身份(名字 + uuid, 不印 token)。
     * 用 -Domcl.ms.clientId=xxx 覆盖 profile 里的 clientId。
     */
    private static void msProbe(GamePaths gp) throws Exception {
        Pipeline pl = new Pipeline(gp);
        cc.jalrovia.profile.Profile pf = pl.loadProfile();
        // The system property, if set, overrides the profile's clientId; if neither is set, an
        // empty id is used.
        String cid = System.getProperty("omcl.ms.clientId",
                pf.msClientId != null ? pf.msClientId : "");
        cc.jalrovia.util.Log.info("ms-probe: enabled=" + pf.msEnabled
                + " clientId=" + mask(cid));
        var ms = new cc.jalrovia.auth.MicrosoftAuth(cid);
        var dc = ms.requestDeviceCode();
        // 直接打印到控制台，方便人照着去登录。
        System.out.println("DEVICECODE user_code=" + dc.userCode() + " uri=" + dc.verificationUri());
        String[] tokens = ms.pollToken(dc, s -> {});
        var acc = ms.minecraftAccount(tokens[0], tokens[1]);
        // Prints only whether an access token exists, never its value.
        System.out.println("ACCOUNT type=" + acc.type() + " name=" + acc.name()
                + " uuid=" + acc.uuid() + " hasToken=" + (acc.accessToken() != null && !acc.accessToken().isBlank()));
        System.exit(0);
    }

    /** 只让人能确认“确实配了”，绝不完整印出 clientId。 */
    private static String mask(String s) {
        // Ids shorter than 8 characters print as a placeholder; "abcdefgh12" prints as
        // "abcd…gh12".
        if (s == null || s.length() < 8) return "(空)";
        return s.substring(0, 4) + "…" + s.substring(s.length() - 4);
    }

    /** 逐个服务器探测 TCP 延迟和服务端口状态。 */
    private static void probe(GamePaths gp) {
        Pipeline pl = new Pipeline(gp);
        Profile pf = pl.loadProfile();
        for (Profile.Server s : pf.servers) {
            // Median of 3 TCP connection times; a result of Long.MAX_VALUE is printed as
            // unreachable.
            long tcp = cc.jalrovia.diag.LineProbe.tcpMedianMs(s.host(), s.port(), 3);
            var svc = cc.jalrovia.diag.SvcPing.probe(s.host(), s.svcPort());
            System.out.println(s.name() + " tcp=" + (tcp == Long.MAX_VALUE ? "不通" : tcp + "ms")
                    + " svc=" + svc);
        }
    }
}
