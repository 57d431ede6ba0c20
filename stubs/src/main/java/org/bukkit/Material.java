// Stand-in for the Bukkit 1.21 API (not the real server): the materials the plugin and its default lists name.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    // No argument: a block stacking to 64; (n): an item, not a block, stacking to n; (n, true): a block stacking to n.
    AIR(0, true),
    ANDESITE,
    BARRIER,
    BASALT,
    BLACKSTONE,
    BLACK_SHULKER_BOX(1, true),
    BLUE_SHULKER_BOX(1, true),
    BOOK(64),
    BORDURE_INDENTED_BANNER_PATTERN(1),
    BROWN_SHULKER_BOX(1, true),
    BUNDLE(1),
    CALCITE,
    CAVE_AIR(0, true),
    CHEST,
    COBBLED_DEEPSLATE,
    COBBLESTONE,
    CREEPER_BANNER_PATTERN(1),
    CRYING_OBSIDIAN,
    CYAN_SHULKER_BOX(1, true),
    DEEPSLATE,
    DIAMOND_BLOCK,
    DIORITE,
    DIRT,
    ENDER_CHEST,
    ENDER_EYE(64),
    END_STONE,
    FIELD_MASONED_BANNER_PATTERN(1),
    FLOWER_BANNER_PATTERN(1),
    FLOW_BANNER_PATTERN(1),
    GLOBE_BANNER_PATTERN(1),
    GRANITE,
    GRASS_BLOCK,
    GRAVEL,
    GRAY_SHULKER_BOX(1, true),
    GRAY_STAINED_GLASS_PANE,
    GREEN_SHULKER_BOX(1, true),
    GUSTER_BANNER_PATTERN(1),
    KNOWLEDGE_BOOK(1),
    LIGHT_BLUE_SHULKER_BOX(1, true),
    LIGHT_GRAY_SHULKER_BOX(1, true),
    LIGHT_GRAY_STAINED_GLASS_PANE,
    LIME_DYE(64),
    LIME_SHULKER_BOX(1, true),
    MAGENTA_SHULKER_BOX(1, true),
    MOJANG_BANNER_PATTERN(1),
    MOSS_BLOCK,
    MUD,
    NETHERITE_INGOT(64),
    NETHERITE_UPGRADE_SMITHING_TEMPLATE(64),
    NETHERRACK,
    OAK_SIGN(16, true),
    OBSIDIAN,
    ORANGE_SHULKER_BOX(1, true),
    PIGLIN_BANNER_PATTERN(1),
    PINK_SHULKER_BOX(1, true),
    PURPLE_SHULKER_BOX(1, true),
    RECOVERY_COMPASS(64),
    RED_DYE(64),
    RED_SAND,
    RED_SANDSTONE,
    RED_SHULKER_BOX(1, true),
    SAND,
    SANDSTONE,
    SHULKER_BOX(1, true),
    SKULL_BANNER_PATTERN(1),
    SMOOTH_BASALT,
    SOUL_SAND,
    SOUL_SOIL,
    SPYGLASS(1),
    STONE,
    TUFF,
    VOID_AIR(0, true),
    WHITE_SHULKER_BOX(1, true),
    YELLOW_SHULKER_BOX(1, true);

    private final int maxStackSize;
    private final boolean block;

    Material() {
        this(64, true);
    }

    Material(int maxStackSize) {
        this(maxStackSize, false);
    }

    Material(int maxStackSize, boolean block) {
        this.maxStackSize = maxStackSize;
        this.block = block;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Finds a material by name, ignoring case, surrounding space and a "minecraft:" prefix. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            // Each single space becomes one underscore and all other characters stay, so "red
            // sand" with two spaces finds nothing here. Bukkit turns a run of whitespace into one
            // underscore and drops non-word characters.
            return valueOf(n.replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
