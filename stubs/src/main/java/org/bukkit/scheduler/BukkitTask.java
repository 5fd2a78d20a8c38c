/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
