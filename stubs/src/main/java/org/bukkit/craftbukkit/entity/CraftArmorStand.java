/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit.entity;

import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.util.EulerAngle;

public class CraftArmorStand extends CraftLivingEntity implements ArmorStand {
    /**
     * Every pose starts at zero. On the server only the head and body start there, while the arms
     * and legs start slightly bent, so an untouched stand there reports non-zero arm and leg
     * poses.
     */
    private final EulerAngle[] poses = {EulerAngle.ZERO, EulerAngle.ZERO, EulerAngle.ZERO, EulerAngle.ZERO, EulerAngle.ZERO, EulerAngle.ZERO};
    private boolean visible = true;
    private boolean arms;
    private boolean small;
    private boolean marker;

    public CraftArmorStand(CraftWorld world, net.minecraft.world.entity.Entity handle) {
        super(world, EntityType.ARMOR_STAND, handle);
    }

    /**
     * A marker has no size; a small stand is half as big.
     */
    @Override
    protected double scale() {
        return marker ? 0.0D : (small ? 0.5D : 1.0D) * super.scale();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean hasArms() {
        return arms;
    }

    @Override
    public void setArms(boolean arms) {
        this.arms = arms;
    }

    @Override
    public boolean isSmall() {
        return small;
    }

    @Override
    public void setSmall(boolean small) {
        this.small = small;
    }

    @Override
    public boolean isMarker() {
        return marker;
    }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public EulerAngle getHeadPose() {
        return poses[0];
    }

    @Override
    public void setHeadPose(EulerAngle pose) {
        poses[0] = pose;
    }

    @Override
    public EulerAngle getBodyPose() {
        return poses[1];
    }

    @Override
    public void setBodyPose(EulerAngle pose) {
        poses[1] = pose;
    }

    @Override
    public EulerAngle getLeftArmPose() {
        return poses[2];
    }

    @Override
    public void setLeftArmPose(EulerAngle pose) {
        poses[2] = pose;
    }

    @Override
    public EulerAngle getRightArmPose() {
        return poses[3];
    }

    @Override
    public void setRightArmPose(EulerAngle pose) {
        poses[3] = pose;
    }

    @Override
    public EulerAngle getLeftLegPose() {
        return poses[4];
    }

    @Override
    public void setLeftLegPose(EulerAngle pose) {
        poses[4] = pose;
    }

    @Override
    public EulerAngle getRightLegPose() {
        return poses[5];
    }

    @Override
    public void setRightLegPose(EulerAngle pose) {
        poses[5] = pose;
    }
}
