// Stand-in server: an online player. What the player is sent (chat, action bar, sounds) is printed; sounds are also kept.
package com.example.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.metadata.MetadataValue;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private final long joinTick;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final Inventory enderChest = new StandInInventory(this, InventoryType.ENDER_CHEST, "Ender Chest");
    private final Map<String, Boolean> permissionOverrides = new HashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    private boolean op;
    private boolean sneaking;
    private StandInWorld world;
    private double x = 0.5;
    private double y = 64;
    private double z = 0.5;
    private Block target;
    private StandInView openView;
    /** The inventory screen a player has with no container open: the 2x2 crafting grid and its result above the inventory. */
    private final StandInView inventoryScreen = new StandInView(this, new StandInCraftingInventory(this, InventoryType.CRAFTING), "Crafting");
    private ItemStack cursor;

    StandInPlayer(StandInServer server, String name, boolean op, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
        this.op = op;
        this.playedBefore = playedBefore;
        this.joinTick = server.getScheduler().getCurrentTick();
        this.world = server.getWorld("world");
    }

    // ---- what the player is told ----

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] chat: " + message);
    }

    /** Paper's action bar; the plugin finds it by reflection. */
    public void sendActionBar(String message) {
        server.print("[" + name + "] action bar: " + message);
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        playSound(location, sound.name().toLowerCase().replace('_', '.'), category, volume, pitch);
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        String line = sound + " " + category + " " + volume + " " + pitch;
        sounds.add(line);
        server.print("[" + name + "] sound: " + line);
    }

    public List<String> getSounds() { return sounds; }

    // ---- identity and permissions ----

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return server.getPlayer(uuid) == this; }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public Player getPlayer() { return isOnline() ? this : null; }

    @Override
    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public void setPermission(String node, boolean value) { permissionOverrides.put(node.toLowerCase(), value); }

    @Override
    public boolean hasPermission(String node) {
        Boolean override = permissionOverrides.get(node.toLowerCase());
        return override != null ? override : server.defaultPermission(node, op);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) { return metadata.getOrDefault(key, List.of()); }

    // ---- body and world ----

    @Override
    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    @Override
    public int getTicksLived() { return (int) Math.max(1, server.getScheduler().getCurrentTick() - joinTick); }

    @Override
    public World getWorld() { return world; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    public void teleport(StandInWorld world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setTargetBlock(Block block) { this.target = block; }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // Unlike Bukkit, which ray-traces along where the player looks, this only returns the
        // block given to setTargetBlock, when its centre is within maxDistance of the eye at a
        // fixed 1.62 above the feet.
        if (target == null || target.getWorld() != world || target.getType().isAir()) return null;
        double dx = target.getX() + 0.5 - x;
        double dy = target.getY() + 0.5 - (y + 1.62);
        double dz = target.getZ() + 0.5 - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= maxDistance ? target : null;
    }

    @Override
    public void remove() {}

    // ---- inventories and views ----

    @Override
    public StandInPlayerInventory getInventory() { return inventory; }

    @Override
    public Inventory getEnderChest() { return enderChest; }

    public ItemStack getItemOnCursor() { return cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType() == Material.AIR ? null : item; }

    public StandInView getOpenView() { return openView; }

    /** The open view, or the inventory screen when none is open: where clicks land. */
    StandInView getOpenViewOrInventoryScreen() { return openView != null ? openView : inventoryScreen; }

    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is called here, unlike a Bukkit server, where a listener can
        // cancel the opening; only InventoryCloseEvent is fired, from closeInventory.
        closeInventory();
        String title = top instanceof StandInInventory chest ? chest.getTitle() : top.getType().name();
        openView = new StandInView(this, top, title);
        top.getViewers().add(this);
        server.print("[" + name + "] opened: " + title);
        return openView;
    }

    @Override
    public void closeInventory() {
        StandInView view = openView;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        Inventory top = view.getTopInventory();
        top.getViewers().remove(this);
        if (openView == view) openView = null;
        // A crafting grid or smithing table keeps nothing: the inputs go back to the player, the result is gone.
        if (top instanceof CraftingInventory || top instanceof SmithingInventory) {
            int result = top instanceof CraftingInventory ? 0 : 3;
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (slot != result && top.getItem(slot) != null) give(top.getItem(slot));
                top.clear(slot);
            }
        }
        if (cursor != null) {
            give(cursor);
            cursor = null;
        }
    }

    /** Puts the stack into the inventory and drops what does not fit. */
    void give(ItemStack item) {
        for (ItemStack left : inventory.addItem(item).values()) world.dropItemNaturally(getLocation(), left);
    }

    /**
     * An empty body: a Bukkit server would resend the inventory contents to the client.
     */
    @Override
    public void updateInventory() {}

    @Override
    public String toString() { return "StandInPlayer{" + name + "}"; }
}
