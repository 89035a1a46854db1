/*
 * Stand-in for another mod calling the public API of spa_packs, as the scenario's "api" lines ask:
 *   api set NAME VALUE | api get NAME | api fire NAME | api clear PREFIX | api bent | api clip ID
 *   api anchor ID
 */
package standin;

import com.seldania.spapacks.api.SpaApi;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.player.AbstractClientPlayer;

final class Api {
    private Api() {}

    static void act(AbstractClientPlayer player, String[] a) {
        try {
            String out = switch (a[1]) {
                case "set" -> {
                    SpaApi.set(player, a[2], Float.parseFloat(a[3]));
                    yield "ok";
                }
                case "get" -> String.valueOf(SpaApi.get(player, a[2]));
                case "fire" -> {
                    SpaApi.fire(player, a[2]);
                    yield "ok";
                }
                case "clear" -> {
                    SpaApi.clear(player, a[2]);
                    yield "ok";
                }
                case "bent" -> "bentRigEnabled " + SpaApi.bentRigEnabled() + ", onBentRig " + SpaApi.onBentRig(player);
                case "clip" -> "clipSeconds " + SpaApi.clipSeconds(a[2]);
                case "anchor" -> {
                    double[] position = new double[3];
                    float[] rotation = new float[9];
                    if (!SpaApi.anchor(player, a[2], position, rotation)) {
                        yield "none (anchors " + SpaApi.ANCHORS + ", tip " + Arrays.toString(SpaApi.ITEM_TIP) + ")";
                    }
                    // Where ITEM_TIP is in the world: the anchor's rotation turns it, its position carries it.
                    double[] tip = new double[3];
                    for (int r = 0; r < 3; r++) {
                        tip[r] = position[r];
                        for (int c = 0; c < 3; c++) tip[r] += rotation[r * 3 + c] * SpaApi.ITEM_TIP[c];
                    }
                    yield String.format(Locale.ROOT, "at %.3f %.3f %.3f%n  api anchor, item tip: at %.3f %.3f %.3f",
                            position[0], position[1], position[2], tip[0], tip[1], tip[2]);
                }
                default -> throw new IllegalArgumentException("unknown api call " + a[1]);
            };
            System.out.println("  api " + a[1] + ": " + out);
        } catch (IllegalArgumentException | IllegalStateException e) {
            System.out.println("  api " + a[1] + " refused: " + e.getMessage());
        }
    }
}
