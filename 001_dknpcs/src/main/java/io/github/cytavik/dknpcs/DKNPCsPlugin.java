/*
 * Keeps a set of named NPCs, spawns them into their worlds, answers the /npc command and runs each
 * NPC's stored actions when a player clicks or hits it. All state lives in the npcs map keyed by
 * lowercased name. Commands, the public methods and the event handlers look entries up there,
 * change them, then respawn or redraw as needed and call saveNPCs, which rewrites npcs.yml from
 * the map. Each NPC is shown either by the native backend created in onEnable or, when that
 * creation throws, by an armor stand wearing a player head, with invisible stands above it as text
 * lines. Two repeating tasks turn NPCs with look-at-player on toward the nearest player and let
 * the native backend refresh who sees its NPCs, and every spawn bumps a per-entry token so work
 * tied to an older spawn can tell it is stale.
 */
package io.github.cytavik.dknpcs;

import io.github.cytavik.dknpcs.skript.SkriptHook;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * One instance serves as the command executor, the tab completer and the event listener, all
 * registered in onEnable.
 */
public final class DKNPCsPlugin extends JavaPlugin implements TabExecutor, Listener
{
    /**
     * Set in onEnable and cleared in onDisable only while it still points at this instance, so
     * getInstance returns null outside the enabled window.
     */
    private static DKNPCsPlugin instance;

    /**
     * Offered as first-argument completions only; onCommand matches sub-commands with its own
     * string checks, so a new sub-command needs both places changed.
     */
    private static final List<String> ROOT_SUBCOMMANDS = listOf("help", "create", "remove", "skin", "list", "removeall", "moveto", "teleport", "action", "lines", "lock", "name", "reload");
    /**
     * Sub-commands whose second argument is an NPC name, which is why tab completion offers stored
     * names for exactly these.
     */
    private static final List<String> ENTRY_SUBCOMMANDS = listOf("remove", "skin", "moveto", "teleport", "action", "lines", "lock", "name");
    /**
     * Third-argument modes for both the action and lines sub-commands.
     */
    private static final List<String> ENTRY_MODES = listOf("add", "remove", "list", "clear");
    /**
     * Offered for lock; toggleValue also accepts true and false, which are not suggested.
     */
    private static final List<String> TOGGLE_MODES = listOf("on", "off", "toggle");
    /**
     * Offered for name; nameCommand also accepts on and off, which are not suggested.
     */
    private static final List<String> NAME_MODES = listOf("show", "hide", "toggle");
    /**
     * Only suggestions for "action <name> add"; executeActions also recognises MSG:, PLAYERCMD:
     * and forms that use a space instead of a colon.
     */
    private static final List<String> ACTION_PREFIXES = listOf("MESSAGE:", "PLAYER:", "CONSOLE:", "CMD:");

    /**
     * Kept squared so nearestViewer can compare against distanceSquared without a square root; a
     * player must be under 24 blocks away to be looked at.
     */
    private static final double LOOK_RANGE_SQUARED = 24.0D * 24.0D;
    /**
     * Squared range handed to the native backend on every visibility tick; 96 blocks before
     * squaring.
     */
    private static final double NATIVE_VISIBILITY_RANGE_SQUARED = 96.0D * 96.0D;
    /**
     * Names may hold dots, so paths in npcs.yml are split on a character that no name holds.
     */
    private static final char NPC_PATH_SEPARATOR = '\0';

    /**
     * Keyed by key(name), so "Bob" and "bob" are the same NPC; the entry itself keeps the name as
     * typed for display and saving.
     */
    private final Map<String, NPCEntry> npcs = new HashMap<String, NPCEntry>();

    /**
     * Null when NativePaperNpcBackend.create threw; every native call is guarded by a null check
     * and the armor-stand path runs instead.
     */
    private NativePaperNpcBackend nativeBackend;
    /**
     * Set by loadNPCs; saveNPCs returns early while this or npcConfig is null, so nothing is
     * written before loading has run.
     */
    private File npcFile;
    private YamlConfiguration npcConfig;
    /**
     * Sections of NPCs whose world was not loaded at start, kept as read so that saving keeps them.
     */
    private final Map<String, Object> unloadedWorldNpcs = new LinkedHashMap<String, Object>();
    private Messages messages;
    /**
     * Scheduler task ids, -1 while no task is scheduled; onDisable cancels any set id and resets
     * it to -1.
     */
    private int lookTaskId = -1;
    private int visibilityTaskId = -1;

    /**
     * Messages load first because every send goes through them, then listeners, backend, command
     * labels, Skript hook and npcs.yml follow. Spawning waits 20 ticks; the look task runs every 5
     * ticks from tick 10 and the visibility task every 20 ticks from tick 40.
     */
    @Override
    public void onEnable()
    {
        instance = this;
        this.messages = new Messages(this);
        this.messages.load();

        Bukkit.getPluginManager().registerEvents(this, this);

        // Throwable is caught, not only Exception, so errors raised while building the backend
        // also end in the armor-stand fallback, with the deepest cause logged.
        try
        {
            this.nativeBackend = NativePaperNpcBackend.create(this);
            this.getLogger().info("Backend nativo de NPC player ativo em " + Bukkit.getName() + " " + Bukkit.getBukkitVersion() + ".");
        }
        catch (Throwable t)
        {
            this.nativeBackend = null;
            this.getLogger().warning("Backend nativo indisponivel; usando fallback ArmorStand: " + this.rootMessage(t));
        }

        this.getLogger().info("Jar carregado: " + this.pluginJarPath());

        // getCommand gives null when no "npc" command is declared for the plugin; then no executor
        // is set and no labels are claimed.
        PluginCommand command = this.getCommand("npc");
        if (command != null)
        {
            command.setExecutor(this);
            command.setTabCompleter(this);
            // Each call overwrites the command map entry for that label, so these three labels run
            // this plugin's command even if another plugin registered the same label.
            this.forcePrimaryCommand(command, "npc");
            this.forcePrimaryCommand(command, "dknpc");
            this.forcePrimaryCommand(command, "dknpcs");
        }

        this.registerSkriptHook();
        // Loading only fills the map; nothing appears in a world until the delayed spawnAll runs.
        this.loadNPCs();

        Bukkit.getScheduler().runTaskLater(this, this::spawnAll, 20L);
        this.lookTaskId = Bukkit.getScheduler().runTaskTimer(this, this::tickLockedNPCs, 10L, 5L).getTaskId();
        this.visibilityTaskId = Bukkit.getScheduler().runTaskTimer(this, this::refreshNativeNpcVisibility, 40L, 20L).getTaskId();
        this.getLogger().info("DK NPCs Plugin carregado.");
    }

    /**
     * Returns null before onEnable has run and after onDisable.
     */
    public static DKNPCsPlugin getInstance()
    {
        return instance;
    }

    /**
     * Skips the hook when no plugin named Skript is loaded; any throwable from registration is
     * logged with its root cause and the plugin carries on without it.
     */
    private void registerSkriptHook()
    {
        if (Bukkit.getPluginManager().getPlugin("Skript") == null)
        {
            return;
        }
        try
        {
            SkriptHook.register(this);
        }
        catch (Throwable throwable)
        {
            this.getLogger().warning("Nao foi possivel iniciar addon Skript do DKNPCs: " + this.rootMessage(throwable));
        }
    }

