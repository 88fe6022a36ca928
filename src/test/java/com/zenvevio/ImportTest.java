/*
 * Imports images through CapeTextureManager.importFromPath with cloud sync off. Each result is
 * checked in the portrait pixels of manager.data(), the texture id from textureFor and the files
 * under adaptivecapes/capes. Still images are kept, taken from a vanilla layout's front face or
 * cover-fitted. Animated GIFs keep their frames, which ticks advance both now and after a restart.
 * Text, missing, oversized and disabled-GIF input returns false. A restart is modelled as a new
 * CapeTextureManager from the saved config, bound to the same UUID.
 */
package com.zenvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvevio.cape.CapeData;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;

import host.Launcher;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 5, through the mod's import code (importFromPath), which the file dialog of
 * "Importar Imagem" hands the chosen path to.
 */
class ImportTest {
    private static Launcher launcher;
    private static class_310 client;
    private static CapeTextureManager manager;
    private static UUID uuid;
    private static Path capes;

    @BeforeAll
    static void start() throws Exception {
        launcher = ModHarness.start("cloudSyncEnabled=false");
        client = launcher.client();
        manager = AdaptiveCapesMod.capeTextureManager();
        uuid = client.field_1724.method_5667();
        capes = ModHarness.configDir.resolve("adaptivecapes/capes");
    }

