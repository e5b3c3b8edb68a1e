/*
 * Chooses the launcher profile the program runs with: either the embedded JSON profile, parsed
 * fresh on each load, or one carried inside a remote manifest fetched from a URL that a system
 * property can override. load(Path) fetches and parses the manifest. When the manifest carries
 * profile JSON, load passes it to parseTolerant, which tries the full remote profile, then the
 * remote profile with the embedded mod list swapped in, then the embedded profile alone. After a
 * full remote parse, keepOwnEmbeddedMods puts back the bundled copy of any resource-bundled mod
 * whose file name or sha1 differs from it. The result is returned in Loaded, together with the
 * manifest and whether a remote profile was chosen.
 */
package cc.jalrovia.profile;

import cc.jalrovia.json.Json;
import cc.jalrovia.net.Remote;
import cc.jalrovia.remote.Manifest;
import cc.jalrovia.util.Log;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * BUILTIN is the last fallback at every failure point, and parseTolerant reuses its mods node, so
 * it has to stay parseable by Profile; load throws before any fallback if it does not.
 */
public final class Profiles {
    // 内置 profile(必须永远可用)
    static final String BUILTIN = """
        {
          "schema": 1,
          "notice": "",
          "game": {
            "version": "26.1.2",
            "loader": { "type": "fabric", "version": "0.19.3" },
            "vanillaJsonUrl": "https://piston-meta.mojang.com/v1/packages/b6eceb24d9494a52f3a75073fb13c6ebe9909296/26.1.2.json"
          },
          "mods": [{
            "name": "voicechat",
            "file": "voicechat-fabric-2.6.21+26.1.2-gaia6.jar",
            "sha1": "c4db29a0b539976b2991d732249e778a009f822f",
            "url": "res:cc/jalrovia/mods/voicechat-fabric-2.6.21+26.1.2-gaia6.jar",
            "required": true
          }, {
            "name": "fabric-api",
            "file": "fabric-api-0.155.2+26.1.2.jar",
            "sha1": "5fe5204ccc96a17340570db66a5b4127b8176246",
            "size": 2520724,
            "url": ["https://mod.mcimirror.top/data/P7dR8mSH/versions/uLkEd5dr/fabric-api-0.155.2%2B26.1.2.jar",
                    "https://cdn.modrinth.com/data/P7dR8mSH/versions/uLkEd5dr/fabric-api-0.155.2%2B26.1.2.jar"],
            "required": true
          }, {
            "name": "jade",
            "file": "Jade-mc26.1-Fabric-26.1.9.jar",
            "sha1": "03b4851616f37605de692772245b5b8ed6acf8e1",
            "size": 1022883,
            "url": ["https://mod.mcimirror.top/data/nvQzSEkH/versions/fW2xykin/Jade-mc26.1-Fabric-26.1.9.jar",
                    "https://cdn.modrinth.com/data/nvQzSEkH/versions/fW2xykin/Jade-mc26.1-Fabric-26.1.9.jar"],
            "required": true
          }, {
            "name": "appleskin",
            "file": "appleskin-fabric-mc26.1.2-3.0.10.jar",
            "sha1": "8100276373646b6740bf20be59e9d8ed7ba24579",
            "size": 181584,
            "url": ["https://mod.mcimirror.top/data/EsAfCjCV/versions/zLlqqiTA/appleskin-fabric-mc26.1.2-3.0.10.jar",
                    "https://cdn.modrinth.com/data/EsAfCjCV/versions/zLlqqiTA/appleskin-fabric-mc26.1.2-3.0.10.jar"],
            "required": true
          }, {
            "name": "jei",
            "file": "jei-26.1.2-fabric-29.34.0.90.jar",
            "sha1": "d4d916cb8a982959d443b155e7fadc14bf5f159e",
            "size": 1838568,
            "url": ["https://mod.mcimirror.top/data/u6dRKJwZ/versions/jZ7OgHsw/jei-26.1.2-fabric-29.34.0.90.jar",
                    "https://cdn.modrinth.com/data/u6dRKJwZ/versions/jZ7OgHsw/jei-26.1.2-fabric-29.34.0.90.jar"],
            "required": true
          }, {
            "name": "cloth-config",
            "file": "cloth-config-26.1.154.jar",
            "sha1": "832f9047bc4af13587709c74f7c37e1c8579d1eb",
            "size": 1135373,
            "url": ["https://mod.mcimirror.top/data/9s6osm5g/versions/GFM8zh9J/cloth-config-26.1.154.jar",
                    "https://cdn.modrinth.com/data/9s6osm5g/versions/GFM8zh9J/cloth-config-26.1.154.jar"],
            "required": true
          }, {
            "name": "gammautils",
            "file": "Gamma-Utils-3.0.0+mc26.1.jar",
            "sha1": "1a148d4ea74373ce6eaaf386d08cbe137c3eb50f",
            "size": 103258,
            "url": ["https://mod.mcimirror.top/data/wdLuzzEP/versions/HhjXbCFQ/Gamma-Utils-3.0.0%2Bmc26.1.jar",
                    "https://cdn.modrinth.com/data/wdLuzzEP/versions/HhjXbCFQ/Gamma-Utils-3.0.0%2Bmc26.1.jar"],
            "required": true
          }],
          "servers": [
            { "id": "gaia-telecom", "name": "松果主服(电信)", "host": "203.0.113.1", "port": 8988, "svcPort": 24454, "group": "main" },
            { "id": "gaia-unicom", "name": "松果主服(联通)", "host": "203.0.113.2", "port": 8988, "svcPort": 24454, "group": "main" },
            { "id": "gaia-mobile", "name": "松果主服(移动)", "host": "203.0.113.3", "port": 8988, "svcPort": 24454, "group": "main" },
            { "id": "bedwars", "name": "起床战争", "host": "203.0.113.1", "port": 8989, "svcPort": 8990, "group": "minigame" }
          ],
          "auth": {
            "microsoft": { "enabled": true, "clientId": "YOUR_MICROSOFT_CLIENT_ID" },
            "qr": { "enabled": false, "baseUrl": "https://203.0.113.4/admin/public" }
          },
          "texts": {
            "hint.ready": "一切就绪,点右边启动",
            "hint.preparing": "首次启动需要下载游戏文件,之后启动只要几秒钟",
            "btn.launch": "启动游戏",
            "btn.preparing": "正在准备…",
            "status.started": "游戏已启动",
            "account.title": "游戏名字",
            "account.hint1": "填小程序注册的用户名",
            "account.hint2": "进服后输入注册密码 /login,一周内免重复登录",
            "server.title": "松果主服",
            "server.hint1": "自动选最快的线路,点线路可手动切换",
            "server.hint2": "掉线后不用退出游戏,多人游戏列表里每条线都能重进",
            "server.hint3": "起床战争在游戏里输 /bw 进入"
          }
        }
        """;

