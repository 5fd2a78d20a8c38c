/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.util;

public enum Kleenean {
    FALSE
}
