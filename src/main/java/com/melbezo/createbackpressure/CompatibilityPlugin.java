/*
 * Gates a bytecode rewrite of the belt funnel interaction class on exact class-file hashes, then
 * inserts a branch into its funnel-check methods. onLoad runs first on the dedicated server and
 * hashes each class file named in a bundled properties resource. It sets the compatible and hasClt
 * flags that both shouldApplyMixin and postApply read. postApply then finds, in each candidate
 * method, the stillWaiting check, the blocking flag, the funnel local and the resume point by
 * matching exact instruction shapes. Only if every expected method yields exactly one such site
 * does it splice in a guard that calls FunnelFullnessCache.canHold; otherwise it leaves the class
 * untouched and logs a warning.
 */
package com.melbezo.createbackpressure;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Verifies the pinned target class hashes before inserting a backpressure branch. */
public final class CompatibilityPlugin implements IMixinConfigPlugin {
    public static final String TARGET =
        "com.simibubi.create.content.kinetics.belt.transport.BeltFunnelInteractionHandler";

    /**
     * Internal name of the owner whose stillWaiting and awaitNewVersion calls serve as anchors
     * when matching instructions.
     */
    private static final String TRACKER =
        "com/simibubi/create/foundation/blockEntity/behaviour/inventory/VersionedInventoryTrackerBehaviour";

    private static final String INV =
        "Lcom/simibubi/create/foundation/blockEntity/behaviour/inventory/InvManipulationBehaviour;";

    /**
     * Mixin class name looked for in a MixinMerged annotation, which marks a method merged into
     * the target from that class rather than the original checkForFunnels.
     */
    private static final String CLT =
        "net.pinkcats.createlazytick.mixin.OptElement.belt.BeltFunnelInteractionLazyTickMixin";

    private static final String ORIGINAL_DESC =
        "(Lcom/simibubi/create/content/kinetics/belt/transport/BeltInventory;"
            + "Lcom/simibubi/create/content/kinetics/belt/transport/TransportedItemStack;F)Z";

    /**
     * Cuts the trailing ")Z" and appends a CallbackInfoReturnable parameter with a void return, so
     * "...TransportedItemStack;F)Z" becomes
     * "...TransportedItemStack;FLorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V".
     */
    private static final String CLT_DESC = ORIGINAL_DESC.substring(
        0,
        ORIGINAL_DESC.length() - 2
    ) + "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V";

    /**
     * Set only by onLoad; stays false off the dedicated server or on any failure, which turns off
     * both shouldApplyMixin and postApply.
     */
    private boolean compatible;
    /**
     * True once any optional class file was found, raising the number of methods postApply must
     * patch from one to two.
     */
    private boolean hasClt;

