// Stand-in for the voice chat mod's network manager: the channels the mod's files use.
package de.maxhenkel.voicechat.net;

public final class NetManager {

    public final Channel<GroupMuteStatePacket> groupMuteStateChannel = new Channel<>();
}
