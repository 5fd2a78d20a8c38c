/*
 * Connects DKNPCs to Skript by registering, once, a click event, three event values, an existence
 * condition, eight effects and six expressions. Scripts then reach the plugin in one of two ways:
 * effects read their arguments when they run and hand the plugin call to runSync, which keeps it
 * on the server's main thread, while expressions and the condition ask the plugin instance
 * directly each time they are evaluated. The event-bound expressions read straight from a
 * DKNPCClickEvent and yield nothing for any other event. The only shared state is the static
 * registered flag plus the plugin singleton, which every helper treats as possibly null.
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
import ch.njol.skript.registrations.EventValues;
import ch.njol.skript.util.Getter;
import ch.njol.util.Kleenean;

import io.github.cytavik.dknpcs.DKNPCClickEvent;
import io.github.cytavik.dknpcs.DKNPCsPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Skript integration for DKNPCs.
 *
 * <p>Syntax is only registered when the Skript plugin is enabled.
 */
public final class SkriptHook {

  /**
   * Becomes true only after every registration call in register has returned, so a call that is
   * skipped or throws partway leaves it false.
   */
  private static boolean registered;

  private SkriptHook() {}

  /** Registers Skript syntax once, if the Skript plugin is enabled on the server. */
  public static void register(DKNPCsPlugin plugin) {
    // An early return here does not set the flag, so calling register again once Skript is enabled
    // still registers everything.
    if (registered || plugin == null || !Bukkit.getPluginManager().isPluginEnabled("Skript")) {
      return;
    }

    // The addon is registered before any syntax so that the event, condition, effect and
    // expression registrations that follow belong to this plugin.
    Skript.registerAddon(plugin);

    // The order of these three patterns matters: EvtDKNPClick.init maps index 0 to any click, 1 to
    // "interact" and 2 to "attack".
    Skript.registerEvent(
        "DKNPC click",
        EvtDKNPClick.class,
        DKNPCClickEvent.class,
        "dknpc click",
        "dknpc interact",
        "dknpc attack");

    // Each getter is registered with time 0, the event's current state. The Player value is the
    // clicker, the Location value is the NPC's location, and a String event value resolves to the
    // NPC's name.
    EventValues.registerEventValue(DKNPCClickEvent.class, Player.class, new Getter<Player, DKNPCClickEvent>() {
      @Override
      public Player get(DKNPCClickEvent event) {
        return event.getPlayer();
      }
    }, 0);
    EventValues.registerEventValue(DKNPCClickEvent.class, Location.class, new Getter<Location, DKNPCClickEvent>() {
      @Override
      public Location get(DKNPCClickEvent event) {
        return event.getNPCLocation();
      }
    }, 0);
    EventValues.registerEventValue(DKNPCClickEvent.class, String.class, new Getter<String, DKNPCClickEvent>() {
      @Override
      public String get(DKNPCClickEvent event) {
        return event.getNPCName();
      }
    }, 0);

    // Patterns 1 and 3 are the negative forms. CondNPCExists.init detects negation by those
    // indices, so inserting or reordering patterns would flip results.
    Skript.registerCondition(
        CondNPCExists.class,
        "dknpc %string% exists",
        "dknpc %string% (doesn't|does not) exist",
        "%string% is [a] dknpc",
        "%string% is(n't| not) [a] dknpc");

    // Each %type% placeholder becomes one slot of the expressions array in the order it appears,
    // and every init below casts the slots by that position.
    Skript.registerEffect(
        EffCreateNPC.class,
        "create dknpc %string% with skin %string% at %location%");
    Skript.registerEffect(
        EffRemoveNPC.class,
        "(delete|remove) dknpc %string%");
    Skript.registerEffect(
        EffMoveNPC.class,
        "(move|teleport) dknpc %string% to %location%");
    Skript.registerEffect(
        EffSetNPCSkin.class,
        "set skin of dknpc %string% to %string%",
        "change skin of dknpc %string% to %string%");
    // Both patterns put the action before the NPC name, so expressions[0] is always the action.
    Skript.registerEffect(
        EffAddNPCAction.class,
        "add [dknpc] action %string% to dknpc %string%",
        "add %string% as [dknpc] action to dknpc %string%");
    Skript.registerEffect(
        EffClearNPCActions.class,
        "clear [all] [the] actions of dknpc %string%");
    // As with actions, the line text comes first in both patterns and the NPC name second.
    Skript.registerEffect(
        EffAddNPCLine.class,
        "add [dknpc] line %string% to dknpc %string%",
        "add [hologram] line %string% to dknpc %string%");
    Skript.registerEffect(
        EffClearNPCLines.class,
        "clear [all] [the] lines of dknpc %string%");

    // This pattern has no placeholders, so ExprNPCNames.init receives an empty array and keeps no
    // fields.
    Skript.registerExpression(ExprNPCNames.class, String.class, ExpressionType.SIMPLE,
        "[all] dknpc[s] names",
        "names of dknpc[s]");
    Skript.registerExpression(ExprNPCSkin.class, String.class, ExpressionType.SIMPLE,
        "[the] dknpc skin of %string%",
        "[the] skin of dknpc %string%");
    Skript.registerExpression(ExprNPCLocation.class, Location.class, ExpressionType.SIMPLE,
        "[the] dknpc location of %string%",
        "[the] location of dknpc %string%");
    // These three expressions take no arguments and only give a value inside a DKNPCClickEvent;
    // anywhere else they evaluate to nothing.
    Skript.registerExpression(ExprEventNPCName.class, String.class, ExpressionType.SIMPLE,
        "[the] dknpc [name]",
        "[the] clicked dknpc [name]",
        "event-dknpc");
    Skript.registerExpression(ExprEventNPCSkin.class, String.class, ExpressionType.SIMPLE,
        "[the] dknpc skin",
        "[the] clicked dknpc skin");
    Skript.registerExpression(ExprEventNPCClickType.class, String.class, ExpressionType.SIMPLE,
        "[the] dknpc click type");

    registered = true;
    plugin.getLogger().info("Addon Skript do DKNPCs registrado.");
  }

