// Stand-in server: the vanilla enchantments, found by key.
package com.example.standin;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

public final class StandInEnchantment extends Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    static {
        // Only these vanilla keys exist here; a server also registers enchantments that data packs
        // add, which byKey never finds in this stub.
        for (String name : ("aqua_affinity bane_of_arthropods binding_curse blast_protection breach channeling density"
                + " depth_strider efficiency feather_falling fire_aspect fire_protection flame fortune frost_walker impaling"
                + " infinity knockback looting loyalty luck_of_the_sea lure mending multishot piercing power"
                + " projectile_protection protection punch quick_charge respiration riptide sharpness silk_touch smite"
                + " soul_speed sweeping_edge swift_sneak thorns unbreaking vanishing_curse wind_burst").split(" ")) {
            NamespacedKey key = NamespacedKey.minecraft(name);
            BY_KEY.put(key, new StandInEnchantment(key));
        }
    }

    private final NamespacedKey key;

    private StandInEnchantment(NamespacedKey key) {
        this.key = key;
    }

    public static Enchantment byKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
