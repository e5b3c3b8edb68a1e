/*
 * Builds one notice from a parsed JSON object and decides whether a player may see it. The
 * constructor requires an id, defaults the title to empty and reads the content blocks in order.
 * It also reads an optional list of player names, copying both lists into immutable ones. reaches
 * checks a name against those players.
 */
package cc.jalrovia.remote;

import cc.jalrovia.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一条远程公告:{@code {id, title, players?, blocks:[{type, text, url, caption}]}}。
 * players 点了名就只给这些玩家看,没点名给所有人看。
 */
public final class Notice {

    public final String id;
    public final String title;
    public final List<Block> blocks;
    private final List<String> players;

    /** type:text 文字、link 链接(text 是显示文字)、qr 二维码(text 是码里的内容)。 */
    public record Block(String type, String text, String url, String caption) {}

    Notice(Object json) {
        Map<String, Object> m = Json.obj(json);
        id = Json.str(m, "id");
        // A missing or blank id rejects the notice, and with it the enclosing manifest.
        if (id == null || id.isBlank()) throw new IllegalArgumentException("公告缺 id");
        title = Json.str(m, "title") == null ? "" : Json.str(m, "title");
        List<Block> list = new ArrayList<>();
        List<Object> raw = Json.arr(m.get("blocks"));
        if (raw != null) for (Object b : raw) {
            list.add(new Block(Json.str(b, "type"), Json.str(b, "text"), Json.str(b, "url"), Json.str(b, "caption")));
        }
        blocks = List.copyOf(list);
        List<String> names = new ArrayList<>();
        List<Object> to = Json.arr(m.get("players"));
        // Each entry goes through String.valueOf, so a number such as 123 in the array is matched
        // as "123".
        if (to != null) for (Object n : to) names.add(String.valueOf(n));
        players = List.copyOf(names);
    }

    /** 这条公告给不给这个名字看(名字不分大小写)。 */
    public boolean reaches(String name) {
        // An empty list, whether the array is missing or given as [], reaches everyone. With
        // ["alex"], the name "ALEX" matches through equalsIgnoreCase, while "Steve" gets false.
        if (players.isEmpty()) return true;
        for (String p : players) if (p.equalsIgnoreCase(name)) return true;
        return false;
    }
}
