package io.github.cytavik.dknpcs;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A test-only plug-in, loaded before DKNPCs: it takes /npc, /dknpc and /dknpcs first, records the
 * NPC clicks and cancels them or every creature spawn when a test asks.
 */
public final class RivalPlugin extends JavaPlugin implements Listener {
    static final List<DKNPCClickEvent> CLICKS = new ArrayList<>();
    static boolean cancelClicks;
    static boolean cancelSpawns;

    @Override
    public void onEnable() {
        CLICKS.clear();
        cancelClicks = false;
        cancelSpawns = false;
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage("Rival ran /" + label);
        return true;
    }

    @EventHandler
    public void onClick(DKNPCClickEvent event) {
        CLICKS.add(event);
        event.setCancelled(cancelClicks);
    }

    @EventHandler
    public void onSpawn(CreatureSpawnEvent event) {
        event.setCancelled(cancelSpawns);
    }
}
