/* Stand-in for the Paper-only server API: only what DKNPCs calls. */
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * A player's client clicked an entity id the server does not know.
 */
public class PlayerUseUnknownEntityEvent extends PlayerEvent {
    private final int entityId;
    private final boolean attack;

    public PlayerUseUnknownEntityEvent(Player who, int entityId, boolean attack) {
        super(who);
        this.entityId = entityId;
        this.attack = attack;
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isAttack() {
        return attack;
    }
}
