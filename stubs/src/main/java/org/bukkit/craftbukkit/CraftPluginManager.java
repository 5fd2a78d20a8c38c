/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Loads plug-ins (each jar or folder through its own class loader, parent first; the built-in
 * Skript from the server's), enables them after what they depend on, and delivers events to
 * every handler whose parameter type the event is an instance of, by priority.
 */
public final class CraftPluginManager implements PluginManager {
    private final CraftServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    private record Registration(Class<?> type, Listener listener, Method method, Plugin plugin,
                                EventPriority priority, boolean ignoreCancelled) {
    }

    private record Candidate(PluginDescriptionFile description, File source, ClassLoader loader) {
    }

    CraftPluginManager(CraftServer server) {
        this.server = server;
    }

    void loadPlugins(File folder, File... extraSources) {
        folder.mkdirs();
        List<File> sources = new ArrayList<>();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            sources.addAll(Arrays.asList(jars));
        }
        sources.addAll(Arrays.asList(extraSources));
        List<Candidate> pending = new ArrayList<>();
        // Besides the plug-ins in the folder, this stub always queues this built-in entry first,
        // with no source file and its main class taken from the server's class loader.
        pending.add(new Candidate(new PluginDescriptionFile("Skript", "2.9.0-standin", "ch.njol.skript.Skript"),
                null, CraftServer.class.getClassLoader()));
        for (File source : sources) {
            try {
                URLClassLoader loader = new PluginClassLoader(source.toURI().toURL());
                loaders.add(loader);
                URL descriptionUrl = loader.findResource("plugin.yml");
                if (descriptionUrl == null) {
                    throw new IOException("plugin.yml not found");
                }
                URLConnection connection = descriptionUrl.openConnection();
                connection.setUseCaches(false);
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    pending.add(new Candidate(new PluginDescriptionFile(reader), source, loader));
                }
            } catch (Exception exception) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + source + "'", exception);
            }
        }
        Set<String> names = new HashSet<>();
        // The first candidate of a name is kept and later ones are dropped, unlike Bukkit, where a
        // later file replaces the earlier one.
        pending.removeIf(candidate -> !names.add(candidate.description.getName()) && ambiguous(candidate));
        Set<String> done = new HashSet<>();
        while (!pending.isEmpty()) {
            // If no pending candidate has all its present dependencies done, as in a cycle, the
            // first pending one is taken anyway, so a hard-dependency cycle ends in load's
            // unknown-dependency error rather than Bukkit's circular-dependency one; loadbefore is
            // never read.
            Candidate next = pending.get(0);
            for (Candidate candidate : pending) {
                List<String> needs = new ArrayList<>(candidate.description.getDepend());
                needs.addAll(candidate.description.getSoftDepend());
                needs.retainAll(names);
                if (done.containsAll(needs)) {
                    next = candidate;
                    break;
                }
            }
            pending.remove(next);
            done.add(next.description.getName());
            load(next, folder);
        }
    }

    /**
     * Parent first, then its own source, then the other plug-ins' sources: as on a server, a
     * plug-in may use the classes of another (its API and events).
     */
    private final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL source) {
            super(new URL[]{source}, CraftServer.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException notFound) {
                for (URLClassLoader other : loaders) {
                    Class<?> found = other == this ? null : ((PluginClassLoader) other).own(name);
                    if (found != null) {
                        return found;
                    }
                }
                throw notFound;
            }
        }

        private synchronized Class<?> own(String name) {
            Class<?> loaded = findLoadedClass(name);
            try {
                return loaded != null ? loaded : super.findClass(name);
            } catch (ClassNotFoundException notFound) {
                return null;
            }
        }
    }

    private boolean ambiguous(Candidate candidate) {
        server.getLogger().severe("Ambiguous plugin name '" + candidate.description.getName() + "' in " + candidate.source);
        return true;
    }

    private void load(Candidate candidate, File folder) {
        PluginDescriptionFile description = candidate.description;
        for (String dependency : description.getDepend()) {
            if (!plugins.containsKey(dependency)) {
                server.getLogger().severe("Could not load " + description.getFullName() + ": unknown dependency " + dependency);
                return;
            }
        }
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, candidate.loader).asSubclass(JavaPlugin.class);
            JavaPlugin plugin = JavaPluginLoader.create(main, description, candidate.source,
                    new File(folder, description.getName()), candidate.loader, server.newLogger(description.getName()));
            plugins.put(description.getName(), plugin);
            plugin.onLoad();
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Could not load " + description.getFullName(), throwable);
        }
    }

    void enablePlugins() {
        for (JavaPlugin plugin : new ArrayList<>(plugins.values())) {
            enablePlugin(plugin);
        }
    }

    void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins.values());
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) {
            disablePlugin(plugin);
        }
    }

    void closeLoaders() {
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Nothing is read from it any more.
            }
        }
    }

    /**
     * Registers the plug-in's permissions and commands, then runs onEnable; a failure there is
     * logged and the plug-in is disabled.
     */
    void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        PluginDescriptionFile description = plugin.getDescription();
        description.getPermissions().forEach((name, settings) -> permissionDefaults.put(name.toLowerCase(Locale.ROOT),
                String.valueOf(settings.getOrDefault("default", "op")).toLowerCase(Locale.ROOT)));
        description.getCommands().forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = settings.get("aliases");
            command.setAliases(aliases instanceof List ? ((List<?>) aliases).stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases)));
            command.setUsage(settings.get("usage") == null ? null : String.valueOf(settings.get("usage")));
            command.setPermission(settings.get("permission") == null ? null : String.valueOf(settings.get("permission")));
            command.setPermissionMessage(settings.get("permission-message") == null ? null : String.valueOf(settings.get("permission-message")));
            server.getCommandMap().register(description.getName(), command);
        });
        plugin.getLogger().info("Enabling " + description.getFullName());
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, true);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getFullName()
                    + " (Is it up to date?)", throwable);
            disablePlugin(plugin);
        }
    }

    /**
     * Runs onDisable, then drops the plug-in's tasks, handlers and chunk tickets.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), throwable);
        }
        server.getScheduler().cancelTasks(plugin);
        synchronized (handlers) {
            handlers.removeIf(registration -> registration.plugin == plugin);
        }
        // Only the main world's tickets are dropped here; Bukkit drops the plug-in's chunk tickets
        // in every world.
        server.getMainWorld().removePluginChunkTickets(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Whether a player who is not op has the permission: its plugin.yml default is true or
     * "not op".
     */
    public boolean isPermittedByDefault(String permission) {
        String value = permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
        // Only these two exact spellings count, while Bukkit also reads forms such as "notop" or
        // "!op" as the not-op default.
        return "true".equals(value) || "not op".equals(value);
    }

    /**
     * Each @EventHandler method taking one event; among handlers of one priority, the earlier
     * registered runs first.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plug-in is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException for a disabled one.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            Registration registration = new Registration(method.getParameterTypes()[0], listener, method, plugin,
                    annotation.priority(), annotation.ignoreCancelled());
            synchronized (handlers) {
                int index = 0;
                while (index < handlers.size() && handlers.get(index).priority.compareTo(annotation.priority()) <= 0) {
                    index++;
                }
                handlers.add(index, registration);
            }
        }
    }

    public void unregister(Listener listener) {
        synchronized (handlers) {
            handlers.removeIf(registration -> registration.listener == listener);
        }
    }

    /**
     * A handler's exception is logged by its plug-in and the next handler still runs.
     */
    @Override
    public void callEvent(Event event) {
        // Handlers are matched by isInstance on their parameter type, so one for a parent event
        // also gets every subclass event, while Bukkit goes by the HandlerList the event's class
        // registers; nor is a synchronous event fired off the main thread rejected, as Paper does.
        List<Registration> snapshot;
        synchronized (handlers) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Registration registration : snapshot) {
            if (!registration.type.isInstance(event) || !registration.plugin.isEnabled()
                    || registration.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                registration.method.invoke(registration.listener, event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                registration.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.plugin.getDescription().getFullName(),
                        exception instanceof InvocationTargetException ? exception.getCause() : exception);
            }
        }
    }
}
