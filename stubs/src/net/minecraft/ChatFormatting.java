/*
 * Stand-in for Minecraft 1.21.1's ChatFormatting: the sixteen colours and the formats a chat
 * line's style is built from.
 */
package net.minecraft;

public enum ChatFormatting {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED,
    LIGHT_PURPLE, YELLOW, WHITE, OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC, RESET;

    public String getName() {return name().toLowerCase(java.util.Locale.ROOT);}
}
