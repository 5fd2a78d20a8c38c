/*
 * Tracks which combinations of player, NPC and click type are being handled: acquire claims one
 * and returns false if it is already held, release frees it, and clear drops them all. Each
 * successful acquire needs a matching release, or that combination stays blocked.
 */
package io.github.cytavik.dknpcs;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class NPCClickDeduplicator {
    private final Set<ClickKey> activeClicks = new HashSet<>();

    boolean acquire(UUID playerId, String npcId, String clickType) {
        return activeClicks.add(new ClickKey(playerId, npcId, clickType));
    }

    void release(UUID playerId, String npcId, String clickType) {
        activeClicks.remove(new ClickKey(playerId, npcId, clickType));
    }

    void clear() {
        activeClicks.clear();
    }

    private static final class ClickKey {
        private final UUID playerId;
        private final String npcId;
        private final String clickType;

        ClickKey(UUID playerId, String npcId, String clickType) {
            this.playerId = playerId;
            this.npcId = normalize(npcId);
            // NPC id and click type compare case-insensitively, so 'Shop'/'RIGHT' and
            // 'shop'/'right' are the same key; a null click type counts as 'click' and a null NPC
            // id as ''.
            this.clickType = normalize(clickType == null ? "click" : clickType);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof ClickKey)) {
                return false;
            }
            ClickKey other = (ClickKey) object;
            // playerId is not normalized, so it must be non-null for equals and hashCode to work.
            return playerId.equals(other.playerId)
                    && npcId.equals(other.npcId)
                    && clickType.equals(other.clickType);
        }

        @Override
        public int hashCode() {
            int hash = playerId.hashCode();
            hash = 31 * hash + npcId.hashCode();
            hash = 31 * hash + clickType.hashCode();
            return hash;
        }

        private static String normalize(String value) {
            return value == null ? "" : value.toLowerCase(Locale.ROOT);
        }
    }
}
