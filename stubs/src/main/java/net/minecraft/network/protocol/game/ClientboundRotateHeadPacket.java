/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * yHeadRot is the protocol's byte angle, 256 steps a turn.
 */
public record ClientboundRotateHeadPacket(int entityId, byte yHeadRot) implements Packet<ClientGamePacketListener> {

    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
        this(entity.getId(), yHeadRot);
    }

    @Override
    public String toString() {
        return "ClientboundRotateHeadPacket{id=" + entityId + ", yHeadRot=" + yHeadRot + "}";
    }
}