    @Override public void onLoad(String mixinPackage) {
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER) return;
        try {
            Properties properties = new Properties();
            try (InputStream input = getClass().getResourceAsStream(
                "/create-backpressure-targets.properties"
            )) {
                // A missing resource makes requireNonNull throw, and the outer catch turns that
                // into compatible=false.
                properties.load(Objects.requireNonNull(input));
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Starts true and can only be cleared inside the loop, so a properties file with no
            // keys leaves it true.
            compatible = true;
            for (String classFile : properties.stringPropertyNames()) {
                try (InputStream input = loader.getResourceAsStream(classFile)) {
                    // Files under the net/pinkcats/ prefix may be absent without failing the
                    // check; an absent mandatory file clears compatible.
                    boolean optional = classFile.startsWith("net/pinkcats/");
                    if (input == null) {
                        if (!optional) compatible = false;
                        continue;
                    }
                    hasClt |= optional;
                    // Lower-case hex SHA-256 of the raw class bytes; the property value is a
                    // comma-separated list, and one exact match in it accepts the file.
                    String hash = HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(input.readAllBytes())
                    );
                    if (Arrays.stream(properties.getProperty(classFile).split(","))
                        .noneMatch(hash::equals)) {
                        compatible = false;
                    }
                }
            }
        } catch (Exception exception) {
            compatible = false;
        }
        LoggerFactory.getLogger("create_belt_funnel_fix")
            .info("CREATE_BACKPRESSURE_TARGET_CHECK compatible={} clt={}", compatible, hasClt);
    }
    @Override
    public boolean shouldApplyMixin(
        String targetClass,
        String mixinClass
    ) {
        // Checks the side as well as the flag, so nothing is applied when onLoad returned early
        // without evaluating compatibility.
        return compatible && FMLEnvironment.dist == Dist.DEDICATED_SERVER;
    }

    @Override public String getRefMapperConfig() { return null; }

    @Override public void acceptTargets(
        Set<String> mine,
        Set<String> others
    ) {}

    @Override public List<String> getMixins() { return null; }

    @Override public void preApply(
        String targetClass,
        ClassNode target,
        String mixinClass,
        IMixinInfo info
    ) {}

    @Override
    public void postApply(
        String targetClass,
        ClassNode target,
        String mixinClass,
        IMixinInfo info
    ) {
        // Rewrites only the one target class, and only when onLoad accepted its hashes.
        if (!TARGET.equals(targetClass) || !compatible ||
            FMLEnvironment.dist != Dist.DEDICATED_SERVER) return;
        List<Site> sites = new ArrayList<>();
        // checkForFunnels needs one site, and the merged method needs one more when hasClt is set.
        int expectedMethods = hasClt ? 2 : 1;
        for (MethodNode method : target.methods) {
            boolean original = method.name.equals("checkForFunnels") &&
                method.desc.equals(ORIGINAL_DESC);
            // A merged method is recognised by its descriptor and MixinMerged annotation, not by
            // its name.
            boolean lazyTick = method.desc.equals(CLT_DESC) && cltMerged(method);
            if (!original && !lazyTick) continue;
            // Methods without exactly one recognisable blocking flag add no site, so the count
            // check below rejects the class.
            int blocking = blockingSlot(method);
            if (blocking < 0) continue;
            for (AbstractInsnNode node : method.instructions) {
                if (!(node instanceof MethodInsnNode tracker)) continue;
                // The anchor is a stillWaiting call whose InvManipulationBehaviour argument comes
                // from an ALOAD (that slot becomes Site.inv). It must be followed by IFEQ and then
                // GOTO, ignoring labels and frames.
                if (!tracker.owner.equals(TRACKER) ||
                    !tracker.name.equals("stillWaiting") ||
                    !tracker.desc.equals("(" + INV + ")Z")) continue;
                AbstractInsnNode afterCheck = next(tracker);
                AbstractInsnNode afterBranch = afterCheck == null ? null : next(afterCheck);
                // IFEQ jumps to the extract path when stillWaiting returns false; the GOTO right
                // after it is the skip taken while still waiting, and the guard goes in front of
                // it.
                if (!(afterCheck instanceof JumpInsnNode extract) ||
                    extract.getOpcode() != Opcodes.IFEQ ||
                    !(afterBranch instanceof JumpInsnNode skip) ||
                    skip.getOpcode() != Opcodes.GOTO ||
                    !(previous(tracker) instanceof VarInsnNode source) ||
                    source.getOpcode() != Opcodes.ALOAD) continue;
                List<Integer> funnels = new ArrayList<>();
                List<AbstractInsnNode> resumes = new ArrayList<>();
                // Scans the whole method, not just the code near the anchor, so the funnel local
                // and the resume point must each be unique in the method.
                for (AbstractInsnNode candidate : method.instructions) {
                    if (!(candidate instanceof MethodInsnNode call)) continue;
                    if (call.owner.equals(
                        "com/simibubi/create/content/logistics/funnel/FunnelBlockEntity"
                    ) && call.name.equals("getAmountToExtract") &&
                        previous(candidate) instanceof VarInsnNode funnel &&
                        funnel.getOpcode() == Opcodes.ALOAD) {
                        funnels.add(funnel.var);
                    }
                    // The resume point is an ILOAD of the blocking slot directly after an
                    // awaitNewVersion call; the inserted label goes before that load.
                    if (call.owner.equals(TRACKER) &&
                        call.name.equals("awaitNewVersion") &&
                        next(call) instanceof VarInsnNode blockingLoad &&
                        blockingLoad.getOpcode() == Opcodes.ILOAD &&
                        blockingLoad.var == blocking) {
                        resumes.add(next(call));
                    }
                }
                // Zero or several funnels or resumes drop this anchor instead of picking one.
                if (funnels.size() == 1 && resumes.size() == 1) {
                    sites.add(new Site(
                        method,
                        skip,
                        extract.label,
                        blocking,
                        funnels.getFirst(),
                        source.var,
                        resumes.getFirst()
                    ));
                }
            }
        }
        // Requires exactly one site per expected method: with hasClt, two sites in two distinct
        // methods, so two sites in one method fail the distinct count.
        if (sites.size() != expectedMethods ||
            sites.stream().map(Site::method).distinct().count() != expectedMethods) {
            LoggerFactory.getLogger("create_belt_funnel_fix")
                .warn("CREATE_BACKPRESSURE_HOOK_SKIPPED expected={} found={}",
                    expectedMethods, sites.size());
            return;
        }
        for (Site site : sites) {
            LabelNode resume = new LabelNode();
            LabelNode nonBlocking = new LabelNode();
            // Placing resume just before the ILOAD after awaitNewVersion makes a jump there run
            // the same code that follows the wait call.
            site.method.instructions.insertBefore(site.blockedReturn, resume);
            InsnList guard = new InsnList();
            // For a non-blocking funnel (flag 0) the guard falls through to the original GOTO
            // skip. For a blocking one it calls canHold, jumping to resume on true and to the IFEQ
            // target on false.
            guard.add(new VarInsnNode(Opcodes.ILOAD, site.blocking));
            guard.add(new JumpInsnNode(Opcodes.IFEQ, nonBlocking));
            guard.add(new VarInsnNode(Opcodes.ALOAD, site.funnel));
            guard.add(new VarInsnNode(Opcodes.ALOAD, site.inv));
            guard.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/melbezo/createbackpressure/FunnelFullnessCache",
                "canHold",
                "(Lcom/simibubi/create/content/logistics/funnel/"
                    + "FunnelBlockEntity;" + INV + ")Z",
                false
            ));
            guard.add(new JumpInsnNode(Opcodes.IFNE, resume));
            guard.add(new JumpInsnNode(Opcodes.GOTO, site.retry));
            guard.add(nonBlocking);
            // Inserted before skip, so the guard runs only on the still-waiting path; the extract
            // path reached through IFEQ never passes it.
            site.method.instructions.insertBefore(site.skip, guard);
        }
        LoggerFactory.getLogger("create_belt_funnel_fix").info(
            "CREATE_BACKPRESSURE_HOOK_ACTIVE methods={} retry=blocking_funnels_only "
                + "cache=live_native_vault_fullness",
            sites.size()
        );
    }

    /**
     * One patch point: the still-waiting GOTO, the extract label used as the retry target, the
     * local slots of the blocking flag, funnel and inventory behaviour, and the instruction that
     * resume goes before.
     */
    private record Site(
        MethodNode method,
        JumpInsnNode skip,
        LabelNode retry,
        int blocking,
        int funnel,
        int inv,
        AbstractInsnNode blockedReturn
    ) {}

    /**
     * Steps to the next real instruction, skipping labels, line numbers and frames (opcode -1);
     * returns null at the end of the list or for null input.
     */
    private static AbstractInsnNode next(AbstractInsnNode node) {
        if (node == null) return null;
        do node = node.getNext();
        while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * Mirrors next for the preceding real instruction, but expects a non-null node.
     */
    private static AbstractInsnNode previous(AbstractInsnNode node) {
        do node = node.getPrevious();
        while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * Finds the local that stores a boolean compiled from a == b.getOpposite() as IF_ACMPNE L1;
     * ICONST_1; GOTO L2; L1: ICONST_0; L2: ISTORE n, and returns n. Returns -1 unless exactly one
     * such store exists.
     */
    private static int blockingSlot(MethodNode method) {
        List<Integer> slots = new ArrayList<>();
        for (AbstractInsnNode node : method.instructions) {
            if (!(node instanceof MethodInsnNode invocation) ||
                !invocation.owner.equals("net/minecraft/core/Direction") ||
                !invocation.name.equals("getOpposite") ||
                !invocation.desc.equals("()Lnet/minecraft/core/Direction;") ||
                !(next(node) instanceof JumpInsnNode notOpposite) ||
                notOpposite.getOpcode() != Opcodes.IF_ACMPNE) continue;
            AbstractInsnNode pushTrue = next(notOpposite);
            AbstractInsnNode afterTrue = next(pushTrue);
            if (pushTrue == null || pushTrue.getOpcode() != Opcodes.ICONST_1 ||
                !(afterTrue instanceof JumpInsnNode toStore) ||
                toStore.getOpcode() != Opcodes.GOTO) continue;
            // Checks the false arm: the IF_ACMPNE label must lead to ICONST_0, and both arms must
            // meet at the same ISTORE directly after it.
            AbstractInsnNode pushFalse = next(notOpposite.label);
            AbstractInsnNode join = next(toStore.label);
            if (pushFalse != null && pushFalse.getOpcode() == Opcodes.ICONST_0 &&
                join instanceof VarInsnNode store &&
                store.getOpcode() == Opcodes.ISTORE &&
                next(pushFalse) == join) slots.add(store.var);
        }
        return slots.size() == 1 ? slots.getFirst() : -1;
    }

    /**
     * AnnotationNode.values alternates name and value, so pairs are read from even indexes;
     * returns true when the mixin entry names CLT.
     */
    private static boolean cltMerged(MethodNode method) {
        if (method.visibleAnnotations == null) return false;
        for (AnnotationNode annotation : method.visibleAnnotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;") ||
                annotation.values == null) continue;
            for (int index = 0; index + 1 < annotation.values.size(); index += 2) {
                if (annotation.values.get(index).equals("mixin") &&
                    annotation.values.get(index + 1).equals(CLT)) return true;
            }
        }
        return false;
    }
}
