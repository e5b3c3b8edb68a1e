/*
 * Picks the fastest reachable server by timing plain TCP connects. best runs tcpMedianMs with
 * three samples for each server, logs each result, and keeps the lowest median that is not the
 * Long.MAX_VALUE marker for unreachable, returning null if none qualifies.
 */
package cc.jalrovia.diag;

import cc.jalrovia.profile.Profile;
import cc.jalrovia.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/**
 * 选线:对可用的服务器做 TCP 握手延迟测量(每台取中位数)。无响应 = 线路不通。
 * 只用 TCP connect 计时,不触碰协议栈。
 */
public final class LineProbe {

    /** TCP 连通中位数(ms);过半次数连不上时为 Long.MAX_VALUE */
    public static long tcpMedianMs(String host, int port, int samples) {
        // Failed attempts are stored as Long.MAX_VALUE so sorting pushes them to the end; with 3
        // samples the median index is 1, so one failure still yields a time, but two failures
        // yield MAX. samples must be at least 1.
        long[] times = new long[samples];
        for (int i = 0; i < samples; i++) {
            long start = System.nanoTime();
            try (Socket s = new Socket()) {
                // The timer starts before the InetSocketAddress is built, so host name resolution
                // is counted along with the connect; each attempt gives up after 3000 ms.
                s.connect(new InetSocketAddress(host, port), 3000);
                times[i] = (System.nanoTime() - start) / 1_000_000L;
            } catch (Exception e) {
                times[i] = Long.MAX_VALUE;
            }
        }
        Arrays.sort(times);
        return times[samples / 2];
    }

    /** 多节点选最优,返回 Result(server, medianMs);都不通返回 null */
    public record Result(Profile.Server server, long medianMs) {}

    public static Result best(List<Profile.Server> servers) {
        Result best = null;
        for (var s : servers) {
            long ms = tcpMedianMs(s.host(), s.port(), 3);
            Log.info("线路 " + s.name() + " " + s.host() + ":" + s.port() + " -> "
                    + (ms == Long.MAX_VALUE ? "不通" : ms + "ms"));
            // The strict < keeps the earlier server in list order when medians tie.
            if (ms != Long.MAX_VALUE && (best == null || ms < best.medianMs())) {
                best = new Result(s, ms);
            }
        }
        return best;
    }
}