    // manifest 地址(可用系统属性覆盖)
    private static final String MANIFEST_URL_DEFAULT =
        "https://launcher-config.example/omcl/manifest.json";

    public static String manifestUrl() {
        // A null or whitespace-only property, such as -Domcl.manifest=" ", falls back to the
        // default URL.
        String forced = System.getProperty("omcl.manifest");
        return (forced == null || forced.isBlank()) ? MANIFEST_URL_DEFAULT : forced;
    }

    /**
     * fromRemote is true whenever the chosen profile is a different object from the builtin one,
     * which includes the downgraded profile that uses the builtin mod list; manifest is null when
     * no cache directory was given or the manifest could not be parsed.
     */
    public record Loaded(Profile profile, Manifest manifest, boolean fromRemote) {}

    /** 只要 profile,不拉远程 */
    public static Profile load() {
        // Passing null skips the network completely, so this always returns the embedded profile.
        return load(null).profile();
    }

    /** 拉远程 manifest → 内嵌 profile;失败回退内置 profile */
    public static Loaded load(Path cacheDir) {
        // The builtin profile is parsed before any network step so every fallback below can return
        // this same instance, and the identity check at the end relies on that.
        Profile builtin = new Profile(Json.parse(BUILTIN));
        if (cacheDir == null) {
            // 未给路径:直接用内置
            Log.info("配置: 内置(未启用远程)");
            return new Loaded(builtin, null, false);
        }
        // The fetched body goes straight to parseOrNull, and a null result from it is the only
        // failure signal checked here.
        var body = new Remote(cacheDir).fetch(manifestUrl(), 6).body();
        Manifest manifest = Manifest.parseOrNull(body);
        if (manifest == null) {
            Log.info("配置: 内置(远程 manifest 不可用)");
            return new Loaded(builtin, null, false);
        }
        // A manifest without profile JSON keeps the embedded profile, so fromRemote stays false
        // even though the manifest itself is returned.
        Profile profile = manifest.profileJson == null
            ? builtin : parseTolerant(manifest.profileJson, builtin);
        // The comparison is by reference: it is false only when the builtin instance came back,
        // whether through the null-profile branch or the last fallback in parseTolerant.
        return new Loaded(profile, manifest, profile != builtin);
    }

