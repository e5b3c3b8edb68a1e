// Stand-in for the mod loader's API: the list of loaded mods.
package net.fabricmc.loader.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<ModContainer> mods = new ArrayList<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public synchronized Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }

    /** What the loader does for each mod it loads. */
    public synchronized void addMod(ModContainer mod) {
        mods.add(mod);
    }
}
