/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public interface Expression<T> extends SyntaxElement {
    T getSingle(Event event);

    T[] getArray(Event event);

    boolean isSingle();

    Class<? extends T> getReturnType();
}
