package gaia;

import de.maxhenkel.voicechat.voice.client.GroupMuteClient;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client entrypoint named in fabric.mod.json. The group screen and the disconnect handler
 * reach the group mute client through {@link #groupMute()}.
 */
public final class GaiaClient implements ClientModInitializer {

    private static volatile GroupMuteClient groupMute;

    @Override
    public void onInitializeClient() {
        groupMute = new GroupMuteClient();
    }

    /** null until the loader has called the entrypoint. */
    public static GroupMuteClient groupMute() {
        return groupMute;
    }
}
