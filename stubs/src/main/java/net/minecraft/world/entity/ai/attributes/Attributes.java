/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute SCALE = new Attribute("scale", 1.0D);

    private Attributes() {
    }
}
