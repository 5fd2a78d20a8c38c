/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.network.protocol;

/**
 * A packet to the client. Each stand-in packet's toString shows its simple class name and fields.
 */
public interface Packet<T> {
}
