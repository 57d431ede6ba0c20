package com.example.pocketdimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.Console;
import com.example.standin.StandInPlayer;
import com.example.standin.StandInView;
import java.util.List;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** J21 crafting the Tome, J24 opening it, J28 the instructions screen, J32 Tome upkeep on join. */
class TomeItemTest {
    /**
     * An eye of ender at top centre, obsidian on either side of a bundle, and a full obsidian row
     * below; dashes are empty cells.
     */
    static final String TOME = "craft Steve - ENDER_EYE - OBSIDIAN BUNDLE OBSIDIAN OBSIDIAN OBSIDIAN OBSIDIAN";
    static final String RING = "craft Steve DIAMOND_BLOCK DIAMOND_BLOCK DIAMOND_BLOCK DIAMOND_BLOCK #0"
            + " DIAMOND_BLOCK DIAMOND_BLOCK DIAMOND_BLOCK DIAMOND_BLOCK";

    /** The item as the `inv` and `view` verbs print it, without colour codes. */
    private static String shown(ItemStack item) {
        return Console.describe(item).replaceAll("\u00A7.", "");
    }

    /**
     * Counts how often the view opened; limit -1 keeps a trailing empty piece, so one match at the
     * very end still yields 2 pieces and a count of 1.
     */
    private static int opened(String output) {
        return output.split("opened: Tome of Echoes\n", -1).length - 1;
    }

    @Test
    void craftingNeedsUseAndCarriesTheStoredSlotCount() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer p = t.join("Steve");
            t.take();
            t.run(TOME);
            String out = t.take();
            assertTrue(out.contains("[Steve] chat: A thin Rift opens between the pages."), out);
            assertTrue(shown(p.getInventory().getItem(0)).startsWith("KNOWLEDGE_BOOK x1 {name=Tome of Echoes"));
            assertEquals(1, PocketItem.getSlots(p.getInventory().getItem(0)));
            // the ring raises the stored count to 2; a Tome crafted afterwards starts there
            t.run(RING, TOME);
            assertEquals(2, PocketItem.getSlots(p.getInventory().getItem(1)));

