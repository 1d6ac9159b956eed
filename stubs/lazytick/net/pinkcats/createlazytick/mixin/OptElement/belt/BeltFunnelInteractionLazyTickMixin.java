// Stand-in for the lazy-tick mod's mixin class: its handler is merged into
// BeltFunnelInteractionHandler and reruns the funnel check in the same shape as checkForFunnels.
package net.pinkcats.createlazytick.mixin.OptElement.belt;

import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryTrackerBehaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class BeltFunnelInteractionLazyTickMixin {
    private static void lazyTick$checkForFunnels(
        BeltInventory beltInventory,
        TransportedItemStack currentItem,
        float nextOffset,
        CallbackInfoReturnable<Boolean> callback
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
                if (blocking) {
                    callback.setReturnValue(true);
                    return;
                }
                continue;
            }
            currentItem.stack = currentItem.stack.copyWithCount(
                currentItem.stack.getCount() - inserted
            );
            if (blocking || currentItem.stack.isEmpty()) {
                callback.setReturnValue(true);
                return;
            }
        }
    }
}
