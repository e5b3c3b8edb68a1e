/*
 * Keeps the client's copy of the group mute state and asks the server to toggle players. The
 * constructor registers a listener on the group mute state channel, so each incoming packet goes
 * through onState and replaces the stored state. The query methods only read that stored state,
 * and reset puts it back to NONE.
 */
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.Voicechat;
import de.maxhenkel.voicechat.intercompatibility.CommonCompatibilityManager;
import de.maxhenkel.voicechat.net.ClientServerNetManager;
import de.maxhenkel.voicechat.net.GroupMuteStatePacket;
import de.maxhenkel.voicechat.net.GroupMuteTogglePacket;

import gaia.omcl.GroupMuteText;

// Client side of the group mute: the server sends the current mute state, the
// client asks the server to toggle a player.
public class GroupMuteClient {

    // Last state received from the server; read from other threads.
    private volatile GroupMuteText.State state = GroupMuteText.State.NONE;

    /**
     * The player argument of the callback is ignored; only the packet text is used.
     */
    public GroupMuteClient() {
        ClientServerNetManager.setClientListener(CommonCompatibilityManager.INSTANCE.getNetManager().groupMuteStateChannel,
                (player, packet) -> onState(packet));
    }

    private void onState(GroupMuteStatePacket packet) {
        GroupMuteText.State parsed = GroupMuteText.readState(packet.getText());
        // A malformed packet leaves the previous state in place rather than clearing it.
        if (parsed == null) {
            Voicechat.LOGGER.warn("Ignoring malformed group mute state");
            return;
        }
        state = parsed;
    }

    public void reset() {
        state = GroupMuteText.State.NONE;
    }

    public boolean isOwner() {
        return state.owner();
    }

    public boolean isSelfMuted() {
        return state.self();
    }

    public boolean isMuted(String playerName) {
        return state.isMuted(playerName);
    }

    /**
     * The local state is not changed here; it changes only when a state packet arrives.
     */
    public void toggle(String playerName) {
        GroupMuteTogglePacket packet = GroupMuteTogglePacket.of(GroupMuteText.writeToggle(playerName));
        // No packet means nothing is sent, with no log entry.
        if (packet == null) {
            return;
        }
        // A failure to send is logged and not rethrown to the caller.
        try {
            ClientServerNetManager.sendToServer(packet);
        } catch (Throwable t) {
            Voicechat.LOGGER.warn("Failed to send the group mute toggle", t);
        }
    }
}
