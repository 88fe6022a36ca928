// Stand-in for Minecraft's class_1043 (NativeImageBackedTexture): holds its image; upload counts.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 implements AutoCloseable {
    private final Supplier<String> name;
    private class_1011 image;
    private int uploads;
    private boolean closed;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }

    public class_1043(Supplier<String> name, int width, int height, boolean useMipmaps) {
        this(name, new class_1011(width, height, true));
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4526(class_1011 image) {
        if (this.image != null) {
            this.image.close();
        }
        this.image = image;
    }

    public void method_4524() {
        uploads++;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Host side: how often the image was uploaded. */
    public int uploads() {
        return uploads;
    }

    /** Host side: whether the texture was closed. */
    public boolean closed() {
        return closed;
    }

    public String name() {
        return name.get();
    }
}
