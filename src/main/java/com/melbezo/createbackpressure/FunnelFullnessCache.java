/*
 * Reports whether the item vault behind a funnel's inventory behaviour is completely full, for the
 * guard that CompatibilityPlugin splices into the funnel checks. canHold resolves the vault part
 * and its controller from the behaviour's target face. It confirms that the controller's item
 * capability is the same handler object the behaviour wraps, then stores that link in a weak
 * per-behaviour map. Each later call revalidates the stored link through live before reusing it,
 * and any failed check answers false. The nested Support holder runs the class-hash check and the
 * reflective field lookup once, on first use.
 */
package com.melbezo.createbackpressure;

import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.foundation.ICapabilityProvider;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryWrapper;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.WeakHashMap;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.LoggerFactory;

/**
 * Caches which vault receiver sits behind a funnel's inventory but does not
 * cache the boolean result; fullness is always read live from the handler.
 */
public final class FunnelFullnessCache {
    private FunnelFullnessCache() {}

    /**
     * Keys are held weakly, so entries disappear with their behaviours; all access goes through a
     * synchronized wrapper.
     */
    private static final Map<InvManipulationBehaviour, Receiver> RECEIVERS =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Its static fields are initialised on first access from canHold, not when FunnelFullnessCache
     * loads. ENABLED is declared first so it is set before capabilityField reads it; swapping the
     * two would leave CAPABILITY null.
     */
    private static final class Support {
        static final boolean ENABLED = targetsAreCompatible();
        static final VarHandle CAPABILITY = capabilityField();

        private static boolean targetsAreCompatible() {
            boolean compatible = true;
            try {
                Properties targets = new Properties();
                try (InputStream input = FunnelFullnessCache.class
                    .getResourceAsStream("/create-backpressure-cache-targets.properties")) {
                    targets.load(Objects.requireNonNull(input));
                }
                // Fewer than four entries counts as incompatible, and unlike the plugin's check
                // each value must be a single exact hash.
                if (targets.size() < 4) compatible = false;
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                for (String classFile : targets.stringPropertyNames()) {
                    try (InputStream input = loader.getResourceAsStream(classFile)) {
                        if (input == null) {
                            compatible = false;
                            continue;
                        }
                        String hash = HexFormat.of().formatHex(
                            MessageDigest.getInstance("SHA-256")
                                .digest(input.readAllBytes())
                        );
                        if (!hash.equals(targets.getProperty(classFile))) {
                            compatible = false;
                        }
                    }
                }
            } catch (Exception exception) {
                compatible = false;
            }
            LoggerFactory.getLogger("create_belt_funnel_fix").info(
                "CREATE_FUNNEL_CACHE_TARGET_CHECK compatible={}",
                compatible
            );
            return compatible;
        }

        /**
         * Gives access to a private field of the vault block entity; returns null when the hash
         * check failed or the field cannot be found, which makes canHold return false.
         */
        private static VarHandle capabilityField() {
            if (!ENABLED) return null;
            try {
                return MethodHandles.privateLookupIn(
                    ItemVaultBlockEntity.class,
                    MethodHandles.lookup()
                ).findVarHandle(
                    ItemVaultBlockEntity.class,
                    "itemCapability",
                    ICapabilityProvider.class
                );
            } catch (ReflectiveOperationException exception) {
                LoggerFactory.getLogger("create_belt_funnel_fix")
                    .warn("CREATE_FUNNEL_CACHE_DISABLED capability_access_unavailable");
                return null;
            }
        }
    }

    /**
     * Reads the vault's capability-provider field and unwraps its handler; any other type gives
     * null.
     */
    private static IItemHandler capability(ItemVaultBlockEntity controller) {
        Object value = Support.CAPABILITY.get(controller);
        return value instanceof ICapabilityProvider provider &&
            provider.getCapability() instanceof IItemHandler handler ? handler : null;
    }

