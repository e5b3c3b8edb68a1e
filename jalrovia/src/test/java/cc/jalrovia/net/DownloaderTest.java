/*
 * Checks Downloader.fetch against a TestServer that records each GET path. It moves on to the next
 * URL after a 404. It refuses bytes whose SHA-1 differs and leaves no file behind. It sends no
 * request when the destination already holds the right file.
 */
package cc.jalrovia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cc.jalrovia.TestServer;
import cc.jalrovia.util.Sha1;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloaderTest {

    private static final byte[] BODY = "library bytes".getBytes();

    /**
     * The expected SHA-1 is computed from a copy of BODY written to disk, since Sha1.of works on a
     * file.
     */
    private static String sha1(Path dir) throws IOException {
        return Sha1.of(Files.write(dir.resolve("expected"), BODY));
    }

    @Test
    void triesTheNextSourceAfterA404(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer().put("/b/lib.jar", BODY)) {
            Path dest = dir.resolve("libs/lib.jar");
            // Only /b is served, so /a gets a 404. Both GETs are recorded in that order, and the
            // missing libs folder is created for the file.
            Downloader.fetch(List.of(server.url("/a/lib.jar"), server.url("/b/lib.jar")), dest, sha1(dir), BODY.length);
            assertEquals(List.of("/a/lib.jar", "/b/lib.jar"), server.gets);
            assertEquals(new String(BODY), Files.readString(dest));
        }
    }

    @Test
    void refusesAFileWhoseSha1DoesNotMatch(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer().put("/lib.jar", "tampered".getBytes())) {
            Path dest = dir.resolve("lib.jar");
            // The served bytes differ from BODY, so the hash check fails. Neither the target nor
            // its .part file may remain.
            assertThrows(IOException.class, () -> Downloader.fetch(List.of(server.url("/lib.jar")), dest, sha1(dir), BODY.length));
            assertFalse(Files.exists(dest));
            assertFalse(Files.exists(dir.resolve("lib.jar.part")));
        }
    }

    @Test
    void keepsAnExistingGoodFile(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer().put("/lib.jar", BODY)) {
            Path dest = Files.write(dir.resolve("lib.jar"), BODY);
            // A file that already matches the hash and size is kept, and the server sees no GET.
            Downloader.fetch(List.of(server.url("/lib.jar")), dest, sha1(dir), BODY.length);
            assertEquals(List.of(), server.gets);
        }
    }
}
