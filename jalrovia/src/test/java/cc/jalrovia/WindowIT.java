package cc.jalrovia;

import static cc.jalrovia.Swing.all;
import static cc.jalrovia.Swing.click;
import static cc.jalrovia.Swing.label;
import static cc.jalrovia.Swing.onEdt;
import static cc.jalrovia.Swing.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jalrovia.game.Pipeline;
import cc.jalrovia.json.Json;
import cc.jalrovia.ui.MainWindow;
import cc.jalrovia.ui.Ui;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;


/** The launcher's window, started as Main starts it, driven through its components. */
class WindowIT extends WindowHarness {

    @Test
    void mainWindowMeasuresTheLinesAndPicksTheFastest() throws Exception {
        MainWindow w = start();
        assertTrue(w.getTitle().contains("v0.5.20"));
        List<String> pills = pills(w);
        // The third pill's fixed text has no millisecond figure, so only pills 0 and 1 are
        // compared by time.
        assertEquals(3, pills.size(), pills.toString());
        assertTrue(pills.get(2).equals("移动 超时"), pills.toString());
        assertEquals(1, pills.stream().filter(p -> p.endsWith(" · 已选")).count(), pills.toString());
        // Exactly one pill ends with the selected suffix. picked is its index, and 1 - picked is
        // the other measured pill, so picked 1 makes 0 the other.
        int picked = pills.get(0).endsWith(" · 已选") ? 0 : 1;
        assertTrue(ms(pills.get(picked)) <= ms(pills.get(1 - picked)), "the fastest is picked: " + pills);
        // The voice-port label appears on its own, possibly after the pills, so it is polled
        // instead of read once.
        waitFor("the voice port", () -> label(w, t -> t.equals("● 语音就绪")) != null);

        // Clicking the unpicked pill must move the mark. The pills are read again on the event
        // thread so the text shows the state after the click.
        click(all(w, Ui.Pill.class, p -> true).get(1 - picked));
        List<String> after = onEdt(() -> pills(w));
        assertTrue(after.get(1 - picked).endsWith("ms · 已选"), after.toString());
        assertFalse(after.get(picked).contains("已选"));

        // These two clicks must only finish without throwing. Nothing about their effect is
        // asserted.
        click(label(w, t -> t.equals("打开日志")));
        click(label(w, t -> t.equals("游戏目录")));
    }

    /**
     * Takes the millisecond figure from pill text made of one word, a space, digits and "ms". For
     * "east 42ms · 已选" it returns 42. Text of another shape is left unchanged by the regex, and
     * parseInt then throws NumberFormatException.
     */
    static int ms(String pill) {
        return Integer.parseInt(pill.replaceAll("^\\S+ (\\d+)ms.*$", "$1"));
    }

    @Test
    void offlineLaunchStartsTheGameWithTheName() throws Exception {
        MainWindow w = start();
        launchAs(w, "Player_One");
        // The game log must show the chosen name and name the voice-chat mod jar. The window must
        // then be iconified. The ICONIFIED bit is tested with a mask because the extended state
        // can hold other bits too.
        waitForGame("Setting user: Player_One");
        assertTrue(gameLog().contains("Loading mod jar voicechat-fabric-2.6.21+26.1.2-gaia6.jar"));
        waitFor("the window minimised", () -> (w.getExtendedState() & Frame.ICONIFIED) != 0);
    }

    @Test
    void refusedOrBadNamesDownloadNothing() throws Exception {
        MainWindow w = start();
        // "ab" has two characters, fewer than the three the banner asks for. It is rejected before
        // any dialog opens.
        launchAs(w, "ab");
        assertEquals("名字要 3-16 位字母/数字/下划线,和小程序注册的一致", banner(w));
        assertTrue(Swing.windows(JDialog.class).isEmpty());

        // This name passes the local check but is refused afterwards. The refusal shows as a
        // dialog whose first text area holds the reason.
        launchAs(w, "Refused_Name");
        waitFor("the refusal", () -> Swing.windows(JDialog.class).stream().anyMatch(d -> d.getTitle().equals("进不去服务器")));
        JDialog dialog = Swing.windows(JDialog.class).get(0);
        String reason = onEdt(() -> all(dialog, JTextArea.class, t -> true).get(0).getText());
        assertEquals("这个名字还没有在小程序注册,先注册再来。", reason);
        // The dialog is disposed on the event thread. After it closes, the same reason must appear
        // in the banner.
        onEdt(() -> { dialog.dispose(); return null; });
        waitFor("the banner", () -> banner(w).equals(reason));
        // With no versions folder, the refusal came before any game download began.
        assertFalse(Files.exists(omcl.resolve("minecraft/versions")), "nothing was downloaded");
    }

