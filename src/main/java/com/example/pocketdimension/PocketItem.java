/*
 * Builds and maintains the plugin's pocket item: a knowledge book, or a plain book in riftlink
 * mode, marked by persistent data tags for identity, generation and slot count. init must create
 * the namespaced keys before any tag can be read; the tag writers call init lazily through
 * PocketPlugin.getInstance, but getSlots, getGeneration and isPocketItem return 0 or false while
 * the keys are unset. Appearance methods compare the current name, lore and flags with the wanted
 * ones and write the meta back only when something differs, returning whether they changed
 * anything so callers can skip redundant inventory updates.
 */
package com.example.pocketdimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Factory + helpers for the custom "Tome of Echoes".
 *
 * Uses a persistent data tag to identify pocket items.
 */
public final class PocketItem {
    /**
     * Normal material; getDisplayMaterial swaps in RIFTLINK_MATERIAL, but identity rests on the
     * POCKET_KEY tag, not on the material.
     */
    public static final Material MATERIAL = Material.KNOWLEDGE_BOOK;
    public static final Material RIFTLINK_MATERIAL = Material.BOOK;

    public static final String DISPLAY_NAME = "§r§5Tome of Echoes";
    public static final String RIFTLINK_LORE = "§dRiftlinked";

    private static final List<String> CURRENT_LORE = Collections.unmodifiableList(Arrays.asList(
            "§8§oA ledger written where ink cannot remain.",
            "§7Its pages listen to the Rift.",
            "§7Within, matter drifts as Echoes."
    ));

    /**
     * Set once by init and never reset; null until then.
     */
    private static NamespacedKey POCKET_KEY;
    private static NamespacedKey POCKET_GEN_KEY;
    private static NamespacedKey POCKET_SLOTS_KEY;

    // Canonical "Normal" pocket generation.
    private static final int GEN_NORMAL = 2;

    private PocketItem() {}

    public static void init(JavaPlugin plugin) {
        if (plugin == null) return;
        // Later calls keep the first plugin's keys, so repeated init calls change nothing.
        if (POCKET_KEY != null) return;
        POCKET_KEY = new NamespacedKey(plugin, "pocket_item");
        POCKET_GEN_KEY = new NamespacedKey(plugin, "pocket_gen");
        POCKET_SLOTS_KEY = new NamespacedKey(plugin, "pocket_slots");
    }

    public static ItemStack create() {
        return create(false);
    }

