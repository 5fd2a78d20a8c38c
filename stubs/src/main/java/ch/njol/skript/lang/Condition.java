/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript.lang;

import org.bukkit.event.Event;

/**
 * Skript's Condition extends Statement; this stub does not.
 */
public abstract class Condition implements SyntaxElement {
    private boolean negated;

    public abstract boolean check(Event event);

    protected final void setNegated(boolean negated) {
        this.negated = negated;
    }

    public final boolean isNegated() {
        return negated;
    }
}
