/*
 * Appends first-run defaults to the game's options.txt and the voice chat client properties file
 * without changing any key that is already present. ensure calls apply once per file, with ':' or
 * '=' as the separator for that file. apply reads the file, asks addMissing for merged text,
 * writes it through a ".part" sibling and a replacing move, and then counts the keys that were
 * new. Any exception inside ensure is logged and not rethrown.
 */
package cc.jalrovia.game;

import cc.jalrovia.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 客户端首次运行默认配置:只写缺失的 key,用户已有值一律不动。
 * 覆盖三处:① 默认音量 ② 首次进多人弹出的警告 ③ Simple Voice Chat 的引导页与开麦设置。
 */
public final class ClientDefaults {

    private ClientDefaults() {}

    /** options.txt 默认(key:value,游戏原生 options.txt 格式) */
    static final Map<String, String> OPTIONS = new LinkedHashMap<>();
    /** simplevoicechat config/voicechat/voicechat-client.properties 默认(key=value) */
    static final Map<String, String> VOICECHAT = new LinkedHashMap<>();
    static {
        // 音乐、环境音、界面音效默认静音
        OPTIONS.put("soundCategory_music", "0.0");
        OPTIONS.put("soundCategory_ambient", "0.0");
        OPTIONS.put("soundCategory_ui", "0.0");
        // 跳过多人游戏警告;关闭旁白
        OPTIONS.put("skipMultiplayerWarning", "true");
        OPTIONS.put("narrator", "0");

        // 语音:跳过引导、语音激活模式、未静音
        VOICECHAT.put("config_version", "1");
        VOICECHAT.put("onboarding_finished", "true");
        VOICECHAT.put("microphone_activation_type", "VOICE");
        VOICECHAT.put("muted", "false");
    }

    /**
     * 缺失 key 追加到 existing(末尾,原内容不动)。
     * @return 追加后内容;无可追加返回 null
     */
    static String addMissing(String existing, char sep, Map<String, String> defaults) {
        // A key is present if some trimmed line, not blank and not starting with # or !, has the
        // separator after position 0; the text before it is the key. Example:
        // "soundCategory_music:0.5" marks soundCategory_music present, so its 0.0 default is
        // skipped.
        Set<String> present = new LinkedHashSet<>();
        if (existing != null) {
            // The \r?\n split handles both line-ending styles; the -1 limit keeps trailing empty
            // pieces, which the blank check then skips.
            for (String line : existing.split("\r?\n", -1)) {
                String l = line.trim();
                if (l.isEmpty() || l.startsWith("#") || l.startsWith("!")) continue;
                int i = l.indexOf(sep);
                if (i > 0) present.add(l.substring(0, i).trim());
            }
        }
        StringBuilder add = new StringBuilder();
        for (var e : defaults.entrySet()) {
            if (present.contains(e.getKey())) continue;
            add.append(e.getKey()).append(sep).append(e.getValue()).append('\n');
        }
        // null means nothing is missing, which tells apply to leave the file untouched.
        if (add.length() == 0) return null;
        StringBuilder out = new StringBuilder();
        if (existing != null && !existing.isEmpty()) {
            out.append(existing);
            // Example: existing "a:1" with no final newline becomes "a:1\n" followed by the added
            // lines, so the first new key does not join the last old line.
            if (!existing.endsWith("\n")) out.append('\n');
        }
        return out.append(add).toString();
    }

    /** 对一个文件应用默认值(先写临时文件再替换),返回新增的 key 数 */
    static int apply(Path file, char sep, Map<String, String> defaults) throws IOException {
        // A missing file reads as null, so every default is written in map insertion order.
        String old = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        String merged = addMissing(old, sep, defaults);
        if (merged == null) return 0;
        // Needed because the voicechat config directories may not exist yet on first run.
        Files.createDirectories(file.getParent());
        // The full text goes to a sibling file first and then replaces the target in one move, so
        // a write that fails partway does not touch the original.
        Path tmp = file.resolveSibling(file.getFileName() + ".part");
        Files.writeString(tmp, merged, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        int added = 0;
        // Counted by the same key rule as addMissing, so a key named only inside another line counts.
        for (var e : defaults.entrySet())
            if (addMissing(old, sep, Map.of(e.getKey(), e.getValue())) != null) added++;
        return added;
    }

    /** 任何错误只记日志,不影响启动 */
    public static void ensure(GamePaths paths) {
        try {
            // options.txt uses ':' and the properties file uses '=', matching how addMissing finds
            // keys in each.
            int opt = apply(paths.minecraft.resolve("options.txt"), ':', OPTIONS);
            int vc = apply(paths.minecraft.resolve("config").resolve("voicechat")
                    .resolve("voicechat-client.properties"), '=', VOICECHAT);
            if (opt + vc > 0) Log.info("写入首次默认值: options.txt " + opt + " 项, 语音客户端 " + vc + " 项");
        } catch (Exception e) {
            Log.info("写默认值失败(不影响启动): " + e);
        }
    }
}
