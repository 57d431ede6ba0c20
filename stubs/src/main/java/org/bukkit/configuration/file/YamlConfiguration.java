// Stand-in for the Bukkit 1.21 API (not the real server): a configuration stored as YAML, through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        Map<String, Object> values = toMap(this, options.copyDefaults ? getDefaults() : null);
        String dump = values.isEmpty() ? "" : new Yaml(dumper).dump(values);
        if (options.header == null) {
            return dump;
        }
        StringBuilder out = new StringBuilder();
        for (String line : options.header.split("\n")) {
            out.append("# ").append(line).append('\n');
        }
        return out.append('\n').append(dump).toString();
    }

    // Replaces the contents; nested maps become sections.
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            // SafeConstructor leaves maps tagged "==" as plain sections and throws away comments;
            // Bukkit's loader turns such maps into serialized objects and, with comment parsing on
            // by default, keeps the comments and writes them back on save.
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        getKeys(false).forEach(key -> set(key, null));
        if (loaded != null) {
            fill(this, (Map<?, ?>) loaded);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> map) {
                fill(section.createSection(String.valueOf(key)), map);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    // Plain maps for SnakeYAML; with defaults given (copyDefaults), their values fill the keys the section lacks.
    private static Map<String, Object> toMap(ConfigurationSection section, ConfigurationSection defaults) {
        Map<String, Object> out = defaults == null ? new LinkedHashMap<>() : toMap(defaults, null);
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection child) {
                value = toMap(child, defaults == null ? null : defaults.getConfigurationSection(key));
            }
            out.put(key, value);
        }
        return out;
    }

    // A missing file gives an empty configuration; an unreadable or invalid one is logged and does too.
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
