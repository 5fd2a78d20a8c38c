/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript.lang;

public interface Literal<T> extends Expression<T> {
}
