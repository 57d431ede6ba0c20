/*
 * Stores which target and page an admin is viewing as Bukkit player metadata under one fixed key,
 * and reads it back only from the value this plugin set.
 */
package com.example.pocketdimension;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

/**
 * Per-viewer state for the admin GUI, stored as player metadata.
 */
public record PocketAdminViewState(UUID targetUuid, int page) {

    private static final String KEY = "pocketdimension_admin_view";

    public MetadataValue toMetadataValue(PocketPlugin plugin) {
        return new FixedMetadataValue(plugin, this);
    }

    public static PocketAdminViewState from(Player viewer, PocketPlugin plugin) {
        if (viewer == null || plugin == null) return null;
        List<MetadataValue> values = viewer.getMetadata(KEY);
        if (values == null || values.isEmpty()) return null;
        for (MetadataValue v : values) {
            if (v == null) continue;
            // Other plugins may store values under the same key; the identity comparison keeps
            // only this plugin's entry.
            if (v.getOwningPlugin() != plugin) continue;
            Object o = v.value();
            if (o instanceof PocketAdminViewState s) return s;
        }
        return null;
    }
}
