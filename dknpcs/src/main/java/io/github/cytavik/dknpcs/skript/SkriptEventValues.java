/*
 * Chooses between Converter-based and Getter-based event value registration at runtime.
 */
package io.github.cytavik.dknpcs.skript;

final class SkriptEventValues {

    private static final String MODERN_CONVERTER = "org.skriptlang.skript.lang.converter.Converter";

    private SkriptEventValues() {
    }

    static void register() {
        try {
            // The false flag loads the class without initialising it, so only its presence is
            // tested.
            Class.forName(MODERN_CONVERTER, false, SkriptEventValues.class.getClassLoader());
            ModernSkriptEventValues.register();
        } catch (ClassNotFoundException ignored) {
            LegacySkriptEventValues.register();
        }
    }
}
