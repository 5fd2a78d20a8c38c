/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        options.setSplitLines(false);
        String dump = new Yaml(options).dump(plain(this));
        return "{}\n".equals(dump) ? "" : dump;
    }

    /**
     * Replaces every value with those of the text; the top level must be a map.
     */
    @Override
    public void loadFromString(String contents) throws IOException {
        LoaderOptions options = new LoaderOptions();
        options.setCodePointLimit(64 * 1024 * 1024);
        Object data;
        try {
            data = new Yaml(new SafeConstructor(options)).load(contents);
        } catch (YAMLException exception) {
            // Bukkit reports bad YAML, and a top level that is not a map, with
            // InvalidConfigurationException; this stub throws IOException for both.
            throw new IOException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (data != null && !(data instanceof Map)) {
            throw new IOException("Top level is not a Map.");
        }
        map.clear();
        if (data != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                set(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    /**
     * A missing file gives an empty config; an unreadable one is logged and gives an empty one.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.load(file);
            } catch (IOException exception) {
                Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, exception);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException exception) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }
}
