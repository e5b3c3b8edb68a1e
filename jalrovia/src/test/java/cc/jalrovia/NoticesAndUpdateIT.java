/*
 * Window tests for notices and self-update, driven through Main against the StandIns. Notices
 * arrive as JSON and show one dialog at a time. Each is acknowledged by a receipt posted to the
 * config service and recorded in state.json, so it does not show again after a restart. The update
 * tests decline the prompt, reopen it from the new-version label and accept it: once while idle,
 * where the launcher restarts into the new jar, and once while a game runs, where the jar is only
 * downloaded for the next start.
 */
package cc.jalrovia;

import static cc.jalrovia.Swing.all;
import static cc.jalrovia.Swing.onEdt;
import static cc.jalrovia.Swing.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jalrovia.game.GamePaths;
import cc.jalrovia.game.Pipeline;
import cc.jalrovia.json.Json;
import cc.jalrovia.profile.Profile;
import cc.jalrovia.ui.MainWindow;
import cc.jalrovia.ui.NoticeDialog;

import java.nio.file.Files;
import java.security.Permission;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** Notices and the self-update from the window, against the config stand-in. */
class NoticesAndUpdateIT extends WindowHarness {

    /**
     * Three notices: one addressed to another player, which must never show; one with a text, a
     * link and two QR blocks, the second holding 3000 characters; and a plain second notice.
     */
    static final String NOTICES = """
            [{"id": "n-other", "title": "给别人的", "players": ["SomeoneElse"], "blocks": [{"type": "text", "text": "不该看到"}]},
             {"id": "n-1", "title": "维护通知", "blocks": [
               {"type": "text", "text": "今晚 10 点维护"},
               {"type": "link", "text": "公告详情", "url": "https://example.com/n1"},
               {"type": "qr", "text": "https://example.com/qr", "caption": "扫码看详情"},
               {"type": "qr", "text": "%s", "caption": "太长了"}]},
             {"id": "n-2", "title": "第二条", "blocks": [{"type": "text", "text": "第二条内容"}]}]
            """.formatted("x".repeat(3000));

    static NoticeDialog notice(String title) throws Exception {
        waitFor("the notice " + title, () -> Swing.windows(NoticeDialog.class).stream().anyMatch(d -> d.getTitle().equals(title)));
        // Returns the first showing NoticeDialog, so only one notice may be open when this is
        // called.
        return Swing.windows(NoticeDialog.class).get(0);
    }

    @Test
    void noticesShowOnceEachWithTheirBlocksAndReceipts() throws Exception {
        standIns.settings.notices = NOTICES;
        // A two-second poll lets the five-second wait after the restart cover two polls. The
        // property is cleared in finally so other tests keep the default.
        System.setProperty("omcl.poll.seconds", "2");
        try {
            start();
            NoticeDialog first = notice("维护通知");
            List<String> texts = onEdt(() -> all(first, JTextArea.class, t -> true).stream().map(JTextArea::getText).toList());
            assertEquals("今晚 10 点维护", texts.get(0));
            // The 3000-character QR block is shown as text (its caption, a newline, then the text)
            // instead of as an image.
            assertEquals("太长了\n" + "x".repeat(3000), texts.get(1), "a QR text too long for a code falls back to text");
            // Only the short QR block becomes an image label.
            assertEquals(1, (int) onEdt(() -> all(first, JLabel.class, l -> l.getIcon() instanceof ImageIcon).size()));
            assertTrue(Swing.label(first, "<html><u>公告详情</u></html>"::equals) != null);
            // A receipt is a posted JSON body whose notice field holds the notice id.
            waitFor("the receipt", () -> standIns.config.acks.stream().anyMatch(a -> "n-1".equals(Json.str(Json.parse(a), "notice"))));
            onEdt(() -> { first.dispose(); return null; });

            // The second notice appears only after the first has been disposed.
            NoticeDialog second = notice("第二条");
            onEdt(() -> { second.dispose(); return null; });
            waitFor("the second receipt", () -> standIns.config.acks.stream().anyMatch(a -> "n-2".equals(Json.str(Json.parse(a), "notice"))));
            String seen = Files.readString(omcl.resolve("state.json"));
            // state.json lists both ids that were shown, and never the notice meant for another
            // player.
            assertTrue(seen.contains("n-1") && seen.contains("n-2") && !seen.contains("n-other"), seen);

            closeAll();
            start();
            // After a restart in the same home, no notice dialog may appear and the receipt count
            // must stay as it is.
            int before = standIns.config.acks.size();
            Thread.sleep(5000);   // two polls
            assertTrue(Swing.windows(NoticeDialog.class).isEmpty(), "a seen notice never shows again");
            assertEquals(before, standIns.config.acks.size());
        } finally {
            System.clearProperty("omcl.poll.seconds");
        }
    }

