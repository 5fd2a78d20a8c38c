/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.scoreboard;

public interface Team {
    NameTagVisibility getNameTagVisibility();

    void setNameTagVisibility(NameTagVisibility visibility);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);
}
