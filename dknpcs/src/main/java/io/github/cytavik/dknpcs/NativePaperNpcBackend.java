/*
 * Shows player-shaped NPCs by building a ServerPlayer by hand and sending each nearby player the
 * packets that make it appear, through that player's own connection. spawn fetches skin textures
 * on an async task when none are stored, then calls build on the main thread. build registers the
 * entry in the viewers map and runs the first refresh. From then on, refreshNearbyViewers re-runs
 * refresh with the caller's range, so each NPC's set of viewers matches who is near it. lookAt,
 * despawn, isNpc and the click handler all work through that same map, and shutdown despawns every
 * entry before unregistering the listener.
 */
package io.github.cytavik.dknpcs;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import com.destroystokyo.paper.event.player.PlayerUseUnknownEntityEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Player NPCs as fake ServerPlayers that the server neither ticks nor lists among the world's
 * entities. Each viewer is sent the packets through its own connection.
 */
final class NativePaperNpcBackend implements Listener {
    /**
     * Kept squared so it compares directly with Location.distanceSquared without a square root: a
     * 96-block radius (9216), used only for the first refresh in build.
     */
    private static final double SPAWN_RANGE_SQUARED = 96.0 * 96.0;

    private final DKNPCsPlugin plugin;
    private final MinecraftServer server;
    /**
     * Spawned NPCs and the players each one is shown to.
     */
    private final Map<NPCEntry, Set<UUID>> viewers = new LinkedHashMap<>();

    private NativePaperNpcBackend(DKNPCsPlugin plugin, MinecraftServer server) {
        this.plugin = plugin;
        this.server = server;
    }

    /**
     * Unwraps CraftServer to the MinecraftServer that the ServerPlayer constructor needs, and
     * registers the backend so onUnknownEntityUse receives click events.
     */
    static NativePaperNpcBackend create(DKNPCsPlugin plugin) {
        NativePaperNpcBackend backend = new NativePaperNpcBackend(plugin,
                ((CraftServer) Bukkit.getServer()).getServer());
        Bukkit.getPluginManager().registerEvents(backend, plugin);
        return backend;
    }

