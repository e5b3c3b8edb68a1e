/*
 * Parses the remote manifest text into an immutable object. parseOrNull returns null for null,
 * blank or unparsable text and for a top level that is not an object. Otherwise the private
 * constructor keeps the raw profile value, builds the notices in order and reads the optional
 * launcher release.
 */
package cc.jalrovia.remote;

import cc.jalrovia.json.Json;
import cc.jalrovia.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 远程清单:{@code {profile?, notices?:[…], launcher?:{version, url, sha1, size, changelog}}}。
 */
public final class Manifest {

    /** 内嵌的 profile JSON;没有为 null。 */
    public final Object profileJson;
    /** 公告,按清单顺序;没有就是空表。 */
    public final List<Notice> notices;
    /** 最新启动器;没有为 null。 */
    public final Launcher launcher;

    public record Launcher(String version, String url, String sha1, long size, String changelog) {}

    private Manifest(Map<String, Object> root) {
        profileJson = root.get("profile");
        List<Notice> list = new ArrayList<>();
        List<Object> raw = Json.arr(root.get("notices"));
        // A notice without an id throws here, and parseOrNull catches that and drops the whole
        // manifest, not just that notice.
        if (raw != null) for (Object n : raw) list.add(new Notice(n));
        notices = List.copyOf(list);
        Map<String, Object> l = Json.obj(root.get("launcher"));
        // size comes from Json.lng, which yields 0 when the key is absent.
        launcher = l == null ? null : new Launcher(Json.str(l, "version"), Json.str(l, "url"),
                Json.str(l, "sha1"), Json.lng(l, "size"), Json.str(l, "changelog"));
    }

    /** 没拿到、空白或读不懂都返回 null。 */
    public static Manifest parseOrNull(String body) {
        if (body == null || body.isBlank()) return null;
        try {
            // Json.obj throws IllegalArgumentException for a non-object, such as a top-level
            // array, and the catch below turns that into null like a parse error.
            Map<String, Object> root = Json.obj(Json.parse(body));
            return root == null ? null : new Manifest(root);
        } catch (RuntimeException e) {
            Log.info("远程清单读不懂,忽略: " + e.getMessage());
            return null;
        }
    }
}
