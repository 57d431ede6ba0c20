// Stand-in for the Bukkit 1.21 API (not the real server): a named group of materials.
package org.bukkit;

public interface Tag<T extends Keyed> {
    Tag<Material> SHULKER_BOXES = material -> material.name().endsWith("SHULKER_BOX");

    boolean isTagged(T item);
}
