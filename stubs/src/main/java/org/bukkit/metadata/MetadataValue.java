// Stand-in for the Bukkit 1.21 API (not the real server): a value attached to a metadatable object.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    Plugin getOwningPlugin();
}
