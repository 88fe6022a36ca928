// Stand-in for Minecraft's class_3532 (MathHelper): square root and clamp.
package net.minecraft;

public final class class_3532 {
    public static float method_15355(float value) {
        return (float) Math.sqrt(value);
    }

    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }
}
