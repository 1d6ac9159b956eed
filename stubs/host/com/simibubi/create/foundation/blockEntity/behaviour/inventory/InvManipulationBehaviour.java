// Stand-in for Create's InvManipulationBehaviour: inserts into the inventory of the block that its
// target face leads to.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

public class InvManipulationBehaviour {
    private final BlockEntity owner;
    private final BlockFace target;

    public InvManipulationBehaviour(BlockEntity owner, BlockFace target) {
        this.owner = owner;
        this.target = target;
    }

    public BlockFace getTarget() { return target; }

    public IItemHandler getInventory() {
        return owner.getLevel().getBlockEntity(target.getConnectedPos())
            instanceof ItemVaultBlockEntity vault ? vault.getItemHandler() : null;
    }

    /** Fills the slots in order and returns what did not fit. */
    public ItemStack insert(ItemStack stack) {
        IItemHandler inventory = getInventory();
        for (int slot = 0; inventory != null && slot < inventory.getSlots(); slot++) {
            stack = inventory.insertItem(slot, stack);
        }
        return stack;
    }
}
