/*
 * Drives the cape editor at 1280x720 with cloud sync off, using the launcher's click, drag and
 * type commands. Results are checked in CapeData, the rendered screen, the texture id and the
 * files under adaptivecapes. The three tests run in @Order and share the launcher and the manager,
 * so the export and reload tests see the red cape the first test painted. clickPixel turns cape
 * coordinates into screen clicks and hexField reads the colour field back.
 */
package com.zenvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvevio.cape.CapeData;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.gui.CapeConfigScreen;
import com.zenvevio.gui.CapeEditorScreen;

import host.Launcher;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.class_2960;
import net.minecraft.class_342;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 4 (editor), 6 (export) and 7 (local cape across restarts), at 1280x720. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditorTest {
    // At 1280 px the canvas starts at (544, 42) and one cape pixel is 3x3 screen pixels.
    private static final int CANVAS_X = 544;
    private static final int CANVAS_Y = 42;
    /**
     * Opaque red in ARGB, the colour the fill, the "#F00" entry and the export are all compared
     * against.
     */
    private static final int RED = 0xFFFF0000;

    private static Launcher launcher;
    private static CapeTextureManager manager;
    private static UUID uuid;

    @BeforeAll
    static void start() throws Exception {
        launcher = ModHarness.start("cloudSyncEnabled=false");
        manager = AdaptiveCapesMod.capeTextureManager();
        uuid = launcher.client().field_1724.method_5667();
    }

    private static void clickPixel(int x, int y) throws Exception {
        // The +1 lands inside the 3x3 block rather than on its edge; for example, pixel (10, 20)
        // becomes the click (575, 103).
        launcher.command("click " + (CANVAS_X + 3 * x + 1) + " " + (CANVAS_Y + 3 * y + 1));
    }

    private static String hexField() {
        // Takes the first class_342 among the widgets of field_1755 and returns its text from
        // method_1882.
        return ((class_342) launcher.client().field_1755.widgets().stream()
                .filter(class_342.class::isInstance).findFirst().orElseThrow()).method_1882();
    }

    @Test
    @Order(1)
    void toolsColoursAndTheHexFieldPaintTheCapeAndReachItsTextureAndFiles() throws Exception {
        launcher.command("/capas");
        launcher.command("click Editar Capa");
        assertInstanceOf(CapeEditorScreen.class, launcher.client().field_1755);
        CapeData data = manager.data();
        class_2960 textureBefore = manager.textureFor(uuid);

        // No colour has been picked yet and the stroke comes out white; the drag to (587, 103)
        // also paints pixel (14, 20).
        clickPixel(10, 20);
        launcher.command("drag " + (CANVAS_X + 3 * 14 + 1) + " " + (CANVAS_Y + 3 * 20 + 1));
        assertEquals(0xFFFFFFFF, data.getPortraitPixel(10, 20));
        assertEquals(0xFFFFFFFF, data.getPortraitPixel(14, 20));
        launcher.command("click Borracha");
        clickPixel(10, 20);
        assertEquals(0, data.getPortraitPixel(10, 20));

        // "Limpar" first sets (63, 127) to 0. A single fill click at (5, 5) on the empty cape then
        // reaches that far corner, so the fill covers the whole empty area.
        launcher.command("click 800 270"); // the red palette swatch
        launcher.command("click Preencher");
        launcher.command("click Limpar");
        assertEquals(0, data.getPortraitPixel(63, 127));
        clickPixel(5, 5);
        assertEquals(RED, data.getPortraitPixel(63, 127));

        launcher.command("click 796 146"); // the colour wheel, straight below its centre: hue 0.25
        // The expected text is the HSB colour with alpha forced to FF, formatted as #AARRGGBB,
        // which is the form the hex field shows.
        assertEquals(String.format("#%08X", 0xFF000000 | Color.HSBtoRGB(0.25f, 1.0f, 1.0f)), hexField());
        launcher.command("click 853 146"); // the bottom of the brightness bar
        assertEquals("#FF000000", hexField());
        // Raising the brightness back to the top brings back hue 0.25 at full saturation, so those
        // are kept through a brightness of zero.
        launcher.command("click 853 58"); // back to its top: the hue and saturation are kept
        assertEquals(String.format("#%08X", 0xFF000000 | Color.HSBtoRGB(0.25f, 1.0f, 1.0f)), hexField());
        BufferedImage screen = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB);
        launcher.render(screen);
        launcher.command("click 780 272"); // the black swatch darkens the wheel as well
        launcher.render(screen);
        // The point (826, 102) on the wheel must now be black.
        assertEquals(0xFF000000, screen.getRGB(826, 102));
        // "#F00" is the short form and paints red. "zz" is rejected with a message listing the
        // accepted forms.
        launcher.command("type #F00");
        launcher.command("click Aplicar cor");
        clickPixel(40, 40);
        assertEquals(RED, data.getPortraitPixel(40, 40));
        launcher.command("type zz");
        launcher.command("click Aplicar cor");
        assertTrue(ModHarness.screenText(launcher).contains("Cor invalida. Use #000, #000000 ou #FF000000."));

        launcher.render(screen);
        // Screen pixel (734, 424) is cape pixel (63, 127): 544 + 3 * 63 + 1 and 42 + 3 * 127 + 1.
        assertEquals(RED, screen.getRGB(CANVAS_X + 3 * 63 + 1, CANVAS_Y + 3 * 127 + 1));
        // The texture id changes when the cape changes. The PNG at capes/<uuid>.png is awaited
        // until it holds red at (40, 40).
        ModHarness.until(launcher, () -> !manager.textureFor(uuid).equals(textureBefore));
        File capeFile = ModHarness.configDir.resolve("adaptivecapes/capes/" + uuid + ".png").toFile();
        ModHarness.until(launcher, () -> capeFile.exists() && portraitPixel(capeFile, 40, 40) == RED);

        // "Concluir" must still return to CapeConfigScreen when the buttons lie over the canvas.
        launcher.command("size 640 360"); // a short screen puts the buttons over the canvas
        launcher.command("click Concluir");
        assertInstanceOf(CapeConfigScreen.class, launcher.client().field_1755);
        launcher.command("size 1280 720");
    }

    @Test
    @Order(2)
    void exportarWritesThePortraitCape() throws Exception {
        launcher.command("click Exportar");

        assertTrue(ModHarness.output().contains("[overlay] AdaptiveCapes: Capa exportada para " + uuid));
        Path export;
        try (var files = Files.list(ModHarness.configDir.resolve("adaptivecapes/exports"))) {
            export = files.findFirst().orElseThrow();
        }
        BufferedImage image = ImageIO.read(export.toFile());
        // The export is portrait, twice as tall as it is wide, and its bottom-right pixel is the
        // red from the fill.
        assertEquals(image.getWidth() * 2, image.getHeight());
        assertEquals(RED, image.getRGB(image.getWidth() - 1, image.getHeight() - 1));
    }

    @Test
    @Order(3)
    void recarregarRedefinirAndAPaintedCapeAfterAnImportSurviveARestart() throws Exception {
        // Recarregar reads the saved file back, so the red at (40, 40) from the first test is
        // still there. Redefinir then clears that pixel to 0.
        launcher.command("click Recarregar");
        assertTrue(ModHarness.output().contains("[overlay] AdaptiveCapes: Capa recarregada."));
        assertEquals(RED, manager.data().getPortraitPixel(40, 40));
        launcher.command("click Redefinir");
        assertTrue(ModHarness.output().contains("[overlay] AdaptiveCapes: Capa redefinida."));
        assertEquals(0, manager.data().getPortraitPixel(40, 40));

        // Imported art, then a stroke in the editor: the stroke must still be there after a restart.
        Path art = ModHarness.configDir.resolve("art.png");
        // A blank 64x128 ARGB image, imported so that the later stroke is made over imported art.
        ImageIO.write(new BufferedImage(64, 128, BufferedImage.TYPE_INT_ARGB), "PNG", art.toFile());
        assertTrue(manager.importFromPath(art, launcher.client()));
        launcher.command("click Editar Capa");
        launcher.command("type #F00");
        launcher.command("click Aplicar cor");
        clickPixel(30, 30);
        launcher.command("quit");

        // A new manager built from the saved config and bound to the same UUID acts as the next
        // start after "quit".
        CapeTextureManager restarted = new CapeTextureManager(AdaptiveCapes.LOGGER, CapeConfig.load(ModHarness.configDir), ModHarness.configDir);
        restarted.bindLocalPlayer(uuid, launcher.client());
        assertEquals(RED, restarted.data().getPortraitPixel(30, 30));
    }

    /**
     * Any read failure returns 0, so the waiting loop simply tries again while the file is missing
     * or half written.
     */
    private static int portraitPixel(File capeFile, int x, int y) {
        try {
            CapeData saved = new CapeData();
            saved.loadFrom(ImageIO.read(capeFile));
            return saved.getPortraitPixel(x, y);
        } catch (Exception exception) {
            return 0;
        }
    }
}
