package gaia.omcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EnvReportTest {

    @Test
    void redactsAndCapsFields() {
        assertEquals("ab", EnvReport.field("a|\"\\\u0001\u007fb", 10));
        assertEquals("a", EnvReport.field(" abc", 2));
        assertEquals("", EnvReport.field(null, 5));
        String report = EnvReport.render("\u0000", List.of(new EnvReport.Mod("x|y", "1", "x.jar", -1)),
                List.of(new EnvReport.Pack("file/p", true)));
        assertEquals("1\nl|unknown\nm|xy|1|x.jar|\np|1|file/p\n", report);
    }

    @Test
    void countsWhatTheCapsAndTheByteBudgetDrop() {
        List<EnvReport.Mod> mods = new ArrayList<>();
        for (int i = 0; i < EnvReport.MAX_MODS + 5; i++) {
            mods.add(new EnvReport.Mod("m" + i, "1", "m.jar", 10));
        }
        List<EnvReport.Pack> packs = new ArrayList<>();
        for (int i = 0; i < EnvReport.MAX_PACKS + 2; i++) {
            packs.add(new EnvReport.Pack("file/p" + i, false));
        }
        String counted = EnvReport.render("0.5.20", mods, packs);
        assertTrue(counted.endsWith("x|mods=5,packs=2\n"), counted);

        List<EnvReport.Mod> big = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            big.add(new EnvReport.Mod("big" + i + "x".repeat(60), "v".repeat(40), "f".repeat(120), 1));
        }
        String budgeted = EnvReport.render("0.5.20", big, List.of(new EnvReport.Pack("file/p", true)));
        assertTrue(budgeted.getBytes(StandardCharsets.UTF_8).length <= EnvReport.MAX_BYTES);
        int kept = budgeted.split("\nm\\|", -1).length - 1;
        int packsKept = budgeted.split("\np\\|", -1).length - 1;
        assertTrue(kept < 100);
        assertTrue(budgeted.endsWith("x|mods=" + (100 - kept) + ",packs=" + (1 - packsKept) + "\n"), budgeted);
    }

    @Test
    void userPacksAreFilePacksAndTheServerPack() {
        assertTrue(EnvReport.userPack(" file/x"));
        assertTrue(EnvReport.userPack("server"));
        assertFalse(EnvReport.userPack("vanilla"));
        assertFalse(EnvReport.userPack(null));
    }
}
