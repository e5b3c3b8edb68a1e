/*
 * An IOException whose message is meant for the player; is reports whether any link in a cause
 * chain is one.
 */
package cc.jalrovia.util;

import java.io.IOException;

/** 玩家自己能处理的失败:消息就是给玩家看的白话,说清楚怎么办。 */
public class UserIssue extends IOException {

    public UserIssue(String message) {
        super(message);
    }

    /** 异常本身或它的任何一层 cause 是 UserIssue。 */
    public static boolean is(Throwable error) {
        // Stops at a cause that refers to itself. A null argument returns false.
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof UserIssue) return true;
        }
        return false;
    }
}
