/*
 * Syncs the mods directory with the mod list in a profile. ensure deletes files recorded as
 * installed last time that the profile no longer lists, then installs each listed mod. Mods come
 * either from a resource embedded in the launcher or through a checked download. The ledger is
 * rewritten only after every install succeeds, so a failure leaves the previous ledger in place
 * for the next run to compare against.
 */
package cc.jalrovia.game;

import cc.jalrovia.net.Downloader;
import cc.jalrovia.profile.Profile;
import cc.jalrovia.util.Log;
import cc.jalrovia.util.Sha1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 把 profile 里登记的 mod 装进 minecraft/mods,并把上次装过、这次不再要的 jar 清掉
 * （装过什么记在 .omcl-mods 账簿里）。
 */
public final class ModInstaller {

    /** 装过什么的账簿:每行一个 jar 文件名。账簿没了时退而用 voicechat-*.jar 通配圈踪。 */
    static final String LEDGER = ".omcl-mods";

    private final GamePaths paths;

    public ModInstaller(GamePaths paths) {
        this.paths = paths;
    }

    public void ensure(Profile profile) throws IOException {
        // Created first because both deletion and the legacy directory listing need it to exist.
        Files.createDirectories(paths.mods);
        // 上次装过、这次不要的 jar 删掉;同名换内容交给 fetch 的 sha1 校验
        var desired = new LinkedHashSet<String>();
        for (Profile.Mod m : profile.mods) desired.add(m.file());
        for (String old : previouslyInstalled()) {
            if (desired.contains(old)) continue;
            // A file already gone returns false and is silently skipped.
            if (Files.deleteIfExists(paths.mods.resolve(old)))
                Log.info("清理旧版本 mod: " + old);
        }
        for (Profile.Mod m : profile.mods) {
            Path target = paths.mods.resolve(m.file());
            // The embedded path is used only when the mod has exactly one URL and it has the res:
            // prefix; any other list goes to the downloader with its sha1 and size.
            if (m.urls().size() == 1 && m.urls().get(0).startsWith("res:")) {
                installFromResource(m, target);
                continue;
            }
            Downloader.fetch(m.urls(), target, m.sha1(), m.size());
        }
        writeLedger(desired);
    }

    /**
     * 上次装了什么:读账簿;没账簿时退而圈 mods 目录里的 voicechat-*.jar。
     */
    private List<String> previouslyInstalled() throws IOException {
        Path ledger = paths.mods.resolve(LEDGER);
        if (Files.exists(ledger)) {
            var names = new ArrayList<String>();
            for (String l : Files.readAllLines(ledger, StandardCharsets.UTF_8))
                if (!l.trim().isEmpty()) names.add(l.trim());
            return names;
        }
        var legacy = new ArrayList<String>();
        // Without a ledger, only jars matching this pattern count as previously installed; other
        // jars in the directory are never removed.
        try (DirectoryStream<Path> s = Files.newDirectoryStream(paths.mods, "voicechat-*.jar")) {
            for (Path p : s) legacy.add(p.getFileName().toString());
        }
        return legacy;
    }

    private void writeLedger(Set<String> files) throws IOException {
        Path ledger = paths.mods.resolve(LEDGER);
        // 先写 sibling .part 再换名,写到一半失败也不会留下半截账簿
        Path part = ledger.resolveSibling(LEDGER + ".part");
        // An empty set writes a single newline, which reads back as no names.
        Files.writeString(part, String.join("\n", files) + "\n", StandardCharsets.UTF_8);
        Files.move(part, ledger, StandardCopyOption.REPLACE_EXISTING);
    }

    /** 内嵌资源型 mod(url 写成 res:路径):从自家 jar 里抽出来就位。 */
    private void installFromResource(Profile.Mod m, Path target) throws IOException {
        // A target that already matches the expected sha1 (case-insensitively) is left untouched.
        if (Files.exists(target) && Sha1.of(target).equalsIgnoreCase(m.sha1())) return;
        String resource = m.urls().get(0).substring("res:".length());
        // The name after res: is resolved by the class loader, relative to the classpath root.
        try (InputStream in = ModInstaller.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null)
                throw new IOException("启动器里没有内嵌资源: " + resource);
            // The copy lands in a .part sibling and is moved over the target only after its sha1
            // matches, so a bad resource never replaces a working jar.
            Path part = target.resolveSibling(target.getFileName() + ".part");
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            if (!Sha1.of(part).equalsIgnoreCase(m.sha1())) {
                Files.deleteIfExists(part);
                throw new IOException("内嵌 mod sha1 不匹配: " + m.file());
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            Log.info("已从启动器内嵌资源安装 mod: " + m.file());
        }
    }
}
