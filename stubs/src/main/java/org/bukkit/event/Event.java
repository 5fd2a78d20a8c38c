/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.event;

/**
 * The server delivers an event to every handler whose parameter type it is an instance of, so the
 * handler list of an event class is not consulted.
 */
public abstract class Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
