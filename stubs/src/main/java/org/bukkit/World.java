/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface World {
    String getName();

    UUID getUID();

    Location getSpawnLocation();

    List<Entity> getEntities();

    Chunk getChunkAt(int x, int z);

    Entity spawnEntity(Location location, EntityType type);
}
