/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * The vanilla commands the jobs meet: kill, summon, op, deop and tp. Players need op for them.
 */
final class VanillaCommand extends Command {
    private static final Map<String, String> USAGES = Map.of(
            "kill", "<@e[type=..,tag=..,tag=!..]|entity id>",
            "summon", "<type> <x> <y> <z>",
            "op", "<player>",
            "deop", "<player>",
            "tp", "<player> <x> <y> <z> [<yaw> <pitch>]");

    private final CraftServer server;

    VanillaCommand(CraftServer server, String name) {
        super(name);
        this.server = server;
        setPermission("minecraft.command." + name);
        setUsage("/" + name + " " + USAGES.get(name));
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!testPermission(sender)) {
            return true;
        }
        try {
            switch (getName()) {
                case "kill":
                    kill(sender, String.join(" ", args));
                    break;
                case "summon":
                    summon(sender, args);
                    break;
                case "tp":
                    teleport(sender, args);
                    break;
                default:
                    server.setOp(args[0], getName().equals("op"));
                    sender.sendMessage("Made " + args[0] + (getName().equals("op") ? " a server operator" : " no longer a server operator"));
            }
        } catch (IndexOutOfBoundsException | NumberFormatException exception) {
            sender.sendMessage("Usage: " + getUsage());
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(exception.getMessage());
        }
        return true;
    }

    /**
     * Removes the non-player entities that match every option of the selector, or the one with
     * the network id.
     */
    private void kill(CommandSender sender, String target) {
        List<Entity> matches = new ArrayList<>();
        if (target.matches("-?\\d+")) {
            Entity entity = server.getMainWorld().getEntity(Integer.parseInt(target));
            if (entity != null && !(entity instanceof Player)) {
                matches.add(entity);
            }
        } else if (target.equals("@e") || target.startsWith("@e[") && target.endsWith("]")) {
            List<Predicate<Entity>> filters = new ArrayList<>();
            for (String option : target.substring(Math.min(3, target.length()), Math.max(2, target.length() - 1)).split(",")) {
                if (!option.isBlank()) {
                    filters.add(filter(option));
                }
            }
            for (Entity entity : server.getMainWorld().getEntities()) {
                // Players are skipped here, unlike vanilla @e, which selects players too. Of the
                // selector options, only type and tag are understood.
                if (!(entity instanceof Player) && filters.stream().allMatch(filter -> filter.test(entity))) {
                    matches.add(entity);
                }
            }
        } else {
            sender.sendMessage("Usage: " + getUsage());
            return;
        }
        for (Entity entity : matches) {
            entity.remove();
        }
        sender.sendMessage("Killed " + matches.size() + " entities");
    }

    /**
     * type=zombie, type=!zombie, tag=x, tag=!x; an empty tag matches entities without tags.
     */
    private static Predicate<Entity> filter(String option) {
        String[] pair = option.split("=", 2);
        String key = pair[0].trim();
        if (pair.length < 2) {
            throw new IllegalArgumentException("Expected value for option '" + key + "'");
        }
        String value = pair[1].trim();
        boolean negated = value.startsWith("!");
        String wanted = negated ? value.substring(1) : value;
        Predicate<Entity> filter;
        if (key.equals("type")) {
            String type = wanted.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "");
            filter = entity -> entity.getType().name().equals(type);
        } else if (key.equals("tag")) {
            filter = wanted.isEmpty() ? entity -> entity.getScoreboardTags().isEmpty()
                    : entity -> entity.getScoreboardTags().contains(wanted);
        } else {
            throw new IllegalArgumentException("Unknown option '" + key + "'");
        }
        return negated ? filter.negate() : filter;
    }

    private void summon(CommandSender sender, String[] args) {
        EntityType type;
        try {
            type = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown entity type: " + args[0]);
        }
        // Coordinates must be plain numbers here. Vanilla summon also takes ~ relative coordinates
        // and uses the sender's position when they are left out.
        Location location = new Location(server.getMainWorld(), Double.parseDouble(args[1]),
                Double.parseDouble(args[2]), Double.parseDouble(args[3]));
        Entity entity = type == EntityType.PLAYER ? null : server.getMainWorld().spawnEntity(location, type);
        sender.sendMessage(entity == null || entity.isDead() ? "Unable to summon entity"
                : "Summoned new " + type + " with id " + entity.getEntityId());
    }

    private void teleport(CommandSender sender, String[] args) {
        // Only one form is understood here. Vanilla tp can also move the sender, take entities or
        // selectors as targets, and take ~ relative coordinates.
        Player player = server.getPlayer(args[0]);
        if (player == null) {
            throw new IllegalArgumentException("No player was found");
        }
        Location location = player.getLocation();
        float yaw = args.length > 5 ? Float.parseFloat(args[4]) : location.getYaw();
        float pitch = args.length > 5 ? Float.parseFloat(args[5]) : location.getPitch();
        player.teleport(new Location(server.getMainWorld(), Double.parseDouble(args[1]), Double.parseDouble(args[2]),
                Double.parseDouble(args[3]), yaw, pitch));
        sender.sendMessage("Teleported " + player.getName() + " to " + args[1] + ", " + args[2] + ", " + args[3]);
    }
}
