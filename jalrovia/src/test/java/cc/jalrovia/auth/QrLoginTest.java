package cc.jalrovia.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ConfigHost;
import stubs.StandIns;

class QrLoginTest {

    @Test
    void deniedAndExpiredCodesSaySoInPlainWords(@TempDir Path dir) throws Exception {
        StandIns.Settings settings = new StandIns.Settings();
        // Port 0 gets a free port from the system. The socket is closed so that ConfigHost can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            settings.httpPort = free.getLocalPort();
        }
        try (ConfigHost host = new ConfigHost(settings, dir, "[]", "{}")) {
            QrLogin qr = new QrLogin(host.base() + "/");
            for (String[] outcome : new String[][] {{"denied", "手机上拒绝了这次登录"}, {"expired", "二维码已过期,请重新获取"}}) {
                // settings is shared with the running host, so changing qrOutcome here changes the
                // next session's ending.
                settings.qrOutcome = outcome[0];
                QrLogin.Session session = qr.newSession();
                assertNotNull(session.image());
                List<String> states = new ArrayList<>();
                // await reports each intermediate state through the callback and then throws.
                // Exactly one scanned state must come before the failure.
                IOException e = assertThrows(IOException.class, () -> qr.await(session, states::add));
                assertEquals(outcome[1], e.getMessage());
                assertEquals(List.of("已扫到,请在手机上点确认"), states);
            }
            // A session id the host does not know, with a null callback, must also end as expired.
            assertEquals("二维码已过期,请重新获取",
                    assertThrows(IOException.class, () -> qr.await(new QrLogin.Session("unknown", 30, null), null)).getMessage());
        }
    }
}
