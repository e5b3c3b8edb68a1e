// Stand-in for a newer launcher release (0.5.21), which the stand-in manifest offers: started from
// the launcher folder, it writes one line to the launcher's log beside that folder and exits.
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

public final class NewLauncher {

    private NewLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Path jar = Path.of(NewLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path log = jar.getParent().resolveSibling("logs").resolve("omcl.log");
        Files.createDirectories(log.getParent());
        Files.writeString(log, LocalDateTime.now() + " [INFO] [main] OMCL 0.5.21 (stand-in new version) started from "
                + jar + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
