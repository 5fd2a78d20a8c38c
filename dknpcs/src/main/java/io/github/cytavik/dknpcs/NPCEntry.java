/*
 * Mutable runtime record for one NPC. It pairs the configured settings with handles to what is
 * spawned for it: the Bukkit entity, hologram armor stands, a chunk, a native player object and
 * its UUID. It also keeps a spawn token, a death counter and timestamps. Only id and name are
 * fixed after construction, and the defaults give a player-type NPC with a visible name at scale
 * 1.0.
 */
package io.github.cytavik.dknpcs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;

final class NPCEntry {

    final String id;
    final String name;
    String skin;
    String skinValue;
    String skinSignature;
    String entityType = "PLAYER";
    Location location;
    final List<String> actions = new ArrayList<String>();
    final List<String> lines = new ArrayList<String>();
    final Map<String, String> equipment = new LinkedHashMap<String, String>();
    final Map<String, String> poses = new LinkedHashMap<String, String>();
    final List<ArmorStand> holograms = new ArrayList<ArmorStand>();
    boolean lookAtPlayer;
    boolean nameVisible = true;
    boolean nameHologram;
    boolean glowing;
    boolean gravity;
    boolean baby;
    boolean silent;
    double scale = 1.0;
    Entity bukkitEntity;
    Chunk ticketChunk;
    Object nativePlayer;
    UUID nativeEntityUuid;
    int spawnToken;
    int consecutiveEntityDeaths;
    long entitySpawnedAtMillis;
    long nextEntityRespawnAtMillis;

    NPCEntry(String name, String skin, Location location) {
        // The id is the name lower-cased with Locale.ROOT, so "Guard" and "GUARD" both give id
        // "guard". A null name gives id "npc" while name stays null.
        this(name == null ? "npc" : name.toLowerCase(Locale.ROOT), name, skin, location);
    }

    NPCEntry(String id, String name, String skin, Location location) {
        this.id = id;
        this.name = name;
        this.skin = skin;
        this.location = location;
    }

    /**
     * Compares against "PLAYER" ignoring case. A null entityType returns false.
     */
    boolean isPlayer() {
        return "PLAYER".equalsIgnoreCase(entityType);
    }
}
