package cc.jalrovia.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void roundTripKeepsTypesOrderAndEscapes() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("z", "引号\" 反斜杠\\ 换行\n\u0001");
        m.put("a", Arrays.asList(1L, 2.5, true, null, List.of()));
        m.put("big", 2148916233L);
        String text = Json.write(m);
        assertEquals(m, Json.parse(text));
        assertEquals(List.of("z", "a", "big"), List.copyOf(Json.obj(Json.parse(text)).keySet()));
        assertEquals("é/", Json.parse("\"\\u00e9\\/\""));
    }

    @Test
    void pathsWalkObjects() {
        Object doc = Json.parse("{\"a\":{\"b\":{\"c\":42}},\"xErr\":2148916233,\"s\":\"v\"}");
        assertEquals(42L, Json.at(doc, "a.b.c"));
        assertNull(Json.at(doc, "a.x.c"));
        assertNull(Json.at(doc, "s.deeper"));
        assertEquals("2148916233", Json.str(doc, "xErr"));
        assertEquals(42, Json.lng(doc, "a.b.c"));
        assertEquals(0, Json.lng(doc, "missing"));
        assertNull(Json.arr(null));
    }

    @Test
    void refusesBadTextAndWrongTypes() {
        for (String bad : new String[] {"", "{", "[1,]", "{\"a\" 1}", "tru", "1 2", "\"open"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> Json.arr(Map.of()));
        assertThrows(IllegalArgumentException.class, () -> Json.obj(List.of()));
    }
}
