// Stand-in for the Bukkit 1.21 API (not the real server): a section kept in a map, keys in insertion order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    protected MemorySection() {
        // A root that is not a Configuration fails here with a ClassCastException, where Bukkit
        // throws an IllegalStateException.
        root = (Configuration) this;
        fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        MemorySection owner = (MemorySection) parent;
        root = owner.root;
        fullPath = owner.fullPath.isEmpty() ? path : owner.fullPath + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    // Like Bukkit, contains also sees the defaults and isSet does not.
    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return find(path) != null;
    }

    @Override
    public Object get(String path) {
        // Bukkit returns this section itself for an empty path, but this stub does not.
        Object value = find(path);
        return value != null ? value : getDefault(path);
    }

    @Override
    public void set(String path, Object value) {
        // Setting null still creates any missing parent sections here, while Bukkit returns early
        // and leaves the tree unchanged.
        MemorySection section = holder(path, true);
        if (value == null) {
            section.map.remove(lastKey(path));
        } else {
            section.map.put(lastKey(path), value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = holder(path, true);
        MemorySection created = new MemorySection(section, lastKey(path));
        section.map.put(lastKey(path), created);
        return created;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = find(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return find(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean flag && flag);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean flag ? flag : def;
    }

    // Scalars in the list become strings; nested maps and lists are skipped.
    @Override
    public List<String> getStringList(String path) {
        Object value = find(path);
        if (!(value instanceof List)) {
            value = getDefault(path);
        }
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    out.add(item.toString());
                }
            }
        }
        return out;
    }

    // A section present only in the defaults is created here, as Bukkit does.
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = find(path);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    private Object find(String path) {
        MemorySection section = holder(path, false);
        return section == null ? null : section.map.get(lastKey(path));
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    // The section holding the last key of a dotted path; with create, missing or non-section parents become sections.
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        // The separator is always a dot here, while Bukkit reads it from the root's options.
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = section.createSection(key);
            }
            section = (MemorySection) child;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
