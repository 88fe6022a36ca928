// Stand-in for Minecraft's class_1802 (Items): the elytra only.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8833 = new class_1792();
}