  /**
   * May return null, for example before the plugin has set its instance, so every caller checks
   * for null before using it.
   */
  private static DKNPCsPlugin plugin() {
    return DKNPCsPlugin.getInstance();
  }

  /**
   * Yields null either when the expression itself is null or when getSingle has no single value,
   * which lets callers treat a missing argument as null.
   */
  private static String string(Expression<String> expression, Event event) {
    return expression == null ? null : expression.getSingle(event);
  }

  /**
   * The clone gives the plugin its own Location object, separate from the one the expression
   * returned, which matters because the action may run on a later tick.
   */
  private static Location location(Expression<Location> expression, Event event) {
    Location location = expression == null ? null : expression.getSingle(event);
    return location == null ? null : location.clone();
  }

  /**
   * Drops the action entirely when the plugin is missing or disabled. On the main thread it runs
   * at once; from any other thread runTask queues it for a later tick on the main thread.
   * Arguments are resolved before this call, so a queued action uses the values as they stood when
   * the effect ran.
   */
  private static void runSync(PluginAction action) {
    DKNPCsPlugin plugin = plugin();
    if (plugin == null || !plugin.isEnabled()) {
      return;
    }
    if (Bukkit.isPrimaryThread()) {
      action.run(plugin);
    } else {
      Bukkit.getScheduler().runTask(plugin, () -> action.run(plugin));
    }
  }

  /**
   * Matches DKNPCClickEvent, optionally narrowed to one click type chosen by the pattern.
   */
  public static final class EvtDKNPClick extends SkriptEvent {
    private String clickType;

    @Override
    public boolean init(Literal<?>[] args, int matchedPattern, SkriptParser.ParseResult parseResult) {
      // Pattern 0 ("dknpc click") leaves clickType null, which matches every click type in check.
      if (matchedPattern == 1) {
        clickType = "interact";
      } else if (matchedPattern == 2) {
        clickType = "attack";
      } else {
        clickType = null;
      }
      return true;
    }

    @Override
    public boolean check(Event event) {
      if (!(event instanceof DKNPCClickEvent)) {
        return false;
      }
      // The comparison ignores case, so an event reporting "ATTACK" still satisfies "dknpc
      // attack", and a null clickType accepts all events.
      return clickType == null || clickType.equalsIgnoreCase(((DKNPCClickEvent) event).getClickType());
    }

    @Override
    public String toString(Event event, boolean debug) {
      return clickType == null ? "dknpc click" : "dknpc " + clickType;
    }
  }

