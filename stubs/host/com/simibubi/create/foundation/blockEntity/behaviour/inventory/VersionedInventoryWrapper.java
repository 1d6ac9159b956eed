// Stand-in for Create's VersionedInventoryWrapper: stores item stacks and counts its version up on
// every change.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class VersionedInventoryWrapper implements IItemHandler {
    private final ItemStack[] stacks;
    private final int slotLimit;
    private int version;

    public VersionedInventoryWrapper(int slots, int slotLimit) {
        stacks = new ItemStack[slots];
        Arrays.fill(stacks, ItemStack.EMPTY);
        this.slotLimit = slotLimit;
    }

    public int getVersion() { return version; }

    @Override public int getSlots() { return stacks.length; }

    @Override public ItemStack getStackInSlot(int slot) { return stacks[slot]; }

    @Override public int getSlotLimit(int slot) { return slotLimit; }

    /**
     * Takes no simulate flag, unlike NeoForge's IItemHandler.insertItem, so every call here
     * changes the slot whenever anything fits.
     */
    @Override public ItemStack insertItem(int slot, ItemStack stack) {
        ItemStack current = stacks[slot];
        if (!current.isEmpty() && !current.isSameItem(stack)) return stack;
        int moved = Math.min(
            stack.getCount(),
            Math.min(slotLimit, stack.getMaxStackSize()) - current.getCount()
        );
        if (moved <= 0) return stack;
        stacks[slot] = stack.copyWithCount(current.getCount() + moved);
        version++;
        return stack.copyWithCount(stack.getCount() - moved);
    }

    /** Takes up to amount out of the slot and returns it. */
    public ItemStack extractItem(int slot, int amount) {
        ItemStack current = stacks[slot];
        int moved = Math.min(amount, current.getCount());
        if (moved <= 0) return ItemStack.EMPTY;
        stacks[slot] = current.copyWithCount(current.getCount() - moved);
        version++;
        return current.copyWithCount(moved);
    }

    @Override public String toString() { return Arrays.toString(stacks); }
}
