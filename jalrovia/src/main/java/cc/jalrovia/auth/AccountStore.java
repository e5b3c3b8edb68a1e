/*
 * Keeps remembered accounts in one JSON file. The constructor loads it once, remember() edits the
 * in-memory list and rewrites the whole file, and the first element is the default account. Access
 * tokens are never written, so reloaded accounts have a null access token and keep a refresh token
 * only if one was saved.
 */
package cc.jalrovia.auth;

import cc.jalrovia.json.Json;
import cc.jalrovia.util.Log;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** 持久化的账号列表;每个账号存类型、名字、UUID,有 refresh token 时一并存下。 */
public final class AccountStore {
    private final Path file;
    public final List<Account> accounts = new ArrayList<>();  // 直接用 Account 充当持久形态

    public AccountStore(Path file) {
        this.file = file;
        load();
    }

    private void load() {
        if (!Files.exists(file)) return;
        try {
            // A non-array root, a malformed entry or a missing or bad uuid throws and lands in the
            // catch below.
            for (Object o : Json.arr(Json.parse(Files.readString(file, StandardCharsets.UTF_8)))) {
                Map<String, Object> m = Json.obj(o);
                accounts.add(new Account(
                        (String) m.get("type"), (String) m.get("name"),
                        UUID.fromString((String) m.get("uuid")), null,
                        (String) m.get("refreshToken")));
            }
        } catch (Exception e) {
            Log.error("accounts.json 损坏,忽略", e);
            // Also drops entries added before the failure, so a partly read file gives an empty
            // list, not a partial one.
            accounts.clear();
        }
    }

    public void save() {
        try {
            List<Object> out = new ArrayList<>();
            for (Account a : accounts) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("type", a.type());
                m.put("name", a.name());
                m.put("uuid", a.uuid().toString());
                if (a.refreshToken() != null) m.put("refreshToken", a.refreshToken());
                out.add(m);
            }
            // Failures here and while writing are only logged and are never thrown to the caller.
            Files.createDirectories(file.getParent());
            Files.writeString(file, Json.write(out), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.error("accounts.json 写入失败", e);
        }
    }

    /** 记住一个账号:同名同类型则替换,并置顶为默认。 */
    public void remember(Account account) {
        // The type must match exactly but the name ignores case, so an offline and a microsoft
        // account with the same name both stay listed.
        accounts.removeIf(a -> a.type().equals(account.type())
                && a.name().equalsIgnoreCase(account.name()));
        // Putting it at index 0 makes this the account that last() returns.
        accounts.add(0, account);
        save();
    }

    /** 最近记住的账号;列表为空时返回 null。 */
    public Account last() {
        return accounts.isEmpty() ? null : accounts.get(0);
    }
}
