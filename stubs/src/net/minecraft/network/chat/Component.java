/*
 * Stand-in for Minecraft 1.21.1's Component: chat text, either literal or a translation key with
 * arguments, with a style and appended siblings. getString renders it through Language.
 */
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    /** This component's own text, without siblings */
    String ownString();

    /** The plain text: own text, then every sibling's */
    default String getString() {
        StringBuilder b = new StringBuilder(ownString());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }

    static MutableComponent literal(String text) {return new MutableComponent(text, null, new Object[0]);}

    static MutableComponent empty() {return literal("");}

    static MutableComponent translatable(String key) {return new MutableComponent(null, key, new Object[0]);}

    static MutableComponent translatable(String key, Object... args) {return new MutableComponent(null, key, args);}
}
