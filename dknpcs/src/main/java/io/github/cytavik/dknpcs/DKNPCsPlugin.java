/*
 * Runs an NPC plugin: NPC records are read from MySQL or npcs.yml into the npcs map, keyed by
 * lowercased id. Each NPC is spawned either through the native player backend or as an ordinary
 * Bukkit entity, with invisible armor stands for its text lines. The /npc command, public methods
 * such as createNPC and the Citizens importer all change that one map, then respawn the NPC or
 * call saveNPCs. Repeating tasks turn NPCs toward nearby players, refresh native visibility and
 * hidden name tags, and protect or respawn entities that died. Spawn tokens let a late or
 * superseded spawn notice it is stale.
 */
package io.github.cytavik.dknpcs;

import io.github.cytavik.dknpcs.skript.SkriptHook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

/**
 * Main DKNPCs runtime.
 */
public final class DKNPCsPlugin extends JavaPlugin implements TabExecutor {
    /**
     * Set at the start of onEnable and cleared in onDisable only while it still points at this
     * object, so getInstance returns null before enabling and after disabling.
     */
    private static DKNPCsPlugin instance;
    /**
     * Scoreboard tag that protectEntity puts on every NPC entity and hologram. Kill commands are
     * rewritten to exclude it, and at startup any entity still carrying it is removed as a
     * leftover from an earlier run.
     */
    static final String PROTECTED_NPC_TAG = "dknpc_protected";
    private static final Pattern KILL_COMMAND = Pattern.compile(
            "(?i)(?:^|\\s)(?:minecraft:)?kill\\s+");
    /**
     * First-argument completions offered by onTabComplete, kept in this order.
     */
    private static final List<String> ROOT_SUBCOMMANDS = listOf(
            "help", "create", "remove", "skin", "scale", "list", "select", "removeall",
            "goto", "moveto", "teleport", "action", "lines", "lock", "name",
            "importcitizens", "reload");
    /**
     * Subcommands whose second argument is an NPC id, so tab completion offers npcNames for it.
     */
    private static final List<String> ENTRY_SUBCOMMANDS = listOf(
            "remove", "skin", "scale", "goto", "moveto", "teleport", "action", "lines", "lock", "name");
    private static final List<String> ENTRY_MODES = listOf("add", "remove", "list", "clear");
    private static final List<String> TOGGLE_MODES = listOf("on", "off", "toggle");
    private static final List<String> NAME_MODES = listOf("show", "hide", "toggle");
    /**
     * Only these four prefixes are offered as completions; executeActions also accepts MSG:,
     * PLAYERCMD: and the forms that use a space instead of a colon.
     */
    private static final List<String> ACTION_PREFIXES = listOf("MESSAGE:", "PLAYER:", "CONSOLE:", "CMD:");
    /**
     * Kept squared so that nearestViewer compares against distanceSquared with no square root: 24
     * blocks becomes 576. Because the comparison is strict, a player exactly 24 blocks away is not
     * chosen.
     */
    private static final double LOOK_RANGE_SQUARED = 24.0 * 24.0;
    /**
     * Length in blocks of the ray that /npc select casts from the player's eyes.
     */
    private static final double SELECT_RANGE = 30.0;
    /**
     * 96 blocks squared, that is 9216, handed to the native backend each time the visibility task
     * refreshes nearby viewers.
     */
    private static final double NATIVE_VISIBILITY_RANGE_SQUARED = 96.0 * 96.0;
    /**
     * Period and initial delay of the protection task, 20 ticks, which is one second at the normal
     * tick rate.
     */
    private static final long PROTECTION_INTERVAL_TICKS = 20L;
    /**
     * Ids may hold dots, so paths in npcs.yml are split on a character that no name holds.
     */
    private static final char NPC_PATH_SEPARATOR = '\0';
    /**
     * Reflection caches keyed by runtime entity class. The map holds the resolved method and the
     * set records classes that lack it, so each class is looked up at most once; the concurrent
     * collections tolerate lookups from more than one thread.
     */
    private static final Map<Class<?>, Method> SET_INVULNERABLE_METHODS = new ConcurrentHashMap<>();
    private static final Set<Class<?>> NO_SET_INVULNERABLE_METHOD = Collections
            .newSetFromMap(new ConcurrentHashMap<>());
    private static final Map<Class<?>, Method> ADD_SCOREBOARD_TAG_METHODS = new ConcurrentHashMap<>();
    private static final Set<Class<?>> NO_ADD_SCOREBOARD_TAG_METHOD = Collections
            .newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Every NPC known this run, keyed by key(id). isCurrentSpawn compares the stored value by
     * identity, so an entry that was removed or replaced is recognised as stale.
     */
    private final Map<String, NPCEntry> npcs = new HashMap<>();
    /**
     * Reference count per chunk key (world UUID, x, z). NPCs sharing a chunk share a single plugin
     * chunk ticket, which is removed only when the last of them releases it.
     */
    private final Map<String, Integer> npcChunkTickets = new HashMap<>();
    /**
     * Keys of NPCs whose cancelled spawn has already been reported, so the warning in
     * onBukkitNpcSpawn is logged once per NPC per run.
     */
    private final Set<String> overriddenSpawnCancellations = new HashSet<>();
    private final NPCClickDeduplicator clickDeduplicator = new NPCClickDeduplicator();
    /**
     * Non-null only while spawnEntity runs inside spawnBukkitEntity, which lets onBukkitNpcSpawn
     * recognise the spawn event fired during that call; a finally block clears it again.
     */
    private NPCEntry bukkitSpawnInProgress;

    /**
     * Null when the backend could not be created; player-type NPCs are then not spawned at all.
     */
    private NativePaperNpcBackend nativeBackend;
    /**
     * Null means npcs.yml is the store; set only when MySQL loaded successfully.
     */
    private DKNPCsDatabase database;
    /**
     * Both set by loadYamlNPCs; saveYamlNPCs does nothing while either is still null.
     */
    private File npcFile;
    private YamlConfiguration npcConfig;
    /**
     * NPCs whose world was not loaded at start, kept as they were read so that saving keeps them.
     */
    private final Map<String, Object> unloadedWorldYamlNpcs = new LinkedHashMap<>();
    /**
     * Database rows whose world was not loaded at start, appended by snapshotNPCs so that they are
     * part of every snapshot handed to saveAll.
     */
    private final List<NPCData> unloadedWorldDatabaseNpcs = new ArrayList<>();
    private Messages messages;
    /**
     * True only after loadNPCs succeeded. saveNPCs and onDisable write nothing while it is false,
     * so a failed load cannot overwrite stored NPCs with an empty map.
     */
    private boolean storageReady;
    /**
     * Set while reading npcs.yml when text was repaired or a duplicate dropped; loadFromYaml then
     * rewrites the file and resets it.
     */
    private boolean loadedYamlNeedsSave;

    /**
     * Scheduler task ids, with -1 meaning no task is scheduled; onDisable cancels each one that is
     * set.
     */
    private int persistenceTaskId = -1;
    private int lookTaskId = -1;
    private int visibilityTaskId = -1;
    private int protectionTaskId = -1;

    public void onEnable() {
        instance = this;

        // Messages are loaded first because every later step may report through send, and text
        // falls back to the raw key only while messages is null.
        this.messages = new Messages(this);
        this.messages.load();
        ensureDatabaseDefaults();

        Bukkit.getPluginManager().registerEvents(new DKNPCsListener(this), this);

        // Throwable is caught so that a missing or incompatible server internal, which surfaces as
        // a linkage error rather than an exception, leaves the plugin running with non-player NPCs
        // only.
        try {
            this.nativeBackend = NativePaperNpcBackend.create(this);
            getLogger().info("Backend nativo de NPC player ativo em " + Bukkit.getName() + " " + Bukkit.getBukkitVersion() + ".");
        } catch (Throwable throwable) {
            this.nativeBackend = null;
            getLogger().log(Level.SEVERE,
                    "Backend de NPC player indisponivel; nenhum ArmorStand sera usado. Causa: " + rootMessage(throwable),
                    throwable);
        }
        getLogger().info("Jar carregado: " + pluginJarPath());

        // getCommand returns null when plugin.yml declares no such command, in which case no
        // executor or labels are set.
        PluginCommand npcCommand = getCommand("npc");
        if (npcCommand != null) {
            npcCommand.setExecutor(this);
            npcCommand.setTabCompleter(this);
            // Each label is written straight into the server's known-command map, so it resolves
            // to this command even if another plugin had claimed it.
            forcePrimaryCommand(npcCommand, "npc");
            forcePrimaryCommand(npcCommand, "dknpc");
            forcePrimaryCommand(npcCommand, "dknpcs");
        }

        registerSkriptHook();

        // A load failure disables the plugin and returns before any task is scheduled.
        // storageReady stays false, so the onDisable that follows does not save.
        try {
            loadNPCs();
            storageReady = true;
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE,
                    "Nao foi possivel iniciar a persistencia dos NPCs: " + rootMessage(exception), exception);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // The import runs after loading because it merges into npcs and saves, which needs
        // storageReady to be true already.
        autoImportCitizens();
        // Leftover tagged entities are removed before anything is spawned; the entities spawned
        // this run would carry the same tag and would be removed too.
        cleanupStaleNpcEntities();
        // NPCs are spawned 20 ticks later, and the second pass over legacy Citizens labels runs 80
        // ticks after enabling, after that spawn.
        Bukkit.getScheduler().runTaskLater(this, this::spawnAll, 20L);
        Bukkit.getScheduler().runTaskLater(this, this::cleanupLoadedLegacyCitizenLabels, 80L);

        // Locked NPCs are turned every 5 ticks, starting after 10.
        lookTaskId = Bukkit.getScheduler().runTaskTimer(this, this::tickLockedNPCs, 10L, 5L).getTaskId();
        // Visibility and hidden names are refreshed every 20 ticks, starting after 40.
        visibilityTaskId = Bukkit.getScheduler()
                .runTaskTimer(this, this::refreshNativeNpcVisibility, 40L, 20L).getTaskId();
        protectionTaskId = Bukkit.getScheduler()
                .runTaskTimer(this, this::tickNpcProtection, PROTECTION_INTERVAL_TICKS, PROTECTION_INTERVAL_TICKS).getTaskId();

        if (Bukkit.getPluginManager().getPlugin("ViaVersion") != null) {
            getLogger().info("ViaVersion detectado; pacotes dos NPCs usarao o pipeline traduzido de cada jogador.");
        }

        getLogger().info("DK NPCs Plugin v" + getDescription().getVersion()
                + " carregado (PlayerInfo atomico/persistente para compatibilidade ViaVersion/TAB).");
    }

    public static DKNPCsPlugin getInstance() {
        return instance;
    }

    private void registerSkriptHook() {
        // The hook is registered only when a plugin named Skript is loaded; any Throwable during
        // registration is logged as a warning and enabling continues.
        if (Bukkit.getPluginManager().getPlugin("Skript") == null) {
            return;
        }

        try {
            SkriptHook.register(this);
        } catch (Throwable throwable) {
            getLogger().warning("Nao foi possivel iniciar addon Skript do DKNPCs: " + rootMessage(throwable));
        }
    }

    /**
     * Writes selected keys into config.yml when the file does not set them yet, so the saved file
     * lists every database and import option. Existing values are not overwritten.
     */
    private void ensureDatabaseDefaults() {
        String[] paths = {
                "skins.placeholder-fallback",
                "database.enabled",
                "database.fallback-to-yaml",
                "database.server-id",
                "database.jdbc-url",
                "database.username",
                "database.password",
                "database.maximum-pool-size",
                "database.connection-timeout-millis",
                "citizens-import.auto",
                "citizens-import.file",
                "citizens-import.last-sha256"
        };
        boolean changed = false;
        for (String path : paths) {
            if (!getConfig().isSet(path)) {
                // isSet ignores the configuration's defaults while get falls back to them, so this
                // copies the default value, when there is one, into the file itself.
                getConfig().set(path, getConfig().get(path));
                changed = true;
            }
        }
        if (changed) {
            saveConfig();
        }
    }

