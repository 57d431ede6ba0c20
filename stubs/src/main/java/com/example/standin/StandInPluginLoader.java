// Stand-in server: loads a plugin from its plugin.yml as a server does.
package com.example.standin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInPluginLoader {
    private static final ThreadLocal<Context> PENDING = new ThreadLocal<>();

    private StandInPluginLoader() {}

    /** What a plugin gets from its loader: the server, its description, data folder and commands. */
    public static final class Context {
        private final StandInServer server;
        private final PluginDescriptionFile description;
        private final File dataFolder;
        private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
        private volatile boolean enabled;
        JavaPlugin plugin;

        Context(StandInServer server, PluginDescriptionFile description, File dataFolder) {
            this.server = server;
            this.description = description;
            this.dataFolder = dataFolder;
        }

        public StandInServer server() { return server; }

        public PluginDescriptionFile description() { return description; }

        public File dataFolder() { return dataFolder; }

        public Map<String, PluginCommand> commands() { return commands; }

        public boolean isEnabled() { return enabled; }

        void setEnabled(boolean value) {
            if (enabled == value) return;
            enabled = value;
            plugin.getLogger().info((value ? "Enabling " : "Disabling ") + description.getName() + " v" + description.getVersion());
            if (value) plugin.onEnable(); else plugin.onDisable();
        }
    }

    public static Context takePending() {
        Context context = PENDING.get();
        if (context == null) throw new IllegalStateException("A plugin can only be created by the server's plugin loader");
        PENDING.remove();
        return context;
    }

    /** A logger that puts [PluginName] before each message, as a server's plugin logger does. */
    public static Logger createLogger(String pluginName) {
        Logger logger = new Logger(pluginName, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + pluginName + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Logger.getLogger(""));
        return logger;
    }

    /** Reads plugin.yml, registers its commands and permission defaults, and creates the main class. */
    @SuppressWarnings("unchecked")
    static Context load(StandInServer server, ClassLoader loader, InputStream pluginYml) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = pluginYml) {
            yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = String.valueOf(yml.get("name"));
        // Only name, version and main are read from plugin.yml; a Bukkit server also reads and
        // acts on keys such as depend and api-version, which are ignored here.
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        Context context = new Context(server, description, new File(server.getPluginsFolder(), name));
        Map<String, Object> commands = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
        Map<String, Object> permissions = (Map<String, Object>) yml.getOrDefault("permissions", Map.of());
        PENDING.set(context);
        try {
            context.plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
        for (String command : commands.keySet()) {
            // The command gets only its name and plugin; the description, usage, aliases and
            // permission that a Bukkit server reads from plugin.yml are not set.
            PluginCommand pluginCommand = new PluginCommand(command, context.plugin);
            context.commands.put(command.toLowerCase(), pluginCommand);
            server.registerCommand(pluginCommand);
        }
        permissions.forEach((node, value) -> {
            Object def = value instanceof Map<?, ?> map ? map.get("default") : null;
            server.setPermissionDefault(node, def == null ? "op" : String.valueOf(def));
        });
        return context;
    }
}
