/*
 * Holds an editable 128×64 ARGB cape image and converts it into a square texture with a front and
 * a back cape face. Pixels are edited either in data coordinates or through a 64×128 portrait
 * view, where each portrait cell covers two data columns of one data row. Both views offer get,
 * set and flood fill, and all of them ignore out-of-range coordinates. toVanillaCapeTexture scales
 * the whole image into both faces of a texture at least 64 pixels square. It then repeats the face
 * edges outward into the surrounding strips.
 */
package com.zenvevio.cape;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Arrays;

public final class CapeData
{
    public static final int WIDTH = 128;
    public static final int HEIGHT = 64;
    public static final int PORTRAIT_WIDTH = 64;
    public static final int PORTRAIT_HEIGHT = 128;
    public static final int VANILLA_BASE_TEXTURE_SIZE = 64;
    /**
     * The size used by the one-argument toVanillaCapeTexture; at 1536 each x unit spans 12 pixels
     * and each y unit 24.
     */
    public static final int RENDER_TEXTURE_SIZE = 1536;
    public static final int SYNC_TEXTURE_SIZE = 1024;

    /**
     * Face placement is given in units of a 128-wide by 64-high space, and scaleX and scaleY turn
     * units into pixels; at 1536 the front face starts at pixel (24, 48) and measures 240 by 768.
     */
    private static final int VANILLA_FACE_Y = 2;
    private static final int VANILLA_FRONT_FACE_X = 2;
    private static final int VANILLA_BACK_FACE_X = 24;
    private static final int VANILLA_FACE_WIDTH = 20;
    private static final int VANILLA_FACE_HEIGHT = 32;

    /**
     * Indexed [x][y], column first; each int holds ARGB in the layout that BufferedImage getRGB
     * and setRGB use.
     */
    private final int[][] pixels = new int[WIDTH][HEIGHT];

    public CapeData()
    {
        clear(0x00000000);
        drawDefaultCape();
    }

    public int getPixel(final int x, final int y)
    {
        // Coordinates outside 0–127 by 0–63 read as 0 instead of throwing, and setPixel ignores
        // them in the same way.
        if (!contains(x, y)) return 0;
        return pixels[x][y];
    }

    public void setPixel(final int x, final int y, final int rgba)
    {
        if (!contains(x, y)) return;
        pixels[x][y] = rgba;
    }

    public int getPortraitPixel(final int x, final int y)
    {
        if (!containsPortrait(x, y)) return 0;
        // Reads only the left one of the two data columns the cell covers, so portrait (3, 5)
        // reads data (6, 2).
        return getPixel(toDataX(x), toDataY(y));
    }

    public void setPortraitPixel(final int x, final int y, final int rgba)
    {
        if (!containsPortrait(x, y)) return;

        final int minX = toDataX(x);
        // maxX always equals minX + 1, and maxY always works out to minY, so each call writes two
        // side-by-side data pixels. For example, portrait (3, 5) writes data (6, 2) and (7, 2),
        // which is the same pair that portrait (3, 4) writes.
        final int maxX = Math.max(minX, (x + 1) * WIDTH / PORTRAIT_WIDTH - 1);
        final int minY = toDataY(y);
        final int maxY = Math.max(minY, toDataY(Math.min(PORTRAIT_HEIGHT - 1, y + 1)) - 1);

        for (int dataX = minX; dataX <= Math.min(WIDTH - 1, maxX); dataX++)
        {
            for (int dataY = minY; dataY <= Math.min(HEIGHT - 1, maxY); dataY++)
                setPixel(dataX, dataY, rgba);
        }
    }

    public void clear(final int rgba)
    {
        for (int x = 0; x < WIDTH; x++) Arrays.fill(pixels[x], rgba);
    }

    /**
     * The image must be at least 128 by 64 because getRGB is called for every coordinate in that
     * range; a larger image contributes only its top-left corner.
     */
    public void loadFrom(final BufferedImage image)
    {
        for (int x = 0; x < WIDTH; x++)
        {
            for (int y = 0; y < HEIGHT; y++)
                setPixel(x, y, image.getRGB(x, y));
        }
    }

    public void floodFill(final int startX, final int startY, final int replacement)
    {
        if (!contains(startX, startY)) return;

        final var original = getPixel(startX, startY);
        // Without this return the loop would never end, because recolored pixels would still equal
        // original and would keep queueing their neighbours.
        if (original == replacement) return;

        final var queue = new ArrayDeque<Integer>();
        queue.add(pack(startX, startY));

        while (!queue.isEmpty())
        {
            final int encoded = queue.remove();
            // A neighbour at -1 is packed with its high bits set, so it decodes to 65535 and fails
            // contains; pack(0, -1), for instance, decodes to y = 65535.
            final int x = encoded >>> 16;
            final int y = encoded & 0xffff;
            // A pixel can be queued several times; once it is recolored it no longer equals
            // original, so later copies of it are skipped.
            if (!contains(x, y) || getPixel(x, y) != original) continue;

            setPixel(x, y, replacement);
            queue.add(pack(x + 1, y));
            queue.add(pack(x - 1, y));
            queue.add(pack(x, y + 1));
            queue.add(pack(x, y - 1));
        }
    }

