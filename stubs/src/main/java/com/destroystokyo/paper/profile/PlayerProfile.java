/* Stand-in for the Paper-only server API: only what DKNPCs calls. */
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile {
    String getName();

    Set<ProfileProperty> getProperties();

    /**
     * Fills in the profile from the session service; true when it succeeded.
     */
    boolean complete(boolean textures);
}
