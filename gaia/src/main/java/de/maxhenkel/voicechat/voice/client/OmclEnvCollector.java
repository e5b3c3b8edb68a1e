/*
 * Builds the text of a client environment report from three parts. The parts are a launcher
 * version read from a system property, the top-level mods with version, jar file name and size,
 * and the user resource packs with whether each is selected. The mod list is read from the Fabric
 * loader through reflection. A missing or changed loader API therefore yields a placeholder entry
 * instead of an exception. mods() and packs() each catch and log their own failures, so text()
 * still gets lists to render when the mod or pack data can't be read.
 */
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.Voicechat;

import gaia.omcl.EnvReport;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Gathers the mod list, resource-pack list and launcher version for the OMCL
 * client report, rendered through {@link EnvReport}.
 *
 * <p>The Fabric loader API is reached by reflection.
 */
public final class OmclEnvCollector {

    /** System property holding the launcher version. */
    private static final String LAUNCHER_VERSION_PROPERTY = "omcl.version";

    private OmclEnvCollector() {
    }

    public static String text() {
        // An unset or empty property is reported as unknown.
        String launcher = System.getProperty(LAUNCHER_VERSION_PROPERTY, "");
        return EnvReport.render(
                launcher.isEmpty() ? "unknown" : launcher,
                mods(),
                packs()
        );
    }

    static List<EnvReport.Mod> mods() {
        List<EnvReport.Mod> out = new ArrayList<>();
        try {
            Class<?> loaderApi = Class.forName(EnvReport.FABRIC_LOADER);
            Class<?> containerApi = Class.forName(EnvReport.FABRIC_MOD_CONTAINER);
            Class<?> metadataApi = Class.forName(EnvReport.FABRIC_MOD_METADATA);

            // getInstance is static, hence the null receiver.
            Object loader = loaderApi.getMethod("getInstance").invoke(null);
            @SuppressWarnings("unchecked")
            Collection<?> all = (Collection<?>) loaderApi.getMethod("getAllMods").invoke(loader);

            Method getMetadata = containerApi.getMethod("getMetadata");
            Method getContainingMod = containerApi.getMethod("getContainingMod");
            Method getId = metadataApi.getMethod("getId");
            Method getVersion = metadataApi.getMethod("getVersion");

            // These lookups are separate so that, where they fail, mods are still listed:
            // firstPath then returns null, giving an empty jar name and size -1.
            Method getOrigin = null;
            Method getPaths = null;
            try {
                getOrigin = containerApi.getMethod("getOrigin");
                Class<?> originApi = Class.forName(EnvReport.FABRIC_MOD_ORIGIN);
                getPaths = originApi.getMethod("getPaths");
            } catch (Throwable ex) {
                Voicechat.LOGGER.warn("OMCL report: cannot read mod jar paths, reporting ids only", ex);
            }

            for (Object container : all) {
                try {
                    Object containing = getContainingMod.invoke(container);
                    // A present Optional means the container sits inside another mod, so it is
                    // skipped and only top-level mods are listed.
                    if (containing instanceof Optional<?> opt && opt.isPresent()) {
                        continue; // nested inside another mod
                    }
                    Object metadata = getMetadata.invoke(container);
                    // String.valueOf turns a null id or version into the text null rather than
                    // failing.
                    String id = String.valueOf(getId.invoke(metadata));
                    String version = String.valueOf(getVersion.invoke(metadata));
                    // jar is null when origin data is unavailable; the file name then becomes
                    // empty and sizeOf reports -1.
                    Path jar = firstPath(getOrigin, getPaths, container);
                    out.add(new EnvReport.Mod(id, version,
                            jar == null ? "" : String.valueOf(jar.getFileName()),
                            sizeOf(jar)));
                } catch (Throwable ex) {
                    // One broken container must not cost the rest of the report
                }
            }
        } catch (Throwable ex) {
            Voicechat.LOGGER.warn("Could not read the mod list for the OMCL client report", ex);
        }
        // This placeholder is also added when the loader was reached but every container was
        // skipped or threw.
        if (out.isEmpty()) {
            // An empty list would read as "no mods"; report that the list
            // could not be read instead.
            out.add(new EnvReport.Mod(EnvReport.MODS_UNAVAILABLE, "", "", -1L));
        }
        return out;
    }

    /**
     * Lists only ids for which EnvReport.userPack is true, in the repository's available order,
     * marking each selected when its id is in the selected set; a failure partway returns the
     * packs collected before it.
     */
    static List<EnvReport.Pack> packs() {
        List<EnvReport.Pack> out = new ArrayList<>();
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) {
                return out;
            }
            PackRepository repository = minecraft.getResourcePackRepository();
            if (repository == null) {
                return out;
            }
            // Copying into a HashSet makes each contains check constant time.
            Set<String> selected = new HashSet<>(repository.getSelectedIds());
            Collection<String> available = repository.getAvailableIds();
            for (String id : available) {
                if (!EnvReport.userPack(id)) {
                    continue;
                }
                out.add(new EnvReport.Pack(id, selected.contains(id)));
            }
        } catch (Throwable ex) {
            Voicechat.LOGGER.warn("Could not read the resource pack list for the OMCL client report", ex);
        }
        return out;
    }

    /**
     * Returns the first entry of the origin's path list if it is a Path, and null on an empty
     * list, a non-Path entry, a null getOrigin method or any invocation failure.
     */
    private static Path firstPath(Method getOrigin, Method getPaths, Object container) {
        try {
            Object origin = getOrigin.invoke(container);
            Object paths = getPaths.invoke(origin);
            if (!(paths instanceof List<?> list) || list.isEmpty()) {
                return null;
            }
            Object first = list.get(0);
            return first instanceof Path path ? path : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * -1 marks an unknown size, both for a null path and for a file that can't be measured.
     */
    private static long sizeOf(Path path) {
        if (path == null) {
            return -1L;
        }
        try {
            return Files.size(path);
        } catch (Throwable ex) {
            return -1L;
        }
    }
}
