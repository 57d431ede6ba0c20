/*
 * Maps plugin actions to namespaced sound keys and volumes, played only to the acting player.
 * Entry points pass through helpers that layer the same sound at several pitches in one call:
 * three pitches for bundle sounds and five for soul escape. All routes end in the four-argument
 * play, which skips null players and empty keys, honours the player's sound effects setting, and
 * ignores playback errors.
 */
package com.example.pocketdimension;

import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

final class PocketSounds {
    private static final String SOUL_ESCAPE = "minecraft:particle.soul_escape";
    private static final String ENDER_EYE_DEATH = "minecraft:entity.ender_eye.death";
    private static final String BUNDLE_INSERT = "minecraft:item.bundle.insert";
    private static final String BUNDLE_REMOVE = "minecraft:item.bundle.remove_one";
    private static final String RIFT_BIND = "minecraft:block.enchantment_table.use";
    private static final String RIFT_RELEASE = "minecraft:block.respawn_anchor.deplete";

    /**
     * Default volume for single and soul escape sounds; above 1.0 Minecraft widens the hearing
     * range rather than raising loudness.
     */
    private static final float VOLUME = 10.0F;
    private static final float BUNDLE_VOLUME = 2.0F;
    private static final float RIFT_SLOT_VOLUME = 1.5F;
    /**
     * Each pitch plays one overlapping copy, so one bundle call produces three simultaneous
     * sounds.
     */
    private static final float[] BUNDLE_PITCH_LAYERS = {0.92F, 1.0F, 1.08F};
    /**
     * Five pitches give five overlapping soul escape sounds per call.
     */
    private static final float[] SOUL_PITCH_LAYERS = {0.85F, 0.95F, 1.0F, 1.08F, 1.18F};

    private PocketSounds() {}

    static void playBookOpen(Player player) {
        playBundleInsert(player);
    }

    static void playPocketOpen(Player player) {
        playBundleInsert(player);
    }

    static void playGuiClose(Player player) {
        playBundleRemove(player);
    }

    static void playPlacementSelect(Player player) {
        playSoulEscape(player);
    }

    static void playPlacementExit(Player player) {
        playSoulEscape(player);
    }

    static void playRiftOffer(Player player) {
        playSoulEscape(player);
    }

    static void playRiftBind(Player player) {
        play(player, RIFT_BIND, RIFT_SLOT_VOLUME, 1.0f);
    }

    static void playRiftRelease(Player player) {
        play(player, RIFT_RELEASE, RIFT_SLOT_VOLUME, 1.0f);
    }

    static void playUpgrade(Player player) {
        play(player, ENDER_EYE_DEATH);
    }

    private static void playSoulEscape(Player player) {
        if (player == null) {
            return;
        }
        // Repeats the null check so that no layer is attempted for a missing player.
        for (float pitch : SOUL_PITCH_LAYERS) {
            play(player, SOUL_ESCAPE, pitch);
        }
    }

    private static void playBundleInsert(Player player) {
        playBundleLayers(player, BUNDLE_INSERT);
    }

    private static void playBundleRemove(Player player) {
        playBundleLayers(player, BUNDLE_REMOVE);
    }

    private static void playBundleLayers(Player player, String soundKey) {
        if (player == null) {
            return;
        }
        for (float pitch : BUNDLE_PITCH_LAYERS) {
            play(player, soundKey, BUNDLE_VOLUME, pitch);
        }
    }

    private static void play(Player player, String soundKey) {
        play(player, soundKey, VOLUME, 1.0f);
    }

    private static void play(Player player, String soundKey, float pitch) {
        play(player, soundKey, VOLUME, pitch);
    }

    private static void play(Player player, String soundKey, float volume, float pitch) {
        if (player == null || soundKey == null || soundKey.isEmpty()) {
            return;
        }
        // If the plugin instance or its storage manager is unavailable, the sound plays without
        // checking the player's setting.
        PocketPlugin plugin = PocketPlugin.getInstance();
        if (plugin != null
                && plugin.getStorageManager() != null
                && !plugin.getStorageManager().isSoundEffectsEnabled(player.getUniqueId())) {
            return;
        }
        try {
            // Sent by string key to this player only, in the PLAYERS category; an exception from
            // the server is swallowed.
            player.playSound(player.getLocation(), soundKey, SoundCategory.PLAYERS, volume, pitch);
        } catch (Throwable ignored) {
        }
    }
}
