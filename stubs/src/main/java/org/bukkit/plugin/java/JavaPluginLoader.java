/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Makes plug-in instances and switches them on and off for the server.
 */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    /**
     * Source is the jar or folder the plug-in came from, or null for one built into the server.
     */
    public static JavaPlugin create(Class<? extends JavaPlugin> main, PluginDescriptionFile description,
                                    File source, File dataFolder, ClassLoader classLoader, Logger logger) throws ReflectiveOperationException {
        JavaPlugin plugin = main.getDeclaredConstructor().newInstance();
        plugin.description = description;
        plugin.source = source;
        plugin.dataFolder = dataFolder;
        plugin.classLoader = classLoader;
        plugin.logger = logger;
        return plugin;
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
