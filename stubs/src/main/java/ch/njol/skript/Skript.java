/* Stand-in for Skript: only what DKNPCs calls. */
package ch.njol.skript;

import ch.njol.skript.lang.Condition;
import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;
import ch.njol.skript.lang.Literal;
import ch.njol.skript.lang.SkriptEvent;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.SyntaxElement;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.skript.registrations.EventValues;
import ch.njol.util.Kleenean;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Records the syntax addons register, runs statements matched against it (console verb
 * {@code skript <statement>}) and runs the triggers of plugins/Skript/scripts/*.sk.
 */
public final class Skript extends JavaPlugin implements Listener {
    private static final int EVENT = 0, CONDITION = 1, EFFECT = 2, EXPRESSION = 3;
    // Keyed by class name: an addon loaded again by a new class loader replaces its old syntax.
    private static final Map<String, Info> SYNTAX = new LinkedHashMap<>();
    private static final Map<String, JavaPlugin> ADDONS = new LinkedHashMap<>();
    private static Skript instance;

    private final List<Trigger> triggers = new ArrayList<>();

    private record Info(int kind, Class<?> element, Class<?> type, String[] patterns) {
    }

    private record Slot(Expression<?> expression, int length) {
    }

    private record Trigger(Class<?> event, SkriptEvent on, List<Object> items) {
    }

    static {
        registerEffect(EffBroadcast.class, "broadcast %object%");
    }

    public static void registerAddon(JavaPlugin addon) {
        ADDONS.put(addon.getName(), addon);
    }

    public static void registerEvent(String name, Class<? extends SkriptEvent> element, Class<? extends Event> event, String... patterns) {
        add(EVENT, element, event, patterns);
    }

    public static void registerCondition(Class<? extends Condition> element, String... patterns) {
        add(CONDITION, element, null, patterns);
    }

    public static void registerEffect(Class<? extends Effect> element, String... patterns) {
        add(EFFECT, element, null, patterns);
    }

    /**
     * The ExpressionType argument is dropped; Skript uses it to order expressions while parsing,
     * whereas this stub ranks every match by the score computed in parse.
     */
    public static <E extends Expression<T>, T> void registerExpression(Class<E> element, Class<T> returnType, ExpressionType type, String... patterns) {
        add(EXPRESSION, element, returnType, patterns);
    }

    /**
     * Skript throws when syntax is registered after its registration phase has closed; this stub
     * takes syntax at any time.
     */
    private static void add(int kind, Class<?> element, Class<?> type, String[] patterns) {
        SYNTAX.put(element.getName(), new Info(kind, element, type, patterns));
    }

    @Override
    public void onEnable() {
        instance = this;
        new File(getDataFolder(), "scripts").mkdirs();
        Bukkit.getPluginManager().registerEvents(this, this);
        // A tick later every plug-in is enabled and has registered its syntax.
        Bukkit.getScheduler().runTask(this, this::loadScripts);
    }

    /** Runs one statement with no event: a condition prints true or false, an expression its values. */
    public static void runStatement(String statement) {
        Object element = parse(statement, null, i -> i.kind != EVENT);
        if (element instanceof Effect effect) {
            effect.run(null);
        } else if (element instanceof Condition condition) {
            instance.getLogger().info(String.valueOf(condition.check(null)));
        } else if (element instanceof Expression<?> expression) {
            instance.getLogger().info(text(expression, null));
        } else {
            instance.getLogger().severe("Instrucao nao reconhecida: " + statement);
        }
    }

