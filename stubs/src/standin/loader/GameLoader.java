/*
 * Stand-in for the mod loader's transforming class loader: child-first for the game, the mods and
 * the stand-ins, each class run through the Mixin transformer. Mixin, its libraries and this host
 * load from the parent. A stand-in of another mod is found only while that mod is named.
 */
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GameLoader extends ClassLoader {
    /** Packages loaded here, through the transformer */
    private static final String[] OWN = {"net.minecraft.", "com.mojang.", "com.seldania.", "net.neoforged.neoforge.",
            "net.neoforged.fml.", "net.neoforged.api.", "me.shedaniel.", "standin."};
    /** Stand-ins of other mods: mod id -> the packages it holds */
    public static final Map<String, String[]> MOD_PACKAGES = Map.of();

    private final Set<String> mods = new HashSet<>();

    GameLoader(ClassLoader parent, Set<String> mods) {
        super("game", parent);
        mods(mods);
    }

    void mods(Set<String> named) {
        mods.clear();
        mods.addAll(named);
    }

    /** The mod ids the runner named */
    public Set<String> mods() {return mods;}

    private static boolean starts(String name, String[] prefixes) {
        for (String p : prefixes) {
            if (name.startsWith(p)) return true;
        }
        return false;
    }

    private static String[] modPackages(String name) {
        for (Map.Entry<String, String[]> e : MOD_PACKAGES.entrySet()) {
            if (starts(name, e.getValue())) return new String[] {e.getKey()};
        }
        return null;
    }

    /** False for a class of another mod's stand-in while that mod is not named */
    boolean visible(String name) {
        String[] mod = modPackages(name);
        return mod == null || mods.contains(mod[0]);
    }

    private boolean own(String name) {
        return (starts(name, OWN) && !name.startsWith("standin.loader.")) || modPackages(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (!visible(name)) throw new ClassNotFoundException(name);
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = MixinHost.transform(name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