            t.take();
            t.run("perm Steve tomeofechoes.use false", TOME);
            // Without tomeofechoes.use the recipe yields nothing.
            assertTrue(t.take().contains("[Steve] craft: no result"));
            // Still two Tomes, so the refused craft added none.
            assertEquals(2, java.util.Arrays.stream(p.getInventory().getContents()).filter(PocketItem::isPocketItem).count());
        }
    }

    @Test
    void sneakLeftClickOrRightClickInTheInventoryOpensTheTomeAndEndsPlacement() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer p = t.join("Steve");
            t.run("tome give Steve", "give Steve STONE 10", "sneak Steve on", "setblock world 1 64 0 STONE",
                    "target Steve 1 64 0");
            t.take();
            // a block click opens the view once (the arm swing at a targeted block does not open it again)
            t.run("leftclick Steve block 1 64 0");
            assertEquals(1, opened(t.take()));
            StandInView view = p.getOpenView();
            assertEquals("Tome of Echoes", view.getTitle());
            // 18 slots: nine pages on top, with only page 0 usable at the stored count of 1 and
            // the other eight sealed, and a bottom row holding the Tome book at 13.
            assertEquals(18, view.getTopInventory().getSize());
            assertTrue(shown(view.getItem(0)).contains("name=Unbound Page"));
            for (int page = 1; page < 9; page++) assertTrue(shown(view.getItem(page)).contains("name=Sealed Page"));
            assertTrue(shown(view.getItem(13)).startsWith("KNOWLEDGE_BOOK x1 {name=Tome of Echoes, lore=[The margins"));

            t.run("close Steve", "setblock world 1 64 0 AIR", "leftclick Steve air");
            assertEquals(1, opened(t.take()));
            // Hitting an entity while sneaking is cancelled and opens the Tome instead.
            t.run("close Steve", "leftclick Steve entity");
            String out = t.take();
            assertTrue(out.contains("[Steve] hit an entity (cancelled)"));
            assertEquals("Tome of Echoes", p.getOpenView().getTitle());
            // Without sneaking, a left click opens nothing.
            t.run("close Steve", "sneak Steve off", "leftclick Steve air");
            assertNull(p.getOpenView());

            // right-click on the Tome item in the inventory below an open chest
            p.openInventory(t.server.createInventory(null, 27, "Chest"));
            // In a 27-slot chest view the main inventory takes raw 27-53 and the hotbar 54-62, so
            // 54 is hotbar slot 0, the Tome.
            t.run("click Steve 54 RIGHT");
            assertEquals("Tome of Echoes", p.getOpenView().getTitle());

            // bind page 0 with the stone on the cursor, attune it; then sneak-left-click ends placement
            t.run("click Steve 46", "click Steve 0");
            t.run("click Steve 0 RIGHT");
            t.run("close Steve", "sneak Steve on");
            out = t.take();
            assertTrue(out.contains("[Steve] chat: The Tome attunes to: Stone"), out);
            // With an attuned page, the sneak-left-click ends placement instead of opening, hence
            // no open message and no view.
            t.run("leftclick Steve air");
            out = t.take();
            assertTrue(out.contains("[Steve] chat: The Rift falls silent."), out);
            assertEquals(0, opened(out));
            assertNull(p.getOpenView());
        }
    }

    @Test
    void theBookInTheBottomRowOpensInstructionsWhereEveryClickIsCancelled() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer p = t.join("Steve");
            // Raw 13 in the Tome view is the book in the bottom row, which switches to the
            // instructions screen.
            t.run("tome give Steve", "sneak Steve on", "leftclick Steve air", "click Steve 13");
            StandInView view = p.getOpenView();
            assertEquals("Tome of Echoes: Instructions", view.getTitle());
            assertEquals(9, view.getTopInventory().getSize());
            assertTrue(shown(view.getItem(1)).contains("name=Opening the Tome"));
            t.take();
            // In the 9-slot instructions view raw 36 is hotbar slot 0, the Tome itself; top
            // clicks, a shift-click and both clicks on the Tome are all expected to be cancelled.
            t.run("click Steve 0", "click Steve 4 SHIFT_LEFT", "click Steve 36", "click Steve 36 RIGHT");
            String out = t.take();
            // Four cancellations, no reopening, an empty cursor and the Tome still in slot 0
            // together show that nothing moved.
            assertEquals(4, out.split(" cancelled", -1).length - 1, out);
            assertFalse(out.contains("opened"), out);
            assertTrue(shown(view.getItem(0)).contains("name=Terminology"));
            assertNull(p.getItemOnCursor());
            assertTrue(PocketItem.isPocketItem(p.getInventory().getItem(0)));
            assertEquals("Tome of Echoes: Instructions", p.getOpenView().getTitle());
        }
    }

    @Test
    void joiningRestoresTomesInInventoryEnderChestAndShulkerBoxes() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer p = t.join("Steve");
            // three Tomes at 3 pages: inventory slot 0, the ender chest, a shulker box in slot 2
            t.run(TOME, RING, RING, TOME, "give Steve SHULKER_BOX", "shulker Steve 2 #1", TOME, "ender Steve #1");
            // Riftlink mode restyles the inventory and the ender chest at once, not the shulker box
            t.run("sudo Steve tome riftlink create Foo", "sneak Steve on", "leftclick Steve air", "click Steve 17",
                    "close Steve");
            // The ender chest copy is now a plain BOOK, the Riftlink look, while the Tome inside
            // the shulker box is still a knowledge book.
            assertEquals("BOOK", p.getEnderChest().getItem(0).getType().name());
            assertTrue(shown(p.getInventory().getItem(2)).contains("box=[KNOWLEDGE_BOOK"));
            // an old-looking Tome
            ItemStack old = p.getInventory().getItem(0);
            ItemMeta meta = old.getItemMeta();
            meta.setDisplayName("Pocket Dimension");
            meta.setLore(List.of("An old pocket"));
            old.setItemMeta(meta);
            // the stored upgrades change while Steve is away
            t.run("quit Steve", "tomeadmin reset Steve", "join Steve", "tick 2");
            p = (StandInPlayer) t.server.getPlayerExact("Steve");
            String look = "BOOK x1 {name=Tome of Echoes, lore=[A ledger written where ink cannot remain., "
                    + "Its pages listen to the Rift., Within, matter drifts as Echoes., Riftlinked]";
            String tags = "pocket_slots=1";
            // All three places, the shulker box included, now show the current name and lore, the
            // Riftlink look and the reset count of 1, and the renamed Tome is restored too.
            for (String item : new String[] {shown(p.getInventory().getItem(0)), shown(p.getEnderChest().getItem(0)),
                    shown(p.getInventory().getItem(2))}) {
                assertTrue(item.contains(look), item);
                assertTrue(item.contains(tags), item);
            }
        }
    }
}
