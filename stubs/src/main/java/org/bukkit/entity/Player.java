/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends LivingEntity, CommandSender {
    boolean isOnline();

    void setOp(boolean op);

    boolean performCommand(String command);

    Scoreboard getScoreboard();
}
