package cc.jalrovia.game;

import cc.jalrovia.json.Json;
import cc.jalrovia.util.OS;

import java.util.List;
import java.util.Map;

/**
 * 版本 JSON 的 rules:按顺序看每条规则,匹配上的最后一条决定 allow/disallow。
 * 规则可限定 os(name、arch)和 features;没有规则就是允许。
 */
public final class Rules {

    private Rules() {}

    /** features 为 null 时任何带 features 的规则都不匹配。 */
    public static boolean allowed(Object rules, Map<String, Boolean> features) {
        List<Object> list = Json.arr(rules);
        if (list == null || list.isEmpty()) return true;
        boolean allowed = false;
        for (Object r : list) {
            Map<String, Object> rule = Json.obj(r);
            if (matches(rule, features)) allowed = "allow".equals(rule.get("action"));
        }
        return allowed;
    }

    private static boolean matches(Map<String, Object> rule, Map<String, Boolean> features) {
        Map<String, Object> os = Json.obj(rule.get("os"));
        if (os != null) {
            Object name = os.get("name");
            if (name != null && !name.equals(osName())) return false;
            Object arch = os.get("arch");
            if (arch != null && !arch.equals(osArch())) return false;
        }
        Map<String, Object> wanted = Json.obj(rule.get("features"));
        if (wanted != null) {
            if (features == null) return false;
            for (var e : wanted.entrySet()) {
                if (!e.getValue().equals(features.getOrDefault(e.getKey(), false))) return false;
            }
        }
        return true;
    }

    /** 规则里的系统名。 */
    private static String osName() {
        return switch (OS.KIND) {
            case WINDOWS -> "windows";
            case OSX -> "osx";
            default -> "linux";
        };
    }

    /** 规则里的处理器名:x86 是 32 位,arm64 是 ARM 64 位。 */
    private static String osArch() {
        String arch = System.getProperty("os.arch", "");
        if (arch.matches("x86|i[3-6]86")) return "x86";
        if (arch.equals("aarch64")) return "arm64";
        return arch;
    }
}
