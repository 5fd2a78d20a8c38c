/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public final class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    private final List<Entry> entries = new ArrayList<>();

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = EnumSet.copyOf(actions);
        for (ServerPlayer player : players) {
            entries.add(new Entry(player.getUUID(), player.getGameProfile()));
        }
    }

    @Override
    public String toString() {
        return "ClientboundPlayerInfoUpdatePacket{actions=" + actions + ", entries=" + entries + "}";
    }

    public enum Action {
        ADD_PLAYER,
        UPDATE_LISTED
    }

    /**
     * Keeps only each player's UUID and profile, where Minecraft's entry also carries the listed
     * flag, latency, game mode and display name.
     */
    public record Entry(UUID profileId, GameProfile profile) {

        @Override
        public String toString() {
            return "{name=" + profile.getName() + ", uuid=" + profileId
                    + ", textures=" + !profile.getProperties().get("textures").isEmpty() + "}";
        }
    }
}
