// Stand-in server: the console that starts the stand-in server with the plugins in <folder>/plugins and reads commands
// and player verbs from standard input. Not a real Minecraft server.
package com.example.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.block.ShulkerBox;
import io.papermc.paper.event.player.PlayerPickBlockEvent;

public class Console {
    private final StandInServer server;

    public Console(StandInServer server) { this.server = server; }

    /** Usage: Console FOLDER [PLUGIN.jar ...]; the jars are copied into FOLDER/plugins first. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run");
        new File(folder, "plugins").mkdirs();
        for (String jar : Arrays.copyOfRange(args, Math.min(1, args.length), args.length)) {
            File source = new File(jar);
            Files.copy(source.toPath(), new File(folder, "plugins/" + source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        setUpLogging();
        StandInServer server = new StandInServer(folder);
        server.setOutput(line -> System.out.println(strip(line)));
        server.getScheduler().setMainThread(Thread.currentThread());
        server.loadPlugins();
        server.enablePlugins();
        StandInServer.LOG.info("Done! The stand-in server is running. Type a command, a player verb, or stop.");
        Console console = new Console(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null && line.trim().equals("stop")) {
                server.stop();
                StandInServer.LOG.info("Stopped.");
                return;
            }
            // One line a tick: what a line starts for the next tick happens before the next line, as between a player's clicks.
            if (line != null) console.handle(line);
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
            server.tick(1);
            next += 50_000_000L;
        }
    }

    private static void setUpLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        ConsoleHandler handler = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        handler.setFormatter(new Formatter() {
            private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");

            @Override
            public String format(LogRecord record) {
                StringBuilder out = new StringBuilder("[").append(time.format(new Date(record.getMillis()))).append(' ')
                        .append(record.getLevel()).append("]: ").append(strip(formatMessage(record))).append('\n');
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    out.append(trace);
                }
                return out.toString();
            }
        });
        root.addHandler(handler);
    }

    /** Drops § colour codes, as a console without colours shows them. */
    static String strip(String line) { return line.replaceAll("\u00A7.", ""); }