    /** {@code res:} 内嵌 mod 的文件名或 sha1 跟自带的同名 mod 不一致 → 改用自带的 */
    static void keepOwnEmbeddedMods(Profile remote, Profile builtin) {
        for (int i = 0; i < remote.mods.size(); i++) {
            var rm = remote.mods.get(i);
            // Only entries whose first URL uses the res: scheme are checked; mods with no URLs, or
            // whose first URL is not res:, pass through untouched.
            if (rm.urls().isEmpty() || !rm.urls().get(0).startsWith("res:")) continue;
            Profile.Mod own = null;
            // The first builtin mod with the same name is used; a res: mod that the builtin list
            // does not name is kept as the remote declared it.
            for (var om : builtin.mods) if (Objects.equals(om.name(), rm.name())) { own = om; break; }
            if (own == null) continue;
            boolean sameFile = Objects.equals(own.file(), rm.file());
            // The sha1 comparison ignores case, and a builtin entry without a sha1 counts as a
            // mismatch, so it is always swapped in.
            boolean sameSha = own.sha1() != null && own.sha1().equalsIgnoreCase(rm.sha1());
            if (!sameFile || !sameSha) {
                // With the same file name but a different sha1, the content-changed message is
                // logged; with a different file name, the message names the builtin file that
                // replaces it.
                Log.info(sameFile
                    ? "远程点名的内嵌模组 " + rm.file() + " 换过内容(sha1 不是这版内嵌的那份),改用自带的"
                    : "远程点名的内嵌模组 " + rm.file() + " 不在这版启动器里,改用自带的 " + own.file());
                // The replacement goes in at the same index, so the remote profile's mod order is
                // kept.
                remote.mods.set(i, own);
            }
        }
    }

    /**
     * 远程 profile 解析容错:
     * - 解析失败 → 把 mods 换成内置那份,其它节点用远程的再试一次
     * - 仍然失败 → 全量回退内置
     */
    static Profile parseTolerant(Object json, Profile builtin) {
        try {
            // Any exception from this constructor, from the embedded-mod check or from the group
            // lookup falls through to the downgrade path.
            Profile fromRemote = new Profile(json);
            // 远程能解析,但 {@code res:} 内嵌 mod 要跟自带的一致,否则改用自带的
            keepOwnEmbeddedMods(fromRemote, builtin);
            Log.info("配置: 远程 (" + fromRemote.group("main").size() + " 条主线路)");
            return fromRemote;
        } catch (Exception fullErr) {
            try {
                // The copy into a LinkedHashMap keeps key order, and the put below changes only
                // the copy, not the caller's json; if this conversion or the rebuilt Profile
                // fails, the inner catch returns the embedded profile.
                Map<String, Object> root = new LinkedHashMap<>(Json.obj(json));
                // mods 节点换成内置默认
                root.put("mods", Json.obj(Json.parse(BUILTIN)).get("mods"));
                Profile downgraded = new Profile(root);
                // fullErr is concatenated through toString, so the log shows the exception type
                // along with its message.
                Log.info("配置: 远程,但 mods 一节这版客户端看不懂,改用内置模组表("
                    + fullErr + ")");
                return downgraded;
            } catch (Exception keepErr) {
                // Both failure messages are logged before the builtin instance itself is returned,
                // which makes fromRemote false in load.
                Log.info("配置: 远程 profile 有问题,回落内置: " + fullErr.getMessage()
                    + " / 去掉 mods 再试仍然不行: " + keepErr.getMessage());
                return builtin;
            }
        }
    }
}
