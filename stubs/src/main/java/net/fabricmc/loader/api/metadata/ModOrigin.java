// Stand-in for the mod loader's mod origin: the paths the mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public record ModOrigin(List<Path> getPaths) {
}
