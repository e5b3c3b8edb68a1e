package cc.jalrovia.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.GameServer;

class JoinPrecheckTest {

    @Test
    void theServerRefusesANameWithItsReasonAndLetsOthersIn() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (GameServer server = new GameServer(Map.of("Refused_Name", "先去小程序注册")).tcp(port)) {
            // The name is asked in lower case but the server has it with capitals. It is still
            // refused, so the match ignores case.
            JoinPrecheck.Result refused = JoinPrecheck.check("127.0.0.1", port, "refused_name");
            assertTrue(refused.blocked());
            assertEquals("先去小程序注册", refused.reason());

            JoinPrecheck.Result passed = JoinPrecheck.check("127.0.0.1", port, "Welcome_1");
            assertEquals(JoinPrecheck.Verdict.PASS, passed.verdict());
            assertFalse(passed.blocked());
        }
        // Once the server is closed, nothing answers on the port. The verdict must be UNKNOWN, not
        // blocked.
        assertEquals(JoinPrecheck.Verdict.UNKNOWN, JoinPrecheck.check("127.0.0.1", port, "Nobody_Home").verdict());
    }
}
