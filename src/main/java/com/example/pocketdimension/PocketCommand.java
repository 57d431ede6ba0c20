/*
 * Routes the /tome command and its tab completion. onCommand dispatches on the first argument to
 * handlers that give the Tome item, list the ten largest stored totals, switch per-player cull and
 * sound settings, or manage Riftlink parties through PartyManager. Handlers check sender type,
 * permissions and plugin readiness before acting, reply by chat, and return true on every path, so
 * Bukkit does not print its own usage text. Leaving and disbanding a Riftlink take two calls: the
 * first records a 30-second deadline in one of two maps held by this instance, and a later call
 * with "confirm" acts only while that deadline is still live.
 */
package com.example.pocketdimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Command handler.
 *
 * Commands:
 * - /tome                -> show usage
 * - /tome give [player]  -> give Tome (self if no player)
 * - /tome leaderboard    -> show top-10 leaderboard
 * - /tome cull [mode]    -> toggle/set cull-overflow mode (on|off|status)
 * - /tome sound [mode]   -> toggle/set sound effects mode (on|off|status)
 * - /tome riftlink ...   -> party management
 */
public class PocketCommand implements TabExecutor {
    /**
     * Permission nodes. PERM_USE is also required for every Riftlink action.
     */
    private static final String PERM_GIVE_SELF = "tomeofechoes.admin.give.self";
    private static final String PERM_GIVE_OTHERS = "tomeofechoes.admin.give.others";
    private static final String PERM_LEADERBOARD = "tomeofechoes.leaderboard";
    private static final String PERM_CULL = "tomeofechoes.cull";
    private static final String PERM_USE = "tomeofechoes.use";
    private static final String PERM_RIFTLINK_USE = "tomeofechoes.riftlink.use";
    private static final String PERM_RIFTLINK_CREATE = "tomeofechoes.riftlink.create";
    private static final String PERM_RIFTLINK_INVITE = "tomeofechoes.riftlink.invite";
    private static final String PERM_RIFTLINK_ACCEPT = "tomeofechoes.riftlink.accept";
    private static final String PERM_RIFTLINK_INFO = "tomeofechoes.riftlink.info";
    private static final String PERM_RIFTLINK_MEMBERS = "tomeofechoes.riftlink.members";
    private static final String PERM_RIFTLINK_LEAVE = "tomeofechoes.riftlink.leave";
    private static final String PERM_RIFTLINK_DISBAND = "tomeofechoes.riftlink.disband";
    private static final String PERM_RIFTLINK_KICK = "tomeofechoes.riftlink.kick";
    private static final String PERM_RIFTLINK_ADMIN = "tomeofechoes.riftlink.admin";
    private static final String PERM_RIFTLINK_TRANSFER = "tomeofechoes.riftlink.transfer";
    private static final String PERM_RIFTLINK_RENAME = "tomeofechoes.riftlink.rename";
    /**
     * Equals 30,000 ms. It is added to the current time when a confirmation is requested, and
     * hasLiveConfirmation compares that deadline against the clock.
     */
    private static final long CONFIRM_WINDOW_MILLIS = TimeUnit.SECONDS.toMillis(30L);

    /**
     * Maps a player's UUID to the epoch-millisecond deadline for confirming a leave. Entries live
     * only in memory on this instance, are overwritten by each new request, and are removed on a
     * successful confirm, a create, an accept, or when they are found expired.
     */
    private final Map<UUID, Long> pendingLeaveConfirmByPlayer = new HashMap<>();
    /**
     * Same layout as the leave map, used only by disband, which is owner-only.
     * clearPartyConfirmations empties both maps for a player at once, so a pending leave and a
     * pending disband never outlive each other's completion.
     */
    private final Map<UUID, Long> pendingDisbandConfirmByPlayer = new HashMap<>();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, the sender only sees the one-line summary; no permission check is
        // needed to read it.
        if (args.length <= 0) {
            sender.sendMessage("§dTome of Echoes§7: /tome give [player] | /tome leaderboard | /tome cull [on|off|status] | /tome sound [on|off|status] | /tome riftlink ...");
            return true;
        }

        // A null first argument becomes the empty string so the equals chain below falls through
        // to the unknown-command reply and never throws. "sound" and "sounds" route to the same
        // handler.
        String sub = args[0] == null ? "" : args[0].toLowerCase();
        if ("give".equals(sub)) return handleGive(sender, args);
        if ("leaderboard".equals(sub)) return handleLeaderboard(sender);
        if ("cull".equals(sub)) return handleCull(sender, args);
        if ("sound".equals(sub) || "sounds".equals(sub)) return handleSound(sender, args);
        if ("riftlink".equals(sub)) return handleParty(sender, args);

