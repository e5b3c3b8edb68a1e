// Stand-in for the game server: on TCP, the server list ping (status JSON with version.protocol)
// and the login start, refusing with a Disconnect and a reason the names it is told to refuse and
// answering others with Login Success; bare connects are closed quietly. On UDP, the voice chat
// port answers every packet to its sender.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GameServer implements AutoCloseable {

    /** The protocol number the status answers with. */
    static final int PROTOCOL = 775;

    private final Map<String, String> refused;
    private final List<AutoCloseable> sockets = new ArrayList<>();

    /** refused: player name (any case) → the reason the server gives. */
    public GameServer(Map<String, String> refused) {
        this.refused = refused;
    }

    public GameServer tcp(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(server);
        daemon("game-tcp-" + port, () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon("game-conn", () -> serve(s));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return this;
    }

    public GameServer udpEcho(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(socket);
        daemon("voice-udp-" + port, () -> {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    socket.send(new DatagramPacket(in.getData(), in.getLength(), in.getSocketAddress()));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return this;
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream hs = frame(in);
            if (hs == null || varInt(hs) != 0) return;
            varInt(hs);
            string(hs);
            hs.readUnsignedShort();
            int next = varInt(hs);
            if (next == 1) {
                DataInputStream req = frame(in);
                if (req == null || varInt(req) != 0) return;
                ByteArrayOutputStream status = new ByteArrayOutputStream();
                writeVarInt(status, 0);
                writeString(status, "{\"version\":{\"name\":\"26.1.2\",\"protocol\":" + PROTOCOL + "},"
                        + "\"players\":{\"max\":20,\"online\":0},\"description\":{\"text\":\"stand-in\"}}");
                // The connection closes right after the status response, so a client's Ping
                // Request gets no Pong, unlike a real server, which echoes it.
                send(out, status);
            } else if (next == 2) {
                DataInputStream start = frame(in);
                if (start == null || varInt(start) != 0) return;
                String name = string(start);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                String reason = reasonFor(name);
                if (reason != null) {
                    writeVarInt(reply, 0);
                    writeString(reply, "{\"text\":\"" + reason.replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace("\n", "\\n") + "\"}");
                } else {
                    // Login Success: uuid, name, no properties.
                    writeVarInt(reply, 2);
                    reply.write(new byte[16]);
                    writeString(reply, name);
                    writeVarInt(reply, 0);
                }
                // Login Success is sent at once, with no Encryption Request or session check as an
                // online-mode server would do first, and with no Set Compression before it.
                send(out, reply);
            }
        } catch (IOException e) {
            // a bare connect or a client that went away
        }
    }

    private String reasonFor(String name) {
        for (var e : refused.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    /** One length-prefixed packet, or null at the end of the stream. */
    private static DataInputStream frame(DataInputStream in) throws IOException {
        int first = in.read();
        if (first < 0) return null;
        int len = first & 0x7F;
        for (int shift = 7; (first & 0x80) != 0; shift += 7) {
            first = in.readUnsignedByte();
            len |= (first & 0x7F) << shift;
        }
        byte[] body = new byte[len];
        in.readFully(body);
        return new DataInputStream(new java.io.ByteArrayInputStream(body));
    }

    private static int varInt(DataInputStream in) throws IOException {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] b = new byte[varInt(in)];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeVarInt(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, b.length);
        out.write(b, 0, b.length);
    }

    private static void send(DataOutputStream out, ByteArrayOutputStream packet) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        writeVarInt(f, packet.size());
        packet.writeTo(f);
        out.write(f.toByteArray());
        out.flush();
    }

    static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws Exception {
        for (AutoCloseable s : sockets) s.close();
    }
}
