/*
 * Checks Manifest.parseOrNull on full, empty and broken bodies, and Notice.reaches targeting by
 * player name. It also checks that LocalState keeps seen notice ids in a file, so a new instance
 * on the same path still knows them.
 */
package cc.jalrovia.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestTest {

    @Test
    void readsProfileNoticesAndLauncher() {
        Manifest m = Manifest.parseOrNull("""
                {"profile": {"x": 1},
                 "notices": [{"id": "n1", "title": "维护", "players": ["Steve"],
                              "blocks": [{"type": "text", "text": "今晚维护"},
                                         {"type": "qr", "text": "https://x", "caption": "扫一扫"}]},
                             {"id": "n2", "title": "全体"}],
                 "launcher": {"version": "0.5.21", "url": "https://x/omcl.jar", "sha1": "ab", "size": 3}}
                """);
        // JSON integers come back as Long, so the expected value is 1L rather than 1.
        assertEquals(1L, ((java.util.Map<?, ?>) m.profileJson).get("x"));
        // Block fields absent from the JSON become null, and the qr block's caption lands in the
        // fourth component.
        assertEquals(List.of(new Notice.Block("text", "今晚维护", null, null),
                new Notice.Block("qr", "https://x", null, "扫一扫")), m.notices.get(0).blocks);
        // reaches ignores case, so "Steve" in players matches "steve". A notice with no players
        // list, like n2, reaches anyone.
        assertTrue(m.notices.get(0).reaches("steve"));
        assertFalse(m.notices.get(0).reaches("Alex"));
        assertTrue(m.notices.get(1).reaches("Alex"));
        // The fifth Launcher component is absent from the JSON and comes back null.
        assertEquals(new Manifest.Launcher("0.5.21", "https://x/omcl.jar", "ab", 3, null), m.launcher);

        // An empty object is still a valid manifest: missing parts give null or an empty notice
        // list rather than a null manifest.
        Manifest bare = Manifest.parseOrNull("{}");
        assertNull(bare.profileJson);
        assertEquals(List.of(), bare.notices);
        assertNull(bare.launcher);
    }

    @Test
    void missingBlankOrUnreadableIsNull() {
        // null, blank text, non-JSON, a top-level array and a notice without an id each make the
        // whole result null rather than a partial manifest.
        for (String body : new String[] {null, "  ", "<html>", "[]", "{\"notices\": [{\"title\": \"no id\"}]}"}) {
            assertNull(Manifest.parseOrNull(body), body);
        }
    }

    @Test
    void seenNoticesStaySeenAcrossStarts(@TempDir Path dir) {
        Notice notice = Manifest.parseOrNull("{\"notices\": [{\"id\": \"n1\"}]}").notices.get(0);
        LocalState first = new LocalState(dir.resolve("state.json"));
        assertTrue(first.shouldShow(notice));
        first.markSeen("n1");
        assertFalse(first.shouldShow(notice));
        // A second LocalState on the same file already treats n1 as seen, so markSeen must write
        // it to the file.
        assertFalse(new LocalState(dir.resolve("state.json")).shouldShow(notice));
    }
}
