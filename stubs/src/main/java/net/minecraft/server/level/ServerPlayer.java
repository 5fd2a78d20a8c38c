/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

/**
 * A player entity. The server gives a real player a connection; a fake one has none until a
 * plug-in gives it one.
 */
public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;
    private final ServerLevel level;
    private final GameProfile gameProfile;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(gameProfile.getId());
        this.level = level;
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public ServerLevel serverLevel() {
        return level;
    }
}
