// Stand-in for the voice chat mod's client/server packet routing, in memory: what the server
// sends on a channel reaches the client listener registered for it, and what the client sends
// reaches whoever plays the server.
package de.maxhenkel.voicechat.net;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class ClientServerNetManager {

    public interface ClientReceiver<T extends Packet<T>> {
        void onPacket(Minecraft client, T packet);
    }

    private static volatile Consumer<Packet<?>> server;

    private ClientServerNetManager() {
    }

    public static <T extends Packet<T>> void setClientListener(Channel<T> channel, ClientReceiver<T> listener) {
        channel.clientListener = listener;
    }

    public static void sendToServer(Packet<?> packet) {
        Consumer<Packet<?>> receiver = server;
        if (receiver == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        receiver.accept(packet);
    }

    /** Whoever plays the server receives every packet the client sends; null disconnects. */
    public static void setServer(Consumer<Packet<?>> receiver) {
        server = receiver;
    }

    /** The server side: delivers a packet to the listener registered on the channel, if any. */
    public static <T extends Packet<T>> void sendToClient(Channel<T> channel, T packet) {
        ClientReceiver<T> listener = channel.clientListener;
        if (listener != null) {
            listener.onPacket(Minecraft.getInstance(), packet);
        }
    }
}
