/*
 * Covers two JavaProvisioner paths. One is a runtime manifest fetched from a TestServer through
 * the omcl.jre.all property. The other is a runtime folder on disk checked by usableRuntime.
 */
package cc.jalrovia.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jalrovia.TestServer;
import cc.jalrovia.json.Json;
import cc.jalrovia.util.OS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaProvisionerTest {

    @Test
    void refusesAManifestEntryThatEscapesTheRuntimeFolder(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer()) {
            // The only manifest entry, "../outside", resolves to a path above the runtime folder.
            // Provisioning must throw and create nothing there.
            server.put("/manifest.json", Json.write(Map.of("files", Map.of(
                    "../outside", Map.of("type", "directory")))));
            // The index is keyed by this machine's OS key, so the manifest is found on any host.
            server.put("/all.json", Json.write(Map.of(OS.mojangJreKey(), Map.of("java-runtime-epsilon",
                    List.of(Map.of("manifest", Map.of("url", server.url("/manifest.json"))))))));
            // The property sends the index lookup to the local server. It is cleared in finally so
            // later tests do not inherit it.
            System.setProperty("omcl.jre.all", server.url("/all.json"));
            try {
                IOException e = assertThrows(IOException.class,
                        () -> JavaProvisioner.provision(dir.resolve("runtime"), false, null));
                assertTrue(e.getMessage().contains("越出"), e.getMessage());
                assertFalse(Files.exists(dir.resolve("outside")));
            } finally {
                System.clearProperty("omcl.jre.all");
            }
        }
    }

    @Test
    void reusesARuntimeMarkedReadyWithoutRunningIt(@TempDir Path dir) throws Exception {
        Path java = Files.createDirectories(dir.resolve("jre/bin")).resolve("java");
        Files.writeString(java, "#!/bin/sh\nexit 1\n");
        assertEquals(null, JavaProvisioner.usableRuntime(dir.resolve("jre")), "not ready and not a Java 25");
        // With the .omcl-ready marker, the same folder is accepted and its java path returned, so
        // the marker alone is trusted.
        Files.writeString(dir.resolve("jre/.omcl-ready"), "ready\n");
        assertEquals(java, JavaProvisioner.usableRuntime(dir.resolve("jre")));
    }
}
