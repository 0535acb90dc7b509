package net.neoforged.fml.loading;

import com.mojang.blaze3d.platform.NativeImage;

import net.neoforged.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for NeoForge's client loader. As Mixin's host service it has the real Mixin library
 * transform FTB Chunks' classes with the mixin configs named in META-INF/neoforge.mods.toml, then
 * constructs the mod; {@link #main} runs one short minimap session on it.
 */
public final class StandInClient extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
    private static final ClassLoader PARENT = StandInClient.class.getClassLoader();
    private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();
    private static ClassLoader launched;

    private record Key(String name) implements IPropertyKey {
    }

    public static synchronized ClassLoader launch(String modClass) throws Exception {
        if (launched != null) {
            return launched;
        }
        System.setProperty("mixin.service", StandInClient.class.getName());
        MixinBootstrap.init();
        for (String config : tomlValues("[[mixins]]", "config")) {
            Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        IMixinTransformer transformer = ((StandInClient) MixinService.getService())
                .getInternal(IMixinTransformerFactory.class).createTransformer();
        ClassLoader loader = new ClassLoader(PARENT) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only dev.ftb classes pass through Mixin here. NeoForge's loader runs
                // transformers on game and mod classes alike.
                if (!name.startsWith("dev.ftb.")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        byte[] bytes = transformer.transformClassBytes(name, name, classBytes(name));
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    }
                    return loaded;
                }
            }
        };
        Class<?> mod = loader.loadClass(modClass);
        if (!tomlValues("[[mods]]", "modId").contains(mod.getAnnotation(Mod.class).value())) {
            throw new IllegalStateException(modClass + " is not named in META-INF/neoforge.mods.toml");
        }
        // Only a no-argument constructor is used. NeoForge can also pass the mod's event bus,
        // container or Dist.
        mod.getDeclaredConstructor().newInstance();
        launched = loader;
        return loader;
    }

    /** Calls a public method of an object from the launched loader. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Refreshes the minimap at a chunk and returns how many tiles reached the GPU. */
    public static int uploads(Object client, int chunkX, int chunkZ) throws Exception {
        int before = NativeImage.uploads;
        call(client, "updateMinimapIfNeeded", chunkX, chunkZ, false);
        return NativeImage.uploads - before;
    }

    public static void main(String[] args) throws Exception {
        ClassLoader loader = launch("com.bridevik.BrideVik");
        Object client = loader.loadClass("dev.ftb.mods.ftbchunks.client.FTBChunksClient")
                .getConstructor().newInstance();
        report("join", client, 100);
        report("same view again", client, 100);
        call(call(client, "getRegion", 3, 3), "afterImageRenderTask");
        report("region (3, 3) redrawn", client, 100);
        report("walk one chunk east", client, 101);
        call(client, "generateTextureId");
        report("new minimap texture", client, 101);
        call(client, "loggedOut");
        report("log out and back in", client, 101);
    }

    private static void report(String step, Object client, int chunkX) throws Exception {
        System.out.println(step + ": " + uploads(client, chunkX, 100) + " of 225");
    }

    private static List<String> tomlValues(String table, String key) throws IOException {
        List<String> values = new ArrayList<>();
        String current = "";
        // This reads lines split at "=", not real TOML: comments, multi-line values and quotes
        // inside values are not understood, unlike NeoForge's parser.
        try (InputStream in = PARENT.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            for (String raw : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String line = raw.strip();
                String[] pair = line.split("=", 2);
                if (line.startsWith("[")) {
                    current = line;
                } else if (current.equals(table) && pair.length == 2 && pair[0].strip().equals(key)) {
                    values.add(pair[1].strip().replace("\"", ""));
                }
            }
        }
        return values;
    }

    private static byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = PARENT.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    public String getName() {
        return "StandInClient";
    }

    public boolean isValid() {
        return true;
    }

    public MixinEnvironment.Phase getInitialPhase() {
        return MixinEnvironment.Phase.DEFAULT;
    }

    public IClassProvider getClassProvider() {
        return this;
    }

    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    public IClassTracker getClassTracker() {
        return null;
    }

    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    public InputStream getResourceAsStream(String name) {
        return PARENT.getResourceAsStream(name);
    }

    public URL[] getClassPath() {
        return new URL[0];
    }

    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, PARENT);
    }

    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return findClass(name, initialize);
    }

    public ClassNode getClassNode(String name) throws ClassNotFoundException {
        return getClassNode(name, true, 0);
    }

    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
        return getClassNode(name, runTransformers, 0);
    }

    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException {
        ClassNode node = new ClassNode();
        new ClassReader(classBytes(name)).accept(node, readerFlags);
        return node;
    }

    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) PROPERTIES.get(key);
    }

    public void setProperty(IPropertyKey key, Object value) {
        PROPERTIES.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) PROPERTIES.getOrDefault(key, defaultValue);
    }

    public String getPropertyString(IPropertyKey key, String defaultValue) {
        return Objects.toString(PROPERTIES.get(key), defaultValue);
    }
}
