// Stand-in for the Bukkit 1.21 API (not the real server): an enchantment, looked up by key.
package org.bukkit.enchantments;

import com.example.standin.StandInEnchantment;
import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : StandInEnchantment.byKey(key);
    }
}
