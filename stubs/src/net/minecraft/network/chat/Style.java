/*
 * Stand-in for Minecraft 1.21.1's Style: a component's colour, kept as its ChatFormatting constant
 * so its name can be shown. Other formats leave the style as it is.
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final ChatFormatting color;

    private Style(ChatFormatting color) {this.color = color;}

    /** The colour, or null when unset */
    public ChatFormatting getColor() {return color;}

    public Style withColor(ChatFormatting c) {return new Style(c);}

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC -> this;
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }
}
