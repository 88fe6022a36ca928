// Stand-in for Minecraft's class_309 (Keyboard): the clipboard, printed as one line when set.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    public void method_1455(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text.strip().replace("\n", " | "));
    }

    /** Host side: the clipboard's text. */
    public String clipboard() {
        return clipboard;
    }
}
