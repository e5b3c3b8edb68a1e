// Starts every stand-in the launcher talks to, on this machine: the HTTPS download host on
// 127.0.0.1:443 (with a certificate made by keytool, a trust store and a hosts file for the
// launcher's JVM), the config, sign-in, QR and receiver host, and the game server. Prints the JVM
// settings that point the launcher at them. Settings come from -Dstandin.* properties.
//
//   java -cp "stubs/target/stubs-0.5.20.jar:stubs/target/lib/*" stubs.StandIns /tmp/omcl-standins
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns implements AutoCloseable {

    private static final String PASSWORD = "changeit";

    /** What the stand-ins answer; tests change the fields while they run. */
    public static final class Settings {
        public int httpPort = Integer.getInteger("standin.http.port", 8480);
        public int httpsPort = Integer.getInteger("standin.https.port", 443);
        public int[] gamePorts = {Integer.getInteger("standin.game.port", 25565), Integer.getInteger("standin.game.port2", 25566)};
        public int svcPort = Integer.getInteger("standin.svc.port", 24454);
        /** A line that nothing listens on. */
        public int deadPort = Integer.getInteger("standin.dead.port", 25599);
        public int deadSvcPort = Integer.getInteger("standin.dead.svc.port", 24499);
        /** Name → reason, for names the game server refuses; -Dstandin.refuse=name:reason;... */
        public final Map<String, String> refused = new LinkedHashMap<>();
        public volatile String msName = System.getProperty("standin.ms.name", "StandInHero");
        public volatile String userCode = System.getProperty("standin.ms.code", "STAND-1N");
        public volatile int pendingPolls = Integer.getInteger("standin.ms.pending", 2);
        /** An error code the device-code polling answers with instead of granting, or blank. */
        public volatile String deviceError = System.getProperty("standin.ms.error", "");
        /** An XErr code the XSTS service refuses with, or blank. */
        public volatile String xstsError = System.getProperty("standin.xsts.xerr", "");
        public volatile String qrName = System.getProperty("standin.qr.name", "QrPlayer");
        public volatile String qrAccountType = System.getProperty("standin.qr.type", "offline");
        /** confirmed, denied, expired or pending. */
        public volatile String qrOutcome = System.getProperty("standin.qr.outcome", "confirmed");
        public volatile boolean crashDown = Boolean.getBoolean("standin.crash.down");
        public volatile String notice = System.getProperty("standin.notice", "");
        /** The manifest's notices, as JSON. */
        public volatile String notices = System.getProperty("standin.notices", "[]");
        /** The manifest offers the newer launcher. */
        public volatile boolean update = Boolean.getBoolean("standin.update");
        /** The manifest's profile has a mods section in a format this launcher cannot read. */
        public volatile boolean badMods = Boolean.getBoolean("standin.mods.bad");

        public Settings() {
            String refuse = System.getProperty("standin.refuse", "Refused_Name:这个名字还没有在小程序注册,先注册再来。");
            for (String pair : refuse.split(";")) {
                int colon = pair.indexOf(':');
                if (colon > 0) refused.put(pair.substring(0, colon), pair.substring(colon + 1));
            }
        }
    }

    public final Path dir;
    public final Settings settings;
    public final DownloadHost downloads;
    public final ConfigHost config;
    public final GameServer game;

    private StandIns(Path dir, Settings settings) throws Exception {
        this.dir = dir.toAbsolutePath();
        this.settings = settings;
        Files.createDirectories(this.dir);
        makeCertificate();
        Files.writeString(this.dir.resolve("hosts"),
                String.join("\n", DownloadHost.HOSTS.stream().map(h -> "127.0.0.1 " + h).toList()) + "\n");
        downloads = new DownloadHost(tls(), settings.httpsPort);
        String mods = downloads.serveGameFiles(this.dir);
        config = new ConfigHost(settings, this.dir, mods, downloads.launcherEntry);
        game = new GameServer(settings.refused).tcp(settings.gamePorts[0]).tcp(settings.gamePorts[1]).udpEcho(settings.svcPort);
    }

    public static StandIns start(Path dir, Settings settings) throws Exception {
        return new StandIns(dir, settings);
    }

    /** The JVM settings that point the launcher at the stand-ins. */
    public List<String> launcherSettings() {
        String base = config.base();
        return new ArrayList<>(List.of(
                "-Djdk.net.hosts.file=" + dir.resolve("hosts"),
                "-Djavax.net.ssl.trustStore=" + dir.resolve("truststore.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD,
                "-Domcl.manifest=" + base + "/manifest.json",
                "-Domcl.ms.login=" + base + "/ms/login",
                "-Domcl.ms.xbl=" + base + "/ms/xbl",
                "-Domcl.ms.xsts=" + base + "/ms/xsts",
                "-Domcl.ms.mcs=" + base + "/ms/mcs",
                "-Domcl.qr.base=" + base));
    }

    /** A key pair for every download host, and a trust store holding its certificate. */
    private void makeCertificate() throws Exception {
        Path keys = dir.resolve("standin.p12");
        Path trust = dir.resolve("truststore.p12");
        if (Files.exists(keys) && Files.exists(trust)) return;
        Files.deleteIfExists(keys);
        Files.deleteIfExists(trust);
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String h : DownloadHost.HOSTS) san.append(",dns:").append(h);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=OMCL stand-in", "-ext", san.toString(), "-keystore", keys.toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        Path cert = dir.resolve("standin.crt");
        keytool("-exportcert", "-alias", "standin", "-keystore", keys.toString(), "-storepass", PASSWORD,
                "-rfc", "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("standin.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    @Override
    public void close() throws Exception {
        downloads.close();
        config.close();
        game.close();
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "/tmp/omcl-standins");
        StandIns s = start(dir, new Settings());
        System.out.println("Stand-ins running in " + s.dir + "; point the launcher at them with:");
        System.out.println(String.join(" \\\n  ", s.launcherSettings()));
        System.out.println("Crash reports and read receipts land in " + s.dir.resolve("received")
                + "; put an exit code in " + s.dir.resolve("game-exit-code") + " to make the stand-in game exit at once.");
        Thread.currentThread().join();
    }
}
