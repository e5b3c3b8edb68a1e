/*
 * Hashes a file's bytes with SHA-1 and returns the digest as 40 lower-case hex characters.
 */
package cc.jalrovia.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** 文件的 SHA-1,小写十六进制。 */
public final class Sha1 {

    private Sha1() {}

    public static String of(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            // Reads 64 KiB at a time, so a large file is never loaded whole. read returns -1 at
            // the end, which ends the loop, and an empty file yields the digest of empty input.
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
