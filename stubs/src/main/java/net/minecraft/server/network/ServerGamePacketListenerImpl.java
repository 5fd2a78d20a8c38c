/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's connection: every packet sent goes to the sink the server gave it.
 */
public final class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Consumer<Packet<?>> sink;

    public ServerGamePacketListenerImpl(ServerPlayer player, Consumer<Packet<?>> sink) {
        this.player = player;
        this.sink = sink;
    }

    public void send(Packet<?> packet) {
        sink.accept(packet);
    }
}
