/*
 * Each message becomes a timestamped line with its level, thread name and an optional stack trace.
 * Every line goes to standard error, and also to logs/omcl.log once init has opened that file.
 * init and write are both static synchronized, so they share the class lock: lines from different
 * threads never interleave, and no line is written while the file is being swapped.
 */
package cc.jalrovia.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** 启动器日志:写 logs/omcl.log(追加),同时抄一份到标准错误。init 之前只写标准错误。 */
public final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Null until init, and write skips the file while it is null. Autoflush is on, so each println
     * reaches the file straight away.
     */
    private static PrintWriter file;

    private Log() {}

    /** 打开 logsDir/omcl.log;目录不在就建。 */
    public static synchronized void init(Path logsDir) throws IOException {
        Files.createDirectories(logsDir);
        // A second init closes the earlier writer before replacing it, so pointing the log
        // somewhere else does not keep the old handle open.
        if (file != null) file.close();
        file = new PrintWriter(Files.newBufferedWriter(logsDir.resolve("omcl.log"), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND), true);
    }

    public static void info(String message) {
        write("INFO", message, null);
    }

    /** 带完整堆栈。 */
    public static void error(String message, Throwable error) {
        write("ERROR", message, error);
    }

    private static synchronized void write(String level, String message, Throwable error) {
        StringBuilder line = new StringBuilder()
                .append(LocalDateTime.now().format(TIME)).append(" [").append(level).append("] [")
                .append(Thread.currentThread().getName()).append("] ").append(message);
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            // The trace starts on its own line and its trailing newline is stripped, so println
            // ends the entry with exactly one line break.
            line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
        }
        System.err.println(line);
        if (file != null) file.println(line);
    }
}
