/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit.entity;

import net.minecraft.world.entity.ai.attributes.Attributes;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    private final Equipment equipment = new Equipment();
    /**
     * Every type starts at 20 health, where the server starts each at its type's maximum, such as
     * 10 for a cow or 4 for a chicken.
     */
    private double health = 20.0D;
    private boolean removeWhenFarAway = true;
    private boolean ai = true;
    private boolean collidable = true;

    public CraftLivingEntity(CraftWorld world, EntityType type, net.minecraft.world.entity.Entity handle) {
        super(world, type, handle);
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0.0D, getHeight() * 0.85D, 0.0D);
    }

    /**
     * Health goes down to 0; a mob at 0 dies, a player stays.
     */
    @Override
    protected void applyDamage(double amount) {
        // The full amount is taken on every hit, with no armor reduction and no invulnerability
        // ticks, and a player at 0 does not die, unlike on the server.
        health = Math.max(0.0D, health - amount);
        if (health == 0.0D && !(this instanceof Player)) {
            remove();
        }
    }

    @Override
    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
        removeWhenFarAway = remove;
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public boolean hasAI() {
        return ai;
    }

    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    @Override
    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute other than SCALE gives null, where the server returns an instance for each
        // attribute the type has, such as max health.
        return attribute == Attribute.SCALE ? new Instance(attribute, handle.getAttribute(Attributes.SCALE)) : null;
    }

    @Override
    protected double scale() {
        return handle.getAttribute(Attributes.SCALE).getValue();
    }

    /**
     * An attribute of the handle.
     */
    public static final class Instance implements AttributeInstance {
        private final Attribute attribute;
        private final net.minecraft.world.entity.ai.attributes.AttributeInstance handle;

        Instance(Attribute attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance handle) {
            this.attribute = attribute;
            this.handle = handle;
        }

        @Override
        public Attribute getAttribute() {
            return attribute;
        }

        @Override
        public double getBaseValue() {
            return handle.getBaseValue();
        }

        @Override
        public void setBaseValue(double value) {
            handle.setBaseValue(value);
        }

        @Override
        public double getValue() {
            return handle.getValue();
        }
    }

    /**
     * Helmet, chestplate, leggings, boots, main hand and off hand.
     */
    public static final class Equipment implements EntityEquipment {
        private final ItemStack[] items = new ItemStack[6];

        @Override
        public ItemStack getHelmet() {
            return items[0];
        }

        @Override
        public void setHelmet(ItemStack item) {
            items[0] = item;
        }

        @Override
        public ItemStack getChestplate() {
            return items[1];
        }

        @Override
        public void setChestplate(ItemStack item) {
            items[1] = item;
        }

        @Override
        public ItemStack getLeggings() {
            return items[2];
        }

        @Override
        public void setLeggings(ItemStack item) {
            items[2] = item;
        }

        @Override
        public ItemStack getBoots() {
            return items[3];
        }

        @Override
        public void setBoots(ItemStack item) {
            items[3] = item;
        }

        @Override
        public ItemStack getItemInHand() {
            return items[4];
        }

        @Override
        public void setItemInHand(ItemStack item) {
            items[4] = item;
        }

        @Override
        public ItemStack getItemInOffHand() {
            return items[5];
        }

        @Override
        public void setItemInOffHand(ItemStack item) {
            items[5] = item;
        }
    }
}
