/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {

    public ClientboundPlayerInfoRemovePacket {
        profileIds = List.copyOf(profileIds);
    }

    @Override
    public String toString() {
        return "ClientboundPlayerInfoRemovePacket{profileIds=" + profileIds + "}";
    }
}
