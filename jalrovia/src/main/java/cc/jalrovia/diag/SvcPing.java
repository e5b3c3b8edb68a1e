/*
 * Sends one ping datagram to a voice chat UDP port and classifies the reply. probe makes up to
 * three rounds, each with a new socket, a new packet from buildPing and a 3000 ms receive wait.
 * The first datagram received decides OK or WRONG_SOURCE by comparing its source address with the
 * resolved target. Timeouts and other errors both move on to the next round, and three rounds
 * without a reply give NO_REPLY.
 */
package cc.jalrovia.diag;

import cc.jalrovia.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Simple Voice Chat 连通探针:向 SVC UDP 端口发一个 ping 包,看对端是否回包、回包源是否为目标。
 */
public final class SvcPing {

    private static final UUID PING_V1 = UUID.fromString("58bc9ae9-c7a8-45e4-a11c-efbb67199425");
    public enum State { OK, NO_REPLY, WRONG_SOURCE }

    /**
     * @return OK=收到回包(对端活且源正确);NO_REPLY=未知(UDP 本无投递保证,沉默不能定论不通);
     *         WRONG_SOURCE=回包来自他端 → NAT 会丢包
     */
    public static State probe(String host, int port) {
        for (int i = 0; i < 3; i++) {
            try (DatagramSocket ds = new DatagramSocket()) {
                ds.setSoTimeout(3000);
                // The host is resolved again each round, and the same InetAddress is later used
                // for the source comparison.
                InetAddress addr = InetAddress.getByName(host);
                byte[] pkt = buildPing();
                ds.send(new DatagramPacket(pkt, pkt.length, addr, port));
                byte[] buf = new byte[256];
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                // Any datagram arriving on this socket counts as the reply: its contents are not
                // checked, and anything longer than 256 bytes is truncated.
                ds.receive(in);
                // Only the address is compared; a reply from the right host on a different port
                // still counts as OK.
                if (!in.getAddress().equals(addr)) {
                    Log.info("SVC 探针 " + host + ":" + port + " 回包源=" + in.getAddress()
                            + " ≠ 目标 → NAT 会丢");
                    return State.WRONG_SOURCE;
                }
                return State.OK;
            } catch (SocketTimeoutException e) {
                // 继续重试;3 次全无回包 = NO_REPLY
            } catch (Exception e) {
                // Non-timeout errors, such as a failed lookup or send, are logged and the loop
                // still tries the next round.
                Log.error("SVC 探针 " + host + ":" + port, e);
            }
        }
        return State.NO_REPLY;
    }

    private static byte[] buildPing() {
        // A new random sender id for every ping, so each round's packet differs.
        UUID sender = UUID.randomUUID();
        ByteBuffer ping = ByteBuffer.allocate(24); // UUID(16) timestamp(8)
        ping.putLong(sender.getMostSignificantBits());
        ping.putLong(sender.getLeastSignificantBits());
        // The mask clears the sign bit, so the timestamp field is never negative.
        ping.putLong(System.currentTimeMillis() & 0x7FFFFFFFFFFFFFFFL);

        // 1 + 16 + 1 + 24 = 42, so the array is exactly filled; ByteBuffer writes the longs
        // big-endian.
        ByteBuffer pkt = ByteBuffer.allocate(42); // type(1) PING_V1(16) length(1) payload(24)
        pkt.put((byte) 0xFF);
        pkt.putLong(PING_V1.getMostSignificantBits());
        pkt.putLong(PING_V1.getLeastSignificantBits());
        pkt.put((byte) 24);
        pkt.put(ping.array());
        return pkt.array();
    }
}
