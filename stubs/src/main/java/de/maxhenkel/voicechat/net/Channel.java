// Stand-in for the voice chat mod's network channel: holds the client listener registered on it.
package de.maxhenkel.voicechat.net;

public final class Channel<T extends Packet<T>> {

    volatile ClientServerNetManager.ClientReceiver<T> clientListener;
}
