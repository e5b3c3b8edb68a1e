// Example: plays the mod's host (the game, its mod loader and the voice chat mod) for one run of
// the client mod in gaia. Run it on the built jars as the README says.
import de.maxhenkel.voicechat.intercompatibility.CommonCompatibilityManager;
import de.maxhenkel.voicechat.net.ClientServerNetManager;
import de.maxhenkel.voicechat.net.GroupMuteStatePacket;
import de.maxhenkel.voicechat.net.GroupMuteTogglePacket;
import de.maxhenkel.voicechat.voice.client.GroupMuteClient;
import de.maxhenkel.voicechat.voice.client.OmclEnvCollector;

import gaia.GaiaClient;
import gaia.aec.EchoCanceller;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.client.Minecraft;

public class GaiaHostExample {

    public static void main(String[] args) throws Exception {
        // The loader starts the mod.
        new GaiaClient().onInitializeClient();
        GroupMuteClient client = GaiaClient.groupMute();

        // The server sends the group's mute state, and answers a toggle with the new state.
        var channel = CommonCompatibilityManager.INSTANCE.getNetManager().groupMuteStateChannel;
        ClientServerNetManager.setServer(packet -> {
            String text = ((GroupMuteTogglePacket) packet).getText();
            System.out.println("server received: " + text);
            String state = "1|owner=1|self=0|muted=Alex";
            System.out.println("server sends:    " + state);
            ClientServerNetManager.sendToClient(channel, new GroupMuteStatePacket(state));
        });
        ClientServerNetManager.sendToClient(channel, new GroupMuteStatePacket("1|owner=1|self=0|muted=Alex,Steve"));
        printState(client);
        client.toggle("Steve");
        printState(client);

        // The audio engine plays the far end and captures its echo 50 ms later at half the level.
        EchoCanceller aec = EchoCanceller.get();
        Random random = new Random(1);
        int frame = EchoCanceller.FRAME;
        int seconds = 4;
        short[] far = new short[frame * 50 * seconds];
        for (int i = 0; i < far.length; i++) {
            far[i] = (short) (random.nextGaussian() * 3000);
        }
        Object source = new Object();
        long start = System.nanoTime();
        double in = 0;
        double out = 0;
        for (int f = 0; f < far.length / frame; f++) {
            long due = start + f * 20_000_000L;
            while (System.nanoTime() < due) {
                Thread.sleep(1);
            }
            short[] played = new short[frame];
            System.arraycopy(far, f * frame, played, 0, frame);
            aec.feedFarEnd(source, played, 1F, 0);
            short[] mic = new short[frame];
            for (int i = 0; i < frame; i++) {
                int at = f * frame + i - 2400;
                mic[i] = (short) (at >= 0 ? far[at] / 2 : 0);
            }
            in += energy(mic);
            aec.process(mic);
            out += energy(mic);
            if ((f + 1) % 50 == 0) {
                System.out.printf("echo second %d: in %.1f dB, out %.1f dB, adapted=%s%n", (f + 1) / 50,
                        level(in, frame * 50), level(out, frame * 50), aec.isAdapted());
                in = 0;
                out = 0;
            }
        }

        // The loader lists the mods and the game its resource packs, then the mod reports them.
        Path mods = Files.createTempDirectory("mods");
        addMod("fabricloader", "0.16.9", Files.write(mods.resolve("fabric-loader.jar"), new byte[2048]));
        addMod("voicechat", "2.6.21+26.1.2-gaia6", Files.write(mods.resolve("voicechat.jar"), new byte[4096]));
        Minecraft.getInstance().getResourcePackRepository().add("vanilla", true);
        Minecraft.getInstance().getResourcePackRepository().add("file/faithful.zip", true);
        Minecraft.getInstance().getResourcePackRepository().add("file/old.zip", false);
        System.out.print(OmclEnvCollector.text());
    }

    private static void printState(GroupMuteClient client) {
        System.out.println("client state:    owner=" + client.isOwner() + " selfMuted=" + client.isSelfMuted()
                + " Alex muted=" + client.isMuted("alex") + " Steve muted=" + client.isMuted("steve"));
    }

    private static void addMod(String id, String version, Path jar) {
        FabricLoader.getInstance().addMod(new ModContainer(new ModMetadata(id, version), null, new ModOrigin(List.of(jar))));
    }

    private static double energy(short[] samples) {
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        return sum;
    }

    /** RMS level against 16-bit full scale. */
    private static double level(double energy, int samples) {
        return 10 * Math.log10(energy / samples / (32768.0 * 32768.0) + 1e-12);
    }
}
