/*
 * Builds the full process argument list for launching the game client. Library coordinates from
 * the loader JSON, then rule-allowed vanilla libraries, are deduplicated into a classpath that
 * ends with the client jar. A placeholder table and optional quick-play feature flag then feed the
 * argument templates. The output order is fixed JVM options, vanilla then loader JVM arguments,
 * the loader's main class, and vanilla then loader game arguments. heapGiB is a separate helper
 * mapping physical memory to the -Xmx value a caller passes in.
 */
package cc.jalrovia.game;

import cc.jalrovia.auth.Account;
import cc.jalrovia.boot.Meta;
import cc.jalrovia.json.Json;
import cc.jalrovia.profile.Profile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 拼启动命令。模板来自版本 JSON 的 arguments（vanilla 与 Fabric 的），老式 `minecraftArguments`
 * 那套不处理。
 */
public final class LaunchCommand {

    /**
     * 按物理内存给最大堆(GiB):≥30G 给 8,≥14G 给 6,≥7.5G 给 3,其余给 2。
     */
    public static int heapGiB(long physicalBytes) {
        // Example: 16 GiB gives 6, 8 GiB gives 3, and 7 GiB falls below 7.5 and gives 2.
        double gib = physicalBytes / 1024.0 / 1024.0 / 1024.0;
        if (gib >= 30) return 8;
        if (gib >= 14) return 6;
        if (gib >= 7.5) return 3;
        return 2;
    }

    /**
     * @param vanillaVersionJson 原版版本 JSON（要用它的 libraries / assets / 参数模板）
     * @param loaderVersionJson  Fabric 合并 JSON
     * @param server             非 null 则自动直连这个服
     */
    public static List<String> build(GamePaths paths, Object vanillaVersionJson,
            Object loaderVersionJson, Profile profile, Account player,
            Profile.Server server, Path java, int heapGiB) throws IOException {
        String versionId = FabricInstaller.versionId(profile);

        // --- classpath：loader libs 优先（去重按 groupId:artifactId）+ vanilla libs + client jar ---
        Map<String, Path> classpath = new LinkedHashMap<>();
        for (Object lib : Json.arr(Json.obj(loaderVersionJson).get("libraries"))) {
            Map<String, Object> l = Json.obj(lib);
            classpath.putIfAbsent(gaKey((String) l.get("name")),
                    paths.libraries.resolve(FabricInstaller.mavenPath((String) l.get("name"))));
        }
        for (Object lib : Json.arr(Json.obj(vanillaVersionJson).get("libraries"))) {
            Map<String, Object> l = Json.obj(lib);
            // Vanilla libraries are evaluated without feature flags, and entries lacking
            // downloads.artifact contribute nothing to the classpath.
            if (!Rules.allowed(l.get("rules"), null)) continue;
            Object artifact = Json.at(l, "downloads.artifact");
            if (artifact == null) continue;
            classpath.putIfAbsent(gaKey((String) l.get("name")),
                    paths.libraries.resolve(Json.str(artifact, "path")));
        }
        StringBuilder cp = new StringBuilder();
        // Each library is followed by a separator, so the client jar appended last needs none
        // after it.
        for (Path p : classpath.values()) cp.append(p).append(File.pathSeparator);
        cp.append(paths.versionJar(profile.gameVersion));

        // --- natives 目录：建个空的，供参数模板里的 ${natives_directory} 指向 ---
        Path natives = paths.versionDir(versionId).resolve("natives");
        Files.createDirectories(natives);

        // --- 替换变量表 ---
        var vars = new LinkedHashMap<String, String>();
        vars.put("auth_player_name", player.name());
        vars.put("version_name", versionId);
        vars.put("game_directory", paths.minecraft.toString());
        vars.put("assets_root", paths.assets.toString());
        vars.put("assets_index_name", Json.str(vanillaVersionJson, "assetIndex.id"));
        vars.put("auth_uuid", player.uuid().toString().replace("-", ""));
        // A missing token becomes the literal "0" so the placeholder never stays unreplaced.
        vars.put("auth_access_token", player.accessToken() == null ? "0" : player.accessToken());
        vars.put("clientid", "");
        vars.put("auth_xuid", "");
        vars.put("user_type", "msa");
        vars.put("version_type", "OMCL");
        vars.put("natives_directory", natives.toString());
        vars.put("launcher_name", Meta.NAME);
        vars.put("launcher_version", Meta.VERSION);
        vars.put("classpath", cp.toString());

        // --- feature 旗标 ---
        var features = new LinkedHashMap<String, Boolean>();
        // Without a server, no feature flag is set, so rule-gated quick-play arguments are
        // filtered out and their placeholder has no value.
        if (server != null) {
            features.put("is_quick_play_multiplayer", true);
            vars.put("quickPlayMultiplayer", server.host() + ":" + server.port());
        }

        // --- 拼命令 ---
        var cmd = new ArrayList<String>();
        cmd.add(java.toString());
        cmd.add("-Xms1G");
        cmd.add("-Xmx" + heapGiB + "G");
        cmd.add("-XX:+UseG1GC");
        cmd.add("-Domcl.version=" + Meta.VERSION);
        appendArgs(cmd, Json.at(vanillaVersionJson, "arguments.jvm"), vars, features);
        appendArgs(cmd, Json.at(loaderVersionJson, "arguments.jvm"), vars, features);
        cmd.add(Json.str(loaderVersionJson, "mainClass"));
        appendArgs(cmd, Json.at(vanillaVersionJson, "arguments.game"), vars, features);
        appendArgs(cmd, Json.at(loaderVersionJson, "arguments.game"), vars, features);
        return cmd;
    }

    @SuppressWarnings("unchecked")
    private static void appendArgs(List<String> out, Object section,
            Map<String, String> vars, Map<String, Boolean> features) {
        // A JSON without that arguments section contributes nothing.
        if (section == null) return;
        for (Object a : Json.arr(section)) {
            // Plain strings are always added; object entries are gated by their rules and carry
            // either one string or a list of strings.
            if (a instanceof String s) {
                out.add(subst(s, vars));
                continue;
            }
            Map<String, Object> rule = Json.obj(a);
            if (!Rules.allowed(rule.get("rules"), features)) continue;
            Object val = rule.get("value");
            if (val instanceof String s) out.add(subst(s, vars));
            else for (String s : (List<String>) (List<?>) Json.arr(val)) out.add(subst(s, vars));
        }
    }

    private static String subst(String s, Map<String, String> vars) {
        String r = s;
        // Replacement is literal and runs in table insertion order, so unknown placeholders stay
        // as written, and a value containing a placeholder for a later key would also be expanded.
        for (var e : vars.entrySet()) r = r.replace("${" + e.getKey() + "}", e.getValue());
        return r;
    }

    /** group:artifact:version[:classifier] → group:artifact[:classifier]，用于 classpath 去重 */
    private static String gaKey(String coord) {
        // "g:a:1.0" → "g:a" and "g:a:1.0:natives" → "g:a:natives"; a name with fewer than two
        // colon-separated parts throws an index error.
        String[] p = coord.split(":");
        return p[0] + ":" + p[1] + (p.length > 3 ? ":" + p[3] : "");
    }
}
