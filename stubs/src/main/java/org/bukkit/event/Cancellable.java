/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
