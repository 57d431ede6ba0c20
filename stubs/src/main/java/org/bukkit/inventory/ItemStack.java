// Stand-in for the Bukkit 1.21 API (not the real server): a stack of items with its own meta.
package org.bukkit.inventory;

import com.example.standin.StandInItemMeta;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta; // null while the stack's meta is empty

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        if (meta != null) store(meta);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of this stack's meta; null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? StandInItemMeta.forType(type) : meta.copyFor(type);
    }

    /** Stores a copy of the meta; false when this type holds no meta (air). */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) return false;
        store((StandInItemMeta) itemMeta);
        return true;
    }

    private void store(StandInItemMeta source) {
        StandInItemMeta copy = source.copyFor(type);
        meta = copy == null || copy.equals(StandInItemMeta.forType(type)) ? null : copy;
    }

    public boolean isSimilar(ItemStack stack) {
        return stack != null && type == stack.type && Objects.equals(meta, stack.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.copyFor(type);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // Prints only the type, " x", the amount and the meta text, with no "ItemStack{...}"
        // wrapper, unlike the Bukkit class.
        return type + " x" + amount + (meta == null ? "" : meta.describe());
    }
}
