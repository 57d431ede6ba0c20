/*
 * Shows a party's shared block store as a chest view titled GUI_TITLE and turns clicks in it into
 * deposits, withdrawals, page binding and placement attunement. open and openAdmin build the view
 * through buildInventory, which lays out one icon per page from the party manager's data and then
 * a fixed bottom row of buttons and filler. The listeners recognise the view only by its title.
 * Clicks on the top inventory become page actions that change stored amounts through the party
 * manager, and the view is then rebuilt, mostly on a later scheduler tick through refresh.
 * Per-player state lives in concurrent collections keyed by UUID: the open party id, the read-only
 * admin viewers, and a flag that lets the close event caused by a rebuild or a mode switch skip
 * its close sound.
 */
package com.example.pocketdimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Acts as a Bukkit listener. One instance serves every player, so all per-player state is keyed by
 * UUID.
 */
public class PartyTomeGUI implements Listener {

    /**
     * Every handler here identifies the Tome view by comparing the view title with this string, so
     * any other inventory opened with the same title is handled as the Tome.
     */
    public static final String GUI_TITLE = "Riftlink Echoes";
    /**
     * The bottom row is the last nine slots of the top inventory. The info and book buttons sit at
     * offsets 4 and 8 within it, so in a 54-slot view they are raw slots 49 and 53.
     */
    private static final int BOTTOM_ROW_SIZE = 9;
    private static final int BOTTOM_ROW_INFO_SLOT = 4;
    private static final int BOTTOM_ROW_BOOK_SLOT = 8;
    /**
     * Filler materials for the bottom-row slots other than the two buttons. One is picked at
     * random for each slot every time the view is built.
     */
    private static final List<Material> TOME_BANNER_PATTERNS = List.of(
            Material.FLOW_BANNER_PATTERN,
            Material.GUSTER_BANNER_PATTERN,
            Material.GLOBE_BANNER_PATTERN,
            Material.CREEPER_BANNER_PATTERN,
            Material.SKULL_BANNER_PATTERN,
            Material.FLOWER_BANNER_PATTERN,
            Material.MOJANG_BANNER_PATTERN,
            Material.PIGLIN_BANNER_PATTERN,
            Material.FIELD_MASONED_BANNER_PATTERN,
            Material.BORDURE_INDENTED_BANNER_PATTERN
    );
    /**
     * Flavour lines, one picked at random, used as the first lore line of sealed pages and of
     * filler slots past the displayed page count.
     */
    private static final List<String> SEALED_PAGE_DORMANT_LINES = List.of(
            ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "The linked page lies dormant.",
            ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "This linked page remains dormant.",
            ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "The seal keeps this page dormant.",
            ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "A dormant page waits behind the seal.",
            ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "The linked page sleeps under seal.",
            ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "The page remains dormant until the Rift stirs."
    );
    /**
     * Second lore line for sealed pages and filler slots, also picked at random.
     */
    private static final List<String> SEALED_PAGE_GENERIC_HINT_LINES = List.of(
            ChatColor.GRAY + "The Riftlink must regain capacity to reopen it.",
            ChatColor.GRAY + "This linked page remains sealed for now.",
            ChatColor.GRAY + "The linked page waits for the Riftlink to deepen."
    );

