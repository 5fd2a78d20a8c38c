/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.event;

public interface Listener {
}
