/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.server;

public final class MinecraftServer {
}
