/*
 * Remembers which notice ids have been shown, across restarts, in a JSON file holding a "seen"
 * array. The constructor loads the ids once. After that, shouldShow and markSeen share the
 * in-memory set under this object's lock, and markSeen rewrites the whole file whenever a new id
 * is added.
 */
package cc.jalrovia.remote;

import cc.jalrovia.json.Json;
import cc.jalrovia.util.Log;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 本地状态 state.json:看过哪些公告,重开启动器也记得。 */
public final class LocalState {

    private final Path file;
    private final Set<String> seen = new LinkedHashSet<>();

    public LocalState(Path file) {
        this.file = file;
        // A missing file simply means no notice has been seen yet.
        if (!Files.exists(file)) return;
        try {
            List<Object> ids = Json.arr(Json.at(Json.parse(Files.readString(file, StandardCharsets.UTF_8)), "seen"));
            if (ids != null) for (Object id : ids) seen.add(String.valueOf(id));
        } catch (Exception e) {
            // An unreadable or corrupt file leaves the set empty, so every notice shows again, and
            // the next markSeen overwrites the file.
            Log.error("state.json 损坏,当作没看过任何公告", e);
        }
    }

    public synchronized boolean shouldShow(Notice notice) {
        return !seen.contains(notice.id);
    }

    /** 记成已读并立刻落盘。 */
    public synchronized void markSeen(String id) {
        // An id already in the set returns early, so no file write happens.
        if (!seen.add(id)) return;
        try {
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("seen", List.copyOf(seen));
            Files.createDirectories(file.getParent());
            Files.writeString(file, Json.write(root), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.error("state.json 写入失败", e);
        }
    }
}
