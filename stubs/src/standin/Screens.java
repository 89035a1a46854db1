/*
 * Stand-in for a person using the mod's config screen, as the scenario's "screen" lines ask. The
 * screen is opened through the IConfigScreenFactory the mod registered on its container. Names
 * are the shown labels; parts of a line are separated by " | ":
 *   screen open | screen list | screen set NAME | VALUE | screen add LIST
 *   screen row LIST | INDEX | FIELD | VALUE | screen save
 * and, for any screen, screen show (print the open screen) and screen press yes|no (a question's buttons).
 */
package standin;

import java.util.Arrays;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import me.shedaniel.clothconfig2.gui.entries.MultiElementListEntry;
import me.shedaniel.clothconfig2.gui.entries.NestedListListEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

final class Screens {
    private Screens() {}

    static void act(Minecraft mc, ModContainer container, String[] a) {
        String[] args = a.length > 2 ? String.join(" ", Arrays.copyOfRange(a, 2, a.length)).split(" \\| ") : new String[0];
        if (a[1].equals("open")) {
            IConfigScreenFactory factory = container.getExtensionPoint(IConfigScreenFactory.class)
                    .orElseThrow(() -> new IllegalStateException("the mod registered no config screen"));
            mc.setScreen(factory.createScreen(container, mc.screen));
        }
        if (a[1].equals("show")) {
            System.out.println("  screen: " + (mc.screen instanceof ConfirmScreen c ? c + " " + c.message.getString()
                    + " [" + c.yesButton.getString() + "] [" + c.noButton.getString() + "]" : mc.screen));
            return;
        }
        if (a[1].equals("press")) {
            ((ConfirmScreen) mc.screen).callback.accept(a[2].equals("yes"));
            return;
        }
        ClothConfigScreen screen = (ClothConfigScreen) mc.screen;
        switch (a[1]) {
            case "open", "list" -> screen.lines().forEach(l -> System.out.println("  " + l));
            case "set" -> screen.set(args[0], value(args[1]));
            case "add" -> ((NestedListListEntry<?, ?>) screen.entry(args[0])).addRow();
            case "row" -> ((MultiElementListEntry<?>) ((NestedListListEntry<?, ?>) screen.entry(args[0])).getRows()
                    .get(Integer.parseInt(args[1]))).entry(args[2]).set(value(args[3]));
            case "save" -> screen.save();
            default -> throw new IllegalArgumentException("unknown screen action " + a[1]);
        }
    }

    private static Object value(String text) {
        return text.equals("true") || text.equals("false") ? Boolean.valueOf(text) : text;
    }
}