    /**
     * Portrait rows 2k and 2k+1 share a data row, so filling one also recolors its partner; a
     * partner recolored that way still spreads the fill. visited keeps each portrait cell from
     * being processed twice.
     */
    public void floodFillPortrait(final int startX, final int startY, final int replacement)
    {
        if (!containsPortrait(startX, startY)) return;

        final int original = getPortraitPixel(startX, startY);
        if (original == replacement) return;

        final var visited = new boolean[PORTRAIT_WIDTH][PORTRAIT_HEIGHT];
        final var queue = new ArrayDeque<Integer>();
        queue.add(pack(startX, startY));

        while (!queue.isEmpty())
        {
            final int encoded = queue.remove();
            final int x = encoded >>> 16;
            final int y = encoded & 0xffff;
            // Suppose (3, 4) is already visited. Cell (3, 5) now shows the replacement color, yet
            // it still passes because its partner 5 ^ 1 = 4 is visited, so the fill continues
            // through it.
            if (!containsPortrait(x, y) || visited[x][y] || (getPortraitPixel(x, y) != original && !visited[x][y ^ 1])) continue;

            visited[x][y] = true;
            setPortraitPixel(x, y, replacement);
            queue.add(pack(x + 1, y));
            queue.add(pack(x - 1, y));
            queue.add(pack(x, y + 1));
            queue.add(pack(x, y - 1));
        }
    }

