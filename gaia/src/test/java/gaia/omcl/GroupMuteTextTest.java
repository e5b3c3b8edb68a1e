/*
 * Pins the group mute text format: the state line the server sends and the toggle line the client
 * writes.
 */
package gaia.omcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class GroupMuteTextTest {

    @Test
    void readsTheStateShape() {
        GroupMuteText.State state = GroupMuteText.readState("1|owner=1|self=true|muted=a,,b,");
        assertTrue(state.owner());
        // Only "1" reads as true; the word true gives false.
        assertFalse(state.self());
        // Empty entries between or after commas are dropped.
        assertEquals(List.of("a", "b"), state.muted());
        assertTrue(state.isMuted("B"));
        assertFalse(state.isMuted(null));
        assertEquals(List.of(), GroupMuteText.readState("1|owner=0|self=1|muted=").muted());
    }

    @Test
    void refusesOtherShapes() {
        for (String text : new String[] {null, "", "2|owner=1|self=1|muted=", "1|owner=1|self=1",
                "1|owner=1|self=1|muted=a|", "1|self=1|owner=1|muted=a"}) {
            assertNull(GroupMuteText.readState(text), String.valueOf(text));
        }
    }

    @Test
    void writesOnlyNamesTheRuleAllows() {
        assertEquals("1|toggle|Steve_01", GroupMuteText.writeToggle(" Steve_01 "));
        assertEquals("1|toggle|abcdefghijklmnop", GroupMuteText.writeToggle("abcdefghijklmnop"));
        // Refused: blank, longer than 16 characters, an inner space, a non-ASCII letter and a
        // pipe; outer spaces are trimmed first.
        for (String name : new String[] {null, "  ", "abcdefghijklmnopq", "a b", "Zoë", "a|b"}) {
            assertNull(GroupMuteText.writeToggle(name), String.valueOf(name));
        }
    }
}
