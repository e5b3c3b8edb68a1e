/*
 * Classifies the running OS once from os.name at class load, then derives from it and os.arch the
 * per-user data directory and the platform key used in the Java runtime manifest.
 */
package cc.jalrovia.util;

import java.nio.file.Path;

/** 当前操作系统,以及由它决定的数据目录和 Java 运行时清单里的平台名。 */
public final class OS {

    public enum Kind { WINDOWS, OSX, LINUX, OTHER }

    public static final Kind KIND = detect(System.getProperty("os.name", ""));

    private OS() {}

    /**
     * Checks run in order on the lower-cased name: "Windows 11" gives WINDOWS, "Mac OS X" gives
     * OSX, "Linux" gives LINUX, and anything else gives OTHER.
     */
    static Kind detect(String osName) {
        String n = osName.toLowerCase();
        if (n.startsWith("windows")) return Kind.WINDOWS;
        if (n.startsWith("mac") || n.startsWith("darwin")) return Kind.OSX;
        if (n.contains("linux")) return Kind.LINUX;
        return Kind.OTHER;
    }

    /** 数据根 ~/.omcl,与其他启动器互不影响。 */
    public static Path dataDir() {
        return Path.of(System.getProperty("user.home"), ".omcl");
    }

    /** 是否 ARM64 处理器。 */
    private static boolean arm64() {
        String arch = System.getProperty("os.arch", "");
        return arch.equals("aarch64") || arch.equals("arm64");
    }

    /** Mojang Java 运行时总清单里本平台的键。 */
    public static String mojangJreKey() {
        // This is a whole-string match, so "x86" and "i386" to "i686" count but "amd64" does not.
        // ARM64 is tested before x86, and OTHER falls through to the Linux keys.
        boolean x86 = System.getProperty("os.arch", "").matches("x86|i[3-6]86");
        return switch (KIND) {
            case WINDOWS -> arm64() ? "windows-arm64" : x86 ? "windows-x86" : "windows-x64";
            case OSX -> arm64() ? "mac-os-arm64" : "mac-os";
            default -> x86 ? "linux-i386" : "linux";
        };
    }
}