    /**
     * Looks up the server's command map by reflection, finds its knownCommands map and puts the
     * lowercased label there pointing at this command. A failure only logs a warning and the label
     * keeps its earlier owner.
     */
    private void forcePrimaryCommand(Command command, String label) {
        try {
            Object commandMap = Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            Field knownCommandsField = findField(commandMap.getClass(), "knownCommands");
            @SuppressWarnings("unchecked")
            Map<String, Command> knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);
            knownCommands.put(label.toLowerCase(Locale.ROOT), command);
        } catch (Throwable throwable) {
            getLogger().warning("Nao foi possivel priorizar /" + label + ": " + throwable.getMessage());
        }
    }

    /**
     * Walks up the class hierarchy because the field may be declared in a superclass of the
     * runtime command map class, and makes it accessible. Throws NoSuchFieldException once no
     * class up to Object declares it.
     */
    private Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }


    /**
     * The pending debounced save is cancelled first, so the final save below is the last write.
     * Database shutdown waits at most 15 seconds for that save and then closes the pool; tasks are
     * cancelled, every NPC is despawned with its hidden name restored, and the backend is shut
     * down.
     */
    public void onDisable() {
        if (persistenceTaskId != -1) {
            Bukkit.getScheduler().cancelTask(persistenceTaskId);
            persistenceTaskId = -1;
        }
        if (storageReady) {
            if (database != null) {
                try {
                    // get blocks this thread until the database save finishes or 15 seconds pass;
                    // a timeout or a failure is only logged and shutdown continues.
                    database.saveAll(snapshotNPCs()).get(15L, TimeUnit.SECONDS);
                } catch (Exception exception) {
                    getLogger().warning("Nao foi possivel concluir a ultima gravacao no MySQL: "
                            + rootMessage(exception));
                }
            } else {
                saveYamlNPCs();
            }
        }
        if (database != null) {
            database.close();
            database = null;
        }
        // From here on saveNPCs does nothing, so the despawns below cannot trigger another write.
        storageReady = false;

        if (lookTaskId != -1) {
            Bukkit.getScheduler().cancelTask(lookTaskId);
            lookTaskId = -1;
        }
        if (visibilityTaskId != -1) {
            Bukkit.getScheduler().cancelTask(visibilityTaskId);
            visibilityTaskId = -1;
        }
        if (protectionTaskId != -1) {
            Bukkit.getScheduler().cancelTask(protectionTaskId);
            protectionTaskId = -1;
        }

        // Each NPC is despawned so no entity or hologram stays in the world; its name is also
        // taken out of the hidden-name team on every scoreboard.
        for (NPCEntry entry : npcs.values()) {
            despawn(entry);
            removeHiddenName(entry);
        }

        if (nativeBackend != null) {
            nativeBackend.shutdown();
        }
        clickDeduplicator.clear();
        npcs.clear();
        // Cleared only if still this object, so a newer instance is left untouched.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Every subcommand needs dknpcs.admin. Most branches return true so Bukkit prints nothing
     * extra; helpers that delegate to the public methods pass a false result through, in which
     * case Bukkit also shows the command's usage text. An unknown subcommand prints help.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("dknpcs.admin")) {
            send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("help".equals(sub)) {
            sendHelp(sender, label);
        } else if ("create".equals(sub)) {
            return createCommand(sender, args);
        } else if ("remove".equals(sub)) {
            return removeCommand(sender, args);
        } else if ("skin".equals(sub)) {
            return skinCommand(sender, args);
        } else if ("scale".equals(sub)) {
            return scaleCommand(sender, args);
        } else if ("list".equals(sub)) {
            return listCommand(sender);
        } else if ("select".equals(sub)) {
            return selectCommand(sender);
        } else if ("removeall".equals(sub)) {
            return removeAllCommand(sender);
        } else if ("goto".equals(sub)) {
            return gotoCommand(sender, args);
        } else if ("moveto".equals(sub)) {
            return moveToCommand(sender, args);
        } else if ("teleport".equals(sub)) {
            return teleportCommand(sender, args);
        } else if ("action".equals(sub)) {
            return actionCommand(sender, args);
        } else if ("lines".equals(sub)) {
            return linesCommand(sender, args);
        } else if ("lock".equals(sub)) {
            return lockCommand(sender, args);
        } else if ("name".equals(sub)) {
            return nameCommand(sender, args);
        } else if ("importcitizens".equals(sub)) {
            return importCitizensCommand(sender, args);
        } else if ("reload".equals(sub)) {
            // Reload re-reads only the messages; NPCs and config.yml stay as they are.
            messages.load();
            send(sender, "reloaded", "language", messages.language());
            return true;
        } else {
            sendHelp(sender, label);
        }
        return true;
    }

    /**
     * Completes by argument position: the first word from ROOT_SUBCOMMANDS, the second from NPC
     * ids for entry subcommands, the third from player names or mode lists, and the fourth from
     * action prefixes or zero-based indexes. For example "/npc action guard remove " lists 0 to
     * n-1 for guard's n actions.
     */
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("dknpcs.admin")) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return filter(ROOT_SUBCOMMANDS, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && ENTRY_SUBCOMMANDS.contains(sub)) {
            return filter(npcNames(), args[1]);
        }
        if (args.length == 3) {
            if ("create".equals(sub) || "skin".equals(sub)) {
                return filter(onlinePlayerNames(), args[2]);
            }
            if ("action".equals(sub) || "lines".equals(sub)) {
                return filter(ENTRY_MODES, args[2]);
            }
            if ("lock".equals(sub)) {
                return filter(TOGGLE_MODES, args[2]);
            }
            if ("name".equals(sub)) {
                return filter(NAME_MODES, args[2]);
            }
        }
        if (args.length == 4 && "action".equals(sub)) {
            String mode = args[2].toLowerCase(Locale.ROOT);
            if ("add".equals(mode)) {
                return filter(ACTION_PREFIXES, args[3]);
            }
            if ("remove".equals(mode)) {
                NPCEntry entry = findNPC(args[1]);
                // An unknown NPC yields no suggestions rather than an error.
                return entry == null ? Collections.emptyList() : filter(indexes(entry.actions.size()), args[3]);
            }
        }
        if (args.length == 4 && "lines".equals(sub) && "remove".equals(args[2].toLowerCase(Locale.ROOT))) {
            NPCEntry entry = findNPC(args[1]);
            return entry == null ? Collections.emptyList() : filter(indexes(entry.lines.size()), args[3]);
        }
        return Collections.emptyList();
    }

    /**
     * Damage by a player runs the NPC's "attack" actions; a damaging creature loses its target.
     * The event is cancelled for a Bukkit NPC and for any other protected entity, which covers
     * holograms, native NPCs and anything carrying the tag.
     */
    void onProtectedNpcDamage(EntityDamageEvent event) {
        NPCEntry entry = findBukkitNPC(event.getEntity());
        if (entry != null && event instanceof EntityDamageByEntityEvent) {
            Entity damager = ((EntityDamageByEntityEvent) event).getDamager();
            if (damager instanceof Player) {
                executeActions(entry, (Player) damager, "attack");
            } else if (damager instanceof Creature) {
                ((Creature) damager).setTarget(null);
            }
        }
        if (entry != null || isProtectedNpcEntity(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancelled first so the entity's own right-click behaviour does not happen, then the
     * "interact" actions run.
     */
    void onBukkitNpcInteract(PlayerInteractEntityEvent event) {
        NPCEntry entry = findBukkitNPC(event.getRightClicked());
        if (entry == null) {
            return;
        }
        event.setCancelled(true);
        executeActions(entry, event.getPlayer(), "interact");
    }

    /**
     * Cancels any mob targeting a Bukkit NPC and clears that mob's current target as well.
     */
    void onBukkitNpcTarget(EntityTargetEvent event) {
        if (findBukkitNPC(event.getTarget()) == null) {
            return;
        }
        event.setCancelled(true);
        if (event.getEntity() instanceof Creature) {
            ((Creature) event.getEntity()).setTarget(null);
        }
    }

    /**
     * Only the spawn started by spawnBukkitEntity is handled: the entity type must match
     * entry.entityType by name and the event location must lie in the same world within 0.1 block
     * (squared 0.01) of the stored location.
     */
    void onBukkitNpcSpawn(CreatureSpawnEvent event) {
        NPCEntry entry = bukkitSpawnInProgress;
        if (entry == null || !event.getEntityType().name().equalsIgnoreCase(entry.entityType)) {
            return;
        }
        if (entry.location == null || entry.location.getWorld() == null
                || !event.getLocation().getWorld().equals(entry.location.getWorld())
                || event.getLocation().distanceSquared(entry.location) > 0.01D) {
            return;
        }

        // The entity is tagged and made invulnerable before any later handler sees it.
        protectEntity(event.getEntity());
        // An event that arrives here already cancelled is uncancelled, so the NPC spawns anyway;
        // the warning is logged only the first time for each NPC.
        if (event.isCancelled()) {
            event.setCancelled(false);
            if (overriddenSpawnCancellations.add(key(entry.id))) {
                getLogger().warning("O spawn do NPC '" + entry.name + "' (" + entry.entityType
                        + ") foi cancelado por outro plugin e foi restaurado pelo DKNPCs.");
            }
        }
    }

    /**
     * Protection is re-applied first, so the NPC entities and holograms carry the tag before the
     * rewritten selector excludes it.
     */
    void onPlayerKillCommand(PlayerCommandPreprocessEvent event) {
        if (isKillCommand(event.getMessage())) {
            tickNpcProtection();
        }
        event.setMessage(protectNpcSelectorsInKillCommand(event.getMessage()));
    }

    void onServerKillCommand(ServerCommandEvent event) {
        if (isKillCommand(event.getCommand())) {
            tickNpcProtection();
        }
        event.setCommand(protectNpcSelectorsInKillCommand(event.getCommand()));
    }

    /**
     * A leading slash is stripped before matching, since player commands include it and console
     * commands do not; null or empty text is not a kill command.
     */
    static boolean isKillCommand(String command) {
        if (command == null || command.length() == 0) {
            return false;
        }
        int slashOffset = command.charAt(0) == '/' ? 1 : 0;
        return KILL_COMMAND.matcher(command.substring(slashOffset)).find();
    }

    private static String protectNpcSelectorsInKillCommand(String command) {
        if (command == null || command.length() == 0) {
            return command;
        }
        int slashOffset = command.charAt(0) == '/' ? 1 : 0;
        Matcher matcher = KILL_COMMAND.matcher(command.substring(slashOffset));
        if (!matcher.find()) {
            return command;
        }

        int argumentsStart = slashOffset + matcher.end();
        String prefix = command.substring(0, argumentsStart);
        String arguments = command.substring(argumentsStart);
        StringBuilder protectedArguments = new StringBuilder(arguments.length() + 32);
        int index = 0;

        // Characters are copied one at a time; only an '@' immediately followed by 'e' is
        // rewritten.
        while (index < arguments.length()) {
            if (arguments.charAt(index) != '@' || index + 1 >= arguments.length()
                    || arguments.charAt(index + 1) != 'e') {
                protectedArguments.append(arguments.charAt(index++));
                continue;
            }

            protectedArguments.append("@e");
            index += 2;
            // With an existing bracket the original '[' is consumed, and a comma is added only
            // when the selector has more arguments, so "@e[]" becomes "@e[tag=!dknpc_protected]";
            // the rest of the selector is then copied by the loop.
            if (index < arguments.length() && arguments.charAt(index) == '[') {
                protectedArguments.append('[').append("tag=!").append(PROTECTED_NPC_TAG);
                index++;
                if (index < arguments.length() && arguments.charAt(index) != ']') {
                    protectedArguments.append(',');
                }
            } else {
                protectedArguments.append("[tag=!").append(PROTECTED_NPC_TAG).append(']');
            }
        }

        return prefix + protectedArguments.toString();
    }

    /**
     * Runs in two phases so the maps are not changed while being scanned: the first pass protects
     * live entities and collects dead NPCs and those whose respawn delay has passed, the second
     * despawns and schedules, and the third respawns.
     */
    private void tickNpcProtection() {
        List<NPCEntry> deadNpcs = new ArrayList<>();
        List<NPCEntry> readyToRespawn = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (NPCEntry entry : new ArrayList<>(npcs.values())) {
            // Copies are iterated because respawning rebuilds the hologram list.
            for (ArmorStand hologram : new ArrayList<>(entry.holograms)) {
                protectEntity(hologram);
            }
            if (nativeBackend != null && entry.nativePlayer != null) {
                if (!nativeBackend.protectAndIsAlive(entry)) {
                    deadNpcs.add(entry);
                }
            }
            if (entry.bukkitEntity != null) {
                if (entry.bukkitEntity.isDead()) {
                    entry.bukkitEntity = null;
                    deadNpcs.add(entry);
                } else {
                    protectEntity(entry.bukkitEntity);
                    // An entity that has stayed alive for 10 seconds resets its death counter.
                    if (entry.consecutiveEntityDeaths > 0 && now - entry.entitySpawnedAtMillis >= 10_000L) {
                        entry.consecutiveEntityDeaths = 0;
                    }
                }
            } else if (entry.nextEntityRespawnAtMillis > 0L
                    && now >= entry.nextEntityRespawnAtMillis) {
                entry.nextEntityRespawnAtMillis = 0L;
                readyToRespawn.add(entry);
            }
        }
        for (NPCEntry entry : deadNpcs) {
            // Deaths more than 10 seconds after the last spawn start a fresh count, so only rapid
            // repeated removals add up.
            if (now - entry.entitySpawnedAtMillis >= 10_000L) {
                entry.consecutiveEntityDeaths = 0;
            }
            entry.consecutiveEntityDeaths++;
            despawn(entry);
            // After the fifth rapid death automatic respawns stop; the NPC comes back only when
            // another path spawns it, which resets the respawn time to 0.
            if (entry.consecutiveEntityDeaths >= 5) {
                entry.nextEntityRespawnAtMillis = -1L;
                getLogger().warning("NPC '" + entry.name + "' foi removido repetidamente por outro plugin ou regra. "
                        + "As tentativas automaticas foram pausadas para impedir um loop; reinicie o servidor "
                        + "apos corrigir o bloqueio de mobs.");
            } else {
                // The delay doubles per death and is capped: 1 death gives 1 s, 2 give 2 s, 3 give
                // 4 s and 4 give 8 s.
                long delayMillis = Math.min(8_000L, 1_000L << Math.min(3, entry.consecutiveEntityDeaths - 1));
                entry.nextEntityRespawnAtMillis = now + delayMillis;
                getLogger().warning("NPC '" + entry.name + "' foi removido; nova tentativa em "
                        + (delayMillis / 1_000L) + "s (" + entry.consecutiveEntityDeaths + "/5).");
            }
        }
        for (NPCEntry entry : readyToRespawn) {
            // Respawns report to the console because no player asked for them.
            respawn(entry, Bukkit.getConsoleSender());
        }
    }

    /**
     * Sets invulnerability and adds the protected tag through reflection, so servers whose API
     * lacks either method simply skip that step.
     */
    private void protectEntity(Entity entity) {
        if (entity == null || entity.isDead()) {
            return;
        }
        invokeCachedEntityMethod(entity, "setInvulnerable", boolean.class, Boolean.TRUE,
                SET_INVULNERABLE_METHODS, NO_SET_INVULNERABLE_METHOD);
        invokeCachedEntityMethod(entity, "addScoreboardTag", String.class, PROTECTED_NPC_TAG,
                ADD_SCOREBOARD_TAG_METHODS, NO_ADD_SCOREBOARD_TAG_METHOD);
    }

    /**
     * Resolves the method once per runtime class: a found method is cached with putIfAbsent, so a
     * concurrent lookup reuses whichever was stored first, and NoSuchMethodException marks the
     * class as missing. Other lookup errors are not recorded and are retried next time; invocation
     * errors are swallowed.
     */
    private static void invokeCachedEntityMethod(Entity entity, String methodName, Class<?> parameterType,
            Object argument, Map<Class<?>, Method> methods, Set<Class<?>> missingMethods) {
        Class<?> entityClass = entity.getClass();
        Method method = methods.get(entityClass);
        if (method == null && !missingMethods.contains(entityClass)) {
            try {
                Method resolved = entityClass.getMethod(methodName, parameterType);
                Method existing = methods.putIfAbsent(entityClass, resolved);
                method = existing == null ? resolved : existing;
            } catch (NoSuchMethodException exception) {
                missingMethods.add(entityClass);
                return;
            } catch (Throwable ignored) {
                return;
            }
        } else if (method == null) {
            return;
        }
        try {
            method.invoke(entity, argument);
        } catch (Throwable ignored) {
            // Version-specific or third-party subclasses may reject the optional helper.
        }
    }

    /**
     * Checks the cheapest known cases first: native NPCs, Bukkit NPC entities, then current
     * holograms by UUID. Last comes the scoreboard tag read by reflection, which also covers
     * tagged entities this run no longer tracks.
     */
    private boolean isProtectedNpcEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (nativeBackend != null && nativeBackend.isNpc(entity)) {
            return true;
        }
        if (findBukkitNPC(entity) != null) {
            return true;
        }
        for (NPCEntry entry : npcs.values()) {
            for (ArmorStand hologram : entry.holograms) {
                if (hologram != null && hologram.getUniqueId().equals(entity.getUniqueId())) {
                    return true;
                }
            }
        }
        try {
            Method getTags = entity.getClass().getMethod("getScoreboardTags");
            Object tags = getTags.invoke(entity);
            return tags instanceof Collection && ((Collection<?>) tags).contains(PROTECTED_NPC_TAG);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The public getters below look NPCs up with findNPC, so they accept an id or an unambiguous
     * display name.
     */
    public boolean hasNPC(String name) {
        return findNPC(name) != null;
    }

    public List<String> getNPCNames() {
        return npcNames();
    }

    public String getNPCSkin(String name) {
        NPCEntry entry = findNPC(name);
        return entry == null ? null : entry.skin;
    }

    public double getNPCScale(String name) {
        NPCEntry entry = findNPC(name);
        // An unknown NPC reports the default scale 1.0 rather than failing.
        return entry == null ? 1.0D : entry.scale;
    }

    public Location getNPCLocation(String name) {
        NPCEntry entry = findNPC(name);
        // A clone is returned, so callers cannot move the NPC by changing the returned object.
        return entry == null || entry.location == null ? null : entry.location.clone();
    }

    /**
     * Rejects a blank name or skin and a location without a world, then derives the id by
     * lowercasing the name. A null feedback sender means the console. No success message is sent
     * here; the spawn path reports creation.
     */
    public boolean createNPC(String name, String skin, Location location, CommandSender feedback) {
        CommandSender sender = feedback(feedback);
        if (name == null || name.trim().isEmpty() || skin == null || skin.trim().isEmpty()
                || location == null || location.getWorld() == null) {
            send(sender, "invalid-location", "name", name == null ? "null" : name);
            return false;
        }

        String id = key(name);
        if (npcs.containsKey(id)) {
            send(sender, "npc-exists");
            return false;
        }

        // Placeholder skin names are replaced with the configured fallback and other skins are
        // trimmed; the location is cloned so the caller's object is not shared.
        NPCEntry entry = new NPCEntry(id, name, sanitizeSkin(skin), location.clone());
        npcs.put(id, entry);
        spawn(entry, sender);
        saveNPCs();
        return true;
    }

    public boolean removeNPC(String name, CommandSender feedback) {
        CommandSender sender = feedback(feedback);
        NPCEntry entry = findNPC(name);
        if (entry == null) {
            send(sender, "npc-not-found");
            return false;
        }

        // Removing from the map first makes isCurrentSpawn fail for any spawn still in progress
        // for this entry.
        npcs.remove(key(entry.id));
        despawn(entry);
        removeHiddenName(entry);
        saveNPCs();
        send(sender, "npc-removed");
        return true;
    }

    public boolean setNPCSkin(String name, String skin, CommandSender feedback) {
        CommandSender sender = feedback(feedback);
        NPCEntry entry = findNPC(name);
        if (entry == null) {
            send(sender, "npc-not-found");
            return false;
        }
        if (skin == null || skin.trim().isEmpty()) {
            send(sender, "usage-skin");
            return false;
        }

        // The stored texture value and signature belonged to the old skin and are dropped along
        // with it.
        entry.skin = sanitizeSkin(skin);
        entry.skinValue = null;
        entry.skinSignature = null;
        respawn(entry, sender);
        saveNPCs();
        return true;
    }

    public boolean setNPCScale(String name, double scale, CommandSender feedback) {
        CommandSender sender = feedback(feedback);
        NPCEntry entry = findNPC(name);
        if (entry == null) {
            send(sender, "npc-not-found");
            return false;
        }
        // Accepts 0.1 to 16 inclusive; NaN and infinities are rejected. npcs.yml values are
        // clamped to the same range when loaded.
        if (!Double.isFinite(scale) || scale < 0.1D || scale > 16.0D) {
            send(sender, "invalid-scale");
            return false;
        }

        entry.scale = scale;
        respawn(entry, sender);
        saveNPCs();
        send(sender, "scale-updated", "name", entry.name, "scale", trimDouble(scale));
        return true;
    }

    public boolean moveNPC(String name, Location location, CommandSender feedback) {
        return updateNPCLocation(name, location, feedback, "npc-moved");
    }

    public boolean teleportNPC(String name, Location location, CommandSender feedback) {
        return updateNPCLocation(name, location, feedback, "npc-teleported");
    }

    public boolean addNPCAction(String name, String action, CommandSender feedback) {
        CommandSender sender = feedback(feedback);
        NPCEntry entry = findNPC(name);
        if (entry == null) {
            send(sender, "npc-not-found");
            return false;
        }
        if (action == null || action.trim().isEmpty()) {
            send(sender, "usage-action-add");
            return false;
        }

        // Actions are read at click time, so nothing needs to be respawned; the text is stored
        // untrimmed.
        entry.actions.add(action);
        saveNPCs();
        send(sender, "action-added");
        return true;
    }

    public boolean clearNPCActions(String name, CommandSender feedback) {
        CommandSender sender = feedback(feedback);
        NPCEntry entry = findNPC(name);
        if (entry == null) {
            send(sender, "npc-not-found");
            return false;
        }

        entry.actions.clear();
        saveNPCs();
        send(sender, "action-cleared");
        return true;
    }

    public boolean addNPCLine(String name, String line, CommandSender feedback) {
        CommandSender sender = feedback(feedback);
        NPCEntry entry = findNPC(name);
        if (entry == null) {
            send(sender, "npc-not-found");
            return false;
        }
        if (line == null || line.trim().isEmpty()) {
            send(sender, "usage-lines-add");
            return false;
        }

        entry.lines.add(line);
        // The hologram stands are rebuilt so the new line appears at once.
        updateHolograms(entry);
        saveNPCs();
        send(sender, "line-added");
        return true;
    }

    public boolean clearNPCLines(String name, CommandSender feedback) {
        CommandSender sender = feedback(feedback);
        NPCEntry entry = findNPC(name);
        if (entry == null) {
            send(sender, "npc-not-found");
            return false;
        }

        entry.lines.clear();
        updateHolograms(entry);
        saveNPCs();
        send(sender, "line-cleared");
        return true;
    }

    /**
     * Shared by move and teleport, which differ only in the success message key. The location is
     * cloned and the NPC respawned there.
     */
    private boolean updateNPCLocation(String name, Location location, CommandSender feedback, String successKey) {
        CommandSender sender = feedback(feedback);
        NPCEntry entry = findNPC(name);
        if (entry == null) {
            send(sender, "npc-not-found");
            return false;
        }
        if (location == null || location.getWorld() == null) {
            send(sender, "invalid-location", "name", entry.name);
            return false;
        }

        entry.location = location.clone();
        respawn(entry, sender);
        saveNPCs();
        send(sender, successKey);
        return true;
    }

    /**
     * Accepts "create <name> <skin>" and "create <name> player <skin>". For example "/npc create
     * guard player Steve" uses skin Steve, while "/npc create guard player" with only three
     * arguments uses "player" as the skin.
     */
    private boolean createCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "usage-create");
            return true;
        }

        String name = args[1];
        String key = key(name);
        if (npcs.containsKey(key)) {
            send(sender, "npc-exists");
            return true;
        }

        Location location;
        if (sender instanceof Player) {
            location = ((Player) sender).getLocation();
        } else {
            // The console has no position, so the NPC is placed at the first world's spawn, offset
            // by 0.5 on x and z to the block centre.
            World world = Bukkit.getWorlds().get(0);
            location = world.getSpawnLocation().add(0.5D, 0.0D, 0.5D);
        }

        String skin = args.length >= 4 && "player".equalsIgnoreCase(args[2]) ? args[3] : args[2];
        return createNPC(name, skin, location, sender);
    }

    private boolean removeCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "usage-remove");
            return true;
        }
        return removeNPC(args[1], sender);
    }

    private boolean skinCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "usage-skin");
            return true;
        }

        NPCEntry entry = findNPC(args[1]);
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }

        // Only the third argument is the skin; further words are ignored.
        return setNPCSkin(args[1], args[2], sender);
    }

    private boolean scaleCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "usage-scale");
            return true;
        }
        try {
            // A comma decimal separator is accepted, so "1,5" is read as 1.5.
            return setNPCScale(args[1], Double.parseDouble(args[2].replace(',', '.')), sender);
        } catch (NumberFormatException exception) {
            send(sender, "invalid-scale");
            return true;
        }
    }

    private boolean listCommand(CommandSender sender) {
        if (npcs.isEmpty()) {
            send(sender, "npc-none");
            return true;
        }
        send(sender, "npc-active-header");
        for (NPCEntry entry : npcs.values()) {
            send(sender, "npc-active-entry",
                    "id", entry.id,
                    "name", entry.name,
                    "skin", entry.skin,
                    "type", entry.entityType);
        }
        return true;
    }

    /**
     * Needs a player because the selection ray starts at the player's eyes.
     */
    private boolean selectCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            send(sender, "player-only");
            return true;
        }
        Player player = (Player) sender;
        NPCEntry entry = findLookedAtNPC(player, SELECT_RANGE);
        if (entry == null) {
            send(sender, "npc-select-not-found", "range", trimDouble(SELECT_RANGE));
            return true;
        }
        // The reported distance is from the eyes to the stored location, not to the hit point,
        // formatted with one decimal and a dot separator.
        double distance = player.getEyeLocation().distance(entry.location);
        send(sender, "npc-selected",
                "id", entry.id,
                "name", entry.name,
                "type", entry.entityType,
                "skin", entry.skin,
                "distance", String.format(Locale.US, "%.1f", distance));
        return true;
    }

    private boolean removeAllCommand(CommandSender sender) {
        // The count is taken before the map is cleared.
        int amount = npcs.size();
        for (NPCEntry entry : npcs.values()) {
            despawn(entry);
            removeHiddenName(entry);
        }
        npcs.clear();
        saveNPCs();
        send(sender, "npc-removed-all", "amount", amount);
        return true;
    }

    private boolean moveToCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, "player-only");
            return true;
        }
        if (args.length < 2) {
            send(sender, "usage-moveto");
            return true;
        }
        NPCEntry entry = findNPC(args[1]);
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }
        return moveNPC(args[1], ((Player) sender).getLocation(), sender);
    }

    private boolean gotoCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, "player-only");
            return true;
        }
        if (args.length < 2) {
            send(sender, "usage-goto");
            return true;
        }
        NPCEntry entry = findNPC(args[1]);
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }
        if (entry.location == null || entry.location.getWorld() == null) {
            send(sender, "invalid-location", "name", entry.name);
            return true;
        }
        Player player = (Player) sender;
        // teleport returns false when the teleport did not happen, for example when it was
        // cancelled.
        if (player.teleport(entry.location.clone())) {
            send(sender, "player-teleported-to-npc", "name", entry.name);
        } else {
            send(sender, "player-teleport-to-npc-failed", "name", entry.name);
        }
        return true;
    }

    /**
     * Usage is "teleport <npc> <x> <y> <z> [yaw] [pitch]"; missing yaw and pitch keep the NPC's
     * current ones. For example "/npc teleport guard 10 64 -5 90" changes the yaw and keeps the
     * pitch. A malformed number in any position reports invalid coordinates.
     */
    private boolean teleportCommand(CommandSender sender, String[] args) {
        if (args.length < 5) {
            send(sender, "usage-teleport");
            return true;
        }
        NPCEntry entry = findNPC(args[1]);
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }

        // Coordinates are taken in the sender's world, or the first world for the console.
        World world = sender instanceof Player ? ((Player) sender).getWorld() : Bukkit.getWorlds().get(0);
        try {
            double x = Double.parseDouble(args[2]);
            double y = Double.parseDouble(args[3]);
            double z = Double.parseDouble(args[4]);
            float yaw = args.length > 5 ? Float.parseFloat(args[5]) : entry.location.getYaw();
            float pitch = args.length > 6 ? Float.parseFloat(args[6]) : entry.location.getPitch();
            teleportNPC(args[1], new Location(world, x, y, z, yaw, pitch), sender);
        } catch (NumberFormatException exception) {
            send(sender, "invalid-coordinates");
        }
        return true;
    }

    private boolean actionCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "usage-action");
            return true;
        }
        NPCEntry entry = findNPC(args[1]);
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }

        String mode = args[2].toLowerCase(Locale.ROOT);
        if ("add".equals(mode)) {
            if (args.length < 4) {
                send(sender, "usage-action-add");
                return true;
            }
            // The rest of the arguments are joined with single spaces, so an action may contain
            // spaces.
            entry.actions.add(join(args, 3));
            saveNPCs();
            send(sender, "action-added");
        } else if ("remove".equals(mode)) {
            // Indexes are zero-based, as listValues prints them; parseIndex reports a missing or
            // non-numeric index, and one outside the list changes nothing.
            int index = parseIndex(sender, args, 3);
            if (index >= 0 && index < entry.actions.size()) {
                entry.actions.remove(index);
                saveNPCs();
                send(sender, "action-removed");
            }
        } else if ("list".equals(mode)) {
            listValues(sender, "action-title", entry.actions);
        } else if ("clear".equals(mode)) {
            entry.actions.clear();
            saveNPCs();
            send(sender, "action-cleared");
        }
        return true;
    }

    /**
     * Same modes as actions, but every change also rebuilds the hologram stands.
     */
    private boolean linesCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "usage-lines");
            return true;
        }
        NPCEntry entry = findNPC(args[1]);
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }

        String mode = args[2].toLowerCase(Locale.ROOT);
        if ("add".equals(mode)) {
            if (args.length < 4) {
                send(sender, "usage-lines-add");
                return true;
            }
            entry.lines.add(join(args, 3));
            updateHolograms(entry);
            saveNPCs();
            send(sender, "line-added");
        } else if ("remove".equals(mode)) {
            int index = parseIndex(sender, args, 3);
            if (index >= 0 && index < entry.lines.size()) {
                entry.lines.remove(index);
                updateHolograms(entry);
                saveNPCs();
                send(sender, "line-removed");
            }
        } else if ("list".equals(mode)) {
            listValues(sender, "line-title", entry.lines);
        } else if ("clear".equals(mode)) {
            entry.lines.clear();
            updateHolograms(entry);
            saveNPCs();
            send(sender, "line-cleared");
        }
        return true;
    }

    private boolean lockCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "usage-lock");
            return true;
        }
        NPCEntry entry = findNPC(args[1]);
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }
        // A missing or unrecognised word toggles the current value.
        entry.lookAtPlayer = toggleValue(entry.lookAtPlayer, args, 2);
        saveNPCs();
        send(sender, entry.lookAtPlayer ? "lock-enabled" : "lock-disabled", "name", entry.name);
        return true;
    }

    private boolean nameCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "usage-name");
            return true;
        }
        NPCEntry entry = findNPC(args[1]);
        if (entry == null) {
            send(sender, "npc-not-found");
            return true;
        }

        // show/on and hide/off set the flag, while toggle or no word flips it; any other word
        // prints usage and changes nothing.
        if (args.length < 3 || "toggle".equalsIgnoreCase(args[2])) {
            entry.nameVisible = !entry.nameVisible;
        } else if ("show".equalsIgnoreCase(args[2]) || "on".equalsIgnoreCase(args[2])) {
            entry.nameVisible = true;
        } else if ("hide".equalsIgnoreCase(args[2]) || "off".equalsIgnoreCase(args[2])) {
            entry.nameVisible = false;
        } else {
            send(sender, "usage-name");
            return true;
        }

        // Both steps run because the name may be shown on the entity, hidden by the scoreboard
        // team, or drawn as the first hologram line.
        applyNameVisibility(entry);
        updateHolograms(entry);
        saveNPCs();
        send(sender, entry.nameVisible ? "name-visible" : "name-hidden", "name", entry.name);
        return true;
    }

    /**
     * The remaining arguments are joined with spaces, so paths containing spaces work; with none,
     * the configured file is used. A manual import spawns NPCs at once and records the file's
     * hash, so automatic import skips that same file on the next start.
     */
    private boolean importCitizensCommand(CommandSender sender, String[] args) {
        File source = args.length > 1
                ? resolveCitizensFile(join(args, 1))
                : configuredCitizensFile();
        if (!source.isFile()) {
            send(sender, "citizens-import-file-not-found", "file", source.getPath());
            return true;
        }

        try {
            ImportSummary summary = importCitizens(source, true);
            rememberCitizensImport(source);
            send(sender, "citizens-import-complete",
                    "imported", summary.imported,
                    "replaced", summary.replaced,
                    "skipped", summary.skipped,
                    "file", source.getPath());
        } catch (Throwable throwable) {
            send(sender, "citizens-import-failed", "error", rootMessage(throwable));
            getLogger().log(Level.SEVERE, "Falha ao importar NPCs do Citizens de " + source.getPath(), throwable);
        }
        return true;
    }

    /**
     * Runs once at enable. The import is skipped when the file's SHA-256 equals the last recorded
     * hash, and the hash is recorded only after a successful import. NPCs are not spawned here
     * because spawnAll runs shortly afterwards.
     */
    private void autoImportCitizens() {
        if (!getConfig().getBoolean("citizens-import.auto", true)) {
            return;
        }
        File source = configuredCitizensFile();
        if (!source.isFile()) {
            getLogger().info("Importacao Citizens: nenhum arquivo encontrado em " + source.getPath() + ".");
            return;
        }

        try {
            String hash = sha256(source);
            if (hash.equalsIgnoreCase(getConfig().getString("citizens-import.last-sha256", ""))) {
                getLogger().info("Importacao Citizens ja aplicada para este saves.yml.");
                return;
            }
            if (Bukkit.getPluginManager().getPlugin("Citizens") != null) {
                getLogger().warning("Citizens ainda esta ativo. Remova o jar antigo depois de conferir a migracao "
                        + "para evitar NPCs duplicados.");
            }
            ImportSummary summary = importCitizens(source, false);
            getConfig().set("citizens-import.last-sha256", hash);
            saveConfig();
            getLogger().info("Migracao Citizens concluida automaticamente: "
                    + summary.imported + " novos, " + summary.replaced + " atualizados e "
                    + summary.skipped + " ignorados.");
        } catch (Throwable throwable) {
            getLogger().log(Level.SEVERE,
                    "Falha na importacao automatica do Citizens: " + rootMessage(throwable), throwable);
        }
    }

    /**
     * Parses the file, counts parser-skipped records, then converts each NPC whose world and
     * entity type exist on this server. Existing NPCs with the same id are replaced and despawned;
     * a single save follows at the end.
     */
    private ImportSummary importCitizens(File source, boolean spawnNow) throws Exception {
        CitizensImporter.ParseResult parsed = CitizensImporter.parse(source);
        ImportSummary summary = new ImportSummary();
        // Signatures are tracked only within this import, so only duplicates inside the imported
        // file are detected.
        Map<String, String> importedSignatures = new HashMap<>();
        summary.skipped += parsed.skipped.size();
        for (String warning : parsed.skipped) {
            getLogger().warning("Citizens " + warning);
        }

        for (CitizensImporter.ParsedNPC sourceNpc : parsed.npcs) {
            // The world is looked up by name first, then by UUID.
            World world = sourceNpc.worldName == null ? null : Bukkit.getWorld(sourceNpc.worldName);
            if (world == null && sourceNpc.worldUuid != null) {
                world = Bukkit.getWorld(sourceNpc.worldUuid);
            }
            if (world == null) {
                summary.skipped++;
                getLogger().warning("Citizens " + sourceNpc.sourceId + ": mundo nao encontrado "
                        + "(nome=" + sourceNpc.worldName + ", uuid=" + sourceNpc.worldUuid + ").");
                continue;
            }
            if (!isSupportedEntityType(sourceNpc.entityType)) {
                summary.skipped++;
                getLogger().warning("Citizens " + sourceNpc.sourceId
                        + ": tipo de entidade nao suportado nesta versao: " + sourceNpc.entityType);
                continue;
            }

            Location location = new Location(world, sourceNpc.x, sourceNpc.y, sourceNpc.z,
                    sourceNpc.yaw, sourceNpc.pitch);
            String skin = sourceNpc.skin;
            if (skin == null || skin.trim().isEmpty()) {
                // A missing skin becomes the configured fallback for player NPCs, or the
                // lowercased entity type otherwise, for example "zombie".
                skin = "PLAYER".equalsIgnoreCase(sourceNpc.entityType)
                        ? placeholderSkinFallback()
                        : sourceNpc.entityType.toLowerCase(Locale.ROOT);
            }

            NPCEntry entry = new NPCEntry(sourceNpc.id, sourceNpc.name, sanitizeSkin(skin), location);
            entry.skinValue = sourceNpc.skinValue;
            entry.skinSignature = sourceNpc.skinSignature;
            entry.entityType = sourceNpc.entityType;
            entry.actions.addAll(sourceNpc.actions);
            entry.lines.addAll(sourceNpc.lines);
            entry.equipment.putAll(sourceNpc.equipment);
            entry.poses.putAll(sourceNpc.poses);
            entry.lookAtPlayer = sourceNpc.lookAtPlayer;
            entry.nameVisible = sourceNpc.nameVisible;
            entry.nameHologram = sourceNpc.nameHologram;
            entry.glowing = sourceNpc.glowing;
            entry.gravity = sourceNpc.gravity;
            entry.baby = sourceNpc.baby;
            entry.silent = sourceNpc.silent;

            String signature = duplicateNPCSignature(entry);
            String matchingId = importedSignatures.get(signature);
            // A record identical to one already imported is skipped; any NPC already stored under
            // the skipped record's id is removed and despawned as well.
            if (matchingId != null) {
                NPCEntry removed = npcs.remove(key(entry.id));
                if (removed != null) {
                    despawn(removed);
                    removeHiddenName(removed);
                }
                summary.skipped++;
                getLogger().warning("Citizens " + sourceNpc.sourceId
                        + ": duplicado exato de " + matchingId + " na mesma localizacao; registro ignorado.");
                continue;
            }
            importedSignatures.put(signature, entry.id);

            NPCEntry previous = npcs.put(key(entry.id), entry);
            if (previous == null) {
                summary.imported++;
            } else {
                summary.replaced++;
                despawn(previous);
                removeHiddenName(previous);
            }
            if (spawnNow) {
                spawn(entry, Bukkit.getConsoleSender());
            }
        }

        saveNPCs();
        return summary;
    }

    /**
     * PLAYER is accepted in any case; other types must name an EntityType constant of the running
     * server.
     */
    private boolean isSupportedEntityType(String value) {
        if ("PLAYER".equalsIgnoreCase(value)) {
            return true;
        }
        try {
            EntityType.valueOf(value.toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private File configuredCitizensFile() {
        return resolveCitizensFile(getConfig().getString("citizens-import.file", "Citizens/saves.yml"));
    }

    /**
     * Absolute paths are used as given; relative ones resolve against the directory holding this
     * plugin's data folder, so the default "Citizens/saves.yml" sits next to that folder.
     */
    private File resolveCitizensFile(String configured) {
        File file = new File(configured == null ? "Citizens/saves.yml" : configured.trim());
        return file.isAbsolute() ? file : new File(getDataFolder().getParentFile(), file.getPath());
    }

    private void rememberCitizensImport(File source) throws Exception {
        getConfig().set("citizens-import.last-sha256", sha256(source));
        saveConfig();
    }

    /**
     * Streams the file in 8 KiB chunks; read returns -1 at the end, and zero-length reads add
     * nothing. The result is 64 lowercase hex characters, two per digest byte.
     */
    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        StringBuilder value = new StringBuilder(64);
        for (byte item : digest.digest()) {
            value.append(String.format("%02x", item & 0xff));
        }
        return value.toString();
    }

    /**
     * Counters reported after an import: new ids, replaced ids, and records not imported for any
     * reason.
     */
    private static final class ImportSummary {
        int imported;
        int replaced;
        int skipped;
    }

    /**
     * prepareSpawn despawns and hands out a fresh token that the spawn path checks. Non-player
     * types become Bukkit entities; player NPCs need the native backend and get no substitute when
     * it is missing. Backend errors are caught so one NPC cannot stop spawnAll.
     */
    private void spawn(NPCEntry entry, CommandSender feedback) {
        int spawnToken = prepareSpawn(entry);
        if (!entry.isPlayer()) {
            spawnBukkitEntity(entry, feedback, spawnToken);
            return;
        }

        if (nativeBackend == null) {
            send(feedback, "native-backend-failed");
            getLogger().warning("NPC '" + entry.name
                    + "' nao foi criado porque o backend de NPC player esta indisponivel. "
                    + "Nenhum ArmorStand sera usado como substituto.");
            return;
        }
        try {
            nativeBackend.spawn(entry, feedback, spawnToken);
        } catch (Throwable throwable) {
            send(feedback, "npc-create-native-failed", "error", rootMessage(throwable));
            getLogger().log(Level.WARNING,
                    "Falha ao iniciar criacao do NPC player nativo '" + entry.name
                            + "'; nenhum ArmorStand sera criado.",
                    throwable);
        }
    }

    /**
     * The token is checked before spawning and again afterwards, because spawnEntity fires events
     * whose handlers may respawn or remove this NPC; an entity created for a stale spawn is
     * removed at once.
     */
    private void spawnBukkitEntity(NPCEntry entry, CommandSender feedback, int spawnToken) {
        if (entry.location == null || entry.location.getWorld() == null
                || !isCurrentSpawn(entry, spawnToken)) {
            send(feedback, "invalid-location", "name", entry.name);
            return;
        }
        try {
            EntityType type = EntityType.valueOf(entry.entityType.toUpperCase(Locale.ROOT));
            // The chunk is loaded and ticketed before spawning so the entity is not unloaded with
            // it.
            keepNpcChunkLoaded(entry);
            bukkitSpawnInProgress = entry;
            Entity entity;
            // The finally block clears the marker even when spawnEntity throws, so a later
            // unrelated spawn event is never matched to this NPC.
            try {
                entity = entry.location.getWorld().spawnEntity(entry.location, type);
            } finally {
                bukkitSpawnInProgress = null;
            }
            if (!isCurrentSpawn(entry, spawnToken)) {
                entity.remove();
                return;
            }
            entry.bukkitEntity = entity;
            // The spawn time feeds the 10-second death window in tickNpcProtection, and a zero
            // respawn time ends any pending backoff.
            entry.entitySpawnedAtMillis = System.currentTimeMillis();
            entry.nextEntityRespawnAtMillis = 0L;
            configureBukkitEntity(entry, entity);
            updateHolograms(entry);
            applyNameVisibility(entry);
            send(feedback, "npc-created-entity", "name", entry.name, "type", entry.entityType);
            getLogger().info("NPC de entidade '" + entry.name + "' (" + entry.entityType + ") spawnado.");
        } catch (Throwable throwable) {
            // On failure no entity reference is kept, so the NPC counts as not spawned.
            entry.bukkitEntity = null;
            send(feedback, "npc-create-entity-failed",
                    "name", entry.name, "type", entry.entityType, "error", rootMessage(throwable));
            getLogger().log(Level.WARNING,
                    "Falha ao criar NPC de entidade '" + entry.name + "' (" + entry.entityType + ").",
                    throwable);
        }
    }

    /**
     * The custom name is shown on the entity only when the name is visible and not drawn as a
     * hologram line. Optional methods are called by reflection, so a server lacking one skips it;
     * AI and collision are turned off and the entity is made persistent.
     */
    private void configureBukkitEntity(NPCEntry entry, Entity entity) {
        entity.setCustomName(color(entry.name));
        entity.setCustomNameVisible(entry.nameVisible && !entry.nameHologram);
        protectEntity(entity);
        invokeBoolean(entity, "setGlowing", entry.glowing);
        invokeBoolean(entity, "setGravity", entry.gravity);
        invokeBoolean(entity, "setSilent", entry.silent);
        invokeBoolean(entity, "setPersistent", true);
        invokeBoolean(entity, "setAI", false);
        invokeBoolean(entity, "setCollidable", false);

        if (entity instanceof LivingEntity) {
            LivingEntity living = (LivingEntity) entity;
            living.setRemoveWhenFarAway(false);
            applyEquipment(living.getEquipment(), entry.equipment);
            applyScale(living, entry.scale);
        }
        // Ageable entities are set to baby or adult and age-locked so they do not grow up.
        if (entity instanceof Ageable) {
            Ageable ageable = (Ageable) entity;
            if (entry.baby) {
                ageable.setBaby();
            } else {
                ageable.setAdult();
            }
            ageable.setAgeLock(true);
        }
        if (entity instanceof ArmorStand) {
            applyArmorStand((ArmorStand) entity, entry);
        }
    }

    /**
     * Each slot gets one item of the named material, matched as written and then uppercased;
     * unknown materials are logged and skipped. hand and main_hand fill the main hand, off_hand
     * and body use optional methods, and other slot names are ignored.
     */
    private void applyEquipment(EntityEquipment equipment, Map<String, String> values) {
        if (equipment == null) {
            return;
        }
        for (Map.Entry<String, String> value : values.entrySet()) {
            Material material = Material.matchMaterial(value.getValue());
            if (material == null) {
                material = Material.matchMaterial(value.getValue().toUpperCase(Locale.ROOT));
            }
            if (material == null) {
                getLogger().warning("Material do Citizens desconhecido: " + value.getValue());
                continue;
            }
            ItemStack item = new ItemStack(material, 1);
            String slot = value.getKey().toLowerCase(Locale.ROOT);
            if ("helmet".equals(slot)) {
                equipment.setHelmet(item);
            } else if ("chestplate".equals(slot)) {
                equipment.setChestplate(item);
            } else if ("leggings".equals(slot)) {
                equipment.setLeggings(item);
            } else if ("boots".equals(slot)) {
                equipment.setBoots(item);
            } else if ("hand".equals(slot) || "main_hand".equals(slot)) {
                equipment.setItemInHand(item);
            } else if ("off_hand".equals(slot)) {
                invokeItem(equipment, "setItemInOffHand", item);
            } else if ("body".equals(slot)) {
                invokeItem(equipment, "setItemInBody", item);
            }
        }
    }

    private void applyArmorStand(ArmorStand stand, NPCEntry entry) {
        stand.setVisible(true);
        stand.setGravity(entry.gravity);
        // Arms are shown only when a hand item is configured, so held items are visible.
        if (entry.equipment.containsKey("hand") || entry.equipment.containsKey("off_hand")) {
            stand.setArms(true);
        }

        for (Map.Entry<String, String> pose : entry.poses.entrySet()) {
            EulerAngle angle = parseEulerAngle(pose.getValue());
            if (angle == null) {
                continue;
            }
            String part = pose.getKey().toLowerCase(Locale.ROOT);
            if ("head".equals(part)) {
                stand.setHeadPose(angle);
            } else if ("body".equals(part)) {
                stand.setBodyPose(angle);
            } else if ("leftarm".equals(part) || "left_arm".equals(part)) {
                stand.setLeftArmPose(angle);
            } else if ("rightarm".equals(part) || "right_arm".equals(part)) {
                stand.setRightArmPose(angle);
            } else if ("leftleg".equals(part) || "left_leg".equals(part)) {
                stand.setLeftLegPose(angle);
            } else if ("rightleg".equals(part) || "right_leg".equals(part)) {
                stand.setRightLegPose(angle);
            }
        }
    }

    /**
     * Expects exactly three comma-separated numbers, in the radians EulerAngle uses, for example
     * "0,0.5,0"; parseDouble ignores surrounding spaces. Anything else yields null and that pose
     * is skipped.
     */
    private EulerAngle parseEulerAngle(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new EulerAngle(Double.parseDouble(parts[0]),
                    Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * A scale within 0.0001 of 1 is left alone. The attribute constant is SCALE or GENERIC_SCALE
     * depending on the server, and the whole lookup is reflective, so servers without it keep the
     * default size.
     */
    private void applyScale(LivingEntity entity, double scale) {
        if (Math.abs(scale - 1.0D) < 0.0001D) {
            return;
        }
        try {
            Class<?> attributeClass = Class.forName("org.bukkit.attribute.Attribute");
            Object attribute;
            try {
                attribute = Enum.valueOf((Class) attributeClass, "SCALE");
            } catch (IllegalArgumentException ignored) {
                attribute = Enum.valueOf((Class) attributeClass, "GENERIC_SCALE");
            }
            Object instance = entity.getClass().getMethod("getAttribute", attributeClass).invoke(entity, attribute);
            if (instance != null) {
                instance.getClass().getMethod("setBaseValue", double.class).invoke(instance, scale);
            }
        } catch (Throwable ignored) {
            // Attribute availability depends on the server implementation version.
        }
    }

    /**
     * getMethod finds public methods of the runtime class, inherited ones included; any failure is
     * ignored.
     */
    private void invokeBoolean(Object target, String method, boolean value) {
        try {
            target.getClass().getMethod(method, boolean.class).invoke(target, value);
        } catch (Throwable ignored) {
            // Version-specific entity methods are optional.
        }
    }

    private void invokeItem(Object target, String method, ItemStack value) {
        try {
            target.getClass().getMethod(method, ItemStack.class).invoke(target, value);
        } catch (Throwable ignored) {
            // Optional equipment slot.
        }
    }

    /**
     * Repeats the bookkeeping spawnBukkitEntity does after a successful spawn: spawn time, pending
     * respawn cleared, stale name stands removed, holograms and name visibility applied.
     */
    void onNativeNpcSpawned(NPCEntry entry) {
        entry.entitySpawnedAtMillis = System.currentTimeMillis();
        entry.nextEntityRespawnAtMillis = 0L;
        cleanupLegacyArmorStand(entry);
        updateHolograms(entry);
        applyNameVisibility(entry);
    }

    /**
     * despawn already increments the token, and the pre-increment gives a value no earlier spawn
     * held: token 4 becomes 5 in despawn and 6 is returned.
     */
    private int prepareSpawn(NPCEntry entry) {
        despawn(entry);
        if (entry.isPlayer()) {
            cleanupLegacyArmorStand(entry);
        }
        return ++entry.spawnToken;
    }

    /**
     * True only while the token matches and the map still holds this exact object, so removed or
     * replaced entries fail.
     */
    boolean isCurrentSpawn(NPCEntry entry, int spawnToken) {
        return entry != null && entry.spawnToken == spawnToken && npcs.get(key(entry.id)) == entry;
    }


    private void respawn(NPCEntry entry, CommandSender feedback) {
        // spawn starts with another despawn through prepareSpawn.
        despawn(entry);
        spawn(entry, feedback);
    }

    /**
     * Incrementing the token first makes any spawn still in progress for this entry fail
     * isCurrentSpawn; then the native player, the Bukkit entity, the chunk ticket and the
     * holograms are released.
     */
    private void despawn(NPCEntry entry) {
        entry.spawnToken++;
        if (nativeBackend != null && entry.nativePlayer != null) {
            nativeBackend.despawn(entry);
        }
        if (entry.bukkitEntity != null) {
            if (!entry.bukkitEntity.isDead()) {
                entry.bukkitEntity.remove();
            }
            entry.bukkitEntity = null;
        }
        releaseNpcChunk(entry);
        clearHolograms(entry);
    }

    /**
     * Loads the chunk and adds a plugin ticket only for the first NPC in it, counting further
     * ones. For example two NPCs in one chunk give count 2 and one ticket. If the ticket method is
     * unavailable, ticketChunk stays null so releaseNpcChunk skips this NPC.
     */
    private void keepNpcChunkLoaded(NPCEntry entry) {
        if (entry.location == null || entry.location.getWorld() == null) {
            return;
        }
        Chunk chunk = entry.location.getChunk();
        if (!chunk.isLoaded()) {
            chunk.load();
        }
        String key = chunkKey(chunk);
        Integer references = npcChunkTickets.get(key);
        try {
            if (references == null || references == 0) {
                chunk.getClass().getMethod("addPluginChunkTicket", Plugin.class).invoke(chunk, this);
            }
            npcChunkTickets.put(key, references == null ? 1 : references + 1);
            entry.ticketChunk = chunk;
        } catch (Throwable ignored) {
            // Plugin chunk tickets are not available on every server version.
            entry.ticketChunk = null;
        }
    }

    /**
     * Decrements the chunk's count and removes the ticket when this was the last reference.
     * ticketChunk is cleared in finally, so releasing twice has no effect.
     */
    private void releaseNpcChunk(NPCEntry entry) {
        if (entry.ticketChunk == null) {
            return;
        }
        String key = chunkKey(entry.ticketChunk);
        Integer references = npcChunkTickets.get(key);
        try {
            if (references != null && references > 1) {
                npcChunkTickets.put(key, references - 1);
            } else {
                entry.ticketChunk.getClass().getMethod("removePluginChunkTicket", Plugin.class)
                        .invoke(entry.ticketChunk, this);
                npcChunkTickets.remove(key);
            }
        } catch (Throwable ignored) {
            // If the API is unavailable there was no ticket to remove.
        } finally {
            entry.ticketChunk = null;
        }
    }

    /**
     * World UUID plus chunk coordinates, unique across worlds.
     */
    private String chunkKey(Chunk chunk) {
        return chunk.getWorld().getUID() + ":" + chunk.getX() + ":" + chunk.getZ();
    }

    private void cleanupLegacyArmorStand(NPCEntry entry) {
        cleanupLegacyArmorStand(entry, true);
    }

    /**
     * Removes armor stands within 3 blocks (squared 9) of the NPC. With the flag set, stands whose
     * plain name equals the NPC's name go; for ids starting "citizens-", stands showing a
     * "(/command)" label go unless that text is one of the NPC's configured lines or its name
     * hologram.
     */
    private void cleanupLegacyArmorStand(NPCEntry entry, boolean removeCurrentNameHologram) {
        if (entry.location == null || entry.location.getWorld() == null) {
            return;
        }
        String expectedName = plainDisplayText(entry.name);
        boolean migratedCitizensPlayer = entry.id != null
                && entry.id.toLowerCase(Locale.ROOT).startsWith("citizens-");
        // The entity list is copied because stands are removed while iterating.
        for (Entity entity : new ArrayList<>(entry.location.getWorld().getEntities())) {
            if (!(entity instanceof ArmorStand) || entity.isDead()
                    || entity.getLocation().distanceSquared(entry.location) > 9.0D) {
                continue;
            }
            ArmorStand stand = (ArmorStand) entity;
            String customName = stand.getCustomName();
            String plainName = plainDisplayText(customName);
            // With the flag set this also matches this plugin's own name hologram, so it is called
            // before holograms are rebuilt.
            boolean previousNameHologram = removeCurrentNameHologram && plainName.equalsIgnoreCase(expectedName);
            boolean obsoleteCitizensCommandLabel = migratedCitizensPlayer
                    && isCommandLabel(plainName)
                    && !hasConfiguredDisplayLine(entry, plainName);
            if (previousNameHologram || obsoleteCitizensCommandLabel) {
                stand.remove();
                getLogger().info("Placa de nome antiga '" + plainName + "' do NPC '" + entry.name
                        + "' removida em " + formatLocation(stand.getLocation()) + ".");
            }
        }
    }

    /**
     * Runs after startup spawning with the flag off, so the name holograms just created are kept
     * and only obsolete command labels are removed.
     */
    private void cleanupLoadedLegacyCitizenLabels() {
        for (NPCEntry entry : npcs.values()) {
            if (entry.isPlayer()) {
                cleanupLegacyArmorStand(entry, false);
            }
        }
    }

    /**
     * Loads the chunk of every NPC so its entities appear in getEntities, then removes every
     * tagged entity in those worlds. It runs before spawnAll, so only leftovers from an earlier
     * run carry the tag then.
     */
    private void cleanupStaleNpcEntities() {
        Set<World> npcWorlds = new HashSet<>();
        for (NPCEntry entry : npcs.values()) {
            if (entry.location != null && entry.location.getWorld() != null) {
                npcWorlds.add(entry.location.getWorld());
                try {
                    Chunk chunk = entry.location.getChunk();
                    if (!chunk.isLoaded()) {
                        chunk.load();
                    }
                } catch (Throwable throwable) {
                    getLogger().warning("Nao foi possivel carregar o chunk do NPC '"
                            + entry.id + "' durante a limpeza: " + rootMessage(throwable));
                }
            }
        }

        int removed = 0;
        for (World world : npcWorlds) {
            for (Entity entity : new ArrayList<>(world.getEntities())) {
                if (!hasProtectedNpcTag(entity)) {
                    continue;
                }
                entity.remove();
                removed++;
            }
        }
        if (removed > 0) {
            getLogger().warning(removed
                    + " entidade(s) antiga(s) do DKNPCs removida(s) antes do spawn; duplicacao evitada.");
        }
    }

    /**
     * Reads scoreboard tags by reflection; a server without the method makes this return false.
     */
    private boolean hasProtectedNpcTag(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            Method getTags = entity.getClass().getMethod("getScoreboardTags");
            Object tags = getTags.invoke(entity);
            return tags instanceof Collection && ((Collection<?>) tags).contains(PROTECTED_NPC_TAG);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Keeps a stand whose text is the NPC's name drawn as a hologram or one of its lines, compared
     * without colour codes and ignoring case.
     */
    private boolean hasConfiguredDisplayLine(NPCEntry entry, String plainName) {
        if (entry.nameVisible && entry.nameHologram
                && plainDisplayText(entry.name).equalsIgnoreCase(plainName)) {
            return true;
        }
        for (String line : entry.lines) {
            if (plainDisplayText(line).equalsIgnoreCase(plainName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches text containing "(/" followed by at least one character other than ')' and then ')';
     * s lets it span line breaks. For example "Shop (/warp shop)" matches, "(/)" does not.
     */
    static boolean isCommandLabel(String value) {
        return value != null && value.matches("(?is).*\\(/[^)]+\\).*");
    }

    /**
     * Translates & codes and then strips all colour, so "&aGuard " becomes "Guard"; null becomes
     * an empty string.
     */
    private String plainDisplayText(String value) {
        String colored = color(value == null ? "" : value);
        String plain = ChatColor.stripColor(colored);
        return plain == null ? "" : plain.trim();
    }

    /**
     * Rounds each coordinate to two decimals, so 10.126 is shown as 10.13.
     */
    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "localizacao desconhecida";
        }
        return location.getWorld().getName() + " "
                + (Math.round(location.getX() * 100.0D) / 100.0D) + ","
                + (Math.round(location.getY() * 100.0D) / 100.0D) + ","
                + (Math.round(location.getZ() * 100.0D) / 100.0D);
    }

    private void spawnAll() {
        for (NPCEntry entry : npcs.values()) {
            spawn(entry, Bukkit.getConsoleSender());
        }
    }

    /**
     * Runs every second so players who joined or switched scoreboard since the last run also get
     * the hidden-name team entries.
     */
    private void refreshNativeNpcVisibility() {
        if (nativeBackend != null) {
            nativeBackend.refreshNearbyViewers(NATIVE_VISIBILITY_RANGE_SQUARED);
        }

        for (NPCEntry entry : npcs.values()) {
            if (shouldHideNativeName(entry)) {
                addHiddenName(entry);
            }
        }
    }

    /**
     * Turns each locked NPC toward its nearest player in range. Native NPCs go through the
     * backend; Bukkit entities use setRotation when the server has it and otherwise a teleport to
     * the stored location with the new angles, which also puts the entity back on its stored spot.
     */
    private void tickLockedNPCs() {
        for (NPCEntry entry : new ArrayList<>(npcs.values())) {
            if (!entry.lookAtPlayer || entry.location == null || entry.location.getWorld() == null) {
                continue;
            }
            Player target = nearestViewer(entry);
            if (target == null) {
                continue;
            }

            Location lookLocation = lookAt(entry.location, target);
            if (nativeBackend != null && entry.nativePlayer != null) {
                nativeBackend.lookAt(entry, lookLocation);
            } else if (entry.bukkitEntity != null && !entry.bukkitEntity.isDead()) {
                try {
                    entry.bukkitEntity.getClass().getMethod("setRotation", float.class, float.class)
                            .invoke(entry.bukkitEntity, lookLocation.getYaw(), lookLocation.getPitch());
                } catch (Throwable ignored) {
                    entry.bukkitEntity.teleport(lookLocation);
                }
            }
        }
    }

    /**
     * Starts at the range limit so only players strictly closer than 24 blocks in the same world
     * can win; the closest one is returned, or null.
     */
    private Player nearestViewer(NPCEntry entry) {
        Player nearest = null;
        double bestDistance = LOOK_RANGE_SQUARED;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.isOnline() || !player.getWorld().equals(entry.location.getWorld())) {
                continue;
            }
            double distance = player.getLocation().distanceSquared(entry.location);
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Aims from an eye point 1.62 above the stored location. Yaw uses atan2(-dx, dz), so a target
     * straight along +x gives -90 degrees; pitch is negated, so a target 1 block up and 1 block
     * away gives -45 degrees.
     */
    private Location lookAt(Location origin, Player target) {
        Location targetEye = target.getEyeLocation();
        double dx = targetEye.getX() - origin.getX();
        double dy = targetEye.getY() - (origin.getY() + 1.62D);
        double dz = targetEye.getZ() - origin.getZ();
        double horizontal = Math.sqrt((dx * dx) + (dz * dz));
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        Location lookLocation = origin.clone();
        lookLocation.setYaw(yaw);
        lookLocation.setPitch(pitch);
        return lookLocation;
    }

    /**
     * on/true and off/false set the value; a missing or unknown word flips it.
     */
    private boolean toggleValue(boolean current, String[] args, int position) {
        if (args.length <= position || "toggle".equalsIgnoreCase(args[position])) {
            return !current;
        }
        if ("on".equalsIgnoreCase(args[position]) || "true".equalsIgnoreCase(args[position])) {
            return true;
        }
        if ("off".equalsIgnoreCase(args[position]) || "false".equalsIgnoreCase(args[position])) {
            return false;
        }
        return !current;
    }

    /**
     * Bukkit entities get their custom name updated; for player NPCs the name is hidden or
     * restored through the scoreboard team.
     */
    private void applyNameVisibility(NPCEntry entry) {
        if (entry.bukkitEntity != null) {
            entry.bukkitEntity.setCustomName(color(entry.name));
            entry.bukkitEntity.setCustomNameVisible(entry.nameVisible && !entry.nameHologram);
        }
        if (!entry.isPlayer()) {
            return;
        }
        if (!shouldHideNativeName(entry)) {
            removeHiddenName(entry);
        } else {
            addHiddenName(entry);
        }
    }

    /**
     * Hidden for player NPCs whose name is off, whose name is drawn as a hologram, or whose id
     * starts with "citizens-".
     */
    private boolean shouldHideNativeName(NPCEntry entry) {
        if (entry == null || !entry.isPlayer()) {
            return false;
        }
        boolean citizensPlayer = entry.id.toLowerCase(Locale.ROOT).startsWith("citizens-");
        return !entry.nameVisible || entry.nameHologram || citizensPlayer;
    }

    /**
     * Puts the NPC's scoreboard entry into team "dknpc_hidden", created with name tags set to
     * NEVER, on the main scoreboard and on each distinct player scoreboard. Errors are logged, not
     * thrown.
     */
    private void addHiddenName(NPCEntry entry) {
        try {
            String entryName = scoreboardEntryName(entry.id);
            for (Scoreboard scoreboard : activeScoreboards()) {
                Team team = scoreboard.getTeam("dknpc_hidden");
                if (team == null) {
                    team = scoreboard.registerNewTeam("dknpc_hidden");
                    team.setNameTagVisibility(NameTagVisibility.NEVER);
                }
                if (!team.hasEntry(entryName)) {
                    team.addEntry(entryName);
                }
            }
        } catch (Throwable throwable) {
            getLogger().warning("Nao foi possivel esconder nome do NPC '"
                    + entry.name + "': " + rootMessage(throwable));
        }
    }

    /**
     * Removes the entry from that team wherever it exists; scoreboards without the team are
     * skipped.
     */
    private void removeHiddenName(NPCEntry entry) {
        try {
            String entryName = scoreboardEntryName(entry.id);
            for (Scoreboard scoreboard : activeScoreboards()) {
                Team team = scoreboard.getTeam("dknpc_hidden");
                if (team != null) {
                    team.removeEntry(entryName);
                }
            }
        } catch (Throwable throwable) {
            getLogger().warning("Nao foi possivel restaurar nome do NPC '"
                    + entry.name + "': " + rootMessage(throwable));
        }
    }

    /**
     * The main scoreboard comes first, followed by each distinct scoreboard an online player is
     * using.
     */
    private List<Scoreboard> activeScoreboards() {
        List<Scoreboard> scoreboards = new ArrayList<>();
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        scoreboards.add(main);
        for (Player player : Bukkit.getOnlinePlayers()) {
            Scoreboard current = player.getScoreboard();
            if (current != null && !scoreboards.contains(current)) {
                scoreboards.add(current);
            }
        }
        return scoreboards;
    }

    /**
     * Rebuilds all stands. The name comes first when shown as a hologram, then the lines; the
     * first sits 2.25 above the NPC and each next one 0.28 higher. At y 64 three lines stand at
     * 66.25, 66.53 and 66.81.
     */
    private void updateHolograms(NPCEntry entry) {
        clearHolograms(entry);
        if (entry.location == null || entry.location.getWorld() == null) {
            return;
        }

        List<String> displayLines = new ArrayList<>();
        if (entry.nameHologram && entry.nameVisible) {
            displayLines.add(entry.name);
        }
        displayLines.addAll(entry.lines);

        double baseY = entry.location.getY() + 2.25D;
        for (int i = 0; i < displayLines.size(); i++) {
            Location location = entry.location.clone().add(0.0D, baseY - entry.location.getY() + (i * 0.28D), 0.0D);
            ArmorStand stand = (ArmorStand) entry.location.getWorld().spawnEntity(location, EntityType.ARMOR_STAND);
            stand.setVisible(false);
            stand.setGravity(false);
            stand.setCustomName(color(displayLines.get(i)));
            stand.setCustomNameVisible(true);
            try {
                // Marker stands are used when available; otherwise fall back to a small stand.
                ArmorStand.class.getMethod("setMarker", boolean.class).invoke(stand, true);
            } catch (Exception ignored) {
                stand.setSmall(true);
            }
            // Each stand is tracked before protection so despawn can remove it.
            entry.holograms.add(stand);
            protectEntity(stand);
        }
    }

    private void clearHolograms(NPCEntry entry) {
        for (ArmorStand stand : new ArrayList<>(entry.holograms)) {
            if (stand != null && !stand.isDead()) {
                stand.remove();
            }
        }
        entry.holograms.clear();
    }

    void executeActions(NPCEntry entry, Player player) {
        executeActions(entry, player, "click");
    }

    /**
     * Ignores an entry no longer in the map and a player who is offline. The same player, NPC and
     * click type are let through once per tick; the release is scheduled one tick later, and if
     * scheduling fails the release happens at once and the error is rethrown.
     */
    void executeActions(NPCEntry entry, Player player, String clickType) {
        if (entry == null || player == null || !player.isOnline() || npcs.get(key(entry.id)) != entry) {
            return;
        }

        UUID playerId = player.getUniqueId();
        if (!clickDeduplicator.acquire(playerId, entry.id, clickType)) {
            return;
        }
        try {
            Bukkit.getScheduler().runTaskLater(this,
                    () -> clickDeduplicator.release(playerId, entry.id, clickType), 1L);
        } catch (RuntimeException exception) {
            clickDeduplicator.release(playerId, entry.id, clickType);
            throw exception;
        }

        // Listeners can cancel the click event, which stops all actions; it is fired even when the
        // NPC has no actions.
        DKNPCClickEvent clickEvent = new DKNPCClickEvent(player, entry.name, entry.skin,
                entry.location == null ? null : entry.location.clone(), clickType);
        Bukkit.getPluginManager().callEvent(clickEvent);
        if (clickEvent.isCancelled() || entry.actions.isEmpty()) {
            return;
        }

        // %player% and %player_name% become the player's name. Prefixes are matched ignoring case:
        // MESSAGE and MSG send text, PLAYER, PLAYERCMD and CMD run as the player, CONSOLE runs as
        // the console. Anything else, with or without a slash, runs as the console: "msg %player%
        // hi" makes the console run "msg Steve hi".
        for (String rawAction : entry.actions) {
            String action = rawAction.replace("%player%", player.getName())
                    .replace("%player_name%", player.getName())
                    .trim();
            String upperAction = action.toUpperCase(Locale.ROOT);
            if (upperAction.startsWith("MESSAGE:")) {
                player.sendMessage(color(action.substring("MESSAGE:".length()).trim()));
            } else if (upperAction.startsWith("MSG:")) {
                player.sendMessage(color(action.substring("MSG:".length()).trim()));
            } else if (upperAction.startsWith("PLAYER:")) {
                player.performCommand(stripSlash(action.substring("PLAYER:".length()).trim()));
            } else if (upperAction.startsWith("PLAYER ")) {
                player.performCommand(stripSlash(action.substring("PLAYER ".length()).trim()));
            } else if (upperAction.startsWith("PLAYERCMD:")) {
                player.performCommand(stripSlash(action.substring("PLAYERCMD:".length()).trim()));
            } else if (upperAction.startsWith("PLAYERCMD ")) {
                player.performCommand(stripSlash(action.substring("PLAYERCMD ".length()).trim()));
            } else if (upperAction.startsWith("CMD:")) {
                player.performCommand(stripSlash(action.substring("CMD:".length()).trim()));
            } else if (upperAction.startsWith("CMD ")) {
                player.performCommand(stripSlash(action.substring("CMD ".length()).trim()));
            } else if (upperAction.startsWith("CONSOLE:")) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        stripSlash(action.substring("CONSOLE:".length()).trim()));
            } else if (upperAction.startsWith("CONSOLE ")) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        stripSlash(action.substring("CONSOLE ".length()).trim()));
            } else if (action.startsWith("/")) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), action.substring(1));
            } else {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), action);
            }
        }
    }

    /**
     * Removes one leading slash, since performCommand and dispatchCommand expect the command
     * without it.
     */
    private String stripSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /**
     * npcs.yml is always read first because it serves both as the fallback and as the source of
     * the one-time migration. With MySQL enabled, an uninitialised empty database receives the
     * YAML NPCs and is then marked initialised, so migration happens once.
     */
    private void loadNPCs() throws Exception {
        Map<String, NPCEntry> legacyNPCs = loadYamlNPCs();
        if (!getConfig().getBoolean("database.enabled", true)) {
            loadFromYaml(legacyNPCs);
            getLogger().info("Persistencia MySQL desativada; usando npcs.yml.");
            return;
        }

        try {
            database = new DKNPCsDatabase(getConfig().getConfigurationSection("database"));
            List<NPCData> stored = database.loadAll();
            if (!database.isInitialized()) {
                if (stored.isEmpty() && !legacyNPCs.isEmpty()) {
                    database.replaceAllNow(snapshotNPCs(legacyNPCs.values()));
                    stored = database.loadAll();
                    getLogger().info(legacyNPCs.size() + " NPCs migrados de npcs.yml para o MySQL.");
                }
                database.markInitialized();
            }
            // Placeholder skins are replaced in the database itself, and rows are reloaded only
            // when any changed.
            int replaced = database.replacePlaceholderSkins(placeholderSkinFallback());
            if (replaced > 0) {
                stored = database.loadAll();
                logPlaceholderSkinMigration(replaced, "MySQL");
            }
            loadDatabaseNPCs(stored);
            getLogger().info(npcs.size() + " NPCs carregados do MySQL.");
        } catch (Exception exception) {
            if (database != null) {
                database.close();
                database = null;
            }
            if (!getConfig().getBoolean("database.fallback-to-yaml", true)) {
                throw exception;
            }
            npcs.clear();
            loadFromYaml(legacyNPCs);
            getLogger().warning("MySQL indisponivel (" + rootMessage(exception) + "). "
                    + "O DKNPCs continuara usando npcs.yml nesta inicializacao.");
        }
    }

    /**
     * Replaces placeholder skins, adds the entries to npcs and rewrites npcs.yml when a skin or
     * the text changed.
     */
    private void loadFromYaml(Map<String, NPCEntry> stored) {
        int replaced = migratePlaceholderSkins(stored.values());
        npcs.putAll(stored);
        if (replaced > 0 || loadedYamlNeedsSave) {
            saveYamlNPCs();
        }
        if (replaced > 0) {
            logPlaceholderSkinMigration(replaced, "npcs.yml");
        }
        if (loadedYamlNeedsSave) {
            getLogger().info("npcs.yml corrigido: textos com codificacao invalida e NPCs duplicados foram normalizados.");
        }
        loadedYamlNeedsSave = false;
    }

    /**
     * Reads npcs.yml into a new map without touching npcs. An NPC in an unknown world is skipped
     * with a warning and kept in unloadedWorldYamlNpcs. loadedYamlNeedsSave is set when repaired
     * text differs from what was stored or a duplicate is dropped, and loadFromYaml then rewrites
     * the file.
     */
    private Map<String, NPCEntry> loadYamlNPCs() {
        npcFile = new File(getDataFolder(), "npcs.yml");
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        npcConfig = new YamlConfiguration();
        // A NUL path separator makes an id containing dots one key instead of nested sections.
        npcConfig.options().pathSeparator(NPC_PATH_SEPARATOR);
        if (npcFile.isFile()) {
            try {
                npcConfig.load(npcFile);
            } catch (Exception exception) {
                getLogger().warning("Nao foi possivel ler npcs.yml: " + exception.getMessage());
            }
        }
        Map<String, NPCEntry> loaded = new HashMap<>();
        Map<String, String> signatures = new HashMap<>();

        ConfigurationSection section = npcConfig.getConfigurationSection("npcs");
        if (section == null) {
            return loaded;
        }

        for (String id : section.getKeys(false)) {
            String path = "npcs" + NPC_PATH_SEPARATOR + id + NPC_PATH_SEPARATOR;
            // A record without a world is read from "world".
            World world = Bukkit.getWorld(npcConfig.getString(path + "world", "world"));
            if (world == null) {
                getLogger().warning("Mundo nao encontrado para NPC " + id);
                // The raw section is kept as read so saveYamlNPCs writes it back unchanged.
                unloadedWorldYamlNpcs.put(id, section.get(id));
                continue;
            }
            Location location = new Location(world,
                    npcConfig.getDouble(path + "x"),
                    npcConfig.getDouble(path + "y"),
                    npcConfig.getDouble(path + "z"),
                    (float) npcConfig.getDouble(path + "yaw"),
                    (float) npcConfig.getDouble(path + "pitch"));

            // The name falls back to the id.
            String storedName = npcConfig.getString(path + "name", id);
            String repairedName = CitizensImporter.repairText(storedName);
            if (!repairedName.equals(storedName)) {
                loadedYamlNeedsSave = true;
            }

            NPCEntry entry = new NPCEntry(id,
                    repairedName,
                    npcConfig.getString(path + "skin", id),
                    location);
            entry.skinValue = emptyToNull(npcConfig.getString(path + "skin-value"));
            entry.skinSignature = emptyToNull(npcConfig.getString(path + "skin-signature"));
            entry.entityType = npcConfig.getString(path + "entity-type", "PLAYER");
            entry.actions.addAll(repairYamlText(npcConfig.getStringList(path + "actions")));
            entry.lines.addAll(repairYamlText(npcConfig.getStringList(path + "lines")));
            entry.equipment.putAll(readStringMap(npcConfig.getConfigurationSection(path + "equipment")));
            entry.poses.putAll(readStringMap(npcConfig.getConfigurationSection(path + "poses")));
            entry.lookAtPlayer = npcConfig.getBoolean(path + "look-at-player", false);
            entry.nameVisible = npcConfig.getBoolean(path + "name-visible", true);
            entry.nameHologram = npcConfig.getBoolean(path + "name-hologram", false);
            entry.glowing = npcConfig.getBoolean(path + "glowing", false);
            entry.gravity = npcConfig.getBoolean(path + "gravity", false);
            entry.baby = npcConfig.getBoolean(path + "baby", false);
            entry.silent = npcConfig.getBoolean(path + "silent", false);
            // Clamps to 0.1 to 16, so 20 is read as 16 and 0 as 0.1.
            entry.scale = Math.max(0.1D, Math.min(16.0D, npcConfig.getDouble(path + "scale", 1.0D)));

            String signature = duplicateNPCSignature(entry);
            String matchingId = signatures.get(signature);
            // Only a duplicate whose id starts with "citizens-" is dropped; duplicates with other
            // ids both load. Which copy counts as first follows the order of the keys.
            if (matchingId != null && id.toLowerCase(Locale.ROOT).startsWith("citizens-")) {
                loadedYamlNeedsSave = true;
                getLogger().warning("NPC duplicado '" + id + "' ignorado; ele e identico a '" + matchingId + "'.");
                continue;
            }
            signatures.put(signature, id);
            loaded.put(key(entry.id), entry);
        }
        return loaded;
    }

    /**
     * Repairs each text and marks the file for rewriting when any value changed.
     */
    private List<String> repairYamlText(List<String> values) {
        List<String> repaired = new ArrayList<>(values.size());
        for (String value : values) {
            String fixed = CitizensImporter.repairText(value);
            if (!fixed.equals(value)) {
                loadedYamlNeedsSave = true;
            }
            repaired.add(fixed);
        }
        return repaired;
    }

    /**
     * Two NPCs have the same signature when type, name, skin, world, exact coordinates, actions,
     * lines, equipment and poses agree. Coordinates use raw bits so only identical doubles match;
     * yaw, pitch and flags are not part of it.
     */
    private String duplicateNPCSignature(NPCEntry entry) {
        Location location = entry.location;
        return entry.entityType.toUpperCase(Locale.ROOT)
                + "|" + entry.name
                + "|" + entry.skin
                + "|" + (location == null || location.getWorld() == null ? "" : location.getWorld().getUID())
                + "|" + (location == null ? "" : Double.doubleToLongBits(location.getX()))
                + "|" + (location == null ? "" : Double.doubleToLongBits(location.getY()))
                + "|" + (location == null ? "" : Double.doubleToLongBits(location.getZ()))
                + "|" + entry.actions
                + "|" + entry.lines
                + "|" + entry.equipment
                + "|" + entry.poses;
    }

    /**
     * NPCs whose world is not loaded are skipped with a warning and kept in
     * unloadedWorldDatabaseNpcs.
     */
    private void loadDatabaseNPCs(Collection<NPCData> stored) {
        // Unlike YAML entries, rows are used as stored: no text repair and no scale clamp.
        for (NPCData data : stored) {
            World world = Bukkit.getWorld(data.world);
            if (world == null) {
                getLogger().warning("Mundo nao encontrado para NPC " + data.name + ": " + data.world);
                unloadedWorldDatabaseNpcs.add(data);
                continue;
            }
            NPCEntry entry = new NPCEntry(data.id,
                    data.name,
                    data.skin,
                    new Location(world, data.x, data.y, data.z, data.yaw, data.pitch));
            entry.skinValue = data.skinValue;
            entry.skinSignature = data.skinSignature;
            entry.entityType = data.entityType;
            entry.actions.addAll(data.actions);
            entry.lines.addAll(data.lines);
            entry.equipment.putAll(data.equipment);
            entry.poses.putAll(data.poses);
            entry.lookAtPlayer = data.lookAtPlayer;
            entry.nameVisible = data.nameVisible;
            entry.nameHologram = data.nameHologram;
            entry.glowing = data.glowing;
            entry.gravity = data.gravity;
            entry.baby = data.baby;
            entry.silent = data.silent;
            entry.scale = data.scale;
            npcs.put(key(entry.id), entry);
        }
    }

    /**
     * Returns how many entries got the fallback skin.
     */
    private int migratePlaceholderSkins(Collection<NPCEntry> entries) {
        int replaced = 0;
        String fallback = placeholderSkinFallback();
        for (NPCEntry entry : entries) {
            if (!isPlaceholderSkin(entry.skin)) {
                continue;
            }
            entry.skin = fallback;
            replaced++;
        }
        return replaced;
    }

    private String sanitizeSkin(String skin) {
        return isPlaceholderSkin(skin) ? placeholderSkinFallback() : skin.trim();
    }

    /**
     * Lowercases and drops everything but letters and digits before comparing, so "Player Name"
     * and "Nome_da_Skin" both count as placeholders.
     */
    private boolean isPlaceholderSkin(String skin) {
        if (skin == null) {
            return false;
        }
        String normalized = skin.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return normalized.equals("nomedaskin")
                || normalized.equals("nomedojogador")
                || normalized.equals("nomedoplayer")
                || normalized.equals("playername");
    }

    /**
     * A blank configured value falls back to "fallbackskin" as well.
     */
    private String placeholderSkinFallback() {
        String fallback = getConfig().getString("skins.placeholder-fallback", "fallbackskin");
        return fallback == null || fallback.trim().isEmpty() ? "fallbackskin" : fallback.trim();
    }

    private void logPlaceholderSkinMigration(int amount, String storage) {
        getLogger().warning(amount + " skin(s) placeholder substituida(s) por '"
                + placeholderSkinFallback() + "' em " + storage + ".");
    }

    /**
     * Database rows from unloaded worlds are appended unless a loaded NPC now uses their id, so
     * they stay in every save.
     */
    private List<NPCData> snapshotNPCs() {
        List<NPCData> snapshot = snapshotNPCs(npcs.values());
        for (NPCData data : unloadedWorldDatabaseNpcs) {
            if (!npcs.containsKey(key(data.id))) {
                snapshot.add(data);
            }
        }
        return snapshot;
    }

    private List<NPCData> snapshotNPCs(Collection<NPCEntry> entries) {
        List<NPCData> snapshot = new ArrayList<>();
        for (NPCEntry entry : entries) {
            // NPCs without a world have no world name to store and are left out.
            if (entry.location == null || entry.location.getWorld() == null) {
                continue;
            }
            snapshot.add(new NPCData(
                    entry.id,
                    entry.name,
                    entry.skin,
                    entry.skinValue,
                    entry.skinSignature,
                    entry.entityType,
                    entry.location.getWorld().getName(),
                    entry.location.getX(),
                    entry.location.getY(),
                    entry.location.getZ(),
                    entry.location.getYaw(),
                    entry.location.getPitch(),
                    entry.actions,
                    entry.lines,
                    entry.equipment,
                    entry.poses,
                    entry.lookAtPlayer,
                    entry.nameVisible,
                    entry.nameHologram,
                    entry.glowing,
                    entry.gravity,
                    entry.baby,
                    entry.silent,
                    entry.scale));
        }
        return snapshot;
    }

    /**
     * Does nothing before storage is ready. YAML is written at once; the database save is
     * debounced: each call cancels the pending task and schedules a new one 5 ticks out, so a
     * burst of changes writes only the last state. The snapshot is taken when the task runs and a
     * failed save is logged.
     */
    private void saveNPCs() {
        if (!storageReady) {
            return;
        }
        if (database == null) {
            saveYamlNPCs();
            return;
        }
        if (persistenceTaskId != -1) {
            Bukkit.getScheduler().cancelTask(persistenceTaskId);
        }
        persistenceTaskId = Bukkit.getScheduler().runTaskLater(this, () -> {
            persistenceTaskId = -1;
            List<NPCData> snapshot = snapshotNPCs();
            database.saveAll(snapshot).whenComplete((ignored, throwable) -> {
                if (throwable != null) {
                    getLogger().warning("Nao foi possivel salvar os NPCs no MySQL: " + rootMessage(throwable));
                }
            });
        }, 5L).getTaskId();
    }

    /**
     * The whole npcs section is cleared first so removed NPCs disappear from the file; those of a
     * world not loaded at start are written back as they were read. Entries without a world are
     * not written, and keys are lowercased ids.
     */
    private void saveYamlNPCs() {
        // The whole npcs section is cleared and rebuilt. Sections for unloaded worlds are written
        // back as read, then every loaded NPC with a world is written under its lowercased id.
        if (npcConfig == null || npcFile == null) {
            return;
        }
        npcConfig.set("npcs", null);
        for (Map.Entry<String, Object> unloaded : unloadedWorldYamlNpcs.entrySet()) {
            npcConfig.set("npcs" + NPC_PATH_SEPARATOR + unloaded.getKey(), unloaded.getValue());
        }
        for (NPCEntry entry : npcs.values()) {
            if (entry.location == null || entry.location.getWorld() == null) {
                continue;
            }
            String path = "npcs" + NPC_PATH_SEPARATOR + key(entry.id) + NPC_PATH_SEPARATOR;
            npcConfig.set(path + "name", entry.name);
            npcConfig.set(path + "skin", entry.skin);
            npcConfig.set(path + "skin-value", entry.skinValue);
            npcConfig.set(path + "skin-signature", entry.skinSignature);
            npcConfig.set(path + "entity-type", entry.entityType);
            npcConfig.set(path + "world", entry.location.getWorld().getName());
            npcConfig.set(path + "x", entry.location.getX());
            npcConfig.set(path + "y", entry.location.getY());
            npcConfig.set(path + "z", entry.location.getZ());
            npcConfig.set(path + "yaw", entry.location.getYaw());
            npcConfig.set(path + "pitch", entry.location.getPitch());
            npcConfig.set(path + "actions", entry.actions);
            npcConfig.set(path + "lines", entry.lines);
            npcConfig.set(path + "equipment", entry.equipment);
            npcConfig.set(path + "poses", entry.poses);
            npcConfig.set(path + "look-at-player", entry.lookAtPlayer);
            npcConfig.set(path + "name-visible", entry.nameVisible);
            npcConfig.set(path + "name-hologram", entry.nameHologram);
            npcConfig.set(path + "glowing", entry.glowing);
            npcConfig.set(path + "gravity", entry.gravity);
            npcConfig.set(path + "baby", entry.baby);
            npcConfig.set(path + "silent", entry.silent);
            npcConfig.set(path + "scale", entry.scale);
        }
        try {
            npcConfig.save(npcFile);
        } catch (IOException exception) {
            getLogger().warning("Nao foi possivel salvar npcs.yml: " + exception.getMessage());
        }
    }

    /**
     * Each line receives the label the player typed, so help shows /npc, /dknpc or /dknpcs as
     * used.
     */
    private void sendHelp(CommandSender sender, String label) {
        send(sender, "help-header");
        send(sender, "help-create", "label", label);
        send(sender, "help-skin", "label", label);
        send(sender, "help-scale", "label", label);
        send(sender, "help-remove", "label", label);
        send(sender, "help-removeall", "label", label);
        send(sender, "help-list", "label", label);
        send(sender, "help-select", "label", label);
        send(sender, "help-goto", "label", label);
        send(sender, "help-moveto", "label", label);
        send(sender, "help-teleport", "label", label);
        send(sender, "help-action", "label", label);
        send(sender, "help-lines", "label", label);
        send(sender, "help-lock", "label", label);
        send(sender, "help-name", "label", label);
        send(sender, "help-importcitizens", "label", label);
        send(sender, "help-reload", "label", label);
    }

    /**
     * Whole numbers print without a decimal part: 3.0 gives "3" and 1.5 gives "1.5".
     */
    private String trimDouble(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    /**
     * Returns -1 after sending its own message when the argument is missing or not a number. A
     * negative number typed by the user is returned as is and fails the callers' range check.
     */
    private int parseIndex(CommandSender sender, String[] args, int position) {
        if (args.length <= position) {
            send(sender, "invalid-index-missing");
            return -1;
        }
        try {
            return Integer.parseInt(args[position]);
        } catch (NumberFormatException exception) {
            send(sender, "invalid-index");
            return -1;
        }
    }

    /**
     * Entries are numbered from 0, matching the indexes remove expects.
     */
    private void listValues(CommandSender sender, String titleKey, List<String> values) {
        if (values.isEmpty()) {
            send(sender, "list-empty");
            return;
        }
        send(sender, titleKey);
        for (int i = 0; i < values.size(); i++) {
            send(sender, "list-entry", "index", i, "value", values.get(i));
        }
    }

    /**
     * Joins with single spaces; a start past the end gives an empty string.
     */
    private String join(String[] args, int start) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) {
                builder.append(' ');
            }
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Tries the id first, then names compared ignoring case, both as written and with colours
     * stripped. A name matching more than one NPC returns null: "&aBob" and "&cBob" both match
     * "bob".
     */
    private NPCEntry findNPC(String selector) {
        if (selector == null) {
            return null;
        }
        NPCEntry byId = npcs.get(key(selector));
        if (byId != null) {
            return byId;
        }

        NPCEntry match = null;
        String wanted = ChatColor.stripColor(color(selector)).trim();
        for (NPCEntry entry : npcs.values()) {
            String display = ChatColor.stripColor(color(entry.name)).trim();
            if (entry.name.equalsIgnoreCase(selector) || display.equalsIgnoreCase(wanted)) {
                if (match != null) {
                    return null;
                }
                match = entry;
            }
        }
        return match;
    }

    /**
     * Casts a ray from the player's eyes and picks the NPC whose padded box is hit nearest. Each
     * box is the NPC's width and height widened by 0.2 on every side, and starts 0.2 below its
     * base.
     */
    private NPCEntry findLookedAtNPC(Player player, double maxDistance) {
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        NPCEntry closest = null;
        double closestDistance = Double.POSITIVE_INFINITY;

        for (NPCEntry entry : npcs.values()) {
            if (entry.location == null || entry.location.getWorld() == null
                    || !entry.location.getWorld().equals(player.getWorld())) {
                continue;
            }
            // A live Bukkit entity is measured where it actually is; other NPCs use the stored
            // location.
            Location base = entry.bukkitEntity != null && !entry.bukkitEntity.isDead()
                    ? entry.bukkitEntity.getLocation()
                    : entry.location;
            double[] dimensions = selectionDimensions(entry);
            double padding = 0.20D;
            double halfWidth = (dimensions[0] / 2.0D) + padding;
            double hitDistance = rayBoxDistance(
                    eye.getX(), eye.getY(), eye.getZ(),
                    direction.getX(), direction.getY(), direction.getZ(),
                    base.getX() - halfWidth, base.getY() - padding, base.getZ() - halfWidth,
                    base.getX() + halfWidth, base.getY() + dimensions[1] + padding, base.getZ() + halfWidth,
                    maxDistance);
            if (!Double.isNaN(hitDistance) && hitDistance < closestDistance) {
                closestDistance = hitDistance;
                closest = entry;
            }
        }
        return closest;
    }

    /**
     * Uses the live entity's width and height when both are positive. Otherwise estimates: player
     * 0.6 by 1.8, armor stand 0.5 by 1.98 (0.99 when baby), other mobs 1 by 1.8, halved for
     * babies, all times scale; a player NPC at scale 2 gives 1.2 by 3.6.
     */
    private double[] selectionDimensions(NPCEntry entry) {
        if (entry.bukkitEntity != null && !entry.bukkitEntity.isDead()) {
            try {
                Method getWidth = entry.bukkitEntity.getClass().getMethod("getWidth");
                Method getHeight = entry.bukkitEntity.getClass().getMethod("getHeight");
                double width = ((Number) getWidth.invoke(entry.bukkitEntity)).doubleValue();
                double height = ((Number) getHeight.invoke(entry.bukkitEntity)).doubleValue();
                if (width > 0.0D && height > 0.0D) {
                    return new double[]{width, height};
                }
            } catch (Throwable ignored) {
                // getWidth/getHeight are not available on every server version.
            }
        }
        if (entry.isPlayer()) {
            return new double[]{0.6D * entry.scale, 1.8D * entry.scale};
        }
        if ("ARMOR_STAND".equalsIgnoreCase(entry.entityType)) {
            return new double[]{0.5D * entry.scale, (entry.baby ? 0.99D : 1.98D) * entry.scale};
        }
        double sizeFactor = entry.baby ? 0.50D : 1.0D;
        return new double[]{1.0D * entry.scale * sizeFactor, 1.8D * entry.scale * sizeFactor};
    }

    /**
     * Clips the ray between 0 and maxDistance against each axis slab and returns the entry
     * distance, or NaN on a miss. For origin (0,1,0), direction (1,0,0) and box x 2 to 3, y 0 to
     * 2, z -1 to 1, the y and z axes are skipped and the result is 2.
     */
    static double rayBoxDistance(double originX, double originY, double originZ,
                                 double directionX, double directionY, double directionZ,
                                 double minX, double minY, double minZ,
                                 double maxX, double maxY, double maxZ,
                                 double maxDistance) {
        double near = 0.0D;
        double far = maxDistance;
        double[] origins = {originX, originY, originZ};
        double[] directions = {directionX, directionY, directionZ};
        double[] minimums = {minX, minY, minZ};
        double[] maximums = {maxX, maxY, maxZ};
        for (int axis = 0; axis < 3; axis++) {
            // A ray parallel to this axis hits only when the origin already lies within the slab.
            if (Math.abs(directions[axis]) < 1.0E-9D) {
                if (origins[axis] < minimums[axis] || origins[axis] > maximums[axis]) {
                    return Double.NaN;
                }
                continue;
            }
            double first = (minimums[axis] - origins[axis]) / directions[axis];
            double second = (maximums[axis] - origins[axis]) / directions[axis];
            if (first > second) {
                double swap = first;
                first = second;
                second = swap;
            }
            near = Math.max(near, first);
            far = Math.min(far, second);
            if (near > far) {
                return Double.NaN;
            }
        }
        // An origin inside the box gives 0.
        return near <= maxDistance && far >= 0.0D ? Math.max(0.0D, near) : Double.NaN;
    }

    /**
     * Scans by UUID; only Bukkit entities are compared, so native NPCs never match here.
     */
    private NPCEntry findBukkitNPC(Entity entity) {
        if (entity == null) {
            return null;
        }
        UUID uuid = entity.getUniqueId();
        for (NPCEntry entry : npcs.values()) {
            if (entry.bukkitEntity != null && uuid.equals(entry.bukkitEntity.getUniqueId())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Keeps the section's key order and converts each non-null value with String.valueOf.
     */
    private Map<String, String> readStringMap(ConfigurationSection section) {
        Map<String, String> values = new LinkedHashMap<>();
        if (section == null) {
            return values;
        }
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value != null) {
                values.put(key, String.valueOf(value));
            }
        }
        return values;
    }

    /**
     * Blank values become null; non-blank ones are kept untrimmed.
     */
    private String emptyToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value;
    }

    private String key(String name) {
        // Uses the root locale so lowercasing does not depend on the server's language settings.
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps only letters, digits and underscores, falls back to "DKNPC" when nothing is left and
     * cuts to 16 characters: "citizens-12.guard" gives "citizens12guard".
     */
    String scoreboardEntryName(String name) {
        String clean = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (clean.isEmpty()) {
            clean = "DKNPC";
        }
        return clean.length() > 16 ? clean.substring(0, 16) : clean;
    }

    /**
     * Follows causes to the deepest one and uses its message, or its simple class name when the
     * message is null.
     */
    String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }


    /**
     * Used only for the startup log line; any failure gives a placeholder word.
     */
    private String pluginJarPath() {
        try {
            return getClass().getProtectionDomain().getCodeSource().getLocation().toString();
        } catch (Throwable throwable) {
            return "desconhecido";
        }
    }

    void send(CommandSender sender, String key, Object... placeholders) {
        sender.sendMessage(text(key, placeholders));
    }

    private CommandSender feedback(CommandSender sender) {
        return sender == null ? Bukkit.getConsoleSender() : sender;
    }

    /**
     * Before messages exist the key itself is coloured and returned.
     */
    String text(String key, Object... placeholders) {
        if (messages == null) {
            return color(key);
        }
        return messages.get(key, placeholders);
    }

    /**
     * Translates & colour codes into section-sign codes.
     */
    String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Ids, not display names, sorted ignoring case.
     */
    private List<String> npcNames() {
        List<String> names = new ArrayList<>();
        for (NPCEntry entry : npcs.values()) {
            names.add(entry.id);
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private List<String> indexes(int size) {
        List<String> indexes = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            indexes.add(String.valueOf(i));
        }
        return indexes;
    }

    /**
     * Matches the prefix ignoring case but returns values in their original case; a null prefix
     * matches all.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                filtered.add(value);
            }
        }
        return filtered;
    }

    /**
     * The returned list cannot be modified, so the shared constants above stay fixed.
     */
    private static List<String> listOf(String... values) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, values);
        return Collections.unmodifiableList(list);
    }
}
