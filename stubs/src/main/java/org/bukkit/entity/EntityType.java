/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND(true), ZOMBIE(true), VILLAGER(true), COW(true), PIG(true), SHEEP(true), CHICKEN(true),
    WOLF(true), MINECART(false), PLAYER(true);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}
