/*
 * Stand-in for the mod loader's transforming class loader: child-first for the game, the mods and
 * the stand-ins, each class run through the Mixin transformer. Mixin, its libraries and this host
 * load from the parent. A stand-in of another mod is found only while that mod is named.
 */
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public final class GameLoader extends ClassLoader {
    /** Packages loaded here, through the transformer */
    private static final String[] OWN = {"net.minecraft.", "com.mojang.", "com.seldania.", "net.neoforged.neoforge.",
            "net.neoforged.fml.", "net.neoforged.api.", "me.shedaniel.", "standin."};
    /** Stand-ins of other mods: mod id -> the packages it holds */
    public static final Map<String, String[]> MOD_PACKAGES = Map.ofEntries(
            Map.entry("punchy_moves", new String[] {"punchymoves."}),
            Map.entry("geckolib", new String[] {"software.bernie.geckolib."}),
            Map.entry("entity_model_features", new String[] {"traben.entity_model_features."}),
            Map.entry("entity_texture_features", new String[] {"traben.entity_texture_features."}),
            Map.entry("elytraslot", new String[] {"com.illusivesoulworks.elytraslot."}),
            Map.entry("immersive_armors", new String[] {"immersive_armors."}),
            Map.entry("figura", new String[] {"org.figuramc.figura."}),
            Map.entry("iris", new String[] {"net.irisshaders.iris."}),
            Map.entry("touchnmotion", new String[] {"strm.touchnmotion."}),
            Map.entry("emfcompat", new String[] {"strm.emfcompat."}),
            Map.entry("playeranimator", new String[] {"dev.kosmx.playerAnim."}),
            Map.entry("player_animation_library", new String[] {"com.zigythebird.playeranim"}),
            Map.entry("bettercombat", new String[] {"net.bettercombat."}),
            Map.entry("watut", new String[] {"com.corosus.watut."}),
            Map.entry("parcool", new String[] {"com.alrex.parcool."}),
            Map.entry("carryon", new String[] {"tschipp.carryon."}),
            Map.entry("musketmod", new String[] {"ewewukek.musketmod."}));

    private final Set<String> mods;

    GameLoader(ClassLoader parent, Set<String> mods) {
        super("game", parent);
        this.mods = Set.copyOf(mods);
    }

    private static boolean starts(String name, String[] prefixes) {
        for (String p : prefixes) {
            if (name.startsWith(p)) return true;
        }
        return false;
    }

    /** The named-or-not mod whose stand-in holds the class, or null for game, mod and library classes */
    private static String modOf(String name) {
        for (Map.Entry<String, String[]> e : MOD_PACKAGES.entrySet()) {
            if (starts(name, e.getValue())) return e.getKey();
        }
        return null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        String mod = modOf(name);
        if (mod == null && (!starts(name, OWN) || name.startsWith("standin.loader."))) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (mod != null && !mods.contains(mod)) throw new ClassNotFoundException(name);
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
