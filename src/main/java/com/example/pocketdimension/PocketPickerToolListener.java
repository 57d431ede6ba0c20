/*
 * When a player holding a pocket item uses a pick-block action on a block they have stored,
 * cancels the pick and attunes placement mode to that material. The event class is looked up by
 * name at construction and registered reflectively, so accessors such as getPlayer, getBlock and
 * setCancelled are called through reflection. The amount comes from the party store when the
 * player qualifies and it holds some of that material, and from personal storage otherwise.
 * Cancellation happens before the already-attuned check, so a repeated pick is cancelled but does
 * not re-enable the mode.
 */
package com.example.pocketdimension;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class PocketPickerToolListener implements Listener {

    /**
     * Maximum distance in blocks for the crosshair fallback when the event exposes no block.
     */
    private static final int TARGET_RANGE_FALLBACK_BLOCKS = 64;

    private final PocketPlugin plugin;

    public PocketPickerToolListener(PocketPlugin plugin) {
        this.plugin = plugin;
        // Registration happens once here, and if none of the candidate classes loads, the listener
        // receives no pick events at all.
        registerPaperPickEventIfPresent();
    }

    private void registerPaperPickEventIfPresent() {
        // Different Paper/Purpur builds have different class locations/names.
        // Keep this resilient: if the class isn't present, we simply won't listen.
        final String[] candidateEventClassNames = new String[]{
                "com.destroystokyo.paper.event.player.PlayerPickBlockEvent",
                "com.destroystokyo.paper.event.player.PlayerPickItemEvent",
                "io.papermc.paper.event.player.PlayerPickBlockEvent",
                "io.papermc.paper.event.player.PlayerPickItemEvent"
        };

        Class<? extends Event> eventClass = null;
        // Candidates are tried in list order and the first loadable Event subclass wins.
        for (String className : candidateEventClassNames) {
            try {
                Class<?> raw = Class.forName(className);
                // This check is what makes the unchecked cast on the next line hold.
                if (Event.class.isAssignableFrom(raw)) {
                    eventClass = (Class<? extends Event>) raw;
                    break;
                }
            } catch (Throwable ignored) {
            }
        }

        if (eventClass == null) {
            return;
        }

        try {
            // The final true is Bukkit's ignoreCancelled flag, so picks already cancelled by
            // another handler never reach handlePickEvent.
            plugin.getServer().getPluginManager().registerEvent(
                    eventClass,
                    this,
                    EventPriority.NORMAL,
                    (listener, event) -> {
                        try {
                            handlePickEvent(event);
                        } catch (Throwable ignored) {
                            // Never let an exception in this best-effort hook break the server.
                        }
                    },
                    plugin,
                    true
            );
        } catch (Throwable ignored) {
            // Ignore registration failures; feature will simply be unavailable.
        }
    }

    /**
     * Each early return before cancelIfPossible leaves the pick to proceed as vanilla behaviour.
     */
    private void handlePickEvent(Event event) {
        if (event == null) return;

        Player player = getPlayerFromEvent(event);
        if (player == null) return;

        // Only enhance when the player is actually holding a pocket item.
        if (!isHoldingPocket(player)) return;

        Block target = resolveTargetBlock(event, player);
        if (target == null) return;

        Material mat = target.getType();
        if (mat == null || mat == Material.AIR) return;
        // Excludes materials that are not placeable blocks.
        if (!mat.isBlock()) return;

        UUID playerId = player.getUniqueId();
        if (playerId == null) return;

        PartyManager partyManager = plugin.getPartyManager();
        boolean usePartySource = false;
        String partyId = null;

        int stored;
        try {
            // The party source needs a party manager, placement permission, shouldOpenPartyTome, a
            // party record tracking this material and a positive party amount; if the party holds
            // 0 of it, the personal amount is used instead.
            if (partyManager != null
                    && plugin.hasRiftlinkPlacementPermission(player)
                    && partyManager.shouldOpenPartyTome(player)) {
                PartyManager.PartyRecord record = partyManager.getPartyForMember(playerId);
                if (record != null && partyManager.isTrackedMaterial(record.id(), mat)) {
                    int partyStored = partyManager.getPartyAmount(player, record.id(), mat.name());
                    if (partyStored > 0) {
                        usePartySource = true;
                        partyId = record.id();
                        stored = partyStored;
                    } else {
                        stored = plugin.getStorageManager().getAmount(playerId, mat.name());
                    }
                } else {
                    stored = plugin.getStorageManager().getAmount(playerId, mat.name());
                }
            } else {
                stored = plugin.getStorageManager().getAmount(playerId, mat.name());
            }
        } catch (Throwable ignored) {
            return;
        }

        // With nothing stored the pick is not cancelled.
        if (stored <= 0) return;

        PocketModeManager.PlacementState current = null;
        // Stays null if the lookup throws, which makes the same-state check below fail and
        // placement mode get enabled again.
        try {
            current = plugin.getPocketModeManager().getPlacementState(playerId);
        } catch (Throwable ignored) {
        }

        // Cancel the pick event when it supports cancellation.
        cancelIfPossible(event);

        // Returns when already attuned to this material from the same source: personal on both
        // sides, or party with the same party id.
        if (current != null
                && current.material() == mat
                && (
                (!usePartySource && current.sourceType() == PocketModeManager.PlacementSourceType.PERSONAL)
                        || (usePartySource
                        && current.sourceType() == PocketModeManager.PlacementSourceType.PARTY
                        && partyId != null
                        && partyId.equals(current.sourceId()))
        )) {
            return;
        }

        if (usePartySource && partyId != null) {
            plugin.enablePartyPlacementMode(player, partyId, mat);
        } else {
            plugin.enablePlacementMode(player, mat);
        }

        // The state is read again after enabling, and a message is sent only if it now matches the
        // picked material, using the Riftlink wording for a party source.
        try {
            // Only show a message if attune succeeded.
            var now = plugin.getPocketModeManager().getPlacementState(playerId);
            if (now != null && now.material() == mat) {
                if (now.sourceType() == PocketModeManager.PlacementSourceType.PARTY) {
                    player.sendMessage("§aThe Riftlink Tome attunes to: §f" + prettyName(mat));
                } else {
                    player.sendMessage("§aThe Tome attunes to: §f" + prettyName(mat));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null if the event has no public getPlayer method, the call throws, or the result is
     * not a Player.
     */
    private Player getPlayerFromEvent(Event event) {
        try {
            Method m = event.getClass().getMethod("getPlayer");
            Object result = m.invoke(event);
            if (!(result instanceof Player p)) return null;
            return p;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries the getter names getBlock, getTargetBlock and getPickedBlock in order, then the
     * crosshair block, which is null when nothing lies within range.
     */
    private Block resolveTargetBlock(Event event, Player player) {
        Block target = getBlockFromEvent(event, "getBlock");
        if (target != null) return target;

        target = getBlockFromEvent(event, "getTargetBlock");
        if (target != null) return target;

        target = getBlockFromEvent(event, "getPickedBlock");
        if (target != null) return target;

        // Fallback: use the player's crosshair target.
        try {
            return player.getTargetBlockExact(TARGET_RANGE_FALLBACK_BLOCKS);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Block getBlockFromEvent(Event event, String methodName) {
        try {
            Method method = event.getClass().getMethod(methodName);
            Object result = method.invoke(event);
            if (!(result instanceof Block block)) return null;
            return block;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Events without a public setCancelled(boolean) are left as they are.
     */
    private void cancelIfPossible(Event event) {
        try {
            Method setCancelled = event.getClass().getMethod("setCancelled", boolean.class);
            setCancelled.invoke(event, true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A pocket item in either the main hand or the off hand counts.
     */
    private boolean isHoldingPocket(Player player) {
        try {
            PlayerInventory inv = player.getInventory();
            ItemStack main = inv.getItemInMainHand();
            ItemStack off = inv.getItemInOffHand();
            return PocketItem.isPocketItem(main) || PocketItem.isPocketItem(off);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Lowercases the enum name, swaps underscores for spaces and capitalizes each word, so
     * REDSTONE_ORE becomes Redstone Ore.
     */
    private static String prettyName(Material material) {
        if (material == null) return "Unknown";
        String raw = material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder out = new StringBuilder(raw.length());
        boolean upperNext = true;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == ' ') {
                upperNext = true;
                out.append(c);
            } else {
                out.append(upperNext ? Character.toUpperCase(c) : c);
                upperNext = false;
            }
        }
        return out.toString();
    }
}
