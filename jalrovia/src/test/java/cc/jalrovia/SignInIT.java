/*
 * Window tests for account sign-in. One path is device-code sign-in from the premium segment, with
 * its refusal and cancellation. The other is QR sign-in, opened by hovering the QR dot, with
 * offline, premium, denied and mid-launch outcomes. The StandIns' settings choose each outcome
 * before start. Success is read from the user line the game writes to its log, the login card's
 * status and accounts.json.
 */
package cc.jalrovia;

import static cc.jalrovia.Swing.all;
import static cc.jalrovia.Swing.onEdt;
import static cc.jalrovia.Swing.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jalrovia.json.Json;
import cc.jalrovia.ui.CodeDialog;
import cc.jalrovia.ui.MainWindow;
import cc.jalrovia.ui.Ui;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Microsoft and QR sign-in from the window, against the sign-in stand-ins. */
class SignInIT extends WindowHarness {

    static void choosePremium(MainWindow w) throws Exception {
        onEdt(() -> {
            // Index 1 of the first segmented control is the premium choice, which leads to the
            // device-code dialog; index 0 is offline.
            all(w, Ui.Segmented.class, s -> true).get(0).select(1);
            return null;
        });
    }

    static CodeDialog codeDialog() throws Exception {
        waitFor("the device-code dialog", () -> !Swing.windows(CodeDialog.class).isEmpty());
        return Swing.windows(CodeDialog.class).get(0);
    }

    /** Any showing window has a label with exactly this text (the QR popup may be its own window). */
    static boolean anyLabel(String text) {
        for (Window w : Window.getWindows()) {
            // Checks every showing window, so a label in a separate QR popup also counts.
            if (w.isShowing() && Swing.label(w, text::equals) != null) return true;
        }
        return false;
    }

    @Test
    void microsoftLoginLaunchesAndIsRestoredNextStart() throws Exception {
        MainWindow w = start();
        choosePremium(w);
        CodeDialog dialog = codeDialog();
        assertEquals("STAND-1N", onEdt(() -> all(dialog, JTextField.class, t -> true).get(0).getText()));
        // The device code is also placed on the system clipboard.
        assertEquals("STAND-1N", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        waitForGame("Setting user: StandInHero (access token present)");
        String status = onEdt(() -> status(w));
        assertTrue(status.startsWith("✅ 已登录正版:StandInHero"), status);
        String accounts = Files.readString(omcl.resolve("accounts.json"));
        assertEquals("microsoft", Json.str(Json.arr(Json.parse(accounts)).get(0), "type"));
        // The saved account holds a refresh token but no access token; "ccessToken" matches either
        // capitalisation of the first letter.
        assertTrue(accounts.contains("refreshToken") && !accounts.contains("ccessToken"), accounts);

        closeAll();
        MainWindow next = start();
        // After the restart the saved account is refreshed without any code dialog.
        waitFor("the silent refresh", () -> status(next).equals("✅ 已登录正版:StandInHero"));
        assertTrue(Swing.windows(CodeDialog.class).isEmpty());

        Swing.click(Swing.label(next, "更换账户"::equals));
        CodeDialog again = codeDialog();
        onEdt(() -> {
            // Cancelling the new sign-in returns the window to offline mode, at segment 0.
            all(again, JButton.class, b -> b.getText().equals("取消登录")).get(0).doClick();
            return null;
        });
        waitFor("offline again", () -> status(next).equals("离线模式:填小程序用户名即可"));
        assertEquals(0, (int) onEdt(() -> all(next, Ui.Segmented.class, s -> true).get(0).selected()));
    }

    @Test
    void anXstsRefusalIsExplainedAndFallsBackToOffline() throws Exception {
        // The error the StandIns return. The banner must explain it and say the window has
        // switched back to offline.
        standIns.settings.xstsError = "2148916233";
        MainWindow w = start();
        choosePremium(w);
        codeDialog();
        waitFor("the refusal", () -> banner(w).contains("还没有 Xbox 档案"));
        assertTrue(banner(w).endsWith(",已切回离线"), banner(w));
        waitFor("offline again", () -> status(w).equals("离线模式:填小程序用户名即可"));
    }

    @Test
    void qrLoginWithAnOfflineAccountLaunchesWithThatName() throws Exception {
        MainWindow w = start();
        Ui.QrDot dot = onEdt(() -> all(w, Ui.QrDot.class, d -> true).get(0));
        // Hovering the QR dot is enough to open the code; no click is needed.
        Swing.hover(dot, true);
        waitFor("the code", () -> anyLabel("打开微信「扫一扫」"));
        waitFor("scanned", () -> anyLabel("已扫到,请在手机上点确认"));
        // An offline account from the scan launches without an access token and is saved under its
        // name.
        waitForGame("Setting user: QrPlayer (access token none)");
        assertEquals("QrPlayer", Json.str(Json.arr(Json.parse(Files.readString(omcl.resolve("accounts.json")))).get(0), "name"));
    }

    @Test
    void qrLoginWithAPremiumAccountGoesThroughMicrosoft() throws Exception {
        standIns.settings.qrAccountType = "premium";
        MainWindow w = start();
        Swing.hover(onEdt(() -> all(w, Ui.QrDot.class, d -> true).get(0)), true);
        // A premium account from the scan goes on to device-code sign-in.
        codeDialog();
        waitForGame("Setting user: StandInHero (access token present)");
    }

    @Test
    void aQrLoginDuringALaunchStartsNoSecondOne() throws Exception {
        // Pending keeps the scan waiting until the outcome is switched to confirmed below.
        standIns.settings.qrOutcome = "pending";
        MainWindow w = start();
        Swing.hover(onEdt(() -> all(w, Ui.QrDot.class, d -> true).get(0)), true);
        waitFor("scanned", () -> anyLabel("已扫到,请在手机上点确认"));
        // The refusal dialog holds the launch open while the scan is confirmed.
        launchAs(w, "Refused_Name");
        waitFor("the refusal", () -> Swing.windows(JDialog.class).stream().anyMatch(d -> d.getTitle().equals("进不去服务器")));
        standIns.settings.qrOutcome = "confirmed";
        waitFor("the confirmation", () -> status(w).startsWith("✅ 已扫码登录:QrPlayer"));
        // A scan confirmed during a launch updates only the status, and the banner asks for a
        // retry after the launch.
        assertEquals("正在启动游戏,等这次启动完成再试", banner(w));
        onEdt(() -> { Swing.windows(JDialog.class).get(0).dispose(); return null; });
        waitFor("the launch's end", () -> banner(w).startsWith("这个名字还没有在小程序注册"));
        // The refused name ends the launch before any game files are fetched.
        assertFalse(Files.exists(omcl.resolve("minecraft/versions")), "nothing was downloaded");
    }

    @Test
    void aDeniedQrCodeSaysSo() throws Exception {
        standIns.settings.qrOutcome = "denied";
        MainWindow w = start();
        Swing.hover(onEdt(() -> all(w, Ui.QrDot.class, d -> true).get(0)), true);
        waitFor("the refusal", () -> anyLabel("手机上拒绝了这次登录"));
        // A denied scan saves no account.
        assertFalse(Files.exists(omcl.resolve("accounts.json")));
    }
}
