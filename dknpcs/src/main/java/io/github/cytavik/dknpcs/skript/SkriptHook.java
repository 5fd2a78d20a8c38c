/*
 * Connects the DKNPCs plugin to Skript. Once Skript is enabled, register adds an addon, a click
 * event with its event values, an existence condition, effects that change NPCs, and expressions
 * that read them. Effects evaluate their Skript arguments where they run, then pass a PluginAction
 * to runSync, which calls the plugin on the server's main thread. The condition and expressions
 * query the plugin directly through a fresh getInstance lookup each time. A static flag lets
 * registration happen only once.
 */
package io.github.cytavik.dknpcs.skript;

import ch.njol.skript.Skript;
import ch.njol.skript.lang.Condition;
import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;
import ch.njol.skript.lang.Literal;
import ch.njol.skript.lang.SkriptEvent;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import io.github.cytavik.dknpcs.DKNPCClickEvent;
import io.github.cytavik.dknpcs.DKNPCsPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.Event;

public final class SkriptHook {

    /**
     * Set only at the end of register; later calls return at the first check.
     */
    private static boolean registered;

    private SkriptHook() {
    }

    public static void register(DKNPCsPlugin plugin) {
        // Returns without registering anything when already registered, when plugin is null, or
        // when the plugin manager reports Skript as not enabled.
        if (registered || plugin == null || !Bukkit.getPluginManager().isPluginEnabled("Skript")) {
            return;
        }

        Skript.registerAddon(plugin);
        // One event class serves all three patterns. The matched index (0, 1 or 2) is what
        // EvtDKNPClick.init turns into its click-type filter.
        Skript.registerEvent("DKNPC click", EvtDKNPClick.class, DKNPCClickEvent.class,
                "dknpc click", "dknpc interact", "dknpc attack");
        // Adds the player, location and string event values, picking the Converter or Getter API
        // depending on which Skript provides.
        SkriptEventValues.register();

        // Pattern order matters: CondNPCExists treats indexes 1 and 3 as the negated forms, so
        // reordering these lines would flip results.
        Skript.registerCondition(CondNPCExists.class,
                "dknpc %string% exists",
                "dknpc %string% (doesn't|does not) exist",
                "%string% is [a] dknpc",
                "%string% is(n't| not) [a] dknpc");

        // The %...% placeholders reach each init in written order, so expressions[0] is the first
        // placeholder in the pattern.
        Skript.registerEffect(EffCreateNPC.class, "create dknpc %string% with skin %string% at %location%");
        Skript.registerEffect(EffRemoveNPC.class, "(delete|remove) dknpc %string%");
        Skript.registerEffect(EffMoveNPC.class, "(move|teleport) dknpc %string% to %location%");
        Skript.registerEffect(EffSetNPCSkin.class,
                "set skin of dknpc %string% to %string%",
                "change skin of dknpc %string% to %string%");
        // Both patterns put the action text before the NPC name, which is why EffAddNPCAction
        // reads index 0 as the action and index 1 as the name.
        Skript.registerEffect(EffAddNPCAction.class,
                "add [dknpc] action %string% to dknpc %string%",
                "add %string% as [dknpc] action to dknpc %string%");
        Skript.registerEffect(EffClearNPCActions.class, "clear [all] [the] actions of dknpc %string%");
        // As with actions, both line patterns give the text first and the NPC name second.
        Skript.registerEffect(EffAddNPCLine.class,
                "add [dknpc] line %string% to dknpc %string%",
                "add [hologram] line %string% to dknpc %string%");
        Skript.registerEffect(EffClearNPCLines.class, "clear [all] [the] lines of dknpc %string%");

        // ExprNPCNames takes no argument and returns several values. The skin and location
        // expressions take one name each.
        Skript.registerExpression(ExprNPCNames.class, String.class, ExpressionType.SIMPLE,
                "[all] dknpc[s] names", "names of dknpc[s]");
        Skript.registerExpression(ExprNPCSkin.class, String.class, ExpressionType.SIMPLE,
                "[the] dknpc skin of %string%", "[the] skin of dknpc %string%");
        Skript.registerExpression(ExprNPCLocation.class, Location.class, ExpressionType.SIMPLE,
                "[the] dknpc location of %string%", "[the] location of dknpc %string%");
        // These three event expressions read the current DKNPCClickEvent and return no value when
        // used under any other event.
        Skript.registerExpression(ExprEventNPCName.class, String.class, ExpressionType.SIMPLE,
                "[the] dknpc [name]", "[the] clicked dknpc [name]", "event-dknpc");
        Skript.registerExpression(ExprEventNPCSkin.class, String.class, ExpressionType.SIMPLE,
                "[the] dknpc skin", "[the] clicked dknpc skin");
        Skript.registerExpression(ExprEventNPCClickType.class, String.class, ExpressionType.SIMPLE,
                "[the] dknpc click type");

        registered = true;
        plugin.getLogger().info("Addon Skript do DKNPCs registrado.");
    }

