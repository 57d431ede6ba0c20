// Stand-in server: the tags of one item meta, values kept by key with their primitive type checked on read.
package com.example.standin;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInPersistentDataContainer implements PersistentDataContainer {
    final Map<NamespacedKey, Object> values = new HashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (!type.getPrimitiveType().isInstance(value)) throw new IllegalArgumentException("Not a " + type.getPrimitiveType().getSimpleName() + ": " + value);
        // The value is stored as given, without the type's toPrimitive conversion Bukkit applies,
        // and get returns it without fromPrimitive.
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null || type.getPrimitiveType().isInstance(value)) return (C) value;
        throw new IllegalArgumentException("The value under " + key + " is not a " + type.getPrimitiveType().getSimpleName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPersistentDataContainer c && values.equals(c.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
