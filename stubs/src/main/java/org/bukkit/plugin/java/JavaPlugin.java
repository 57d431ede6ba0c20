// Stand-in for the Bukkit 1.21 API (not the real server): the base class of a plugin's main class.
package org.bukkit.plugin.java;

import com.example.standin.StandInPluginLoader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final StandInPluginLoader.Context context;
    private final Logger logger;
    private FileConfiguration config;

    protected JavaPlugin() {
        // The loader hands over what it read from plugin.yml while it constructs the main class.
        this.context = StandInPluginLoader.takePending();
        this.logger = StandInPluginLoader.createLogger(context.description().getName());
    }

    @Override
    public final File getDataFolder() { return context.dataFolder(); }

    @Override
    public final PluginDescriptionFile getDescription() { return context.description(); }

    @Override
    public final String getName() { return context.description().getName(); }

    @Override
    public final Server getServer() { return context.server(); }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public final boolean isEnabled() { return context.isEnabled(); }

    /**
     * This looks only in the plugin's own command map, by lowercased name. The Bukkit class asks
     * the server, then tries the "pluginname:command" form, and returns only commands owned by
     * this plugin.
     */
    public PluginCommand getCommand(String name) { return context.commands().get(name.toLowerCase()); }

    public InputStream getResource(String filename) {
        try {
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // With no bundled config.yml this returns quietly. In the Bukkit class, saveResource
            // throws IllegalArgumentException here.
            if (in == null) return;
            Files.createDirectories(getDataFolder().toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml to " + file + ": " + e.getMessage());
        }
    }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}
}
