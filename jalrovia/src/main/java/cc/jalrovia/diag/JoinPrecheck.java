/*
 * Checks whether a server would turn a player name away before the real join happens. check first
 * waits out a shared gap between probes. It then opens a status connection to learn the server's
 * protocol number, and a second login connection that sends a handshake and Login Start with that
 * number. Only the first reply frame is read: a Disconnect (id 0) gives REJECTED with its
 * flattened reason, any other id gives PASS, and a missing protocol or any exception gives
 * UNKNOWN, which Result.blocked treats as not blocked. The volatile lastProbeAt is the only state
 * shared between calls.
 */
package cc.jalrovia.diag;

import cc.jalrovia.json.Json;
import cc.jalrovia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 名字闸门预检:先用 SLP 取服务端协议号,再以目标玩家名发 Handshake + Login Start。
 * 服务端回 Disconnect = 被拒;回其它包 = 过闸门,随即断开不推进登录,实际加入交给客户端。
 */
public final class JoinPrecheck {

    public enum Verdict { REJECTED, PASS, UNKNOWN }

    public record Result(Verdict verdict, String reason) {
        /** 只有明确拒绝才拦;探不明(网络/非预期响应)按放行 —— 永远不因预检本身阻断玩家 */
        public boolean blocked() { return verdict == Verdict.REJECTED; }
    }

    private static final int TIMEOUT_MS = 4000;
    /** 两次预检之间的最小间隔 */
    private static final long THROTTLE_GUARD_MS = 1200;
    /**
     * Start time of the last probe in wall-clock milliseconds; while it is 0 the computed wait is
     * hugely negative, so the first call never sleeps.
     */
    private static volatile long lastProbeAt = 0;

    private JoinPrecheck() {}

    public static Result check(String host, int port, String name) {
        try {
            // Example: a probe that started 500 ms ago gives wait = 1200 - 500 = 700, so this call
            // sleeps 700 ms; one that started 1500 ms ago gives -300 and no sleep.
            long wait = THROTTLE_GUARD_MS - (System.currentTimeMillis() - lastProbeAt);
            if (wait > 0) Thread.sleep(wait);
            // The stamp is set before any network work, so a probe that later fails still delays
            // the next one.
            lastProbeAt = System.currentTimeMillis();

            int proto = slpProtocol(host, port);
            // Both the -1 from slpProtocol (wrong packet id or non-numeric version) and any
            // non-positive number stop here, before a login attempt is made.
            if (proto <= 0) { Log.info("预检: 取不到服务端协议号,跳过"); return new Result(Verdict.UNKNOWN, null); }
            return loginProbe(host, port, name, proto);
        } catch (Exception e) {
            // Timeouts, refused connections, bad frames, JSON errors and an interrupted sleep all
            // end here as UNKNOWN, so a failed probe does not block the player.
            Log.info("预检: 未探明(" + e.getClass().getSimpleName() + ": " + e.getMessage() + "),放行");
            return new Result(Verdict.UNKNOWN, null);
        }
    }

    /** SLP:Handshake(1) + StatusRequest,取 version.protocol —— 不用登录会话探版本 */
    private static int slpProtocol(String host, int port) throws Exception {
        try (Socket s = open(host, port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());

            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            // Handshake body: packet id 0, then a placeholder protocol 0, because the real number
            // is what this connection is meant to learn.
            writeVarInt(hs, 0x00); writeVarInt(hs, 0x00);
            // The port goes out as two big-endian bytes, e.g. 25565 = 0x63DD is written as 0x63
            // then 0xDD.
            writeString(hs, host); hs.write(port >> 8 & 0xff); hs.write(port & 0xff);
            // Next state 1 selects the status exchange rather than login.
            writeVarInt(hs, 1);
            writeFrame(out, hs.toByteArray());

            ByteArrayOutputStream req = new ByteArrayOutputStream();
            // The status request is a packet with id 0 and no fields.
            writeVarInt(req, 0x00);
            writeFrame(out, req.toByteArray());

            byte[] body = readFrame(in);
            DataInputStream p = new DataInputStream(new ByteArrayInputStream(body));
            // A status response must have id 0 followed by one JSON string; anything else counts
            // as no protocol number.
            if (readVarInt(p) != 0x00) return -1;
            Object version = Json.at(Json.parse(readString(p)), "version.protocol");
            return version instanceof Number n ? n.intValue() : -1;
        }
    }

