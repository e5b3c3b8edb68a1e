/*
 * Decides on and stages launcher self-updates. compare orders dotted versions, and hasUpdate
 * checks a manifest entry against the running version. download places omcl-<version>.jar in the
 * update directory, verifies its sha1 and then writes a .ok marker beside it. pendingVersion later
 * picks the newest marked jar above the current version. A jar counts as ready only once its
 * marker exists.
 */
package cc.jalrovia.update;

import cc.jalrovia.net.Downloader;
import cc.jalrovia.remote.Manifest;
import cc.jalrovia.util.Log;
import cc.jalrovia.util.Sha1;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 启动器自更新:版本比较、下载并校验新 jar、找出已就位待生效的版本。
 */
public final class Updater {

    /** 点分数字版本比大小。缺的分量按 0 算。 */
    public static int compare(String a, String b) {
        // Example: compare("0.5.9", "0.5.10") finds the first two parts equal and 9 < 10, so it is
        // negative. "1.2" against "1.2.0" gives 0, since a missing part is 0.
        String[] pa = (a == null ? "0" : a).split("\\.");
        String[] pb = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? num(pa[i]) : 0;
            int vb = i < pb.length ? num(pb[i]) : 0;
            // The first differing component decides; later components are not looked at.
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    /** 版本号这一节开头的数字，没得算 0。 */
    private static int num(String s) {
        StringBuilder d = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Only leading digits count: "3-beta" gives 3, while "rc1" and "" give 0. A digit run
            // beyond int range makes parseInt throw NumberFormatException.
            if (!Character.isDigit(c)) break;
            d.append(c);
        }
        return d.isEmpty() ? 0 : Integer.parseInt(d.toString());
    }

    /** 清单里的版本有下载地址且比 {@code current} 新时为 true。 */
    public static boolean hasUpdate(String current, Manifest.Launcher m) {
        // A null manifest, version or url gives false, and so does an equal version.
        return m != null && m.version() != null && m.url() != null
                && compare(m.version(), current) > 0;
    }

    /** omcl-X.jar 旁边的 .ok 标记文件，记的是清单给的 sha1。 */
    public static Path okMarker(Path jar) {
        // Example: omcl-1.2.3.jar gets the marker omcl-1.2.3.jar.ok.
        return jar.resolveSibling(jar.getFileName() + ".ok");
    }

    /**
     * {@code updateDir} 里带 .ok 标记、比 {@code currentVersion} 新的 omcl-*.jar 中最高的版本；
     * 没有或目录读不了就返回 null。
     */
    public static String pendingVersion(Path updateDir, String currentVersion) {
        String best = null;
        try (java.util.stream.Stream<Path> files = Files.list(updateDir)) {
            for (Path p : files.toList()) {
                // Marker files and other names get null from versionOf and are skipped.
                String ver = versionOf(p.getFileName().toString());
                if (ver == null || !Files.exists(okMarker(p))) continue;
                if (compare(ver, currentVersion) <= 0) continue;
                if (best == null || compare(ver, best) > 0) best = ver;
            }
        } catch (Exception e) { /* 目录读不了就当没有待生效的版本 */ }
        return best;
    }

    /** omcl-0.5.19.jar → 0.5.19；不是这种文件名或版本为空返回 null。 */
    public static String versionOf(String fileName) {
        if (!fileName.startsWith("omcl-") || !fileName.endsWith(".jar")) return null;
        // 5 and 4 are the lengths of "omcl-" and ".jar"; for "omcl-.jar" the result is empty and
        // becomes null.
        String v = fileName.substring(5, fileName.length() - 4);
        return v.isEmpty() ? null : v;
    }

    /** 把这份更新拿到手——本地已有且 sha1 校验通过就不再下载。 */
    public static Path download(Manifest.Launcher m, Path updateDir) throws Exception {
        Files.createDirectories(updateDir);
        Path jar = updateDir.resolve("omcl-" + m.version() + ".jar");
        // With no expected sha1 any existing file passes, and the marker is written empty.
        if (Files.exists(jar) && sha1Ok(jar, m.sha1())) {
            Files.writeString(okMarker(jar), m.sha1() == null ? "" : m.sha1());
            Log.info("更新: " + m.version() + " 已在本地且校验通过");
            return jar;
        }
        // The file is checked again below, whatever the fetch itself verified.
        Downloader.fetch(m.url(), jar, m.sha1(), m.size());
        if (!sha1Ok(jar, m.sha1())) {
            // Deleting the mismatched file, with no marker written, makes the next call download
            // again rather than reuse it.
            Files.deleteIfExists(jar);
            throw new IllegalStateException("下载的 " + m.version() + " sha1 不符，已删除");
        }
        Files.writeString(okMarker(jar), m.sha1() == null ? "" : m.sha1());
        Log.info("更新: " + m.version() + " 已就位，重启 OMCL 生效");
        return jar;
    }

    /** {@code expected} 为 null 时不校验；算不出 sha1 就算不通过。 */
    private static boolean sha1Ok(Path jar, String expected) {
        try {
            // The comparison ignores case, so upper- and lower-case hex both match. Errors from
            // Sha1.of count as a mismatch.
            return expected == null || expected.equalsIgnoreCase(Sha1.of(jar));
        } catch (Exception e) {
            return false;
        }
    }
}
