// Stand-in for Minecraft's class_327 (TextRenderer): a fixed 6 px per character.
package net.minecraft;

public class class_327 {
    public static final int CHAR_WIDTH = 6;

    public int method_1727(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }
}
