package com.melbezo.createbackpressure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;

import standin.StandInServer;

class BackpressureTest {
    private static final String FUNNEL =
        "com/simibubi/create/content/logistics/funnel/FunnelBlockEntity.class";

    /**
     * FMLEnvironment.dist is static and one test switches it to CLIENT, so each test starts again
     * as a dedicated server.
     */
    @BeforeEach void dedicatedServer() { FMLEnvironment.dist = Dist.DEDICATED_SERVER; }

    @Test void serverConstructsTheMod() throws Throwable {
        // A null loader keeps the current context class loader, and the marker must reach
        // System.err, the only stream that logged captures.
        assertTrue(logged(null, StandInServer::start).contains("CREATE_BACKPRESSURE_MOD_LOADED"));
    }

    @Test void targetCheckAcceptsThePinnedClasses() throws Throwable {
        assertCheck(null, "compatible=true clt=false", true);
    }

    @Test void targetCheckRefusesChangedOrMissingClassesAndClients() throws Throwable {
        // Funnel bytes that differ from the expected class, and then no funnel class at all, must
        // both make onLoad report incompatible and keep the mixin from applying.
        assertCheck(funnelAs(new byte[] {1}), "compatible=false", false);
        assertCheck(funnelAs(null), "compatible=false", false);
        FMLEnvironment.dist = Dist.CLIENT;
        // On the client nothing may be logged at all, because assertCheck treats an empty
        // expectation as a demand for an empty log.
        assertCheck(null, "", false);
    }

    @Test void hookIsInsertedIntoCheckForFunnels() throws Throwable {
        // Without the lazy-tick folder on the loader the log must report methods=1, while
        // lazyTickHandlerIsPatchedWithCheckForFunnels expects 2 once that folder is added.
        assertTrue(logged(null, StandInServer::start).contains("HOOK_ACTIVE methods=1"));
    }

    @Test void targetWithoutTheExpectedSitesIsLeftUntouched() throws Throwable {
        assertSkipped(null, target -> target.methods.forEach(method -> method.instructions.forEach(
            node -> {
                // Renaming every awaitNewVersion call leaves the plugin without the sites it looks
                // for, so it must log the skip and add no instructions.
                if (node instanceof MethodInsnNode call && call.name.equals("awaitNewVersion")) {
                    call.name = "awaitOtherVersion";
                }
            })));
        // The lazy-tick class is present but its handler was not merged.
        assertSkipped(lazyTick(), target -> {});
    }

    @Test void blockingFunnelHoldsItsItemWhileTheVaultIsFull() throws Throwable {
        assertHoldsAtFullVault(StandInServer.start());
    }

    @Test void funnelThatDoesNotBlockLetsItemsPass() throws Throwable {
        Method checkForFunnels = StandInServer.start();
        Level level = new Level(false);
        BeltInventory belt = StandInServer.belt(level, Direction.NORTH);
        // Both slots get 16 pearls, their stack limit, so the vault is full. A funnel facing NORTH
        // does not face against the EAST belt, so it does not block.
        vault(level, 16, 16);
        belt.items.add(new TransportedItemStack(pearls(16), 2.5f));
        belt.items.add(new TransportedItemStack(pearls(16), 2f));
        // First tick: the item at 2.5 heads for 3.0, enters segment 3 under the funnel, fails to
        // insert and moves on, while the item at 2.0 stops at 2.5, short of segment 3. Second
        // tick: going from 3.0 to 3.5 enters no new segment, and going from 2.5 to 3.0 reaches the
        // funnel again but is not held.
        assertEquals(List.of("moved to 3.0", "moved to 2.5"), StandInServer.tick(checkForFunnels, belt));
        assertEquals(List.of("moved to 3.5", "moved to 3.0"), StandInServer.tick(checkForFunnels, belt));
    }

    @Test void vaultIsFullOnlyWhenEverySlotHoldsItsCapacity() {
        // An empty vault, and one whose second slot is one pearl short, must not count as full.
        assertFalse(canHold(new Level(false), 0, 0));
        assertFalse(canHold(new Level(false), 16, 15));
        // Ender pearls stack to 16, under the slot limit of 64.
        assertTrue(canHold(new Level(false), 16, 16));
        // A client-side level gives false even with both slots full.
        assertFalse(canHold(new Level(true), 16, 16));
    }

