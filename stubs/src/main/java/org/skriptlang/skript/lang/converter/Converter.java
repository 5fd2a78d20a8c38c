/* Stand-in for Skript: only what DKNPCs calls. */
package org.skriptlang.skript.lang.converter;

public interface Converter<F, T> {
    T convert(F from);
}
