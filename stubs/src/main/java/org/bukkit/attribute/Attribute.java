/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.attribute;

public enum Attribute {
    SCALE
}