  /**
   * Tests whether the plugin knows an NPC by the given name, in either positive or negative
   * phrasing.
   */
  public static final class CondNPCExists extends Condition {
    private Expression<String> name;
    private boolean negated;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      name = (Expression<String>) expressions[0];
      // For example, "dknpc "bob" doesn't exist" matches pattern 1 and "x isn't a dknpc" matches
      // pattern 3; both set negated.
      negated = matchedPattern == 1 || matchedPattern == 3;
      setNegated(negated);
      return true;
    }

    @Override
    public boolean check(Event event) {
      DKNPCsPlugin plugin = plugin();
      String value = string(name, event);
      boolean exists = plugin != null && value != null && plugin.hasNPC(value);
      // check applies the negation itself. A missing plugin or a null name counts as not existing,
      // so the negated forms are then true.
      return negated ? !exists : exists;
    }

    @Override
    public String toString(Event event, boolean debug) {
      return "dknpc exists";
    }
  }

  /**
   * Spawns an NPC through the plugin from a name, a skin and a location, passing the console as
   * the sender argument.
   */
  public static final class EffCreateNPC extends Effect {
    private Expression<String> name;
    private Expression<String> skin;
    private Expression<Location> location;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      name = (Expression<String>) expressions[0];
      skin = (Expression<String>) expressions[1];
      location = (Expression<Location>) expressions[2];
      return true;
    }

    @Override
    protected void execute(Event event) {
      // All three values are read here, in the script's context, before runSync may defer the work
      // to a later tick.
      String name = string(this.name, event);
      String skin = string(this.skin, event);
      Location location = location(this.location, event);
      runSync(plugin -> plugin.createNPC(name, skin, location, Bukkit.getConsoleSender()));
    }

    @Override
    public String toString(Event event, boolean debug) {
      return "create dknpc";
    }
  }

  /**
   * Removes the named NPC through the plugin, passing the console as the sender.
   */
  public static final class EffRemoveNPC extends Effect {
    private Expression<String> name;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      name = (Expression<String>) expressions[0];
      return true;
    }

    @Override
    protected void execute(Event event) {
      String name = string(this.name, event);
      runSync(plugin -> plugin.removeNPC(name, Bukkit.getConsoleSender()));
    }

    @Override
    public String toString(Event event, boolean debug) {
      return "remove dknpc";
    }
  }

  /**
   * Teleports the named NPC to a cloned copy of the location.
   */
  public static final class EffMoveNPC extends Effect {
    private Expression<String> name;
    private Expression<Location> location;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      name = (Expression<String>) expressions[0];
      location = (Expression<Location>) expressions[1];
      return true;
    }

    @Override
    protected void execute(Event event) {
      String name = string(this.name, event);
      Location location = location(this.location, event);
      runSync(plugin -> plugin.teleportNPC(name, location, Bukkit.getConsoleSender()));
    }

    @Override
    public String toString(Event event, boolean debug) {
      return "move dknpc";
    }
  }

  /**
   * Changes the named NPC's skin; both patterns fill the slots as name then skin.
   */
  public static final class EffSetNPCSkin extends Effect {
    private Expression<String> name;
    private Expression<String> skin;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      name = (Expression<String>) expressions[0];
      skin = (Expression<String>) expressions[1];
      return true;
    }

    @Override
    protected void execute(Event event) {
      String name = string(this.name, event);
      String skin = string(this.skin, event);
      runSync(plugin -> plugin.setNPCSkin(name, skin, Bukkit.getConsoleSender()));
    }

    @Override
    public String toString(Event event, boolean debug) {
      return "set dknpc skin";
    }
  }

  /**
   * Adds one action string to the named NPC.
   */
  public static final class EffAddNPCAction extends Effect {
    private Expression<String> action;
    private Expression<String> name;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      action = (Expression<String>) expressions[0];
      name = (Expression<String>) expressions[1];
      return true;
    }

    @Override
    protected void execute(Event event) {
      String action = string(this.action, event);
      String name = string(this.name, event);
      // addNPCAction takes the name first, the reverse of the syntax order held in the fields.
      runSync(plugin -> plugin.addNPCAction(name, action, Bukkit.getConsoleSender()));
    }

    @Override
    public String toString(Event event, boolean debug) {
      return "add dknpc action";
    }
  }

  /**
   * Removes every action from the named NPC via the plugin.
   */
  public static final class EffClearNPCActions extends Effect {
    private Expression<String> name;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      name = (Expression<String>) expressions[0];
      return true;
    }

    @Override
    protected void execute(Event event) {
      String name = string(this.name, event);
      runSync(plugin -> plugin.clearNPCActions(name, Bukkit.getConsoleSender()));
    }

    @Override
    public String toString(Event event, boolean debug) {
      return "clear dknpc actions";
    }
  }

  /**
   * Appends one hologram line to the named NPC; the slots come as line then name.
   */
  public static final class EffAddNPCLine extends Effect {
    private Expression<String> line;
    private Expression<String> name;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      line = (Expression<String>) expressions[0];
      name = (Expression<String>) expressions[1];
      return true;
    }

    @Override
    protected void execute(Event event) {
      String line = string(this.line, event);
      String name = string(this.name, event);
      // As with actions, the plugin call takes the name before the line.
      runSync(plugin -> plugin.addNPCLine(name, line, Bukkit.getConsoleSender()));
    }

    @Override
    public String toString(Event event, boolean debug) {
      return "add dknpc line";
    }
  }

  /**
   * Removes all hologram lines from the named NPC via the plugin.
   */
  public static final class EffClearNPCLines extends Effect {
    private Expression<String> name;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      name = (Expression<String>) expressions[0];
      return true;
    }

    @Override
    protected void execute(Event event) {
      String name = string(this.name, event);
      runSync(plugin -> plugin.clearNPCLines(name, Bukkit.getConsoleSender()));
    }

    @Override
    public String toString(Event event, boolean debug) {
      return "clear dknpc lines";
    }
  }

  /**
   * A list expression over every NPC name the plugin reports.
   */
  public static final class ExprNPCNames extends SimpleExpression<String> {
    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      return true;
    }

    @Override
    protected String[] get(Event event) {
      DKNPCsPlugin plugin = plugin();
      // A missing plugin gives an empty array, which Skript treats as no values rather than an
      // error.
      return plugin == null ? new String[0] : plugin.getNPCNames().toArray(new String[0]);
    }

    @Override
    public boolean isSingle() {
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
   * Looks up a named NPC's skin and yields nothing when the plugin is missing, the name is null or
   * the lookup returns null.
   */
  public static final class ExprNPCSkin extends SimpleExpression<String> {
    private Expression<String> name;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      name = (Expression<String>) expressions[0];
      return true;
    }

    @Override
    protected String[] get(Event event) {
      DKNPCsPlugin plugin = plugin();
      String value = string(name, event);
      String skin = plugin == null || value == null ? null : plugin.getNPCSkin(value);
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
   * Looks up a named NPC's location and follows the same rules as ExprNPCSkin, yielding nothing on
   * a null plugin, name or result.
   */
  public static final class ExprNPCLocation extends SimpleExpression<Location> {
    private Expression<String> name;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      name = (Expression<String>) expressions[0];
      return true;
    }

    @Override
    protected Location[] get(Event event) {
      DKNPCsPlugin plugin = plugin();
      String value = string(name, event);
      Location location = plugin == null || value == null ? null : plugin.getNPCLocation(value);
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
   * Reads the clicked NPC's name from the current event.
   */
  public static final class ExprEventNPCName extends SimpleExpression<String> {
    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      return true;
    }

    @Override
    protected String[] get(Event event) {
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

  /**
   * Reads the clicked NPC's skin from the current event rather than asking the plugin.
   */
  public static final class ExprEventNPCSkin extends SimpleExpression<String> {
    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      return true;
    }

    @Override
    protected String[] get(Event event) {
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

  /**
   * Gives the click type exactly as the event reports it, without the case folding that
   * EvtDKNPClick applies when matching.
   */
  public static final class ExprEventNPCClickType extends SimpleExpression<String> {
    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean delayed, SkriptParser.ParseResult parseResult) {
      return true;
    }

    @Override
    protected String[] get(Event event) {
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

  /**
   * Receives the plugin instance that runSync has already resolved and checked, so effect lambdas
   * never look it up themselves.
   */
  interface PluginAction {
    void run(DKNPCsPlugin plugin);
  }
}
