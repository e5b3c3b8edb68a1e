// Stand-in for the mod loader's mod metadata: id and version.
package net.fabricmc.loader.api.metadata;

public record ModMetadata(String getId, String getVersion) {
}
