/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String id, double defaultValue) {
}
