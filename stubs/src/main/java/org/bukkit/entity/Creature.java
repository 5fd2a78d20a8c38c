/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.entity;

public interface Creature extends LivingEntity {
    LivingEntity getTarget();

    void setTarget(LivingEntity target);
}
