// Stand-in for the Bukkit 1.21 API (not the real server): an object that carries metadata.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String key);
}
