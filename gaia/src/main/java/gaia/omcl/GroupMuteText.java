package gaia.omcl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parsing/building for the group-mute channel text.
 *
 * STATE (host → client):
 *   1|owner=<s>|self=<s>|muted=<c1>,<c2>,...   owner/self: "1" true, anything
 *   else false. Empty names in the muted list are skipped.
 *
 * TOGGLE (client → host): 1|toggle|<name>, names restricted to A-Za-z0-9_ up to
 * 16 chars; any other name is never emitted.
 */
public final class GroupMuteText {

    public static final int MAX_STATE_BYTES = 4096;
    private static final int MAX_NAME_CHARS = 16;

    private GroupMuteText() {}

    /** Parsed host state. {@code muted} preserves host order. */
    public static final class State {
        public static final State NONE = new State(false, false, List.of());
        private final boolean owner, self;
        private final List<String> muted;

        public State(boolean owner, boolean self, List<String> muted) {
            this.owner = owner;
            this.self = self;
            // List.copyOf throws on a null element and makes the list immutable. readState never
            // adds null.
            this.muted = List.copyOf(muted);
        }

        public boolean owner() { return owner; }
        public boolean self() { return self; }
        public List<String> muted() { return muted; }

        /** Case-insensitive membership. */
        public boolean isMuted(String name) {
            if (name == null) return false;
            for (String each : muted) if (each.equalsIgnoreCase(name)) return true;
            return false;
        }
    }

    /** {@code 1|owner=X|self=Y|muted=A,B} → state, or null for any other shape. */
    public static State readState(String text) {
        if (text == null || text.isEmpty()) return null;
        // The -1 limit keeps empty trailing parts, so a stray extra "|" anywhere changes the count
        // and the text is rejected.
        String[] parts = text.split("\\|", -1);
        if (parts.length != 4 || !"1".equals(parts[0])
                || !parts[1].startsWith("owner=")
                || !parts[2].startsWith("self=")
                || !parts[3].startsWith("muted=")) return null;
        // Only the exact value "1" means true; "true", " 1" and an empty value all mean false.
        boolean owner = "1".equals(parts[1].substring("owner=".length()));
        boolean self = "1".equals(parts[2].substring("self=".length()));
        String names = parts[3].substring("muted=".length());
        List<String> muted = new ArrayList<>();
        // Empty names are skipped, so "a,,b," yields [a, b], and "muted=" alone yields an empty
        // list.
        if (!names.isEmpty()) for (String name : names.split(",", -1)) {
            if (!name.isEmpty()) muted.add(name);
        }
        return new State(owner, self, Collections.unmodifiableList(muted));
    }

    /** The toggle body: {@code 1|toggle|<target>} (no \n).
     *  null for any target that is empty, longer than 16 chars or not A-Za-z0-9_. */
    public static String writeToggle(String targetName) {
        if (targetName == null) return null;
        // The name is trimmed before the length and character checks, so " Steve " is sent as
        // "Steve".
        String name = targetName.trim();
        if (name.isEmpty() || name.length() > MAX_NAME_CHARS) return null;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII letters count, so accented or other non-ASCII letters make the name
            // rejected.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            if (!ok) return null;
        }
        return "1|toggle|" + name;
    }
}
