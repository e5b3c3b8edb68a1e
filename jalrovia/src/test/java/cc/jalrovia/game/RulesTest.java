/*
 * Checks Rules.allowed against library-style rule lists. The OS cases assume a linux host. The
 * feature cases show that a rule needing a feature fails when the feature map is absent, empty or
 * lacks that feature.
 */
package cc.jalrovia.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jalrovia.json.Json;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void osRulesAllowAndDisallowByName() {
        // A null list or an empty list allows.
        assertTrue(Rules.allowed(null, null));
        assertTrue(Rules.allowed(Json.parse("[]"), null));
        // An allow rule for another OS matches nothing here, so the result is not allowed.
        assertTrue(Rules.allowed(Json.parse("[{\"action\":\"allow\",\"os\":{\"name\":\"linux\"}}]"), null));
        assertFalse(Rules.allowed(Json.parse("[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]"), null));
        // A later matching rule overrides an earlier one: allow everywhere, then disallow linux,
        // gives false on linux.
        assertFalse(Rules.allowed(Json.parse(
                "[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"linux\"}}]"), null));
        assertTrue(Rules.allowed(Json.parse(
                "[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"windows\"}}]"), null));
        // An arch of x86 does not match this host, so the only allow rule fails.
        assertFalse(Rules.allowed(Json.parse("[{\"action\":\"allow\",\"os\":{\"arch\":\"x86\"}}]"), null));
    }

    @Test
    void featureRulesNeedTheFeature() {
        Object quickPlay = Json.parse("[{\"action\":\"allow\",\"features\":{\"is_quick_play_multiplayer\":true}}]");
        // A null feature map and an empty one both fail a rule that needs
        // is_quick_play_multiplayer set to true.
        assertFalse(Rules.allowed(quickPlay, null));
        assertFalse(Rules.allowed(quickPlay, Map.of()));
        assertTrue(Rules.allowed(quickPlay, Map.of("is_quick_play_multiplayer", true)));
    }
}
