// Stand-in for Minecraft's class_12079 (asset info) and its texture asset class_10726.
package net.minecraft;

public interface class_12079 {
    record class_10726(class_2960 id, class_2960 texturePath) implements class_12079 {
    }
}