        sender.sendMessage("§5Unknown command. Use: /tome give [player] | /tome leaderboard | /tome cull [on|off|status] | /tome sound [on|off|status] | /tome riftlink ...");
        return true;
    }

    /**
     * Every Riftlink action needs a player and a ready PartyManager, checked here once before the
     * action switch so individual handlers can assume both.
     */
    private boolean handleParty(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§5This command must be run by a player.");
            return true;
        }
        Player player = (Player) sender;

        PocketPlugin plugin = PocketPlugin.getInstance();
        PartyManager partyManager = plugin == null ? null : plugin.getPartyManager();
        if (plugin == null || partyManager == null) {
            player.sendMessage("§5The Riftlink ledger is not ready.");
            return true;
        }

        // The action is lower-cased with Locale.ROOT so matching does not depend on the server
        // locale. A missing action becomes "" and maps to no action-specific permission node.
        String action = args.length >= 2 && args[1] != null ? args[1].toLowerCase(Locale.ROOT) : "";
        // The permission check runs before the bare "/tome riftlink" usage branch. With action ""
        // only the two base nodes are tested, so a player lacking them gets the denial message
        // instead of the usage list. An unrecognised action also passes this check and reaches the
        // default branch.
        if (!requirePartyPermission(player, action)) return true;
        if (args.length == 1) {
            sendPartyUsage(player);
            return true;
        }

        // "rename" and "name" share one handler and one permission node; any other word falls to
        // the usage list.
        switch (action) {
            case "create":
                return handlePartyCreate(player, partyManager, args);
            case "invite":
                return handlePartyInvite(player, partyManager, args);
            case "accept":
                return handlePartyAccept(player, partyManager);
            case "info":
                return handlePartyInfo(player, partyManager);
            case "members":
                return handlePartyMembers(player, partyManager);
            case "leave":
                return handlePartyLeave(player, partyManager, args);
            case "disband":
                return handlePartyDisband(player, partyManager, args);
            case "kick":
                return handlePartyKick(player, partyManager, args);
            case "admin":
                return handlePartyAdmin(player, partyManager, args);
            case "transfer":
                return handlePartyTransfer(player, partyManager, args);
            case "rename":
            case "name":
                return handlePartyRename(player, partyManager, args);
            default:
                sendPartyUsage(player);
                return true;
        }
    }

    /**
     * /tome sound [on|off|status]
     */
    private boolean handleSound(CommandSender sender, String[] args) {
        // Sound preference is stored per player UUID, so console senders are turned away.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§5This command must be run by a player.");
            return true;
        }

        Player player = (Player) sender;
        if (!sender.hasPermission(PERM_USE)) {
            sender.sendMessage("§5You do not have permission to tune the Tome.");
            return true;
        }

        PocketPlugin plugin = PocketPlugin.getInstance();
        if (plugin == null || plugin.getStorageManager() == null) {
            sender.sendMessage("§5The Rift ledger is not ready.");
            return true;
        }

        // The stored value is read before parsing so both the status reply and the bare toggle can
        // use it.
        boolean current = plugin.getStorageManager().isSoundEffectsEnabled(player.getUniqueId());
        String mode = args.length >= 2 && args[1] != null ? args[1].toLowerCase(Locale.ROOT) : "";

        if ("status".equals(mode)) {
            sendSoundStatus(player, current);
            return true;
        }

        boolean next;
        // Mode parsing: "on"/"enable"/"enabled" force true, "off"/"disable"/"disabled" force
        // false, and an empty mode flips the stored value. For example, with sounds currently on,
        // "/tome sound" stores false. Any other word prints usage and leaves the setting
        // untouched.
        if ("on".equals(mode) || "enable".equals(mode) || "enabled".equals(mode)) {
            next = true;
        } else if ("off".equals(mode) || "disable".equals(mode) || "disabled".equals(mode)) {
            next = false;
        } else if (!mode.isEmpty()) {
            sender.sendMessage("§5Usage: /tome sound [on|off|status]");
            return true;
        } else {
            next = !current;
        }

        // The new value is written before the status message is sent, so the reply reflects what
        // was stored.
        plugin.getStorageManager().setSoundEffectsEnabled(player.getUniqueId(), next);
        sendSoundStatus(player, next);
        return true;
    }

    /**
     * Both branches end with the same hint line about toggling.
     */
    private void sendSoundStatus(Player player, boolean enabled) {
        if (enabled) {
            player.sendMessage("§aThe Tome hums again. Its sounds are enabled.");
        } else {
            player.sendMessage("§5The Tome falls silent. Its sounds are disabled.");
        }
        player.sendMessage("§8Use /tome sound to toggle this at any time.");
    }

    /**
     * /tome cull [on|off|status]
     */
    private boolean handleCull(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§5This command must be run by a player.");
            return true;
        }

        Player player = (Player) sender;
        if (!sender.hasPermission(PERM_CULL)) {
            sender.sendMessage("§5You do not have permission to cull excess Echoes.");
            return true;
        }

        PocketPlugin plugin = PocketPlugin.getInstance();
        if (plugin == null || plugin.getStorageManager() == null) {
            sender.sendMessage("§5The Rift ledger is not ready.");
            return true;
        }

        // A Page limit of zero or less means there is no per-material cap, so culling has nothing
        // to act on and the setting is not shown or changed.
        int max = plugin.getPocketItemMax();
        if (max <= 0) {
            player.sendMessage("§8The Rift is endless. There is nothing to cull.");
            return true;
        }

        // The realm check comes after the limit check, so in an unlimited setup the player sees
        // the endless message even in a realm that forbids culling.
        if (!plugin.isRealmCullAllowed(player)) {
            player.sendMessage("§5The Tome will not cull Echoes in this realm.");
            return true;
        }

        boolean current = plugin.getStorageManager().isCullOverflowEnabled(player.getUniqueId());
        String mode = args.length >= 2 && args[1] != null ? args[1].toLowerCase(Locale.ROOT) : "";

        if ("status".equals(mode)) {
            sendCullStatus(player, current);
            return true;
        }

        boolean next;
        // Same three-way parsing as the sound handler: explicit on or off, an empty mode toggles,
        // anything else prints usage without writing.
        if ("on".equals(mode) || "enable".equals(mode) || "enabled".equals(mode)) {
            next = true;
        } else if ("off".equals(mode) || "disable".equals(mode) || "disabled".equals(mode)) {
            next = false;
        } else if (!mode.isEmpty()) {
            sender.sendMessage("§5Usage: /tome cull [on|off|status]");
            return true;
        } else {
            next = !current;
        }

        plugin.getStorageManager().setCullOverflowEnabled(player.getUniqueId(), next);
        sendCullStatus(player, next);
        return true;
    }

    private void sendCullStatus(Player player, boolean enabled) {
        PocketPlugin plugin = PocketPlugin.getInstance();
        // The limit is fetched again here because this helper has no plugin argument; if the
        // plugin instance is gone it reports -1 rather than failing.
        int max = plugin == null ? -1 : plugin.getPocketItemMax();
        if (enabled) {
            player.sendMessage("§aThe Tome will release excess Echoes beyond a full Page.");
        } else {
            player.sendMessage("§5The Tome will not release excess Echoes; what cannot be remembered remains with you.");
        }
        player.sendMessage("§8Current Page limit: " + max + " Echoes per material.");
    }

    private boolean handleLeaderboard(CommandSender sender) {
        // Unlike give, leaderboard works from the console, and the realm restriction below applies
        // only when the sender is a player.
        if (!sender.hasPermission(PERM_LEADERBOARD)) {
            sender.sendMessage("§5You do not have permission to view the leaderboard.");
            return true;
        }

        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (!PocketPlugin.getInstance().isRealmLeaderboardAllowed(player)) {
                sender.sendMessage("§5The Tome's ledger cannot be read in this realm.");
                return true;
            }
        }

        // Asks storage for at most ten entries, already ordered; the list index becomes the
        // displayed rank, so entry 0 prints as "#1".
        List<Map.Entry<UUID, Integer>> sorted = PocketPlugin.getInstance().getStorageManager().getTopTotals(10);
        if (sorted.isEmpty()) {
            sender.sendMessage("§6§l--- Rift Ledger ---");
            sender.sendMessage("§7The ledger is blank.");
            return true;
        }

        sender.sendMessage("§6§l--- Rift Ledger (Total Stored) ---");
        for (int i = 0; i < sorted.size(); i++) {
            Map.Entry<UUID, Integer> entry = sorted.get(i);
            UUID uuid = entry.getKey();
            int total = entry.getValue();
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            // Players whose name is not known to the server are shown by UUID string instead.
            String name = offlinePlayer.getName() != null ? offlinePlayer.getName() : uuid.toString();
            sender.sendMessage("§e#" + (i + 1) + " §a" + name + " §7- §b" + total);
        }
        return true;
    }

    private boolean handleGive(CommandSender sender, String[] args) {
        Player target = null;
        // With no target argument the Tome goes to the sender, which requires a player and the
        // self-give node. Naming any player, even oneself, needs the give-others node instead.
        if (args.length < 2) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§5Console must specify a player: /tome give <player>");
                return true;
            }
            if (!sender.hasPermission(PERM_GIVE_SELF)) {
                sender.sendMessage("§5You don't have permission to do that.");
                return true;
            }
            target = (Player) sender;
        } else {
            if (!sender.hasPermission(PERM_GIVE_OTHERS)) {
                sender.sendMessage("§5You don't have permission to do that.");
                return true;
            }

            String name = args[1];
            if (name == null || name.isEmpty()) {
                sender.sendMessage("§5Usage: /tome give <player>");
                return true;
            }

            // An exact name match is tried first; Bukkit's getPlayer(String) then allows a partial
            // name match among online players, so a short prefix can still find someone.
            target = Bukkit.getPlayerExact(name);
            if (target == null) target = Bukkit.getPlayer(name);
            if (target == null || !target.isOnline()) {
                sender.sendMessage("§5That player is not online.");
                return true;
            }
        }

        // Prevent duplicates (best-effort)
        try {
            // Scans the target's inventory contents and refuses to give a second Tome if
            // PocketItem recognises any stack. A failure while scanning is ignored and the give
            // continues.
            for (ItemStack it : target.getInventory().getContents()) {
                if (PocketItem.isPocketItem(it)) {
                    sender.sendMessage("§e" + target.getName() + " already carries a §5Tome of Echoes§e.");
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // If inventory scanning fails for some reason, proceed.
        }

        // The item is built after the duplicate check, with its page count taken from the
        // recipient's stored upgrades.
        ItemStack pocket = createPocketFor(target.getUniqueId());

        try {
            // addItem returns the stacks that did not fit, keyed by argument index. Each leftover
            // is dropped at the player's feet so a full inventory does not lose the Tome.
            Map<Integer, ItemStack> leftover = target.getInventory().addItem(pocket);
            if (!leftover.isEmpty()) {
                for (ItemStack rem : leftover.values()) {
                    if (rem == null) continue;
                    target.getWorld().dropItemNaturally(target.getLocation(), rem);
                }
            }
        } catch (Throwable ignored) {
            try {
                // If adding to the inventory threw, the whole item is dropped at the player's
                // location instead; a failure there is swallowed as well.
                target.getWorld().dropItemNaturally(target.getLocation(), pocket);
            } catch (Throwable ignored2) {
                // ignore
            }
        }

        target.sendMessage("§aYou received the §5Tome of Echoes§a.");
        target.sendMessage("§7Its pages listen where the End begins.");
        target.sendMessage("§8§oShift-left-click to open.");
        // The sender's confirmation depends on whether the sender and the target are the same
        // player; the console always gets the "Gave a Tome to" form.
        if (sender instanceof Player) {
            if (((Player) sender).getUniqueId().equals(target.getUniqueId())) {
                sender.sendMessage("§aTome given.");
            } else {
                sender.sendMessage("§aGave a Tome to §f" + target.getName() + "§a.");
            }
        } else {
            sender.sendMessage("§aGave a Tome to §f" + target.getName() + "§a.");
        }
        return true;
    }

    /**
     * Builds a fresh Tome and sets its page count to the player's stored upgrade, clamped between
     * the configured base and maximum. Any exception leaves the item as PocketItem.create()
     * produced it.
     */
    private ItemStack createPocketFor(UUID playerId) {
        ItemStack out = PocketItem.create();
        try {
            PocketPlugin plugin = PocketPlugin.getInstance();
            if (plugin != null && playerId != null) {
                // Both config values are raised to at least 1, so a zero or negative setting
                // cannot yield a Tome with no pages.
                int baseSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
                int maxSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.max", 9));
                int stored = plugin.getStorageManager() == null ? 0 : plugin.getStorageManager().getUpgradedSlots(playerId);
                // The stored count is clamped into [base, max]. With base 1 and max 9, stored 0
                // gives 1, stored 4 gives 4, and stored 12 gives 9. If base exceeds max, max wins:
                // base 5, max 3 gives 3.
                int desired = Math.min(maxSlots, Math.max(baseSlots, stored));
                // Slots are only set on an item PocketItem treats as a normal Tome, so other
                // variants keep their own page count.
                if (PocketItem.isPocketItem(out) && PocketItem.isNormalPocket(out)) {
                    PocketItem.setSlots(out, desired);
                }
            }
        } catch (Throwable ignored) {
            // best-effort
        }
        return out;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args == null || args.length == 0) return Collections.emptyList();

        // The first word only lists subcommands the sender holds a node for; "give" appears with
        // either give node, and "riftlink" needs both PERM_USE and the Riftlink use node.
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            if (sender.hasPermission(PERM_GIVE_SELF) || sender.hasPermission(PERM_GIVE_OTHERS)) out.add("give");
            if (sender.hasPermission(PERM_LEADERBOARD)) out.add("leaderboard");
            if (sender.hasPermission(PERM_CULL)) out.add("cull");
            if (sender.hasPermission(PERM_USE)) out.add("sound");
            if (sender.hasPermission(PERM_USE) && sender.hasPermission(PERM_RIFTLINK_USE)) out.add("riftlink");
            return filterPrefix(out, args[0]);
        }

        String sub = args[0] == null ? "" : args[0].toLowerCase(Locale.ROOT);

        // Player names are suggested for give only to senders who can give to others; completion
        // for later words returns nothing.
        if ("give".equals(sub) && args.length == 2 && sender.hasPermission(PERM_GIVE_OTHERS)) {
            return completeOnlinePlayers(args[1]);
        }

        if ("cull".equals(sub) && args.length == 2 && sender.hasPermission(PERM_CULL)) {
            List<String> out = new ArrayList<>();
            out.add("on");
            out.add("off");
            out.add("status");
            return filterPrefix(out, args[1]);
        }

        if (("sound".equals(sub) || "sounds".equals(sub)) && args.length == 2 && sender.hasPermission(PERM_USE)) {
            List<String> out = new ArrayList<>();
            out.add("on");
            out.add("off");
            out.add("status");
            return filterPrefix(out, args[1]);
        }

        // Riftlink completion is gated on the same two base nodes that requirePartyPermission
        // enforces.
        if ("riftlink".equals(sub) && sender.hasPermission(PERM_USE) && sender.hasPermission(PERM_RIFTLINK_USE)) {
            return completePartyArgs(sender, args);
        }

        return Collections.emptyList();
    }

    private boolean handlePartyCreate(Player player, PartyManager partyManager, String[] args) {
        if (args.length < 3) {
            player.sendMessage("§5Usage: /tome riftlink create <name>");
            return true;
        }
        // A player already in a party cannot create another, checked here before the name is
        // assembled.
        if (partyManager.hasParty(player.getUniqueId())) {
            player.sendMessage("§5You are already bound to a Riftlink Tome.");
            return true;
        }

        // The name is every word from the third onward, joined by single spaces, so "/tome
        // riftlink create Star Gate" yields "Star Gate".
        String partyName = joinArgs(args, 2);
        try {
            // The party is created with the player's current realm name and the plugin's tracking
            // mode. PartyManager signals failures by exception: IllegalStateException carries a
            // reason code shown via friendlyReason, and IllegalArgumentException is reported as a
            // bad or duplicate name.
            PartyManager.PartyRecord created = partyManager.createParty(
                    player.getUniqueId(),
                    partyName,
                    PocketPlugin.getInstance().getRiftRealmName(player),
                    PocketPlugin.getInstance().getPocketTrackingManager().getTrackingMode()
            );
            // Joining a new party drops any pending leave or disband confirmation so it cannot be
            // applied to the new one.
            clearPartyConfirmations(player.getUniqueId());
            player.sendMessage("§aRiftlink created: §f" + created.name() + "§a.");
            player.sendMessage("§7Use §f/tome riftlink invite <player>§7 to add members.");
        } catch (IllegalStateException e) {
            player.sendMessage("§5That Riftlink action could not be completed: " + friendlyReason(e.getMessage()));
        } catch (IllegalArgumentException e) {
            player.sendMessage("§5Choose a unique Riftlink name between 1 and 32 characters.");
        }
        return true;
    }

    private boolean handlePartyInvite(Player player, PartyManager partyManager, String[] args) {
        if (args.length < 3) {
            player.sendMessage("§5Usage: /tome riftlink invite <player>");
            return true;
        }

        PartyManager.PartyRecord record = partyManager.getPartyForMember(player.getUniqueId());
        if (record == null) {
            player.sendMessage("§5You are not in a Riftlink.");
            return true;
        }
        // Inviting is limited to players PartyManager reports as admins of this party.
        if (!partyManager.isAdmin(player.getUniqueId(), record.id())) {
            player.sendMessage("§5Only the owner or admins can invite players to the Riftlink.");
            return true;
        }

        // Resolves the target as an online name, a UUID string, or a known offline name.
        OfflinePlayer target = resolveKnownPlayer(args[2]);
        // A target with no recorded name that is also offline is treated as unknown; a known but
        // offline player may still be invited if they have joined before.
        if (target == null || (target.getName() == null && !target.isOnline())) {
            player.sendMessage("§5That player could not be found.");
            return true;
        }
        if (!target.isOnline() && !target.hasPlayedBefore()) {
            player.sendMessage("§5That player has never joined the server.");
            return true;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage("§5You are already in the Riftlink.");
            return true;
        }

        // Whether the invite is stored is decided by PartyManager; a false result means nothing
        // was recorded and no message goes to the target.
        if (!partyManager.invitePlayer(player.getUniqueId(), target.getUniqueId())) {
            player.sendMessage("§5That invite could not be sent.");
            return true;
        }

        // Falls back to the UUID string when the target's name is not known.
        String targetName = target.getName() != null ? target.getName() : target.getUniqueId().toString();
        player.sendMessage("§aRiftlink invitation sent to §f" + targetName + "§a for §f" + record.name() + "§a.");
        // The invitee is told only if online; an offline invitee sees nothing now and must run
        // accept later.
        if (target.isOnline() && target.getPlayer() != null) {
            target.getPlayer().sendMessage("§dRiftlink§7: §f" + player.getName() + "§7 invited you to §f" + record.name() + "§7.");
            target.getPlayer().sendMessage("§7Use §f/tome riftlink accept§7 within 5 minutes to join.");
        }
        return true;
    }

    private boolean handlePartyAccept(Player player, PartyManager partyManager) {
        PartyManager.PendingInvite invite = partyManager.getPendingInvite(player.getUniqueId());
        if (invite == null) {
            player.sendMessage("§5You do not have a pending Riftlink invitation.");
            return true;
        }

        // The party is looked up before accepting so an invite to a deleted party can be cleared
        // and reported, rather than ending in a generic failure.
        PartyManager.PartyRecord record = partyManager.getPartyById(invite.partyId());
        if (record == null) {
            partyManager.clearInvite(player.getUniqueId());
            player.sendMessage("§5That Riftlink no longer exists.");
            return true;
        }

        if (!partyManager.acceptInvite(player.getUniqueId())) {
            player.sendMessage("§5That invite could not be accepted.");
            return true;
        }

        // Clears any confirmation left from a previous party before announcing the join.
        clearPartyConfirmations(player.getUniqueId());
        player.sendMessage("§aYou joined the Riftlink §f" + record.name() + "§a.");
        // The joiner is excluded from the broadcast because they already got their own message.
        broadcastParty(record.id(), "§dRiftlink§7: §f" + player.getName() + "§7 joined the Riftlink.", player.getUniqueId(), partyManager);
        return true;
    }

    private boolean handlePartyInfo(Player player, PartyManager partyManager) {
        PartyManager.PartyInfo info = partyManager.getPartyInfo(player.getUniqueId());
        if (info == null) {
            player.sendMessage("§5You are not in a Riftlink.");
            return true;
        }

        // Only the owner is shown by name; the member and active-page counts come straight from
        // PartyManager's summary.
        String ownerName = offlineName(info.ownerUuid());
        player.sendMessage("§6§l--- Riftlink Tome ---");
        player.sendMessage("§7Name: §f" + info.name());
        player.sendMessage("§7Owner: §f" + ownerName);
        player.sendMessage("§7Members: §f" + info.memberCount());
        player.sendMessage("§7Active pages: §f" + info.activeSlotCount());
        return true;
    }

    private boolean handlePartyMembers(Player player, PartyManager partyManager) {
        PartyManager.PartyRecord record = partyManager.getPartyForMember(player.getUniqueId());
        if (record == null) {
            player.sendMessage("§5You are not in a Riftlink.");
            return true;
        }

        List<UUID> members = partyManager.getMembers(record.id());
        if (members.isEmpty()) {
            player.sendMessage("§5Your Riftlink has no members.");
            return true;
        }

        player.sendMessage("§6§l--- " + record.name() + " ---");
        for (UUID memberUuid : members) {
            PartyManager.PartyRole role = partyManager.roleOf(memberUuid, record.id());
            // Role names are title-cased from the enum name, so ADMIN shows as "Admin". A null
            // role is shown as "Member".
            String roleLabel = role == null ? "Member" : role.name().charAt(0) + role.name().substring(1).toLowerCase(Locale.ROOT);
            player.sendMessage("§7- §f" + offlineName(memberUuid) + " §8(" + roleLabel + ")");
        }
        return true;
    }

    private boolean handlePartyLeave(Player player, PartyManager partyManager, String[] args) {
        PartyManager.PartyRecord record = partyManager.getPartyForMember(player.getUniqueId());
        if (record == null) {
            player.sendMessage("§5You are not in a Riftlink.");
            return true;
        }

        // Ownership is read before leaving because the outcome differs: an owner leaving severs
        // the party, while a member leaving only drops themselves.
        boolean isOwner = partyManager.isOwner(player.getUniqueId(), record.id());
        boolean confirmed = args.length >= 3 && "confirm".equalsIgnoreCase(args[2]);
        // Without "confirm" the command only warns and records a deadline now plus 30 seconds.
        // Re-running it without "confirm" resets the deadline.
        if (!confirmed) {
            if (isOwner) {
                player.sendMessage("§5Leaving as owner will sever §f" + record.name() + "§5.");
                player.sendMessage("§7Transfer ownership first, or use §f/tome riftlink leave confirm§7 within 30 seconds to sever it.");
            } else {
                player.sendMessage("§5You will lose access to the Riftlink Tome immediately.");
                player.sendMessage("§7Use §f/tome riftlink leave confirm§7 within 30 seconds to leave §f" + record.name() + "§7.");
            }
            pendingLeaveConfirmByPlayer.put(player.getUniqueId(), System.currentTimeMillis() + CONFIRM_WINDOW_MILLIS);
            return true;
        }

        // "confirm" works only after a live request. For example, a request at t=1000 ms sets the
        // deadline to 31000; a confirm at 31000 succeeds, and one at 31001 is told it expired. A
        // confirm with no prior request gets the same expired message.
        if (!hasLiveConfirmation(pendingLeaveConfirmByPlayer, player.getUniqueId())) {
            player.sendMessage("§5Your leave confirmation expired. Run the command again.");
            return true;
        }

        // Confirmations are cleared before the leave call, so a failed leave still requires a
        // fresh request.
        clearPartyConfirmations(player.getUniqueId());
        // Members are copied before leaving, because after the owner leaves the party may no
        // longer exist to list them.
        List<UUID> notifyMembers = new ArrayList<>(partyManager.getMembers(record.id()));
        if (!partyManager.leaveParty(player.getUniqueId())) {
            player.sendMessage("§5That Riftlink action could not be completed.");
            return true;
        }

        if (isOwner) {
            player.sendMessage("§5The Riftlink has been severed.");
            broadcastMembers(notifyMembers, "§dRiftlink§7: §f" + record.name() + "§7 was severed.", player.getUniqueId());
        } else {
            player.sendMessage("§aYou left the Riftlink §f" + record.name() + "§a.");
            broadcastMembers(notifyMembers, "§dRiftlink§7: §f" + player.getName() + "§7 left the Riftlink.", player.getUniqueId());
        }
        return true;
    }

    private boolean handlePartyDisband(Player player, PartyManager partyManager, String[] args) {
        PartyManager.PartyRecord record = partyManager.getPartyForMember(player.getUniqueId());
        if (record == null) {
            player.sendMessage("§5You are not in a Riftlink.");
            return true;
        }
        // Disbanding is owner-only, and ownership is checked before a confirmation is recorded, so
        // non-owners never get a pending entry.
        if (!partyManager.isOwner(player.getUniqueId(), record.id())) {
            player.sendMessage("§5Only the owner can sever the Riftlink.");
            return true;
        }

        // Same two-step pattern as leave, using its own map, so a pending leave cannot be
        // confirmed through disband or the reverse.
        boolean confirmed = args.length >= 3 && "confirm".equalsIgnoreCase(args[2]);
        if (!confirmed) {
            pendingDisbandConfirmByPlayer.put(player.getUniqueId(), System.currentTimeMillis() + CONFIRM_WINDOW_MILLIS);
            player.sendMessage("§5Severing will destroy §f" + record.name() + "§5 and remove all linked storage.");
            player.sendMessage("§7Use §f/tome riftlink disband confirm§7 within 30 seconds to continue.");
            return true;
        }

        if (!hasLiveConfirmation(pendingDisbandConfirmByPlayer, player.getUniqueId())) {
            player.sendMessage("§5Your disband confirmation expired. Run the command again.");
            return true;
        }

        clearPartyConfirmations(player.getUniqueId());
        // The member list is copied before disbanding because the party and its membership are
        // gone afterwards.
        List<UUID> notifyMembers = new ArrayList<>(partyManager.getMembers(record.id()));
        if (!partyManager.disbandParty(player.getUniqueId())) {
            player.sendMessage("§5That Riftlink action could not be completed.");
            return true;
        }

        player.sendMessage("§5The Riftlink has been severed.");
        broadcastMembers(notifyMembers, "§dRiftlink§7: §f" + record.name() + "§7 was severed.", player.getUniqueId());
        return true;
    }

    private boolean handlePartyKick(Player player, PartyManager partyManager, String[] args) {
        if (args.length < 3) {
            player.sendMessage("§5Usage: /tome riftlink kick <player>");
            return true;
        }

        PartyManager.PartyRecord record = partyManager.getPartyForMember(player.getUniqueId());
        if (record == null) {
            player.sendMessage("§5You are not in a Riftlink.");
            return true;
        }
        // Only the owner may kick; admins who can invite cannot remove members here.
        if (!partyManager.isOwner(player.getUniqueId(), record.id())) {
            player.sendMessage("§5Only the owner can kick members.");
            return true;
        }

        OfflinePlayer target = resolveKnownPlayer(args[2]);
        // The resolver returns null only for blank input, since Bukkit's lookups by UUID or name
        // return a player object even for names never seen. Whether that player is a member is
        // left to kickMember.
        if (target == null) {
            player.sendMessage("§5That player could not be found.");
            return true;
        }

        if (!partyManager.kickMember(player.getUniqueId(), target.getUniqueId())) {
            player.sendMessage("§5That member could not be removed.");
            return true;
        }

        String targetName = offlineName(target.getUniqueId());
        player.sendMessage("§aRemoved §f" + targetName + "§a from the Riftlink.");
        if (target.isOnline() && target.getPlayer() != null) {
            target.getPlayer().sendMessage("§5You were severed from §f" + record.name() + "§5.");
        }
        // The removal notice goes to the party's members as listed after the kick, excluding the
        // owner who already got a direct reply.
        broadcastParty(record.id(), "§dRiftlink§7: §f" + targetName + "§7 was removed from the Riftlink.", player.getUniqueId(), partyManager);
        return true;
    }

    private boolean handlePartyAdmin(Player player, PartyManager partyManager, String[] args) {
        // Needs four words: riftlink, admin, add or remove, and the player.
        if (args.length < 4) {
            player.sendMessage("§5Usage: /tome riftlink admin <add|remove> <player>");
            return true;
        }

        PartyManager.PartyRecord record = partyManager.getPartyForMember(player.getUniqueId());
        if (record == null) {
            player.sendMessage("§5You are not in a Riftlink.");
            return true;
        }
        if (!partyManager.isOwner(player.getUniqueId(), record.id())) {
            player.sendMessage("§5Only the owner can change admin status.");
            return true;
        }

        boolean makeAdmin;
        // The add or remove keyword is matched case-insensitively and is checked before the player
        // lookup, so a typo never triggers one.
        if ("add".equalsIgnoreCase(args[2])) {
            makeAdmin = true;
        } else if ("remove".equalsIgnoreCase(args[2])) {
            makeAdmin = false;
        } else {
            player.sendMessage("§5Usage: /tome riftlink admin <add|remove> <player>");
            return true;
        }

        OfflinePlayer target = resolveKnownPlayer(args[3]);
        if (target == null) {
            player.sendMessage("§5That player could not be found.");
            return true;
        }

        // PartyManager decides whether the target is a member whose role can change; a false
        // result means no role was changed.
        if (!partyManager.setAdmin(player.getUniqueId(), target.getUniqueId(), makeAdmin)) {
            player.sendMessage("§5That member's role could not be changed.");
            return true;
        }

        String targetName = offlineName(target.getUniqueId());
        if (makeAdmin) {
            // The leading colour code before the white name is immediately overridden, so the name
            // prints white and the rest green.
            player.sendMessage("§a§f" + targetName + "§a is now an admin.");
        } else {
            player.sendMessage("§a§f" + targetName + "§a is now a member.");
        }
        if (target.isOnline() && target.getPlayer() != null) {
            target.getPlayer().sendMessage(makeAdmin
                    ? "§aYou were made an admin of the Riftlink §f" + record.name() + "§a."
                    : "§5Your admin status was removed in the Riftlink §f" + record.name() + "§5.");
        }
        return true;
    }

    private boolean handlePartyTransfer(Player player, PartyManager partyManager, String[] args) {
        if (args.length < 3) {
            player.sendMessage("§5Usage: /tome riftlink transfer <player>");
            return true;
        }

        PartyManager.PartyRecord record = partyManager.getPartyForMember(player.getUniqueId());
        if (record == null) {
            player.sendMessage("§5You are not in a Riftlink.");
            return true;
        }
        if (!partyManager.isOwner(player.getUniqueId(), record.id())) {
            player.sendMessage("§5Only the owner can transfer ownership.");
            return true;
        }

        OfflinePlayer target = resolveKnownPlayer(args[2]);
        if (target == null) {
            player.sendMessage("§5That player could not be found.");
            return true;
        }

        // PartyManager validates the target's membership and performs the swap; this method only
        // checks that the caller owns the party first.
        if (!partyManager.transferOwnership(player.getUniqueId(), target.getUniqueId())) {
            player.sendMessage("§5Ownership could not be transferred.");
            return true;
        }

        // Names are resolved through offlineName so unknown players appear by UUID rather than as
        // null.
        String targetName = offlineName(target.getUniqueId());
        player.sendMessage("§aOwnership transferred to §f" + targetName + "§a.");
        if (target.isOnline() && target.getPlayer() != null) {
            target.getPlayer().sendMessage("§aYou are now the owner of the Riftlink §f" + record.name() + "§a.");
        }
        return true;
    }

    private boolean handlePartyRename(Player player, PartyManager partyManager, String[] args) {
        if (args.length < 3) {
            player.sendMessage("§5Usage: /tome riftlink rename <name>");
            return true;
        }

        // The party is fetched before renaming only to keep its id. Who may rename is decided
        // inside renameParty, not here.
        PartyManager.PartyRecord before = partyManager.getPartyForMember(player.getUniqueId());
        if (before == null) {
            player.sendMessage("§5You are not in a Riftlink.");
            return true;
        }

        String nextName = joinArgs(args, 2);
        if (!partyManager.renameParty(player.getUniqueId(), nextName)) {
            player.sendMessage("§5That Riftlink could not be renamed.");
            return true;
        }

        // The record is re-read after renaming so the reply shows the name as PartyManager stored
        // it; if that lookup fails the typed name is shown instead.
        PartyManager.PartyRecord after = partyManager.getPartyById(before.id());
        String finalName = after == null ? nextName : after.name();
        player.sendMessage("§aRiftlink renamed to §f" + finalName + "§a.");
        broadcastParty(before.id(), "§dRiftlink§7: The Riftlink is now named §f" + finalName + "§7.", player.getUniqueId(), partyManager);
        return true;
    }

    /**
     * Completion for the words after "riftlink". The second word lists actions the sender has
     * nodes for; later words need a player sender and a ready PartyManager, otherwise nothing is
     * offered.
     */
    private List<String> completePartyArgs(CommandSender sender, String[] args) {
        Player player = sender instanceof Player ? (Player) sender : null;
        PartyManager partyManager = PocketPlugin.getInstance() == null ? null : PocketPlugin.getInstance().getPartyManager();

        if (args.length == 2) {
            List<String> out = new ArrayList<>();
            if (sender.hasPermission(PERM_USE) && sender.hasPermission(PERM_RIFTLINK_USE)) {
                // Only the canonical action names are offered; the "name" alias for rename is
                // accepted by the command but never suggested.
                addPartyActionIfPermitted(sender, out, "create");
                addPartyActionIfPermitted(sender, out, "invite");
                addPartyActionIfPermitted(sender, out, "accept");
                addPartyActionIfPermitted(sender, out, "info");
                addPartyActionIfPermitted(sender, out, "members");
                addPartyActionIfPermitted(sender, out, "leave");
                addPartyActionIfPermitted(sender, out, "disband");
                addPartyActionIfPermitted(sender, out, "kick");
                addPartyActionIfPermitted(sender, out, "admin");
                addPartyActionIfPermitted(sender, out, "transfer");
                addPartyActionIfPermitted(sender, out, "rename");
            }
            return filterPrefix(out, args[1]);
        }

        if (player == null || partyManager == null) return Collections.emptyList();
        String action = args[1] == null ? "" : args[1].toLowerCase(Locale.ROOT);
        // Player-name arguments are completed from online players only, even though the commands
        // themselves also accept offline names and UUIDs.
        if (("invite".equals(action) || "kick".equals(action) || "transfer".equals(action)) && args.length == 3) {
            return completeOnlinePlayers(args[2]);
        }
        if ("admin".equals(action)) {
            if (args.length == 3) {
                // The admin subcommand has two completion slots: add or remove for the third word,
                // then online player names for the fourth.
                return filterPrefix(List.of("add", "remove"), args[2]);
            }
            if (args.length == 4) {
                return completeOnlinePlayers(args[3]);
            }
        }
        // Leave and disband offer "confirm" as their only third word.
        if (("leave".equals(action) || "disband".equals(action)) && args.length == 3) {
            return filterPrefix(List.of("confirm"), args[2]);
        }
        return Collections.emptyList();
    }

    private void sendPartyUsage(Player player) {
        player.sendMessage("§6§l--- Riftlink Commands ---");
        // The header is always sent; a player without the Riftlink use node then sees the denial
        // line and no commands.
        if (!player.hasPermission(PERM_RIFTLINK_USE)) {
            player.sendMessage("§5You do not have permission to use Riftlinks.");
            return;
        }
        sendPartyUsageLineIfPermitted(player, "create", "/tome riftlink create <name>");
        sendPartyUsageLineIfPermitted(player, "invite", "/tome riftlink invite <player>");
        sendPartyUsageLineIfPermitted(player, "accept", "/tome riftlink accept");
        sendPartyUsageLineIfPermitted(player, "info", "/tome riftlink info");
        sendPartyUsageLineIfPermitted(player, "members", "/tome riftlink members");
        sendPartyUsageLineIfPermitted(player, "leave", "/tome riftlink leave");
        sendPartyUsageLineIfPermitted(player, "disband", "/tome riftlink disband");
        sendPartyUsageLineIfPermitted(player, "kick", "/tome riftlink kick <player>");
        sendPartyUsageLineIfPermitted(player, "admin", "/tome riftlink admin <add|remove> <player>");
        sendPartyUsageLineIfPermitted(player, "transfer", "/tome riftlink transfer <player>");
        sendPartyUsageLineIfPermitted(player, "rename", "/tome riftlink rename <name>");
    }

    /**
     * Returns false after sending its own denial message, so callers only need to stop. An action
     * with no mapped node passes once the two base nodes are held.
     */
    private boolean requirePartyPermission(Player player, String action) {
        // Riftlinks need PERM_USE as well as the Riftlink use node. Tab completion and the usage
        // lines apply the same pair, so changing one place means changing all four.
        if (!player.hasPermission(PERM_USE) || !player.hasPermission(PERM_RIFTLINK_USE)) {
            player.sendMessage("§5You do not have permission to use Riftlinks.");
            return false;
        }
        String actionPerm = getPartyActionPermission(action);
        if (actionPerm != null && !player.hasPermission(actionPerm)) {
            player.sendMessage("§5You do not have permission for that Riftlink rite.");
            return false;
        }
        return true;
    }

    /**
     * Actions with no mapped node are always listed; mapped ones appear only when the sender holds
     * that node.
     */
    private void addPartyActionIfPermitted(CommandSender sender, List<String> out, String action) {
        String actionPerm = getPartyActionPermission(action);
        if (actionPerm == null || sender.hasPermission(actionPerm)) out.add(action);
    }

    private void sendPartyUsageLineIfPermitted(Player player, String action, String usage) {
        String actionPerm = getPartyActionPermission(action);
        if (player.hasPermission(PERM_USE)
                && player.hasPermission(PERM_RIFTLINK_USE)
                && (actionPerm == null || player.hasPermission(actionPerm))) {
            player.sendMessage("§7" + usage);
        }
    }

    /**
     * Maps an action word to its permission node, case-insensitively. Null, blank and unknown
     * words map to null, which callers treat as needing no extra node beyond the base pair.
     */
    private String getPartyActionPermission(String action) {
        if (action == null || action.isBlank()) return null;
        return switch (action.toLowerCase(Locale.ROOT)) {
            case "create" -> PERM_RIFTLINK_CREATE;
            case "invite" -> PERM_RIFTLINK_INVITE;
            case "accept" -> PERM_RIFTLINK_ACCEPT;
            case "info" -> PERM_RIFTLINK_INFO;
            case "members" -> PERM_RIFTLINK_MEMBERS;
            case "leave" -> PERM_RIFTLINK_LEAVE;
            case "disband" -> PERM_RIFTLINK_DISBAND;
            case "kick" -> PERM_RIFTLINK_KICK;
            case "admin" -> PERM_RIFTLINK_ADMIN;
            case "transfer" -> PERM_RIFTLINK_TRANSFER;
            case "rename", "name" -> PERM_RIFTLINK_RENAME;
            default -> null;
        };
    }

    /**
     * Lookup order is an exact online name, then a UUID string, then an offline lookup by name.
     * Parsing as a UUID fails with IllegalArgumentException for ordinary names, which sends them
     * to the name lookup.
     */
    private OfflinePlayer resolveKnownPlayer(String input) {
        if (input == null || input.trim().isEmpty()) return null;
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) return online;
        try {
            UUID uuid = UUID.fromString(input);
            return Bukkit.getOfflinePlayer(uuid);
        } catch (IllegalArgumentException ignored) {
            return Bukkit.getOfflinePlayer(input);
        }
    }

    /**
     * Removes both pending confirmations for a player; called whenever they join, create, leave or
     * disband so stale deadlines cannot carry over.
     */
    private void clearPartyConfirmations(UUID playerUuid) {
        pendingLeaveConfirmByPlayer.remove(playerUuid);
        pendingDisbandConfirmByPlayer.remove(playerUuid);
    }

    /**
     * A deadline equal to the current time still counts as live; an expired entry is removed as
     * soon as it is seen.
     */
    private boolean hasLiveConfirmation(Map<UUID, Long> confirmations, UUID playerUuid) {
        Long expiresAt = confirmations.get(playerUuid);
        if (expiresAt == null) return false;
        if (expiresAt < System.currentTimeMillis()) {
            confirmations.remove(playerUuid);
            return false;
        }
        return true;
    }

    /**
     * Looks up the party's current members and sends them the message, skipping the excluded
     * player. A null party id or manager sends nothing.
     */
    private void broadcastParty(String partyId, String message, UUID exclude, PartyManager partyManager) {
        if (partyId == null || partyManager == null) return;
        broadcastMembers(partyManager.getMembers(partyId), message, exclude);
    }

    /**
     * Only members who are online receive the message; offline members and null entries are
     * skipped, so nothing is queued for later.
     */
    private void broadcastMembers(List<UUID> members, String message, UUID exclude) {
        if (members == null || members.isEmpty()) return;
        for (UUID memberUuid : members) {
            if (memberUuid == null || memberUuid.equals(exclude)) continue;
            Player online = Bukkit.getPlayer(memberUuid);
            if (online != null && online.isOnline()) online.sendMessage(message);
        }
    }

    /**
     * Only PLAYER prints as "Player"; any other value, including null, prints as "Server".
     */
    private String prettyTrackingMode(PocketTrackingManager.TrackingMode mode) {
        return mode == PocketTrackingManager.TrackingMode.PLAYER ? "Player" : "Server";
    }

    /**
     * Returns "Unknown" for a null UUID and the UUID string when the server has no name, or only a
     * blank one, for that player.
     */
    private String offlineName(UUID playerUuid) {
        if (playerUuid == null) return "Unknown";
        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerUuid);
        return offline.getName() == null || offline.getName().trim().isEmpty() ? playerUuid.toString() : offline.getName();
    }

    /**
     * Joins arguments from startIndex onward with single spaces, trimming each one and skipping
     * null or blank ones. For example, ["riftlink", "create", " Star ", "", "Gate"] from index 2
     * gives "Star Gate". A start index past the end gives "".
     */
    private String joinArgs(String[] args, int startIndex) {
        if (args == null || startIndex >= args.length) return "";
        StringBuilder out = new StringBuilder();
        for (int i = startIndex; i < args.length; i++) {
            if (args[i] == null || args[i].trim().isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(args[i].trim());
        }
        return out.toString();
    }

    /**
     * Turns an underscore-separated reason code into words, so "not_ready" becomes "not ready";
     * null or blank reasons become "unknown reason".
     */
    private String friendlyReason(String reason) {
        if (reason == null || reason.trim().isEmpty()) return "unknown reason";
        return reason.replace('_', ' ');
    }

    /**
     * Collects online player names, skipping null or empty ones, then applies the same prefix
     * filter and sorting as other suggestions.
     */
    private List<String> completeOnlinePlayers(String prefix) {
        List<String> out = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null) continue;
            String name = player.getName();
            if (name == null || name.isEmpty()) continue;
            out.add(name);
        }
        return filterPrefix(out, prefix);
    }

    /**
     * Keeps values that start with the prefix, ignoring case, and sorts them case-insensitively.
     * For example, ["give", "leaderboard", "cull"] with prefix "G" gives ["give"]; a null or empty
     * prefix keeps all three, sorted as cull, give, leaderboard.
     */
    private List<String> filterPrefix(List<String> values, String prefix) {
        if (values == null || values.isEmpty()) return Collections.emptyList();
        String needle = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);

        List<String> out = new ArrayList<>();
        for (String v : values) {
            if (v == null) continue;
            if (needle.isEmpty() || v.toLowerCase(Locale.ROOT).startsWith(needle)) out.add(v);
        }
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }
}