    /**
     * Without stored textures the skin is looked up off the main thread; the NPC is built back on
     * the main thread, unless the entry was respawned or removed meanwhile.
     */
    void spawn(NPCEntry entry, CommandSender feedback, int spawnToken) {
        String skin = entry.skin;
        // With textures already stored, or no skin name at all, there is nothing to fetch, so the
        // NPC is built at once on the caller's thread.
        if (entry.skinValue != null || skin == null || skin.trim().isEmpty()) {
            build(entry, feedback);
            return;
        }
        // profile.complete(true) can wait on a remote lookup, which is why it runs on an async
        // task and not on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ProfileProperty found = null;
            try {
                PlayerProfile profile = Bukkit.createProfile(skin);
                // If the profile cannot be completed, found stays null and the NPC is later built
                // with no textures property.
                if (profile.complete(true)) {
                    for (ProfileProperty property : profile.getProperties()) {
                        // The loop does not break, so if several properties are named textures,
                        // the last one wins.
                        if ("textures".equals(property.getName())) {
                            found = property;
                        }
                    }
                }
            } catch (Throwable throwable) {
                // Any failure, Errors included, is only logged; the main-thread task below still
                // runs and builds the NPC without a skin.
                plugin.getLogger().warning("Falha ao buscar a skin '" + skin + "': " + throwable);
            }
            // Copies the result into an effectively final local so the main-thread lambda can
            // capture it.
            ProfileProperty textures = found;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // plugin.isCurrentSpawn decides whether this lookup still belongs to the entry's
                // latest spawn; if not, neither the textures nor the NPC are applied.
                if (!plugin.isCurrentSpawn(entry, spawnToken)) {
                    return;
                }
                if (textures != null) {
                    // Storing the textures on the entry means a later respawn takes the fast path
                    // at the top of spawn and skips the lookup.
                    entry.skinValue = textures.getValue();
                    entry.skinSignature = textures.getSignature();
                }
                build(entry, feedback);
            });
        });
    }

    private void build(NPCEntry entry, CommandSender feedback) {
        try {
            Location location = entry.location;
            // The profile name is the one the hidden-name team holds.
            GameProfile profile = new GameProfile(UUID.randomUUID(), plugin.scoreboardEntryName(entry.id));
            if (entry.skinValue != null) {
                profile.getProperties().put("textures",
                        new Property("textures", entry.skinValue, entry.skinSignature));
            }
            ServerPlayer npc = new ServerPlayer(server, ((CraftWorld) location.getWorld()).getHandle(),
                    profile, ClientInformation.createDefault());
            npc.setPos(location.getX(), location.getY(), location.getZ());
            rotate(npc, location.getYaw(), location.getPitch());
            // Only the server-side base value is set here; viewers learn of it from show, which
            // sends it only when the scale is not 1.0.
            npc.getAttribute(Attributes.SCALE).setBaseValue(entry.scale);
            entry.nativePlayer = npc;
            // Both values are kept on the entry: the ServerPlayer is read back by every later
            // call, and the UUID is what isNpc matches Bukkit entities against.
            entry.nativeEntityUuid = npc.getUUID();
            Set<UUID> seen = new HashSet<>();
            // The entry must be in the map before refresh fills its seen set, so later refreshes
            // and despawn can find it.
            viewers.put(entry, seen);
            refresh(entry, seen, SPAWN_RANGE_SQUARED);
            plugin.send(feedback, "npc-created", "name", entry.name, "skin", entry.skin);
            plugin.onNativeNpcSpawned(entry);
        } catch (Throwable throwable) {
            // A failure after nativePlayer was set goes through despawn, so players already shown
            // the NPC get hide packets and the map entry is dropped.
            if (entry.nativePlayer != null) {
                despawn(entry);
            }
            plugin.send(feedback, "npc-create-native-failed", "error", plugin.rootMessage(throwable));
            plugin.getLogger().log(Level.WARNING,
                    "Falha ao criar NPC player nativo '" + entry.name + "'; nenhum ArmorStand sera criado.",
                    throwable);
        }
    }

    /**
     * Walks every spawned NPC with the same range; each call sends packets only to players who
     * crossed the range since the last call.
     */
    void refreshNearbyViewers(double rangeSquared) {
        for (Map.Entry<NPCEntry, Set<UUID>> spawned : viewers.entrySet()) {
            refresh(spawned.getKey(), spawned.getValue(), rangeSquared);
        }
    }

    /**
     * Shows the NPC to players in its world within range and hides it from those who left the
     * range or the world; players who left the server are only forgotten.
     */
    private void refresh(NPCEntry entry, Set<UUID> seen, double rangeSquared) {
        ServerPlayer npc = (ServerPlayer) entry.nativePlayer;
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            online.add(id);
            // The world check comes first because Bukkit's distanceSquared throws when the two
            // locations are in different worlds.
            boolean inRange = player.getWorld().equals(entry.location.getWorld())
                    && player.getLocation().distanceSquared(entry.location) <= rangeSquared;
            // seen.add is true only for a newcomer, so show is sent once on entering range. With a
            // range of 9216, a player 50 blocks away (2500) is shown on the first call and gets
            // nothing on the next.
            if (inRange && seen.add(id)) {
                show(entry, npc, player);
            } else if (!inRange && seen.remove(id)) {
                hide(npc, player);
            }
        }
        // Players who went offline are dropped from seen without packets, since they no longer
        // have a connection to send to.
        seen.retainAll(online);
    }

    private void show(NPCEntry entry, ServerPlayer npc, Player viewer) {
        // The player-info entry with the profile has to arrive before the spawn packet, because
        // the client needs the profile to render a player entity.
        send(viewer, new ClientboundPlayerInfoUpdatePacket(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER), List.of(npc)));
        send(viewer, new ClientboundAddEntityPacket(npc.getId(), npc.getUUID(), npc.getX(), npc.getY(),
                npc.getZ(), npc.getXRot(), npc.getYRot(), EntityType.PLAYER, 0, Vec3.ZERO, npc.getYHeadRot()));
        // Head yaw is sent as its own packet in the byte angle form.
        send(viewer, new ClientboundRotateHeadPacket(npc, angle(npc.getYHeadRot())));
        // The attribute packet is skipped at the default scale of 1.0.
        if (entry.scale != 1.0D) {
            send(viewer, new ClientboundUpdateAttributesPacket(npc.getId(),
                    List.of(npc.getAttribute(Attributes.SCALE))));
        }
    }

    private void hide(ServerPlayer npc, Player viewer) {
        // Removes the entity first, then the player-info entry that show added.
        send(viewer, new ClientboundRemoveEntitiesPacket(npc.getId()));
        send(viewer, new ClientboundPlayerInfoRemovePacket(List.of(npc.getUUID())));
    }

    private void send(Player viewer, Packet<?> packet) {
        ((CraftPlayer) viewer).getHandle().connection.send(packet);
    }

    /**
     * Online players the NPC is shown to.
     */
    private List<Player> viewersOf(NPCEntry entry) {
        // seen is null for an entry that was never built or has been despawned, which gives an
        // empty list; only players still online are returned.
        Set<UUID> seen = viewers.get(entry);
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (seen != null && seen.contains(player.getUniqueId())) {
                players.add(player);
            }
        }
        return players;
    }

    void lookAt(NPCEntry entry, Location location) {
        ServerPlayer npc = (ServerPlayer) entry.nativePlayer;
        // Updates the server-side angles too, so a player who enters range later is shown the NPC
        // already facing the new way.
        rotate(npc, location.getYaw(), location.getPitch());
        byte yaw = angle(location.getYaw());
        byte pitch = angle(location.getPitch());
        for (Player viewer : viewersOf(entry)) {
            send(viewer, new ClientboundRotateHeadPacket(npc, yaw));
            // The Rot packet carries the body yaw and pitch, while the head packet turns the head;
            // the true argument is the on-ground flag.
            send(viewer, new ClientboundMoveEntityPacket.Rot(npc.getId(), yaw, pitch, true));
        }
    }

    /**
     * The head yaw is kept equal to the body yaw.
     */
    private static void rotate(ServerPlayer npc, float yaw, float pitch) {
        npc.setYRot(yaw);
        npc.setXRot(pitch);
        npc.setYHeadRot(yaw);
    }

    /**
     * Degrees as the protocol's byte angle, 256 steps a turn.
     */
    private static byte angle(float degrees) {
        // For example, 90° becomes 90*256/360 = 64, and -90° becomes -64. 270° gives 192, which
        // the byte cast wraps to -64, the same direction as -90°.
        return (byte) Math.floor(degrees * 256.0F / 360.0F);
    }

    void despawn(NPCEntry entry) {
        ServerPlayer npc = (ServerPlayer) entry.nativePlayer;
        // npc is null if the entry was never built or was already despawned; the map entry and the
        // fields are still cleared, so calling despawn twice is harmless.
        if (npc != null) {
            for (Player viewer : viewersOf(entry)) {
                hide(npc, viewer);
            }
        }
        viewers.remove(entry);
        entry.nativePlayer = null;
        entry.nativeEntityUuid = null;
    }

    /**
     * Marks the NPC invulnerable again on every call and reports isAlive. nativePlayer must be set
     * before this is called.
     */
    boolean protectAndIsAlive(NPCEntry entry) {
        ServerPlayer npc = (ServerPlayer) entry.nativePlayer;
        npc.setInvulnerable(true);
        return npc.isAlive();
    }

    /**
     * A linear scan over the spawned NPCs. An entry with a null nativeEntityUuid never matches.
     */
    boolean isNpc(Entity entity) {
        for (NPCEntry entry : viewers.keySet()) {
            if (entity.getUniqueId().equals(entry.nativeEntityUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The server knows no entity with an NPC's id, so Paper reports clicks on it here.
     */
    @EventHandler
    public void onUnknownEntityUse(PlayerUseUnknownEntityEvent event) {
        // Loops over a copy of the keys, so the map can change during executeActions without
        // breaking the iteration; the loop ends at the first match.
        for (NPCEntry entry : new ArrayList<>(viewers.keySet())) {
            // Matches on the numeric entity id that the click packet carries. Attacks and other
            // uses become the attack and interact action kinds.
            if (((ServerPlayer) entry.nativePlayer).getId() == event.getEntityId()) {
                plugin.executeActions(entry, event.getPlayer(), event.isAttack() ? "attack" : "interact");
                return;
            }
        }
    }

    void shutdown() {
        // Uses a copy because despawn removes each entry from viewers while the loop runs.
        for (NPCEntry entry : new ArrayList<>(viewers.keySet())) {
            despawn(entry);
        }
        HandlerList.unregisterAll(this);
    }
}