    private void loadScripts() {
        // Only .sk files lying directly in the scripts folder are read, and none is skipped,
        // whereas Skript also loads subfolders and leaves out files whose names start with a
        // hyphen.
        File[] files = new File(getDataFolder(), "scripts").listFiles((dir, name) -> name.endsWith(".sk"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            List<String> lines;
            try {
                lines = Files.readAllLines(file.toPath());
            } catch (IOException e) {
                getLogger().severe("Falha ao ler " + file.getName() + ": " + e.getMessage());
                continue;
            }
            Trigger trigger = null;
            for (int n = 0; n < lines.size(); n++) {
                String line = lines.get(n), text = line.trim(), at = file.getName() + ":" + (n + 1) + ": ";
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                }
                if (!Character.isWhitespace(line.charAt(0))) {
                    Object on = text.startsWith("on ") && text.endsWith(":")
                            ? parse(text.substring(3, text.length() - 1), null, i -> i.kind == EVENT) : null;
                    trigger = on == null ? null : new Trigger(SYNTAX.get(on.getClass().getName()).type, (SkriptEvent) on, new ArrayList<>());
                    if (trigger == null) {
                        getLogger().severe(at + "evento nao reconhecido: " + text);
                    } else {
                        triggers.add(trigger);
                    }
                } else if (trigger != null) {
                    Object item = parse(text, trigger.event, i -> i.kind == EFFECT || i.kind == CONDITION);
                    if (item == null) {
                        getLogger().severe(at + "instrucao nao reconhecida: " + text);
                    } else {
                        trigger.items.add(item);
                    }
                }
            }
        }
        getLogger().info(triggers.size() + " gatilho(s) carregado(s) de " + files.length + " script(s).");
    }

    /** Runs each trigger whose event the event is and whose SkriptEvent accepts it; a false condition ends it. */
    @EventHandler
    public void onEvent(Event event) {
        for (Trigger trigger : triggers) {
            if (!trigger.event.isInstance(event) || !trigger.on.check(event)) {
                continue;
            }
            for (Object item : trigger.items) {
                if (item instanceof Condition condition && !condition.check(event)) {
                    break;
                }
                if (item instanceof Effect effect) {
                    effect.run(event);
                }
            }
        }
    }

