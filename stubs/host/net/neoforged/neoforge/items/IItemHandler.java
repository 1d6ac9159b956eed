// Stand-in for NeoForge's IItemHandler: slots of item stacks that can be inserted into.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    int getSlotLimit(int slot);

    /** Puts what fits into the slot and returns the rest. */
    ItemStack insertItem(int slot, ItemStack stack);
}
