/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Bukkit's Entity extends CommandSender and Nameable; this stub extends neither.
 */
public interface Entity {
    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    String getName();

    World getWorld();

    Location getLocation();

    boolean teleport(Location location);

    void setRotation(float yaw, float pitch);

    String getCustomName();

    void setCustomName(String name);

    boolean isCustomNameVisible();

    void setCustomNameVisible(boolean visible);

    boolean isDead();

    boolean isValid();

    void remove();

    boolean isInvulnerable();

    void setInvulnerable(boolean invulnerable);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);

    boolean isGlowing();

    void setGlowing(boolean glowing);

    boolean hasGravity();

    void setGravity(boolean gravity);

    boolean isSilent();

    void setSilent(boolean silent);

    boolean isPersistent();

    void setPersistent(boolean persistent);

    double getWidth();

    double getHeight();
}