    /**
     * The element of the best match among the syntax the filter accepts, created and initialised;
     * the best match is the one whose literal text covers most of the statement.
     */
    private static Object parse(String text, Class<?> event, Predicate<Info> filter) {
        // Skript takes the first registered pattern that matches and initialises. Here every
        // accepted pattern is tried, and on equal scores the earlier match stays, since only a
        // higher score replaces it.
        String s = text.trim();
        Object best = null;
        int bestScore = -1;
        for (Info info : SYNTAX.values()) {
            for (int i = 0; filter.test(info) && i < info.patterns.length; i++) {
                List<Slot> slots = new ArrayList<>();
                if (!match(info.patterns[i], s, event, slots)) {
                    continue;
                }
                int score = s.length() - slots.stream().mapToInt(Slot::length).sum();
                Object element = score > bestScore ? create(info, i, slots) : null;
                if (element != null) {
                    best = element;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    private static Object create(Info info, int pattern, List<Slot> slots) {
        try {
            Constructor<?> constructor = info.element.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object element = constructor.newInstance();
            // The parse result is empty and isDelayed is always FALSE here, unlike Skript, whose
            // result carries the matched marks, tags and expression text; an element that reads
            // them sees nothing in this stub.
            SkriptParser.ParseResult result = new SkriptParser.ParseResult();
            boolean ok = element instanceof SkriptEvent on ? on.init(new Literal<?>[0], pattern, result)
                    : ((SyntaxElement) element).init(slots.stream().map(Slot::expression).toArray(Expression<?>[]::new),
                    pattern, Kleenean.FALSE, result);
            return ok ? element : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Matches the rest of a pattern ([optional], (a|b), %type%) against the rest of the text, collecting the slots. */
    private static boolean match(String p, String s, Class<?> event, List<Slot> slots) {
        if (p.isEmpty()) {
            return s.isBlank();
        }
        char c = p.charAt(0);
        if (c == ' ') {
            return match(p.stripLeading(), s.stripLeading(), event, slots);
        }
        int size = slots.size();
        if (c == '[' || c == '(') {
            int end = close(p);
            List<String> choices = choices(p.substring(1, end));
            if (c == '[') {
                choices.add("");
            }
            for (String choice : choices) {
                if (match(choice + p.substring(end + 1), s, event, slots)) {
                    return true;
                }
                slots.subList(size, slots.size()).clear();
            }
            return false;
        }
        if (c == '%') {
            int end = p.indexOf('%', 1);
            for (int k = 1; k <= s.length(); k++) {
                Expression<?> expression = expression(s.substring(0, k).trim(), p.substring(1, end), event);
                if (expression == null) {
                    continue;
                }
                slots.add(new Slot(expression, k));
                if (match(p.substring(end + 1), s.substring(k), event, slots)) {
                    return true;
                }
                slots.subList(size, slots.size()).clear();
            }
            return false;
        }
        return !s.isEmpty() && Character.toLowerCase(c) == Character.toLowerCase(s.charAt(0))
                && match(p.substring(1), s.substring(1), event, slots);
    }

    private static int close(String p) {
        int depth = 0;
        for (int i = 0; ; i++) {
            char c = p.charAt(i);
            if (c == '[' || c == '(') {
                depth++;
            } else if ((c == ']' || c == ')') && --depth == 0) {
                return i;
            }
        }
    }

    private static List<String> choices(String group) {
        List<String> choices = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < group.length(); i++) {
            char c = group.charAt(i);
            depth += c == '[' || c == '(' ? 1 : c == ']' || c == ')' ? -1 : 0;
            if (c == '|' && depth == 0) {
                choices.add(group.substring(start, i));
                start = i + 1;
            }
        }
        choices.add(group.substring(start));
        return choices;
    }

    /** A slot's value: a quoted "text", event-<type> of the event, or a registered expression of the type. */
    private static Expression<?> expression(String s, String type, Class<?> event) {
        if (s.isEmpty()) {
            return null;
        }
        // Quoted text is used as it stands, apart from doubled quotes becoming one; Skript would
        // also parse %...% parts inside the quotes as expressions, which this stub does not.
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            String text = s.substring(1, s.length() - 1);
            boolean single = text.replace("\"\"", "").indexOf('"') < 0;
            return single && fits(type, String.class) ? new Value(String.class, e -> text.replace("\"\"", "\"")) : null;
        }
        String name = s.startsWith("event-") ? s.substring(6) : null;
        Function<Object, Object> getter = name == null || event == null ? null : EventValues.getter(event, name);
        if (getter != null && (type.equals("object") || type.equalsIgnoreCase(name))) {
            return new Value(Object.class, getter);
        }
        return (Expression<?>) parse(s, event, i -> i.kind == EXPRESSION && fits(type, i.type));
    }

    private static boolean fits(String type, Class<?> c) {
        return type.equals("object") || c.getSimpleName().equalsIgnoreCase(type);
    }

    private static String text(Expression<?> expression, Event event) {
        Object[] values = expression.getArray(event);
        // Several values are joined by commas alone, where Skript's text puts "and" before the
        // last value.
        return values == null ? "" : Arrays.stream(values)
                .map(v -> v instanceof Player player ? player.getName() : String.valueOf(v))
                .collect(Collectors.joining(", "));
    }

    private static final class Value extends SimpleExpression<Object> {
        private final Class<?> type;
        private final Function<Object, Object> value;

        Value(Class<?> type, Function<Object, Object> value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
            return true;
        }

        @Override
        protected Object[] get(Event event) {
            Object v = value.apply(event);
            return v == null ? new Object[0] : new Object[]{v};
        }

        @Override
        public boolean isSingle() {
            return true;
        }

        @Override
        public Class<?> getReturnType() {
            return type;
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "value";
        }
    }

    /** broadcast %object%: each online player and the console get the values. */
    private static final class EffBroadcast extends Effect {
        private Expression<?> message;

        @Override
        public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
            message = expressions[0];
            return true;
        }

        @Override
        protected void execute(Event event) {
            String text = text(message, event);
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendMessage(text);
            }
            Bukkit.getConsoleSender().sendMessage(text);
        }

        @Override
        public String toString(Event event, boolean debug) {
            return "broadcast";
        }
    }
}
