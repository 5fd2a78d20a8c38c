/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript.lang.util;

import ch.njol.skript.lang.Expression;

import org.bukkit.event.Event;

public abstract class SimpleExpression<T> implements Expression<T> {
    protected abstract T[] get(Event event);

    @Override
    public T[] getArray(Event event) {
        return get(event);
    }

    /** The first value, or null when there is none. */
    @Override
    public T getSingle(Event event) {
        T[] values = get(event);
        return values == null || values.length == 0 ? null : values[0];
    }
}
