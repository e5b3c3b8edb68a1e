/*
 * Builds a full launch setup on a loopback TestServer: a version json, a client jar, libraries, an
 * asset index, a Fabric loader, a runtime index and a profile manifest. The omcl.manifest and
 * omcl.jre.all properties point the Pipeline at that server. prepare() is then run, and the
 * command is checked for a server target. serve() both publishes bytes and returns the download
 * entry the json needs. Properties are cleared after each test.
 */
package cc.jalrovia.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jalrovia.TestServer;
import cc.jalrovia.auth.Account;
import cc.jalrovia.json.Json;
import cc.jalrovia.profile.Profile;
import cc.jalrovia.util.Sha1;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** prepare then command, against files served on loopback. */
class PipelineTest {

    /**
     * Each serve() adds one entry, so its size gives every scratch file its own name: h0, h1 and
     * so on.
     */
    private final Map<String, String> hashes = new LinkedHashMap<>();

    @AfterEach
    void clearProperties() {
        System.clearProperty("omcl.manifest");
        System.clearProperty("omcl.jre.all");
    }

    /**
     * Builds a one-entry zip whose entry name and content are both name. Each jar therefore has
     * different bytes and a different SHA-1.
     */
    private static byte[] jar(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(name.getBytes());
        }
        return out.toByteArray();
    }

    /** Serves the bytes and returns a download entry {url, sha1, size} for them. */
    private Map<String, Object> serve(TestServer server, String path, byte[] body, Path scratch) throws Exception {
        server.put(path, body);
        Path f = Files.write(scratch.resolve("h" + hashes.size()), body);
        hashes.put(path, Sha1.of(f));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("url", server.url(path));
        d.put("sha1", Sha1.of(f));
        // size is stored as a long, the type Json.parse gives whole numbers.
        d.put("size", (long) body.length);
        return d;
    }

    @Test
    void preparesEverythingAndBuildsTheLaunchCommand(@TempDir Path home, @TempDir Path scratch) throws Exception {
        try (TestServer server = new TestServer()) {
            Map<String, Object> client = serve(server, "/client.jar", jar("client"), scratch);
            Map<String, Object> lib = serve(server, "/lib/b-1.jar", jar("lib"), scratch);
            // path gives where the library goes under the libraries folder.
            lib.put("path", "a/b/1/b-1.jar");
            Map<String, Object> macOnly = serve(server, "/lib/mac-1.jar", jar("mac"), scratch);
            macOnly.put("path", "m/mac/1/mac-1.jar");
            Map<String, Object> index = serve(server, "/assets/27.json", "{\"objects\":{}}".getBytes(), scratch);
            index.put("id", "27");
            Map<String, Object> version = new LinkedHashMap<>();
            version.put("downloads", Map.of("client", client));
            // The second library is allowed only on osx, so on the linux host this test expects it
            // is not downloaded.
            version.put("libraries", List.of(
                    Map.of("name", "a:b:1", "downloads", Map.of("artifact", lib)),
                    Map.of("name", "m:mac:1", "downloads", Map.of("artifact", macOnly),
                            "rules", List.of(Map.of("action", "allow", "os", Map.of("name", "osx"))))));
            version.put("assetIndex", index);
            // The quick-play arguments sit behind a feature rule. They appear in the command only
            // when that feature is on.
            version.put("arguments", Map.of(
                    "jvm", List.of("-cp", "${classpath}"),
                    "game", List.of("--username", "${auth_player_name}", Map.of(
                            "rules", List.of(Map.of("action", "allow", "features", Map.of("is_quick_play_multiplayer", true))),
                            "value", List.of("--quickPlayMultiplayer", "${quickPlayMultiplayer}")))));
            server.put("/v/26.1.2.json", Json.write(version));

            // The loader jar is served at its Maven layout path. Group dots become slashes, then
            // come the artifact, the version and artifact-version.jar under the maven base url.
            server.put("/maven/net/fabricmc/fabric-loader/0.19.3/fabric-loader-0.19.3.jar", jar("loader"));
            GamePaths paths = new GamePaths(home.resolve(".omcl"));
            // The Fabric version json is written locally, so only the loader library it names has
            // to be fetched.
            Path fabric = paths.versionJson("fabric-loader-0.19.3-26.1.2");
            Files.createDirectories(fabric.getParent());
            Files.writeString(fabric, Json.write(Map.of(
                    "mainClass", "net.fabricmc.loader.impl.launch.knot.KnotClient",
                    "libraries", List.of(Map.of("name", "net.fabricmc:fabric-loader:0.19.3", "url", server.url("/maven/"))))));

            Map<String, Object> java = serve(server, "/jre/java", "#!/bin/sh\nexec java \"$@\"\n".getBytes(), scratch);
            server.put("/jre/manifest.json", Json.write(Map.of("files", Map.of(
                    "bin", Map.of("type", "directory"),
                    "bin/java", Map.of("type", "file", "executable", true, "downloads", Map.of("raw", java))))));
            Map<String, Object> all = new LinkedHashMap<>();
            // The same runtime manifest is listed under every OS key, so provisioning finds it on
            // any host.
            for (String key : List.of("linux", "linux-i386", "mac-os", "mac-os-arm64", "windows-x64", "windows-x86", "windows-arm64")) {
                all.put(key, Map.of("java-runtime-epsilon", List.of(Map.of("manifest", Map.of("url", server.url("/jre/manifest.json"))))));
            }
            server.put("/jre/all.json", Json.write(all));

            Map<String, Object> extra = serve(server, "/mods/extra.jar", jar("extra"), scratch);
            // Only the built-in profile's first mod is kept and one extra mod is added, so the
            // loaded profile must have exactly two.
            Map<String, Object> profile = Json.obj(Json.parse(cc.jalrovia.profile.ProfilesAccess.builtin()));
            Json.obj(profile.get("game")).put("vanillaJsonUrl", server.url("/v/26.1.2.json"));
            List<Object> mods = new ArrayList<>(List.of(Json.arr(profile.get("mods")).get(0)));
            mods.add(Map.of("name", "extra", "file", "extra.jar", "sha1", extra.get("sha1"), "url", extra.get("url")));
            profile.put("mods", mods);
            server.put("/manifest.json", Json.write(Map.of("profile", profile)));
            // Both properties point the pipeline at the local server. clearProperties removes them
            // after the test.
            System.setProperty("omcl.manifest", server.url("/manifest.json"));
            System.setProperty("omcl.jre.all", server.url("/jre/all.json"));

            Pipeline pipeline = new Pipeline(paths);
            Profile loaded = pipeline.loadProfile();
            assertEquals(2, loaded.mods.size());
            List<String> stages = new ArrayList<>();
            // The progress callback only gathers stage titles. Counts are ignored.
            pipeline.prepare((title, counts) -> stages.add(title));
            assertTrue(stages.containsAll(List.of("下载游戏库", "下载 Fabric", "安装模组")), stages.toString());

            Path voicechat = paths.mods.resolve("voicechat-fabric-2.6.21+26.1.2-gaia6.jar");
            // The first mod must be installed with the SHA-1 its profile entry states.
            assertEquals(loaded.mods.get(0).sha1(), Sha1.of(voicechat), "the embedded mod installs");
            assertTrue(Files.exists(paths.mods.resolve("extra.jar")));
            assertFalse(Files.exists(paths.libraries.resolve("m/mac/1/mac-1.jar")), "a rule keeps the mac library off linux");

            Profile.Server target = loaded.group("main").get(0);
            // The command is built for an offline account and the first server of group main.
            List<String> cmd = pipeline.command(Account.offline("Tester"), target);
            assertTrue(cmd.contains("-Domcl.version=0.5.20"));
            assertTrue(cmd.contains("net.fabricmc.loader.impl.launch.knot.KnotClient"));
            String classpath = cmd.get(cmd.indexOf("-cp") + 1);
            assertTrue(classpath.contains(paths.libraries.resolve("a/b/1/b-1.jar").toString()), classpath);
            assertTrue(classpath.contains("fabric-loader-0.19.3.jar"), classpath);
            // The version's own client jar must come last on the classpath.
            assertTrue(classpath.endsWith(paths.versionJar("26.1.2").toString()), classpath);
            assertEquals("Tester", cmd.get(cmd.indexOf("--username") + 1));
            // The quick-play value is host:port of the chosen target, so the feature rule was
            // satisfied.
            assertEquals(target.host() + ":" + target.port(), cmd.get(cmd.indexOf("--quickPlayMultiplayer") + 1));
        }
    }
}
