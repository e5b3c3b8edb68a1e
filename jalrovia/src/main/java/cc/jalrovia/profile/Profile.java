package cc.jalrovia.profile;

import cc.jalrovia.json.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 一份 profile(形状见 {@link Profiles#BUILTIN}):游戏版本、模组、服务器、登录方式、界面文案。 */
public final class Profile {

    public final String gameVersion;
    public final String loaderVersion;
    public final String vanillaJsonUrl;
    public final String notice;
    /** 可改:远程点名的内嵌模组要换成自带的那份。 */
    public final List<Mod> mods;
    public final List<Server> servers;
    public final boolean msEnabled;
    public final String msClientId;
    public final boolean qrEnabled;
    public final String qrBaseUrl;
    private final Map<String, String> texts = new LinkedHashMap<>();

    /** url 可写一个字符串或字符串数组,按顺序尝试。 */
    public record Mod(String name, String file, String sha1, long size, List<String> urls) {}

    public record Server(String name, String host, int port, int svcPort, String group) {
        private static final Pattern LINE = Pattern.compile("[(（]([^()（）]+)[)）]\\s*$");

        /** 线路胶囊上的名字:「松果主服(电信)」→「电信」,没有括号就是整个名字。 */
        public String line() {
            Matcher m = LINE.matcher(name);
            return m.find() ? m.group(1).trim() : name;
        }
    }

    /** 读不懂(缺版本、mods 不是模组数组、服务器缺地址……)就抛异常。 */
    public Profile(Object json) {
        Map<String, Object> root = Json.obj(json);
        if (root == null) throw new IllegalArgumentException("profile 为空");
        gameVersion = required(root, "game.version");
        loaderVersion = required(root, "game.loader.version");
        vanillaJsonUrl = required(root, "game.vanillaJsonUrl");
        notice = Json.str(root, "notice");

        mods = new ArrayList<>();
        List<Object> modList = Json.arr(root.get("mods"));
        if (modList == null) throw new IllegalArgumentException("profile 缺 mods");
        for (Object o : modList) {
            Map<String, Object> m = Json.obj(o);
            Object url = m.get("url");
            List<String> urls = new ArrayList<>();
            if (url instanceof String u) urls.add(u);
            else if (url != null) for (Object u : Json.arr(url)) urls.add((String) u);
            mods.add(new Mod(Json.str(m, "name"), required(m, "file"), Json.str(m, "sha1"),
                    Json.lng(m, "size"), List.copyOf(urls)));
        }

        List<Server> list = new ArrayList<>();
        List<Object> serverList = Json.arr(root.get("servers"));
        if (serverList != null) for (Object o : serverList) {
            Map<String, Object> s = Json.obj(o);
            list.add(new Server(required(s, "name"), required(s, "host"), (int) Json.lng(s, "port"),
                    (int) Json.lng(s, "svcPort"), Json.str(s, "group")));
        }
        servers = List.copyOf(list);

        msEnabled = Boolean.TRUE.equals(Json.at(root, "auth.microsoft.enabled"));
        msClientId = Json.str(root, "auth.microsoft.clientId");
        qrEnabled = Boolean.TRUE.equals(Json.at(root, "auth.qr.enabled"));
        qrBaseUrl = Json.str(root, "auth.qr.baseUrl");
        Map<String, Object> t = Json.obj(root.get("texts"));
        if (t != null) for (var e : t.entrySet()) texts.put(e.getKey(), String.valueOf(e.getValue()));
    }

    /** 某组的服务器,按 profile 里的顺序。 */
    public List<Server> group(String name) {
        List<Server> out = new ArrayList<>();
        for (Server s : servers) if (name.equals(s.group())) out.add(s);
        return out;
    }

    /** 界面文案;profile 没给就用默认。 */
    public String text(String key, String def) {
        return texts.getOrDefault(key, def);
    }

    private static String required(Object json, String path) {
        String v = Json.str(json, path);
        if (v == null || v.isBlank()) throw new IllegalArgumentException("profile 缺 " + path);
        return v;
    }
}
