/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The plugin.yml of a plug-in: name, version, main class, dependencies, commands, permissions.
 */
public final class PluginDescriptionFile {
    private final Map<?, ?> map;
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String name, String version, String main) {
        this(Map.of("name", name, "version", version, "main", main));
    }

    public PluginDescriptionFile(Reader reader) {
        this(asMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(reader)));
    }

    private PluginDescriptionFile(Map<?, ?> map) {
        this.map = map;
        this.name = required("name");
        this.version = required("version");
        this.main = required("main");
    }

    private String required(String key) {
        Object value = map.get(key);
        // Only an absent or blank value fails here, with IllegalArgumentException, while Bukkit
        // throws InvalidDescriptionException and also checks the characters of the name.
        if (value == null || String.valueOf(value).isBlank()) {
            throw new IllegalArgumentException("plugin.yml lacks " + key);
        }
        return String.valueOf(value);
    }

    private static Map<?, ?> asMap(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    /**
     * This gives a fresh mutable list each call, where Bukkit's getDepend gives an immutable one.
     */
    public List<String> getDepend() {
        return strings(map.get("depend"));
    }

    public List<String> getSoftDepend() {
        return strings(map.get("softdepend"));
    }

    /**
     * Command name to its settings (description, usage, aliases, permission, permission-message).
     */
    public Map<String, Map<String, Object>> getCommands() {
        return sections(map.get("commands"));
    }

    /**
     * Permission name to its settings (description, default).
     */
    public Map<String, Map<String, Object>> getPermissions() {
        return sections(map.get("permissions"));
    }

    /**
     * A list of values, or one value as a list of one.
     */
    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                result.add(String.valueOf(item));
            }
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    private static Map<String, Map<String, Object>> sections(Object value) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : asMap(value).entrySet()) {
            Map<String, Object> settings = new LinkedHashMap<>();
            asMap(entry.getValue()).forEach((key, setting) -> settings.put(String.valueOf(key), setting));
            result.put(String.valueOf(entry.getKey()), settings);
        }
        return result;
    }
}
