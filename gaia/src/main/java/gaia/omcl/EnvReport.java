package gaia.omcl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure environment-declaration builder. The host supplies the installed facts;
 * this class only budgets, redacts and serializes.
 *
 *   Every declaration field drops control characters, DEL and the three
 *   format-breaking characters ( | " \ ) before serialization, then is trimmed.
 *   Counts are bounded: MAX_MODS entries get full fields, everything beyond is
 *   counted into the x| sentinel. MAX_PACKS applies the same policy to resourcepacks.
 *   The total declaration is byte-bounded by MAX_BYTES; lines that would not fit
 *   are dropped whole (each record is independent) and the dropped count joins
 *   the sentinel.
 */
public final class EnvReport {

    /**
     * The budget is counted in UTF-8 bytes, not chars, so a non-ASCII id uses two to four bytes
     * for each code point.
     */
    public static final int MAX_BYTES = 16_000;
    public static final int MAX_MODS = 150;
    public static final int MAX_PACKS = 80;
    public static final int MAX_ID = 64, MAX_VERSION = 40, MAX_FILE = 120, MAX_PACK = 120;
    public static final int MAX_LAUNCHER = 32;

    public static final String FABRIC_LOADER = "net.fabricmc.loader.api.FabricLoader";
    public static final String FABRIC_MOD_CONTAINER = "net.fabricmc.loader.api.ModContainer";
    public static final String FABRIC_MOD_METADATA = "net.fabricmc.loader.api.metadata.ModMetadata";
    public static final String FABRIC_MOD_ORIGIN = "net.fabricmc.loader.api.metadata.ModOrigin";
    public static final String MODS_UNAVAILABLE = "<mods-unavailable>";

    /** Host-supplied installed facts. Negative size ⇒ unknown (the size field is empty). */
    public record Mod(String id, String version, String file, long size) {}
    public record Pack(String id, boolean selected) {}

    private EnvReport() {}

    /** True for user-supplied packs: "file/" packs and the server pack. */
    public static boolean userPack(String id) {
        if (id == null) return false;
        String v = id.trim();
        // The id is trimmed before matching, so " file/x" also counts as a user pack.
        return v.startsWith("file/") || v.equals("server");
    }

    /** Build the declaration. Never returns an over-budget string. */
    public static String render(String launcher, List<Mod> mods, List<Pack> packs) {
        StringBuilder out = new StringBuilder("1\n");
        // An empty launcher, whether null or fully redacted, is written as "unknown", so the l|
        // line always has a value.
        out.append("l|").append(field(launcher, MAX_LAUNCHER).isEmpty() ? "unknown" : field(launcher, MAX_LAUNCHER)).append('\n');

        int modsDropped = 0, packsDropped = 0;
        // Collect candidate lines per section under the count caps, then fill
        // greedily under the byte budget (mods first, then packs).
        List<String> modLines = new ArrayList<>();
        if (mods != null) for (Mod m : mods) {
            if (m == null) continue;
            // Entries past the count cap are counted into the sentinel without being rendered,
            // while null entries are skipped and never counted.
            if (modLines.size() >= MAX_MODS) { modsDropped++; continue; }
            modLines.add("m|" + field(m.id(), MAX_ID) + "|" + field(m.version(), MAX_VERSION) + "|"
                    + field(m.file(), MAX_FILE) + "|" + (m.size() < 0 ? "" : Long.toString(m.size())));
        }
        List<String> packLines = new ArrayList<>();
        if (packs != null) for (Pack p : packs) {
            if (p == null) continue;
            if (packLines.size() >= MAX_PACKS) { packsDropped++; continue; }
            packLines.add("p|" + (p.selected() ? "1" : "0") + "|" + field(p.id(), MAX_PACK));
        }
        // This reserves 64 bytes, leaving 15,936, so the x| line can still be appended after the
        // records fill the budget.
        final int budget = MAX_BYTES - 64; // headroom for the x| sentinel line
        for (String l : modLines) {
            // The +1 is the newline. A line that does not fit is skipped rather than ending the
            // loop, so a shorter later line can still fit. Mods are filled first and can use up
            // the space before packs.
            if (bytes(out) + bytes(l) + 1 > budget) { modsDropped++; continue; }
            out.append(l).append('\n');
        }
        for (String l : packLines) {
            if (bytes(out) + bytes(l) + 1 > budget) { packsDropped++; continue; }
            out.append(l).append('\n');
        }
        if (modsDropped > 0 || packsDropped > 0) {
            out.append("x|mods=").append(modsDropped).append(",packs=").append(packsDropped).append('\n');
        }
        return out.toString();
    }

    /** A redacted, bounded field value: control characters, DEL and ( | " \ ) removed, capped, trimmed. */
    public static String field(String value, int maxCodePoints) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        int kept = 0;
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            // Dropping | keeps a value from splitting its record into extra fields. Removed code
            // points do not count toward the cap, so "a|b" becomes "ab".
            if (cp < 0x20 || cp == 0x7F || cp == '|' || cp == '"' || cp == '\\') continue;
            out.appendCodePoint(cp);
            if (++kept >= maxCodePoints) break;
        }
        // The trim runs after capping, so the result can be shorter than the cap: " abc" with a
        // cap of 2 becomes " a", then "a".
        return out.toString().trim();
    }

    private static int bytes(CharSequence s) {
        return s.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
