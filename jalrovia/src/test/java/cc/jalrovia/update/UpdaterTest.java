/*
 * Tests launcher version comparison and update detection from a manifest's launcher entry. It also
 * tests picking the staged jar to run next, and checks that download keeps a jar only when its
 * SHA-1 matches, using a local TestServer.
 */
package cc.jalrovia.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jalrovia.TestServer;
import cc.jalrovia.remote.Manifest;
import cc.jalrovia.util.Sha1;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {

    @Test
    void versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 10 beats 9 although "10" sorts before "9" as text.
        assertTrue(Updater.compare("0.5.10", "0.5.9") > 0);
        assertTrue(Updater.compare("0.5.9", "0.5.20") < 0);
        // A missing trailing part counts as zero, and the -beta suffix does not change the result,
        // so both pairs compare equal.
        assertEquals(0, Updater.compare("0.5.20", "0.5.20.0"));
        assertEquals(0, Updater.compare("0.5.21-beta", "0.5.21"));
        // An update needs a newer version and a URL. A missing URL, the same version or no
        // launcher entry each give false.
        assertTrue(Updater.hasUpdate("0.5.20", new Manifest.Launcher("0.5.21", "https://x/omcl.jar", null, 0, null)));
        assertFalse(Updater.hasUpdate("0.5.20", new Manifest.Launcher("0.5.21", null, null, 0, null)));
        assertFalse(Updater.hasUpdate("0.5.20", new Manifest.Launcher("0.5.20", "https://x/omcl.jar", null, 0, null)));
        assertFalse(Updater.hasUpdate("0.5.20", null));
    }

    @Test
    void pendingVersionIsTheNewestCheckedJar(@TempDir Path dir) throws Exception {
        // Three staged jars plus other.jar, which does not match the omcl-<version>.jar pattern.
        // Only 0.5.19 and 0.5.21 get the marker file okMarker names.
        for (String v : new String[] {"0.5.19", "0.5.21", "0.5.22"}) Files.writeString(dir.resolve("omcl-" + v + ".jar"), v);
        Files.writeString(Updater.okMarker(dir.resolve("omcl-0.5.19.jar")), "");
        Files.writeString(Updater.okMarker(dir.resolve("omcl-0.5.21.jar")), "");
        Files.writeString(dir.resolve("other.jar"), "");
        // 0.5.22 is newest but has no marker, and 0.5.19 is marked but older than the running
        // 0.5.20, so 0.5.21 wins. With 0.5.21 running nothing newer is marked, so the result is
        // null, as it is for a folder that does not exist.
        assertEquals("0.5.21", Updater.pendingVersion(dir, "0.5.20"), "0.5.22 has no .ok marker");
        assertNull(Updater.pendingVersion(dir, "0.5.21"));
        assertNull(Updater.pendingVersion(dir.resolve("missing"), "0.5.20"));
    }

    @Test
    void downloadRefusesAJarWhoseSha1DoesNotMatch(@TempDir Path dir) throws Exception {
        byte[] jar = "new launcher".getBytes();
        // Files.write returns the path it wrote, so good is the SHA-1 of exactly the bytes the
        // server will serve.
        String good = Sha1.of(Files.write(dir.resolve("expected"), jar));
        try (TestServer server = new TestServer().put("/omcl.jar", jar)) {
            Path updates = dir.resolve("launcher");
            // A wrong expected SHA-1 must throw and leave neither the target jar nor a pending
            // version behind.
            assertThrows(Exception.class, () -> Updater.download(new Manifest.Launcher("0.5.21",
                    server.url("/omcl.jar"), "0000000000000000000000000000000000000000", jar.length, null), updates));
            assertFalse(Files.exists(updates.resolve("omcl-0.5.21.jar")));
            assertNull(Updater.pendingVersion(updates, "0.5.20"));

            // With the right hash the jar is kept, hashes to good, and becomes the pending
            // version.
            Path got = Updater.download(new Manifest.Launcher("0.5.21", server.url("/omcl.jar"), good, jar.length, null), updates);
            assertEquals(good, Sha1.of(got));
            assertEquals("0.5.21", Updater.pendingVersion(updates, "0.5.20"));
        }
    }
}
