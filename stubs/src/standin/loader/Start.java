/*
 * The start command: the example that does the loader's part. It boots the stand-in Mixin host,
 * finds the mod's @Mod class from neoforge.mods.toml, and hands the scenario to standin.Scenario,
 * which plays the game's part inside the transforming loader.
 *
 *   Start [-Dname[=value]]... [--mods id,id] [--pack DIR]... [--game DIR] SCENARIO
 */
package standin.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * play parses arguments in order: -D sets a system property (empty when no value), --mods splits
 * ids on commas, --pack may repeat, --game replaces the default run folder, and any other argument
 * names the scenario, the last one winning. The mod id is the first modId in the toml, and class
 * files are walked from the folder above META-INF. run copies every byte printed to both the real
 * System.out and a buffer it returns.
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        play(args);
    }

    /** Runs one start of the game and returns everything it printed, as a test reads it. */
    public static String run(String... args) throws Exception {
        PrintStream out = System.out;
        Properties properties = (Properties) System.getProperties().clone();
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {out.write(b); seen.write(b);}
            @Override public void write(byte[] b, int off, int len) {out.write(b, off, len); seen.write(b, off, len);}
        }, true, StandardCharsets.UTF_8));
        try {
            play(args);
        } finally {
            System.out.flush();
            System.setOut(out);
            // A -D option holds for this start only.
            System.setProperties(properties);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    private static void play(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Set<String> mods = new LinkedHashSet<>();
        List<Path> packs = new ArrayList<>();
        Path game = Path.of("run");
        Path scenario = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--mods" -> mods.addAll(List.of(args[++i].split(",")));
                case "--pack" -> packs.add(Path.of(args[++i]));
                case "--game" -> game = Path.of(args[++i]);
                default -> {
                    if (args[i].startsWith("-D")) {
                        String[] property = args[i].substring(2).split("=", 2);
                        System.setProperty(property[0], property.length > 1 ? property[1] : "");
                    } else {
                        scenario = Path.of(args[i]);
                    }
                }
            }
        }
        if (scenario == null) {
            throw new IllegalArgumentException("usage: Start [-Dname[=value]]... [--mods id,id] [--pack DIR]... [--game DIR] SCENARIO");
        }
        String modClass = modClass();
        ClassLoader loader = MixinHost.boot("spa_packs.mixins.json", mods);
        Class.forName("standin.Scenario", true, loader)
                .getMethod("run", String.class, Set.class, List.class, Path.class, List.class)
                .invoke(null, modClass, mods, packs, game, Files.readAllLines(scenario));
    }

    /** The class carrying @Mod with the mod id that neoforge.mods.toml names, found as the loader does. */
    static String modClass() throws IOException, URISyntaxException {
        URL toml = Start.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(read(toml.openStream()));
        if (!id.find()) {
            throw new IllegalStateException("neoforge.mods.toml names no mod");
        }
        Path root = Path.of(toml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(f)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode a : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    if (a.desc.equals("Lnet/neoforged/fml/common/Mod;") && a.values.contains(id.group(1))) {
                        return node.name.replace('/', '.');
                    }
                }
            }
        }
        throw new IllegalStateException("no @Mod class for " + id.group(1));
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
