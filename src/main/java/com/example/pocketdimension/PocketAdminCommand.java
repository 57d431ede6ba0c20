/*
 * Implements the /tomeadmin command and its tab completion. onCommand lowercases the first
 * argument and hands off to one handler per subcommand. Each handler checks its own permission
 * node, validates the argument count, resolves a target from a name or UUID, and then calls the
 * plugin's storage, tracking, realm or party services. The set, add, reset and merge edits write
 * an admin audit entry after the change. Merging takes two steps: a preview snapshots server-mode
 * and player-mode amounts into pendingMerges, and a confirm from the same sender, for the same
 * target and realm, applies that snapshot only while it is under two minutes old.
 */
package com.example.pocketdimension;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PocketAdminCommand implements TabExecutor {
    /**
     * Each subcommand family is gated by one of these nodes. Reload is the exception:
     * hasReloadPermission accepts PERM_RELOAD or either of the two alias nodes declared below.
     */
    private static final String PERM_INSPECT = "tomeofechoes.admin.inspect";
    private static final String PERM_ADJUST = "tomeofechoes.admin.adjust";
    private static final String PERM_RESET = "tomeofechoes.admin.reset";
    private static final String PERM_RELOAD = "tomeofechoes.admin.reload";
    private static final String PERM_MERGE = "tomeofechoes.admin.merge";
    private static final String PERM_REALMS = "tomeofechoes.admin.realms";
    private static final String PERM_RELOAD_ALIAS = "tomeofechoes.reload";
    private static final String PERM_LEGACY_RELOAD_ALIAS = "pocketdimension.reload";
    /**
     * Two minutes, which is 120000 ms. MergePreview.isExpired compares elapsed time against this,
     * so a confirm at exactly 120000 ms still counts as fresh.
     */
    private static final long MERGE_PREVIEW_TTL_MILLIS = 2L * 60L * 1000L;

    private final PocketPlugin plugin;
    /**
     * Not final because reloadGui swaps in a fresh instance. Handlers read this field at call
     * time, so they always reach the currently registered GUI.
     */
    private PocketAdminGUI gui;
    /**
     * Pending merge previews, keyed by mergeKey (actor, target, lowercased realm). An entry is
     * removed when it is confirmed, when it is found expired or over the slot cap, or when a new
     * preview for the same key fails the cap check. A repeat preview that passes simply overwrites
     * the entry.
     */
    private final Map<String, MergePreview> pendingMerges;

    /**
     * The GUI is created and registered as an event listener as soon as the command object exists,
     * so inventory clicks are handled before any subcommand runs.
     */
    public PocketAdminCommand(PocketPlugin plugin) {
        this.plugin = plugin;
        this.gui = new PocketAdminGUI(plugin);
        this.pendingMerges = new ConcurrentHashMap<String, MergePreview>();
        Bukkit.getPluginManager().registerEvents(gui, plugin);
    }

    /**
     * Replaces the GUI listener with a new instance, which reads the server pages configured now.
     */
    void reloadGui() {
        // The old instance must be unregistered first. Otherwise both the old and the new GUI
        // would keep receiving the same inventory events.
        HandlerList.unregisterAll(gui);
        gui = new PocketAdminGUI(plugin);
        Bukkit.getPluginManager().registerEvents(gui, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path in onCommand returns true, including usage errors. Bukkit therefore never
        // prints the plugin.yml usage line, and all feedback comes from the messages sent here.
        if (args == null || args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // String.valueOf turns a null first argument into the text "null". That matches no case
        // and falls through to the usage listing.
        String sub = String.valueOf(args[0]).toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload":
                return handleReload(sender);
            case "inspect":
            case "open":
                return handleInspect(sender, args);
            case "set":
                return handleSet(sender, args);
            case "add":
                return handleAdd(sender, args);
            case "reset":
                return handleReset(sender, args);
            case "merge":
                return handleMerge(sender, args);
            case "realm":
            case "realms":
                return handleRealm(sender, args);
            default:
                sendUsage(sender);
                return true;
        }
    }

    /**
     * Lists every subcommand form. It is shown for a bare /tomeadmin and for any unrecognised
     * first argument.
     */
    private void sendUsage(CommandSender sender) {
        sender.sendMessage("§dTomeAdmin§7 usage:");
        sender.sendMessage("§7- /tomeadmin reload");
        sender.sendMessage("§7- /tomeadmin inspect <player|uuid>");
        sender.sendMessage("§7- /tomeadmin inspect riftlink <name>");
        sender.sendMessage("§7- /tomeadmin set <player|uuid> <material> <amount>");
        sender.sendMessage("§7- /tomeadmin add <player|uuid> <material> <delta>");
        sender.sendMessage("§7- /tomeadmin reset <player|uuid>");
        sender.sendMessage("§7- /tomeadmin merge <player|uuid> [realm]");
        sender.sendMessage("§7- /tomeadmin merge <player|uuid> confirm [realm]");
        sender.sendMessage("§7- /tomeadmin realm <list|show|create|delete|default|setrealm|clearworld|allow> ...");
    }

    private void sendRealmUsage(CommandSender sender) {
        sender.sendMessage("§dTomeAdmin Realm§7 usage:");
        sender.sendMessage("§7- /tomeadmin realm list");
        sender.sendMessage("§7- /tomeadmin realm show <realm>");
        sender.sendMessage("§7- /tomeadmin realm create <realm>");
        sender.sendMessage("§7- /tomeadmin realm delete <realm>");
        sender.sendMessage("§7- /tomeadmin realm default <realm>");
        sender.sendMessage("§7- /tomeadmin realm setrealm <world> <realm>");
        sender.sendMessage("§7- /tomeadmin realm clearworld <world>");
        sender.sendMessage("§7- /tomeadmin realm allow <realm> <use|place|autodeposit|cull|leaderboard|upgrade|upgrade-diamond|upgrade-netherite> <true|false>");
    }

    /**
     * The reload permission is checked before any message goes out. A denied sender sees only the
     * permission error, never the "reloading" line.
     */
    private boolean handleReload(CommandSender sender) {
        if (!hasReloadPermission(sender)) {
            sender.sendMessage("§5You don't have permission to do that.");
            return true;
        }

        sender.sendMessage("§eListening for the Rift... (reloading config + GUI)");

        // Goes through the static plugin instance rather than the plugin field. A false return
        // only produces the failure message here; the details are expected in the console.
        boolean ok = PocketPlugin.getInstance().reloadAll();
        if (ok) {
            sender.sendMessage("§aThe Tome's sigils realign.");
        } else {
            sender.sendMessage("§5Failed to reload Tome of Echoes. Check console for details.");
        }
        return true;
    }

    private boolean handleInspect(CommandSender sender, String[] args) {
        // Inspecting opens an inventory view, so the sender must be a player. This check comes
        // before the permission check, so the console always gets the player-only message.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§5This command must be run by a player.");
            return true;
        }
        if (!sender.hasPermission(PERM_INSPECT)) {
            sender.sendMessage("§5You don't have permission to do that.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§5Usage: /tomeadmin inspect <player|uuid> | /tomeadmin inspect riftlink <name>");
            return true;
        }

        Player viewer = (Player) sender;
        // The word "riftlink" in the second position switches to party lookup. That means a player
        // literally named riftlink cannot be inspected by name, only by UUID.
        if ("riftlink".equalsIgnoreCase(args[1])) {
            if (args.length < 3) {
                sender.sendMessage("§5Usage: /tomeadmin inspect riftlink <name>");
                return true;
            }

            PartyManager partyManager = plugin.getPartyManager();
            PartyTomeGUI partyTomeGUI = plugin.getPartyTomeGUI();
            if (partyManager == null || partyTomeGUI == null) {
                sender.sendMessage("§5The Riftlink ledger is not ready.");
                return true;
            }

            // Party names may contain spaces, so every token from index 2 is rejoined. For
            // example, "inspect riftlink Blue  Moon" looks up "Blue Moon".
            String partyId = partyManager.findPartyIdByName(joinArgs(args, 2));
            if (partyId == null) {
                sender.sendMessage("§5That Riftlink could not be found.");
                return true;
            }

            partyTomeGUI.openAdmin(viewer, partyId);
            return true;
        }

        // Any other second argument is treated as a player name or a UUID string and resolved
        // through resolveUuid.
        UUID targetId = resolveUuid(args[1]);
        if (targetId == null) {
            sender.sendMessage("§5Could not resolve player/uuid.");
            return true;
        }

        // The player ledger GUI always opens at page 1 for the resolved target.
        gui.open(viewer, targetId, 1);
        return true;
    }

    /**
     * Realm edits all require PERM_REALMS. Each action reports "Failed to update realms.yml" when
     * the matching plugin call returns false, and names the affected realm or world when it
     * succeeds.
     */
    private boolean handleRealm(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_REALMS)) {
            sender.sendMessage("§5You don't have permission to do that.");
            return true;
        }

        if (args.length < 2) {
            sendRealmUsage(sender);
            return true;
        }

        // The action is matched in lowercase. "setworld" is an alias of "setrealm", and "realms"
        // is an alias of the "realm" subcommand itself.
        String action = String.valueOf(args[1]).toLowerCase(Locale.ROOT);
        switch (action) {
            case "list":
                sendRealmList(sender);
                return true;
            case "show":
                if (args.length < 3) {
                    sender.sendMessage("§5Usage: /tomeadmin realm show <realm>");
                    return true;
                }
                sendRealmDetails(sender, normalizeRealmName(args[2]));
                return true;
            case "create": {
                if (args.length < 3) {
                    sender.sendMessage("§5Usage: /tomeadmin realm create <realm>");
                    return true;
                }
                // Names pass through normalizeRealmName, so surrounding spaces are trimmed and '|'
                // becomes '_' before the existence check. For example, " a|b " is created as
                // "a_b".
                String createdRealm = normalizeRealmName(args[2]);
                if (plugin.hasRiftRealm(createdRealm)) {
                    sender.sendMessage("§5That realm already exists.");
                    return true;
                }
                if (!plugin.createRiftRealm(createdRealm)) {
                    sender.sendMessage("§5Failed to update realms.yml.");
                    return true;
                }
                sender.sendMessage("§aCreated realm §f" + createdRealm + "§a.");
                return true;
            }
            case "delete": {
                if (args.length < 3) {
                    sender.sendMessage("§5Usage: /tomeadmin realm delete <realm>");
                    return true;
                }
                String deletedRealm = normalizeRealmName(args[2]);
                if (!plugin.hasRiftRealm(deletedRealm)) {
                    sender.sendMessage("§5That realm does not exist.");
                    return true;
                }
                // The default realm is compared case-insensitively. Deleting "DEFAULT" is refused
                // when the configured default is "default".
                if (deletedRealm.equalsIgnoreCase(plugin.getDefaultRiftRealmName())) {
                    sender.sendMessage("§5You cannot delete the default realm.");
                    return true;
                }
                if (!plugin.deleteRiftRealm(deletedRealm)) {
                    sender.sendMessage("§5Failed to update realms.yml.");
                    return true;
                }
                // The fallback named in this message is read after the delete succeeds, so it
                // shows the default realm in effect at that moment.
                sender.sendMessage("§aDeleted realm §f" + deletedRealm + "§a. Any worlds that were mapped there now fall back to §f" + plugin.getDefaultRiftRealmName() + "§a.");
                return true;
            }
            case "default": {
                if (args.length < 3) {
                    sender.sendMessage("§5Usage: /tomeadmin realm default <realm>");
                    return true;
                }
                String defaultRealm = normalizeRealmName(args[2]);
                if (!plugin.setDefaultRiftRealmName(defaultRealm)) {
                    sender.sendMessage("§5Failed to update realms.yml.");
                    return true;
                }
                sender.sendMessage("§aDefault realm set to §f" + defaultRealm + "§a.");
                return true;
            }
            case "setrealm":
            case "setworld": {
                if (args.length < 4) {
                    sender.sendMessage("§5Usage: /tomeadmin realm setrealm <world> <realm>");
                    return true;
                }
                // World names are only trimmed. They skip normalizeRealmName, so a '|' in a world
                // name is kept as typed.
                String worldName = args[2].trim();
                String realmName = normalizeRealmName(args[3]);
                if (!plugin.assignWorldToRiftRealm(worldName, realmName)) {
                    sender.sendMessage("§5Failed to update realms.yml.");
                    return true;
                }
                sender.sendMessage("§aWorld §f" + worldName + "§a now belongs to realm §f" + realmName + "§a.");
                return true;
            }
            case "clearworld": {
                if (args.length < 3) {
                    sender.sendMessage("§5Usage: /tomeadmin realm clearworld <world>");
                    return true;
                }
                String clearedWorld = args[2].trim();
                if (!plugin.clearWorldFromRiftRealms(clearedWorld)) {
                    sender.sendMessage("§5Failed to update realms.yml.");
                    return true;
                }
                sender.sendMessage("§aWorld §f" + clearedWorld + "§a no longer has an explicit realm and will fall back to §f" + plugin.getDefaultRiftRealmName() + "§a.");
                return true;
            }
            case "allow": {
                if (args.length < 5) {
                    sender.sendMessage("§5Usage: /tomeadmin realm allow <realm> <use|place|autodeposit|cull|leaderboard|upgrade|upgrade-diamond|upgrade-netherite> <true|false>");
                    return true;
                }
                String allowRealm = normalizeRealmName(args[2]);
                // Features are lowercased before the known-feature check, so "AutoDeposit" is
                // accepted as "autodeposit". The error lists whatever the plugin reports as known.
                String feature = String.valueOf(args[3]).toLowerCase(Locale.ROOT);
                if (!plugin.isKnownRiftRealmFeature(feature)) {
                    sender.sendMessage("§5Unknown realm feature. Use one of: " + String.join(", ", plugin.getKnownRiftRealmFeatures()) + ".");
                    return true;
                }
                // Accepts the yes/no and on/off spellings as well as true/false. A null result
                // means the word was none of these.
                Boolean allowed = parseBooleanArg(args[4]);
                if (allowed == null) {
                    sender.sendMessage("§5Expected true or false.");
                    return true;
                }
                if (!plugin.setRiftRealmFeature(allowRealm, feature, allowed.booleanValue())) {
                    sender.sendMessage("§5Failed to update realms.yml.");
                    return true;
                }
                sender.sendMessage("§aRealm §f" + allowRealm + "§a now has §f" + feature + "§a set to §f" + allowed.booleanValue() + "§a.");
                return true;
            }
            default:
                sendRealmUsage(sender);
                return true;
        }
    }

    /**
     * Prints two lines per configured realm: its mapped worlds (or "(fallback only)" when none are
     * mapped) and a compact list of its feature flags, with the default realm marked.
     */
    private void sendRealmList(CommandSender sender) {
        List<String> realms = plugin.getConfiguredRiftRealmNames();
        String defaultRealm = plugin.getDefaultRiftRealmName();
        sender.sendMessage("§dConfigured Rift Realms§7 (realms.yml):");
        for (String realm : realms) {
            List<String> worlds = plugin.getWorldsForRiftRealm(realm);
            Map<String, Boolean> permissions = plugin.getRiftRealmPermissions(realm);
            String marker = realm.equalsIgnoreCase(defaultRealm) ? " §8(default)" : "";
            sender.sendMessage("§7- §f" + realm + marker + "§7 worlds: §f" + (worlds.isEmpty() ? "(fallback only)" : String.join(", ", worlds)));
            sender.sendMessage("§8  allow: " + formatRealmPermissions(permissions));
        }
    }

    /**
     * Shows whatever the plugin returns for the name, even when no such realm exists. In that case
     * the world list is empty and the "(none; ...)" line is shown.
     */
    private void sendRealmDetails(CommandSender sender, String realm) {
        String safeRealm = normalizeRealmName(realm);
        List<String> worlds = plugin.getWorldsForRiftRealm(safeRealm);
        Map<String, Boolean> permissions = plugin.getRiftRealmPermissions(safeRealm);
        sender.sendMessage("§dRealm§7: §f" + safeRealm + (safeRealm.equalsIgnoreCase(plugin.getDefaultRiftRealmName()) ? " §8(default)" : ""));
        sender.sendMessage("§7Worlds: §f" + (worlds.isEmpty() ? "(none; uses default fallback behavior)" : String.join(", ", worlds)));
        sender.sendMessage("§7Permissions:");
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            // Each value is unboxed here, so the permissions map is expected to contain no null
            // values.
            sender.sendMessage("§8- §f" + entry.getKey() + "§7 = " + (entry.getValue().booleanValue() ? "§atrue" : "§5false"));
        }
    }

    /**
     * Input is trimmed and compared case-insensitively. " ON " gives TRUE, "0" gives null, and
     * null input gives null.
     */
    private Boolean parseBooleanArg(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(normalized) || "yes".equals(normalized) || "on".equals(normalized)) {
            return Boolean.TRUE;
        }
        if ("false".equals(normalized) || "no".equals(normalized) || "off".equals(normalized)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Formats entries in the map's own iteration order as key=value joined by commas, for example
     * "use=true, place=false".
     */
    private String formatRealmPermissions(Map<String, Boolean> permissions) {
        List<String> out = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            out.add(entry.getKey() + "=" + String.valueOf(entry.getValue()));
        }
        return String.join(", ", out);
    }

    /**
     * Sets an absolute amount of one material in the target's ledger. It shares its permission and
     * validation steps with handleAdd.
     */
    private boolean handleSet(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_ADJUST)) {
            sender.sendMessage("§5You don't have permission to do that.");
            return true;
        }
        if (args.length < 4) {
            sender.sendMessage("§5Usage: /tomeadmin set <player|uuid> <material> <amount>");
            return true;
        }

        UUID targetId = resolveUuid(args[1]);
        if (targetId == null) {
            sender.sendMessage("§5Could not resolve player/uuid.");
            return true;
        }

        // matchMaterial accepts names such as "stone" or "minecraft:stone". AIR is rejected
        // explicitly, before the storable check.
        Material mat = Material.matchMaterial(args[2]);
        if (mat == null || mat == Material.AIR) {
            sender.sendMessage("§5Unknown material.");
            return true;
        }
        if (!plugin.isPocketStorableMaterial(mat)) {
            sender.sendMessage("§5Only placeable blocks can become Echoes.");
            return true;
        }

        int amount;
        try {
            // Integer.parseInt rejects values outside the int range as well as non-digits. Both
            // cases get the "must be a number" message.
            amount = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§5Amount must be a number.");
            return true;
        }

        // Reading before and after the write makes the logged delta what storage actually holds,
        // not the requested figure. For example, prev 40 and a set to 100 that storage keeps as
        // 100 logs +60.
        int prev = plugin.getStorageManager().getAmount(targetId, mat.name());
        plugin.getStorageManager().setAmount(targetId, mat.name(), amount);
        int next = plugin.getStorageManager().getAmount(targetId, mat.name());

        plugin.getStorageManager().logAdminAudit(targetId, "SET", mat.name(), next - prev, getActorUuid(sender), sender.getName());
        // The reply reports the re-read value, so it shows what storage holds after the write
        // rather than the typed amount.
        sender.sendMessage("§aSet §f" + mat.name() + "§a for §f" + prettyTarget(targetId) + "§a to §b" + next + "§a.");
        return true;
    }

    /**
     * Adjusts one material by a signed delta. A negative delta subtracts.
     */
    private boolean handleAdd(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_ADJUST)) {
            sender.sendMessage("§5You don't have permission to do that.");
            return true;
        }
        if (args.length < 4) {
            sender.sendMessage("§5Usage: /tomeadmin add <player|uuid> <material> <delta>");
            return true;
        }

        UUID targetId = resolveUuid(args[1]);
        if (targetId == null) {
            sender.sendMessage("§5Could not resolve player/uuid.");
            return true;
        }

        Material mat = Material.matchMaterial(args[2]);
        if (mat == null || mat == Material.AIR) {
            sender.sendMessage("§5Unknown material.");
            return true;
        }
        if (!plugin.isPocketStorableMaterial(mat)) {
            sender.sendMessage("§5Only placeable blocks can become Echoes.");
            return true;
        }

        int delta;
        try {
            delta = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§5Delta must be a number.");
            return true;
        }

        int prev = plugin.getStorageManager().getAmount(targetId, mat.name());
        // The reply prints prev -> next from fresh reads. An add of -50 against 30, for example,
        // shows whatever value storage settled on, and the audit records that real change.
        plugin.getStorageManager().addAmount(targetId, mat.name(), delta);
        int next = plugin.getStorageManager().getAmount(targetId, mat.name());

        plugin.getStorageManager().logAdminAudit(targetId, "ADD", mat.name(), next - prev, getActorUuid(sender), sender.getName());
        sender.sendMessage("§aUpdated §f" + mat.name() + "§a for §f" + prettyTarget(targetId) + "§a: §b" + prev + " §7-> §b" + next + "§a.");
        return true;
    }

    /**
     * Factory reset: wipes every stored amount for the target, then sets the upgraded slot count
     * back to the configured base and clears slot tracking. Finally it re-syncs the player's Tome
     * items so their displayed state matches the emptied ledger.
     */
    private boolean handleReset(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_RESET)) {
            sender.sendMessage("§5You don't have permission to do that.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§5Usage: /tomeadmin reset <player|uuid>");
            return true;
        }

        UUID targetId = resolveUuid(args[1]);
        if (targetId == null) {
            sender.sendMessage("§5Could not resolve player/uuid.");
            return true;
        }

        // The returned count of removed entries feeds the audit line below, where it is logged as
        // a negative delta.
        int removed = plugin.getStorageManager().clearAllAmounts(targetId);

        // Reset upgrades + slots
        FileConfiguration cfg = plugin.getConfig();
        // getDefaults can return null when no defaults were attached. That case uses 0 as the
        // fallback below.
        Configuration defs = null;
        try {
            defs = cfg.getDefaults();
        } catch (Throwable ignored) {
        }

        // getInt(path, def) returns def only when the path is missing. An explicit value in the
        // config file wins over the default.
        int baseSlots = cfg.getInt("pocket.slots.base", defs == null ? 0 : defs.getInt("pocket.slots.base"));
        int maxSlots = cfg.getInt("pocket.slots.max", defs == null ? 0 : defs.getInt("pocket.slots.max"));
        baseSlots = Math.max(0, baseSlots);
        maxSlots = Math.max(0, maxSlots);
        // A max of 0 is treated as "no cap". Otherwise base is clamped down to it: for example,
        // base 12 with max 9 resets the target to 9 slots.
        if (maxSlots > 0 && baseSlots > maxSlots) {
            baseSlots = maxSlots;
        }
        plugin.getStorageManager().setUpgradedSlotsExact(targetId, baseSlots);

        // Slot tracking may be absent; when present, every tracked slot material for the target is
        // cleared.
        if (plugin.getPocketTrackingManager() != null) {
            plugin.getPocketTrackingManager().clearAllSlots(targetId);
        }

        // Sync the player's Tome items to the stored slots.
        try {
            // Sync failures are swallowed, so the ledger reset and its audit entry still complete
            // even if the item update throws.
            plugin.syncPocketItemsToStoredSlots(targetId);
        } catch (Throwable ignored) {
        }

        plugin.getStorageManager().logAdminAudit(targetId, "RESET", null, -removed, getActorUuid(sender), sender.getName());
        sender.sendMessage("§aFactory reset Tome ledger for §f" + prettyTarget(targetId) + "§a.");
        return true;
    }

    private boolean handleMerge(CommandSender sender, String[] args) {
        // The word "confirm" in the third position selects the commit step. Otherwise the third
        // argument, if any, is read as a realm name for a preview.
        if (args.length >= 3 && "confirm".equalsIgnoreCase(args[2])) {
            return handleMergeConfirm(sender, args);
        }
        return handleMergePreview(sender, args);
    }

    /**
     * First step of the merge. It computes what cloning the server-mode ledger into the target's
     * player-mode ledger would change, shows it, and stores the snapshot for confirmation.
     */
    private boolean handleMergePreview(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_MERGE)) {
            sender.sendMessage("§5You don't have permission to do that.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§5Usage: /tomeadmin merge <player|uuid> [realm]");
            return true;
        }

        UUID targetId = resolveUuid(args[1]);
        if (targetId == null) {
            sender.sendMessage("§5Could not resolve player/uuid.");
            return true;
        }

        // The realm comes from the third argument, or from the default realm when that argument is
        // absent or blank.
        String realm = resolveMergeRealm(args, 2);
        MergePreview preview = buildMergePreview(targetId, realm);
        // Each server material type needs its own page. If that count exceeds pocket.slots.max,
        // any older pending preview for this key is dropped and nothing is stored.
        if (preview.requiredSlots > preview.configMaxSlots) {
            pendingMerges.remove(mergeKey(sender, targetId, preview.realm));
            sender.sendMessage("§5The server ledger has §f" + preview.requiredSlots + "§5 saved Echo types, but pocket.slots.max is §f" + preview.configMaxSlots + "§5.");
            sender.sendMessage("§7Update §fpocket.slots.max§7 to at least §f" + preview.requiredSlots + "§7, run §f/tomeadmin reload§7, then preview the merge again.");
            return true;
        }

        // Storing under the sender's key means only the same player (or the same named console
        // sender) can confirm this preview. A newer preview for the same key overwrites the old
        // one.
        pendingMerges.put(mergeKey(sender, targetId, preview.realm), preview);
        sendMergePreview(sender, preview);
        // The confirm hint always includes the realm explicitly, so copying it hits the same key
        // even if the default realm changes in the meantime.
        sender.sendMessage("§7Confirm within 2 minutes with: §f/tomeadmin merge " + prettyTarget(targetId) + " confirm " + preview.realm);
        return true;
    }

    private boolean handleMergeConfirm(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_MERGE)) {
            sender.sendMessage("§5You don't have permission to do that.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§5Usage: /tomeadmin merge <player|uuid> confirm [realm]");
            return true;
        }

        UUID targetId = resolveUuid(args[1]);
        if (targetId == null) {
            sender.sendMessage("§5Could not resolve player/uuid.");
            return true;
        }

        // In the confirm form the realm sits at index 3, after the "confirm" token. Omitting it
        // means the current default realm.
        String realm = resolveMergeRealm(args, 3);
        String key = mergeKey(sender, targetId, realm);
        MergePreview preview = pendingMerges.get(key);
        // A missing or stale snapshot is never applied. The admin must preview again, which
        // re-reads both ledgers.
        if (preview == null || preview.isExpired()) {
            pendingMerges.remove(key);
            sender.sendMessage("§5No fresh merge preview exists for that player and realm. Run §f/tomeadmin merge " + args[1] + " " + realm + "§5 first.");
            return true;
        }

        // The cap is read again at confirm time because a reload between preview and confirm may
        // have lowered pocket.slots.max.
        int currentMax = getConfiguredMaxSlots();
        if (preview.requiredSlots > currentMax) {
            pendingMerges.remove(key);
            sender.sendMessage("§5Cannot commit. The merge needs §f" + preview.requiredSlots + "§5 Pages, but pocket.slots.max is §f" + currentMax + "§5.");
            sender.sendMessage("§7Update the config, reload, and preview the merge again.");
            return true;
        }

        // The snapshot is applied as it was taken, not recomputed. Ledger changes made after the
        // preview are overwritten by the previewed server amounts.
        applyMergePreview(preview, sender);
        pendingMerges.remove(key);
        sender.sendMessage("§aCloned the server ledger into player mode for §f" + prettyTarget(targetId) + "§a.");
        sender.sendMessage("§7Unlocked Pages: §f" + preview.previousSlots + "§7 -> §f" + preview.requiredSlots);
        return true;
    }

    /**
     * Builds the snapshot from both tracking modes in one realm. Deltas are server minus player
     * per material, and only nonzero ones are kept. Example: server {STONE:64, DIRT:10} and player
     * {DIRT:4, SAND:3} give deltas DIRT +6, SAND -3, STONE +64, with 2 required slots.
     */
    private MergePreview buildMergePreview(UUID targetId, String realm) {
        realm = normalizeRealmName(realm);
        Map<String, Integer> server = sanitizeAmounts(plugin.getStorageManager().getAllNonZeroAmounts(PocketTrackingManager.TrackingMode.SERVER, realm, targetId));
        Map<String, Integer> player = sanitizeAmounts(plugin.getStorageManager().getAllNonZeroAmounts(PocketTrackingManager.TrackingMode.PLAYER, realm, targetId));
        Map<String, Integer> deltas = new LinkedHashMap<String, Integer>();

        // The union of both key sets, de-duplicated and then sorted case-insensitively. Deltas
        // therefore come out in alphabetical order.
        List<String> materials = new ArrayList<String>();
        materials.addAll(server.keySet());
        for (String material : player.keySet()) {
            if (!materials.contains(material)) {
                materials.add(material);
            }
        }
        materials.sort(String.CASE_INSENSITIVE_ORDER);

        for (String material : materials) {
            int next = server.getOrDefault(material, 0);
            int prev = player.getOrDefault(material, 0);
            int delta = next - prev;
            if (delta != 0) {
                deltas.put(material, delta);
            }
        }

        // previousSlots is only used for display and for the slots audit delta. The new slot count
        // is the number of distinct server materials, not a sum of amounts.
        int previousSlots = plugin.getStorageManager().getUpgradedSlots(realm, targetId);
        int requiredSlots = server.size();
        // The cap is captured here so the preview check and the preview message agree on the same
        // value.
        int configMaxSlots = getConfiguredMaxSlots();
        return new MergePreview(targetId, realm, server, player, deltas, previousSlots, requiredSlots, configMaxSlots);
    }

    /**
     * Prints the summary lines, then at most 12 deltas. With 15 deltas, 12 lines are shown
     * followed by "...and 3 more changes".
     */
    private void sendMergePreview(CommandSender sender, MergePreview preview) {
        sender.sendMessage("§dTome Merge Preview§7: §f" + prettyTarget(preview.targetId));
        sender.sendMessage("§7Realm: §f" + preview.realm);
        sender.sendMessage("§7Server Echo types: §f" + preview.requiredSlots + "§7 / Config max Pages: §f" + preview.configMaxSlots);
        sender.sendMessage("§7Unlocked Pages: §f" + preview.previousSlots + "§7 -> §f" + preview.requiredSlots);
        if (preview.deltas.isEmpty()) {
            sender.sendMessage("§8No stored Echo amount changes.");
            return;
        }

        int shown = 0;
        for (Map.Entry<String, Integer> entry : preview.deltas.entrySet()) {
            if (shown >= 12) {
                sender.sendMessage("§8...and " + (preview.deltas.size() - shown) + " more changes.");
                break;
            }
            int delta = entry.getValue() == null ? 0 : entry.getValue().intValue();
            String prefix = delta > 0 ? "+" : "";
            // Gains are shown in green with a "+" sign. Losses carry their own minus sign from the
            // number and are shown in the loss colour.
            sender.sendMessage((delta > 0 ? "§a" : "§5") + prefix + delta + " " + entry.getKey());
            shown++;
        }
    }

    /**
     * Commits a preview in a fixed order: remove player-mode materials absent on the server, write
     * every server amount, set the slot count exactly, rebuild slot tracking, sync items, and
     * finally write the audit entries.
     */
    private void applyMergePreview(MergePreview preview, CommandSender sender) {
        UUID targetId = preview.targetId;
        String realm = preview.realm;
        StorageManager storage = plugin.getStorageManager();
        PocketTrackingManager tracking = plugin.getPocketTrackingManager();

        // Materials only the player-mode ledger held are cleared explicitly. Setting the server
        // amounts alone would leave them behind.
        for (String material : preview.playerAmounts.keySet()) {
            if (!preview.serverAmounts.containsKey(material)) {
                storage.clearMaterialAmount(PocketTrackingManager.TrackingMode.PLAYER, realm, targetId, material);
            }
        }

        for (Map.Entry<String, Integer> entry : preview.serverAmounts.entrySet()) {
            storage.setAmount(PocketTrackingManager.TrackingMode.PLAYER, realm, targetId, entry.getKey(), entry.getValue().intValue());
        }
        // The slot count is set exactly, so it can go down as well as up. For example, 9 unlocked
        // pages with 4 server materials ends at 4.
        storage.setUpgradedSlotsExact(realm, targetId, preview.requiredSlots);

        // Tracked slots are rebuilt from 0 in serverAmounts order, which is alphabetical. A name
        // that matchMaterial cannot resolve is skipped without using up a slot index.
        if (tracking != null) {
            tracking.clearAllSlots(realm, targetId);
            int slot = 0;
            for (String materialName : preview.serverAmounts.keySet()) {
                Material material = Material.matchMaterial(materialName);
                if (material == null) {
                    continue;
                }
                tracking.setSlotMaterial(realm, targetId, slot, material);
                slot++;
            }
        }

        // Item sync errors are swallowed, so the audit entries below are written even if the sync
        // throws.
        try {
            plugin.syncPocketItemsToStoredSlots(targetId);
        } catch (Throwable ignored) {
        }

        // One audit entry per nonzero material delta, then one for the slot change. An empty
        // preview still logs the slots entry, possibly with delta 0.
        for (Map.Entry<String, Integer> entry : preview.deltas.entrySet()) {
            plugin.getStorageManager().logAdminAudit(
                    targetId,
                    "MERGE_SERVER_TO_PLAYER",
                    entry.getKey(),
                    entry.getValue() == null ? 0 : entry.getValue().intValue(),
                    getActorUuid(sender),
                    sender.getName()
            );
        }
        plugin.getStorageManager().logAdminAudit(
                targetId,
                "MERGE_SERVER_TO_PLAYER_SLOTS",
                null,
                preview.requiredSlots - preview.previousSlots,
                getActorUuid(sender),
                sender.getName()
        );
    }

    /**
     * Keeps only positive amounts for materials the plugin considers storable, in case-insensitive
     * name order. The LinkedHashMap preserves that order for everything downstream. Null or empty
     * input yields an immutable empty map.
     */
    private Map<String, Integer> sanitizeAmounts(Map<String, Integer> input) {
        if (input == null || input.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Integer> out = new LinkedHashMap<String, Integer>();
        List<String> materials = new ArrayList<String>(input.keySet());
        materials.sort(String.CASE_INSENSITIVE_ORDER);
        for (String material : materials) {
            if (material == null) {
                continue;
            }
            // A null amount counts as 0 and is dropped by the check below together with negatives.
            int amount = input.get(material) == null ? 0 : input.get(material).intValue();
            if (amount <= 0 || !plugin.isPocketStorableMaterial(Material.matchMaterial(material))) {
                continue;
            }
            out.put(material, amount);
        }
        return out;
    }

    /**
     * Reads pocket.slots.max with fallbacks: the config value, then the attached default, then 9.
     * Negative results become 0. Any exception also yields 0, which makes every merge needing at
     * least one page fail the cap check.
     */
    private int getConfiguredMaxSlots() {
        try {
            FileConfiguration cfg = plugin.getConfig();
            Configuration defs = cfg.getDefaults();
            int fallback = defs == null ? 9 : defs.getInt("pocket.slots.max", 9);
            return Math.max(0, cfg.getInt("pocket.slots.max", fallback));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Consoles have no UUID, so they are keyed by "console:" plus the sender name. The realm is
     * lowercased so that "Nether" and "nether" address the same pending preview.
     */
    private String mergeKey(CommandSender sender, UUID targetId, String realm) {
        String actor = getActorUuid(sender) == null ? "console:" + sender.getName() : getActorUuid(sender).toString();
        return actor + ":" + targetId + ":" + normalizeRealmName(realm).toLowerCase(Locale.ROOT);
    }

    /**
     * Blank or missing arguments fall back to the default realm. If looking that up throws, the
     * literal "default" is used.
     */
    private String resolveMergeRealm(String[] args, int index) {
        if (args != null && args.length > index && args[index] != null && !args[index].trim().isEmpty()) {
            return normalizeRealmName(args[index]);
        }
        try {
            return normalizeRealmName(plugin.getDefaultRiftRealmName());
        } catch (Throwable ignored) {
            return "default";
        }
    }

    /**
     * Blank input becomes the configured default realm name. Other input is trimmed and has every
     * '|' replaced with '_', so the name never carries that character into keys or config paths.
     */
    private String normalizeRealmName(String realm) {
        if (realm == null || realm.trim().isEmpty()) {
            try {
                return plugin == null ? "default" : plugin.getDefaultRiftRealmName();
            } catch (Throwable ignored) {
                return "default";
            }
        }
        return realm.trim().replace('|', '_');
    }

    /**
     * Realm names for tab completion. When none are configured, the default realm is offered alone
     * so the list is never empty.
     */
    private List<String> configuredRealmNames() {
        List<String> out = new ArrayList<String>(plugin.getConfiguredRiftRealmNames());
        if (out.isEmpty()) {
            out.add(normalizeRealmName(plugin == null ? "default" : plugin.getDefaultRiftRealmName()));
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Resolution order: UUID text, exact online name, cached offline lookup, then
     * getOfflinePlayer. The last step is accepted only for players who are online or have played
     * before, so unknown names return null instead of an unrelated UUID.
     */
    private UUID resolveUuid(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
        }

        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            return online.getUniqueId();
        }

        // Prefer the cached lookup when the server offers it, then fall back to getOfflinePlayer.
        try {
            // getOfflinePlayerIfCached is looked up reflectively because not every server API has
            // it. When it is absent, the exception is ignored and the next step runs.
            Method m = Bukkit.class.getMethod("getOfflinePlayerIfCached", String.class);
            Object o = m.invoke(null, input);
            if (o instanceof OfflinePlayer) {
                OfflinePlayer cached = (OfflinePlayer) o;
                if (cached.getUniqueId() != null) {
                    return cached.getUniqueId();
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            @SuppressWarnings("deprecation")
            OfflinePlayer off = Bukkit.getOfflinePlayer(input);
            if (off != null && (off.isOnline() || off.hasPlayedBefore())) {
                return off.getUniqueId();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Display name for a UUID, trying online players, then the offline record's name, and finally
     * the UUID text itself.
     */
    private String resolveName(UUID uuid) {
        try {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) {
                return online.getName();
            }
        } catch (Throwable ignored) {
        }
        try {
            OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
            if (off != null && off.getName() != null) {
                return off.getName();
            }
        } catch (Throwable ignored) {
        }
        return uuid == null ? null : uuid.toString();
    }

    /**
     * Used in replies and in the confirm hint. It yields a name when one is known, otherwise the
     * UUID string.
     */
    private String prettyTarget(UUID uuid) {
        String name = resolveName(uuid);
        return name == null ? String.valueOf(uuid) : name;
    }

    /**
     * Null for the console or command blocks. Audit entries then carry only the sender name, and
     * mergeKey uses its console form.
     */
    private UUID getActorUuid(CommandSender sender) {
        if (sender instanceof Player) {
            return ((Player) sender).getUniqueId();
        }
        return null;
    }

    /**
     * Any one of the three nodes grants reload. A null sender, or a permission check that throws,
     * counts as denied.
     */
    private boolean hasReloadPermission(CommandSender sender) {
        if (sender == null) {
            return false;
        }

        // Accept the dedicated admin node or either of the reload aliases.
        try {
            return sender.hasPermission(PERM_RELOAD)
                    || sender.hasPermission(PERM_RELOAD_ALIAS)
                    || sender.hasPermission(PERM_LEGACY_RELOAD_ALIAS);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Suggestions mirror the handlers' permission gates, so a sender is only offered subcommands
     * and arguments they could actually run. Results always pass through filterPrefix for
     * case-insensitive prefix matching and sorting.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args == null || args.length == 0) {
            return Collections.emptyList();
        }
        // First-word suggestions. inspect/open are offered only to players, matching
        // handleInspect's player-only rule.
        if (args.length == 1) {
            List<String> out = new ArrayList<String>();
            if (hasReloadPermission(sender)) {
                out.add("reload");
            }
            if (sender instanceof Player && sender.hasPermission(PERM_INSPECT)) {
                out.add("inspect");
                out.add("open");
            }
            if (sender.hasPermission(PERM_ADJUST)) {
                out.add("set");
                out.add("add");
            }
            if (sender.hasPermission(PERM_RESET)) {
                out.add("reset");
            }
            if (sender.hasPermission(PERM_MERGE)) {
                out.add("merge");
            }
            if (sender.hasPermission(PERM_REALMS)) {
                out.add("realm");
            }
            return filterPrefix(out, args[0]);
        }

        String sub = String.valueOf(args[0]).toLowerCase(Locale.ROOT);
        // The "realms" alias completes too, although only "realm" is suggested at the first
        // position. The "setworld" alias is likewise completed below but not suggested.
        if (("realm".equals(sub) || "realms".equals(sub)) && sender.hasPermission(PERM_REALMS)) {
            if (args.length == 2) {
                List<String> out = new ArrayList<String>();
                out.add("list");
                out.add("show");
                out.add("create");
                out.add("delete");
                out.add("default");
                out.add("setrealm");
                out.add("clearworld");
                out.add("allow");
                return filterPrefix(out, args[1]);
            }

            String action = String.valueOf(args[1]).toLowerCase(Locale.ROOT);
            // These actions take one realm as their third argument, so realm names are offered
            // only at that exact position.
            if (("show".equals(action) || "default".equals(action) || "delete".equals(action)) && args.length == 3) {
                return filterPrefix(configuredRealmNames(), args[2]);
            }
            if ("setrealm".equals(action) || "setworld".equals(action)) {
                if (args.length == 3) {
                    return completeRealmWorldNames(args[2]);
                }
                if (args.length == 4) {
                    return filterPrefix(configuredRealmNames(), args[3]);
                }
            }
            if ("clearworld".equals(action) && args.length == 3) {
                return completeRealmWorldNames(args[2]);
            }
            if ("allow".equals(action)) {
                if (args.length == 3) {
                    return filterPrefix(configuredRealmNames(), args[2]);
                }
                if (args.length == 4) {
                    return filterPrefix(plugin.getKnownRiftRealmFeatures(), args[3]);
                }
                if (args.length == 5) {
                    return filterPrefix(Arrays.asList("true", "false"), args[4]);
                }
            }
        }

        if (("inspect".equals(sub) || "open".equals(sub)) && sender instanceof Player && sender.hasPermission(PERM_INSPECT)) {
            if (args.length == 2) {
                // Online player names are offered together with the "riftlink" keyword, and both
                // are filtered by what has been typed so far.
                List<String> out = new ArrayList<String>(completeOnlinePlayers(args[1]));
                out.add("riftlink");
                return filterPrefix(out, args[1]);
            }
            if (args.length == 3 && "riftlink".equalsIgnoreCase(args[1])) {
                return completePartyNames(args[2]);
            }
        }

        if ("reset".equals(sub) && args.length == 2 && sender.hasPermission(PERM_RESET)) {
            return completeOnlinePlayers(args[1]);
        }

        if ("merge".equals(sub) && args.length == 2 && sender.hasPermission(PERM_MERGE)) {
            return completeOnlinePlayers(args[1]);
        }

        // The third merge argument can be either the confirm keyword or a preview realm, so both
        // are offered together.
        if ("merge".equals(sub) && args.length == 3 && sender.hasPermission(PERM_MERGE)) {
            List<String> out = new ArrayList<String>();
            out.add("confirm");
            out.addAll(configuredRealmNames());
            return filterPrefix(out, args[2]);
        }

        if ("merge".equals(sub) && args.length == 4 && sender.hasPermission(PERM_MERGE)
                && "confirm".equalsIgnoreCase(args[2])) {
            return filterPrefix(configuredRealmNames(), args[3]);
        }

        // Player names at position two and storable material names at position three. The amount
        // or delta at position four gets no suggestions.
        if (("set".equals(sub) || "add".equals(sub)) && sender.hasPermission(PERM_ADJUST)) {
            if (args.length == 2) {
                return completeOnlinePlayers(args[1]);
            }
            if (args.length == 3) {
                return completeStorableMaterials(args[2]);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Only online players are suggested, although the handlers also accept offline names and
     * UUIDs.
     */
    private List<String> completeOnlinePlayers(String prefix) {
        List<String> out = new ArrayList<String>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null) {
                continue;
            }
            String name = player.getName();
            if (name == null || name.isEmpty()) {
                continue;
            }
            out.add(name);
        }
        return filterPrefix(out, prefix);
    }

    /**
     * Scans every Material constant and keeps those the plugin considers storable, so this list
     * matches what set and add will accept.
     */
    private List<String> completeStorableMaterials(String prefix) {
        List<String> out = new ArrayList<String>();
        for (Material material : Material.values()) {
            if (!plugin.isPocketStorableMaterial(material)) {
                continue;
            }
            out.add(material.name());
        }
        return filterPrefix(out, prefix);
    }

    /**
     * Suggests display names of known parties. Ids whose record lookup returns null are skipped.
     */
    private List<String> completePartyNames(String prefix) {
        PartyManager partyManager = plugin.getPartyManager();
        if (partyManager == null) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<String>();
        // The id collection is copied before iterating, so the loop works on a snapshot rather
        // than the manager's live collection.
        for (String partyId : new ArrayList<String>(plugin.getPartyManager().getAllPartyIds())) {
            PartyManager.PartyRecord record = partyManager.getPartyById(partyId);
            if (record == null) {
                continue;
            }
            out.add(record.name());
        }
        return filterPrefix(out, prefix);
    }

    /**
     * Joins args from startIndex with single spaces, trimming each token and skipping blank ones.
     * It returns "" when startIndex is past the end.
     */
    private String joinArgs(String[] args, int startIndex) {
        if (args == null || startIndex >= args.length) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = startIndex; i < args.length; i++) {
            if (args[i] == null || args[i].trim().isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(args[i].trim());
        }
        return out.toString();
    }

    /**
     * Suggests loaded world names plus worlds mapped in realms.yml, so unloaded but configured
     * worlds can still be completed. The LinkedHashSet drops duplicates.
     */
    private List<String> completeRealmWorldNames(String prefix) {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        try {
            for (World world : Bukkit.getWorlds()) {
                if (world == null || world.getName() == null || world.getName().isEmpty()) {
                    continue;
                }
                out.add(world.getName());
            }
        } catch (Throwable ignored) {
        }
        for (String realm : plugin.getConfiguredRiftRealmNames()) {
            out.addAll(plugin.getWorldsForRiftRealm(realm));
        }
        return filterPrefix(new ArrayList<String>(out), prefix);
    }

    /**
     * Drops nulls and keeps values whose lowercase form starts with the lowercase prefix. An empty
     * or null prefix keeps everything. The result is a new list sorted case-insensitively.
     */
    private List<String> filterPrefix(List<String> values, String prefix) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        String needle = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<String>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (!needle.isEmpty() && !value.toLowerCase(Locale.ROOT).startsWith(needle)) {
                continue;
            }
            out.add(value);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Immutable snapshot of one merge preview, plus its creation time for expiry. The maps are
     * copied and wrapped read-only, so later edits to the caller's maps cannot change what a
     * confirm applies.
     */
    private static final class MergePreview {
        private final UUID targetId;
        private final String realm;
        private final Map<String, Integer> serverAmounts;
        private final Map<String, Integer> playerAmounts;
        private final Map<String, Integer> deltas;
        private final int previousSlots;
        private final int requiredSlots;
        private final int configMaxSlots;
        private final long createdAtMillis;

        private MergePreview(UUID targetId,
                             String realm,
                             Map<String, Integer> serverAmounts,
                             Map<String, Integer> playerAmounts,
                             Map<String, Integer> deltas,
                             int previousSlots,
                             int requiredSlots,
                             int configMaxSlots) {
            this.targetId = targetId;
            // Guards direct construction: a blank realm falls back to the literal "default".
            this.realm = realm == null || realm.trim().isEmpty() ? "default" : realm;
            this.serverAmounts = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(serverAmounts));
            // Player amounts only need membership checks during apply, so insertion order is not
            // kept. Server amounts and deltas keep their alphabetical order for slot assignment
            // and display.
            this.playerAmounts = Collections.unmodifiableMap(new HashMap<String, Integer>(playerAmounts));
            this.deltas = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(deltas));
            this.previousSlots = previousSlots;
            this.requiredSlots = requiredSlots;
            this.configMaxSlots = configMaxSlots;
            this.createdAtMillis = System.currentTimeMillis();
        }

        /**
         * True once more than MERGE_PREVIEW_TTL_MILLIS has passed since construction. Expiry is
         * only checked when a confirm is attempted.
         */
        private boolean isExpired() {
            return System.currentTimeMillis() - createdAtMillis > MERGE_PREVIEW_TTL_MILLIS;
        }
    }
}
