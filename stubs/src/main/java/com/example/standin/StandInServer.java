// Stand-in server (not a real Minecraft server): holds players, worlds, plugins, commands, permissions and recipes.
package com.example.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.net.URL;
import java.net.URLClassLoader;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class StandInServer implements Server {
    public static final Logger LOG = Logger.getLogger("");

    private final File root;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> knownPlayers = Collections.synchronizedMap(new LinkedHashMap<>());
    /** What each player carried when they left (inventory, ender chest), given back on joining, as player data is. */
    private final Map<UUID, org.bukkit.inventory.ItemStack[][]> playerData = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final List<StandInPluginLoader.Context> plugins = new ArrayList<>();
    private final CommandSender console = new ConsoleSender();
    private Consumer<String> output = System.out::println;

    public StandInServer(File root) {
        this.root = root;
        getPluginsFolder().mkdirs();
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.put(name, new StandInWorld(this, name));
        File cache = new File(root, "usercache.txt");
        try {
            if (cache.exists()) {
                for (String name : Files.readAllLines(cache.toPath(), StandardCharsets.UTF_8)) {
                    if (!name.isBlank()) knownPlayers.put(offlineUuid(name), name);
                }
            }
        } catch (IOException e) {
            LOG.warning("Could not read " + cache + ": " + e.getMessage());
        }
        Bukkit.setServer(this);
    }

    /** Offline-mode servers derive a player's UUID from the name, so it is the same after a restart. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public File getPluginsFolder() { return new File(root, "plugins"); }

    /** Where players' chat, action bars and sounds and the world's events are printed. */
    public void setOutput(Consumer<String> output) { this.output = output; }

    public void print(String line) { output.accept(line); }

    public CommandSender getConsoleSender() { return console; }

    // ---- plugins ----

    /** Loads every jar in plugins/. */
    public void loadPlugins() throws Exception {
        File[] jars = getPluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in the order listFiles gives, with no sorting by depend or softdepend as a
        // Bukkit server does.
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                if (file.getEntry("plugin.yml") == null) continue;
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                plugins.add(StandInPluginLoader.load(this, loader, file.getInputStream(file.getEntry("plugin.yml"))));
            }
        }
    }

    /** Loads the plugin whose plugin.yml is on the class path, as tests do. */
    public Plugin loadPluginFromClassPath() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        StandInPluginLoader.Context context = StandInPluginLoader.load(this, loader, loader.getResourceAsStream("plugin.yml"));
        plugins.add(context);
        return context.plugin;
    }

    public void enablePlugins() {
        for (StandInPluginLoader.Context context : plugins) enable(context);
    }

    private void enable(StandInPluginLoader.Context context) {
        try {
            context.setEnabled(true);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + context.description().getName(), t);
            disable(context);
        }
    }

    void disable(Plugin plugin) {
        for (StandInPluginLoader.Context context : plugins) {
            if (context.plugin == plugin) disable(context);
        }
    }

    private void disable(StandInPluginLoader.Context context) {
        if (!context.isEnabled()) return;
        try {
            context.setEnabled(false);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + context.description().getName(), t);
        }
        scheduler.cancelTasks(context.plugin);
        org.bukkit.event.HandlerList.unregisterAll(context.plugin);
    }

    /** Kicks every player, disables the plugins and stops the scheduler. */
    public void stop() {
        for (StandInPlayer player : new ArrayList<>(online.values())) quit(player.getName());
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
        scheduler.shutdown();
    }

    // ---- commands and permissions ----

    void registerCommand(PluginCommand command) { commands.put(command.getName().toLowerCase(), command); }

    void setPermissionDefault(String node, String value) { permissionDefaults.put(node.toLowerCase(), value.toLowerCase()); }

    /** What a player holds without an override: ops every node, others the nodes whose default is true or not op. */
    boolean defaultPermission(String node, boolean op) {
        String def = permissionDefaults.getOrDefault(node.toLowerCase(), "op");
        // Unlike Bukkit, where a default of false denies ops too and notop denies only ops, the
        // trailing || op grants every node to an op. For example, a node with default false gives
        // false to a non-op and true to an op.
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "not op", "!op" -> !op;
            default -> op;
        } || op;
    }

    private PluginCommand findCommand(String label) {
        int colon = label.indexOf(':');
        // Any prefix before a colon is dropped, so foo:cmd finds cmd for any foo; a Bukkit server
        // only accepts the owning plugin's name, or another registered prefix, there.
        return commands.get((colon >= 0 ? label.substring(colon + 1) : label).toLowerCase());
    }

    /** Runs a command line as the sender typed it (without the slash). */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ", -1);
        PluginCommand command = findCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        try {
            return command.execute(sender, parts[0], args);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions for the last word of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = findCommand(parts[0]);
        // Only arguments are completed; with no space typed this returns an empty list, while a
        // Bukkit server would complete command names.
        if (parts.length < 2 || command == null) return List.of();
        List<String> result = command.tabComplete(sender, parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    // ---- players ----

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(this, name, op, knownPlayers.containsKey(offlineUuid(name)));
        org.bukkit.inventory.ItemStack[][] saved = playerData.remove(player.getUniqueId());
        if (saved != null) {
            player.getInventory().setContents(saved[0]);
            player.getEnderChest().setContents(saved[1]);
        }
        online.put(player.getUniqueId(), player);
        if (knownPlayers.put(player.getUniqueId(), name) == null) {
            try {
                Files.writeString(new File(root, "usercache.txt").toPath(), String.join("\n", knownPlayers.values()) + "\n", StandardCharsets.UTF_8);
            } catch (IOException e) {
                LOG.warning("Could not save the user cache: " + e.getMessage());
            }
        }
        // The fixed text is logged and the event's join message is never read or sent to players,
        // unlike a Bukkit server, which broadcasts it; quit does the same with the quit message.
        LOG.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) return;
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player, name + " left the game"));
        online.remove(player.getUniqueId());
        playerData.put(player.getUniqueId(), new org.bukkit.inventory.ItemStack[][] {player.getInventory().getContents(), player.getEnderChest().getContents()});
        LOG.info(name + " left the game");
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** Like a server: an exact name first, else the one online player whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
                // A second prefix match gives null here; a Bukkit server instead returns the match
                // whose name is closest in length to the typed text.
                if (found != null) return null;
                found = player;
            }
        }
        return found;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        synchronized (knownPlayers) {
            for (Map.Entry<UUID, String> entry : knownPlayers.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(name)) return new StandInOfflinePlayer(this, entry.getKey(), entry.getValue(), true);
            }
        }
        return new StandInOfflinePlayer(this, offlineUuid(name), name, false);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) return player;
        String name = knownPlayers.get(id);
        return new StandInOfflinePlayer(this, id, name, name != null);
    }

    // ---- the rest of the server ----

    @Override
    public String getName() { return "StandIn"; }

    @Override
    public String getVersion() { return "1.21 (stand-in)"; }

    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    public StandInWorld getWorld(String name) { return (StandInWorld) worlds.get(name); }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public boolean isPrimaryThread() { return scheduler.isMainThread(); }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        NamespacedKey key = StandInCrafting.keyOf(recipe);
        if (recipes.containsKey(key)) return false;
        recipes.put(key, recipe);
        return true;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    public Collection<Recipe> getRecipes() { return recipes.values(); }

    private final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(String message) { LOG.info(message); }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }
    }
}
