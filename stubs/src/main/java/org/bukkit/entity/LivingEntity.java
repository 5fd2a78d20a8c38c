/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    Location getEyeLocation();

    boolean getRemoveWhenFarAway();

    void setRemoveWhenFarAway(boolean remove);

    EntityEquipment getEquipment();

    boolean hasAI();

    void setAI(boolean ai);

    boolean isCollidable();

    void setCollidable(boolean collidable);

    AttributeInstance getAttribute(Attribute attribute);
}