    /** Runs one console line: a player verb, or else a console command. */
    public void handle(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        try {
            // A trailing space matters to `tab`: "tome " asks for the first word's completions.
            if (!verb(w, w[0].equalsIgnoreCase("tab") ? line.stripLeading() : line.trim())) server.dispatchCommand(server.getConsoleSender(), line.trim());
        } catch (RuntimeException e) {
            StandInServer.LOG.warning("Could not run '" + line.trim() + "': " + e);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private static ItemStack stack(String material, String amount) {
        Material type = Material.matchMaterial(material);
        if (type == null) throw new IllegalArgumentException("unknown material " + material);
        return new ItemStack(type, amount == null ? 1 : Integer.parseInt(amount));
    }

    /** A material is new items; #N is the stack taken out of the player's inventory slot N. */
    private static ItemStack item(StandInPlayer player, String token, String amount) {
        if (!token.startsWith("#")) return stack(token, amount);
        int slot = Integer.parseInt(token.substring(1));
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null) throw new IllegalArgumentException("inventory slot " + slot + " is empty");
        player.getInventory().setItem(slot, null);
        return item;
    }

    private Block block(StandInWorld world, String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private boolean verb(String[] w, String line) {
        String arg = w.length > 2 ? w[2] : null;
        switch (w[0].toLowerCase()) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(w[1]);
            case "perm" -> player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "world" -> player(w[1]).teleport(server.getWorld(w[2]), 0.5, 64, 0.5);
            case "sudo" -> {
                StandInPlayer player = player(w[1]);
                String command = rest(line, 2);
                server.print("[" + player.getName() + "] issued command: /" + command);
                server.dispatchCommand(player, command.startsWith("/") ? command.substring(1) : command);
            }
            case "tab" -> server.print("[" + w[1] + "] completions: " + server.tabComplete(player(w[1]), rest(line, 2)));
            case "give" -> leftover(player(w[1]), player(w[1]).getInventory(), stack(w[2], w.length > 3 ? w[3] : null));
            case "ender" -> leftover(player(w[1]), player(w[1]).getEnderChest(), item(player(w[1]), w[2], w.length > 3 ? w[3] : null));
            case "shulker" -> shulker(player(w[1]), Integer.parseInt(w[2]), item(player(w[1]), w[3], w.length > 4 ? w[4] : null));
            case "hold" -> {
                StandInPlayer player = player(w[1]);
                int previous = player.getInventory().getHeldItemSlot();
                PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, previous, Integer.parseInt(arg));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) player.getInventory().setHeldItemSlot(Integer.parseInt(arg));
            }
            case "offhand" -> {
                StandInPlayer player = player(w[1]);
                ItemStack main = player.getInventory().getItemInMainHand();
                // The hands are swapped without any event here, whereas a real server first fires
                // PlayerSwapHandItemsEvent, which plugins can cancel.
                player.getInventory().setItemInMainHand(player.getInventory().getItemInOffHand());
                player.getInventory().setItemInOffHand(main);
            }
            case "sneak" -> player(w[1]).setSneaking(arg.equalsIgnoreCase("on"));
            case "leftclick" -> leftClick(player(w[1]), w);
            case "rightclick" -> rightClick(player(w[1]), w);
            case "click" -> StandInClicks.click(server, player(w[1]), Integer.parseInt(arg), w.length > 3 ? w[3] : "LEFT");
            case "drag" -> StandInClicks.drag(server, player(w[1]), Arrays.stream(Arrays.copyOfRange(w, 2, w.length)).mapToInt(Integer::parseInt).toArray());
            case "close" -> player(w[1]).closeInventory();
            case "pickup" -> pickup(player(w[1]), stack(arg, w[3]));
            case "craft" -> StandInCrafting.craft(server, player(w[1]), Arrays.copyOfRange(w, 2, w.length));
            case "smith" -> StandInCrafting.smith(server, player(w[1]), Arrays.copyOfRange(w, 2, w.length));
            case "pick" -> {
                StandInPlayer player = player(w[1]);
                PlayerPickBlockEvent event = new PlayerPickBlockEvent(player, block((StandInWorld) player.getWorld(), w, 2), false,
                        player.getInventory().getHeldItemSlot(), player.getInventory().getHeldItemSlot());
                // An allowed pick only prints the outcome here; the inventory and held slot stay
                // as they were, whereas a real server moves the picked item into the hand.
                server.getPluginManager().callEvent(event);
                server.print("[" + player.getName() + "] pick block " + (event.isCancelled() ? "cancelled" : "allowed"));
            }
            case "setblock" -> block(server.getWorld(w[1]), w, 2).setType(Material.matchMaterial(w[5]));
            case "block" -> server.print(block(server.getWorld(w[1]), w, 2).toString());
            case "target" -> player(w[1]).setTargetBlock(block((StandInWorld) player(w[1]).getWorld(), w, 2));
            case "inv" -> printInventories(player(w[1]));
            case "view" -> printView(player(w[1]));
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void leftover(StandInPlayer player, Inventory inventory, ItemStack stack) {
        for (ItemStack left : inventory.addItem(stack).values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
    }

    /** Puts an item into the shulker box held in the given inventory slot. */
    private void shulker(StandInPlayer player, int slot, ItemStack stack) {
        ItemStack box = player.getInventory().getItem(slot);
        if (box == null || !(box.getItemMeta() instanceof BlockStateMeta meta) || !(meta.getBlockState() instanceof ShulkerBox state)) {
            throw new IllegalArgumentException("slot " + slot + " holds no shulker box");
        }
        state.getInventory().addItem(stack);
        meta.setBlockState(state);
        box.setItemMeta(meta);
    }

    private void leftClick(StandInPlayer player, String[] w) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        switch (w[2].toLowerCase()) {
            case "block" -> {
                Block block = block((StandInWorld) player.getWorld(), w, 3);
                // The clicked face is always UP here, whereas a real server passes the face the
                // player actually hit.
                server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, hand, block, BlockFace.UP, EquipmentSlot.HAND));
            }
            case "air" -> server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, hand, null, null, EquipmentSlot.HAND));
            case "entity" -> {
                // The target is a new stone item entity at the player's own location, not the
                // entity the player aimed at as on a real server.
                Entity target = new StandInItemEntity((StandInWorld) player.getWorld(), player.getLocation(), new ItemStack(Material.STONE));
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0);
                server.getPluginManager().callEvent(event);
                server.print("[" + player.getName() + "] hit an entity" + (event.isCancelled() ? " (cancelled)" : ""));
            }
            default -> throw new IllegalArgumentException("leftclick NAME block X Y Z|air|entity");
        }
        server.getPluginManager().callEvent(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
    }

    /** One PlayerInteractEvent per hand; a block in a hand whose use is not denied is placed against the face. */
    private void rightClick(StandInPlayer player, String[] w) {
        boolean onBlock = w[2].equalsIgnoreCase("block");
        Block block = onBlock ? block((StandInWorld) player.getWorld(), w, 3) : null;
        BlockFace face = onBlock ? BlockFace.valueOf(w[6].toUpperCase()) : null;
        for (EquipmentSlot hand : List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND)) {
            ItemStack item = hand == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand() : player.getInventory().getItemInOffHand();
            PlayerInteractEvent event = new PlayerInteractEvent(player, onBlock ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR, item, block, face, hand);
            server.getPluginManager().callEvent(event);
            // Placing here fires no BlockPlaceEvent and always takes one item, even in creative
            // mode; on a real server plugins can cancel a placement through that event, and
            // creative placing uses up nothing.
            if (onBlock && item != null && item.getType().isBlock() && event.useItemInHand() != org.bukkit.event.Event.Result.DENY) {
                Block place = block.getRelative(face);
                if (place.getType().isAir()) {
                    place.setType(item.getType());
                    item.setAmount(item.getAmount() - 1);
                    server.print("[" + player.getName() + "] placed " + place);
                    return;
                }
            }
        }
    }

    private void pickup(StandInPlayer player, ItemStack stack) {
        StandInWorld world = (StandInWorld) player.getWorld();
        StandInItemEntity item = new StandInItemEntity(world, player.getLocation(), stack);
        world.getDroppedItems().add(item);
        // The remaining count is always 0 here, whereas a real server passes how many items would
        // stay on the ground, and Paper fires PlayerAttemptPickupItemEvent first for a player.
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item, 0);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && !item.isDead()) {
            ItemStack left = player.getInventory().addItem(item.getItemStack()).get(0);
            if (left == null) item.remove(); else item.setItemStack(left);
        }
        server.print("[" + player.getName() + "] picked up " + describe(stack) + (item.isDead() ? "" : "; left on the ground: " + describe(item.getItemStack())));
    }

    private void printInventories(StandInPlayer player) {
        String name = player.getName();
        printSlots(name + " inventory", player.getInventory());
        server.print("[" + name + "] main hand (slot " + player.getInventory().getHeldItemSlot() + "): " + describe(player.getInventory().getItemInMainHand()));
        server.print("[" + name + "] off hand: " + describe(player.getInventory().getItemInOffHand()));
        server.print("[" + name + "] cursor: " + describe(player.getItemOnCursor()));
        printSlots(name + " ender chest", player.getEnderChest());
    }

    private void printView(StandInPlayer player) {
        StandInView view = player.getOpenViewOrInventoryScreen();
        server.print("[" + player.getName() + "] view: " + view.getTitle() + " (" + view.getTopInventory().getSize() + " slots)");
        printSlots(player.getName() + " view", view.getTopInventory());
        server.print("[" + player.getName() + "] cursor: " + describe(player.getItemOnCursor()));
    }

    private void printSlots(String label, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.AIR) server.print("[" + label + "] " + slot + ": " + describe(item));
        }
    }

    /** Material, amount, name, lore, enchantments and persistent data tags of a stack. */
    public static String describe(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "empty";
        StringBuilder out = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.getItemMeta() instanceof StandInItemMeta meta) out.append(meta.describe());
        return out.toString();
    }
}
