/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Labels to commands. A label already taken keeps its first owner; "prefix:label" always points
 * at its own command.
 */
public class SimpleCommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        for (String label : labels) {
            String key = label.toLowerCase(Locale.ROOT).trim();
            knownCommands.put(prefix + ":" + key, command);
            knownCommands.putIfAbsent(key, command);
        }
        return getCommand(command.getName()) == command;
    }

    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    /**
     * False when the label is unknown; the command's own exceptions reach the caller.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0) {
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = knownCommands.get(label);
        if (command == null) {
            return false;
        }
        command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /**
     * Completes a label while the line has no space, else the arguments through the command.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            for (String label : knownCommands.keySet()) {
                if (label.startsWith(commandLine.toLowerCase(Locale.ROOT))) {
                    labels.add(label);
                }
            }
            Collections.sort(labels);
            return labels;
        }
        Command command = knownCommands.get(commandLine.substring(0, space).toLowerCase(Locale.ROOT));
        if (command == null) {
            return Collections.emptyList();
        }
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return command.tabComplete(sender, commandLine.substring(0, space), args);
    }
}
