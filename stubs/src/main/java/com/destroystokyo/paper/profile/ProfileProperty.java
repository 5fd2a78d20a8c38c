/* Stand-in for the Paper-only server API: only what DKNPCs calls. */
package com.destroystokyo.paper.profile;

/**
 * Unlike Paper, which rejects a null name or value, this stub stores any argument.
 */
public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSignature() {
        return signature;
    }
}
