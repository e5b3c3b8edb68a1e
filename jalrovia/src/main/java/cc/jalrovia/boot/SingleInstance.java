/*
 * Keeps one launcher per data directory by taking an OS file lock on omcl.lock, and gives the
 * running instance a loopback wake channel. claim is called first. If another process holds the
 * lock, claim reads the port and token that the holder's listen wrote to omcl.port and sends a
 * SHOW request to them. The lock, its file and the server socket stay in static fields until
 * release closes them.
 */
package cc.jalrovia.boot;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 单实例锁：同一数据目录下只跑一个启动器。
 *
 * <p>已有实例在跑时，第二份通过本机端口加口令把它的窗口叫到前面，然后退出。
 */
public final class SingleInstance {

    /**
     * Kept open for the whole run, because closing it would also drop the lock taken through its
     * channel.
     */
    private static RandomAccessFile lockFile;
    private static FileLock lock;
    private static ServerSocket server;

    private SingleInstance() {}

    /** 尝试取得锁：true=这是唯一实例，继续；false=已有一份，第二份请退出(唤醒后也该退出)。 */
    public static boolean claim(Path root) {
        Path f = root.resolve("omcl.lock");
        try {
            lockFile = new RandomAccessFile(f.toFile(), "rw");
            lock = lockFile.getChannel().tryLock();   // null=别的进程持有
        } catch (IOException | RuntimeException e) {
            // 锁本身用不了(如文件系统不支持)不代表已有实例在跑，放行。
            cc.jalrovia.util.Log.info("单实例锁不可用,放行: " + e);
            return true;
        }
        if (lock != null) return true;
        cc.jalrovia.util.Log.info("已有实例在运行,尝试唤醒它的窗口");
        // 关掉自己的锁文件句柄，再去唤醒已有实例。
        closeQuietly();
        // The warning dialog appears only when waking fails and a display is available.
        if (!wake(root) && !java.awt.GraphicsEnvironment.isHeadless()) {
            // 叫不醒时至少告诉用户它已经在运行。
            JOptionPane.showMessageDialog(null, "启动器已经在运行了。",
                    Meta.TITLE, JOptionPane.WARNING_MESSAGE);
        }
        return false;
    }

    /**
     * 由唯一实例调用：在本机随机端口监听，把「端口\n口令」写进 omcl.port，
     * 收到正确口令时在界面线程执行 showUp。
     */
    public static void listen(Path root, Runnable showUp) {
        Path f = root.resolve("omcl.port");
        String token;
        try {
            byte[] tok = new byte[16];
            // 16 random bytes become a 32-character hex token, so a request must carry the token
            // read from omcl.port.
            new SecureRandom().nextBytes(tok);
            token = HexFormat.of().formatHex(tok);
            // Port 0 picks a free port, binding to loopback keeps the channel local, and the
            // backlog is 4.
            server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            Files.writeString(f, server.getLocalPort() + "\n" + token + "\n",
                    StandardCharsets.UTF_8);
            f.toFile().deleteOnExit();
            cc.jalrovia.util.Log.info("唤醒通道就绪 127.0.0.1:" + server.getLocalPort());
        } catch (IOException e) {
            // 没有通道只是唤醒不了，记一笔日志就够。
            cc.jalrovia.util.Log.info("唤醒通道起不来,第二次双击只会看到提示框: " + e);
            return;
        }
        String want = "SHOW " + token;
        ServerSocket srv = server;
        Thread t = new Thread(() -> {
            // The loop ends once release closes the socket: accept then throws, and the closed
            // check keeps that exception out of the log.
            while (!srv.isClosed()) {
                try (Socket s = srv.accept()) {
                    s.setSoTimeout(2000);
                    byte[] buf = new byte[256];
                    // Only the first read is examined, up to 256 bytes, and it times out after 2
                    // seconds so a silent client cannot stall the loop.
                    int n = s.getInputStream().read(buf);
                    String cmd = n <= 0 ? "" : new String(buf, 0, n, StandardCharsets.UTF_8).trim();
                    // A wrong token gets no reply and the socket is closed, so the caller's read
                    // sees end of stream and wake returns false.
                    if (!cmd.equals(want)) {
                        cc.jalrovia.util.Log.info("唤醒请求口令不对,忽略");
                        continue;
                    }
                    s.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().flush();
                    cc.jalrovia.util.Log.info("收到唤醒请求,把窗口叫到前面");
                    SwingUtilities.invokeLater(showUp);
                } catch (IOException e) {
                    if (!srv.isClosed()) cc.jalrovia.util.Log.info("唤醒通道: " + e);
                }
            }
        }, "omcl-wake");
        t.setDaemon(true);
        t.start();
    }

    /** 读端口文件里的端口和口令去敲已有实例，收到回应就算叫到了。 */
    private static boolean wake(Path root) {
        int port; String token;
        try {
            // Splits on any line break; listen writes the port, a newline, the token and a
            // newline.
            String[] ln = Files.readString(root.resolve("omcl.port"), StandardCharsets.UTF_8).split("\\R");
            if (ln.length < 2) return false;   // 端口文件不完整
            // A missing file or a non-numeric port also ends in false, which leads claim to show
            // its warning dialog.
            port = Integer.parseInt(ln[0].trim());
            token = ln[1].trim();
        } catch (Exception e) { return false; }
        try (Socket s = new Socket()) {
            // Both connect and read wait at most 2 seconds, so a hung instance cannot hang this
            // one.
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
            s.setSoTimeout(2000);
            s.getOutputStream().write(("SHOW " + token + "\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            // 收到回应才算叫到。
            return s.getInputStream().read() > 0;
        } catch (IOException e) {
            cc.jalrovia.util.Log.info("唤醒不了已有实例(可能已经卡死): " + e);
            return false;
        }
    }

    /** 关掉唤醒通道、释放锁并删除端口文件，给新版本让位。 */
    public static void release(Path root) {
        // Closing the server first ends the wake thread's loop; the lock is released before its
        // file handle is closed.
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        server = null;
        try { if (lock != null) lock.release(); } catch (IOException ignored) {}
        lock = null;
        closeQuietly();
        try { Files.deleteIfExists(root.resolve("omcl.port")); } catch (IOException ignored) {}
        cc.jalrovia.util.Log.info("已释放单实例锁,准备把位置让给新版本");
    }

    private static void closeQuietly() {
        try { if (lockFile != null) lockFile.close(); } catch (IOException ignored) {}
        lockFile = null;
    }
}
