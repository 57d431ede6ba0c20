// Stand-in for the Bukkit 1.21 API (not the real server): the kinds of inventory and their sizes.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27),
    ENDER_CHEST(27),
    SHULKER_BOX(27),
    PLAYER(41),
    CRAFTING(5),
    WORKBENCH(10),
    SMITHING(4);

    private final int defaultSize;

    InventoryType(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public enum SlotType {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR,
        OUTSIDE
    }
}
