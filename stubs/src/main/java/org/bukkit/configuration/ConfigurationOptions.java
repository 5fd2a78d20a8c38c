/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.configuration;

/**
 * The character that splits a path into keys; '.' unless set.
 */
public class ConfigurationOptions {
    private char pathSeparator = '.';

    public char pathSeparator() {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char value) {
        this.pathSeparator = value;
        return this;
    }
}
