// Stand-in for Minecraft's class_1043 (NativeImageBackedTexture): holds its image; there is no GPU
// to upload to or free.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 implements AutoCloseable {
    private class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
    }

    public class_1043(Supplier<String> name, int width, int height, boolean useMipmaps) {
        this(name, new class_1011(width, height, true));
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4526(class_1011 image) {
        this.image = image;
    }

    public void method_4524() {
    }

    @Override
    public void close() {
    }
}
