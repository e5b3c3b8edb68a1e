package cc.jalrovia;

import static cc.jalrovia.Swing.all;
import static cc.jalrovia.Swing.onEdt;
import static cc.jalrovia.Swing.waitFor;

import cc.jalrovia.boot.Main;
import cc.jalrovia.ui.MainWindow;
import cc.jalrovia.ui.Ui;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stubs.StandIns;

/** Starts the launcher's window as Main does, in a fresh home, and reads it back for the window ITs. */
abstract class WindowHarness {

    StandIns standIns;
    Path omcl;

    @BeforeEach
    void fresh() throws Exception {
        // Under target/: the launcher's threads may still write there after a test.
        Path home = Files.createTempDirectory(Files.createDirectories(Path.of("target/homes")), "window").toAbsolutePath();
        standIns = SharedStandIns.get();
        SharedStandIns.reset();
        System.setProperty("user.home", home.toString());
        omcl = home.resolve(".omcl");
    }

    @AfterEach
    void closeAll() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            stopTimers();
            return null;
        });
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    /**
     * A closed window ends the launcher, but here the JVM goes on: the windows' repeating manifest
     * polls are stopped, so that they cannot show notices or prompts in a later test.
     */
    private static void stopTimers() throws Exception {
        Class<?> queueType = Class.forName("javax.swing.TimerQueue");
        java.lang.reflect.Method shared = queueType.getDeclaredMethod("sharedInstance");
        shared.setAccessible(true);
        java.lang.reflect.Field queue = queueType.getDeclaredField("queue");
        queue.setAccessible(true);
        for (Object delayed : ((java.util.Collection<?>) queue.get(shared.invoke(null))).toArray()) {
            java.lang.reflect.Field timer = delayed.getClass().getDeclaredField("timer");
            timer.setAccessible(true);
            javax.swing.Timer t = (javax.swing.Timer) timer.get(delayed);
            // One-shot timers carry SwingWorker's results to the event thread: they stay.
            if (t.isRepeats()) t.stop();
        }
    }

    /** Starts the launcher with no arguments and gives its window once its lines are measured. */
    static MainWindow start() throws Exception {
        Main.main(new String[0]);
        waitFor("the window", () -> !Swing.windows(MainWindow.class).isEmpty());
        MainWindow w = Swing.windows(MainWindow.class).get(0);
        waitFor("the speed test", () -> pills(w).stream().noneMatch(t -> t.contains("测速中")));
        return w;
    }

    static List<String> pills(MainWindow w) {
        return all(w, Ui.Pill.class, p -> true).stream().map(p -> ((JLabel) p.getComponent(0)).getText()).toList();
    }

    static String banner(MainWindow w) {
        Ui.Banner b = all(w, Ui.Banner.class, x -> true).get(0);
        return b.isVisible() ? ((JLabel) b.getComponent(0)).getText() : "";
    }

    static void launchAs(MainWindow w, String name) throws Exception {
        onEdt(() -> {
            all(w, Ui.RoundField.class, f -> true).get(0).setText(name);
            all(w, Ui.PrimaryButton.class, b -> true).get(0).doClick();
            return null;
        });
    }

    /** The newest game log's text, or "". */
    String gameLog() throws Exception {
        if (!Files.isDirectory(omcl.resolve("logs"))) return "";
        try (Stream<Path> logs = Files.list(omcl.resolve("logs"))) {
            Path newest = logs.filter(p -> p.getFileName().toString().startsWith("game-")).max(Path::compareTo).orElse(null);
            return newest == null ? "" : Files.readString(newest);
        }
    }

    long pendingCrashReports() throws Exception {
        if (!Files.isDirectory(omcl.resolve("crash"))) return 0;
        try (Stream<Path> s = Files.list(omcl.resolve("crash"))) {
            return s.count();
        }
    }

    /** The login card's status line. */
    static String status(MainWindow w) {
        return ((JLabel) Swing.label(w, "更换账户"::equals).getParent().getComponent(0)).getText();
    }

    void waitForGame(String line) throws Exception {
        waitFor("the game: " + line, () -> {
            try {
                return gameLog().contains(line);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
