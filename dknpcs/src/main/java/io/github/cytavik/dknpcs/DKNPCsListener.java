/*
 * Forwards six Bukkit events straight to matching handler methods on the plugin and holds no state
 * of its own; it has effect only once it is registered as a listener.
 */
package io.github.cytavik.dknpcs;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.server.ServerCommandEvent;

final class DKNPCsListener implements Listener {
    private final DKNPCsPlugin plugin;

    DKNPCsListener(DKNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled false runs last and also receives spawns that other listeners
     * cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitNpcSpawn(CreatureSpawnEvent event) {
        plugin.onBukkitNpcSpawn(event);
    }

    /**
     * HIGHEST runs after lower priorities; without ignoreCancelled, damage events and server
     * command events are forwarded even when already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onProtectedNpcDamage(EntityDamageEvent event) {
        plugin.onProtectedNpcDamage(event);
    }

    /**
     * ignoreCancelled true skips events that an earlier listener already cancelled; the target and
     * player-command handlers below do the same.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBukkitNpcInteract(PlayerInteractEntityEvent event) {
        plugin.onBukkitNpcInteract(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBukkitNpcTarget(EntityTargetEvent event) {
        plugin.onBukkitNpcTarget(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerKillCommand(PlayerCommandPreprocessEvent event) {
        plugin.onPlayerKillCommand(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerKillCommand(ServerCommandEvent event) {
        plugin.onServerKillCommand(event);
    }
}
