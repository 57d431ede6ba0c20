/*
 * Builds and shows a read-only, single-row inventory of nine instruction items, each showing a
 * randomly chosen banner pattern with a glint, a title and help text. open fills slots 0 to 8 in
 * order and picks the wording of slot 5 from the tracking manager's mode at that moment. The same
 * instance listens for inventory events and recognises its own screen only by the shared title.
 * Clicks there are cancelled, and closing it plays a sound.
 */
package com.example.pocketdimension;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TomeInstructionsGUI implements Listener {
    /**
     * Titles the created inventory and also identifies it in the click and close handlers, so any
     * other inventory shown with exactly this title is also made read-only.
     */
    private static final String GUI_TITLE = "Tome of Echoes: Instructions";
    /**
     * Candidates for each item's icon. One is drawn independently per slot, so icons can repeat
     * and change every time the screen opens.
     */
    private static final List<Material> INSTRUCTION_BANNERS = List.of(
            Material.FLOW_BANNER_PATTERN,
            Material.GUSTER_BANNER_PATTERN,
            Material.GLOBE_BANNER_PATTERN,
            Material.CREEPER_BANNER_PATTERN,
            Material.SKULL_BANNER_PATTERN,
            Material.FLOWER_BANNER_PATTERN,
            Material.MOJANG_BANNER_PATTERN,
            Material.PIGLIN_BANNER_PATTERN,
            Material.FIELD_MASONED_BANNER_PATTERN
    );

    private final PocketPlugin plugin;
    private final Random random = new Random();

    /**
     * Registers the new instance as a listener at once, so each construction adds its own pair of
     * handlers.
     */
    public TomeInstructionsGUI(PocketPlugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        // A null holder and a size of nine give one row, matching slots 0 to 8 filled below.
        Inventory inv = Bukkit.createInventory(null, 9, GUI_TITLE);

        // The null check selects the server-mode text when no tracking manager is present, instead
        // of throwing a NullPointerException.
        boolean playerMode = plugin.getPocketTrackingManager() != null
            && plugin.getPocketTrackingManager().getTrackingMode() == PocketTrackingManager.TrackingMode.PLAYER;

        inv.setItem(0, instructionItem("§5Terminology", List.of(
            "§7Tome: the book you carry and use.",
            "§7Page: one physical page bound to one block type.",
            "§7Echo: a block in its stored Rift state.",
            "§7Rift: the higher space where Echoes are kept.",
            "§7Riftlink: shared attunement to the same Echoes."
            )));

        inv.setItem(1, instructionItem("§5Opening the Tome", List.of(
                "§7Hold the Tome and shift-left-click: §fopen it",
                "§7If placement mode is active,",
                "§7shift-left-click the Tome again: §fdisable placement"
        )));

        inv.setItem(2, instructionItem("§5Withdrawing Echoes", List.of(
                "§7Left-click a filled page: §fwithdraw up to 64 blocks",
                "§7If the page has 0 stored blocks, nothing is taken.",
                "§7Sealed pages cannot be used until more slots are unlocked."
        )));

        inv.setItem(3, instructionItem("§5Offering from Inventory", List.of(
                "§7Shift-left-click a block in your inventory: §fdeposit it",
                "§7Only storable blocks can be deposited.",
                "§7The block must match an existing page or a page you can bind."
        )));

        inv.setItem(4, instructionItem("§5Drop onto the Tome", List.of(
                "§7Drop a block onto the Tome item in your inventory:",
                "§fdeposit it without opening the GUI",
                "§7If no matching page exists, the deposit is rejected."
        )));

        inv.setItem(5, playerMode
                ? instructionItem("§5Binding Pages", List.of(
                    "§7Click an empty page with a block: §fbind that page",
                    "§7Click a page already bound to that block: §fdeposit it",
                    "§7Only players allowed by the current mode can rebind pages."
                ))
                : instructionItem("§5Server Pages", List.of(
                    "§7Page contents are set by the server.",
                    "§7You can only deposit into pages already shown in the Tome.",
                    "§7Players cannot rebind empty pages in server mode."
                )));

        inv.setItem(6, instructionItem("§5Placement Attunement", List.of(
                "§7Right-click a filled page: §fselect that block for placement",
                "§7Right-click the same page again: §fdisable placement",
                "§7While selected, right-click in the world to place from storage."
        )));

        inv.setItem(7, instructionItem("§5Riftlink Mode", List.of(
            "§7Use the mode switch to enter §fRiftlink Mode§7.",
            "§7Riftlink pages and storage are shared with Riftlink members.",
            "§7Stored amounts are separate in each realm."
            )));

        inv.setItem(8, instructionItem("§5Sealed Pages", List.of(
            "§7Sealed pages are locked because you do not have enough capacity.",
            "§7Hover sealed pages to see available unlock hints.",
            "§7Hints depend on the current mode and server configuration."
            )));

        player.openInventory(inv);
        PocketSounds.playBookOpen(player);
    }

    /**
     * Creates one icon. If the item has no meta, the plain banner is returned without a name or
     * lore.
     */
    private ItemStack instructionItem(String title, List<String> loreLines) {
        ItemStack item = new ItemStack(randomBannerMaterial(), 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(title);
            meta.setLore(new ArrayList<>(loreLines));

            // The glint is cosmetic. Any error while looking up or applying the enchantment is
            // swallowed, so the item keeps its name and lore and only loses the shimmer.
            try {
                Enchantment glint = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                if (glint != null) {
                    // The true flag permits the level regardless of the item's normal enchanting
                    // limits.
                    meta.addEnchant(glint, 1, true);
                }
                // Hides the enchantment's tooltip line so only the glint remains visible.
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (Throwable ignored) {
            }

            // Bukkit's getItemMeta returns a copy, so the changes take effect only once written
            // back here.
            item.setItemMeta(meta);
        }
        return item;
    }

    private Material randomBannerMaterial() {
        return INSTRUCTION_BANNERS.get(random.nextInt(INSTRUCTION_BANNERS.size()));
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Every click in this view is cancelled, including clicks in the player's own inventory
        // below it, so nothing can be taken, moved or inserted.
        if (!GUI_TITLE.equals(event.getView().getTitle())) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!GUI_TITLE.equals(event.getView().getTitle())) return;
        // Only players hear the closing sound; other viewers are ignored.
        if (event.getPlayer() instanceof Player player) {
            PocketSounds.playGuiClose(player);
        }
    }
}
