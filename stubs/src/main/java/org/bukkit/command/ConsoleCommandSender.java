/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
