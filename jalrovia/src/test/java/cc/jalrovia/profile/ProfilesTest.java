/*
 * Checks that Profile reads the builtin profile JSON into versions, mods, server groups, auth
 * flags and texts, and that it throws on shapes it cannot read. It also checks how Profiles merges
 * a remote profile with the builtin one. Each test starts from Profiles.BUILTIN; builtinWith
 * parses it again for every edit, so no edit reaches the shared BUILTIN instance.
 */
package cc.jalrovia.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jalrovia.json.Json;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProfilesTest {

    /**
     * Parsed once and shared by all tests, both as the expected values and as the fallback profile
     * handed to Profiles.
     */
    private static final Profile BUILTIN = new Profile(Json.parse(Profiles.BUILTIN));

    /**
     * Returns a fresh copy of the builtin root with one top-level key replaced, so a test can
     * break one part of an otherwise valid profile.
     */
    private static Map<String, Object> builtinWith(String key, Object value) {
        Map<String, Object> root = Json.obj(Json.parse(Profiles.BUILTIN));
        root.put(key, value);
        return root;
    }

    @Test
    void readsTheBuiltinProfile() {
        assertEquals("26.1.2", BUILTIN.gameVersion);
        assertEquals("0.19.3", BUILTIN.loaderVersion);
        assertEquals(7, BUILTIN.mods.size());
        // Index 1 is an entry with two download URLs and a size, while index 0 has a single res:
        // URL, checked below.
        Profile.Mod api = BUILTIN.mods.get(1);
        assertEquals(2, api.urls().size());
        assertEquals(2520724, api.size());
        assertEquals(List.of("res:cc/jalrovia/mods/voicechat-fabric-2.6.21+26.1.2-gaia6.jar"), BUILTIN.mods.get(0).urls());
        List<Profile.Server> main = BUILTIN.group("main");
        assertEquals(List.of("电信", "联通", "移动"), main.stream().map(Profile.Server::line).toList());
        assertEquals("起床战争", BUILTIN.group("minigame").get(0).line());
        assertEquals(24454, main.get(0).svcPort());
        assertTrue(BUILTIN.msEnabled);
        assertFalse(BUILTIN.qrEnabled);
        assertEquals("启动游戏", BUILTIN.text("btn.launch", "x"));
        // An unknown text key gives the caller's default rather than null.
        assertEquals("x", BUILTIN.text("nope", "x"));
    }

    @Test
    void refusesWhatItCannotUnderstand() {
        // Each of these throws: game as an empty object, mods as an object instead of a list, a
        // mod entry with only a name, and a root that is a list instead of an object.
        assertThrows(RuntimeException.class, () -> new Profile(builtinWith("game", Map.of())));
        assertThrows(RuntimeException.class, () -> new Profile(builtinWith("mods", Map.of("name", "x"))));
        assertThrows(RuntimeException.class, () -> new Profile(builtinWith("mods", List.of(Map.of("name", "x")))));
        assertThrows(RuntimeException.class, () -> new Profile(List.of()));
    }

    @Test
    void tolerantParseDowngradesModsThenFallsBackWhole() {
        // When only mods is unreadable, parseTolerant keeps the remote fields, such as notice, and
        // takes the mods from the fallback. When another part such as game is unreadable, it
        // returns the fallback instance itself.
        Map<String, Object> newMods = builtinWith("mods", Map.of("future", "format"));
        newMods.put("notice", "远程公告");
        Profile downgraded = Profiles.parseTolerant(newMods, BUILTIN);
        assertEquals("远程公告", downgraded.notice);
        assertEquals(BUILTIN.mods, downgraded.mods);

        Map<String, Object> broken = builtinWith("game", "nonsense");
        assertSame(BUILTIN, Profiles.parseTolerant(broken, BUILTIN));
    }

    @Test
    void embeddedModsStayAsThisBuildShipsThem() {
        Map<String, Object> root = Json.obj(Json.parse(Profiles.BUILTIN));
        List<Object> mods = Json.arr(root.get("mods"));
        // Both of the first two entries get a sha1 that differs from the builtin one.
        // keepOwnEmbeddedMods puts back only entry 0, the one with a res: URL, and leaves entry 1
        // as the remote sent it.
        Json.obj(mods.get(0)).put("sha1", "0000000000000000000000000000000000000000");
        Json.obj(mods.get(1)).put("sha1", "1111111111111111111111111111111111111111");
        Profile remote = new Profile(root);
        Profiles.keepOwnEmbeddedMods(remote, BUILTIN);
        assertEquals(BUILTIN.mods.get(0), remote.mods.get(0));
        assertEquals("1111111111111111111111111111111111111111", remote.mods.get(1).sha1(), "downloaded mods keep the remote entry");
    }
}
