/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.minecraft.server.level.ServerLevel;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftArmorStand;
import org.bukkit.craftbukkit.entity.CraftCreature;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.Plugin;

/**
 * The one world: its entities by network id and its chunks. Persistent entities are saved to
 * world/entities.yml at stop and come back at the next start.
 */
public final class CraftWorld implements World {
    private final CraftServer server;
    private final String name;
    private final UUID uid;
    private final File entitiesFile;
    private final Map<Integer, CraftEntity> entities = new LinkedHashMap<>();
    private final Map<Long, CraftChunk> chunks = new HashMap<>();
    private ServerLevel handle;

    CraftWorld(CraftServer server, String name, File folder) {
        this.server = server;
        this.name = name;
        // The UID is derived from the name, so it stays the same on every start. A real world's
        // UID is random and kept in the world folder's uid.dat.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.entitiesFile = new File(folder, "entities.yml");
    }

    public CraftServer getServer() {
        return server;
    }

    public ServerLevel getHandle() {
        if (handle == null) {
            handle = new ServerLevel(this);
        }
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Location getSpawnLocation() {
        // Always 0, 64, 0 here; a real world's spawn point comes from its saved level data.
        return new Location(this, 0.0D, 64.0D, 0.0D);
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    /**
     * The entity with this network id, if it is in the world.
     */
    public CraftEntity getEntity(int id) {
        return entities.get(id);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), key -> new CraftChunk(this, x, z));
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type, UUID.randomUUID(), true);
    }

    /**
     * A living entity's spawn fires CreatureSpawnEvent; when the event ends cancelled the entity
     * is discarded (and returned dead) instead of joining the world.
     */
    private CraftEntity spawn(Location location, EntityType type, UUID uuid, boolean fireEvent) {
        if (type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        }
        net.minecraft.world.entity.Entity entityHandle = new net.minecraft.world.entity.Entity(uuid);
        CraftEntity entity = type == EntityType.ARMOR_STAND ? new CraftArmorStand(this, entityHandle)
                : type.isAlive() ? new CraftCreature(this, type, entityHandle) : new CraftEntity(this, type, entityHandle);
        entity.teleport(location);
        getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4).load();
        if (fireEvent && entity instanceof LivingEntity) {
            CreatureSpawnEvent event = new CreatureSpawnEvent((LivingEntity) entity);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                entityHandle.discard();
                return entity;
            }
        }
        entities.put(entity.getEntityId(), entity);
        return entity;
    }

    public void addEntity(CraftEntity entity) {
        entities.put(entity.getEntityId(), entity);
    }

    public void removeEntity(CraftEntity entity) {
        entities.remove(entity.getEntityId());
    }

    void tick() {
        for (CraftEntity entity : new ArrayList<>(entities.values())) {
            // Only creatures tick here; a real world ticks every entity in its loaded chunks.
            if (entity instanceof CraftCreature) {
                ((CraftCreature) entity).tick();
            }
        }
    }

    void removePluginChunkTickets(Plugin plugin) {
        for (CraftChunk chunk : chunks.values()) {
            chunk.removePluginChunkTicket(plugin);
        }
    }

    void saveEntities() {
        List<Map<String, Object>> saved = new ArrayList<>();
        for (CraftEntity entity : entities.values()) {
            if (entity instanceof Player || !entity.isPersistent()) {
                continue;
            }
            Location location = entity.getLocation();
            // Only these fields persist here. The real server saves an entity's full data, such as
            // health, equipment and persistent data, with its chunk.
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("type", entity.getType().name());
            values.put("uuid", entity.getUniqueId().toString());
            values.put("location", List.of(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch()));
            values.put("name", entity.getCustomName());
            values.put("tags", new ArrayList<>(entity.getScoreboardTags()));
            saved.add(values);
        }
        YamlConfiguration config = new YamlConfiguration();
        config.set("entities", saved);
        try {
            config.save(entitiesFile);
        } catch (IOException exception) {
            server.getLogger().log(Level.SEVERE, "Could not save " + entitiesFile, exception);
        }
    }

    void loadEntities() {
        List<?> saved = YamlConfiguration.loadConfiguration(entitiesFile).getList("entities");
        for (Object item : saved == null ? List.of() : saved) {
            Map<?, ?> values = (Map<?, ?>) item;
            List<?> at = (List<?>) values.get("location");
            CraftEntity entity = spawn(new Location(this, number(at, 0), number(at, 1), number(at, 2),
                    (float) number(at, 3), (float) number(at, 4)),
                    EntityType.valueOf(String.valueOf(values.get("type"))), UUID.fromString(String.valueOf(values.get("uuid"))), false);
            entity.setCustomName((String) values.get("name"));
            for (Object tag : (List<?>) values.get("tags")) {
                entity.addScoreboardTag(String.valueOf(tag));
            }
        }
    }

    private static double number(List<?> values, int index) {
        return ((Number) values.get(index)).doubleValue();
    }
}
