// Stand-in for the mod loader's loaded mod: its metadata, the mod whose jar holds it, its origin.
package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class ModContainer {

    private final ModMetadata metadata;
    private final ModContainer containingMod;
    private final ModOrigin origin;

    public ModContainer(ModMetadata metadata, ModContainer containingMod, ModOrigin origin) {
        this.metadata = metadata;
        this.containingMod = containingMod;
        this.origin = origin;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public Optional<ModContainer> getContainingMod() {
        return Optional.ofNullable(containingMod);
    }

    public ModOrigin getOrigin() {
        return origin;
    }
}
