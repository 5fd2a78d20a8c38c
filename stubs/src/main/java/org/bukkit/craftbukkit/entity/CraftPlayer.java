/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit.entity;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player who joined: its handle is a ServerPlayer whose connection records and prints each
 * packet sent to it. Offline-mode UUID from the name.
 */
public class CraftPlayer extends CraftLivingEntity implements Player {
    private final CraftServer server;
    private final String name;
    private final List<Packet<?>> packets = Collections.synchronizedList(new ArrayList<>());
    private boolean online = true;

    public CraftPlayer(CraftServer server, CraftWorld world, String name) {
        super(world, EntityType.PLAYER, new ServerPlayer(server.getServer(), world.getHandle(),
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name),
                ClientInformation.createDefault()));
        this.server = server;
        this.name = name;
        getHandle().connection = new ServerGamePacketListenerImpl(getHandle(), packet -> {
            packets.add(packet);
            server.print("[packet to " + name + "] " + packet);
        });
    }

    @Override
    public ServerPlayer getHandle() {
        return (ServerPlayer) handle;
    }

    /**
     * Every packet sent to this player, oldest first.
     */
    public List<Packet<?>> getSentPackets() {
        return packets;
    }

    public void quit() {
        online = false;
        remove();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            server.print("[to " + name + "] " + message);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        // An operator gets every permission here, even one whose default is false. On the server
        // an operator gets only those whose default is true or operator.
        return isOp() || server.getPluginManager().isPermittedByDefault(permission);
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public void setOp(boolean op) {
        server.setOp(name, op);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0.0D, 1.62D * scale(), 0.0D);
    }
}
