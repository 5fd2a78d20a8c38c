/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public abstract class SkriptEvent {
    public abstract boolean init(Literal<?>[] args, int matchedPattern, SkriptParser.ParseResult parseResult);

    public abstract boolean check(Event event);

    public abstract String toString(Event event, boolean debug);
}
