/*
 * Holds one NPC's saved settings in final fields: its id and name, skin data, entity type,
 * position and rotation in a named world, action and text lines, equipment and pose maps, and
 * display flags. The constructor copies every list and map it is given and normalises two values,
 * so later changes to the caller's collections do not reach this object.
 */
package io.github.cytavik.dknpcs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NPCData {

    final String id;
    final String name;
    final String skin;
    final String skinValue;
    final String skinSignature;
    final String entityType;
    final String world;
    final double x;
    final double y;
    final double z;
    final float yaw;
    final float pitch;
    final List<String> actions;
    final List<String> lines;
    final Map<String, String> equipment;
    final Map<String, String> poses;
    final boolean lookAtPlayer;
    final boolean nameVisible;
    final boolean nameHologram;
    final boolean glowing;
    final boolean gravity;
    final boolean baby;
    final boolean silent;
    final double scale;

    NPCData(String id, String name, String skin, String skinValue, String skinSignature, String entityType, String world,
            double x, double y, double z, float yaw, float pitch,
            List<String> actions, List<String> lines, Map<String, String> equipment, Map<String, String> poses,
            boolean lookAtPlayer, boolean nameVisible, boolean nameHologram, boolean glowing,
            boolean gravity, boolean baby, boolean silent, double scale) {
        this.id = id;
        this.name = name;
        this.skin = skin;
        this.skinValue = skinValue;
        this.skinSignature = skinSignature;
        // A null, empty or whitespace-only type falls back to "PLAYER". Any other value is kept
        // exactly as passed, without trimming.
        this.entityType = entityType == null || entityType.trim().isEmpty() ? "PLAYER" : entityType;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        // Each list and map is copied so this object owns its own collections. Passing a null
        // collection throws NullPointerException here.
        this.actions = new ArrayList<>(actions);
        this.lines = new ArrayList<>(lines);
        this.equipment = new LinkedHashMap<>(equipment);
        this.poses = new LinkedHashMap<>(poses);
        this.lookAtPlayer = lookAtPlayer;
        this.nameVisible = nameVisible;
        this.nameHologram = nameHologram;
        this.glowing = glowing;
        this.gravity = gravity;
        this.baby = baby;
        this.silent = silent;
        // Clamps scale into 0.1..16.0. For example, 0.0 becomes 0.1, 20.0 becomes 16.0 and 2.5
        // stays 2.5.
        this.scale = Math.max(0.1, Math.min(16.0, scale));
    }
}