    @Test
    void pngAndJpgArtIsKeptOrFittedToTheCape() throws Exception {
        class_2960 textureBefore = manager.textureFor(uuid);
        BufferedImage portrait = image(64, 128, Color.RED);
        // Red on top and blue on the bottom half, so (0, 0) and (63, 127) together show the 64x128
        // image is kept as it is.
        fill(portrait, 0, 64, 64, 64, Color.BLUE);
        assertTrue(manager.importFromPath(write(portrait, "png", "portrait.png"), client));
        assertEquals(Color.RED.getRGB(), manager.data().getPortraitPixel(0, 0));
        assertEquals(Color.BLUE.getRGB(), manager.data().getPortraitPixel(63, 127));
        assertNotEquals(textureBefore, manager.textureFor(uuid));
        // A successful import writes both <uuid>.png and <uuid>.high.png.
        assertTrue(Files.exists(capes.resolve(uuid + ".png")) && Files.exists(capes.resolve(uuid + ".high.png")));

        // A square vanilla cape layout: only the front face is painted, and that is what fills the cape.
        BufferedImage layout = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // In this 64x64 layout, the front face is the 20x32 area at (2, 2). Both far corners of
        // the portrait come out green, so the whole portrait is taken from that face.
        fill(layout, 2, 2, 20, 32, Color.GREEN);
        assertTrue(manager.importFromPath(write(layout, "png", "layout.png"), client));
        assertEquals(Color.GREEN.getRGB(), manager.data().getPortraitPixel(0, 0));
        assertEquals(Color.GREEN.getRGB(), manager.data().getPortraitPixel(63, 127));

        // A wide image is cover-fitted: its middle fills the cape.
        BufferedImage wide = image(300, 100, Color.RED);
        // Scaling the 300x100 image to 128 high gives 384 wide, and the middle 64 columns are
        // kept. Portrait x 2 then comes from about source x 127, which is still red, and x 61 from
        // about x 173, past the blue edge at 150.
        fill(wide, 150, 0, 150, 100, Color.BLUE);
        assertTrue(manager.importFromPath(write(wide, "png", "wide.png"), client));
        assertEquals(Color.RED.getRGB(), manager.data().getPortraitPixel(2, 64));
        assertEquals(Color.BLUE.getRGB(), manager.data().getPortraitPixel(61, 64));

        assertTrue(manager.importFromPath(write(image(64, 128, new Color(0x2060A0)), "jpg", "art.jpg"), client));
        Color imported = new Color(manager.data().getPortraitPixel(30, 60), true);
        // JPEG is lossy, so the blue and red channels are only checked to within 8 of 0xA0 and
        // 0x20.
        assertTrue(Math.abs(imported.getBlue() - 0xA0) < 8 && Math.abs(imported.getRed() - 0x20) < 8, imported.toString());

        // A high-resolution file that can't be read (cut short) leaves the 128x64 file to load.
        Files.write(capes.resolve(uuid + ".high.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // After the restart, the pixel at (30, 60) must still be the colour the JPEG import left
        // there.
        CapeTextureManager restarted = new CapeTextureManager(AdaptiveCapes.LOGGER, CapeConfig.load(ModHarness.configDir), ModHarness.configDir);
        restarted.bindLocalPlayer(uuid, client);
        assertEquals(imported.getRGB(), restarted.data().getPortraitPixel(30, 60));
    }

    @Test
    void anAnimatedGifKeepsItsFramesWhichTicksAdvanceAndARestartLoadsIt() throws Exception {
        assertTrue(manager.importFromPath(gif("one.gif", Color.RED), client));
        // A GIF with one frame is imported as a still image, so no <uuid>.gif is written.
        assertFalse(Files.exists(capes.resolve(uuid + ".gif")));

        assertTrue(manager.importFromPath(gif("two.gif", Color.RED, Color.BLUE), client));
        assertTrue(Files.exists(capes.resolve(uuid + ".gif")));
        class_2960 textureId = manager.textureFor(uuid);
        class_1043 texture = client.method_1531().texture(textureId);
        // The pixel changes over ticks while textureFor keeps returning the same id, so the frames
        // change inside a single texture.
        int firstFrame = frontFacePixel(texture);
        ModHarness.until(launcher, () -> frontFacePixel(texture) != firstFrame);
        assertEquals(textureId, manager.textureFor(uuid));

        CapeTextureManager restarted = new CapeTextureManager(AdaptiveCapes.LOGGER, CapeConfig.load(ModHarness.configDir), ModHarness.configDir);
        restarted.bindLocalPlayer(uuid, client);
        class_1043 restartedTexture = client.method_1531().texture(restarted.textureFor(uuid));
        int restartedFirst = frontFacePixel(restartedTexture);
        // A 100 ms wait and one tick must be enough for the restarted manager to show a different
        // frame.
        Thread.sleep(100L);
        restarted.tick(client);
        assertNotEquals(restartedFirst, frontFacePixel(restartedTexture));
    }

    @Test
    void aGifFrameCoveringPartOfTheScreenIsDrawnOverTheFrameBefore() throws Exception {
        // An optimised GIF: the first frame is red on the left and transparent on the right, and the
        // second stores only the right half, which turns blue.
        Path path = ModHarness.configDir.resolve("optimised.gif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(path.toFile())) {
            writer.setOutput(output);
            writer.prepareWriteSequence(null);
            // A 1-bit indexed image with two entries whose transparent index is 0, so the pixels
            // left unpainted stay clear.
            BufferedImage first = new BufferedImage(64, 128, BufferedImage.TYPE_BYTE_INDEXED,
                    new IndexColorModel(1, 2, new byte[]{0, -1}, new byte[2], new byte[2], 0));
            fill(first, 0, 0, 32, 128, Color.RED);
            writer.writeToSequence(new IIOImage(first, null, null), null);
            BufferedImage half = image(32, 128, Color.BLUE);
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(half), null);
            IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
            ((IIOMetadataNode) tree.getElementsByTagName("ImageDescriptor").item(0)).setAttribute("imageLeftPosition", "32");
            metadata.setFromTree("javax_imageio_gif_image_1.0", tree);
            writer.writeToSequence(new IIOImage(half, null, metadata), null);
            writer.endWriteSequence();
        }

        assertTrue(manager.importFromPath(path, client));
        BufferedImage[] shown = new BufferedImage[1];
        ModHarness.until(launcher, () -> {
            shown[0] = client.method_1531().texture(manager.textureFor(uuid)).method_4525().toBufferedImage();
            // Pixel (76, 100) shows the right half and (20, 100) the left. The wait ends on the
            // blue second frame, and the left must still be red, drawn over from the first.
            return shown[0].getRGB(76, 100) == Color.BLUE.getRGB();
        });
        assertEquals(Color.RED.getRGB(), shown[0].getRGB(20, 100));
        // The first frame keeps its transparent half rather than being stretched over the cape.
        ModHarness.until(launcher, () -> {
            shown[0] = client.method_1531().texture(manager.textureFor(uuid)).method_4525().toBufferedImage();
            // Alpha 0 at (76, 100) means the loop has come back to the first frame.
            return shown[0].getRGB(76, 100) >>> 24 == 0;
        });
        assertEquals(Color.RED.getRGB(), shown[0].getRGB(20, 100));
    }

    @Test
    void filesThatAreNotImagesTooLargeOrDisabledGifsAreRefused() throws Exception {
        Path text = Files.writeString(ModHarness.configDir.resolve("notes.txt"), "not an image at all");
        // Both a text file and a missing path return false rather than throwing.
        assertFalse(manager.importFromPath(text, client));
        assertFalse(manager.importFromPath(ModHarness.configDir.resolve("missing.png"), client));

        Path strictDir = Files.createDirectories(ModHarness.configDir.resolve("strict"));
        // A separate config directory with GIFs disabled and a 65,536-byte limit, so only this
        // manager is strict.
        Files.writeString(strictDir.resolve("adaptivecapes.properties"), "animatedGifEnabled=false\nmaxCapeSizeBytes=65536\n");
        CapeTextureManager strict = new CapeTextureManager(AdaptiveCapes.LOGGER, CapeConfig.load(strictDir), strictDir);
        assertFalse(strict.importFromPath(gif("disabled.gif", Color.RED, Color.BLUE), client));
        byte[] large = new byte[70_000];
        // The first 60 bytes of a real PNG followed by zeros up to 70,000 bytes, over the
        // 65,536-byte limit.
        System.arraycopy(Files.readAllBytes(write(image(64, 128, Color.RED), "png", "small.png")), 0, large, 0, 60);
        assertFalse(strict.importFromPath(Files.write(ModHarness.configDir.resolve("large.png"), large), client));
    }

    private static int frontFacePixel(class_1043 texture) {
        // Inside the front face of the 512 px animated cape texture.
        return texture.method_4525().toBufferedImage().getRGB(40, 100);
    }

    /**
     * TYPE_INT_RGB has no alpha, so every pixel is opaque.
     */
    private static BufferedImage image(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, width, height, color);
        return image;
    }

    private static void fill(BufferedImage image, int x, int y, int width, int height, Color color) {
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.dispose();
    }

    private static Path write(BufferedImage image, String format, String name) throws Exception {
        Path path = ModHarness.configDir.resolve(name);
        ImageIO.write(image, format, path.toFile());
        return path;
    }

    /**
     * Writes one 64x128 frame per colour with default metadata, so two colours give an animated
     * GIF and one gives a still.
     */
    private static Path gif(String name, Color... frames) throws Exception {
        Path path = ModHarness.configDir.resolve(name);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(path.toFile())) {
            writer.setOutput(output);
            writer.prepareWriteSequence(null);
            for (Color color : frames) {
                writer.writeToSequence(new IIOImage(image(64, 128, color), null, null), null);
            }
            writer.endWriteSequence();
        }
        return path;
    }
}
