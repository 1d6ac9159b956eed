// Stand-in for Create's ItemVaultBlockEntity: one block of a vault. The controller block holds the
// vault's inventory, and every block's item capability is the controller's inventory.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.foundation.ICapabilityProvider;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryWrapper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ItemVaultBlockEntity extends BlockEntity {
    private final BlockPos controller;
    private final VersionedInventoryWrapper inventory;
    private final ICapabilityProvider<VersionedInventoryWrapper> itemCapability = () ->
        getLevel().getBlockEntity(getController()) instanceof ItemVaultBlockEntity vault
            ? vault.inventory : null;

    /** The controller's inventory has the given slots of 64; other blocks ignore slots. */
    public ItemVaultBlockEntity(BlockPos pos, BlockPos controller, int slots) {
        super(pos);
        this.controller = controller;
        inventory = pos.equals(controller) ? new VersionedInventoryWrapper(slots, 64) : null;
    }

    public BlockPos getController() { return controller; }

    /** What the host's capability lookup answers for this block. */
    public VersionedInventoryWrapper getItemHandler() { return itemCapability.getCapability(); }
}
