// Stand-in for the voice chat mod's platform layer: hands out its network manager.
package de.maxhenkel.voicechat.intercompatibility;

import de.maxhenkel.voicechat.net.NetManager;

public final class CommonCompatibilityManager {

    public static final CommonCompatibilityManager INSTANCE = new CommonCompatibilityManager();

    private final NetManager netManager = new NetManager();

    public NetManager getNetManager() {
        return netManager;
    }
}
