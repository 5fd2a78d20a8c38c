/*
 * Registers three Skript event values for DKNPCClickEvent through Skript's Getter callback type:
 * the clicking player, the NPC's location and the NPC's name as a string. Each getter only
 * forwards to the matching event accessor. The trailing 0 registers each value for the event's
 * present state.
 */
package io.github.cytavik.dknpcs.skript;

import ch.njol.skript.registrations.EventValues;
import ch.njol.skript.util.Getter;

import io.github.cytavik.dknpcs.DKNPCClickEvent;

import org.bukkit.Location;
import org.bukkit.entity.Player;

final class LegacySkriptEventValues {

    private LegacySkriptEventValues() {
    }

    /**
     * SkriptEventValues calls this only when the Converter class is missing, so this is the path
     * for Skript builds that take Getter callbacks.
     */
    static void register() {
        EventValues.registerEventValue(DKNPCClickEvent.class, Player.class, new Getter<Player, DKNPCClickEvent>() {
            @Override
            public Player get(DKNPCClickEvent event) {
                return event.getPlayer();
            }
        }, 0);
        EventValues.registerEventValue(DKNPCClickEvent.class, Location.class, new Getter<Location, DKNPCClickEvent>() {
            @Override
            public Location get(DKNPCClickEvent event) {
                return event.getNPCLocation();
            }
        }, 0);
        EventValues.registerEventValue(DKNPCClickEvent.class, String.class, new Getter<String, DKNPCClickEvent>() {
            @Override
            public String get(DKNPCClickEvent event) {
                return event.getNPCName();
            }
        }, 0);
    }
}
