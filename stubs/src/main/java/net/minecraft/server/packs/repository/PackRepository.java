// Stand-in for the game's pack repository: the ids of the packs it knows and of those selected.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PackRepository {

    private final List<String> available = new ArrayList<>();
    private final List<String> selected = new ArrayList<>();

    /** What the game does when it finds a pack, and when the player turns it on. */
    public synchronized void add(String id, boolean select) {
        available.add(id);
        if (select) {
            selected.add(id);
        }
    }

    public synchronized Collection<String> getAvailableIds() {
        return List.copyOf(available);
    }

    public synchronized Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }
}