    /**
     * Reuses a cached receiver only if the handler is the same object and both block entities are
     * still reachable, not removed and in this level. Their positions must be unchanged, the part
     * must still name the same controller, and the controller must still expose this handler.
     */
    private static boolean live(
        Receiver receiver,
        IItemHandler inventory,
        Level level
    ) {
        ItemVaultBlockEntity part = receiver.part.get();
        ItemVaultBlockEntity controller = receiver.controller.get();
        if (receiver.handler.get() != inventory || part == null || controller == null ||
            part.isRemoved() || controller.isRemoved() ||
            part.getLevel() != level || controller.getLevel() != level ||
            !receiver.partPos.equals(part.getBlockPos()) ||
            !receiver.controllerPos.equals(part.getController()) ||
            !receiver.controllerPos.equals(controller.getBlockPos())) return false;
        return capability(controller) == inventory;
    }

    public static boolean canHold(
        FunnelBlockEntity funnel,
        InvManipulationBehaviour behaviour
    ) {
        Level level = funnel.getLevel();
        // A client level, a failed hash check or missing field access all answer false.
        if (level == null || level.isClientSide || !Support.ENABLED ||
            Support.CAPABILITY == null) return false;
        IItemHandler inventory = behaviour.getInventory();
        // Accepts only the exact wrapper class; subclasses and other handlers return false.
        if (inventory == null ||
            inventory.getClass() != VersionedInventoryWrapper.class) return false;

        Receiver receiver = RECEIVERS.get(behaviour);
        // Drops a stale or absent entry before rebuilding, so a failed lookup below leaves no
        // entry behind.
        if (receiver == null || !live(receiver, inventory, level)) {
            RECEIVERS.remove(behaviour);
            BlockFace target = behaviour.getTarget();
            if (target == null) return false;
            BlockPos partPos = target.getConnectedPos();
            // Answers false for an unloaded chunk instead of reading a block entity there; the
            // same applies to the controller below.
            if (!level.hasChunkAt(partPos)) return false;
            BlockEntity found = level.getBlockEntity(partPos);
            // Exact class match, so a block entity of another or derived type is not treated as a
            // vault.
            if (found == null || found.getClass() != ItemVaultBlockEntity.class) {
                return false;
            }
            ItemVaultBlockEntity part = (ItemVaultBlockEntity) found;
            BlockPos controllerPos = part.getController();
            if (controllerPos == null || !level.hasChunkAt(controllerPos)) {
                return false;
            }
            BlockEntity controllerFound = level.getBlockEntity(controllerPos);
            if (controllerFound == null ||
                controllerFound.getClass() != ItemVaultBlockEntity.class) return false;
            ItemVaultBlockEntity controller = (ItemVaultBlockEntity) controllerFound;
            // The behaviour's handler must be the very object the controller exposes, which ties
            // the fullness read to this vault.
            if (part.isRemoved() || controller.isRemoved() ||
                capability(controller) != inventory) return false;
            // Weak references keep the cache from holding the handler or block entities reachable;
            // positions are stored as immutable copies for later comparison in live.
            receiver = new Receiver(
                new WeakReference<>(inventory),
                new WeakReference<>(part),
                new WeakReference<>(controller),
                partPos.immutable(),
                controllerPos.immutable()
            );
            RECEIVERS.put(behaviour, receiver);
        }

        // Full means every slot is non-empty and at its capacity, the smaller of the slot limit
        // and the item's max stack size. Example: limit 64 with item max 16 gives capacity 16, so
        // a count of 16 passes and 15 returns false. Zero slots, or a capacity of zero or less,
        // also return false.
        int slots = inventory.getSlots();
        if (slots <= 0) return false;
        for (int slot = 0; slot < slots; slot++) {
            ItemStack current = inventory.getStackInSlot(slot);
            if (current.isEmpty()) return false;
            int capacity = Math.min(
                inventory.getSlotLimit(slot),
                current.getMaxStackSize()
            );
            if (capacity <= 0 || current.getCount() < capacity) return false;
        }
        return true;
    }

    /**
     * Cached link from one behaviour to its vault; only the two positions are held strongly.
     */
    private record Receiver(
        WeakReference<IItemHandler> handler,
        WeakReference<ItemVaultBlockEntity> part,
        WeakReference<ItemVaultBlockEntity> controller,
        BlockPos partPos,
        BlockPos controllerPos
    ) {}
}