    @Test void onlyThePlainVaultsOwnWrapperCounts() {
        Level level = new Level(false);
        StandInServer.belt(level, Direction.WEST);
        vault(level, 16, 16);
        FunnelBlockEntity funnel = funnel(level);
        VersionedInventoryWrapper other = new VersionedInventoryWrapper(1, 64);
        other.insertItem(0, pearls(16));
        // A full one-slot wrapper that is not the vault's own inventory must give false, even
        // though the funnel's real vault is full too.
        assertFalse(FunnelFullnessCache.canHold(funnel, pinned(funnel, other)));
        // The vault part at (4,1,0) is replaced with an anonymous subclass. It still leads the
        // funnel to the same full controller inventory at (5,1,0), yet canHold must give false.
        level.setBlockEntity(new ItemVaultBlockEntity(new BlockPos(4, 1, 0), new BlockPos(5, 1, 0), 0) {});
        assertFalse(FunnelFullnessCache.canHold(funnel, funnel.invManipulation));
    }

    @Test void staleReceiverIsResolvedAgain() {
        Level level = new Level(false);
        StandInServer.belt(level, Direction.WEST);
        FunnelBlockEntity funnel = funnel(level);
        // first is pinned to the original controller's wrapper at (5,1,0), which is filled with 16
        // and 16.
        InvManipulationBehaviour first = pinned(funnel, vault(level, 16, 16));
        assertTrue(FunnelFullnessCache.canHold(funnel, funnel.invManipulation));
        assertTrue(FunnelFullnessCache.canHold(funnel, first));
        // The part is replaced by one of another full vault.
        BlockPos other = new BlockPos(4, 1, 1);
        level.setBlockEntity(new ItemVaultBlockEntity(other, other, 1));
        level.setBlockEntity(new ItemVaultBlockEntity(new BlockPos(4, 1, 0), other, 0));
        vault(level, 16);
        // The live behaviour now reaches the new one-slot controller, which vault(level, 16)
        // filled, so the answer is still full.
        assertTrue(FunnelFullnessCache.canHold(funnel, funnel.invManipulation));
        // first still returns the old controller's full wrapper. The funnel no longer leads to
        // that wrapper, so the answer must be false.
        assertFalse(FunnelFullnessCache.canHold(funnel, first));
    }

    @Test void lazyTickHandlerIsPatchedWithCheckForFunnels() throws Throwable {
        // The lazy-tick folder makes StandInServer.start merge that handler's methods into the
        // target before the plugin runs, and the held-item outcome must stay the same.
        String log = logged(lazyTick(), () -> assertHoldsAtFullVault(StandInServer.start()));
        assertTrue(log.contains("clt=true") && log.contains("HOOK_ACTIVE methods=2"), log);
    }

    private static void assertHoldsAtFullVault(Method checkForFunnels) throws Exception {
        Level level = new Level(false);
        BeltInventory belt = StandInServer.belt(level, Direction.WEST);
        VersionedInventoryWrapper vault = vault(level, 16, 16);
        // A funnel facing WEST faces against the EAST belt, so it blocks. The item at 2.5 heads
        // for 3.0, so it reaches segment 3 under the funnel on the first tick.
        belt.items.add(new TransportedItemStack(pearls(16), 2.5f));
        // The failed insertion holds the item; while the tracker waits, canHold keeps it held.
        assertEquals(List.of("held 16 ender_pearl"), StandInServer.tick(checkForFunnels, belt));
        assertEquals(List.of("held 16 ender_pearl"), StandInServer.tick(checkForFunnels, belt));
        // Extracting frees slot 0 and bumps the wrapper's version. The tracker then stops waiting,
        // and the next tick inserts all 16.
        vault.extractItem(0, 16);
        assertEquals(List.of("inserted 16"), StandInServer.tick(checkForFunnels, belt));
    }

    private static void assertCheck(ClassLoader loader, String expected, boolean applies)
        throws Throwable {
        CompatibilityPlugin plugin = new CompatibilityPlugin();
        String log = logged(loader, () -> plugin.onLoad(null));
        assertTrue(expected.isEmpty() ? log.isEmpty() : log.contains(expected), log);
        // shouldApplyMixin is asked outside logged, after onLoad has run, so its answer must match
        // what onLoad found under the given loader.
        assertEquals(applies, plugin.shouldApplyMixin(CompatibilityPlugin.TARGET, "mixin"));
    }

