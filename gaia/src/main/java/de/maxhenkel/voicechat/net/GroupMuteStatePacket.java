package de.maxhenkel.voicechat.net;

// Server → client: the group mute state, as GroupMuteText writes it.
public class GroupMuteStatePacket implements Packet<GroupMuteStatePacket> {

    private final String text;

    public GroupMuteStatePacket(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
