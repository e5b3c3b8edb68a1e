// Stand-in for the voice chat mod's packet type: what a channel carries.
package de.maxhenkel.voicechat.net;

public interface Packet<T extends Packet<T>> {
}