    @Test
    void aProfileWithUnreadableModsStillLoadsWithTheBuiltinMods() throws Exception {
        standIns.settings.badMods = true;
        Profile p = new Pipeline(GamePaths.standard()).loadProfile();
        // Even with unreadable remote mods, the profile has seven mods with voicechat first, and
        // the remote server groups are kept.
        assertEquals(7, p.mods.size());
        assertEquals("voicechat", p.mods.get(0).name());
        assertEquals("127.0.0.1", p.group("main").get(0).host(), "the rest of the remote profile is kept");
    }

    static JDialog updatePrompt() throws Exception {
        waitFor("the update prompt", () -> Swing.windows(JDialog.class).stream().anyMatch(d -> "OMCL 更新".equals(d.getTitle())));
        return Swing.windows(JDialog.class).stream().filter(d -> "OMCL 更新".equals(d.getTitle())).findFirst().orElseThrow();
    }

    static void choose(JDialog prompt, String button) throws Exception {
        onEdt(() -> {
            // Clicks the first button whose text matches exactly, on the event thread.
            all(prompt, JButton.class, b -> button.equals(b.getText())).get(0).doClick();
            return null;
        });
    }

    String launcherLog() throws Exception {
        // The old and the new launcher both append to this one file, so the new version's start
        // line shows up here.
        return Files.readString(omcl.resolve("logs/omcl.log"));
    }

    @Test
    @SuppressWarnings("removal")
    void selfUpdateDownloadsAndRestartsIntoTheNewVersion() throws Exception {
        standIns.settings.update = true;
        // An array, so that the anonymous SecurityManager can write into it; -1 means no exit has
        // happened yet.
        int[] exitStatus = {-1};
        // The restart ends this process with System.exit; the test keeps running and notes the status.
        System.setSecurityManager(new SecurityManager() {
            // Both permission checks allow everything; only the exit check acts.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                // JFrame asks too, when it is set to exit on close; only a real System.exit is stopped.
                if (java.util.Arrays.stream(Thread.currentThread().getStackTrace())
                        .noneMatch(f -> f.getClassName().equals("java.lang.System") && f.getMethodName().equals("exit"))) return;
                exitStatus[0] = status;
                throw new SecurityException("the test keeps running");
            }
        });
        try {
            MainWindow w = start();
            // Declining the first prompt leaves a new-version label, and clicking that label
            // reopens the prompt.
            choose(updatePrompt(), "下次再说");
            JLabel link = onEdt(() -> Swing.label(w, "● 有新版本 v0.5.21"::equals));
            assertTrue(onEdt(link::isVisible));
            Swing.click(link);
            choose(updatePrompt(), "现在更新");
            waitFor("the countdown", () -> banner(w).startsWith("✅ v0.5.21 已下载,"));
            waitFor("the new version started", () -> {
                try {
                    return launcherLog().contains("OMCL 0.5.21 (stand-in new version) started");
                } catch (Exception e) {
                    return false;
                }
            });
            // The restart must end this launcher with status 0 after the new jar has logged its
            // start.
            waitFor("the exit", () -> exitStatus[0] == 0);
        } finally {
            // Removing the SecurityManager lets later tests exit normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    void whileTheGameRunsTheUpdateWaitsForTheNextStart() throws Exception {
        standIns.settings.update = true;
        MainWindow w = start();
        choose(updatePrompt(), "下次再说");
        // With a game running, accepting the update only downloads the jar and writes an .ok
        // marker beside it; there is no restart.
        launchAs(w, "Player_Upd");
        waitForGame("Setting user: Player_Upd");
        Swing.click(onEdt(() -> Swing.label(w, "● 有新版本 v0.5.21"::equals)));
        choose(updatePrompt(), "现在更新");
        waitFor("the download", () -> Swing.label(w, "● v0.5.21 已下载,下次打开生效"::equals) != null);
        assertTrue(banner(w).startsWith("✅ 新版本已下载完成"), banner(w));
        assertTrue(Files.exists(omcl.resolve("launcher/omcl-0.5.21.jar.ok")));
        closeAll();

        // omcl's parent is the test home. Running the jar there with no arguments must start the
        // downloaded version.
        LauncherJar.Run next = LauncherJar.run(standIns, omcl.getParent());
        assertEquals(0, next.exit());
        waitFor("the new version started", () -> {
            try {
                return launcherLog().contains("OMCL 0.5.21 (stand-in new version) started");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
