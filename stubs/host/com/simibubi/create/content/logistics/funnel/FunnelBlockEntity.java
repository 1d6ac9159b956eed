// Stand-in for Create's FunnelBlockEntity: a funnel facing one way that inserts into the block
// behind it.
package com.simibubi.create.content.logistics.funnel;

import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryTrackerBehaviour;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public class FunnelBlockEntity extends BlockEntity {
    public final Direction facing;
    public final InvManipulationBehaviour invManipulation;
    public final VersionedInventoryTrackerBehaviour invVersionTracker =
        new VersionedInventoryTrackerBehaviour();
    private final int amountToExtract;

    public FunnelBlockEntity(BlockPos pos, Direction facing, int amountToExtract) {
        super(pos);
        this.facing = facing;
        this.amountToExtract = amountToExtract;
        invManipulation = new InvManipulationBehaviour(this, new BlockFace(pos, facing.getOpposite()));
    }

    /** The most items that one transfer moves. */
    public int getAmountToExtract() { return amountToExtract; }
}
