// Stand-in for the download servers that the launcher names by fixed URLs (the game's meta, data,
// library and asset hosts, the Java runtime list, Fabric's meta and maven, the bmclapi mirror and
// the two mod mirrors, and the launcher's own release host for a newer version): one static HTTPS file server on 127.0.0.1:443, which tells the hosts apart
// by the Host header. It serves small files made for it at start: no real game files.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

public final class DownloadHost implements AutoCloseable {

    /** The hosts this server answers for: the hosts file points them at 127.0.0.1. */
    public static final List<String> HOSTS = List.of("piston-meta.mojang.com", "piston-data.mojang.com",
            "launchermeta.mojang.com", "launcher.mojang.com", "libraries.minecraft.net",
            "resources.download.minecraft.net", "meta.fabricmc.net", "maven.fabricmc.net",
            "bmclapi2.bangbang93.com", "mod.mcimirror.top", "cdn.modrinth.com", "launcher-config.example");
    private static final String BMCL = "https://bmclapi2.bangbang93.com";
    /** Where the bmclapi mirror keeps each host's files. */
    private static final String[][] MIRRORED = {
            {"https://piston-meta.mojang.com", BMCL}, {"https://piston-data.mojang.com", BMCL},
            {"https://libraries.minecraft.net", BMCL + "/maven"},
            {"https://resources.download.minecraft.net", BMCL + "/assets"},
            {"https://meta.fabricmc.net", BMCL + "/fabric-meta"}, {"https://maven.fabricmc.net", BMCL + "/maven"}};

    private static final String VERSION_JSON = "https://piston-meta.mojang.com/v1/packages/b6eceb24d9494a52f3a75073fb13c6ebe9909296/26.1.2.json";
    private static final String JRE_LIST = "https://piston-meta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    private static final String FABRIC_JSON = "https://meta.fabricmc.net/v2/versions/loader/26.1.2/0.19.3/profile/json";

    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The manifest's entry for the newer launcher it serves, {@link NewLauncher}. */
    public String launcherEntry;
    /** Every GET it answered with a file, as host + path. */
    public final List<String> served = new CopyOnWriteArrayList<>();

    public DownloadHost(SSLContext tls, int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String key = host + exchange.getRequestURI().getRawPath();
            byte[] body = files.get(key);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                if (!head) served.add(key);
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
    }

    /** Serves body at url, and at the bmclapi mirror's address for it; gives its download entry. */
    public String put(String url, byte[] body) {
        files.put(key(url), body);
        for (String[] m : MIRRORED) {
            if (url.startsWith(m[0])) files.put(key(m[1] + url.substring(m[0].length())), body);
        }
        return "{\"url\": \"" + url + "\", \"sha1\": \"" + sha1(body) + "\", \"size\": " + body.length + "}";
    }

    private static String key(String url) {
        URI u = URI.create(url);
        return u.getHost() + u.getRawPath();
    }

