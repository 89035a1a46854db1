/*
 * Runs the README's start command (standin.loader.Start) on a scenario in a fresh game folder and
 * returns everything it printed, so each test goes through the mod as the game starts it.
 */
package com.seldania.spapacks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;

import standin.loader.Start;

final class Play {
    /** The examples played in a fresh game folder so far, by name and options: each is played once. */
    private static final Map<List<String>, String> PLAYED = new HashMap<>();

    private Play() {}

    /** A fresh game folder; config/ may be written into it before {@link #run}. */
    static Path game() throws Exception {
        return Files.createTempDirectory("spa-game");
    }

    /** A fresh game folder whose config/spa_packs.json holds {@code config}. */
    static Path game(String config) throws Exception {
        Path game = game();
        Files.writeString(Files.createDirectories(game.resolve("config")).resolve("spa_packs.json"), config);
        return game;
    }

    static String scenario(String lines, String... options) throws Exception {
        return run(game(), lines, options);
    }

    /** Plays examples/NAME.txt, as the README does (once; a later call gets the same output). */
    static synchronized String example(String name, String... options) throws Exception {
        List<String> key = new ArrayList<>(List.of(options));
        key.add(name);
        String out = PLAYED.get(key);
        if (out == null) PLAYED.put(key, out = example(game(), name, options));
        return out;
    }

    /** Plays examples/NAME.txt in a prepared game folder. */
    static String example(Path game, String name, String... options) throws Exception {
        return start(game, Path.of("examples", name + ".txt"), options);
    }

    static String run(Path game, String lines, String... options) throws Exception {
        return start(game, Files.writeString(game.resolve("scenario.txt"), lines), options);
    }

    private static String start(Path game, Path scenario, String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of(options));
        args.addAll(List.of("--game", game.toString(), scenario.toString()));
        return Start.run(args.toArray(String[]::new));
    }

    /** The output split at each printed frame: [0] before the first, [n] frame n. */
    static String[] frames(String out) {
        return out.split("(?m)^frame ");
    }

    /** The output, after checking that the mixin audit reported no hook that attached nowhere. */
    static String hooked(String out) {
        assertFalse(out.contains("could not hook into"), out);
        return out;
    }

    /** The vertices (x y z u v) of a section in frame n, printed with "frame ... all". */
    static List<double[]> vertices(String out, int n, String section) {
        List<double[]> vs = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^    " + section + " \\S+ \\((\\S+) (\\S+) (\\S+)\\) \\S+ uv\\((\\S+) (\\S+)\\)")
                .matcher(frames(out)[n]);
        while (m.find()) {
            double[] v = new double[5];
            for (int i = 0; i < 5; i++) v[i] = Double.parseDouble(m.group(i + 1));
            vs.add(v);
        }
        return vs;
    }

    /** The vertex counts of the lines "SECTION | TYPE: N vertices" whose head matches, in order. */
    static List<Integer> counts(String out, String head) {
        List<Integer> counts = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^  " + head + "[^\\n]*?: (\\d+) vertices").matcher(out);
        while (m.find()) counts.add(Integer.parseInt(m.group(1)));
        return counts;
    }

    /** The world positions of the "api anchor: at X Y Z" lines, in order. */
    static List<double[]> anchors(String out) {
        List<double[]> all = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^  api anchor: at (\\S+) (\\S+) (\\S+)$").matcher(out);
        while (m.find()) all.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))});
        return all;
    }

    /** The bounds "x a..b y c..d z e..f" of the drawn lines whose head matches, in order. */
    static List<double[]> bounds(String out, String head) {
        List<double[]> all = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^  " + head + "[^\\n]*?: \\d+ vertices, x (\\S+)\\.\\.(\\S+) y (\\S+)\\.\\.(\\S+) z (\\S+)\\.\\.(\\S+)$").matcher(out);
        while (m.find()) {
            double[] b = new double[6];
            for (int i = 0; i < 6; i++) b[i] = Double.parseDouble(m.group(i + 1));
            all.add(b);
        }
        return all;
    }
}
