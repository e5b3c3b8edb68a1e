// Stand-in for the game (the main class the stand-in Fabric profile names): prints the loader's
// start line, one line per mod jar in the game folder's mods, the player it plays as and the
// server it joins, then runs until stopped. A file "game-exit-code" in the stand-ins' folder
// (-Dstandin.dir) makes it exit at once with the code it holds.
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public final class StandInGame {

    private StandInGame() {
    }

    public static void main(String[] args) throws Exception {
        List<String> a = List.of(args);
        Path gameDir = Path.of(value(a, "--gameDir", "."));
        System.out.println("[main/INFO] (FabricLoader) Loading Minecraft " + value(a, "--version", "?")
                + " with Fabric Loader (stand-in game)");
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> jars = Files.list(mods)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    System.out.println("[main/INFO] (FabricLoader) Loading mod jar " + jar.getFileName());
                }
            }
        }
        String token = value(a, "--accessToken", "0");
        System.out.println("[main/INFO] Setting user: " + value(a, "--username", "?")
                + " (access token " + (token.equals("0") ? "none" : "present") + ")");
        System.out.println("[main/INFO] Joining server " + value(a, "--quickPlayMultiplayer", "none"));
        System.out.flush();
        Path exit = Path.of(System.getProperty("standin.dir", ".")).resolve("game-exit-code");
        if (Files.exists(exit)) {
            int code = Integer.parseInt(readQuiet(exit).trim());
            System.out.println("[main/ERROR] Stand-in game told to exit with code " + code);
            System.exit(code);
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    private static String value(List<String> args, String flag, String def) {
        int i = args.indexOf(flag);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : def;
    }

    private static String readQuiet(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "1";
        }
    }
}
