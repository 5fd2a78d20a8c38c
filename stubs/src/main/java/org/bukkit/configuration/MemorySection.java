/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Values by path, split on the root's separator ('.' unless set); a nested map is a section.
 * Reads without an explicit default fall back to the root's defaults at the same full path.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;
    protected final ConfigurationOptions options = new ConfigurationOptions();
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + separator() + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (String child : ((MemorySection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + separator() + child);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(String path, Object def) {
        // An empty path splits into one empty key and so gives def (or the defaults' value),
        // unlike Bukkit, where an empty path returns this section itself.
        Object value = this;
        for (String key : keys(path)) {
            if (!(value instanceof MemorySection)) {
                return def;
            }
            value = ((MemorySection) value).map.get(key);
        }
        return value == null ? def : value;
    }

    private Object defaultValue(String path) {
        ConfigurationSection source = root.defaults;
        return source == null ? null : source.get(fullPath.isEmpty() ? path : fullPath + separator() + path);
    }

    @Override
    public String getString(String path) {
        Object value = defaultValue(path);
        return getString(path, value == null ? null : value.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, number(defaultValue(path)).intValue());
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, number(defaultValue(path)).doubleValue());
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    private static Number number(Object value) {
        return value instanceof Number ? (Number) value : 0;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, Boolean.TRUE.equals(defaultValue(path)));
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    /**
     * Strings, numbers, booleans and characters of the list as text; other items are left out.
     */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    /**
     * A path the config lacks gives the defaults' section there, if any.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value == null) {
            // This returns the defaults' own section object, while Bukkit creates a new empty
            // section at this path in the config and returns that.
            value = defaultValue(path);
        }
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    /**
     * Null removes the path; a map or section becomes a new section holding a copy of it.
     */
    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] keys = keys(path);
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                child = new MemorySection(section, keys[i]);
                section.map.put(keys[i], child);
            }
            section = (MemorySection) child;
        }
        String key = keys[keys.length - 1];
        Map<?, ?> values = value instanceof MemorySection ? ((MemorySection) value).map
                : value instanceof Map ? (Map<?, ?>) value : null;
        if (value == null) {
            section.map.remove(key);
        } else if (values != null) {
            MemorySection child = new MemorySection(section, key);
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                child.set(String.valueOf(entry.getKey()), entry.getValue());
            }
            section.map.put(key, child);
        } else {
            section.map.put(key, value);
        }
    }

    private char separator() {
        return root.options.pathSeparator();
    }

    private String[] keys(String path) {
        return path.split(Pattern.quote(String.valueOf(separator())));
    }

    /**
     * Plain nested maps and lists, as YAML writes them.
     */
    protected static Object plain(Object value) {
        if (value instanceof MemorySection) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((MemorySection) value).map.entrySet()) {
                result.put(entry.getKey(), plain(entry.getValue()));
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(plain(item));
            }
            return result;
        }
        return value;
    }

    @Override
    public String toString() {
        return "MemorySection[path='" + fullPath + "']";
    }
}
