package com.example.pocketdimension;

import static com.example.pocketdimension.TestServer.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.Console;
import com.example.standin.StandInPlayer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J22 the diamond-block ring, J23 the netherite smithing upgrade, then their slot math and gates. */
class UpgradeTest {
    static final String TOME = "craft Steve - ENDER_EYE - OBSIDIAN BUNDLE OBSIDIAN OBSIDIAN OBSIDIAN OBSIDIAN";
    static final String WIDENS = "[Steve] chat: The Tome widens; the Rift remembers more.";

    /** The first Tome in the inventory. */
    private static int tomeSlot(StandInPlayer p) {
        // Scans the 36 storage slots, hotbar first, and returns -1 when no Tome is found.
        for (int slot = 0; slot < 36; slot++) if (PocketItem.isPocketItem(p.getInventory().getItem(slot))) return slot;
        return -1;
    }

    private static ItemStack tome(StandInPlayer p) {
        return p.getInventory().getItem(tomeSlot(p));
    }

    private static String ring(int slot) {
        String d = "DIAMOND_BLOCK ";
        // Eight diamond blocks around #slot, the item at that inventory slot; trim drops the final
        // trailing space, so ring(0) ends in DIAMOND_BLOCK with no space after it.
        return "craft Steve " + d + d + d + d + "#" + slot + " " + d + d + d + d.trim();
    }

    private static String smith(int slot) {
        // The template first, the Tome at #slot as the base, and an ingot as the addition.
        return "smith Steve NETHERITE_UPGRADE_SMITHING_TEMPLATE #" + slot + " NETHERITE_INGOT";
    }

    /** Runs one upgrade with the player's Tome and returns what was printed. */
    private static String upgrade(TestServer t, StandInPlayer p, boolean diamond) {
        t.take();
        t.run(diamond ? ring(tomeSlot(p)) : smith(tomeSlot(p)));
        return t.take();
    }

