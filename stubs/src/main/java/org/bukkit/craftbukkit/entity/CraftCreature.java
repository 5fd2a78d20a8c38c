/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit.entity;

import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/**
 * A mob: it can target an entity and grows from baby (negative age) to adult unless its age is
 * locked.
 */
public class CraftCreature extends CraftLivingEntity implements Ageable {
    private LivingEntity target;
    private int age;
    private boolean ageLock;

    public CraftCreature(CraftWorld world, EntityType type, net.minecraft.world.entity.Entity handle) {
        super(world, type, handle);
    }

    /**
     * Each call adds one to a negative age until it reaches 0. A positive age, which the server
     * counts down toward 0 each tick, is left as it is here.
     */
    public void tick() {
        if (age < 0 && !ageLock) {
            age++;
        }
    }

    @Override
    protected double scale() {
        return (age < 0 ? 0.5D : 1.0D) * super.scale();
    }

    @Override
    public LivingEntity getTarget() {
        return target;
    }

    @Override
    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    @Override
    public int getAge() {
        return age;
    }

    @Override
    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public boolean isAdult() {
        return age >= 0;
    }

    @Override
    public void setBaby() {
        if (isAdult()) {
            age = -24000;
        }
    }

    @Override
    public void setAdult() {
        if (!isAdult()) {
            age = 0;
        }
    }

    @Override
    public boolean getAgeLock() {
        return ageLock;
    }

    @Override
    public void setAgeLock(boolean lock) {
        ageLock = lock;
    }
}