    /** login:Handshake(2) + Login Start → 首包 id 区分拒绝/通过 */
    private static Result loginProbe(String host, int port, String name, int proto) throws Exception {
        try (Socket s = open(host, port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());

            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            writeVarInt(hs, 0x00); writeVarInt(hs, proto);
            writeString(hs, host); hs.write(port >> 8 & 0xff); hs.write(port & 0xff);
            writeVarInt(hs, 2);
            writeFrame(out, hs.toByteArray());

            // Name-based (MD5) UUID of "OfflinePlayer:" plus the name, sent as two big-endian
            // longs after the name in Login Start.
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream ls = new ByteArrayOutputStream();
            writeVarInt(ls, 0x00); writeString(ls, name);
            writeLong(ls, uuid.getMostSignificantBits()); writeLong(ls, uuid.getLeastSignificantBits());
            writeFrame(out, ls.toByteArray());

            // Only this first frame is read; try-with-resources closes the socket right after, so
            // the login never advances past the gate.
            byte[] body = readFrame(in);
            DataInputStream p = new DataInputStream(new ByteArrayInputStream(body));
            int id = readVarInt(p);
            // In the login state, id 0 is Disconnect, whose payload is a JSON chat component
            // carrying the refusal reason.
            if (id == 0x00) {
                String reason = flatten(Json.parse(readString(p)));
                // Newlines in the reason become '/' so the log entry stays on one line, while the
                // Result keeps the original text.
                Log.info("预检: 服务端拒绝 " + name + " —— " + reason.replace('\n', '/'));
                return new Result(Verdict.REJECTED, reason);
            }
            // 非 Disconnect 的首包:名字过闸门。不再推进登录,实际加入交客户端走完
            Log.info("预检: " + name + " 通过名字闸门(包 id=0x" + Integer.toHexString(id) + ")");
            return new Result(Verdict.PASS, null);
        }
    }

    /**
     * The same 4000 ms limit covers both connecting and every read, so a silent server makes
     * readFrame throw a timeout that check turns into UNKNOWN.
     */
    private static Socket open(String host, int port) throws Exception {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        s.setSoTimeout(TIMEOUT_MS);
        return s;
    }

    /** chat 组件树拍平成纯文本(只取 text 与 extra,样式丢弃) */
    static String flatten(Object o) {
        // Example: {"text":"A","extra":[{"text":"B"},"C"]} walks to "ABC"; surrounding whitespace
        // is trimmed at the end.
        StringBuilder sb = new StringBuilder();
        walk(o, sb);
        return sb.toString().trim();
    }

    /**
     * Depth-first: strings are appended as-is, lists in order, and maps add their text (via
     * toString) before their extra; any other value type adds nothing.
     */
    private static void walk(Object o, StringBuilder sb) {
        if (o == null) return;
        if (o instanceof String s) { sb.append(s); return; }
        if (o instanceof List<?> l) { for (Object e : l) walk(e, sb); return; }
        if (o instanceof Map<?, ?> m) {
            Object t = m.get("text");
            if (t != null) sb.append(t);
            walk(m.get("extra"), sb);
        }
    }

    // ---- MC 线协议帧 ----

    private static void writeFrame(DataOutputStream out, byte[] body) throws Exception {
        // Frame = VarInt body length + body, assembled in memory so it goes out in one write and
        // one flush.
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        writeVarInt(f, body.length); f.write(body);
        out.write(f.toByteArray()); out.flush();
    }

    private static byte[] readFrame(DataInputStream in) throws Exception {
        int len = readVarInt(in);
        // A length of zero or less, or above 2,097,152 bytes, is rejected before the buffer is
        // allocated.
        if (len <= 0 || len > 2_097_152) throw new EOFException("帧长异常: " + len);
        byte[] b = new byte[len]; in.readFully(b);
        return b;
    }

    /**
     * Seven bits per byte, low bits first, with the high bit marking that more bytes follow; the
     * unsigned shift makes negative values take five bytes. Example: 300 gives 0xAC 0x02.
     */
    static void writeVarInt(ByteArrayOutputStream o, int v) {
        while ((v & ~0x7F) != 0) { o.write((v & 0x7F) | 0x80); v >>>= 7; }
        o.write(v);
    }

    /**
     * Inverse of writeVarInt: 0xAC 0x02 gives 44 | (2 << 7) = 300; a fifth byte that still has its
     * continuation bit set raises shift to 35 and throws.
     */
    static int readVarInt(DataInputStream in) throws Exception {
        int v = 0, shift = 0;
        while (true) {
            int b = in.readUnsignedByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
            shift += 7;
            if (shift >= 35) throw new EOFException("VarInt 过长");
        }
    }

    /**
     * The length prefix counts UTF-8 bytes, not chars, so "é" is written with length 2.
     */
    private static void writeString(ByteArrayOutputStream o, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(o, b.length);
        o.write(b, 0, b.length);
    }

    private static String readString(DataInputStream in) throws Exception {
        byte[] b = new byte[readVarInt(in)];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeLong(ByteArrayOutputStream o, long v) {
        // Big-endian: the most significant byte is written first.
        for (int i = 7; i >= 0; i--) o.write((int) (v >>> (i * 8)) & 0xff);
    }
}
