package com.example.pocketdimension;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

/**
 * Holds each player's placement attunement: the block it calls into shape and whether the Echoes
 * come from the player's own storage or from a Riftlink party's.
 */
public class PocketModeManager {

    public enum PlacementSourceType {
        PERSONAL,
        PARTY
    }

    /**
     * sourceId is the party id for a PARTY state and null for a PERSONAL one.
     */
    public record PlacementState(Material material, PlacementSourceType sourceType, String sourceId) {
    }

    private final Map<UUID, PlacementState> placementStates = new ConcurrentHashMap<>();

    public void setPlacementMaterial(UUID playerId, Material material) {
        if (playerId == null || material == null) return;
        placementStates.put(playerId, new PlacementState(material, PlacementSourceType.PERSONAL, null));
    }

    public void setPartyPlacementMaterial(UUID playerId, String partyId, Material material) {
        if (playerId == null || partyId == null || material == null) return;
        placementStates.put(playerId, new PlacementState(material, PlacementSourceType.PARTY, partyId));
    }

    public void clearPlacementMode(UUID playerId) {
        if (playerId == null) return;
        placementStates.remove(playerId);
    }

    /**
     * Null while placement mode is off.
     */
    public PlacementState getPlacementState(UUID playerId) {
        return playerId == null ? null : placementStates.get(playerId);
    }

    public boolean isPlacementModeEnabled(UUID playerId) {
        return getPlacementState(playerId) != null;
    }

    /**
     * Only a personal attunement counts, because the personal Tome view compares this with its own
     * pages. A Riftlink attunement gives null here.
     */
    public Material getPlacementMaterial(UUID playerId) {
        PlacementState state = getPlacementState(playerId);
        if (state == null || state.sourceType() != PlacementSourceType.PERSONAL) return null;
        return state.material();
    }
}
