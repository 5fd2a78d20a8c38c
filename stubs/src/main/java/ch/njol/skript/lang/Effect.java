/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public abstract class Effect implements SyntaxElement {
    protected abstract void execute(Event event);

    /** The statement runner's way in to {@link #execute}. */
    public final void run(Event event) {
        execute(event);
    }
}
