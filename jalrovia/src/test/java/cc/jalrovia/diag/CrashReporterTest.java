/*
 * Checks that a crash report that cannot be sent stays on disk and is sent later. The first
 * configure points at a closed port, so report() leaves one file in crash/. The second configure
 * points at a live TestServer, and flushPending() must post that file and remove it. The fields
 * checked in the post show what the queued file carries.
 */
package cc.jalrovia.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jalrovia.TestServer;
import cc.jalrovia.json.Json;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrashReporterTest {

    /**
     * Counts the files under crash/. A folder that does not exist yet counts as zero.
     */
    private static long pending(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) return 0;
        try (Stream<Path> s = Files.list(dir)) {
            return s.count();
        }
    }

    @Test
    void keepsAReportItCannotSendAndSendsItNextStart(@TempDir Path dir) throws Exception {
        Path log = Files.writeString(dir.resolve("omcl.log"), "line 1\nlast line\n");
        Path crash = dir.resolve("crash");
        int closedPort;
        // The socket is bound to learn a free port and then closed, so nothing listens there and
        // the send fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        CrashReporter.configure("http://127.0.0.1:" + closedPort + "/crash", "pin", log, crash, () -> "Steve");
        CrashReporter.report("launch", new IllegalStateException("boom"), "extra=1");
        // report returns before its send attempt ends. The pause lets the failed attempt finish
        // and leave its file.
        Thread.sleep(500);
        assertEquals(1, pending(crash));

        try (TestServer receiver = new TestServer()) {
            // The name supplier is now null, yet the post still says Steve. So the name was
            // written into the queued file when the report was made.
            CrashReporter.configure(receiver.url("/crash"), "pin", log, crash, null);
            CrashReporter.flushPending();
            // Polls at most 100 times at 100 ms, about 10 seconds, until the folder is empty and a
            // post has arrived.
            for (int i = 0; i < 100 && (pending(crash) > 0 || receiver.posts.isEmpty()); i++) Thread.sleep(100);
            assertEquals(0, pending(crash));
            Object report = Json.parse(receiver.posts.get(0));
            assertEquals("launch", Json.str(report, "kind"));
            assertEquals("Steve", Json.str(report, "name"));
            assertEquals("0.5.20", Json.str(report, "launcher"));
            assertEquals("extra=1", Json.str(report, "extra"));
            assertTrue(Json.str(report, "stack").contains("boom"));
            // The log field ends with "last line" and no trailing newline, so it holds the tail of
            // the log.
            assertTrue(Json.str(report, "log").endsWith("last line"));
        }
    }
}
