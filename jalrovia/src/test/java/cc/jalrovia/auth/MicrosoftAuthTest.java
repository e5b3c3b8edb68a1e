/*
 * Checks that sign-in error codes become IOExceptions with plain messages. Known codes are marked
 * through UserIssue.is and point to a way forward. Unknown codes are not marked but keep the raw
 * code in the message.
 */
package cc.jalrovia.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jalrovia.util.UserIssue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MicrosoftAuthTest {

    @Test
    void deviceCodeRefusalsAreInPlainWords() {
        // Each of these four device-code errors must mention one of the two sign-in choices.
        for (String code : new String[] {"authorization_declined", "access_denied", "expired_token", "bad_verification_code"}) {
            IOException e = MicrosoftAuth.deviceCodeError(code);
            assertTrue(UserIssue.is(e), code);
            assertTrue(e.getMessage().contains("正版登录") || e.getMessage().contains("离线"), e.getMessage());
        }
        IOException unknown = MicrosoftAuth.deviceCodeError("server_error");
        assertFalse(UserIssue.is(unknown));
        assertTrue(unknown.getMessage().contains("server_error"));
    }

    @Test
    void xstsCodesAreInPlainWords() {
        // The code is passed with spaces around it. The message must still hold the bare digits
        // and the profile hint.
        IOException noXbox = MicrosoftAuth.xstsError(" 2148916233 ");
        assertTrue(UserIssue.is(noXbox));
        assertTrue(noXbox.getMessage().contains("Xbox 档案"), noXbox.getMessage());
        assertTrue(noXbox.getMessage().contains("2148916233"));
        assertTrue(MicrosoftAuth.xstsError("2148916238").getMessage().contains("家庭组"));
        // An unrecognised code is not treated as a user issue, but its text survives in the
        // message.
        IOException unknown = MicrosoftAuth.xstsError("123");
        assertFalse(UserIssue.is(unknown));
        assertTrue(unknown.getMessage().contains("123"));
    }
}
