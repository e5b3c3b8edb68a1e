// Stand-in for the game client: only its resource pack repository.
package net.minecraft.client;

import net.minecraft.server.packs.repository.PackRepository;

public final class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    private final PackRepository resourcePackRepository = new PackRepository();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }
}
