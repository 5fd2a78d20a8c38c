/*
 * Loads chat messages from per-language YAML files in the plugin's lang folder and formats them by
 * key. load reads the language setting, syncs the bundled files to disk, then loads the chosen
 * file plus the bundled English resource as a fallback. get searches the chosen file, then the
 * fallback, and finally uses the key itself, before filling placeholders and colour codes. Calling
 * get before load yields the key text.
 */
package io.github.cytavik.dknpcs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

final class Messages {
    private static final String DEFAULT_LANGUAGE = "en_US";

    private final DKNPCsPlugin plugin;
    private YamlConfiguration activeMessages;
    private YamlConfiguration fallbackMessages;
    private String language = DEFAULT_LANGUAGE;

    Messages(final DKNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        // Adds the language key with the default and saves, so config.yml carries the setting
        // after the first load.
        if (!plugin.getConfig().contains("language")) {
            plugin.getConfig().set("language", DEFAULT_LANGUAGE);
            plugin.saveConfig();
        }

        final File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        ensureLanguageFile(langFolder, "en_US.yml");
        ensureLanguageFile(langFolder, "pt_BR.yml");

        language = normalize(plugin.getConfig().getString("language", DEFAULT_LANGUAGE));
        fallbackMessages = loadFromResource("lang/en_US.yml");
        activeMessages = YamlConfiguration.loadConfiguration(new File(langFolder, language + ".yml"));
        // An empty or unreadable file falls back to the English copy on disk; since normalize only
        // returns en_US or pt_BR, the path always names one of the two synced files.
        if (activeMessages.getKeys(true).isEmpty()) {
            language = DEFAULT_LANGUAGE;
            activeMessages = YamlConfiguration.loadConfiguration(new File(langFolder, "en_US.yml"));
        }
    }

    String language() {
        return language;
    }

    String get(final String key, final Object... placeholders) {
        String value = activeMessages == null ? null : activeMessages.getString(key);
        if (value == null && fallbackMessages != null) {
            value = fallbackMessages.getString(key);
        }
        // A key missing everywhere is shown as itself.
        if (value == null) {
            value = key;
        }

        // Placeholders come in name/value pairs: {name} is replaced by value
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            // A trailing unpaired placeholder is ignored; e.g. "Hi {p}" with ("p", 3) becomes "Hi
            // 3".
            value = value.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return ChatColor.translateAlternateColorCodes('&', value);
    }

    // Copies the bundled file if missing, otherwise adds any keys the local copy lacks
    private void ensureLanguageFile(final File langFolder, final String fileName) {
        final File target = new File(langFolder, fileName);
        if (!target.exists()) {
            plugin.saveResource("lang/" + fileName, false);
            return;
        }

        final YamlConfiguration bundled = loadFromResource("lang/" + fileName);
        final YamlConfiguration current = YamlConfiguration.loadConfiguration(target);
        boolean changed = false;
        final Iterator<String> iterator = bundled.getKeys(true).iterator();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // Only keys the local file lacks are copied, so edited values are kept; the file is
            // saved only if something was added, and a failed save is only logged.
            if (!current.contains(key)) {
                current.set(key, bundled.get(key));
                changed = true;
            }
        }
        if (changed) {
            try {
                current.save(target);
            } catch (IOException exception) {
                plugin.getLogger().warning("Nao foi possivel atualizar " + fileName + ": " + exception.getMessage());
            }
        }
    }

    private YamlConfiguration loadFromResource(final String path) {
        final InputStream stream = plugin.getResource(path);
        // A missing resource gives an empty configuration, so lookups in it return null.
        if (stream == null) {
            return new YamlConfiguration();
        }
        return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    private String normalize(final String rawLanguage) {
        if (rawLanguage == null || rawLanguage.trim().isEmpty()) {
            return DEFAULT_LANGUAGE;
        }
        // E.g. " PT-br " becomes "pt_br" and maps to pt_BR; any unrecognised code such as "fr"
        // yields en_US.
        final String normalized = rawLanguage.trim().replace('-', '_').toLowerCase(Locale.ROOT);
        if ("pt_br".equals(normalized) || "pt".equals(normalized)) {
            return "pt_BR";
        }
        if ("en_us".equals(normalized) || "en".equals(normalized)) {
            return "en_US";
        }
        return DEFAULT_LANGUAGE;
    }
}
