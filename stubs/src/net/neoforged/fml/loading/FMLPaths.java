/*
 * Stand-in for FML's FMLPaths: folders under the game directory, which the runner sets with
 * setGameDir (the working directory until then).
 */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("");

    private final String relative;

    FMLPaths(String relative) {this.relative = relative;}

    public Path get() {return gameDir.resolve(relative);}

    /** Stand-in only: the game directory the paths resolve against. */
    public static void setGameDir(Path dir) {gameDir = dir;}
}