    /**
     * Makes and serves the game's files: the version JSON at the builtin profile's address, a
     * client jar, two libraries (one only for macOS), an asset index with two objects, the Fabric
     * profile whose main class is {@link StandInGame}, the Java runtime list for every platform with
     * a runtime whose bin/java hands on to this machine's java, a newer launcher and two small mods.
     * Returns the mods section for the manifest's profile.
     */
    public String serveGameFiles(Path standInDir) throws IOException {
        // The client jar here holds a single text entry and no game classes, so it passes the
        // download's size and SHA-1 checks but cannot run like the real client jar.
        String client = put("https://piston-data.mojang.com/v1/objects/c1/client.jar", jar(Map.of("standin/client.txt", "client")));
        String lib = library("https://libraries.minecraft.net/", "com/example/standin/standin-lib/1.0/standin-lib-1.0.jar");
        String macLib = library("https://libraries.minecraft.net/", "com/example/standin/standin-mac/1.0/standin-mac-1.0.jar");
        byte[] lang = "{\"language.name\": \"简体中文\"}".getBytes(StandardCharsets.UTF_8);
        byte[] icon = "stand-in icon".getBytes(StandardCharsets.UTF_8);
        put(assetUrl(lang), lang);
        put(assetUrl(icon), icon);
        String index = put("https://piston-meta.mojang.com/v1/packages/a1/27.json", ("{\"objects\": {"
                + "\"minecraft/lang/zh_cn.json\": {\"hash\": \"" + sha1(lang) + "\", \"size\": " + lang.length + "},"
                + "\"icons/icon.png\": {\"hash\": \"" + sha1(icon) + "\", \"size\": " + icon.length + "}}}")
                .getBytes(StandardCharsets.UTF_8));
        put(VERSION_JSON, ("""
                {"id": "26.1.2",
                 "downloads": {"client": %s},
                 "libraries": [
                   {"name": "com.example.standin:standin-lib:1.0", "downloads": {"artifact": %s}},
                   {"name": "com.example.standin:standin-mac:1.0", "downloads": {"artifact": %s},
                    "rules": [{"action": "allow", "os": {"name": "osx"}}]}],
                 "assetIndex": %s,
                 "arguments": {
                   "game": ["--username", "${auth_player_name}", "--version", "${version_name}",
                            "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                            "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                            "--accessToken", "${auth_access_token}",
                            {"rules": [{"action": "allow", "features": {"is_quick_play_multiplayer": true}}],
                             "value": ["--quickPlayMultiplayer", "${quickPlayMultiplayer}"]}],
                   "jvm": ["-Djava.library.path=${natives_directory}", "-cp", "${classpath}"]}}
                """.formatted(client, withPath(lib, "com/example/standin/standin-lib/1.0/standin-lib-1.0.jar"),
                withPath(macLib, "com/example/standin/standin-mac/1.0/standin-mac-1.0.jar"),
                index.replaceFirst("\\{", "{\"id\": \"27\", "))).getBytes(StandardCharsets.UTF_8));

        byte[] game;
        try (InputStream in = StandInGame.class.getResourceAsStream("StandInGame.class")) {
            game = in.readAllBytes();
        }
        byte[] loader = jar(Map.of("stubs/StandInGame.class", game));
        put("https://maven.fabricmc.net/net/fabricmc/fabric-loader/0.19.3/fabric-loader-0.19.3.jar", loader);
        put(FABRIC_JSON, ("""
                {"id": "fabric-loader-0.19.3-26.1.2", "inheritsFrom": "26.1.2",
                 "mainClass": "stubs.StandInGame",
                 "arguments": {"game": [], "jvm": ["-Dstandin.dir=%s"]},
                 "libraries": [{"name": "net.fabricmc:fabric-loader:0.19.3", "url": "https://maven.fabricmc.net/",
                                "sha1": "%s", "size": %d}]}
                """.formatted(standInDir.toAbsolutePath().toString().replace("\\", "\\\\"), sha1(loader), loader.length))
                .getBytes(StandardCharsets.UTF_8));

        String java = put("https://piston-data.mojang.com/v1/objects/j1/java",
                ("#!/bin/sh\n# stand-in Java runtime: hands on to this machine's java\nexec \""
                        + Path.of(System.getProperty("java.home"), "bin", "java") + "\" \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        String release = put("https://piston-data.mojang.com/v1/objects/j2/release", "JAVA_VERSION=\"25\"\n".getBytes(StandardCharsets.UTF_8));
        put("https://piston-meta.mojang.com/v1/packages/j0/manifest.json", ("""
                {"files": {"bin": {"type": "directory"},
                           "bin/java": {"type": "file", "executable": true, "downloads": {"raw": %s}},
                           "release": {"type": "file", "executable": false, "downloads": {"raw": %s}}}}
                """.formatted(java, release)).getBytes(StandardCharsets.UTF_8));
        StringBuilder all = new StringBuilder("{");
        // Unlike Mojang's runtime list, which gives each platform its own manifest for a full Java
        // runtime, every platform here gets the same manifest, listing only a bin directory,
        // bin/java and release, and that bin/java is a shell script that execs the Java this
        // server runs on.
        for (String platform : List.of("gamecore", "linux", "linux-i386", "mac-os", "mac-os-arm64",
                "windows-arm64", "windows-x64", "windows-x86")) {
            if (all.length() > 1) all.append(',');
            all.append('"').append(platform).append("\": {\"java-runtime-epsilon\": [{\"manifest\": "
                    + "{\"url\": \"https://piston-meta.mojang.com/v1/packages/j0/manifest.json\"}, "
                    + "\"version\": {\"name\": \"25.0.1\"}}]}");
        }
        put(JRE_LIST, all.append('}').toString().getBytes(StandardCharsets.UTF_8));

        byte[] newLauncher;
        try (InputStream in = NewLauncher.class.getResourceAsStream("NewLauncher.class")) {
            newLauncher = jar(Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: stubs.NewLauncher\n",
                    "stubs/NewLauncher.class", in.readAllBytes()));
        }
        launcherEntry = put("https://launcher-config.example/omcl/omcl-0.5.21.jar", newLauncher)
                .replaceFirst("\\{", "{\"version\": \"0.5.21\", \"changelog\": \"修了几个小问题(替身新版本)\", ");

        return "[" + mod("fabric-api", "P7dR8mSH/versions/uLkEd5dr/fabric-api-0.155.2%2B26.1.2.jar", "fabric-api-0.155.2+26.1.2.jar")
                + ", " + mod("appleskin", "EsAfCjCV/versions/zLlqqiTA/appleskin-fabric-mc26.1.2-3.0.10.jar", "appleskin-fabric-mc26.1.2-3.0.10.jar")
                + "]";
    }

    private String library(String base, String path) {
        return put(base + path, jar(Map.of("standin/" + path.substring(path.lastIndexOf('/') + 1) + ".txt", "library")));
    }

    private static String withPath(String download, String path) {
        return download.replaceFirst("\\{", "{\"path\": \"" + path + "\", ");
    }

    private static String assetUrl(byte[] body) {
        String hash = sha1(body);
        return "https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash;
    }

    /** A small mod on both mirrors, and its entry for the profile. */
    private String mod(String name, String path, String file) {
        byte[] jar = jar(Map.of("fabric.mod.json", "{\"schemaVersion\": 1, \"id\": \"" + name + "\", \"version\": \"stand-in\"}"));
        put("https://mod.mcimirror.top/data/" + path, jar);
        put("https://cdn.modrinth.com/data/" + path, jar);
        return "{\"name\": \"" + name + "\", \"file\": \"" + file + "\", \"sha1\": \"" + sha1(jar) + "\", \"size\": "
                + jar.length + ", \"url\": [\"https://mod.mcimirror.top/data/" + path
                + "\", \"https://cdn.modrinth.com/data/" + path + "\"], \"required\": true}";
    }

    static byte[] jar(Map<String, ?> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (var e : new java.util.TreeMap<>(entries).entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(0L);
                zip.putNextEntry(entry);
                zip.write(e.getValue() instanceof byte[] b ? b : String.valueOf(e.getValue()).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String sha1(byte[] body) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
