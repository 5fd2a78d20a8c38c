/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.scoreboard;

public enum NameTagVisibility {
    ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM
}
