/*
 * Immutable carrier, attached to an admin GUI inventory as its holder, of the settings that built
 * it: target player, GUI mode, storage mode, realm, layout sizes and slot tool mode. The
 * constructor normalizes every input except targetUuid and playerSelect, so getters never return
 * null enums, a blank realm or negative sizes. The inventory reference is the only mutable field
 * and stays null until setInventory is called.
 */
package com.example.pocketdimension;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class PocketAdminInventoryHolder implements InventoryHolder {

    private final UUID targetUuid;
    private final PocketAdminGuiMode mode;
    private final PocketTrackingManager.TrackingMode storageMode;
    private final String realm;
    private final boolean playerSelect;
    private final int slotCount;
    private final int displaySlots;
    private final int pocketSize;
    private final int toolRowStart;
    private final PocketAdminSlotToolMode slotToolMode;
    private Inventory inventory;

    public PocketAdminInventoryHolder(UUID targetUuid, PocketAdminGuiMode mode, PocketTrackingManager.TrackingMode storageMode, String realm,
                                      boolean playerSelect, int slotCount, int displaySlots, int pocketSize, int toolRowStart,
                                      PocketAdminSlotToolMode slotToolMode) {
        this.targetUuid = targetUuid;
        // Null mode falls back to VIEW and null storage mode to SERVER, so callers can switch on
        // them without null checks.
        this.mode = mode == null ? PocketAdminGuiMode.VIEW : mode;
        this.storageMode = storageMode == null ? PocketTrackingManager.TrackingMode.SERVER : storageMode;
        // Blank or null realm becomes "default"; otherwise surrounding whitespace is trimmed, so "
        // nether " and "nether" are stored the same.
        this.realm = realm == null || realm.trim().isEmpty() ? "default" : realm.trim();
        this.playerSelect = playerSelect;
        // Sizes are floored at zero, e.g. a slotCount of -3 is stored as 0; no upper bound is
        // applied.
        this.slotCount = Math.max(0, slotCount);
        this.displaySlots = Math.max(0, displaySlots);
        this.pocketSize = Math.max(0, pocketSize);
        this.toolRowStart = Math.max(0, toolRowStart);
        this.slotToolMode = slotToolMode == null ? PocketAdminSlotToolMode.NONE : slotToolMode;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public PocketAdminGuiMode getMode() {
        return mode;
    }

    public PocketTrackingManager.TrackingMode getStorageMode() {
        return storageMode;
    }

    public String getRealm() {
        return realm;
    }

    public boolean isPlayerSelect() {
        return playerSelect;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public int getDisplaySlots() {
        return displaySlots;
    }

    public int getPocketSize() {
        return pocketSize;
    }

    public int getToolRowStart() {
        return toolRowStart;
    }

    public PocketAdminSlotToolMode getSlotToolMode() {
        return slotToolMode;
    }

    /**
     * Package-private, so only code in this package can attach the inventory; getInventory returns
     * null until this is called.
     */
    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
