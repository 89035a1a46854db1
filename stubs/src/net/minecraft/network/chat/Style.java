/*
 * Stand-in for Minecraft 1.21.1's Style: a component's colour and format flags. A colour given as
 * a ChatFormatting is kept as that constant, so its name can be shown.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);

    private final ChatFormatting color;
    private final boolean bold, italic, underlined, strikethrough, obfuscated;

    private Style(ChatFormatting color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** The colour, or null when unset */
    public ChatFormatting getColor() {return color;}

    public Style withColor(ChatFormatting c) {return new Style(c, bold, italic, underlined, strikethrough, obfuscated);}

    public Style withBold(boolean b) {return new Style(color, b, italic, underlined, strikethrough, obfuscated);}

    public Style withItalic(boolean b) {return new Style(color, bold, b, underlined, strikethrough, obfuscated);}

    public Style withUnderlined(boolean b) {return new Style(color, bold, italic, b, strikethrough, obfuscated);}

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** The formats set, colour first, e.g. [yellow, underline] */
    public List<ChatFormatting> formats() {
        List<ChatFormatting> out = new ArrayList<>();
        if (color != null) out.add(color);
        if (bold) out.add(ChatFormatting.BOLD);
        if (italic) out.add(ChatFormatting.ITALIC);
        if (underlined) out.add(ChatFormatting.UNDERLINE);
        if (strikethrough) out.add(ChatFormatting.STRIKETHROUGH);
        if (obfuscated) out.add(ChatFormatting.OBFUSCATED);
        return out;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && color == s.color && bold == s.bold && italic == s.italic
                && underlined == s.underlined && strikethrough == s.strikethrough && obfuscated == s.obfuscated;
    }

    @Override public int hashCode() {return formats().hashCode();}

    /** The format names, e.g. [yellow, underline] */
    @Override public String toString() {return formats().stream().map(ChatFormatting::getName).toList().toString();}
}