    public BufferedImage toBufferedImage()
    {
        final var image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < WIDTH; x++)
        {
            for (int y = 0; y < HEIGHT; y++)
                image.setRGB(x, y, getPixel(x, y));
        }
        return image;
    }

    public BufferedImage toVanillaCapeTexture()
    {
        return toVanillaCapeTexture(toBufferedImage());
    }

    public static BufferedImage toVanillaCapeTexture(final BufferedImage source)
    {
        return toVanillaCapeTexture(source, RENDER_TEXTURE_SIZE);
    }

    public static BufferedImage toVanillaCapeTexture(final BufferedImage source, final int textureSize)
    {
        // Sizes below 64, including zero or negative values, are raised to 64, so the texture is
        // never smaller than 64 by 64.
        final int safeTextureSize = Math.max(VANILLA_BASE_TEXTURE_SIZE, textureSize);
        final var texture = new BufferedImage(safeTextureSize, safeTextureSize, BufferedImage.TYPE_INT_ARGB);
        final var graphics = texture.createGraphics();
        try
        {
            // Nearest-neighbour scaling keeps each cape pixel a hard-edged block instead of
            // blending it with its neighbours.
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

            // Each call scales the entire source image into one face rectangle, so front and back
            // show the same picture; at 1536 the back face starts at pixel x 288.
            drawCapeFace(graphics, source, VANILLA_FRONT_FACE_X, VANILLA_FACE_Y, safeTextureSize);
            drawCapeFace(graphics, source, VANILLA_BACK_FACE_X, VANILLA_FACE_Y, safeTextureSize);
        }
        finally
        {
            // Disposed in finally so the Graphics2D is released even if drawing throws; the edge
            // strips are then written with setRGB and need no graphics object.
            graphics.dispose();
        }

        fillSideStrips(texture, safeTextureSize);
        return texture;
    }

    private void drawDefaultCape()
    {
        for (int x = 0; x < WIDTH; x++)
        {
            for (int y = 0; y < HEIGHT; y++)
            {
                final int alpha = 0xff;
                // Red is clamped to 255 from x = 114 on, while green peaks at 82 + 63 = 145 and
                // blue at 130 + 63 = 193, so neither of those exceeds one byte.
                final int red = 28 + (x * 2);
                final int green = 82 + y;
                final int blue = 130 + (x / 2);
                setPixel(x, y, (alpha << 24) | (Math.min(0xff, red) << 16) | (green << 8) | Math.min(0xff, blue));
            }
        }
    }

    private static boolean contains(final int x, final int y)
    {
        return x >= 0 && x < WIDTH && y >= 0 && y < HEIGHT;
    }

    private static boolean containsPortrait(final int x, final int y)
    {
        return x >= 0 && x < PORTRAIT_WIDTH && y >= 0 && y < PORTRAIT_HEIGHT;
    }

    private static int toDataX(final int portraitX)
    {
        // Doubles the portrait x, so 63 maps to 126, and the Math.min guard keeps the result
        // within 0–127.
        return Math.min(WIDTH - 1, Math.max(0, portraitX) * WIDTH / PORTRAIT_WIDTH);
    }

    private static int toDataY(final int portraitY)
    {
        // Halves the portrait y with integer division, so rows 2k and 2k+1 both land on data row
        // k.
        return Math.min(HEIGHT - 1, Math.max(0, portraitY) * HEIGHT / PORTRAIT_HEIGHT);
    }

    // Packs x into the high 16 bits and y into the low 16 bits.
    private static int pack(final int x, final int y)
    {
        return (x << 16) | (y & 0xffff);
    }

    private static void drawCapeFace(final Graphics2D graphics,
                                     final BufferedImage source,
                                     final int sourceX,
                                     final int sourceY,
                                     final int textureSize)
    {
        graphics.drawImage(
            source,
            scaleX(sourceX, textureSize),
            scaleY(sourceY, textureSize),
            scaleX(VANILLA_FACE_WIDTH, textureSize),
            scaleY(VANILLA_FACE_HEIGHT, textureSize),
            null
        );
    }

    // Extends the edges of both faces into the surrounding side, top and bottom strips.
    private static void fillSideStrips(final BufferedImage texture, final int textureSize)
    {
        // The columns beside each face receive copies of that face's outer column, two units wide.
        // The front face fills units 0–1 and 22–23, and the back face fills 22–23 again and 44–45.
        // Because the back face's left copy runs later, it overwrites the front face's right copy
        // in the shared gap.
        copyVerticalEdge(texture, VANILLA_FRONT_FACE_X, 0, 2, textureSize);
        copyVerticalEdge(texture, VANILLA_FRONT_FACE_X + VANILLA_FACE_WIDTH - 1, VANILLA_FRONT_FACE_X + VANILLA_FACE_WIDTH, 2, textureSize);
        copyVerticalEdge(texture, VANILLA_BACK_FACE_X, VANILLA_BACK_FACE_X - 2, 2, textureSize);
        copyVerticalEdge(texture, VANILLA_BACK_FACE_X + VANILLA_FACE_WIDTH - 1, VANILLA_BACK_FACE_X + VANILLA_FACE_WIDTH, 2, textureSize);

        // The rows above and below each face repeat its top or bottom row across the face's width
        // only, so the corner blocks keep the zero value that a new TYPE_INT_ARGB image starts
        // with.
        copyHorizontalEdge(texture, VANILLA_FRONT_FACE_X, VANILLA_FACE_Y, 0, 2, textureSize);
        copyHorizontalEdge(texture, VANILLA_BACK_FACE_X, VANILLA_FACE_Y, 0, 2, textureSize);
        copyHorizontalEdge(texture, VANILLA_FRONT_FACE_X, VANILLA_FACE_Y + VANILLA_FACE_HEIGHT - 1, VANILLA_FACE_Y + VANILLA_FACE_HEIGHT, 2, textureSize);
        copyHorizontalEdge(texture, VANILLA_BACK_FACE_X, VANILLA_FACE_Y + VANILLA_FACE_HEIGHT - 1, VANILLA_FACE_Y + VANILLA_FACE_HEIGHT, 2, textureSize);
    }

    private static void copyVerticalEdge(final BufferedImage texture,
                                         final int sourceX,
                                         final int targetX,
                                         final int width,
                                         final int textureSize)
    {
        final int sourcePixelX = scaleX(sourceX, textureSize);
        final int targetPixelX = scaleX(targetX, textureSize);
        // At 1536 a width of 2 units becomes 24 pixels, and every one of those columns copies the
        // same fixed column sourcePixelX.
        final int pixelWidth = scaleX(width, textureSize);
        final int faceY = scaleY(VANILLA_FACE_Y, textureSize);
        final int faceHeight = scaleY(VANILLA_FACE_HEIGHT, textureSize);

        for (int offsetX = 0; offsetX < pixelWidth; offsetX++)
        {
            final int x = targetPixelX + offsetX;
            // Target columns outside the texture are skipped; rows need no check because the face
            // ends at unit 34 of 64.
            if (x < 0 || x >= texture.getWidth()) continue;

            for (int y = 0; y < faceHeight; y++)
                texture.setRGB(x, faceY + y, texture.getRGB(sourcePixelX, faceY + y));
        }
    }

    private static void copyHorizontalEdge(final BufferedImage texture,
                                           final int sourceX,
                                           final int sourceY,
                                           final int targetY,
                                           final int height,
                                           final int textureSize)
    {
        final int sourcePixelX = scaleX(sourceX, textureSize);
        final int sourcePixelY = scaleY(sourceY, textureSize);
        final int targetPixelY = scaleY(targetY, textureSize);
        final int pixelHeight = scaleY(height, textureSize);
        final int faceWidth = scaleX(VANILLA_FACE_WIDTH, textureSize);

        for (int offsetY = 0; offsetY < pixelHeight; offsetY++)
        {
            final int y = targetPixelY + offsetY;
            if (y < 0 || y >= texture.getHeight()) continue;

            for (int x = 0; x < faceWidth; x++)
                texture.setRGB(sourcePixelX + x, y, texture.getRGB(sourcePixelX + x, sourcePixelY));
        }
    }

    private static int scaleX(final int value, final int textureSize)
    {
        // Rounds value × textureSize / 128, so unit 21 at size 64 gives round(10.5) = 11; at small
        // sizes, neighbouring units can land on the same pixel.
        return Math.round(value * (textureSize / (float) WIDTH));
    }

    private static int scaleY(final int value, final int textureSize)
    {
        // Divides by 64 instead of 128, so a y unit is twice as many pixels as an x unit: 24
        // versus 12 at 1536.
        return Math.round(value * (textureSize / (float) HEIGHT));
    }
}
