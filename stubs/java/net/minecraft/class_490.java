// Stand-in for Minecraft's class_490 (InventoryScreen): the player model is drawn as a plain box.
package net.minecraft;

public final class class_490 {
    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale,
                                   float mouseX, float mouseY, class_1297 entity) {
        context.method_25294(x1, y1, x2, y2, 0xFF30405A);
        context.method_27534(new class_327(), class_2561.method_43470("player"), (x1 + x2) / 2, (y1 + y2) / 2, 0xFFFFFFFF);
    }
}
