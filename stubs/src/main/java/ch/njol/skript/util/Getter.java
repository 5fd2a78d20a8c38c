/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript.util;

public abstract class Getter<T, A> {
    public abstract T get(A arg);
}
