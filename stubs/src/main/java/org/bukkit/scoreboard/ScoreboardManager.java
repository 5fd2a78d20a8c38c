/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
