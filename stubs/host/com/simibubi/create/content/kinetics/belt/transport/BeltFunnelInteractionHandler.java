// Stand-in for Create's BeltFunnelInteractionHandler, written from the shape that
// CompatibilityPlugin rewrites.
package com.simibubi.create.content.kinetics.belt.transport;

import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryTrackerBehaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class BeltFunnelInteractionHandler {
    /**
     * Offers the item to each funnel above the segments that it enters on its way to nextOffset.
     * Returns true when the item stays where it is this tick: taken in whole, or stopped by a
     * funnel that blocks the belt. A funnel whose last insertion failed is skipped until its
     * inventory changes.
     */
    public static boolean checkForFunnels(
        BeltInventory beltInventory,
        TransportedItemStack currentItem,
        float nextOffset
    ) {
        for (int segment = (int) Math.floor(currentItem.beltPosition) + 1;
             segment <= nextOffset && segment < beltInventory.length; segment++) {
            if (!(beltInventory.level.getBlockEntity(
                beltInventory.segment(segment).relative(Direction.UP, 1)
            ) instanceof FunnelBlockEntity funnel)) continue;
            boolean blocking = funnel.facing == beltInventory.movement.getOpposite();
            InvManipulationBehaviour behaviour = funnel.invManipulation;
            VersionedInventoryTrackerBehaviour tracker = funnel.invVersionTracker;
            if (tracker.stillWaiting(behaviour)) continue;
            ItemStack offered = currentItem.stack.copyWithCount(
                Math.min(funnel.getAmountToExtract(), currentItem.stack.getCount())
            );
            int inserted = offered.getCount() - behaviour.insert(offered).getCount();
            if (inserted == 0) {
                tracker.awaitNewVersion(behaviour);
                if (blocking) return true;
                continue;
            }
            currentItem.stack = currentItem.stack.copyWithCount(
                currentItem.stack.getCount() - inserted
            );
            if (blocking || currentItem.stack.isEmpty()) return true;
        }
        return false;
    }
}
