/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * An entity of the world around its server handle, which holds its network id, UUID, position,
 * rotation, invulnerability, removal and attributes.
 */
public class CraftEntity implements Entity {
    protected final CraftWorld world;
    protected final net.minecraft.world.entity.Entity handle;
    private final EntityType type;
    private final Set<String> tags = new LinkedHashSet<>();
    private String customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean gravity = true;
    private boolean silent;
    private boolean persistent = true;

    public CraftEntity(CraftWorld world, EntityType type, net.minecraft.world.entity.Entity handle) {
        this.world = world;
        this.type = type;
        this.handle = handle;
    }

    public net.minecraft.world.entity.Entity getHandle() {
        return handle;
    }

    @Override
    public int getEntityId() {
        return handle.getId();
    }

    @Override
    public UUID getUniqueId() {
        return handle.getUUID();
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public String getName() {
        // Without a custom name this gives the enum constant, such as ZOMBIE, where the server
        // gives the type's display name, such as Zombie.
        return customName != null ? customName : type.name();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, handle.getX(), handle.getY(), handle.getZ(), handle.getYRot(), handle.getXRot());
    }

    @Override
    public boolean teleport(Location location) {
        if (isDead()) {
            return false;
        }
        // The location's world is never read, so the entity stays in its own world. The server
        // would move it to the location's world.
        handle.setPos(location.getX(), location.getY(), location.getZ());
        setRotation(location.getYaw(), location.getPitch());
        return true;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        handle.setYRot(yaw);
        handle.setXRot(pitch);
        handle.setYHeadRot(yaw);
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    @Override
    public boolean isDead() {
        return !handle.isAlive();
    }

    @Override
    public boolean isValid() {
        // True for any entity whose handle is alive. On the server it is also false for an entity
        // that is not in a world or whose chunk is not loaded.
        return !isDead();
    }

    @Override
    public void remove() {
        handle.discard();
        world.removeEntity(this);
    }

    /**
     * A hit by another entity: fires the damage event and, when it is not cancelled and this
     * entity is not invulnerable, applies the damage. True when damage was applied.
     */
    public boolean hurt(Entity damager, double amount) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, this, amount);
        world.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled() || isInvulnerable() || isDead()) {
            return false;
        }
        applyDamage(event.getDamage());
        return true;
    }

    /**
     * An entity without health breaks at the first hit.
     */
    protected void applyDamage(double amount) {
        remove();
    }

    @Override
    public boolean isInvulnerable() {
        return handle.isInvulnerable();
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        handle.setInvulnerable(invulnerable);
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    @Override
    public boolean removeScoreboardTag(String tag) {
        return tags.remove(tag);
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public double getWidth() {
        return size()[0] * scale();
    }

    @Override
    public double getHeight() {
        return size()[1] * scale();
    }

    /**
     * The size factor over the type's base size.
     */
    protected double scale() {
        return 1.0D;
    }

    private double[] size() {
        switch (type) {
            case ARMOR_STAND:
                return new double[]{0.5D, 1.975D};
            case COW:
                return new double[]{0.9D, 1.4D};
            case PIG:
                return new double[]{0.9D, 0.9D};
            case SHEEP:
                return new double[]{0.9D, 1.3D};
            case CHICKEN:
                return new double[]{0.4D, 0.7D};
            case WOLF:
                return new double[]{0.6D, 0.85D};
            case MINECART:
                return new double[]{0.98D, 0.7D};
            case PLAYER:
                return new double[]{0.6D, 1.8D};
            default:
                return new double[]{0.6D, 1.95D};
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + getEntityId() + ", type=" + type + "}";
    }
}
