// Stand-in server: the meta of one item stack; ItemStack hands out and stores copies of it.
package com.example.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore; // immutable, null when there is none
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final StandInPersistentDataContainer data = new StandInPersistentDataContainer();

    /** A fresh meta for a stack of this type: none for air, a BlockStateMeta for shulker boxes. */
    public static StandInItemMeta forType(Material type) {
        if (type.isAir()) return null;
        // Only shulker boxes get a special meta here, whereas Bukkit hands out type-specific metas
        // for many other materials, such as potions, books and leather armor.
        return Tag.SHULKER_BOXES.isTagged(type) ? new StandInBlockStateMeta() : new StandInItemMeta();
    }

    /** A copy of this meta in the kind that type takes (null for air). */
    public StandInItemMeta copyFor(Material type) {
        StandInItemMeta copy = forType(type);
        if (copy != null) {
            copy.displayName = displayName;
            copy.lore = lore;
            copy.flags.addAll(flags);
            copy.enchants.putAll(enchants);
            copy.data.values.putAll(data.values);
        }
        return copy;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public boolean hasEnchant(Enchantment ench) {
        return enchants.containsKey(ench);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored and any level is stored, whereas Bukkit refuses a
        // level outside the enchantment's start and max levels unless that flag is true.
        return !Integer.valueOf(level).equals(enchants.put(Objects.requireNonNull(ench), level));
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(ench) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(Arrays.asList(itemFlags));
    }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags) {
        flags.removeAll(Arrays.asList(itemFlags));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.getClass() == getClass()
                && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && flags.equals(m.flags) && enchants.equals(m.enchants) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, enchants, data);
    }

    /** The meta for the console: " {name=..., lore=[...], ...}", or "" when it is empty. */
    public String describe() {
        List<String> parts = parts();
        return parts.isEmpty() ? "" : " {" + String.join(", ", parts) + "}";
    }

    List<String> parts() {
        List<String> parts = new ArrayList<>();
        if (displayName != null) parts.add("name=" + displayName);
        if (lore != null) parts.add("lore=" + lore);
        if (!flags.isEmpty()) parts.add("flags=" + flags);
        if (!enchants.isEmpty()) parts.add("enchants=" + enchants);
        if (!data.values.isEmpty()) parts.add("tags=" + data.values);
        return parts;
    }
}
