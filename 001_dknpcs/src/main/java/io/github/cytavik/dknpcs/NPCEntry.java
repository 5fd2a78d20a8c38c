/*
 * Mutable state for one NPC: its identity, skin and position, action and text lists, hologram
 * stands, display flags and handles to whatever entity currently shows the NPC.
 */
package io.github.cytavik.dknpcs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

final class NPCEntry {
    final String name;
    String skin;
    Location location;
    final List<String> actions = new ArrayList<>();
    final List<String> lines = new ArrayList<>();
    final List<ArmorStand> holograms = new ArrayList<>();
    boolean lookAtPlayer;
    /**
     * NPCs start with their name shown.
     */
    boolean nameVisible = true;
    Object nativePlayer;
    UUID nativeEntityUuid;
    ArmorStand standNpc;
    int spawnToken;

    NPCEntry(final String name, final String skin, final Location location) {
        this.name = name;
        this.skin = skin;
        this.location = location;
    }
}
