/*
 * Cancellable Bukkit event fired when a player clicks an NPC; it is built only inside this package
 * and exposes read-only data, with the cancelled flag as the only state listeners can change.
 */
package io.github.cytavik.dknpcs;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class DKNPCClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String npcName;
    private final String npcSkin;
    private final Location npcLocation;
    private final String clickType;
    private boolean cancelled;

    DKNPCClickEvent(final Player player, final String npcName, final String npcSkin, final Location npcLocation, final String clickType) {
        this.player = player;
        this.npcName = npcName;
        this.npcSkin = npcSkin;
        this.npcLocation = npcLocation;
        // A null click type is stored as "click", so getClickType never returns null.
        this.clickType = clickType == null ? "click" : clickType;
    }

    public Player getPlayer() {
        return player;
    }

    public String getNPCName() {
        return npcName;
    }

    public String getNPCSkin() {
        return npcSkin;
    }

    public Location getNPCLocation() {
        // Returns a copy so listeners cannot move the stored location; null stays null.
        return npcLocation == null ? null : npcLocation.clone();
    }

    public String getClickType() {
        return clickType;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit's event system looks up this static method to register listeners; it must return the
     * same list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
