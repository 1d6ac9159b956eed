// Stand-in for the host: does NeoForge's and Mixin's part in starting a dedicated server with this
// mod, then runs a belt into a vault through the rewritten checkForFunnels. Its arguments are more
// class-path folders (the lazy-tick stand-in), seen through the thread's context class loader.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryWrapper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

public final class StandInServer {
    private static final String TARGET =
        "com.simibubi.create.content.kinetics.belt.transport.BeltFunnelInteractionHandler";
    private static final String CLT =
        "net.pinkcats.createlazytick.mixin.OptElement.belt.BeltFunnelInteractionLazyTickMixin";
    private static final String MODS = "META-INF/neoforge.mods.toml";

    public static void main(String[] args) throws Exception {
        List<URL> folders = new ArrayList<>();
        for (String folder : args) folders.add(Path.of(folder).toUri().toURL());
        Thread.currentThread().setContextClassLoader(new URLClassLoader(
            folders.toArray(URL[]::new), StandInServer.class.getClassLoader()));
        Method checkForFunnels = start();
        Level level = new Level(false);
        BeltInventory belt = belt(level, Direction.WEST);
        VersionedInventoryWrapper vault =
            ((ItemVaultBlockEntity) level.getBlockEntity(new BlockPos(5, 1, 0))).getItemHandler();
        for (int item = 0; item < 3; item++) {
            belt.items.add(new TransportedItemStack(new ItemStack("ender_pearl", 16, 16), 2 - item));
        }
        System.out.println("belt east into a funnel facing west, vault of 2 slots of 64 behind it");
        for (int tick = 1; tick <= 9; tick++) {
            if (tick == 9) System.out.println("took out " + vault.extractItem(0, 16));
            System.out.println("tick " + tick + ": " + tick(checkForFunnels, belt) + " vault " + vault);
        }
    }

    /**
     * Sets the side, does Mixin's part for BeltFunnelInteractionHandler and constructs the mod.
     * Returns the rewritten checkForFunnels.
     */
    public static Method start() throws Exception {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        String mods = read(MODS);
        // Takes only the first config key that the regex finds, while NeoForge parses the TOML and
        // loads every listed mixin config.
        JsonObject config = new JsonParser().parse(read(value(mods, "config"))).getAsJsonObject();
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(
            config.get("plugin").getAsString()).getConstructor().newInstance();
        String mixinPackage = config.get("package").getAsString();
        plugin.onLoad(mixinPackage);
        ClassNode target = node(TARGET);
        // The handler is merged just because its class file is on the loader, while Mixin would
        // apply that mod's mixin through its own config.
        if (loader().getResource(path(CLT)) != null) merge(target, node(CLT));
        // Only the server list is read, while on a dedicated server Mixin also applies a config's
        // common mixins list.
        for (JsonElement mixin : config.getAsJsonArray("server")) {
            String mixinClass = mixinPackage + "." + mixin.getAsString();
            if (targets(node(mixinClass)).contains(Type.getObjectType(TARGET.replace('.', '/'))) &&
                plugin.shouldApplyMixin(TARGET, mixinClass)) {
                // preApply is never called and the mixin info is null, while Mixin calls preApply
                // first and passes the mixin's info.
                plugin.postApply(TARGET, target, mixinClass, null);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        target.accept(writer);
        Class<?> handler = new Loader().define(TARGET, writer.toByteArray());
        constructMod(value(mods, "modId"));
        return handler.getMethod(
            "checkForFunnels", BeltInventory.class, TransportedItemStack.class, float.class);
    }

    /**
     * A belt of five segments moving east, a funnel above segment 3 facing the given way, and
     * behind the funnel a vault part, then its controller with two slots.
     */
    public static BeltInventory belt(Level level, Direction funnelFacing) {
        FunnelBlockEntity funnel = new FunnelBlockEntity(new BlockPos(3, 1, 0), funnelFacing, 64);
        BlockPos part = funnel.invManipulation.getTarget().getConnectedPos();
        BlockPos controller = part.relative(funnelFacing.getOpposite(), 1);
        level.setBlockEntity(funnel);
        level.setBlockEntity(new ItemVaultBlockEntity(controller, controller, 2));
        level.setBlockEntity(new ItemVaultBlockEntity(part, controller, 0));
        return new BeltInventory(level, new BlockPos(0, 0, 0), Direction.EAST, 5);
    }

    /** Moves each item half a segment unless checkForFunnels holds it; says what each item did. */
    public static List<String> tick(Method checkForFunnels, BeltInventory belt) throws Exception {
        List<String> done = new ArrayList<>();
        for (Iterator<TransportedItemStack> items = belt.items.iterator(); items.hasNext(); ) {
            TransportedItemStack item = items.next();
            int count = item.stack.getCount();
            if ((boolean) checkForFunnels.invoke(null, belt, item, item.beltPosition + 0.5f)) {
                done.add(item.stack.getCount() < count
                    ? "inserted " + (count - item.stack.getCount()) : "held " + item.stack);
            } else {
                item.beltPosition += 0.5f;
                done.add(item.beltPosition < belt.length ? "moved to " + item.beltPosition : "passed");
            }
            if (item.stack.isEmpty() || item.beltPosition >= belt.length) items.remove();
        }
        return done;
    }

    /** Mixin's merge of the lazy-tick handler, annotated as merged from that mixin. */
    private static void merge(ClassNode target, ClassNode mixin) {
        for (MethodNode method : mixin.methods) {
            // Copies methods only, skipping constructors and initializers, and copies no fields,
            // while Mixin merges a mixin's fields as well.
            if (method.name.startsWith("<")) continue;
            AnnotationNode merged = new AnnotationNode(Type.getDescriptor(MixinMerged.class));
            merged.values = List.of("mixin", CLT);
            method.visibleAnnotations = List.of(merged);
            target.methods.add(method);
        }
    }

    private static List<?> targets(ClassNode mixin) {
        for (AnnotationNode annotation : mixin.invisibleAnnotations) {
            if (annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                return (List<?>) annotation.values.get(annotation.values.indexOf("value") + 1);
            }
        }
        return List.of();
    }

    /** NeoForge's part: constructs the class on the mod's class path marked @Mod for this id. */
    private static void constructMod(String modId) throws Exception {
        // Scans the class files under the folder that holds META-INF, while NeoForge finds @Mod
        // classes from its scan data.
        Path root = Path.of(loader().getResource(MODS).toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace('/', '.').replace(".class", "");
                Mod mod = Class.forName(name, false, loader()).getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId) &&
                    List.of(mod.dist()).contains(FMLEnvironment.dist)) {
                    Class.forName(name, true, loader()).getConstructor().newInstance();
                }
            }
        }
    }

    private static ClassLoader loader() { return Thread.currentThread().getContextClassLoader(); }

    private static String path(String className) { return className.replace('.', '/') + ".class"; }

    private static ClassNode node(String className) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream input = loader().getResourceAsStream(path(className))) {
            new ClassReader(input).accept(node, 0);
        }
        return node;
    }

    private static String read(String resource) throws Exception {
        try (InputStream input = loader().getResourceAsStream(resource)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String value(String toml, String key) {
        Matcher matcher = Pattern.compile(key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        if (!matcher.find()) throw new IllegalStateException(key + " missing from " + MODS);
        return matcher.group(1);
    }

    /** Defines the rewritten target; every other class comes from the mods' class path. */
    private static final class Loader extends ClassLoader {
        Loader() { super(loader()); }

        Class<?> define(String name, byte[] bytes) { return defineClass(name, bytes, 0, bytes.length); }
    }
}
