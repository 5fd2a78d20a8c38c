/*
 * Reads a Citizens-style YAML save and turns each entry under its "npc" section into a ParsedNPC,
 * or into a text reason for skipping it. parse loads the file, orders the entry ids, drops entries
 * that are not spawned or lack a location, and fills each record through small helpers. The
 * helpers read hologram lines, commands, equipment and poses, and normalize blanks, booleans,
 * UUIDs and mis-decoded text. Records and skip messages collect in one ParseResult in sorted-id
 * order. The class keeps no state between calls.
 */
package io.github.cytavik.dknpcs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class CitizensImporter {

    private CitizensImporter() {}

    /**
     * Load and syntax failures from YamlConfiguration.load reach the caller, as does an
     * IllegalArgumentException when the file has no "npc" section; a bad single entry is skipped
     * and never aborts the run.
     */
    static ParseResult parse(File file) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.load(file);
        ConfigurationSection npc = config.getConfigurationSection("npc");
        if (npc == null) {
            throw new IllegalArgumentException("O arquivo nao contem a secao 'npc' do Citizens");
        }
        List<String> ids = new ArrayList<>(npc.getKeys(false));
        // Integer ids compare by value, so "2" sorts before "10". If either id is not an integer,
        // they compare as case-insensitive strings, so "10" versus "abc" falls back to text order.
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                try {
                    return Integer.compare(Integer.parseInt(first), Integer.parseInt(second));
                } catch (NumberFormatException ignored) {
                    return first.compareToIgnoreCase(second);
                }
            }
        });

        ParseResult result = new ParseResult();
        for (String sourceId : ids) {
            String base = "npc." + sourceId + ".";
            String traitNames = config.getString(base + "traitnames", "");
            // A missing traitnames value defaults to "", which holds no "spawned" item, so that
            // entry is skipped.
            if (!containsTrait(traitNames, "spawned")) {
                result.skipped.add(sourceId + ": NPC nao estava spawnado no Citizens");
                continue;
            }
            ConfigurationSection location = config.getConfigurationSection(base + "traits.location");
            if (location == null) {
                result.skipped.add(sourceId + ": localizacao ausente");
                continue;
            }
            ParsedNPC parsed = new ParsedNPC();
            parsed.sourceId = sourceId;
            // The output id is derived from the source key, so key "Shop" becomes "citizens-shop".
            parsed.id = "citizens-" + sourceId.toLowerCase(Locale.ROOT);
            parsed.name = repairText(config.getString(base + "name", "Citizens " + sourceId));
            // The type is upper-cased with the root locale so comparisons against "PLAYER" below
            // do not depend on the server locale.
            parsed.entityType = config.getString(base + "traits.type", "PLAYER").toUpperCase(Locale.ROOT);
            parsed.worldName = emptyToNull(location.getString("world"));
            // A missing or malformed worldid yields null rather than an exception.
            parsed.worldUuid = uuid(location.getString("worldid"));
            parsed.x = location.getDouble("x");
            parsed.y = location.getDouble("y");
            parsed.z = location.getDouble("z");
            parsed.yaw = (float) location.getDouble("yaw");
            parsed.pitch = (float) location.getDouble("pitch");

            String skinBase = base + "traits.skintrait.";
            // skinName wins; the cached skin name is used only when skinName is absent or blank.
            parsed.skin = firstNonBlank(
                    config.getString(skinBase + "skinName"),
                    config.getString(base + "metadata.cached-skin-uuid-name"));
            parsed.skinValue = emptyToNull(config.getString(skinBase + "textureRaw"));
            parsed.skinSignature = emptyToNull(config.getString(skinBase + "signature"));
            parsed.lookAtPlayer = config.getBoolean(base + "traits.lookclose.enabled", false);
            parsed.glowing = config.getBoolean(base + "metadata.glowing", false);
            parsed.gravity = config.getBoolean(base + "traits.gravity.enabled", false);
            parsed.silent = config.getBoolean(base + "metadata.silent-sounds", false);
            // A negative age marks a baby, so age -24000 gives true and 0 or any positive age
            // gives false.
            parsed.baby = config.getInt(base + "traits.age.age", 0) < 0;

            String visibility = config.getString(base + "metadata.nameplate-visible", "true");
            // Any value other than false, never, none or hover, compared case-insensitively, keeps
            // the nameplate visible; a missing value counts as "true".
            parsed.nameVisible = !"false".equalsIgnoreCase(visibility)
                    && !"never".equalsIgnoreCase(visibility)
                    && !"none".equalsIgnoreCase(visibility)
                    && !"hover".equalsIgnoreCase(visibility);

            readLines(config, base + "traits.hologramtrait.lines", parsed.lines);
            // If a hologram line already shows the name, ignoring colour codes and case, the
            // nameplate is turned off so the name is not shown twice.
            if (containsDisplayLine(parsed.lines, parsed.name)) {
                parsed.nameVisible = false;
            }
            readCommands(config, base + "traits.commandtrait.commands", parsed.actions);
            readEquipment(config.getConfigurationSection(base + "traits.equipment"), parsed.equipment);
            readPoses(config.getConfigurationSection(base + "traits.armorstandtrait"), parsed.poses);

            // Visible player names without hologram lines are shown as a name hologram.
            parsed.nameHologram = "PLAYER".equals(parsed.entityType)
                    && parsed.nameVisible
                    && parsed.lines.isEmpty()
                    && !isBlankDisplayName(parsed.name);
            result.npcs.add(parsed);
        }
        return result;
    }

    /**
     * The trait list is comma-separated; items are trimmed and matched case-insensitively, so
     * "Spawned , location" contains "spawned".
     */
    private static boolean containsTrait(String traits, String wanted) {
        if (traits == null) return false;
        for (String item : traits.split(",")) {
            if (wanted.equalsIgnoreCase(item.trim())) return true;
        }
        return false;
    }

    /**
     * Each entry is either a map whose "text" value is taken, or a plain value converted with
     * String.valueOf. Null entries and maps without "text" add nothing.
     */
    private static void readLines(YamlConfiguration config, String path, List<String> destination) {
        List<?> rawLines = config.getList(path);
        if (rawLines == null) return;
        for (Object raw : rawLines) {
            if (raw instanceof Map) {
                Object text = ((Map<?, ?>) raw).get("text");
                if (text != null) destination.add(repairText(String.valueOf(text)));
            } else if (raw != null) {
                destination.add(repairText(String.valueOf(raw)));
            }
        }
    }

    private static boolean containsDisplayLine(List<String> lines, String name) {
        String expected = plainDisplayText(name);
        if (expected.isEmpty()) return false;
        for (String line : lines) {
            if (expected.equalsIgnoreCase(plainDisplayText(line))) return true;
        }
        return false;
    }

    private static String plainDisplayText(String value) {
        // Removes an & or section sign followed by one colour or format code character, so "&aBob"
        // becomes "Bob".
        return value == null ? "" : value.replaceAll("(?i)[&\u00a7][0-9A-FK-ORX]", "").trim();
    }

    /**
     * Undoes UTF-8 text that was decoded as Latin-1. The string is re-encoded to Latin-1 bytes and
     * decoded as UTF-8. For example, the two characters "Ã©" become bytes C3 A9, which decode to
     * "é", dropping the score from 1 to 0, so the repaired text is returned.
     */
    static String repairText(String value) {
        if (value == null || (!value.contains("\u00c2") && !value.contains("\u00c3"))) return value;
        // Text with a character outside Latin-1 was not misread as Latin-1, and would lose that
        // character in the round trip.
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(value)) return value;
        String repaired = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        // Bytes that are not valid UTF-8 decode to the replacement character, so the original is
        // kept.
        if (repaired.indexOf('\uFFFD') >= 0) return value;
        return mojibakeScore(repaired) < mojibakeScore(value) ? repaired : value;
    }

    /**
     * Counts only Â and Ã, the lead characters such misreads leave behind; a repair is kept only
     * when it lowers this count.
     */
    private static int mojibakeScore(String value) {
        int score = 0;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '\u00c2' || character == '\u00c3') score++;
        }
        return score;
    }

    /**
     * Only map entries with a non-blank "command" are kept, trimmed and prefixed with who runs
     * them: {command: " spawn ", player: true} becomes "PLAYER:spawn". A missing player flag gives
     * "CONSOLE:".
     */
    private static void readCommands(YamlConfiguration config, String path, List<String> destination) {
        List<?> commands = config.getList(path);
        if (commands == null) return;
        for (Object raw : commands) {
            if (!(raw instanceof Map)) continue;
            Map<?, ?> map = (Map<?, ?>) raw;
            Object command = map.get("command");
            if (command == null || String.valueOf(command).trim().isEmpty()) continue;
            String text = String.valueOf(command).trim();
            boolean player = booleanValue(map.get("player"));
            destination.add((player ? "PLAYER:" : "CONSOLE:") + text);
        }
    }

    /**
     * Slot keys are lower-cased; type_key is preferred over type, and slots with neither are left
     * out.
     */
    private static void readEquipment(ConfigurationSection section, Map<String, String> destination) {
        if (section == null) return;
        for (String slot : section.getKeys(false)) {
            String material = firstNonBlank(section.getString(slot + ".type_key"), section.getString(slot + ".type"));
            if (material != null) destination.put(slot.toLowerCase(Locale.ROOT), material);
        }
    }

    /**
     * A part is stored only when x, y and z are all set, as "x,y,z" in Double.toString form, for
     * example "0.0,90.0,0.0".
     */
    private static void readPoses(ConfigurationSection section, Map<String, String> destination) {
        if (section == null) return;
        for (String part : section.getKeys(false)) {
            ConfigurationSection pose = section.getConfigurationSection(part);
            if (pose != null && pose.isSet("x") && pose.isSet("y") && pose.isSet("z")) {
                destination.put(part, pose.getDouble("x") + "," + pose.getDouble("y") + "," + pose.getDouble("z"));
            }
        }
    }

    private static boolean booleanValue(Object value) {
        // A Boolean is used as is; any other non-null value is true only when its text is "true"
        // ignoring case, so "yes" and null give false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    private static UUID uuid(String value) {
        try {
            return value == null ? null : UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            value = emptyToNull(value);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Returns the trimmed text, so callers never receive surrounding whitespace.
     */
    private static String emptyToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * Uses the same colour-code pattern as plainDisplayText; a null name or one made only of codes
     * and spaces counts as blank.
     */
    private static boolean isBlankDisplayName(String name) {
        if (name == null) return true;
        String plain = name.replaceAll("(?i)[&\u00a7][0-9A-FK-ORX]", "").trim();
        return plain.isEmpty();
    }

    /**
     * Holds every parsed record plus one "id: reason" message per skipped entry, both in sorted-id
     * order.
     */
    static final class ParseResult {
        final List<ParsedNPC> npcs = new ArrayList<>();
        final List<String> skipped = new ArrayList<>();
    }

    /**
     * Mutable record filled field by field in parse. actions hold "PLAYER:" or "CONSOLE:"
     * commands, poses hold "x,y,z" text per part, and the linked maps keep the order the config
     * listed them.
     */
    static final class ParsedNPC {
        String sourceId;
        String id;
        String name;
        String skin;
        String skinValue;
        String skinSignature;
        String entityType;
        String worldName;
        UUID worldUuid;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        final List<String> actions = new ArrayList<>();
        final List<String> lines = new ArrayList<>();
        final Map<String, String> equipment = new LinkedHashMap<>();
        final Map<String, String> poses = new LinkedHashMap<>();
        boolean lookAtPlayer;
        boolean nameVisible;
        boolean nameHologram;
        boolean glowing;
        boolean gravity;
        boolean baby;
        boolean silent;
    }
}
