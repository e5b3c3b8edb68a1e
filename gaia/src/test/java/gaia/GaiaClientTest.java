/*
 * Starts the client the way the mod loader does, from the entrypoint class named in
 * fabric.mod.json, then drives the group mute client in both directions: state packets sent to the
 * client, and toggle packets caught by a fake server. Each test runs between the connect in setup
 * and the disconnect in teardown.
 */
package gaia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.intercompatibility.CommonCompatibilityManager;
import de.maxhenkel.voicechat.net.ClientServerNetManager;
import de.maxhenkel.voicechat.net.GroupMuteStatePacket;
import de.maxhenkel.voicechat.net.GroupMuteTogglePacket;
import de.maxhenkel.voicechat.voice.client.GroupMuteClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod as the loader starts it: the entrypoint its descriptor names, then the group mute. */
class GaiaClientTest {

    /**
     * Texts of the toggle packets the fake server received, in order.
     */
    private final List<String> server = new ArrayList<>();
    private GroupMuteClient client;

    @BeforeEach
    void startAsTheLoaderDoes() throws Exception {
        String descriptor;
        try (InputStream in = getClass().getResourceAsStream("/fabric.mod.json")) {
            descriptor = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(descriptor.contains("\"id\": \"voicechat\""));
        assertTrue(descriptor.contains("\"version\": \"2.6.21+26.1.2-gaia6\""));
        // Takes the first class name in the descriptor's client array; the test fails if there is
        // none or if that class does not construct as a ClientModInitializer.
        Matcher client = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([\\w.]+)\"").matcher(descriptor);
        assertTrue(client.find());
        ((ClientModInitializer) Class.forName(client.group(1)).getConstructor().newInstance()).onInitializeClient();
        // Read only after onInitializeClient has run, since groupMute() returns null before that.
        this.client = GaiaClient.groupMute();
        ClientServerNetManager.setServer(packet -> server.add(((GroupMuteTogglePacket) packet).getText()));
    }

    @AfterEach
    void disconnect() {
        // Clears the server so the next test starts disconnected.
        ClientServerNetManager.setServer(null);
    }

    private static void serverSends(String text) {
        ClientServerNetManager.sendToClient(CommonCompatibilityManager.INSTANCE.getNetManager().groupMuteStateChannel,
                new GroupMuteStatePacket(text));
    }

    @Test
    void stateFromTheServerBecomesTheClientsState() {
        serverSends("1|owner=1|self=0|muted=Alex,steve");
        assertTrue(client.isOwner());
        assertFalse(client.isSelfMuted());
        // Matching is case-insensitive: the name was sent in lower case and is found in upper
        // case.
        assertTrue(client.isMuted("STEVE"));
        assertFalse(client.isMuted("Bob"));

        serverSends("1|owner=0|self=1");
        // This text lacks the muted field, so it is refused and owner stays true from the previous
        // state.
        assertTrue(client.isOwner(), "a malformed state keeps the last good one");

        client.reset();
        assertFalse(client.isOwner());
        assertFalse(client.isMuted("Alex"));
    }

    @Test
    void toggleSendsOnlyNamesTheRuleAllows() {
        client.toggle("Alex");
        // The space breaks the name rule, so nothing is sent for this call.
        client.toggle("not a name");
        assertEquals(List.of("1|toggle|Alex"), server);

        ClientServerNetManager.setServer(null);
        // With no server set the toggle goes nowhere and the captured list keeps its single entry.
        client.toggle("Alex");
        assertEquals(1, server.size());
    }
}