    private final PocketPlugin plugin;
    /**
     * Party id per player, written when a view is opened and removed on close or when the book
     * button switches to the personal pocket. onInventoryClick reads it only for admin viewers.
     */
    private final Map<UUID, String> openPartyByPlayer = new ConcurrentHashMap<>();
    /**
     * Players viewing a party through openAdmin. Every click they make in the Tome view is
     * cancelled, so the view stays read-only for them.
     */
    private final Set<UUID> adminViewers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Players whose next Tome close event should not play the close sound. The flag is set before
     * a rebuild or a switch to the personal pocket, and onInventoryClose consumes it.
     */
    private final Set<UUID> suppressNextCloseSound = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public PartyTomeGUI(PocketPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the Tome for the player's own party after three checks in order: party membership,
     * Riftlink permission, then realm. refresh goes through here too, so every rebuild reruns
     * these checks, and a player who has lost permission or moved realm gets a message instead of
     * a new view.
     */
    public void open(Player player) {
        if (player == null) {
            return;
        }
        PartyManager partyManager = plugin.getPartyManager();
        if (partyManager == null) {
            return;
        }

        PartyManager.PartyRecord record = partyManager.getPartyForMember(player.getUniqueId());
        if (record == null) {
            player.sendMessage(ChatColor.DARK_PURPLE + "You are not in a Riftlink.");
            // Without a party, party mode is switched off as well as refusing to open.
            partyManager.setPartyModeEnabled(player.getUniqueId(), false);
            return;
        }
        if (!plugin.hasRiftlinkUsePermission(player)) {
            player.sendMessage(ChatColor.DARK_PURPLE + "You do not have permission to use Riftlinks.");
            return;
        }
        if (!plugin.isRealmUseAllowed(player)) {
            player.sendMessage(ChatColor.DARK_PURPLE + "The Tome will not open in this realm.");
            return;
        }

        // Party mode is turned on and the party id stored before the inventory opens. The use is
        // recorded with the storage manager afterwards.
        partyManager.setPartyModeEnabled(player.getUniqueId(), true);
        openPartyByPlayer.put(player.getUniqueId(), record.id());
        player.openInventory(buildInventory(player, record));
        plugin.getStorageManager().recordTomeUser(player.getUniqueId());
        PocketSounds.playPocketOpen(player);
    }

    /**
     * Opens any party by id for inspection, with no membership, permission or realm check. The
     * viewer is marked as an admin viewer, so buildInventory shows the spyglass button and
     * onInventoryClick cancels every click.
     */
    public void openAdmin(Player viewer, String partyId) {
        if (viewer == null || partyId == null) {
            return;
        }
        PartyManager partyManager = plugin.getPartyManager();
        if (partyManager == null) {
            return;
        }

        PartyManager.PartyRecord record = partyManager.getPartyById(partyId);
        if (record == null) {
            viewer.sendMessage(ChatColor.DARK_PURPLE + "That Riftlink could not be found.");
            return;
        }

        openPartyByPlayer.put(viewer.getUniqueId(), partyId);
        // This must come before buildInventory, which reads adminViewers to choose the admin
        // button over the personal-mode button.
        adminViewers.add(viewer.getUniqueId());
        viewer.openInventory(buildInventory(viewer, record));
        PocketSounds.playPocketOpen(viewer);
    }

    /**
     * Deposits the cursor stack into the player's party when it is clicked onto the Tome item.
     * Only left and right clicks are handled; other click types return before the event is
     * cancelled, so the game processes them normally. Unlike a page click, the target is found by
     * material through isTrackedMaterial rather than by slot. The title check at the end decides
     * how the client is resynced.
     */
    public void handleInventoryPocketOffer(InventoryClickEvent event, Player player, ItemStack cursor) {
        if (event == null || player == null || cursor == null) {
            return;
        }
        if (!event.getClick().isLeftClick() && !event.getClick().isRightClick()) {
            return;
        }

        // Cancelling first stops the click from swapping the cursor stack with the Tome item, even
        // when a later check rejects the offer.
        event.setCancelled(true);
        if (!plugin.hasRiftlinkUsePermission(player)) {
            player.sendMessage(ChatColor.DARK_PURPLE + "You do not have permission to use Riftlinks.");
            return;
        }
        if (!plugin.isRealmUseAllowed(player)) {
            player.sendMessage(ChatColor.DARK_PURPLE + "The Tome will not answer in this realm.");
            return;
        }

        PartyManager partyManager = plugin.getPartyManager();
        if (partyManager == null) {
            return;
        }

        PartyManager.PartyRecord record = partyManager.getPartyForMember(player.getUniqueId());
        if (record == null) {
            player.sendMessage(ChatColor.DARK_PURPLE + "You are not in a Riftlink.");
            partyManager.setPartyModeEnabled(player.getUniqueId(), false);
            return;
        }
        if (PocketItem.isPocketItem(cursor)) {
            player.sendMessage(ChatColor.DARK_PURPLE + "The Rift will not take the Tome.");
            return;
        }

        Material material = cursor.getType();
        // The material must be storable and already tracked on some page of this party. No page is
        // bound on this path.
        if (!plugin.isPocketStorableMaterial(material)) {
            player.sendMessage(ChatColor.DARK_PURPLE + "Only placeable blocks can become Echoes.");
            return;
        }
        if (!partyManager.isTrackedMaterial(record.id(), material)) {
            player.sendMessage(ChatColor.DARK_PURPLE + "No linked page in the Tome remembers " + prettyName(material) + ".");
            return;
        }

        int cursorAmount = cursor.getAmount();
        // Right click offers one item and left click offers the whole cursor, and the clamp keeps
        // the offer within 0..cursorAmount. With 40 on the cursor, a right click offers 1 and a
        // left click offers 40.
        int offerAmount = event.getClick().isRightClick() ? 1 : cursorAmount;
        offerAmount = Math.max(0, Math.min(cursorAmount, offerAmount));
        // The party manager decides how much of the offer fits. Only that accepted amount is added
        // to lifetime totals and to the party store.
        int accepted = partyManager.getAcceptedDepositAmount(player, record.id(), material, offerAmount);
        if (accepted <= 0) {
            player.sendMessage(ChatColor.GRAY + "That Echo cannot grow any denser.");
            return;
        }

        plugin.getStorageManager().recordLifetimeCollected(material.name(), accepted);
        partyManager.addPartyAmount(player, record.id(), material.name(), accepted);
        PocketSounds.playRiftOffer(player);

        // The unaccepted part stays on the cursor as a clone with the reduced amount. Offering 40
        // with 30 accepted leaves 10, and the message below reports the shortfall.
        int remaining = cursorAmount - accepted;
        if (remaining <= 0) {
            event.setCursor(null);
        } else {
            ItemStack leftover = cursor.clone();
            leftover.setAmount(remaining);
            event.setCursor(leftover);
        }

        if (accepted < offerAmount) {
            player.sendMessage(ChatColor.GRAY + "That Echo cannot grow any denser.");
        }

        // On the next tick, after the cancelled click has been processed: an open Riftlink view is
        // rebuilt so its pages show the new amount, otherwise the client is resynced so it shows
        // the server's cursor.
        if (GUI_TITLE.equals(event.getView().getTitle())) {
            Bukkit.getScheduler().runTask(plugin, () -> refresh(player));
        } else {
            Bukkit.getScheduler().runTask(plugin, player::updateInventory);
        }
    }

    /**
     * Handles every click while the Tome view is open. It first resolves the party and closes the
     * view if none is found. It then cancels everything for admin viewers, rechecks permission and
     * realm, and finally branches on whether the raw slot lies in the top inventory.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GUI_TITLE.equals(event.getView().getTitle())) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        PartyManager partyManager = plugin.getPartyManager();
        if (partyManager == null) {
            return;
        }

        boolean adminView = adminViewers.contains(player.getUniqueId());
        String openPartyId = openPartyByPlayer.get(player.getUniqueId());
        // Admin viewers are not members, so their party comes from the id stored by openAdmin.
        // Members are looked up again on each click, so a player who has left the party has the
        // view closed on the next click.
        PartyManager.PartyRecord record = adminView && openPartyId != null
                ? partyManager.getPartyById(openPartyId)
                : partyManager.getPartyForMember(player.getUniqueId());
        if (record == null) {
            event.setCancelled(true);
            player.closeInventory();
            return;
        }

        if (adminView) {
            event.setCancelled(true);
            return;
        }

        if (!plugin.hasRiftlinkUsePermission(player)) {
            event.setCancelled(true);
            player.closeInventory();
            player.sendMessage(ChatColor.DARK_PURPLE + "You do not have permission to use Riftlinks.");
            return;
        }

        if (!plugin.isRealmUseAllowed(player)) {
            event.setCancelled(true);
            player.closeInventory();
            player.sendMessage(ChatColor.DARK_PURPLE + "The Tome falls shut in this realm.");
            return;
        }

        int rawSlot = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();
        // Raw slots below the top inventory's size belong to the Tome view. Higher raw slots are
        // the player's own inventory, and negative ones are clicks outside the window.
        boolean clickedTop = rawSlot >= 0 && rawSlot < topSize;

        // Middle and creative clicks on the view are denied and the cursor is cleared, so no copy
        // of a display icon stays with the player. The updateInventory call on the next tick
        // resends the real contents to the client.
        if (clickedTop && isSuppressedGuiClick(event.getClick())) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            event.setCursor(null);
            Bukkit.getScheduler().runTask(plugin, player::updateInventory);
            return;
        }

        if (clickedTop) {
            // Every click on the top inventory is cancelled, so icons never move. All changes go
            // through the party manager instead.
            event.setCancelled(true);

            // With 27 top slots, the bottom row is raw slots 18 to 26, with the info button at 22
            // and the book at 26. The other bottom-row slots do nothing.
            int bottomRowStart = topSize - BOTTOM_ROW_SIZE;
            if (rawSlot >= bottomRowStart && rawSlot < bottomRowStart + BOTTOM_ROW_SIZE) {
                if (rawSlot == bottomRowStart + BOTTOM_ROW_INFO_SLOT) {
                    plugin.getPocketGUI().openInstructions(player);
                } else if (rawSlot == bottomRowStart + BOTTOM_ROW_BOOK_SLOT) {
                    // Leaving for the personal pocket turns party mode off and drops the stored
                    // party id. The close-sound flag keeps this view's close silent if another
                    // view replaces it, so only the open sound plays.
                    partyManager.setPartyModeEnabled(player.getUniqueId(), false);
                    openPartyByPlayer.remove(player.getUniqueId());
                    suppressNextCloseSound.add(player.getUniqueId());
                    plugin.getPocketGUI().openPersonalPocket(player);
                    PocketSounds.playPocketOpen(player);
                }
                return;
            }

            // Pages at or beyond the active count are shown but sealed. With 12 displayed and 9
            // active, slots 9 to 11 refuse deposits, binding, clearing and attunement, but
            // left-click withdrawals from them still work.
            int activeSlotCount = partyManager.getActiveSlotCount(record.id());
            int displaySlotCount = partyManager.getDisplaySlotCount(record.id());
            if (rawSlot >= 0 && rawSlot < displaySlotCount) {
                Material slotMaterial = partyManager.getPartyPageMaterial(record.id(), rawSlot);
                boolean slotSealed = rawSlot >= activeSlotCount;
                // Only an admin of a party in PLAYER tracking mode may bind or clear pages from
                // this view.
                boolean adminEditor = record.trackingMode() == PocketTrackingManager.TrackingMode.PLAYER
                        && partyManager.isAdmin(player.getUniqueId(), record.id());
                ItemStack cursor = event.getCursor();

                // A non-empty cursor means a deposit onto this page. The checks run from the kind
                // of item to the state of the page, so the sealed message appears only for an
                // otherwise acceptable block.
                if (cursor != null && cursor.getType() != Material.AIR) {
                    if (PocketItem.isPocketItem(cursor)) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "The Rift will not take the Tome.");
                        return;
                    }
                    if (Tag.SHULKER_BOXES.isTagged(cursor.getType())) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "Shulker boxes cannot be bound as Echoes.");
                        return;
                    }
                    if (!plugin.isPocketStorableMaterial(cursor.getType())) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "Only placeable blocks can become Echoes.");
                        return;
                    }
                    if (slotSealed) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "That linked page is sealed.");
                        return;
                    }
                    // An admin editor who drops a block on an empty page binds it first, unless
                    // another displayed page already names that material. The click then falls
                    // through and deposits into the newly bound page.
                    if ((slotMaterial == null || slotMaterial == Material.AIR) && adminEditor) {
                        if (isMaterialBoundToOtherSlot(record.id(), cursor.getType(), rawSlot, displaySlotCount, partyManager)) {
                            player.sendMessage(ChatColor.DARK_PURPLE + "That Echo is already named on another linked page.");
                            return;
                        }
                        if (!partyManager.setPartyPageMaterial(player.getUniqueId(), record.id(), rawSlot, cursor.getType())) {
                            player.sendMessage(ChatColor.DARK_PURPLE + "That linked page could not be bound.");
                            return;
                        }
                        PocketSounds.playRiftBind(player);
                        slotMaterial = cursor.getType();
                    }
                    // Since each failed bind returns above, only non-editors reach this point with
                    // an empty page. An unbound page accepts nothing from them.
                    if (slotMaterial == null || slotMaterial == Material.AIR) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "That page is unbound.");
                        return;
                    }
                    // A page takes only its own material. A different block on the cursor is
                    // refused and nothing is consumed.
                    if (cursor.getType() != slotMaterial) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "That page is bound to " + prettyName(slotMaterial) + ".");
                        return;
                    }

                    // Uses the same offer, clamp and leftover rules as handleInventoryPocketOffer.
                    // The rebuild is scheduled for the next tick, after this cancelled click has
                    // been processed.
                    int cursorAmount = cursor.getAmount();
                    int offerAmount = event.getClick().isRightClick() ? 1 : cursorAmount;
                    offerAmount = Math.max(0, Math.min(cursorAmount, offerAmount));
                    int accepted = partyManager.getAcceptedDepositAmount(player, record.id(), slotMaterial, offerAmount);
                    if (accepted <= 0) {
                        player.sendMessage(ChatColor.GRAY + "That Echo cannot grow any denser.");
                        return;
                    }

                    plugin.getStorageManager().recordLifetimeCollected(slotMaterial.name(), accepted);
                    partyManager.addPartyAmount(player, record.id(), slotMaterial.name(), accepted);
                    PocketSounds.playRiftOffer(player);

                    int remaining = cursorAmount - accepted;
                    if (remaining <= 0) {
                        event.setCursor(null);
                    } else {
                        ItemStack leftover = cursor.clone();
                        leftover.setAmount(remaining);
                        event.setCursor(leftover);
                    }
                    if (accepted < offerAmount) {
                        player.sendMessage(ChatColor.GRAY + "That Echo cannot grow any denser.");
                    }

                    Bukkit.getScheduler().runTask(plugin, () -> refresh(player));
                    return;
                }

                // A right click with an empty cursor toggles placement mode for this page's block.
                // It first checks that the page is bound, unsealed and holds a block, then checks
                // placement permission and realm.
                if (event.getClick().isRightClick()) {
                    if (slotMaterial == null || slotMaterial == Material.AIR) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "That page has no Echo.");
                        return;
                    }
                    if (slotSealed) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "That linked page is sealed until the Riftlink regains capacity.");
                        return;
                    }
                    if (!slotMaterial.isBlock()) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "Only block Echoes can be attuned.");
                        return;
                    }
                    if (!plugin.hasRiftlinkPlacementPermission(player)) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "You cannot attune the Tome for placement.");
                        return;
                    }
                    if (!plugin.isRealmPlacementAllowed(player)) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "The Rift will not answer placement in this realm.");
                        return;
                    }
                    PocketModeManager.PlacementState current = plugin.getPocketModeManager().getPlacementState(player.getUniqueId());
                    // Selecting the page that is already attuned, meaning the same party source
                    // and the same material, switches placement off. Any other current selection
                    // is replaced by this page.
                    if (current != null
                            && current.sourceType() == PocketModeManager.PlacementSourceType.PARTY
                            && record.id().equals(current.sourceId())
                            && current.material() == slotMaterial) {
                        plugin.disablePlacementMode(player);
                        PocketSounds.playPlacementExit(player);
                        player.sendMessage(ChatColor.GRAY + "The Riftlink falls silent.");
                    } else {
                        plugin.enablePartyPlacementMode(player, record.id(), slotMaterial);
                        PocketSounds.playPlacementSelect(player);
                        player.sendMessage(ChatColor.GREEN + "The Riftlink Tome attunes to: " + ChatColor.WHITE + prettyName(slotMaterial));
                        player.sendMessage(ChatColor.GRAY + "Right-click to call the Echo into shape from the Riftlink.");
                        player.sendMessage(ChatColor.GRAY + "Shift-left-click the Tome to silence the Riftlink.");
                    }
                    Bukkit.getScheduler().runTask(plugin, () -> refresh(player));
                    return;
                }

                // A left click with an empty cursor withdraws. On an empty page it only gives an
                // editor a binding hint.
                if (event.getClick().isLeftClick()) {
                    if (slotMaterial == null || slotMaterial == Material.AIR) {
                        if (adminEditor && !slotSealed) {
                            player.sendMessage(ChatColor.GRAY + "Offer a block here to bind a linked page.");
                        }
                        return;
                    }
                    // With nothing stored, an editor can close an unsealed page, which frees it
                    // for another block. Anyone else, or a failed clear, only gets a refusal.
                    int current = partyManager.getPartyAmount(player, record.id(), slotMaterial.name());
                    if (current <= 0) {
                        if (adminEditor && !slotSealed && partyManager.clearPartyPageMaterial(player.getUniqueId(), record.id(), rawSlot)) {
                            PocketSounds.playRiftRelease(player);
                            player.sendMessage(ChatColor.GRAY + "That linked page has closed.");
                            Bukkit.getScheduler().runTask(plugin, () -> refresh(player));
                        } else {
                            player.sendMessage(ChatColor.DARK_PURPLE + "The Rift answers with silence.");
                        }
                        return;
                    }
                    // An empty inventory slot is required even when a partial stack could absorb
                    // the items. Because the withdrawal is never more than one full stack, it
                    // always has room.
                    if (player.getInventory().firstEmpty() == -1) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "The Rift answers with silence.");
                        return;
                    }
                    // At most a stack is withdrawn per click. With 150 stored stone the player gets
                    // 64 and 86 remain; with 20 stored the player gets all 20.
                    int withdrawAmount = Math.min(slotMaterial.getMaxStackSize(), current);
                    player.getInventory().addItem(new ItemStack(slotMaterial, withdrawAmount));
                    // The store is reduced by the amount handed out, passed as a negative delta
                    // through the same addPartyAmount used for deposits.
                    partyManager.addPartyAmount(player, record.id(), slotMaterial.name(), -withdrawAmount);
                    PocketSounds.playRiftOffer(player);
                    Bukkit.getScheduler().runTask(plugin, () -> refresh(player));
                }
                return;
            }

            // Top slots between the last displayed page and the bottom row hold filler and do
            // nothing, and the click stays cancelled.
            return;
        }

        // Clicks in the player's own inventory are left to the game, except for two cases: a stack
        // dropped onto the Tome item, and shift-left-click.
        if (!clickedTop) {
            ItemStack clicked = event.getCurrentItem();
            ItemStack cursor = event.getCursor();
            if (PocketItem.isPocketItem(clicked) && cursor != null && cursor.getType() != Material.AIR) {
                handleInventoryPocketOffer(event, player, cursor);
                return;
            }
        }

        // Shift-left-click is cancelled so the game does not move the stack into the view.
        // Instead, the whole stack is offered to the page slot the party manager picks for that
        // material. If no slot is returned, the message depends on the tracking mode.
        if (!clickedTop && event.getClick() == ClickType.SHIFT_LEFT) {
            event.setCancelled(true);
            // The item is read by event slot, which is the index within the player inventory, not
            // the raw view slot.
            ItemStack clicked = player.getInventory().getItem(event.getSlot());
            if (clicked == null || clicked.getType() == Material.AIR) {
                return;
            }
            if (PocketItem.isPocketItem(clicked)) {
                player.sendMessage(ChatColor.DARK_PURPLE + "The Rift will not take the Tome.");
                return;
            }
            if (Tag.SHULKER_BOXES.isTagged(clicked.getType())) {
                player.sendMessage(ChatColor.DARK_PURPLE + "Shulker boxes cannot be bound as Echoes.");
                return;
            }
            if (!plugin.isPocketStorableMaterial(clicked.getType())) {
                player.sendMessage(ChatColor.DARK_PURPLE + "Only placeable blocks can become Echoes.");
                return;
            }

            int displaySlotCount = partyManager.getDisplaySlotCount(record.id());
            Integer depositSlot = partyManager.findTrackedOrNextEmptySlot(player.getUniqueId(), record.id(), clicked.getType());
            if (depositSlot == null) {
                player.sendMessage(record.trackingMode() == PocketTrackingManager.TrackingMode.PLAYER
                        ? ChatColor.DARK_PURPLE + "No linked page remains for that Echo."
                        : ChatColor.DARK_PURPLE + "No linked page remembers that Echo.");
                return;
            }
            // A slot past the displayed pages, or a sealed one, is refused before anything is
            // bound or deposited.
            if (depositSlot >= displaySlotCount || partyManager.isSlotSealed(record.id(), depositSlot)) {
                player.sendMessage(ChatColor.DARK_PURPLE + "That linked page is sealed.");
                return;
            }

            boolean boundEmptyPage = false;
            Material effective = partyManager.getPartyPageMaterial(record.id(), depositSlot);
            // In PLAYER tracking an empty page is bound on the spot, but only by an owner or
            // admin. In SERVER mode the page is left as it is and the deposit goes ahead by
            // material.
            if ((effective == null || effective == Material.AIR) && record.trackingMode() == PocketTrackingManager.TrackingMode.PLAYER) {
                if (!partyManager.isAdmin(player.getUniqueId(), record.id())) {
                    player.sendMessage(ChatColor.DARK_PURPLE + "Only the owner or admins can bind linked pages.");
                    return;
                }
                if (!partyManager.setPartyPageMaterial(player.getUniqueId(), record.id(), depositSlot, clicked.getType())) {
                    player.sendMessage(ChatColor.DARK_PURPLE + "That linked page could not be bound.");
                    return;
                }
                boundEmptyPage = true;
            }

            int amount = clicked.getAmount();
            int accepted = partyManager.getAcceptedDepositAmount(player, record.id(), clicked.getType(), amount);
            if (accepted <= 0) {
                player.sendMessage(ChatColor.GRAY + "That Echo cannot grow any denser.");
                return;
            }

            plugin.getStorageManager().recordLifetimeCollected(clicked.getType().name(), accepted);
            partyManager.addPartyAmount(player, record.id(), clicked.getType().name(), accepted);
            if (boundEmptyPage) {
                PocketSounds.playRiftBind(player);
            } else {
                PocketSounds.playRiftOffer(player);
            }
            // Full acceptance clears the clicked slot. Otherwise the slot keeps the remainder; for
            // example, 64 offered with 50 accepted leaves 14.
            if (accepted >= amount) {
                player.getInventory().clear(event.getSlot());
            } else {
                ItemStack remainder = clicked.clone();
                remainder.setAmount(amount - accepted);
                player.getInventory().setItem(event.getSlot(), remainder);
                player.sendMessage(ChatColor.GRAY + "That Echo cannot grow any denser.");
            }
            // The view is rebuilt right away inside this handler, not on the next tick.
            refresh(player);
        }
    }

    /**
     * Creative-mode clients set slot contents directly and report it as this event, which is also
     * an InventoryClickEvent. It runs at HIGHEST priority and even when already cancelled, and it
     * denies any such change to the Tome's top inventory. The cursor and clicked slot are cleared
     * and the client is resynced on the next tick. A failure to clear the current item is ignored,
     * so the denial and resync still happen.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryCreative(InventoryCreativeEvent event) {
        if (!GUI_TITLE.equals(event.getView().getTitle())) {
            return;
        }
        int rawSlot = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();
        if (rawSlot < 0 || rawSlot >= topSize) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        event.setCancelled(true);
        event.setResult(Event.Result.DENY);
        event.setCursor(null);
        try {
            event.setCurrentItem(null);
        } catch (Throwable ignored) {
        }
        Bukkit.getScheduler().runTask(plugin, player::updateInventory);
    }

    /**
     * Clears the player's party id and admin status whenever a Tome view closes, including when a
     * rebuild replaces it. The close sound plays unless the flag set by refresh or the book button
     * is present. Removing the flag here means each flag covers exactly one close.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!GUI_TITLE.equals(event.getView().getTitle())) {
            return;
        }
        if (event.getPlayer() instanceof Player player) {
            openPartyByPlayer.remove(player.getUniqueId());
            adminViewers.remove(player.getUniqueId());
            if (suppressNextCloseSound.remove(player.getUniqueId())) {
                return;
            }
            PocketSounds.playGuiClose(player);
        }
    }

    /**
     * A drag that touches even one top slot is cancelled as a whole. Drags that stay entirely
     * inside the player's inventory go ahead.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!GUI_TITLE.equals(event.getView().getTitle())) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        for (Integer rawSlot : event.getRawSlots()) {
            if (rawSlot != null && rawSlot >= 0 && rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Lays out the view: pages first in slot order, filler for slots past the displayed count,
     * then the bottom row. Displayed pages are clamped to 1..45 and active pages to at least 1.
     * With 12 displayed, rows is (12+8)/9 = 2 and size is 27, so slots 12 to 17 get filler and 18
     * to 26 form the bottom row. At 45 pages the view reaches 54 slots.
     */
    private Inventory buildInventory(Player player, PartyManager.PartyRecord record) {
        PartyManager partyManager = plugin.getPartyManager();
        boolean adminView = player != null && adminViewers.contains(player.getUniqueId());
        int displaySlotCount = partyManager == null ? 1 : Math.min(45, Math.max(1, partyManager.getDisplaySlotCount(record.id())));
        int activeSlotCount = partyManager == null ? 1 : Math.max(1, partyManager.getActiveSlotCount(record.id()));
        int rows = Math.max(1, (displaySlotCount + 8) / 9);
        int size = rows * 9 + BOTTOM_ROW_SIZE;
        Inventory inv = Bukkit.createInventory(null, size, GUI_TITLE);

        for (int slot = 0; slot < size - BOTTOM_ROW_SIZE; slot++) {
            if (slot >= displaySlotCount) {
                inv.setItem(slot, decorativePatternItem());
                continue;
            }
            Material slotMaterial = partyManager == null
                    ? null
                    : partyManager.getPartyPageMaterial(record.id(), slot);
            // A bound page keeps its block icon and count even when sealed. Only an unbound sealed
            // page becomes a sealed pane.
            boolean sealed = slot >= activeSlotCount;
            if (slotMaterial == null || slotMaterial == Material.AIR) {
                inv.setItem(slot, sealed ? sealedSlotItem(record, player) : unboundSlotItem(record, player, slot));
                continue;
            }
            int count = partyManager == null
                    ? 0
                    : partyManager.getPartyAmount(player, record.id(), slotMaterial.name());
            inv.setItem(slot, buildStoredItem(record, player, slot, slotMaterial, count, sealed));
        }

        int bottomRowStart = size - BOTTOM_ROW_SIZE;
        for (int i = 0; i < BOTTOM_ROW_SIZE; i++) {
            if (i == BOTTOM_ROW_INFO_SLOT) {
                inv.setItem(bottomRowStart + i, buildInstructionsButton());
            } else if (i == BOTTOM_ROW_BOOK_SLOT) {
                // The book slot shows the read-only spyglass for admin viewers and the
                // personal-mode button for members.
                inv.setItem(bottomRowStart + i, adminView ? buildAdminViewButton(record) : buildPersonalButton(record));
            } else {
                inv.setItem(bottomRowStart + i, bottomRowPatternItem());
            }
        }

        return inv;
    }

    /**
     * Rebuilds by reopening through open, so every check there runs again. The flag makes the old
     * view's close, fired as the new one opens, skip its close sound.
     */
    private void refresh(Player player) {
        if (player == null) {
            return;
        }
        suppressNextCloseSound.add(player.getUniqueId());
        open(player);
    }

    /**
     * Icon for a bound page: the block itself with its stored count in the lore. Depending on
     * state, it adds a sealed note or an editor hint about closing empty pages, plus an Attuned
     * marker when the player's placement state matches this party and material.
     */
    private ItemStack buildStoredItem(PartyManager.PartyRecord record, Player player, int slot, Material material, int count, boolean sealed) {
        ItemStack icon = new ItemStack(material, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.RESET + "" + ChatColor.LIGHT_PURPLE + "Linked Echo of " + prettyName(material));
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Echoes adrift: " + ChatColor.AQUA + count);
            if (sealed) {
                lore.add(ChatColor.DARK_PURPLE + "" + ChatColor.ITALIC + "This page is sealed until capacity returns.");
                lore.add(ChatColor.DARK_GRAY + "Withdrawals still answer.");
            } else if (record.trackingMode() == PocketTrackingManager.TrackingMode.PLAYER
                    && plugin.getPartyManager().isAdmin(player.getUniqueId(), record.id())) {
                lore.add(ChatColor.DARK_GRAY + "Empty linked pages may be closed.");
            }
            PocketModeManager.PlacementState selected = plugin.getPocketModeManager().getPlacementState(player.getUniqueId());
            if (selected != null
                    && selected.sourceType() == PocketModeManager.PlacementSourceType.PARTY
                    && record.id().equals(selected.sourceId())
                    && selected.material() == material) {
                lore.add(ChatColor.GREEN + "" + ChatColor.BOLD + "Attuned");
            }
            meta.setLore(lore);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Icon for an empty active page. The second lore line depends on the tracking mode and on
     * whether the player is an admin, matching who onInventoryClick lets bind the page.
     */
    private ItemStack unboundSlotItem(PartyManager.PartyRecord record, Player player, int slot) {
        ItemStack icon = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.RESET + "" + ChatColor.GRAY + "Unbound Linked Page");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "No Echo is named here.");
            if (record.trackingMode() == PocketTrackingManager.TrackingMode.SERVER) {
                lore.add(ChatColor.GRAY + "Server pages cannot be rebound here.");
            } else if (plugin.getPartyManager().isAdmin(player.getUniqueId(), record.id())) {
                lore.add(ChatColor.GRAY + "Offer a block to write its linked mark.");
            } else {
                lore.add(ChatColor.GRAY + "Only the owner or admins can bind this page.");
            }
            meta.setLore(lore);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Icon for an empty page past the active count. A hidden unbreaking enchant gives the pane a
     * glint, and the true argument skips the level restriction. Any failure there is swallowed, so
     * the pane still gets its name and lore.
     */
    private ItemStack sealedSlotItem(PartyManager.PartyRecord record, Player player) {
        ItemStack icon = new ItemStack(Material.GRAY_STAINED_GLASS_PANE, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.RESET + "" + ChatColor.DARK_PURPLE + "Sealed Linked Page");
            List<String> lore = new ArrayList<>();
            lore.add(randomSealedPageDormantLine());
            lore.add(buildSealedPageSecondaryHint(record, player));
            meta.setLore(lore);
            try {
                Enchantment glint = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                if (glint != null) {
                    meta.addEnchant(glint, 1, true);
                }
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (Throwable ignored) {
            }
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Picks uniformly at random, so the lore can differ on each rebuild.
     */
    private String randomSealedPageDormantLine() {
        return SEALED_PAGE_DORMANT_LINES.get(ThreadLocalRandom.current().nextInt(SEALED_PAGE_DORMANT_LINES.size()));
    }

    private String buildSealedPageSecondaryHint(PartyManager.PartyRecord record, Player player) {
        return randomHintLine(SEALED_PAGE_GENERIC_HINT_LINES);
    }

    /**
     * Returns null for a null or empty list. The fixed hint list used here has three entries, so
     * that case does not arise.
     */
    private String randomHintLine(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        return lines.get(ThreadLocalRandom.current().nextInt(lines.size()));
    }

    /**
     * Book-slot button for members. Clicking it in onInventoryClick switches to the personal
     * pocket.
     */
    private ItemStack buildPersonalButton(PartyManager.PartyRecord record) {
        ItemStack icon = new ItemStack(Material.KNOWLEDGE_BOOK);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.DARK_PURPLE + "Personal Mode");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "Leave the linked pages and return to your own ledger.");
            lore.add(ChatColor.GRAY + "Current Riftlink: " + ChatColor.WHITE + record.name());
            lore.add(ChatColor.GRAY + "Click to switch to Personal Rift.");
            meta.setLore(lore);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Info-slot button. Clicking it in onInventoryClick opens the instructions through the pocket
     * GUI.
     */
    private ItemStack buildInstructionsButton() {
        ItemStack icon = new ItemStack(Material.KNOWLEDGE_BOOK);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.DARK_PURPLE + "Tome of Echoes");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "The margins remember what the pages omit.");
            lore.add(ChatColor.GRAY + "Open for rites and handling.");
            meta.setLore(lore);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Filler for top slots past the displayed pages. It uses the same lore and glint as a sealed
     * page but a different title.
     */
    private ItemStack decorativePatternItem() {
        ItemStack icon = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.DARK_PURPLE + "Riftlink Tome");
            List<String> lore = new ArrayList<>();
            lore.add(randomSealedPageDormantLine());
            lore.add(randomHintLine(SEALED_PAGE_GENERIC_HINT_LINES));
            meta.setLore(lore);
            try {
                Enchantment glint = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                if (glint != null) {
                    meta.addEnchant(glint, 1, true);
                }
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (Throwable ignored) {
            }
            icon.setItemMeta(meta);
        }
        return icon;
    }

