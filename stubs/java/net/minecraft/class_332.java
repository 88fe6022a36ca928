// Stand-in for Minecraft's class_332 (DrawContext): paints into a BufferedImage (rectangles,
// gradients, text with a fixed 6 px advance, scissor, textures from the texture manager, tooltips),
// so a screen can be saved as a PNG.
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

public class class_332 {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);

    private final Graphics2D graphics;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final StringBuilder drawnText = new StringBuilder();

    public class_332(BufferedImage target) {
        this.graphics = target.createGraphics();
        this.graphics.setComposite(AlphaComposite.SrcOver);
        this.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        this.graphics.setFont(FONT);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        graphics.setPaint(new GradientPaint(0, y1, new Color(colorTop, true), 0, y2, new Color(colorBottom, true)));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_27535(textRenderer, text, centerX - textRenderer.method_1727(text.getString()) / 2, y, color);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        graphics.setColor(new Color(color, true));
        String value = text.getString();
        drawnText.append(value).append('\n');
        for (int index = 0; index < value.length(); index++) {
            graphics.drawString(String.valueOf(value.charAt(index)), x + index * class_327.CHAR_WIDTH, y + 8);
        }
    }

    /** Host side: every text drawn so far, one per line. */
    public String drawnText() {
        return drawnText.toString();
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        if (!scissors.isEmpty()) {
            area = area.intersection(scissors.peek());
        }
        scissors.push(area);
        graphics.setClip(area);
    }

    public void method_44380() {
        scissors.pop();
        graphics.setClip(scissors.isEmpty() ? null : scissors.peek());
    }

    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
        int width = textRenderer.method_1727(text.getString()) + 8;
        method_25294(x + 12, y - 12, x + 12 + width, y + 2, 0xF0100010);
        method_27535(textRenderer, text, x + 16, y - 10, 0xFFFFFFFF);
    }

    /**
     * Draws the region (u, v, regionWidth, regionHeight) of a registered texture stretched over
     * (x, y, width, height).
     */
    public void method_25302(String pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        class_1043 registered = class_310.method_1551().method_1531().texture(texture);
        if (registered == null || registered.method_4525() == null) {
            return;
        }
        BufferedImage image = registered.method_4525().toBufferedImage();
        graphics.drawImage(image, x, y, x + width, y + height, (int) u, (int) v, (int) u + regionWidth, (int) v + regionHeight, null);
    }
}
