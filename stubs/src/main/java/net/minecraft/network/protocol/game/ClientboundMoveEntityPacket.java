/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * A relative move or turn of an entity; angles are the protocol's bytes, 256 steps a turn.
 */
public abstract class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    protected final int entityId;
    protected final byte yRot;
    protected final byte xRot;
    protected final boolean onGround;

    protected ClientboundMoveEntityPacket(int entityId, byte yRot, byte xRot, boolean onGround) {
        this.entityId = entityId;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    public static final class Rot extends ClientboundMoveEntityPacket {

        public Rot(int entityId, byte yRot, byte xRot, boolean onGround) {
            super(entityId, yRot, xRot, onGround);
        }

        @Override
        public String toString() {
            return "ClientboundMoveEntityPacket.Rot{id=" + entityId + ", yRot=" + yRot + ", xRot=" + xRot
                    + ", onGround=" + onGround + "}";
        }
    }
}
