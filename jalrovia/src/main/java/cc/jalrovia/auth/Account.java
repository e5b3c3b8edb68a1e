/*
 * Immutable login account. Offline accounts get a stable UUID derived from the player name, so the
 * same name always maps to the same UUID.
 */
package cc.jalrovia.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** 一个登录账号;持久化时不保存 access token。 */
public record Account(String type, String name, UUID uuid,
                      String accessToken,   // online:Minecraft token;offline 为 null
                      String refreshToken) {

    public static final String OFFLINE = "offline";
    public static final String MICROSOFT = "microsoft";

    /** 离线:UUID 由 "OfflinePlayer:" + 用户名派生(UUID v3)。 */
    public static Account offline(String name) {
        String seed = "OfflinePlayer:" + name;
        // nameUUIDFromBytes yields a version 3 UUID from the exact UTF-8 bytes, so names that
        // differ only in case get different UUIDs.
        UUID uuid = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
        return new Account(OFFLINE, name, uuid, null, null);
    }
}
