/* Stand-in for the Minecraft server internals as Paper runs them (Mojang mappings): only what DKNPCs calls. */
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {

    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
