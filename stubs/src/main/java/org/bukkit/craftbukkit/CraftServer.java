/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit;

import ch.njol.skript.Skript;

import com.destroystokyo.paper.event.player.PlayerUseUnknownEntityEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The server: one world, the players who joined, ops, plug-ins, scheduler, commands and the
 * console's lines. Everything it prints goes to System.out and to output(). The thread that
 * calls start is the main thread.
 */
public final class CraftServer implements Server {
    /**
     * Every hit deals this fixed 4 here. In the game a player's damage follows the held item and
     * attack attributes, and an empty hand deals 1.
     */
    private static final double ATTACK_DAMAGE = 4.0D;
    private static final SimpleFormatter FORMATTER = new SimpleFormatter();

    private final List<String> output = new ArrayList<>();
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger = newLogger("Server");
    private final MinecraftServer handle = new MinecraftServer();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final CraftScheduler scheduler = new CraftScheduler();
    private final CraftScoreboardManager scoreboardManager = new CraftScoreboardManager();
    private final ConsoleCommandSender console = new Console();
    private final Map<String, CraftPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final CraftWorld world;
    private boolean stopped;

    private CraftServer(File folder) {
        world = new CraftWorld(this, "world", new File(folder, "world"));
        // Only these five vanilla commands are registered here. The real server registers the
        // whole vanilla command set, such as help, give and gamemode, under the minecraft prefix.
        for (String name : List.of("kill", "summon", "op", "deop", "tp")) {
            commandMap.register("minecraft", new VanillaCommand(this, name));
        }
    }

    /**
     * Starts a server in the folder on the calling thread: loads the plug-ins of its plugins
     * folder and the extra sources (jars, or folders holding plugin.yml) and enables them.
     */
    public static CraftServer start(File serverFolder, File... extraPluginSources) {
        File folder = serverFolder.getAbsoluteFile();
        folder.mkdirs();
        CraftServer server = new CraftServer(folder);
        Bukkit.setServer(server);
        server.world.loadEntities();
        server.pluginManager.loadPlugins(new File(folder, "plugins"), extraPluginSources);
        server.pluginManager.enablePlugins();
        return server;
    }

    /**
     * Runs one console line at once: a verb, or else a console command.
     */
    public void runLine(String line) {
        String text = line.strip();
        if (text.isEmpty()) {
            return;
        }
        String verb = text.split("\\s+")[0];
        String rest = line.stripLeading().substring(verb.length()).stripLeading();
        String[] args = rest.isBlank() ? new String[0] : rest.strip().split("\\s+");
        try {
            switch (verb.toLowerCase(Locale.ROOT)) {
                case "join" -> join(args[0]);
                case "quit" -> quit(player(args[0]));
                case "as" -> type(player(args[0]), rest.strip().substring(args[0].length()).strip());
                case "interact", "attack" -> click(player(args[0]), Integer.parseInt(args[1]), verb.equalsIgnoreCase("attack"));
                case "damage" -> damage(entity(args[0]), entity(args[1]));
                case "target" -> target(entity(args[0]), entity(args[1]));
                case "entities" -> listEntities();
                case "tab" -> tab(args[0], rest.substring(args[0].length()).stripLeading());
                case "wait" -> tick(Integer.parseInt(args[0]));
                case "skript" -> Skript.runStatement(rest.strip());
                case "stop" -> stop();
                default -> consoleCommand(text);
            }
        } catch (RuntimeException exception) {
            print("[server] Cannot run '" + text + "': " + exception);
        }
    }

    /**
     * Runs that many ticks at once, without sleeping.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            world.tick();
        }
    }

    /**
     * As the stop verb: disables the plug-ins in reverse order, saves the world and lets a new
     * server start, without exiting the JVM.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        pluginManager.disablePlugins();
        scheduler.shutdown();
        world.saveEntities();
        for (CraftPlayer player : new ArrayList<>(players.values())) {
            player.quit();
        }
        players.clear();
        pluginManager.closeLoaders();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Every line printed so far, colour codes stripped.
     */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void print(String line) {
        String plain = ChatColor.stripColor(line);
        synchronized (output) {
            output.add(plain);
            System.out.println(plain);
        }
    }

