/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

final class CraftScoreboardManager implements ScoreboardManager {
    private final Scoreboard main = new CraftScoreboard();

    @Override
    public Scoreboard getMainScoreboard() {
        return main;
    }

    private static final class CraftScoreboard implements Scoreboard {
        private final Map<String, CraftTeam> teams = new LinkedHashMap<>();

        @Override
        public Team getTeam(String name) {
            // A null name just gives null here; Bukkit's scoreboard rejects a null team name with
            // IllegalArgumentException.
            return teams.get(name);
        }

        @Override
        public Team registerNewTeam(String name) {
            if (teams.containsKey(name)) {
                throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            }
            CraftTeam team = new CraftTeam(this);
            teams.put(name, team);
            return team;
        }
    }

    /**
     * An entry belongs to one team of a scoreboard at most: adding it moves it.
     */
    private static final class CraftTeam implements Team {
        private final CraftScoreboard scoreboard;
        private final Set<String> entries = new LinkedHashSet<>();
        private NameTagVisibility nameTagVisibility = NameTagVisibility.ALWAYS;

        CraftTeam(CraftScoreboard scoreboard) {
            this.scoreboard = scoreboard;
        }

        @Override
        public NameTagVisibility getNameTagVisibility() {
            return nameTagVisibility;
        }

        @Override
        public void setNameTagVisibility(NameTagVisibility visibility) {
            nameTagVisibility = visibility;
        }

        @Override
        public void addEntry(String entry) {
            for (CraftTeam team : scoreboard.teams.values()) {
                team.entries.remove(entry);
            }
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            return entries.remove(entry);
        }

        @Override
        public boolean hasEntry(String entry) {
            return entries.contains(entry);
        }
    }
}