    /**
     * Looks the plugin up on every call instead of caching it. Every caller treats a null result
     * as "no plugin" and does nothing or returns no value.
     */
    private static DKNPCsPlugin plugin() {
        return DKNPCsPlugin.getInstance();
    }

    /**
     * Null-tolerant single read: a null expression, or one that yields no single value, gives
     * null, which is passed on to the plugin methods unchanged.
     */
    private static String string(Expression<String> expression, Event event) {
        return expression == null ? null : expression.getSingle(event);
    }

    private static Location location(Expression<Location> expression, Event event) {
        Location location = expression == null ? null : expression.getSingle(event);
        // runSync may run the action on a later tick, so the clone keeps the coordinates as they
        // were when the effect ran, even if the source object changes afterwards. A null location
        // stays null.
        return location == null ? null : location.clone();
    }

    /**
     * Drops the action without notice when the plugin is missing or disabled. On the main thread
     * the action runs before execute returns. From any other thread it is queued with runTask, so
     * its result may not yet be visible to the script lines that follow the effect.
     */
    private static void runSync(final PluginAction action) {
        final DKNPCsPlugin plugin = plugin();
        if (plugin == null || !plugin.isEnabled()) {
            return;
        }
        if (Bukkit.isPrimaryThread()) {
            action.run(plugin);
            return;
        }
        // Captures the plugin resolved above, so the queued task does not look it up again.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                action.run(plugin);
            }
        });
    }

    /**
     * Callback that receives the plugin instance runSync already checked, so actions never need to
     * fetch or null-check it themselves.
     */
    private interface PluginAction {
        void run(DKNPCsPlugin plugin);
    }

    /**
     * Skript event for DKNPC clicks. clickType holds the optional filter chosen at parse time, and
     * null means every click matches.
     */
    public static final class EvtDKNPClick extends SkriptEvent {
        private String clickType;

        @Override
        public boolean init(Literal<?>[] args, int matchedPattern, SkriptParser.ParseResult parseResult) {
            // Pattern 0 ("dknpc click") leaves the filter null. Pattern 1 keeps only "interact"
            // and pattern 2 only "attack".
            clickType = matchedPattern == 1 ? "interact" : matchedPattern == 2 ? "attack" : null;
            return true;
        }

        @Override
        public boolean check(Event event) {
            if (!(event instanceof DKNPCClickEvent)) {
                return false;
            }
            // The comparison ignores case, so an event reporting "ATTACK" passes the "dknpc
            // attack" trigger and fails "dknpc interact".
            return clickType == null || clickType.equalsIgnoreCase(((DKNPCClickEvent) event).getClickType());
        }

        @Override
        public String toString(Event event, boolean debug) {
            return clickType == null ? "dknpc click" : "dknpc " + clickType;
        }
    }

    /**
     * Condition that asks the plugin whether an NPC with the given name exists. It handles both
     * the positive and the negated patterns.
     */
    public static final class CondNPCExists extends Condition {
        private Expression<String> name;
        private boolean negated;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.name = (Expression<String>) expressions[0];
            // Indexes 1 and 3 are the "doesn't exist" and "isn't a dknpc" forms. setNegated
            // records this for Skript, while check applies the inversion itself.
            this.negated = matchedPattern == 1 || matchedPattern == 3;
            setNegated(negated);
            return true;
        }

        @Override
        public boolean check(Event event) {
            DKNPCsPlugin plugin = plugin();
            String name = string(this.name, event);
            // A missing plugin or a null name counts as "does not exist", so the negated patterns
            // return true in that case.
            boolean exists = plugin != null && name != null && plugin.hasNPC(name);
            return negated ? !exists : exists;
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "dknpc exists";
        }
    }

    /**
     * Effect that creates an NPC from a name, a skin and a location.
     */
    public static final class EffCreateNPC extends Effect {
        private Expression<String> name;
        private Expression<String> skin;
        private Expression<Location> location;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.name = (Expression<String>) expressions[0];
            this.skin = (Expression<String>) expressions[1];
            this.location = (Expression<Location>) expressions[2];
            return true;
        }

        @Override
        protected void execute(Event event) {
            // All three arguments are evaluated now, against this event, and captured as finals,
            // because the queued action may run after the event has finished.
            final String name = SkriptHook.string(this.name, event);
            final String skin = SkriptHook.string(this.skin, event);
            final Location location = SkriptHook.location(this.location, event);
            runSync(new PluginAction() {
                @Override
                public void run(DKNPCsPlugin plugin) {
                    // Nulls from unset Skript values are passed through, and the console is given
                    // as the sender for this call.
                    plugin.createNPC(name, skin, location, Bukkit.getConsoleSender());
                }
            });
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "create dknpc";
        }
    }

    /**
     * Effect that removes the named NPC through the plugin.
     */
    public static final class EffRemoveNPC extends Effect {
        private Expression<String> name;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.name = (Expression<String>) expressions[0];
            return true;
        }

        @Override
        protected void execute(Event event) {
            // The name is read before queueing so that the action does not depend on the event
            // later.
            final String name = SkriptHook.string(this.name, event);
            runSync(new PluginAction() {
                @Override
                public void run(DKNPCsPlugin plugin) {
                    plugin.removeNPC(name, Bukkit.getConsoleSender());
                }
            });
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "remove dknpc";
        }
    }

    /**
     * Effect that moves the named NPC to a location.
     */
    public static final class EffMoveNPC extends Effect {
        private Expression<String> name;
        private Expression<Location> location;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.name = (Expression<String>) expressions[0];
            this.location = (Expression<Location>) expressions[1];
            return true;
        }

        @Override
        protected void execute(Event event) {
            final String name = SkriptHook.string(this.name, event);
            // The location is cloned, through SkriptHook.location, before queueing, so a variable
            // changed later in the script does not move the NPC elsewhere.
            final Location location = SkriptHook.location(this.location, event);
            runSync(new PluginAction() {
                @Override
                public void run(DKNPCsPlugin plugin) {
                    plugin.teleportNPC(name, location, Bukkit.getConsoleSender());
                }
            });
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "move dknpc";
        }
    }

    /**
     * Effect that changes the skin of the named NPC. Both patterns map to the same call.
     */
    public static final class EffSetNPCSkin extends Effect {
        private Expression<String> name;
        private Expression<String> skin;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.name = (Expression<String>) expressions[0];
            this.skin = (Expression<String>) expressions[1];
            return true;
        }

        @Override
        protected void execute(Event event) {
            // Both strings are captured now. The NPC name is the first placeholder and the skin
            // the second.
            final String name = SkriptHook.string(this.name, event);
            final String skin = SkriptHook.string(this.skin, event);
            runSync(new PluginAction() {
                @Override
                public void run(DKNPCsPlugin plugin) {
                    plugin.setNPCSkin(name, skin, Bukkit.getConsoleSender());
                }
            });
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "set dknpc skin";
        }
    }

    /**
     * Effect that appends an action to an NPC. The pattern order (action, then name) differs from
     * the plugin call order.
     */
    public static final class EffAddNPCAction extends Effect {
        private Expression<String> action;
        private Expression<String> name;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.action = (Expression<String>) expressions[0];
            this.name = (Expression<String>) expressions[1];
            return true;
        }

        @Override
        protected void execute(Event event) {
            final String action = SkriptHook.string(this.action, event);
            final String name = SkriptHook.string(this.name, event);
            runSync(new PluginAction() {
                @Override
                public void run(DKNPCsPlugin plugin) {
                    // The arguments are swapped here: addNPCAction takes the NPC name first, then
                    // the action.
                    plugin.addNPCAction(name, action, Bukkit.getConsoleSender());
                }
            });
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "add dknpc action";
        }
    }

    /**
     * Effect that clears the named NPC's actions through the plugin.
     */
    public static final class EffClearNPCActions extends Effect {
        private Expression<String> name;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.name = (Expression<String>) expressions[0];
            return true;
        }

        @Override
        protected void execute(Event event) {
            // Captures the name now, because the queued action may run after the event has
            // finished.
            final String name = SkriptHook.string(this.name, event);
            runSync(new PluginAction() {
                @Override
                public void run(DKNPCsPlugin plugin) {
                    plugin.clearNPCActions(name, Bukkit.getConsoleSender());
                }
            });
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "clear dknpc actions";
        }
    }

    /**
     * Effect that appends a text line to an NPC. Like the action effect, the pattern gives the
     * text first and the name second.
     */
    public static final class EffAddNPCLine extends Effect {
        private Expression<String> line;
        private Expression<String> name;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.line = (Expression<String>) expressions[0];
            this.name = (Expression<String>) expressions[1];
            return true;
        }

        @Override
        protected void execute(Event event) {
            final String line = SkriptHook.string(this.line, event);
            final String name = SkriptHook.string(this.name, event);
            runSync(new PluginAction() {
                @Override
                public void run(DKNPCsPlugin plugin) {
                    // The arguments are swapped here: addNPCLine takes the NPC name first, then
                    // the line.
                    plugin.addNPCLine(name, line, Bukkit.getConsoleSender());
                }
            });
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "add dknpc line";
        }
    }

    /**
     * Effect that clears the named NPC's lines through the plugin.
     */
    public static final class EffClearNPCLines extends Effect {
        private Expression<String> name;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.name = (Expression<String>) expressions[0];
            return true;
        }

        @Override
        protected void execute(Event event) {
            // Captures the name now, because the queued action may run after the event has
            // finished.
            final String name = SkriptHook.string(this.name, event);
            runSync(new PluginAction() {
                @Override
                public void run(DKNPCsPlugin plugin) {
                    plugin.clearNPCLines(name, Bukkit.getConsoleSender());
                }
            });
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "clear dknpc lines";
        }
    }

    /**
     * Expression that lists the names of all NPCs known to the plugin.
     */
    public static final class ExprNPCNames extends SimpleExpression<String> {
        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            return true;
        }

        @Override
        protected String[] get(Event event) {
            DKNPCsPlugin plugin = plugin();
            if (plugin == null) {
                // With no plugin, an empty array gives the expression no values rather than
                // failing.
                return new String[0];
            }
            // Copies the plugin's names into a new array, in the order getNPCNames returns them.
            return plugin.getNPCNames().toArray(new String[0]);
        }

        @Override
        public boolean isSingle() {
            // Not single, so scripts can loop over the names or store them in a list variable.
            return false;
        }

        @Override
        public Class<? extends String> getReturnType() {
            return String.class;
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "dknpc names";
        }
    }

    /**
     * Expression that reads the skin stored for one named NPC.
     */
    public static final class ExprNPCSkin extends SimpleExpression<String> {
        private Expression<String> name;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.name = (Expression<String>) expressions[0];
            return true;
        }

        @Override
        protected String[] get(Event event) {
            DKNPCsPlugin plugin = plugin();
            String name = string(this.name, event);
            // A missing plugin, a null name or a null skin from the plugin all become an empty
            // array, which Skript reads as no value.
            String skin = plugin == null || name == null ? null : plugin.getNPCSkin(name);
            return skin == null ? new String[0] : new String[]{skin};
        }

        @Override
        public boolean isSingle() {
            return true;
        }

        @Override
        public Class<? extends String> getReturnType() {
            return String.class;
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "dknpc skin";
        }
    }

    /**
     * Expression that reads the location of one named NPC.
     */
    public static final class ExprNPCLocation extends SimpleExpression<Location> {
        private Expression<String> name;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            this.name = (Expression<String>) expressions[0];
            return true;
        }

        @Override
        protected Location[] get(Event event) {
            DKNPCsPlugin plugin = plugin();
            String name = string(this.name, event);
            // Returns the plugin's Location object without cloning it, unlike the effects, which
            // clone their input locations.
            Location location = plugin == null || name == null ? null : plugin.getNPCLocation(name);
            return location == null ? new Location[0] : new Location[]{location};
        }

        @Override
        public boolean isSingle() {
            return true;
        }

        @Override
        public Class<? extends Location> getReturnType() {
            return Location.class;
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "dknpc location";
        }
    }

    /**
     * Expression for the clicked NPC's name inside a DKNPCClickEvent trigger.
     */
    public static final class ExprEventNPCName extends SimpleExpression<String> {
        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            return true;
        }

        @Override
        protected String[] get(Event event) {
            // Under any other event it returns an empty array, so the expression has no value
            // there.
            return event instanceof DKNPCClickEvent ? new String[]{((DKNPCClickEvent) event).getNPCName()} : new String[0];
        }

        @Override
        public boolean isSingle() {
            return true;
        }

        @Override
        public Class<? extends String> getReturnType() {
            return String.class;
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "event dknpc";
        }
    }

    public static final class ExprEventNPCSkin extends SimpleExpression<String> {
        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            return true;
        }

        @Override
        protected String[] get(Event event) {
            // Same rule as the event name expression: the skin comes from the click event, and any
            // other event gives no value.
            return event instanceof DKNPCClickEvent ? new String[]{((DKNPCClickEvent) event).getNPCSkin()} : new String[0];
        }

        @Override
        public boolean isSingle() {
            return true;
        }

        @Override
        public Class<? extends String> getReturnType() {
            return String.class;
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "event dknpc skin";
        }
    }

    public static final class ExprEventNPCClickType extends SimpleExpression<String> {
        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
            return true;
        }

        @Override
        protected String[] get(Event event) {
            // Gives the event's click type as a string, the same value EvtDKNPClick compares its
            // filter against.
            return event instanceof DKNPCClickEvent ? new String[]{((DKNPCClickEvent) event).getClickType()} : new String[0];
        }

        @Override
        public boolean isSingle() {
            return true;
        }

        @Override
        public Class<? extends String> getReturnType() {
            return String.class;
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "dknpc click type";
        }
    }
}