    /**
     * A logger that prints "[name] LEVEL message" and, for an exception, its class and message on
     * one more line.
     */
    public Logger newLogger(String name) {
        Logger created = new Logger(name, null) {
        };
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel().getName() + " " + FORMATTER.formatMessage(record));
                if (record.getThrown() != null) {
                    print("[" + name + "] " + record.getThrown().toString().replace('\n', ' '));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    private void join(String name) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(name + " is already online");
        }
        CraftPlayer player = new CraftPlayer(this, world, name);
        player.teleport(world.getSpawnLocation());
        world.addEntity(player);
        players.put(name.toLowerCase(Locale.ROOT), player);
        print("[server] " + name + " joined the game (entity id " + player.getEntityId() + ")");
    }

    private void quit(CraftPlayer player) {
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.quit();
        print("[server] " + player.getName() + " left the game");
    }

    /**
     * A line the player typed: "/..." is a command, anything else chat.
     */
    private void type(CraftPlayer player, String text) {
        if (!text.startsWith("/")) {
            // Chat is only printed here and fires no event. Paper fires an asynchronous chat event
            // that plug-ins can cancel or change.
            print("<" + player.getName() + "> " + text);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    private void consoleCommand(String line) {
        ServerCommandEvent event = new ServerCommandEvent(console, line.startsWith("/") ? line.substring(1) : line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(console, event.getCommand());
        }
    }

    /**
     * The player's client clicks an entity id; one the world does not hold is Paper's unknown
     * entity.
     */
    private void click(CraftPlayer player, int id, boolean attack) {
        CraftEntity target = world.getEntity(id);
        if (target == null) {
            pluginManager.callEvent(new PlayerUseUnknownEntityEvent(player, id, attack));
        } else if (attack) {
            damage(player, target);
        } else {
            pluginManager.callEvent(new PlayerInteractEntityEvent(player, target));
        }
    }

    private void damage(Entity attacker, CraftEntity target) {
        boolean hurt = target.hurt(attacker, ATTACK_DAMAGE);
        print("[server] " + (hurt ? "entity " + target.getEntityId() + " took " + ATTACK_DAMAGE + " damage"
                + (target.isDead() ? " and died" : "") : "no damage to entity " + target.getEntityId()));
    }

    private void target(CraftEntity mob, CraftEntity target) {
        EntityTargetEvent event = new EntityTargetEvent(mob, target);
        pluginManager.callEvent(event);
        boolean targets = !event.isCancelled() && mob instanceof Creature && event.getTarget() instanceof LivingEntity;
        if (targets) {
            ((Creature) mob).setTarget((LivingEntity) event.getTarget());
        }
        print("[server] entity " + mob.getEntityId() + (targets ? " now targets " : " does not target ") + target.getEntityId());
    }

    private void listEntities() {
        for (Entity entity : world.getEntities()) {
            Location location = entity.getLocation();
            print(String.format(Locale.ROOT, "[entity] %d %s %s name=%s at %.2f %.2f %.2f tags=%s", entity.getEntityId(),
                    entity.getType(), entity.getUniqueId(), entity instanceof CraftPlayer ? entity.getName() : entity.getCustomName(),
                    location.getX(), location.getY(), location.getZ(), entity.getScoreboardTags()));
        }
    }

    private void tab(String who, String partial) {
        CommandSender sender = who.equalsIgnoreCase("console") ? console : player(who);
        List<String> completions = commandMap.tabComplete(sender, partial.startsWith("/") ? partial.substring(1) : partial);
        print("[tab] " + String.join(", ", completions));
    }

    private CraftPlayer player(String name) {
        CraftPlayer player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private CraftEntity entity(String id) {
        CraftEntity entity = world.getEntity(Integer.parseInt(id));
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + id);
        }
        return entity;
    }

    /**
     * Dispatches at once; an unknown label tells the sender so, and a command's failure is
     * logged.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
        } catch (Throwable throwable) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", throwable);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public MinecraftServer getServer() {
        return handle;
    }

    public CraftWorld getMainWorld() {
        return world;
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void setOp(String name, boolean op) {
        if (op) {
            ops.add(name.toLowerCase(Locale.ROOT));
        } else {
            ops.remove(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getBukkitVersion() {
        // A fixed string here; a real server reports the API version it was built with.
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public List<World> getWorlds() {
        // Only one world exists here, returned as an immutable list. A default server holds the
        // overworld, the nether and the end, and returns them in a new list that callers may
        // change.
        return List.of(world);
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equalsIgnoreCase(name) ? world : null;
    }

    @Override
    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }

    @Override
    public List<CraftPlayer> getOnlinePlayers() {
        // This is a snapshot copy that callers may change. Bukkit's server returns a read-only
        // view that follows joins and quits.
        return new ArrayList<>(players.values());
    }

    public CraftPlayer getPlayer(String name) {
        // Only the exact name, ignoring case, matches here. Bukkit's getPlayer also falls back to
        // the online player whose name starts with the given text.
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public PlayerProfile createProfile(String name) {
        return new Profile(name);
    }

    /**
     * Completing a profile needs Mojang's session service, a sign-in service out of reach here:
     * the lookup fails, as one without network does, and adds no textures.
     */
    private static final class Profile implements PlayerProfile {
        private final String name;
        private final Set<ProfileProperty> properties = new LinkedHashSet<>();

        Profile(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<ProfileProperty> getProperties() {
            return properties;
        }

        @Override
        public boolean complete(boolean textures) {
            return false;
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            // The prefix marks console messages in output(); the real console prints the message
            // without it.
            print("[to console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }
}
