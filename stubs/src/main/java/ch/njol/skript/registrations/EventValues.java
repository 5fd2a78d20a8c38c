/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript.registrations;

import ch.njol.skript.util.Getter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.bukkit.event.Event;
import org.skriptlang.skript.lang.converter.Converter;

public final class EventValues {
    private record Value(Class<?> event, Class<?> type, Function<Object, Object> getter, int time) {
    }

    private static final List<Value> VALUES = new ArrayList<>();

    private EventValues() {
    }

    @SuppressWarnings("unchecked")
    public static <E extends Event, T> void registerEventValue(Class<E> event, Class<T> type, Getter<T, E> getter, int time) {
        add(new Value(event, type, e -> getter.get((E) e), time));
    }

    @SuppressWarnings("unchecked")
    public static <E extends Event, T> void registerEventValue(Class<E> event, Class<T> type, Converter<E, T> converter, int time) {
        add(new Value(event, type, e -> converter.convert((E) e), time));
    }

    // Classes are compared by name: an addon loaded again by a new class loader replaces its values.
    private static synchronized void add(Value value) {
        VALUES.removeIf(v -> v.event.getName().equals(value.event.getName())
                && v.type.getName().equals(value.type.getName()) && v.time == value.time);
        VALUES.add(value);
    }

    /** The getter of the present value whose type's simple name is {@code type} (event-<type>), or null. */
    public static synchronized Function<Object, Object> getter(Class<?> event, String type) {
        for (Value v : VALUES) {
            if (v.time == 0 && v.event.isAssignableFrom(event) && v.type.getSimpleName().equalsIgnoreCase(type)) {
                return v.getter;
            }
        }
        return null;
    }
}
