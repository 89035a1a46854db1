/*
 * Stand-in for Minecraft 1.21.1's Component: chat text, either literal or a translation key with
 * arguments, with a style and appended siblings. getString renders it through Language.
 */
package net.minecraft.network.chat;

public interface Component {
    Style getStyle();

    /** The plain text: own text, then every sibling's */
    String getString();

    static MutableComponent literal(String text) {return new MutableComponent(text, null, new Object[0]);}

    static MutableComponent empty() {return literal("");}

    static MutableComponent translatable(String key, Object... args) {return new MutableComponent(null, key, args);}
}
