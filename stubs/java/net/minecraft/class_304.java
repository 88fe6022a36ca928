// Stand-in for Minecraft's class_304 (KeyBinding): counts presses until they are read.
package net.minecraft;

public class class_304 {
    private final int keyCode;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int keyCode, class_11900 category) {
        this.keyCode = keyCode;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** Host side: a press of the bound key. */
    public void press() {
        timesPressed++;
    }

    public int keyCode() {
        return keyCode;
    }

    /** Stand-in for the key binding category. */
    public static final class class_11900 {
        public static final class_11900 field_62556 = new class_11900();
    }
}
