/*
 * Stand-in for the mod loader's Mixin host (NeoForge's loader is not available here). It applies
 * the mod's mixin config for real to the stand-in game: a Mixin service serving class bytes from
 * the class path, a child-first loader that runs every game, mod and stand-in class through the
 * Mixin transformer, the CLIENT side, the DEFAULT phase and MixinExtras.
 */
package standin.loader;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class MixinHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private static IMixinTransformerFactory factory;
    private static IMixinTransformer transformer;
    private static GameLoader loader;
    private static final String TEST_CONFIG = "spa_packs_test.mixins.json";

    /**
     * Boots Mixin on the first call and returns a new loader that game, mod and stand-in classes
     * are loaded through, as a fresh start of the game. Only the other mods named in {@code mods}
     * can be found through it.
     */
    public static synchronized GameLoader boot(String config, Set<String> mods) throws Exception {
        boolean first = loader == null;
        loader = new GameLoader(MixinHost.class.getClassLoader(), mods);
        if (!first) {
            return loader;
        }
        MixinBootstrap.init();
        Mixins.addConfiguration(config);
        // The tests' own config (src/test/resources), when on the class path: hooks for the mixin audit.
        if (MixinHost.class.getClassLoader().getResource(TEST_CONFIG) != null) {
            Mixins.addConfiguration(TEST_CONFIG);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method go = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        go.setAccessible(true);
        go.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = factory.createTransformer();
        MixinExtrasBootstrap.init();
        return loader;
    }

    static byte[] transform(String name, byte[] bytes) {
        return transformer.transformClassBytes(name, name, bytes);
    }

    @Override public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory f) {
            factory = f;
        }
        super.offer(internal);
    }

    @Override public String getName() {return "spa_packs stand-in loader";}
    @Override public boolean isValid() {return true;}
    @Override public IClassProvider getClassProvider() {return this;}
    @Override public IClassBytecodeProvider getBytecodeProvider() {return this;}
    @Override public ITransformerProvider getTransformerProvider() {return null;}
    @Override public IClassTracker getClassTracker() {return null;}
    @Override public IMixinAuditTrail getAuditTrail() {return null;}
    @Override public Collection<String> getPlatformAgents() {return List.of();}
    @Override public IContainerHandle getPrimaryContainer() {return new ContainerHandleVirtual(getName());}
    @Override public InputStream getResourceAsStream(String name) {return MixinHost.class.getClassLoader().getResourceAsStream(name);}
    /** Mixin's log on the console, without the stack traces of the classes it could not find. */
    @Override protected ILogger createLogger(String name) {
        return new LoggerAdapterConsole(name) {
            @Override public void catching(Level level, Throwable t) {}
        };
    }

    @Override public URL[] getClassPath() {return new URL[0];}
    @Override public Class<?> findClass(String name) throws ClassNotFoundException {return findClass(name, true);}
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, loader);
    }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, MixinHost.class.getClassLoader());
    }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {return getClassNode(name, true);}
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
        String path = name.replace('.', '/') + ".class";
        // Mixin sees every stand-in, so each mixin is prepared once a JVM; the game loader alone
        // hides the classes of a mod that is not named.
        try (InputStream in = MixinHost.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, flags);
            return node;
        }
    }
}