    @Test
    void diamondRingAddsAPageRaisesTheStoredCountAndSyncsEveryTome() throws Exception {
        File folder;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            StandInPlayer p = t.join("Steve");
            // Two Tomes, with the second moved to the ender chest before the upgrade.
            t.run(TOME, TOME, "ender Steve #1");
            String out = upgrade(t, p, true);
            assertTrue(out.contains("[Steve] crafted KNOWLEDGE_BOOK x1 {name="), out);
            assertTrue(out.contains(WIDENS), out);
            assertEquals(2, PocketItem.getSlots(p.getInventory().getItem(0)));
            // The Tome in the ender chest, untouched by the craft, also reads 2.
            assertEquals(2, PocketItem.getSlots(p.getEnderChest().getItem(0)));
            t.run("sneak Steve on", "leftclick Steve air");
            // Raw 1 is now unbound and raw 2 still sealed, matching 2 pages.
            assertTrue(p.getOpenView().getItem(1).getItemMeta().getDisplayName().endsWith("Unbound Page"));
            assertTrue(p.getOpenView().getItem(2).getItemMeta().getDisplayName().endsWith("Sealed Page"));
        }
        try (TestServer t = new TestServer(folder)) {
            StandInPlayer p = t.join("Steve");
            // After the restart a newly given Tome starts at the stored 2.
            t.run("tome give Steve");
            assertEquals(2, PocketItem.getSlots(p.getInventory().getItem(0)));
        }
    }

    @Test
    void netheriteSmithingAddsAPageRaisesTheStoredCountAndSyncsEveryTome() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer p = t.join("Steve");
            t.run(TOME, TOME);
            String out = upgrade(t, p, false);
            assertTrue(out.contains("[Steve] smithed KNOWLEDGE_BOOK x1 {name="), out);
            assertTrue(out.contains(WIDENS), out);
            assertEquals(2, PocketItem.getSlots(p.getInventory().getItem(0)));
            // The second Tome, not used in the smithing, also reads 2.
            assertEquals(2, PocketItem.getSlots(p.getInventory().getItem(1)));
            t.run(TOME);
            // A Tome crafted after the upgrade starts at 2.
            assertEquals(2, PocketItem.getSlots(p.getInventory().getItem(2)));
        }
    }

    @Test
    void pagesStartAtBaseAndUpgradesStopAtMax() throws Exception {
        try (TestServer t = new TestServer()) {
            Path config = new File(t.dataFolder(), "config.yml").toPath();
            // base 2, max 4, and add-slots raised to 3; replaceFirst changes only the first
            // add-slots entry in the file.
            Files.writeString(config, Files.readString(config).replace("base: 1", "base: 2")
                    .replace("max: 9", "max: 4").replaceFirst("add-slots: 1", "add-slots: 3"));
            t.run("tomeadmin reload");
            StandInPlayer p = t.join("Steve");
            t.run(TOME);
            assertEquals(2, PocketItem.getSlots(tome(p)));
            // 2 + 3 is capped at 4
            assertTrue(upgrade(t, p, true).contains(WIDENS));
            assertEquals(4, PocketItem.getSlots(tome(p)));
            // The player's stored count matches the capped item count.
            assertEquals(4, t.plugin().getStorageManager().getUpgradedSlots(p.getUniqueId()));
            // at max neither upgrade gives a result
            for (boolean diamond : new boolean[] {true, false}) {
                String out = upgrade(t, p, diamond);
                assertTrue(out.contains(diamond ? "[Steve] craft: no result" : "[Steve] smith: no result"), out);
                assertFalse(out.contains(WIDENS), out);
                assertEquals(4, PocketItem.getSlots(tome(p)));
            }
        }
    }

    @Test
    void aResultClickThatTakesNothingWritesNoUpgrade() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer p = t.join("Steve");
            t.run(TOME, "give Steve DIRT 3");
            for (boolean diamond : new boolean[] {true, false}) {
                // dirt picked up onto the cursor from the inventory screen (raw 32-40 the hotbar, 5-31 the rest)
                int dirt = 0;
                while (!"DIRT x3".equals(Console.describe(p.getInventory().getItem(dirt)))) dirt++;
                // For example, dirt in hotbar slot 1 is raw 33, and dirt in slot 9 is raw 5.
                t.run("click Steve " + (dirt < 9 ? 32 + dirt : dirt - 4));
                String out = upgrade(t, p, diamond);
                // The cursor already held the dirt, so the result click took nothing, and neither
                // the item nor the stored count changed.
                assertTrue(out.contains("nothing taken, the cursor holds DIRT x3"), out);
                assertFalse(out.contains(WIDENS), out);
                assertEquals(1, PocketItem.getSlots(tome(p)));
                assertEquals(1, t.plugin().getStorageManager().getUpgradedSlots(p.getUniqueId()));
            }
        }
    }

    @Test
    void anUpgradeStartsFromThePagesOfTheCurrentRealm() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer p = t.join("Steve");
            // world_nether gets its own realm, so its stored count is kept apart from the default
            // realm's.
            t.run("tomeadmin realm create nether", "tomeadmin realm setrealm world_nether nether", TOME);
            upgrade(t, p, true);
            upgrade(t, p, true);
            // Two rings in the default realm take the count from 1 to 3.
            assertEquals(3, PocketItem.getSlots(tome(p)));
            t.run("world Steve world_nether");
            assertTrue(upgrade(t, p, true).contains(WIDENS));
            // In the nether the ring starts from that realm's stored 1, not the Tome's 3, so the
            // Tome reads 2.
            assertEquals(2, PocketItem.getSlots(tome(p)));
            t.run("world Steve world");
            assertTrue(upgrade(t, p, false).contains(WIDENS));
            // Back in the default realm, smithing takes its 3 to 4, while the nether keeps 2.
            assertEquals(4, t.plugin().getStorageManager().getUpgradedSlots("default", p.getUniqueId()));
            assertEquals(2, t.plugin().getStorageManager().getUpgradedSlots("nether", p.getUniqueId()));
        }
    }

    @Test
    void aTomeHasAtMostFortyFivePages() throws Exception {
        try (TestServer t = new TestServer()) {
            // base 46 and max 60, set through the config helper, which edits the file and reloads.
            config(t, "base: 1", "base: 46", "max: 9", "max: 60");
            StandInPlayer p = t.join("Steve");
            t.run(TOME);
            // A Tome past 45 pages refuses both upgrades even though max allows 60.
            assertTrue(upgrade(t, p, true).contains("[Steve] craft: no result"));
            assertTrue(upgrade(t, p, false).contains("[Steve] smith: no result"));
            t.run("close Steve", "hold Steve " + tomeSlot(p), "sneak Steve on", "leftclick Steve air");
            // The page view stops at 54 slots: 45 pages and a bottom row of 9.
            assertEquals(54, p.getOpenView().getTopInventory().getSize());
            // the Riftlink view of a Riftlink of one
            t.run("sudo Steve tome riftlink create Crew", "click Steve 53");
            assertEquals("Riftlink Echoes", p.getOpenView().getTitle());
            assertEquals(54, p.getOpenView().getTopInventory().getSize());
        }
    }

    @Test
    void permissionsRealmsAndPlainBooksRefuseTheUpgrades() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer p = t.join("Steve");
            // a plain knowledge book in the ring is no Tome
            t.run("give Steve KNOWLEDGE_BOOK");
            t.take();
            // The ring around a plain knowledge book in slot 0 gives nothing; only a tagged Tome
            // counts.
            t.run(ring(0));
            assertTrue(t.take().contains("[Steve] craft: no result"));
            // The real Tome is crafted afterwards and lands in a free slot.
            t.run(TOME);

            // each gate: the node or realm flag turned off, then the ring and the smithing tried, then back on
            String[][] gates = {
                {"perm Steve tomeofechoes.upgrade.diamond", "refused", "works"},
                {"perm Steve tomeofechoes.upgrade", "refused", "refused"},
                {"perm Steve tomeofechoes.upgrade.netherite", "works", "refused"},
                {"tomeadmin realm allow default upgrade-diamond", "refused", "works"},
                {"tomeadmin realm allow default upgrade-netherite", "works", "refused"},
                {"tomeadmin realm allow default upgrade", "refused", "refused"},
                {"tomeadmin realm allow default use", "refused", "refused"},
            };
            // The expected page count, raised by one for each upgrade marked works.
            int pages = 1;
            // Traced: with the diamond node off, smithing goes through (2); the upgrade node
            // blocks both; with the netherite node off, the ring goes through (3); each realm
            // recipe flag lets the other recipe through (4, 5); the upgrade and use flags block
            // both, ending at 5.
            for (String[] gate : gates) {
                t.run(gate[0] + " false");
                for (int i = 1; i <= 2; i++) {
                    boolean works = gate[i].equals("works");
                    String out = upgrade(t, p, i == 1);
                    pages += works ? 1 : 0;
                    assertEquals(works, out.contains(WIDENS), gate[0] + " " + i + "\n" + out);
                    assertEquals(pages, PocketItem.getSlots(tome(p)), gate[0]);
                }
                // Each gate is switched back on before the next row, so only one gate is off at a
                // time.
                t.run(gate[0] + " true");
            }
            // At the end the stored count agrees with the item: 5 pages.
            assertEquals(pages, t.plugin().getStorageManager().getUpgradedSlots(p.getUniqueId()));
        }
    }
}
