// Stand-in for Minecraft's class_1011 (NativeImage): an ARGB pixel array.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] argb;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.argb = new int[width * height];
    }

    /** Sets a pixel given in ABGR order, as the real image stores it. */
    public void method_4305(int x, int y, int abgr) {
        method_61941(x, y, (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF));
    }

    public void method_61941(int x, int y, int argb) {
        this.argb[y * width + x] = argb;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Host side: the pixels as an ARGB image. */
    public BufferedImage toBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }

    @Override
    public void close() {
    }
}
