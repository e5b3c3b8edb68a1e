/*
 * Tests OmclEnvCollector.text(), the report of launcher version, mods and resource packs, first
 * against a faked loader and pack repository, then in a class loader where the loader's API cannot
 * be found. The expected text in the first test shows the format line by line: a leading 1, an l
 * line with the version from the omcl.version property, one m line per top-level mod with id,
 * version, file name and byte size, and one p line per file pack with 1 or 0 for enabled.
 */
package de.maxhenkel.voicechat.voice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OmclEnvCollectorTest {

    @Test
    void reportsLauncherModsAndUserPacks(@TempDir Path dir) throws Exception {
        // A zero-filled jar of 1234 bytes, so the size field of the mod line reads 1234.
        Path jar = Files.write(dir.resolve("sodium.jar"), new byte[1234]);
        ModContainer sodium = new ModContainer(new ModMetadata("sodium", "0.6.0"), null, new ModOrigin(List.of(jar)));
        FabricLoader.getInstance().addMod(sodium);
        // This mod has the first one as its parent container, and the expected text has no line
        // for it, so nested mods are left out of the report.
        FabricLoader.getInstance().addMod(new ModContainer(new ModMetadata("nested", "1"), sodium, new ModOrigin(List.of(jar))));
        Minecraft.getInstance().getResourcePackRepository().add("file/hd.zip", true);
        Minecraft.getInstance().getResourcePackRepository().add("file/old.zip", false);
        // This pack is enabled but is absent from the expected text; only the file/ packs appear
        // here.
        Minecraft.getInstance().getResourcePackRepository().add("vanilla", true);

        System.setProperty("omcl.version", "0.5.20");
        try {
            assertEquals("1\nl|0.5.20\nm|sodium|0.6.0|sodium.jar|1234\np|1|file/hd.zip\np|0|file/old.zip\n",
                    OmclEnvCollector.text());
        } finally {
            // Cleared in finally so the property never reaches other tests, whether the assertion
            // passes or fails.
            System.clearProperty("omcl.version");
        }
    }

    /** Without the mod loader's API the report names the placeholder instead of no mods. */
    @Test
    void withoutTheLoaderReportsThePlaceholder() throws Exception {
        ClassLoader here = OmclEnvCollectorTest.class.getClassLoader();
        // The parent is this loader's parent, not the test loader, so every application class has
        // to come through this override.
        ClassLoader noLoader = new ClassLoader(here.getParent()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("net.fabricmc.")) {
                    throw new ClassNotFoundException(name);
                }
                if (name.startsWith("java.") || name.startsWith("jdk.") || name.startsWith("sun.")) {
                    return super.loadClass(name, resolve);
                }
                // Defines each remaining class from the test loader's bytes, so OmclEnvCollector
                // and what it uses are loaded anew in a loader where every net.fabricmc class
                // fails with ClassNotFoundException.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    // A second request for the same name must return the class already defined,
                    // since defining it twice throws LinkageError.
                    if (loaded != null) {
                        return loaded;
                    }
                    try (var in = here.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) {
                            throw new ClassNotFoundException(name);
                        }
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        Class<?> collector = noLoader.loadClass(OmclEnvCollector.class.getName());
        // Called by reflection because this class comes from the other loader and cannot be cast
        // to the test's OmclEnvCollector.
        String report = (String) collector.getMethod("text").invoke(null);
        // With no property set the version reads unknown, and the single mod line carries the
        // placeholder followed by three empty fields.
        assertTrue(report.startsWith("1\nl|unknown\nm|<mods-unavailable>|||\n"), report);
    }
}
