/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript.lang;

public enum ExpressionType {
    SIMPLE
}
