/*
 * Builds the command that starts the packaged launcher jar: the current JVM's java, the StandIns'
 * launcher settings, and user.home pointed at a test directory. It then runs that command and
 * collects the exit code and standard output.
 */
package cc.jalrovia;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StandIns;

/** Runs the built launcher jar against the stand-ins, the way the README does. */
public final class LauncherJar {

    public record Run(int exit, String out) {}

    private LauncherJar() {}

    public static List<String> command(StandIns standIns, Path home, String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(standIns.launcherSettings());
        // The launcher keeps its data under user.home/.omcl, so each test home gets separate data.
        cmd.add("-Duser.home=" + home);
        cmd.add("-jar");
        cmd.add(Path.of("target/omcl-0.5.20.jar").toAbsolutePath().toString());
        cmd.addAll(List.of(args));
        return cmd;
    }

    /** Runs to the end and gives the exit code and standard output. */
    public static Run run(StandIns standIns, Path home, String... args) throws Exception {
        Process p = new ProcessBuilder(command(standIns, home, args))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the child closes standard output, normally at exit, before the three-minute
        // wait begins.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(3, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new AssertionError("launcher did not finish: " + out);
        }
        return new Run(p.exitValue(), out);
    }
}