    /**
     * Reaches the server's command map by calling getCommandMap reflectively, then its
     * knownCommands map through findField, and puts the command under the lowercased label. Any
     * failure, such as a missing method or field, is logged and leaves the command map as it was.
     */
    private void forcePrimaryCommand(Command command, String label)
    {
        try
        {
            Object commandMap = Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            Field knownCommandsField = this.findField(commandMap.getClass(), "knownCommands");
            @SuppressWarnings("unchecked")
            Map<String, Command> knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);

            knownCommands.put(label.toLowerCase(Locale.ROOT), command);
        }
        catch (Throwable t)
        {
            this.getLogger().warning("Nao foi possivel priorizar /" + label + ": " + t.getMessage());
        }
    }

    /**
     * Climbs from type through each superclass until one declares the field, makes it accessible
     * and returns it; the search goes up the hierarchy because the field may sit on a parent of
     * the runtime class. NoSuchFieldException is thrown only once the chain runs out.
     */
    private Field findField(Class<?> type, String name) throws NoSuchFieldException
    {
        Class<?> current = type;
        while (current != null)
        {
            try
            {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException ignored)
            {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Saves before the map is cleared, because saveNPCs writes whatever the map holds and an empty
     * map would drop every loaded NPC from the file. Hidden-name team entries are removed as well
     * so no name stays listed on the main scoreboard team after the plugin stops.
     */
    @Override
    public void onDisable()
    {
        this.saveNPCs();
        if (this.lookTaskId != -1)
        {
            Bukkit.getScheduler().cancelTask(this.lookTaskId);
            this.lookTaskId = -1;
        }
        if (this.visibilityTaskId != -1)
        {
            Bukkit.getScheduler().cancelTask(this.visibilityTaskId);
            this.visibilityTaskId = -1;
        }
        for (NPCEntry entry : this.npcs.values())
        {
            this.despawn(entry);
            this.removeHiddenName(entry);
        }
        this.npcs.clear();
        if (instance == this)
        {
            instance = null;
        }
    }

    /**
     * Needs dknpcs.admin for everything, help included, and matches sub-commands
     * case-insensitively; an unknown one shows help. Most paths return true, but create, remove,
     * skin and moveto pass on the boolean of the public method they call, which is false when it
     * failed.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        if (!sender.hasPermission("dknpcs.admin"))
        {
            this.send(sender, "no-permission");
            return true;
        }

        if (args.length == 0)
        {
            this.sendHelp(sender, label);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("help".equals(sub))
        {
            this.sendHelp(sender, label);
            return true;
        }

        if ("create".equals(sub))
        {
            return this.createCommand(sender, args);
        }

        if ("remove".equals(sub))
        {
            return this.removeCommand(sender, args);
        }

        if ("skin".equals(sub))
        {
            return this.skinCommand(sender, args);
        }

        if ("list".equals(sub))
        {
            return this.listCommand(sender);
        }

        if ("removeall".equals(sub))
        {
            return this.removeAllCommand(sender);
        }

        if ("moveto".equals(sub))
        {
            return this.moveToCommand(sender, args);
        }

        if ("teleport".equals(sub))
        {
            return this.teleportCommand(sender, args);
        }

        if ("action".equals(sub))
        {
            return this.actionCommand(sender, args);
        }

        if ("lines".equals(sub))
        {
            return this.linesCommand(sender, args);
        }

        if ("lock".equals(sub))
        {
            return this.lockCommand(sender, args);
        }

        if ("name".equals(sub))
        {
            return this.nameCommand(sender, args);
        }

        if ("reload".equals(sub))
        {
            // Reloads only the message texts; NPC data stays as held in memory.
            this.messages.load();
            this.send(sender, "reloaded", "language", this.messages.language());
            return true;
        }

        this.sendHelp(sender, label);
        return true;
    }

    /**
     * Completion depends on the argument count. One argument gives sub-commands, two gives NPC
     * names for ENTRY_SUBCOMMANDS, and three gives player names for create and skin or the mode
     * lists. Four gives action prefixes or valid indexes; for example, "/npc action Bob remove "
     * with three actions offers 0, 1 and 2.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args)
    {
        if (!sender.hasPermission("dknpcs.admin"))
            return Collections.emptyList();

        if (args.length == 1)
        {
            return this.filter(ROOT_SUBCOMMANDS, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && ENTRY_SUBCOMMANDS.contains(sub))
        {
            return this.filter(this.npcNames(), args[1]);
        }

        if (args.length == 3)
        {
            if ("create".equals(sub) || "skin".equals(sub))
            {
                return this.filter(this.onlinePlayerNames(), args[2]);
            }
            if ("action".equals(sub) || "lines".equals(sub))
            {
                return this.filter(ENTRY_MODES, args[2]);
            }
            if ("lock".equals(sub))
            {
                return this.filter(TOGGLE_MODES, args[2]);
            }
            if ("name".equals(sub))
            {
                return this.filter(NAME_MODES, args[2]);
            }
        }

        if (args.length == 4 && "action".equals(sub))
        {
            String mode = args[2].toLowerCase(Locale.ROOT);
            if ("add".equals(mode))
            {
                return this.filter(ACTION_PREFIXES, args[3]);
            }
            if ("remove".equals(mode))
            {
                // An unknown NPC name gives no index suggestions rather than an error.
                NPCEntry entry = this.npcs.get(this.key(args[1]));
                return entry == null ? Collections.<String>emptyList() : this.filter(this.indexes(entry.actions.size()), args[3]);
            }
        }

        if (args.length == 4 && "lines".equals(sub) && "remove".equals(args[2].toLowerCase(Locale.ROOT)))
        {
            NPCEntry entry = this.npcs.get(this.key(args[1]));
            return entry == null ? Collections.<String>emptyList() : this.filter(this.indexes(entry.lines.size()), args[3]);
        }

        return Collections.emptyList();
    }

    /**
     * Name lookup is case-insensitive through key; a null name is reported as absent.
     */
    public boolean hasNPC(String name)
    {
        return name != null && this.npcs.containsKey(this.key(name));
    }

    /**
     * Returns a fresh list sorted case-insensitively, so callers may change it without touching
     * the map.
     */
    public List<String> getNPCNames()
    {
        return this.npcNames();
    }

    public String getNPCSkin(String name)
    {
        NPCEntry entry = name == null ? null : this.npcs.get(this.key(name));
        return entry == null ? null : entry.skin;
    }

    /**
     * Returns a clone, so a caller moving the returned Location does not move the stored NPC.
     */
    public Location getNPCLocation(String name)
    {
        NPCEntry entry = name == null ? null : this.npcs.get(this.key(name));
        return entry == null || entry.location == null ? null : entry.location.clone();
    }

    /**
     * Rejects a blank name or skin and a location without a world, answering invalid-location in
     * each of those cases, and rejects a name already taken in any letter case. The location is
     * cloned before storing, so later edits to the caller's object don't move the NPC. A null
     * feedback sender sends its messages to the console.
     */
    public boolean createNPC(String name, String skin, Location location, CommandSender feedback)
    {
        CommandSender sender = this.feedback(feedback);
        if (name == null || name.trim().isEmpty() || skin == null || skin.trim().isEmpty() || location == null || location.getWorld() == null)
        {
            this.send(sender, "invalid-location", "name", name == null ? "null" : name);
            return false;
        }

        String id = this.key(name);
        if (this.npcs.containsKey(id))
        {
            this.send(sender, "npc-exists");
            return false;
        }

        NPCEntry entry = new NPCEntry(name, skin, location.clone());
        this.npcs.put(id, entry);
        // Spawning happens before saving, so the entry is in the map, and saved, even if the spawn
        // shows nothing.
        this.spawn(entry, sender);
        this.saveNPCs();
        return true;
    }

    /**
     * Removes from the map first, so the entry drops out of lookups and out of the next save, then
     * despawns it and takes its name off the hidden-name team.
     */
    public boolean removeNPC(String name, CommandSender feedback)
    {
        CommandSender sender = this.feedback(feedback);
        NPCEntry entry = name == null ? null : this.npcs.remove(this.key(name));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return false;
        }

        this.despawn(entry);
        this.removeHiddenName(entry);
        this.saveNPCs();
        this.send(sender, "npc-removed");
        return true;
    }

    /**
     * Stores the skin and respawns so the shown NPC is rebuilt from it, then saves. This method
     * sends no success message of its own.
     */
    public boolean setNPCSkin(String name, String skin, CommandSender feedback)
    {
        CommandSender sender = this.feedback(feedback);
        NPCEntry entry = name == null ? null : this.npcs.get(this.key(name));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return false;
        }
        if (skin == null || skin.trim().isEmpty())
        {
            this.send(sender, "usage-skin");
            return false;
        }

        entry.skin = skin;
        this.respawn(entry, sender);
        this.saveNPCs();
        return true;
    }

    public boolean moveNPC(String name, Location location, CommandSender feedback)
    {
        return this.updateNPCLocation(name, location, feedback, "npc-moved");
    }

    public boolean teleportNPC(String name, Location location, CommandSender feedback)
    {
        return this.updateNPCLocation(name, location, feedback, "npc-teleported");
    }

    /**
     * Appends the action text as given, with no prefix check; text without a known prefix later
     * runs as a console command in executeActions.
     */
    public boolean addNPCAction(String name, String action, CommandSender feedback)
    {
        CommandSender sender = this.feedback(feedback);
        NPCEntry entry = name == null ? null : this.npcs.get(this.key(name));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return false;
        }
        if (action == null || action.trim().isEmpty())
        {
            this.send(sender, "usage-action-add");
            return false;
        }

        entry.actions.add(action);
        this.saveNPCs();
        this.send(sender, "action-added");
        return true;
    }

    public boolean clearNPCActions(String name, CommandSender feedback)
    {
        CommandSender sender = this.feedback(feedback);
        NPCEntry entry = name == null ? null : this.npcs.get(this.key(name));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return false;
        }

        entry.actions.clear();
        this.saveNPCs();
        this.send(sender, "action-cleared");
        return true;
    }

    /**
     * Appends a line and calls updateHolograms, which rebuilds every text stand from the list, so
     * the new line appears at the top.
     */
    public boolean addNPCLine(String name, String line, CommandSender feedback)
    {
        CommandSender sender = this.feedback(feedback);
        NPCEntry entry = name == null ? null : this.npcs.get(this.key(name));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return false;
        }
        if (line == null || line.trim().isEmpty())
        {
            this.send(sender, "usage-lines-add");
            return false;
        }

        entry.lines.add(line);
        this.updateHolograms(entry);
        this.saveNPCs();
        this.send(sender, "line-added");
        return true;
    }

    public boolean clearNPCLines(String name, CommandSender feedback)
    {
        CommandSender sender = this.feedback(feedback);
        NPCEntry entry = name == null ? null : this.npcs.get(this.key(name));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return false;
        }

        entry.lines.clear();
        this.updateHolograms(entry);
        this.saveNPCs();
        this.send(sender, "line-cleared");
        return true;
    }

    /**
     * Shared by moveNPC and teleportNPC, which differ only in the success message key. The
     * location is cloned, the NPC respawned there and the data saved.
     */
    private boolean updateNPCLocation(String name, Location location, CommandSender feedback, String successKey)
    {
        CommandSender sender = this.feedback(feedback);
        NPCEntry entry = name == null ? null : this.npcs.get(this.key(name));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return false;
        }
        if (location == null || location.getWorld() == null)
        {
            this.send(sender, "invalid-location", "name", entry.name);
            return false;
        }

        entry.location = location.clone();
        this.respawn(entry, sender);
        this.saveNPCs();
        this.send(sender, successKey);
        return true;
    }

    /**
     * Handles /npc create <name> <skin>. A player creates at their own position and facing; the
     * console uses the first loaded world's spawn shifted by 0.5 on x and z, so a spawn at 100,
     * 64, -20 gives 100.5, 64, -19.5.
     */
    private boolean createCommand(CommandSender sender, String[] args)
    {
        if (args.length < 3)
        {
            this.send(sender, "usage-create");
            return true;
        }

        String name = args[1];
        String key = this.key(name);
        if (this.npcs.containsKey(key))
        {
            this.send(sender, "npc-exists");
            return true;
        }

        Location location;
        if (sender instanceof Player)
        {
            location = ((Player) sender).getLocation();
        }
        else
        {
            World world = Bukkit.getWorlds().get(0);
            location = world.getSpawnLocation().add(0.5D, 0.0D, 0.5D);
        }

        return this.createNPC(name, args[2], location, sender);
    }

    private boolean removeCommand(CommandSender sender, String[] args)
    {
        if (args.length < 2)
        {
            this.send(sender, "usage-remove");
            return true;
        }
        return this.removeNPC(args[1], sender);
    }

    /**
     * Handles /npc skin <name> <skin>, answering npc-not-found itself before setNPCSkin runs.
     */
    private boolean skinCommand(CommandSender sender, String[] args)
    {
        if (args.length < 3)
        {
            this.send(sender, "usage-skin");
            return true;
        }

        NPCEntry entry = this.npcs.get(this.key(args[1]));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return true;
        }

        return this.setNPCSkin(args[1], args[2], sender);
    }

    /**
     * Entries are listed in the map's iteration order, not sorted by name.
     */
    private boolean listCommand(CommandSender sender)
    {
        if (this.npcs.isEmpty())
        {
            this.send(sender, "npc-none");
            return true;
        }

        this.send(sender, "npc-active-header");
        for (NPCEntry entry : this.npcs.values())
        {
            this.send(sender, "npc-active-entry", "name", entry.name, "skin", entry.skin);
        }
        return true;
    }

    /**
     * The count is taken before clearing for the reply message; the save afterwards leaves only
     * the sections of unloaded worlds in the file.
     */
    private boolean removeAllCommand(CommandSender sender)
    {
        int amount = this.npcs.size();
        for (NPCEntry entry : this.npcs.values())
        {
            this.despawn(entry);
            this.removeHiddenName(entry);
        }
        this.npcs.clear();
        this.saveNPCs();
        this.send(sender, "npc-removed-all", "amount", amount);
        return true;
    }

    /**
     * Player-only because the new position is the sender's own location, facing included.
     */
    private boolean moveToCommand(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player))
        {
            this.send(sender, "player-only");
            return true;
        }
        if (args.length < 2)
        {
            this.send(sender, "usage-moveto");
            return true;
        }

        NPCEntry entry = this.npcs.get(this.key(args[1]));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return true;
        }

        return this.moveNPC(args[1], ((Player) sender).getLocation(), sender);
    }

    /**
     * Handles /npc teleport <name> <x> <y> <z> [yaw] [pitch] in the player's world, or the first
     * loaded world for the console. Missing yaw or pitch keep the NPC's current facing, so
     * "teleport Bob 10 65 -3" moves Bob to 10, 65, -3 with his old yaw and pitch. Any unparsable
     * number sends invalid-coordinates and moves nothing; the method returns true either way.
     */
    private boolean teleportCommand(CommandSender sender, String[] args)
    {
        if (args.length < 5)
        {
            this.send(sender, "usage-teleport");
            return true;
        }

        NPCEntry entry = this.npcs.get(this.key(args[1]));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return true;
        }

        World world = sender instanceof Player ? ((Player) sender).getWorld() : Bukkit.getWorlds().get(0);
        try
        {
            double x = Double.parseDouble(args[2]);
            double y = Double.parseDouble(args[3]);
            double z = Double.parseDouble(args[4]);
            float yaw = args.length > 5 ? Float.parseFloat(args[5]) : entry.location.getYaw();
            float pitch = args.length > 6 ? Float.parseFloat(args[6]) : entry.location.getPitch();
            this.teleportNPC(args[1], new Location(world, x, y, z, yaw, pitch), sender);
        }
        catch (NumberFormatException exception)
        {
            this.send(sender, "invalid-coordinates");
        }
        return true;
    }

    /**
     * Handles /npc action <name> add|remove|list|clear; each mode that changes the list saves
     * straight away.
     */
    private boolean actionCommand(CommandSender sender, String[] args)
    {
        if (args.length < 3)
        {
            this.send(sender, "usage-action");
            return true;
        }

        NPCEntry entry = this.npcs.get(this.key(args[1]));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return true;
        }

        String mode = args[2].toLowerCase(Locale.ROOT);
        if ("add".equals(mode))
        {
            if (args.length < 4)
            {
                this.send(sender, "usage-action-add");
                return true;
            }
            // Everything from the fourth argument on is joined with single spaces, so args action,
            // Bob, add, MESSAGE:, Hi, %player% store "MESSAGE: Hi %player%".
            entry.actions.add(this.join(args, 3));
            this.saveNPCs();
            this.send(sender, "action-added");
        }
        else if ("remove".equals(mode))
        {
            // parseIndex has already sent a message and returned -1 for a missing or non-numeric
            // index; any index outside 0 to size-1 also ends the command with nothing removed.
            int index = this.parseIndex(sender, args, 3);
            if (index < 0 || index >= entry.actions.size())
            {
                return true;
            }
            entry.actions.remove(index);
            this.saveNPCs();
            this.send(sender, "action-removed");
        }
        else if ("list".equals(mode))
        {
            this.listValues(sender, "action-title", entry.actions);
        }
        else if ("clear".equals(mode))
        {
            entry.actions.clear();
            this.saveNPCs();
            this.send(sender, "action-cleared");
        }
        return true;
    }

    /**
     * Same modes as actionCommand, but every change also redraws the text stands through
     * updateHolograms.
     */
    private boolean linesCommand(CommandSender sender, String[] args)
    {
        if (args.length < 3)
        {
            this.send(sender, "usage-lines");
            return true;
        }

        NPCEntry entry = this.npcs.get(this.key(args[1]));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return true;
        }

        String mode = args[2].toLowerCase(Locale.ROOT);
        if ("add".equals(mode))
        {
            if (args.length < 4)
            {
                this.send(sender, "usage-lines-add");
                return true;
            }
            entry.lines.add(this.join(args, 3));
            this.updateHolograms(entry);
            this.saveNPCs();
            this.send(sender, "line-added");
        }
        else if ("remove".equals(mode))
        {
            // Indexes are zero-based, matching the numbers the list mode prints.
            int index = this.parseIndex(sender, args, 3);
            if (index < 0 || index >= entry.lines.size())
            {
                return true;
            }
            entry.lines.remove(index);
            this.updateHolograms(entry);
            this.saveNPCs();
            this.send(sender, "line-removed");
        }
        else if ("list".equals(mode))
        {
            this.listValues(sender, "line-title", entry.lines);
        }
        else if ("clear".equals(mode))
        {
            entry.lines.clear();
            this.updateHolograms(entry);
            this.saveNPCs();
            this.send(sender, "line-cleared");
        }
        return true;
    }

    /**
     * Handles /npc lock <name> [on|off|toggle]; toggleValue turns the optional word into the new
     * look-at-player flag.
     */
    private boolean lockCommand(CommandSender sender, String[] args)
    {
        if (args.length < 2)
        {
            this.send(sender, "usage-lock");
            return true;
        }

        NPCEntry entry = this.npcs.get(this.key(args[1]));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return true;
        }

        entry.lookAtPlayer = this.toggleValue(entry.lookAtPlayer, args, 2);
        this.saveNPCs();
        this.send(sender, entry.lookAtPlayer ? "lock-enabled" : "lock-disabled", "name", entry.name);
        return true;
    }

    /**
     * Handles /npc name <name> [show|hide|toggle]. show or on sets the flag and hide or off clears
     * it. toggle or no word flips it, and any other word sends usage-name and changes nothing.
     */
    private boolean nameCommand(CommandSender sender, String[] args)
    {
        if (args.length < 2)
        {
            this.send(sender, "usage-name");
            return true;
        }

        NPCEntry entry = this.npcs.get(this.key(args[1]));
        if (entry == null)
        {
            this.send(sender, "npc-not-found");
            return true;
        }

        if (args.length >= 3 && !"toggle".equalsIgnoreCase(args[2]))
        {
            if ("show".equalsIgnoreCase(args[2]) || "on".equalsIgnoreCase(args[2]))
            {
                entry.nameVisible = true;
            }
            else if ("hide".equalsIgnoreCase(args[2]) || "off".equalsIgnoreCase(args[2]))
            {
                entry.nameVisible = false;
            }
            else
            {
                this.send(sender, "usage-name");
                return true;
            }
        }
        else
        {
            entry.nameVisible = !entry.nameVisible;
        }

        this.applyNameVisibility(entry);
        this.saveNPCs();
        this.send(sender, entry.nameVisible ? "name-visible" : "name-hidden", "name", entry.name);
        return true;
    }

    /**
     * prepareSpawn first removes whatever the entry shows and bumps its token. The native backend
     * gets the feedback sender and the token; the armor-stand branch sends npc-created itself.
     * Both branches then redraw text stands and apply name visibility.
     */
    private void spawn(NPCEntry entry, CommandSender feedback)
    {
        int spawnToken = this.prepareSpawn(entry);
        if (this.nativeBackend != null)
        {
            this.nativeBackend.spawn(entry, feedback, spawnToken);
            this.updateHolograms(entry);
            this.applyNameVisibility(entry);
            return;
        }

        this.spawnArmorStandFallback(entry);
        this.updateHolograms(entry);
        this.applyNameVisibility(entry);
        this.send(feedback, "npc-created", "name", entry.name, "skin", entry.skin);
    }

    /**
     * despawn already raises the token by one and this adds another, so a token of 4 becomes 6 and
     * 6 is returned.
     */
    private int prepareSpawn(NPCEntry entry)
    {
        this.despawn(entry);
        this.cleanupLegacyArmorStand(entry);
        return ++entry.spawnToken;
    }

    /**
     * True only while no despawn or later spawn has changed the token and the map still holds this
     * very object under its name, so a removed or replaced entry fails even with a matching token.
     * Package-private so other classes in the package can check it.
     */
    boolean isCurrentSpawn(NPCEntry entry, int spawnToken)
    {
        return entry != null && entry.spawnToken == spawnToken && this.npcs.get(this.key(entry.name)) == entry;
    }

    /**
     * spawn despawns again through prepareSpawn, so this call only adds a token bump before the
     * same work.
     */
    private void respawn(NPCEntry entry, CommandSender feedback)
    {
        this.despawn(entry);
        this.spawn(entry, feedback);
    }

    /**
     * The token is raised before anything is removed, so any holder of the old token already sees
     * it as stale. On an entry that shows nothing, this only bumps the token and empties the
     * hologram list.
     */
    private void despawn(NPCEntry entry)
    {
        entry.spawnToken++;
        if (this.nativeBackend != null && entry.nativePlayer != null)
        {
            this.nativeBackend.despawn(entry);
        }
        if (entry.standNpc != null && !entry.standNpc.isDead())
        {
            entry.standNpc.remove();
        }
        entry.standNpc = null;
        this.clearHolograms(entry);
    }

    /**
     * Does nothing without a world. The stand has no gravity, shows the name after the &f code,
     * wears a head made for the skin and follows nameVisible for its name tag.
     */
    private void spawnArmorStandFallback(NPCEntry entry)
    {
        if (entry.location == null || entry.location.getWorld() == null)
        {
            return;
        }

        ArmorStand stand = (ArmorStand) entry.location.getWorld().spawnEntity(entry.location, EntityType.ARMOR_STAND);
        stand.setGravity(false);
        stand.setCustomName(this.color("&f" + entry.name));
        stand.setCustomNameVisible(entry.nameVisible);
        stand.setHelmet(this.createSkull(entry.skin));

        // setArms and setBasePlate are called reflectively; if the running API lacks them, the
        // stand simply keeps its defaults.
        try
        {
            ArmorStand.class.getMethod("setArms", boolean.class).invoke(stand, true);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            ArmorStand.class.getMethod("setBasePlate", boolean.class).invoke(stand, false);
        }
        catch (Exception ignored)
        {
        }

        entry.standNpc = stand;
    }

    /**
     * Removes any armor stand within 3 blocks of the NPC (squared distance 9) whose
     * colour-stripped custom name equals the NPC name, ignoring case. It runs after despawn, so it
     * only reaches stands the entry no longer tracks. A text stand whose stripped line equals the
     * name would match as well.
     */
    private void cleanupLegacyArmorStand(NPCEntry entry)
    {
        if (entry.location == null || entry.location.getWorld() == null)
        {
            return;
        }

        String expectedName = entry.name == null ? "" : entry.name;
        // The world's entity list is copied before the loop removes stands from the world.
        List<Entity> entities = new ArrayList<Entity>(entry.location.getWorld().getEntities());
        for (Entity entity : entities)
        {
            if (!(entity instanceof ArmorStand) || entity.isDead())
            {
                continue;
            }
            if (entity.getLocation().distanceSquared(entry.location) > 9.0D)
            {
                continue;
            }

            ArmorStand stand = (ArmorStand) entity;
            String customName = stand.getCustomName();
            String plainName = customName == null ? "" : ChatColor.stripColor(customName);
            if (!plainName.equalsIgnoreCase(expectedName))
            {
                continue;
            }

            stand.remove();
            this.getLogger().info("ArmorStand antigo do NPC '" + entry.name + "' removido em " + this.formatLocation(stand.getLocation()) + ".");
        }
    }

    /**
     * Rounds each coordinate to two decimals, so x = 12.3456 shows as 12.35.
     */
    private String formatLocation(Location location)
    {
        if (location == null || location.getWorld() == null)
        {
            return "localizacao desconhecida";
        }
        return location.getWorld().getName() + " " + (Math.round(location.getX() * 100.0D) / 100.0D) + "," + (Math.round(location.getY() * 100.0D) / 100.0D) + "," + (Math.round(location.getZ() * 100.0D) / 100.0D);
    }

    /**
     * Uses PLAYER_HEAD when matchMaterial finds it, otherwise SKULL_ITEM with damage value 3, and
     * STONE when neither exists. The owner is set only when the item's meta is a SkullMeta, so the
     * STONE fallback carries no skin.
     */
    private ItemStack createSkull(String owner)
    {
        Material material = Material.matchMaterial("PLAYER_HEAD");
        boolean legacySkull = false;
        if (material == null)
        {
            try
            {
                // valueOf throws IllegalArgumentException for a constant the server lacks, which
                // leads to the STONE branch.
                material = Material.valueOf("SKULL_ITEM");
                legacySkull = true;
            }
            catch (IllegalArgumentException ignored)
            {
                material = Material.matchMaterial("STONE");
            }
        }
        ItemStack skull = legacySkull ? new ItemStack(material, 1, (short) 3) : new ItemStack(material, 1);
        if (skull.getItemMeta() instanceof SkullMeta)
        {
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            meta.setOwner(owner);
            skull.setItemMeta(meta);
        }
        return skull;
    }

    /**
     * Runs once, 20 ticks after enable, with the console receiving any spawn messages.
     */
    private void spawnAll()
    {
        for (NPCEntry entry : this.npcs.values())
        {
            this.spawn(entry, Bukkit.getConsoleSender());
        }
    }

    private void refreshNativeNpcVisibility()
    {
        if (this.nativeBackend != null)
        {
            this.nativeBackend.refreshNearbyViewers(NATIVE_VISIBILITY_RANGE_SQUARED);
        }
    }

    /**
     * Iterates a copy of the values. Entries without look-at-player or a world are skipped, and so
     * is any with no player in range. The stored location is never changed, so a save keeps the
     * facing the NPC was placed with.
     */
    private void tickLockedNPCs()
    {
        for (NPCEntry entry : new ArrayList<NPCEntry>(this.npcs.values()))
        {
            if (!entry.lookAtPlayer || entry.location == null || entry.location.getWorld() == null)
            {
                continue;
            }

            Player target = this.nearestViewer(entry);
            if (target == null)
            {
                continue;
            }

            Location lookLocation = this.lookAt(entry.location, target);
            if (this.nativeBackend != null && entry.nativePlayer != null)
            {
                this.nativeBackend.lookAt(entry, lookLocation);
            }
            else if (entry.standNpc != null && !entry.standNpc.isDead())
            {
                // Teleporting to the same position with the new yaw and pitch turns the fallback
                // stand in place.
                entry.standNpc.teleport(lookLocation);
            }
        }
    }

    /**
     * Starting bestDistance at the range limit means only players strictly closer than 24 blocks,
     * in the NPC's world, can be chosen; on a tie the first player found stays.
     */
    private Player nearestViewer(NPCEntry entry)
    {
        Player nearest = null;
        double bestDistance = LOOK_RANGE_SQUARED;
        for (Player player : Bukkit.getOnlinePlayers())
        {
            if (!player.isOnline() || !player.getWorld().equals(entry.location.getWorld()))
            {
                continue;
            }

            double distance = player.getLocation().distanceSquared(entry.location);
            if (distance < bestDistance)
            {
                bestDistance = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * dy measures from 1.62 above the NPC's feet. Worked: origin 0, 64, 0 and target eye 3, 65.62,
     * 4 give dx 3, dy 0, dz 4 and horizontal 5. Then yaw = atan2(-3, 4) ≈ -36.87 and pitch = 0.
     * The pitch is the negated elevation angle, so a target higher up gives a negative pitch.
     */
    private Location lookAt(Location origin, Player target)
    {
        Location targetEye = target.getEyeLocation();
        double dx = targetEye.getX() - origin.getX();
        double dy = targetEye.getY() - (origin.getY() + 1.62D);
        double dz = targetEye.getZ() - origin.getZ();

        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));

        Location lookLocation = origin.clone();
        lookLocation.setYaw(yaw);
        lookLocation.setPitch(pitch);
        return lookLocation;
    }

    /**
     * on or true returns true, and off or false returns false. toggle, no word or any other word
     * returns the flipped current value, so "lock Bob maybe" flips it.
     */
    private boolean toggleValue(boolean current, String[] args, int position)
    {
        if (args.length > position && !"toggle".equalsIgnoreCase(args[position]))
        {
            if ("on".equalsIgnoreCase(args[position]) || "true".equalsIgnoreCase(args[position]))
            {
                return true;
            }
            if ("off".equalsIgnoreCase(args[position]) || "false".equalsIgnoreCase(args[position]))
            {
                return false;
            }
        }
        return !current;
    }

    /**
     * Updates the fallback stand's name tag directly, then keeps the scoreboard team in step: a
     * visible name leaves the dknpc_hidden team and a hidden one joins it.
     */
    private void applyNameVisibility(NPCEntry entry)
    {
        if (entry.standNpc != null && !entry.standNpc.isDead())
        {
            entry.standNpc.setCustomNameVisible(entry.nameVisible);
        }

        if (entry.nameVisible)
        {
            this.removeHiddenName(entry);
        }
        else
        {
            this.addHiddenName(entry);
        }
    }

    /**
     * The team is created on the main scoreboard with NameTagVisibility NEVER only when it is
     * missing; an existing team keeps its settings. The entry added is scoreboardEntryName(name),
     * and failures are logged instead of thrown.
     */
    private void addHiddenName(NPCEntry entry)
    {
        try
        {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            Team team = scoreboard.getTeam("dknpc_hidden");
            if (team == null)
            {
                team = scoreboard.registerNewTeam("dknpc_hidden");
                team.setNameTagVisibility(NameTagVisibility.NEVER);
            }

            String entryName = this.scoreboardEntryName(entry.name);
            if (!team.hasEntry(entryName))
            {
                team.addEntry(entryName);
            }
        }
        catch (Throwable throwable)
        {
            this.getLogger().warning("Nao foi possivel esconder nome do NPC '" + entry.name + "': " + this.rootMessage(throwable));
        }
    }

    /**
     * Does nothing when the team does not exist; failures are logged like in addHiddenName.
     */
    private void removeHiddenName(NPCEntry entry)
    {
        try
        {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            Team team = scoreboard.getTeam("dknpc_hidden");
            if (team != null)
            {
                team.removeEntry(this.scoreboardEntryName(entry.name));
            }
        }
        catch (Throwable throwable)
        {
            this.getLogger().warning("Nao foi possivel restaurar nome do NPC '" + entry.name + "': " + this.rootMessage(throwable));
        }
    }

    /**
     * Clears first so the stands always match the current lines one for one. baseY minus the NPC's
     * y is simply 2.25, so line i sits 2.25 + 0.28 × i above the NPC. At y 64 three lines go to
     * 66.25, 66.53 and 66.81, the first line lowest.
     */
    private void updateHolograms(NPCEntry entry)
    {
        this.clearHolograms(entry);
        if (entry.location == null || entry.location.getWorld() == null)
        {
            return;
        }

        double baseY = entry.location.getY() + 2.25D;
        for (int i = 0; i < entry.lines.size(); i++)
        {
            Location location = entry.location.clone().add(0.0D, baseY - entry.location.getY() + (i * 0.28D), 0.0D);
            ArmorStand stand = (ArmorStand) entry.location.getWorld().spawnEntity(location, EntityType.ARMOR_STAND);
            stand.setVisible(false);
            stand.setGravity(false);
            stand.setCustomName(this.color(entry.lines.get(i)));
            stand.setCustomNameVisible(true);
            // setMarker is called reflectively; if that fails, the stand is made small instead.
            try
            {
                ArmorStand.class.getMethod("setMarker", boolean.class).invoke(stand, true);
            }
            catch (Exception ignored)
            {
                stand.setSmall(true);
            }
            entry.holograms.add(stand);
        }
    }

    /**
     * Iterates a copy, skips null or dead stands, then empties the entry's list.
     */
    private void clearHolograms(NPCEntry entry)
    {
        for (ArmorStand stand : new ArrayList<ArmorStand>(entry.holograms))
        {
            if (stand != null && !stand.isDead())
            {
                stand.remove();
            }
        }
        entry.holograms.clear();
    }

    /**
     * findEntry matches only an NPC's fallback armor stand, so clicks on text stands or other
     * entities pass through. A match is cancelled and runs the actions with the "interact" click
     * type.
     */
    @EventHandler
    public void onFallbackInteract(PlayerInteractEntityEvent event)
    {
        // The event fires once for each hand; only the main hand's runs the actions.
        if (event.getHand() != EquipmentSlot.HAND)
        {
            return;
        }
        NPCEntry entry = this.findEntry(event.getRightClicked());
        if (entry == null)
        {
            return;
        }
        event.setCancelled(true);
        this.executeActions(entry, event.getPlayer(), "interact");
    }

    /**
     * Damage to a fallback stand is cancelled and a creature damager loses its target. Actions run
     * with "attack" only when the damager itself is a player.
     */
    @EventHandler
    public void onFallbackDamage(EntityDamageByEntityEvent event)
    {
        NPCEntry entry = this.findEntry(event.getEntity());
        if (entry == null)
        {
            return;
        }
        event.setCancelled(true);
        this.clearTarget(event.getDamager());
        if (event.getDamager() instanceof Player)
        {
            this.executeActions(entry, (Player) event.getDamager(), "attack");
        }
    }

    /**
     * Keeps mobs from choosing a fallback stand as a target, clearing the target the mob already
     * had as well.
     */
    @EventHandler
    public void onFallbackTarget(EntityTargetEvent event)
    {
        if (event.getTarget() == null || this.findEntry(event.getTarget()) == null)
        {
            return;
        }
        event.setCancelled(true);
        this.clearTarget(event.getEntity());
    }

    /**
     * Overload for callers with no click type; it passes "click".
     */
    void executeActions(NPCEntry entry, Player player)
    {
        this.executeActions(entry, player, "click");
    }

    /**
     * Ignores offline players and entries no longer in the map by identity. DKNPCClickEvent is
     * fired before the empty-actions check, so listeners see every click, and cancelling it skips
     * the actions. Actions run in list order with %player% and %player_name% replaced by the
     * player's name.
     */
    void executeActions(NPCEntry entry, Player player, String clickType)
    {
        if (entry == null || player == null || !player.isOnline() || this.npcs.get(this.key(entry.name)) != entry)
        {
            return;
        }

        DKNPCClickEvent clickEvent = new DKNPCClickEvent(player, entry.name, entry.skin, entry.location == null ? null : entry.location.clone(), clickType);
        Bukkit.getPluginManager().callEvent(clickEvent);
        if (clickEvent.isCancelled())
        {
            return;
        }

        if (entry.actions.isEmpty())
        {
            return;
        }

        for (String rawAction : entry.actions)
        {
            String action = rawAction.replace("%player%", player.getName()).replace("%player_name%", player.getName()).trim();
            // Prefixes are checked against an upper-case copy, so "message:" works too, and the
            // text after the prefix is trimmed; "MESSAGE: &aHi %player%" for Steve sends "Hi
            // Steve" with the &a colour applied.
            String upperAction = action.toUpperCase(Locale.ROOT);
            if (upperAction.startsWith("MESSAGE:"))
            {
                player.sendMessage(this.color(action.substring("MESSAGE:".length()).trim()));
            }
            else if (upperAction.startsWith("MSG:"))
            {
                player.sendMessage(this.color(action.substring("MSG:".length()).trim()));
            }
            else if (upperAction.startsWith("PLAYER:"))
            {
                player.performCommand(this.stripSlash(action.substring("PLAYER:".length()).trim()));
            }
            else if (upperAction.startsWith("PLAYER "))
            {
                player.performCommand(this.stripSlash(action.substring("PLAYER ".length()).trim()));
            }
            else if (upperAction.startsWith("PLAYERCMD:"))
            {
                player.performCommand(this.stripSlash(action.substring("PLAYERCMD:".length()).trim()));
            }
            else if (upperAction.startsWith("PLAYERCMD "))
            {
                player.performCommand(this.stripSlash(action.substring("PLAYERCMD ".length()).trim()));
            }
            else if (upperAction.startsWith("CMD:"))
            {
                player.performCommand(this.stripSlash(action.substring("CMD:".length()).trim()));
            }
            else if (upperAction.startsWith("CMD "))
            {
                player.performCommand(this.stripSlash(action.substring("CMD ".length()).trim()));
            }
            else if (upperAction.startsWith("CONSOLE:"))
            {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), this.stripSlash(action.substring("CONSOLE:".length()).trim()));
            }
            else if (upperAction.startsWith("CONSOLE "))
            {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), this.stripSlash(action.substring("CONSOLE ".length()).trim()));
            }
            else if (action.startsWith("/"))
            {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), action.substring(1));
            }
            else
            {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), action);
            }
        }
    }

    /**
     * Removes at most one leading slash.
     */
    private String stripSlash(String command)
    {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /**
     * Linear scan comparing UUIDs with each entry's fallback stand; text stands and native NPCs
     * never match, so the handlers ignore them.
     */
    private NPCEntry findEntry(Entity entity)
    {
        for (NPCEntry entry : this.npcs.values())
        {
            if (entry.standNpc != null && entry.standNpc.getUniqueId().equals(entity.getUniqueId()))
                return entry;
        }
        return null;
    }

    /**
     * Only a Creature has a target to clear; other entities are left alone.
     */
    private void clearTarget(Entity entity)
    {
        if (entity instanceof Creature)
        {
            ((Creature) entity).setTarget(null);
        }
    }

    /**
     * The path separator is set before loading so names holding dots stay one key. A missing world
     * defaults to "world" and missing numbers to 0. Name and skin default to the section id,
     * look-at-player to false and name-visible to true. A read error is logged and loading goes on
     * with the config as it stands.
     */
    private void loadNPCs()
    {
        this.npcFile = new File(this.getDataFolder(), "npcs.yml");
        if (!this.getDataFolder().exists())
        {
            this.getDataFolder().mkdirs();
        }
        this.npcConfig = new YamlConfiguration();
        this.npcConfig.options().pathSeparator(NPC_PATH_SEPARATOR);
        if (this.npcFile.isFile())
        {
            try
            {
                this.npcConfig.load(this.npcFile);
            }
            catch (Exception exception)
            {
                this.getLogger().warning("Nao foi possivel ler npcs.yml: " + exception.getMessage());
            }
        }

        ConfigurationSection section = this.npcConfig.getConfigurationSection("npcs");
        if (section == null)
        {
            return;
        }
        for (String id : section.getKeys(false))
        {
            // For section id bob this is "npcs", the separator, "bob", the separator, and each
            // field is appended, such as "x".
            String path = "npcs" + NPC_PATH_SEPARATOR + id + NPC_PATH_SEPARATOR;
            // A section whose world isn't loaded never enters the map. It is kept as read, and
            // saveNPCs writes it back when it rewrites the whole "npcs" section.
            World world = Bukkit.getWorld(this.npcConfig.getString(path + "world", "world"));
            if (world == null)
            {
                this.getLogger().warning("Mundo nao encontrado para NPC " + id);
                this.unloadedWorldNpcs.put(id, section.get(id));
                continue;
            }
            Location location = new Location(world, this.npcConfig.getDouble(path + "x"), this.npcConfig.getDouble(path + "y"), this.npcConfig.getDouble(path + "z"), (float) this.npcConfig.getDouble(path + "yaw"), (float) this.npcConfig.getDouble(path + "pitch"));
            NPCEntry entry = new NPCEntry(this.npcConfig.getString(path + "name", id), this.npcConfig.getString(path + "skin", id), location);
            entry.actions.addAll(this.npcConfig.getStringList(path + "actions"));
            entry.lines.addAll(this.npcConfig.getStringList(path + "lines"));
            entry.lookAtPlayer = this.npcConfig.getBoolean(path + "look-at-player", false);
            entry.nameVisible = this.npcConfig.getBoolean(path + "name-visible", true);
            // The map key comes from the stored name, not the section id, so two sections whose
            // names differ only in case leave only the later one in the map.
            this.npcs.put(this.key(entry.name), entry);
        }
    }

    private void saveNPCs()
    {
        if (this.npcConfig == null || this.npcFile == null)
        {
            return;
        }

        // The section is wiped and rebuilt from the map and the sections of unloaded worlds on
        // every save. An NPC removed from the map disappears from the file with no separate delete
        // step.
        this.npcConfig.set("npcs", null);
        for (Map.Entry<String, Object> unloaded : this.unloadedWorldNpcs.entrySet())
        {
            // Unloaded-world sections go back under their original ids, unchanged.
            this.npcConfig.set("npcs" + NPC_PATH_SEPARATOR + unloaded.getKey(), unloaded.getValue());
        }
        for (NPCEntry entry : this.npcs.values())
        {
            // The section id is the lowercased name, so a section loaded as "Guard" is written
            // back as "guard".
            String path = "npcs" + NPC_PATH_SEPARATOR + this.key(entry.name) + NPC_PATH_SEPARATOR;
            this.npcConfig.set(path + "name", entry.name);
            this.npcConfig.set(path + "skin", entry.skin);
            // This assumes every entry has a location with a world. createNPC and
            // updateNPCLocation reject a null world, and loadNPCs keeps entries whose world isn't
            // loaded out of the map.
            this.npcConfig.set(path + "world", entry.location.getWorld().getName());
            this.npcConfig.set(path + "x", entry.location.getX());
            this.npcConfig.set(path + "y", entry.location.getY());
            this.npcConfig.set(path + "z", entry.location.getZ());
            this.npcConfig.set(path + "yaw", entry.location.getYaw());
            this.npcConfig.set(path + "pitch", entry.location.getPitch());
            this.npcConfig.set(path + "actions", entry.actions);
            this.npcConfig.set(path + "lines", entry.lines);
            this.npcConfig.set(path + "look-at-player", entry.lookAtPlayer);
            this.npcConfig.set(path + "name-visible", entry.nameVisible);
        }

        // A failed write is logged; the in-memory state is kept and the next save tries again.
        try
        {
            this.npcConfig.save(this.npcFile);
        }
        catch (IOException exception)
        {
            this.getLogger().warning("Nao foi possivel salvar npcs.yml: " + exception.getMessage());
        }
    }

    /**
     * Sends one help line per sub-command, each with the label the sender typed.
     */
    private void sendHelp(CommandSender sender, String label)
    {
        this.send(sender, "help-header");
        this.send(sender, "help-create", "label", label);
        this.send(sender, "help-skin", "label", label);
        this.send(sender, "help-remove", "label", label);
        this.send(sender, "help-removeall", "label", label);
        this.send(sender, "help-list", "label", label);
        this.send(sender, "help-moveto", "label", label);
        this.send(sender, "help-teleport", "label", label);
        this.send(sender, "help-action", "label", label);
        this.send(sender, "help-lines", "label", label);
        this.send(sender, "help-lock", "label", label);
        this.send(sender, "help-name", "label", label);
        this.send(sender, "help-reload", "label", label);
    }

    /**
     * Returns -1 after sending a message when the argument is missing or not a number; a typed
     * negative number comes back as is and is rejected by the callers' range check.
     */
    private int parseIndex(CommandSender sender, String[] args, int position)
    {
        if (args.length <= position)
        {
            this.send(sender, "invalid-index-missing");
            return -1;
        }
        try
        {
            return Integer.parseInt(args[position]);
        }
        catch (NumberFormatException exception)
        {
            this.send(sender, "invalid-index");
            return -1;
        }
    }

    /**
     * Numbers entries from 0, the same indexes the remove modes expect.
     */
    private void listValues(CommandSender sender, String titleKey, List<String> values)
    {
        if (values.isEmpty())
        {
            this.send(sender, "list-empty");
            return;
        }
        this.send(sender, titleKey);
        for (int i = 0; i < values.size(); i++)
        {
            this.send(sender, "list-entry", "index", i, "value", values.get(i));
        }
    }

    /**
     * Joins args from start with single spaces; for the args action, Bob, add, CMD:, spawn and
     * start 3 this gives "CMD: spawn".
     */
    private String join(String[] args, int start)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < args.length; i++)
        {
            if (i > start)
                builder.append(' ');
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Locale.ROOT keeps the key independent of the server's default locale. A null name throws
     * here, so callers check for null first.
     */
    private String key(String name)
    {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps only ASCII letters, digits and underscores, falls back to DKNPC when nothing is left
     * and cuts to 16 characters. "Guarda Real!" gives "GuardaReal" and "AVeryLongNpcName123" gives
     * "AVeryLongNpcName".
     */
    private String scoreboardEntryName(String name)
    {
        String clean = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (clean.isEmpty())
        {
            clean = "DKNPC";
        }
        return clean.length() > 16 ? clean.substring(0, 16) : clean;
    }

    /**
     * Follows getCause to the deepest throwable and returns its message, or its simple class name
     * when the message is null.
     */
    private String rootMessage(Throwable throwable)
    {
        Throwable current = throwable;
        while (current.getCause() != null)
        {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Any throwable while reading the code source location yields the fixed fallback text.
     */
    private String pluginJarPath()
    {
        try
        {
            return this.getClass().getProtectionDomain().getCodeSource().getLocation().toString();
        }
        catch (Throwable ignored)
        {
            return "desconhecido";
        }
    }


    /**
     * Package-private so other classes in the package reply with the same message keys and
     * placeholders.
     */
    void send(CommandSender sender, String key, Object... placeholders)
    {
        sender.sendMessage(this.text(key, placeholders));
    }

    /**
     * Lets the public methods accept a null sender and still report to the console.
     */
    private CommandSender feedback(CommandSender sender)
    {
        return sender == null ? Bukkit.getConsoleSender() : sender;
    }

    /**
     * Before messages exist, the key itself is returned with its & codes translated.
     */
    String text(String key, Object... placeholders)
    {
        if (this.messages == null)
        {
            return this.color(key);
        }
        return this.messages.get(key, placeholders);
    }

    /**
     * Translates & colour codes into the section-sign form the chat uses.
     */
    String color(String text)
    {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Display names as stored, sorted without regard to case, for tab completion and getNPCNames.
     */
    private List<String> npcNames()
    {
        List<String> names = new ArrayList<String>();
        for (NPCEntry entry : this.npcs.values())
        {
            names.add(entry.name);
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private List<String> onlinePlayerNames()
    {
        List<String> names = new ArrayList<String>();
        for (Player player : Bukkit.getOnlinePlayers())
        {
            names.add(player.getName());
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Builds "0" to size-1 as strings; a size of 0 gives an empty list.
     */
    private List<String> indexes(int size)
    {
        List<String> indexes = new ArrayList<String>();
        for (int i = 0; i < size; i++)
        {
            indexes.add(String.valueOf(i));
        }
        return indexes;
    }

    /**
     * Case-insensitive prefix match that keeps the input order; a null prefix matches everything.
     * "re" against ROOT_SUBCOMMANDS gives remove, removeall and reload.
     */
    private List<String> filter(List<String> values, String prefix)
    {
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<String>();
        for (String value : values)
        {
            if (value.toLowerCase(Locale.ROOT).startsWith(lowerPrefix))
            {
                filtered.add(value);
            }
        }
        return filtered;
    }

    /**
     * Wraps the values in an unmodifiable list, so the static option lists can't be changed at
     * runtime.
     */
    private static List<String> listOf(String... values)
    {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, values);
        return Collections.unmodifiableList(list);
    }
}
