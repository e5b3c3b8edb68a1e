package cc.jalrovia;

import java.nio.file.Path;
import java.util.List;

import stubs.StandIns;

/**
 * The stand-ins for the launcher's ITs, started once per test JVM in target/standins, where the
 * failsafe JVM's hosts file and trust store settings point. Also points this JVM's launcher code
 * at them, as the README's settings do for the jar.
 */
public final class SharedStandIns {

    private static StandIns standIns;

    private SharedStandIns() {}

    public static synchronized StandIns get() throws Exception {
        if (standIns == null) {
            standIns = StandIns.start(Path.of("target/standins"), new StandIns.Settings());
            for (String setting : standIns.launcherSettings()) {
                String[] kv = setting.substring(2).split("=", 2);
                if (kv[0].startsWith("omcl.")) System.setProperty(kv[0], kv[1]);
            }
        }
        return standIns;
    }

    /** Back to the settings the stand-ins start with. */
    public static void reset() throws Exception {
        StandIns s = get();
        StandIns.Settings fresh = new StandIns.Settings();
        s.settings.crashDown = fresh.crashDown;
        s.settings.xstsError = fresh.xstsError;
        s.settings.deviceError = fresh.deviceError;
        s.settings.qrAccountType = fresh.qrAccountType;
        s.settings.qrOutcome = fresh.qrOutcome;
        s.settings.notices = fresh.notices;
        s.settings.update = fresh.update;
        s.settings.badMods = fresh.badMods;
        s.settings.qrName = fresh.qrName;
        java.nio.file.Files.deleteIfExists(s.dir.resolve("game-exit-code"));
        List.copyOf(s.config.crashReports).forEach(s.config.crashReports::remove);
        List.copyOf(s.config.acks).forEach(s.config.acks::remove);
    }
}
