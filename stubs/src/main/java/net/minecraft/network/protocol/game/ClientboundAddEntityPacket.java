/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot,
        EntityType<?> type, int data, Vec3 movement, double yHeadRot) implements Packet<ClientGamePacketListener> {

    @Override
    public String toString() {
        return "ClientboundAddEntityPacket{id=" + id + ", uuid=" + uuid + ", type=" + type + ", x=" + x + ", y=" + y
                + ", z=" + z + ", yRot=" + yRot + ", xRot=" + xRot + ", headYaw=" + yHeadRot + "}";
    }
}