    @Test
    void earlyGameExitBringsTheWindowBackAndIsReported() throws Exception {
        // A game-exit-code of 1 makes the launched game exit with code 1, as the report's extra
        // text later confirms.
        Files.writeString(standIns.dir.resolve("game-exit-code"), "1");
        MainWindow w = start();
        launchAs(w, "Crash_Test");
        // The expected banner is taken from explainCrash itself, so the test does not hard-code
        // that text.
        String explained = Pipeline.explainCrash("");
        waitFor("the explanation", () -> banner(w).equals(explained));
        // An early exit must bring the window back to its normal state.
        assertEquals(Frame.NORMAL, w.getState());
        waitFor("the crash report", () -> standIns.config.crashReports.stream().map(Json::parse)
                .anyMatch(r -> "gamecrash".equals(Json.str(r, "kind")) && "Crash_Test".equals(Json.str(r, "name"))
                        && Json.str(r, "extra").contains("told to exit with code 1")));
    }

    @Test
    void crashReportsWaitWhileTheReceiverIsDownAndGoAtTheNextStart() throws Exception {
        // With crashDown set, the report cannot be delivered and has to wait as a file under
        // crash/.
        standIns.settings.crashDown = true;
        Files.writeString(standIns.dir.resolve("game-exit-code"), "1");
        MainWindow w = start();
        launchAs(w, "Crash_Later");
        waitFor("the explanation", () -> !banner(w).isEmpty());
        waitFor("a report under crash/", () -> {
            // Any exception, such as one thrown while the folder is being created, counts as "not
            // yet", so waitFor keeps polling.
            try {
                return pendingCrashReports() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // The pause gives any retry a chance to happen. Afterwards there must still be exactly one
        // pending file and nothing received.
        Thread.sleep(500);
        assertEquals(1, pendingCrashReports());
        assertTrue(standIns.config.crashReports.isEmpty());

        // The restart happens with the receiver back up. start() must send the queued report,
        // which matches by name, and then empty crash/.
        closeAll();
        standIns.settings.crashDown = false;
        start();
        waitFor("the report sent", () -> standIns.config.crashReports.stream()
                .anyMatch(r -> "Crash_Later".equals(Json.str(Json.parse(r), "name"))));
        waitFor("crash/ emptied", () -> {
            try {
                return pendingCrashReports() == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void accountsAreRememberedWithoutTokensAndFillTheNameIn() throws Exception {
        MainWindow w = start();
        launchAs(w, "Player_Two");
        waitForGame("Setting user: Player_Two");
        Object accounts = Json.parse(Files.readString(omcl.resolve("accounts.json")));
        assertEquals("Player_Two", Json.str(Json.arr(accounts).get(0), "name"));
        assertEquals("offline", Json.str(Json.arr(accounts).get(0), "type"));
        // Searching for "ccessToken" catches both accessToken and AccessToken, so no token field
        // of either case is saved.
        assertFalse(Files.readString(omcl.resolve("accounts.json")).contains("ccessToken"));

        closeAll();
        MainWindow next = start();
        // The remembered name must fill the first round field of the next window.
        assertEquals("Player_Two", onEdt(() -> all(next, Ui.RoundField.class, f -> true).get(0).getText()));
    }

    @Test
    void uiShotWritesTheWindowAsAPicture() throws Exception {
        Path shot = omcl.resolveSibling("shot.png");
        // --ui-shot writes the window to the given file. Exit code 0 and an 880 by 520 image are
        // the only checks.
        LauncherJar.Run run = LauncherJar.run(standIns, omcl.getParent(), "--ui-shot", shot.toString());
        assertEquals(0, run.exit(), run.out());
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(shot.toFile());
        assertEquals(880, img.getWidth());
        assertEquals(520, img.getHeight());
    }

    @Test
    void aSecondStartWakesTheFirstAndExits() throws Exception {
        // Output and errors are discarded so that a full pipe can never block the background
        // launcher.
        Process first = new ProcessBuilder(LauncherJar.command(standIns, omcl.getParent()))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            Path portFile = omcl.resolve("omcl.port");
            waitFor("the wake port", () -> Files.exists(portFile));
            List<String> lines = Files.readAllLines(portFile);
            // The port file must hold a decimal port on line one and 32 lowercase hex characters
            // on line two.
            assertTrue(lines.get(0).matches("\\d+") && lines.get(1).matches("[0-9a-f]{32}"), lines.toString());

            // The second start must exit 0, and the first process must log that it was woken.
            LauncherJar.Run second = LauncherJar.run(standIns, omcl.getParent());
            assertEquals(0, second.exit());
            Path log = omcl.resolve("logs/omcl.log");
            waitFor("the first window woken", () -> read(log).contains("收到唤醒请求,把窗口叫到前面"));

            try (java.net.Socket s = new java.net.Socket("127.0.0.1", Integer.parseInt(lines.get(0)))) {
                // A SHOW line with the test's wrong token gets no reply. The connection closes, so
                // read() returns -1, and the first process stays alive.
                s.getOutputStream().write("SHOW 00000000000000000000000000000000\n".getBytes());
                assertEquals(-1, s.getInputStream().read(), "a wrong token gets no answer");
            }
            waitFor("the wrong token ignored", () -> read(log).contains("唤醒请求口令不对,忽略"));
            assertTrue(first.isAlive());
        } finally {
            // destroy runs in finally so the background launcher never outlives the test, even
            // when an assertion fails.
            first.destroy();
        }
    }

    /**
     * Returns an empty string on IOException, so a check on a log that is not yet written just
     * polls again.
     */
    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