    private ItemStack bottomRowPatternItem() {
        // A new Random is created on each call. Every non-button bottom slot gets its own pattern
        // and its own lore from TomeBannerRamblings.
        Material material = TOME_BANNER_PATTERNS.get(new Random().nextInt(TOME_BANNER_PATTERNS.size()));
        ItemStack icon = new ItemStack(material, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.DARK_PURPLE + "Riftlink Tome");
            meta.setLore(TomeBannerRamblings.randomLore());
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Shown instead of the personal-mode button for admin viewers. Its clicks are cancelled like
     * every admin click, so it has no action.
     */
    private ItemStack buildAdminViewButton(PartyManager.PartyRecord record) {
        ItemStack icon = new ItemStack(Material.SPYGLASS);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.DARK_PURPLE + "Admin View");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "Inspecting linked pages for " + ChatColor.WHITE + record.name());
            lore.add(ChatColor.GRAY + "This view is read-only.");
            meta.setLore(lore);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Checks the displayed pages other than currentSlot and reports whether any already names the
     * material, which keeps each material on a single page. Pages at or beyond displaySlotCount
     * are not checked.
     */
    private boolean isMaterialBoundToOtherSlot(String partyId, Material material, int currentSlot, int displaySlotCount, PartyManager partyManager) {
        if (partyId == null || material == null || partyManager == null) {
            return false;
        }
        for (int slot = 0; slot < displaySlotCount; slot++) {
            if (slot == currentSlot) {
                continue;
            }
            Material effective = partyManager.getPartyPageMaterial(partyId, slot);
            if (effective == material) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only middle and creative clicks count. A null click type counts as not suppressed.
     */
    private boolean isSuppressedGuiClick(ClickType clickType) {
        if (clickType == null) {
            return false;
        }
        return clickType == ClickType.MIDDLE || clickType == ClickType.CREATIVE;
    }

    /**
     * Turns an enum name into title case: OAK_PLANKS becomes "oak planks" and then "Oak Planks". A
     * null material gives "Unknown".
     */
    private static String prettyName(Material material) {
        if (material == null) {
            return "Unknown";
        }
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
