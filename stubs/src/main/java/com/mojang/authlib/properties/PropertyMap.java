/* Stand-in for Mojang's authlib as the server runs it: a multimap of profile properties by name. */
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PropertyMap {
    private final Map<String, List<Property>> values = new LinkedHashMap<>();

    public boolean put(String key, Property property) {
        return values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(property);
    }

    public Collection<Property> get(String key) {
        return values.getOrDefault(key, List.of());
    }

    public Set<String> keySet() {
        return values.keySet();
    }
}
