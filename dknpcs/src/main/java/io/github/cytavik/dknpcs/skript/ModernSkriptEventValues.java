/*
 * Registers the same three DKNPCClickEvent values as the Getter-based variant (player, NPC
 * location and NPC name) but through the Converter callback type. Each converter forwards straight
 * to the event accessor, and 0 marks the event's present state.
 */
package io.github.cytavik.dknpcs.skript;

import ch.njol.skript.registrations.EventValues;

import io.github.cytavik.dknpcs.DKNPCClickEvent;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.skriptlang.skript.lang.converter.Converter;

final class ModernSkriptEventValues {

    private ModernSkriptEventValues() {
    }

    /**
     * SkriptEventValues reaches this only after confirming that the Converter class can be loaded.
     */
    static void register() {
        EventValues.registerEventValue(DKNPCClickEvent.class, Player.class, new Converter<DKNPCClickEvent, Player>() {
            @Override
            public Player convert(DKNPCClickEvent event) {
                return event.getPlayer();
            }
        }, 0);
        EventValues.registerEventValue(DKNPCClickEvent.class, Location.class, new Converter<DKNPCClickEvent, Location>() {
            @Override
            public Location convert(DKNPCClickEvent event) {
                return event.getNPCLocation();
            }
        }, 0);
        EventValues.registerEventValue(DKNPCClickEvent.class, String.class, new Converter<DKNPCClickEvent, String>() {
            @Override
            public String convert(DKNPCClickEvent event) {
                return event.getNPCName();
            }
        }, 0);
    }
}
