// Stand-in for Minecraft's class_329 (InGameHud): overlay messages are printed as one line each.
package net.minecraft;

public class class_329 {
    public void method_1758(class_2561 message, boolean tinted) {
        System.out.println("[overlay] " + message.getString());
    }
}
