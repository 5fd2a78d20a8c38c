/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftPluginManager;

public class HandlerList {

    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() != null) {
            ((CraftPluginManager) Bukkit.getPluginManager()).unregister(listener);
        }
    }
}
