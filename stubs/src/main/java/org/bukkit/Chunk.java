/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.plugin.Plugin;

public interface Chunk {
    World getWorld();

    int getX();

    int getZ();

    boolean isLoaded();

    boolean load();

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);

    Collection<Plugin> getPluginChunkTickets();
}
