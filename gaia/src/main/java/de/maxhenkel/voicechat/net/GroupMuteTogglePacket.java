package de.maxhenkel.voicechat.net;

// Client → server: asks to toggle one player's mute, as GroupMuteText.writeToggle writes it.
public class GroupMuteTogglePacket implements Packet<GroupMuteTogglePacket> {

    private final String text;

    private GroupMuteTogglePacket(String text) {
        this.text = text;
    }

    /** null when there is no text to send. */
    public static GroupMuteTogglePacket of(String text) {
        return text == null ? null : new GroupMuteTogglePacket(text);
    }

    public String getText() {
        return text;
    }
}
