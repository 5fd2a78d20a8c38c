/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.server.level;

import org.bukkit.World;

public final class ServerLevel {
    private final World world;

    public ServerLevel(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