    private static void assertSkipped(ClassLoader loader, Consumer<ClassNode> change)
        throws Throwable {
        ClassNode target = new ClassNode();
        // ClassReader given a name reads that class file through the system class loader.
        new ClassReader(CompatibilityPlugin.TARGET).accept(target, 0);
        change.accept(target);
        // This is the total instruction count before postApply; an unchanged total at the end
        // shows that nothing was inserted.
        int size = target.methods.stream().mapToInt(method -> method.instructions.size()).sum();
        CompatibilityPlugin plugin = new CompatibilityPlugin();
        String log = logged(loader, () -> {
            plugin.onLoad(null);
            plugin.postApply(CompatibilityPlugin.TARGET, target, "mixin", null);
        });
        assertTrue(log.contains("CREATE_BACKPRESSURE_HOOK_SKIPPED"), log);
        assertEquals(size, target.methods.stream().mapToInt(method -> method.instructions.size()).sum());
    }

    /**
     * Builds the WEST-facing setup in the given level and fills the vault with counts. More counts
     * than the controller's two slots would index past its slot array.
     */
    private static boolean canHold(Level level, int... counts) {
        StandInServer.belt(level, Direction.WEST);
        vault(level, counts);
        return FunnelFullnessCache.canHold(funnel(level), funnel(level).invManipulation);
    }

    private static FunnelBlockEntity funnel(Level level) {
        // This is where StandInServer.belt places the funnel, above segment 3; getBlockEntity
        // gives null until belt has loaded that chunk.
        return (FunnelBlockEntity) level.getBlockEntity(new BlockPos(3, 1, 0));
    }

    /** The vault behind the funnel, with the given ender pearls put into its first slots. */
    private static VersionedInventoryWrapper vault(Level level, int... counts) {
        // The funnel's behaviour leads to the vault part, whose item handler is the controller's
        // wrapper, so the fill goes into the two-slot controller.
        IItemHandler vault = funnel(level).invManipulation.getInventory();
        for (int slot = 0; slot < counts.length; slot++) vault.insertItem(slot, pearls(counts[slot]));
        return (VersionedInventoryWrapper) vault;
    }

    /**
     * Max stack size is 16, below the vault's slot limit of 64, so 16 pearls fill a slot.
     */
    private static ItemStack pearls(int count) { return new ItemStack("ender_pearl", count, 16); }

    private static InvManipulationBehaviour pinned(FunnelBlockEntity funnel, IItemHandler inventory) {
        // Uses the same owner and target as the funnel's behaviour but a fixed inventory, so
        // canHold can be handed a receiver that no longer matches the world.
        return new InvManipulationBehaviour(funnel, funnel.invManipulation.getTarget()) {
            @Override public IItemHandler getInventory() { return inventory; }
        };
    }

    private static ClassLoader lazyTick() throws Exception {
        // The path is relative to the working directory. The parent is the test loader, so the
        // classes already loaded for the test stay shared.
        return new URLClassLoader(new URL[] {Path.of("target/lazytick-classes").toUri().toURL()},
            BackpressureTest.class.getClassLoader());
    }

    /** Serves the funnel's class file as these bytes, or as missing for null. */
    private static ClassLoader funnelAs(byte[] bytes) {
        return new ClassLoader(BackpressureTest.class.getClassLoader()) {
            @Override public InputStream getResourceAsStream(String name) {
                // Every other resource comes from the parent; null makes the funnel class look
                // absent.
                if (!name.equals(FUNNEL)) return super.getResourceAsStream(name);
                return bytes == null ? null : new ByteArrayInputStream(bytes);
            }
        };
    }

    /** Runs the action, with the context class loader set when one is given; returns its log. */
    private static String logged(ClassLoader loader, Executable action) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader saved = thread.getContextClassLoader();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush, so every println reaches the buffer.
        System.setErr(new PrintStream(log, true));
        if (loader != null) thread.setContextClassLoader(loader);
        try {
            action.execute();
        } finally {
            System.setErr(err);
            thread.setContextClassLoader(saved);
        }
        return log.toString();
    }
}
