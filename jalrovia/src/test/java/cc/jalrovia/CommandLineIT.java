/*
 * Runs the packaged launcher as a separate process with --dry-run, --probe, --ms-probe and
 * --smoke, each in a fresh temporary home, and checks its standard output and exit code. The
 * StandIns are shared across the test JVM and reset once before these tests. Their download
 * counter therefore carries over from one call to the next within a test. The smoke test changes a
 * file in the StandIns directory and deletes it in finally, so later tests see the default.
 */
package cc.jalrovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/** The launcher's command-line jobs, run on the built jar against the stand-ins. */
class CommandLineIT {

    static StandIns standIns;

    @BeforeAll
    static void start() throws Exception {
        standIns = SharedStandIns.get();
        SharedStandIns.reset();
    }

    @Test
    void dryRunPreparesEverythingOnceAndPrintsTheCommand(@TempDir Path home) throws Exception {
        LauncherJar.Run run = LauncherJar.run(standIns, home, "--dry-run", "--offline-name", "Dry_Run");
        assertEquals(0, run.exit(), run.out());
        List<String> lines = run.out().lines().toList();
        // Every line after the first "=== LAUNCH COMMAND" header is one argument of the command,
        // so the value of an option sits at the index after that option.
        List<String> cmd = lines.subList(lines.indexOf(lines.stream().filter(l -> l.startsWith("=== LAUNCH COMMAND")).findFirst().orElseThrow()) + 1, lines.size());
        assertTrue(cmd.contains("stubs.StandInGame"), run.out());
        assertTrue(cmd.contains("-Domcl.version=0.5.20"));
        assertEquals("Dry_Run", cmd.get(cmd.indexOf("--username") + 1));
        Path omcl = home.resolve(".omcl");
        assertTrue(cmd.get(cmd.indexOf("-cp") + 1).endsWith(omcl.resolve("minecraft/versions/26.1.2/26.1.2.jar").toString()));
        // The first argument must be the java under .omcl/runtime, not the JVM that runs the test.
        assertEquals(omcl.resolve("runtime/java-runtime-epsilon/bin/java").toString(), cmd.get(0), "the provisioned runtime");
        for (String mod : List.of("voicechat-fabric-2.6.21+26.1.2-gaia6.jar", "fabric-api-0.155.2+26.1.2.jar",
                "appleskin-fabric-mc26.1.2-3.0.10.jar")) {
            assertTrue(Files.exists(omcl.resolve("minecraft/mods").resolve(mod)), mod);
        }
        assertTrue(Files.exists(omcl.resolve("minecraft/assets/indexes/27.json")));

        // Takes the number of requests served so far. A second run in the same home must leave it
        // unchanged, showing that everything was already in place.
        int served = standIns.downloads.served.size();
        assertEquals(0, LauncherJar.run(standIns, home, "--dry-run").exit());
        assertEquals(served, standIns.downloads.served.size(), "the second run downloads nothing");
    }

    @Test
    void probePrintsEachLine(@TempDir Path home) throws Exception {
        String out = LauncherJar.run(standIns, home, "--probe").out();
        // Latency varies from run to run, so only its digits are matched, with a pattern.
        assertTrue(Pattern.compile("松果主服\\(电信\\) tcp=\\d+ms svc=OK").matcher(out).find(), out);
        assertTrue(out.contains("松果主服(移动) tcp=不通 svc=NO_REPLY"), out);
    }

    @Test
    void msProbeSignsInWithTheDeviceCode(@TempDir Path home) throws Exception {
        LauncherJar.Run run = LauncherJar.run(standIns, home, "--ms-probe");
        assertTrue(run.out().contains("DEVICECODE user_code=STAND-1N uri="), run.out());
        assertTrue(Pattern.compile("ACCOUNT type=microsoft name=StandInHero uuid=[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12} hasToken=true")
                .matcher(run.out()).find(), run.out());
    }

    @Test
    void smokeRunsTheGameFortySecondsAndFailsWhenItDies(@TempDir Path home) throws Exception {
        LauncherJar.Run alive = LauncherJar.run(standIns, home, "--smoke");
        assertEquals(0, alive.exit(), alive.out());
        assertTrue(alive.out().contains("SMOKE alive40s=true fabricLoaded=true mods: voicechat=true fabric-api=true appleskin=true"), alive.out());

        // With game-exit-code set to 1, the smoke run must end with exit code 1 and report that
        // the game did not stay alive.
        Files.writeString(standIns.dir.resolve("game-exit-code"), "1");
        try {
            LauncherJar.Run dead = LauncherJar.run(standIns, home, "--smoke");
            assertEquals(1, dead.exit());
            assertTrue(dead.out().contains("SMOKE alive40s=false"), dead.out());
        } finally {
            Files.delete(standIns.dir.resolve("game-exit-code"));
        }
    }
}
