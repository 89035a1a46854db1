/*
 * Stand-in for Minecraft 1.21.1's MutableComponent: a Component whose style and siblings can be
 * changed. Translations fill %s and %1$s from the arguments (components render as their text),
 * and %% gives a percent sign.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override public Style getStyle() {return style;}

    @Override public String getString() {
        StringBuilder b = new StringBuilder(ownString());
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    /** This component's own text, without siblings */
    private String ownString() {
        if (key == null) return text;
        String pattern = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int at = 0, next = 0;
        while (m.find()) {
            out.append(pattern, at, m.start());
            at = m.end();
            if ("%".equals(m.group(2))) {
                out.append('%');
                continue;
            }
            if (!"s".equals(m.group(2))) return pattern;
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index past the arguments is skipped here and filling goes on; Minecraft treats it
            // as a format error and shows the translated pattern unfilled.
            if (i >= 0 && i < args.length)
                out.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
        }
        return out.append(pattern.substring(at)).toString();
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {return setStyle(style.applyFormats(formats));}

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {return append(Component.literal(text));}

    @Override public String toString() {return getString();}
}
