// Stand-in server: the meta of a shulker box item, holding the box with its 27 slots.
package com.example.standin;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

public class StandInBlockStateMeta extends StandInItemMeta implements BlockStateMeta {
    /**
     * Each meta holds a shulker box whatever material it was made for, whereas a real
     * BlockStateMeta holds the state of its item's own block.
     */
    private StandInShulkerBox box = new StandInShulkerBox();

    /** A copy of the stored box; changes count once given back with setBlockState. */
    @Override
    public BlockState getBlockState() {
        return box.copy();
    }

    @Override
    public void setBlockState(BlockState blockState) {
        if (!(blockState instanceof StandInShulkerBox b)) throw new IllegalArgumentException("Not a shulker box state: " + blockState);
        box = b.copy();
    }

    @Override
    public StandInItemMeta copyFor(Material type) {
        StandInItemMeta copy = super.copyFor(type);
        if (copy instanceof StandInBlockStateMeta m) m.box = box.copy();
        return copy;
    }

    private ItemStack[] contents() {
        return box.getInventory().getContents();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Arrays.equals(contents(), ((StandInBlockStateMeta) o).contents());
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Arrays.hashCode(contents());
    }

    @Override
    List<String> parts() {
        List<String> parts = super.parts();
        List<ItemStack> items = Arrays.stream(contents()).filter(Objects::nonNull).toList();
        if (!items.isEmpty()) parts.add("box=" + items);
        return parts;
    }
}
