/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * A 16x16 column of the world. A plug-in ticket loads it.
 */
public final class CraftChunk implements Chunk {
    private final CraftWorld world;
    private final int x;
    private final int z;
    private final Set<Plugin> tickets = new LinkedHashSet<>();
    private boolean loaded;

    CraftChunk(CraftWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean load() {
        loaded = true;
        return true;
    }

    @Override
    public boolean addPluginChunkTicket(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " is not enabled");
        }
        loaded = true;
        return tickets.add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(Plugin plugin) {
        // Loaded stays true after the last ticket goes, and nothing here ever makes isLoaded false
        // again, while on a server the chunk may then unload.
        return tickets.remove(plugin);
    }

    @Override
    public Collection<Plugin> getPluginChunkTickets() {
        return new ArrayList<>(tickets);
    }
}