    public static ItemStack create(boolean riftlinkMode) {
        ItemStack item = new ItemStack(getDisplayMaterial(riftlinkMode));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            applyCurrentAppearance(meta, riftlinkMode);

            // Tag it.
            tryTagPocket(meta);
            // Tag as Normal generation.
            tryTagGeneration(meta, GEN_NORMAL);
            // Slot count comes from config pocket.slots.base, raised to at least 1; if the plugin
            // instance is absent or reading fails it stays 1, and tryTagSlots caps it at 54.
            int baseSlots = 1;
            try {
                PocketPlugin plugin = PocketPlugin.getInstance();
                if (plugin != null) {
                    baseSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
                }
            } catch (Throwable ignored) {}
            // Default slot count; kept once set.
            tryTagSlots(meta, baseSlots);

            // Hide vanilla tooltips where supported.
            applyHideAdditionalTooltip(meta);
            // getItemMeta hands back a copy, so none of the edits above reach the item until it is
            // set back here.
            item.setItemMeta(meta);
        }
        return item;
    }

    public static Material getDisplayMaterial(boolean riftlinkMode) {
        return riftlinkMode ? RIFTLINK_MATERIAL : MATERIAL;
    }

    /** Applies the current canonical pocket name/lore and any display-only material changes. */
    public static boolean applyDisplayMode(ItemStack item, boolean riftlinkMode) {
        // Returns true if the material, name, lore or tooltip flag changed; items that are not
        // pockets are left untouched and report false.
        if (item == null || item.getType() == Material.AIR) return false;
        if (!isPocketItem(item)) return false;

        boolean changed = false;
        Material desiredMaterial = getDisplayMaterial(riftlinkMode);
        ItemMeta meta = item.getItemMeta();

        // Changing the material sets changed, so in that case the meta read above is always
        // written back at the end.
        if (item.getType() != desiredMaterial) {
            item.setType(desiredMaterial);
            changed = true;
        }

        if (meta == null) {
            meta = item.getItemMeta();
        }
        if (meta == null) return changed;

        if (applyCurrentAppearance(meta, riftlinkMode)) {
            changed = true;
        }

        try {
            // Looked up by name, so a server whose ItemFlag lacks this constant throws
            // IllegalArgumentException, which is swallowed, and the flag is skipped.
            ItemFlag hideTooltip = ItemFlag.valueOf("HIDE_ADDITIONAL_TOOLTIP");
            if (!meta.getItemFlags().contains(hideTooltip)) {
                meta.addItemFlags(hideTooltip);
                changed = true;
            }
        } catch (IllegalArgumentException ignored) {}

        if (changed) {
            item.setItemMeta(meta);
        }
        return changed;
    }

    /** Reapplies the display mode to pocket items in an online player's inventory and ender chest. */
    public static void refreshPlayerPocketAppearance(UUID playerUuid, boolean riftlinkMode) {
        // Only online players are touched; the main inventory and ender chest are handled in
        // separate try blocks so a failure in one still lets the other refresh.
        if (playerUuid == null) return;
        Player player = Bukkit.getPlayer(playerUuid);
        if (player == null || !player.isOnline()) return;

        // Tracks both storages, so updateInventory runs once if either the main inventory or the
        // ender chest was rewritten.
        boolean changed = false;
        try {
            PlayerInventory inventory = player.getInventory();
            ItemStack[] contents = inventory.getContents();
            for (int i = 0; i < contents.length; i++) {
                ItemStack item = contents[i];
                if (isPocketItem(item) && applyDisplayMode(item, riftlinkMode)) {
                    contents[i] = item;
                    changed = true;
                }
            }
            if (changed) {
                inventory.setContents(contents);
            }
        } catch (Throwable ignored) {}

        try {
            ItemStack[] enderContents = player.getEnderChest().getContents();
            boolean enderChanged = false;
            for (int i = 0; i < enderContents.length; i++) {
                ItemStack item = enderContents[i];
                if (isPocketItem(item) && applyDisplayMode(item, riftlinkMode)) {
                    enderContents[i] = item;
                    enderChanged = true;
                }
            }
            if (enderChanged) {
                player.getEnderChest().setContents(enderContents);
                changed = true;
            }
        } catch (Throwable ignored) {}

        if (changed) {
            try {
                player.updateInventory();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Enables/disables the enchant glint using a hidden unbreaking enchantment.
     */
    public static boolean setGlint(ItemStack item, boolean enabled) {
        // Returns true only when the meta changed and was written back; any failure, including an
        // unknown unbreaking key, returns false.
        if (item == null || item.getType() == Material.AIR) return false;
        ItemMeta meta;
        try {
            meta = item.getItemMeta();
        } catch (Throwable ignored) {
            return false;
        }
        if (meta == null) return false;

        boolean changed = false;

        try {
            Enchantment unbreaking = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
            if (unbreaking == null) return false;

            if (enabled) {
                if (!meta.hasEnchant(unbreaking)) {
                    meta.addEnchant(unbreaking, 1, true);
                    changed = true;
                }
                if (!meta.getItemFlags().contains(ItemFlag.HIDE_ENCHANTS)) {
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    changed = true;
                }
            } else {
                if (meta.hasEnchant(unbreaking)) {
                    meta.removeEnchant(unbreaking);
                    changed = true;
                }
                // The flag is removed only once no enchantments remain, so an item carrying other
                // enchantments keeps them hidden.
                if (meta.getItemFlags().contains(ItemFlag.HIDE_ENCHANTS) && meta.getEnchants().isEmpty()) {
                    meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
                    changed = true;
                }
            }
        } catch (Throwable ignored) {
            return false;
        }

        if (changed) {
            try {
                item.setItemMeta(meta);
            } catch (Throwable ignored) {
                return false;
            }
        }
        return changed;
    }

    /**
     * Wanted lore is the three CURRENT_LORE lines plus RIFTLINK_LORE in riftlink mode; any other
     * lore, including placement lore, is replaced, so calling this reverts a placement-styled
     * item.
     */
    public static boolean applyCurrentAppearance(ItemMeta meta, boolean riftlinkMode) {
        if (meta == null) return false;

        boolean changed = false;
        if (!DISPLAY_NAME.equals(meta.getDisplayName())) {
            meta.setDisplayName(DISPLAY_NAME);
            changed = true;
        }

        List<String> desiredLore = new ArrayList<>(CURRENT_LORE.size() + (riftlinkMode ? 1 : 0));
        desiredLore.addAll(CURRENT_LORE);
        if (riftlinkMode) {
            desiredLore.add(RIFTLINK_LORE);
        }
        List<String> lore = meta.getLore();
        if (lore == null || lore.isEmpty() || !desiredLore.equals(lore)) {
            meta.setLore(desiredLore);
            changed = true;
        }
        return changed;
    }

    /**
     * Inserts two lines after the first lore line: the attuned material and the stored amount
     * floored at zero. E.g. COBBLESTONE with 64 stored gives the first lore line, "Attuned Echo:
     * Cobblestone", "Echoes adrift: 64", then the other two base lines and the optional riftlink
     * line.
     */
    public static boolean applyPlacementAppearance(ItemMeta meta, Material material, int storedAmount, boolean riftlinkMode) {
        if (meta == null) return false;

        boolean changed = false;
        if (!DISPLAY_NAME.equals(meta.getDisplayName())) {
            meta.setDisplayName(DISPLAY_NAME);
            changed = true;
        }

        List<String> desiredLore = new ArrayList<>(CURRENT_LORE.size() + (riftlinkMode ? 1 : 0) + 2);
        desiredLore.add(CURRENT_LORE.get(0));
        desiredLore.add("§7Attuned Echo: §f" + prettyName(material));
        desiredLore.add("§7Echoes adrift: §b" + Math.max(0, storedAmount));
        desiredLore.addAll(CURRENT_LORE.subList(1, CURRENT_LORE.size()));
        if (riftlinkMode) {
            desiredLore.add(RIFTLINK_LORE);
        }
        List<String> lore = meta.getLore();
        if (lore == null || !desiredLore.equals(lore)) {
            meta.setLore(desiredLore);
            changed = true;
        }
        return changed;
    }

    /**
     * Silently skips when the server's ItemFlag has no HIDE_ADDITIONAL_TOOLTIP constant.
     */
    private static void applyHideAdditionalTooltip(ItemMeta meta) {
        try {
            ItemFlag hideTooltip = ItemFlag.valueOf("HIDE_ADDITIONAL_TOOLTIP");
            meta.addItemFlags(hideTooltip);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Adds the persistent identification tag (idempotent).
     */
    public static boolean tryTagPocket(ItemMeta meta) {
        if (meta == null) return false;
        if (POCKET_KEY == null) {
            PocketPlugin pl = PocketPlugin.getInstance();
            if (pl != null) init(pl);
        }
        if (POCKET_KEY == null) return false;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Presence of the BYTE tag, not its value, marks the item; an existing tag returns false
        // without rewriting.
        if (pdc.has(POCKET_KEY, PersistentDataType.BYTE)) return false;
        pdc.set(POCKET_KEY, PersistentDataType.BYTE, (byte) 1);
        return true;
    }

    /**
     * Persistent pocket generation tag; only written when it differs.
     */
    public static boolean tryTagGeneration(ItemMeta meta, int generation) {
        if (meta == null) return false;
        if (POCKET_GEN_KEY == null) {
            PocketPlugin pl = PocketPlugin.getInstance();
            if (pl != null) init(pl);
        }
        if (POCKET_GEN_KEY == null) return false;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        Integer existing = pdc.get(POCKET_GEN_KEY, PersistentDataType.INTEGER);
        if (existing != null && existing == generation) return false;
        pdc.set(POCKET_GEN_KEY, PersistentDataType.INTEGER, generation);
        return true;
    }

    /**
     * Persistent slot count tag.
     */
    public static boolean tryTagSlots(ItemMeta meta, int slots) {
        if (meta == null) return false;
        if (POCKET_SLOTS_KEY == null) {
            PocketPlugin pl = PocketPlugin.getInstance();
            if (pl != null) init(pl);
        }
        if (POCKET_SLOTS_KEY == null) return false;
        // Clamps to 1..54, e.g. 0 becomes 1 and 60 becomes 54, but an item that already has a
        // count keeps it, so the base value from create is only a starting point; setSlots
        // overwrites it.
        int clamped = Math.max(1, Math.min(54, slots));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        Integer existing = pdc.get(POCKET_SLOTS_KEY, PersistentDataType.INTEGER);
        if (existing != null) return false;
        pdc.set(POCKET_SLOTS_KEY, PersistentDataType.INTEGER, clamped);
        return true;
    }

    public static int getSlots(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return 0;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 0;
        if (POCKET_SLOTS_KEY == null) return 0;
        Integer v = meta.getPersistentDataContainer().get(POCKET_SLOTS_KEY, PersistentDataType.INTEGER);
        // Returns 0 for air, missing meta, unset keys or an untagged item; getMaxNormalPocketSlots
        // treats 0 as the default.
        return v == null ? 0 : v;
    }

    public static boolean setSlots(ItemStack item, int slots) {
        if (item == null || item.getType() == Material.AIR) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        if (POCKET_SLOTS_KEY == null) {
            PocketPlugin pl = PocketPlugin.getInstance();
            if (pl != null) init(pl);
        }
        if (POCKET_SLOTS_KEY == null) return false;
        // Unlike tryTagSlots this always overwrites, with the same 1..54 clamp, and writes the
        // meta back itself.
        int clamped = Math.max(1, Math.min(54, slots));
        meta.getPersistentDataContainer().set(POCKET_SLOTS_KEY, PersistentDataType.INTEGER, clamped);
        item.setItemMeta(meta);
        return true;
    }

    /**
     * Returns the maximum slots among all plugin-tagged pockets in the given contents.
     */
    public static int getMaxNormalPocketSlots(Iterable<ItemStack> contents, int defaultSlots) {
        // Untagged slot counts count as defaultSlots. E.g. pockets tagged 3 and 0 with default 2
        // give max(3, 2) = 3; no pockets gives max(1, defaultSlots). The result is at least 1 but
        // not capped at 54, since defaultSlots is not clamped.
        if (contents == null) return Math.max(1, defaultSlots);
        int max = 0;
        for (ItemStack item : contents) {
            if (!isPocketItem(item)) continue;
            int s = getSlots(item);
            if (s <= 0) s = defaultSlots;
            if (s > max) max = s;
        }
        return Math.max(1, max == 0 ? defaultSlots : max);
    }

    /**
     * 0 means untagged or keys not yet initialised; create writes GEN_NORMAL.
     */
    public static int getGeneration(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return 0;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 0;
        if (POCKET_GEN_KEY == null) return 0;
        Integer v = meta.getPersistentDataContainer().get(POCKET_GEN_KEY, PersistentDataType.INTEGER);
        return v == null ? 0 : v;
    }

    public static boolean isNormalPocket(ItemStack item) {
        // Any plugin-tagged pocket item is treated as a Normal pocket.
        return isPocketItem(item);
    }

    public static boolean isPocketItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        // Items with no meta are rejected before getItemMeta, which would otherwise build an empty
        // meta just for this test.
        if (!item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        if (POCKET_KEY != null && meta.getPersistentDataContainer().has(POCKET_KEY, PersistentDataType.BYTE)) {
            return true;
        }

        return false;
    }

    /**
     * Lowercases the enum name, turns underscores into spaces and capitalises the first letter
     * after each space, e.g. OAK_LOG gives "Oak Log"; null gives "Unknown".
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
                continue;
            }
            out.append(upperNext ? Character.toUpperCase(c) : c);
            upperNext = false;
        }
        return out.toString();
    }
}
