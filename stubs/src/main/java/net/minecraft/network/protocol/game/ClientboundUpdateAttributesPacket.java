/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Takes a snapshot of the attributes' values when it is built.
 */
public final class ClientboundUpdateAttributesPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final List<AttributeSnapshot> values = new ArrayList<>();

    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> attributes) {
        this.entityId = entityId;
        for (AttributeInstance attribute : attributes) {
            values.add(new AttributeSnapshot(attribute.getAttribute(), attribute.getBaseValue()));
        }
    }

    @Override
    public String toString() {
        return "ClientboundUpdateAttributesPacket{id=" + entityId + ", attributes=" + values + "}";
    }

    public record AttributeSnapshot(Attribute attribute, double base) {

        @Override
        public String toString() {
            return attribute.id() + "=" + base;
        }
    }
}
