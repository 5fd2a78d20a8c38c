/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript.lang;

public final class SkriptParser {
    private SkriptParser() {
    }

    public static final class ParseResult {
    }
}
