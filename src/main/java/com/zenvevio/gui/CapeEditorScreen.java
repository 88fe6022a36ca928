/*
 * A pixel editor for a cape image held in the manager's CapeData. Clicks and drags on the canvas
 * are mapped to cape pixels, which are painted, erased or flood-filled with the selected color;
 * each edit sets canvasTextureDirty so that the next render copies the data into the canvas
 * texture. The color comes from a ten-entry palette, an HSB wheel with a brightness bar, or a hex
 * text field, and setSelectedColor keeps the wheel state and the field in step with it.
 * method_25426 sets canvasX and canvasY, and every draw and hit test measures from them. Closing
 * flushes the manager before returning to the parent, and method_25432 hands both texture ids to
 * method_4615.
 */
package com.zenvevio.gui;

import com.zenvevio.cape.CapeData;
import com.zenvevio.cape.CapeTextureManager;

import java.awt.Color;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_490;

public final class CapeEditorScreen extends class_437 {
    /**
     * 192 and 384 are 64 and 128 times PIXEL_SIZE, so each cape pixel is a 3×3 screen block,
     * matching the range that paintAt accepts.
     */
    private static final int PIXEL_SIZE = 3;
    private static final int CANVAS_WIDTH = 192;
    private static final int CANVAS_HEIGHT = 384;
    private static final int COLOR_WHEEL_RADIUS = 44;
    /**
     * The + 1 makes the size odd, so the wheel texture spans offsets -44..44 around a center
     * pixel, 89 pixels in all.
     */
    private static final int COLOR_WHEEL_SIZE = COLOR_WHEEL_RADIUS * 2 + 1;
    /**
     * Entries are ARGB. The last has zero alpha and equals 0, the value the eraser writes, so
     * picking it switches the tool to ERASER.
     */
    private static final int[] COLORS = {
        0xFFFFFFFF,
        0xFF000000,
        0xFFFF0000,
        0xFFFFA000,
        0xFFFFFF00,
        0xFF00FF66,
        0xFF00A8FF,
        0xFF7A5CFF,
        0xFFFF66CC,
        0x00000000
    };

    private final class_437 parent;
    private final CapeTextureManager capeTextureManager;
    private class_342 hexField;
    private int selectedColor = COLORS[0];
    private Tool selectedTool = Tool.BRUSH;
    private int canvasX;
    private int canvasY;
    /**
     * Kept at or above 0 but may exceed 1 (selectColorWheel stores 0.5..1.5); HSBtoRGB and cos/sin
     * give the same result for hue and hue + 1.
     */
    private float wheelHue;
    private float wheelSaturation;
    private float wheelBrightness = 1.0f;
    private String statusMessage = "";
    private class_1043 canvasTexture;
    private class_1043 colorWheelTexture;
    private class_2960 canvasTextureId;
    private class_2960 colorWheelTextureId;
    /**
     * Set after every change to CapeData made here; ensureCanvasTexture clears it once the pixels
     * are copied.
     */
    private boolean canvasTextureDirty = true;
    /**
     * Starts true, and is set again when brightness changes, because the wheel pixels are baked
     * with wheelBrightness.
     */
    private boolean colorWheelTextureDirty = true;

    public CapeEditorScreen(class_437 parent, CapeTextureManager capeTextureManager) {
        super(class_2561.method_43470("Editor de Capa"));
        this.parent = parent;
        this.capeTextureManager = capeTextureManager;
    }

    @Override
    protected void method_25426() {
        // Centers the canvas but keeps 116 px free on its right for the controls and at least 12
        // px on its left. Width 640: min(224, 332) = 224. Width 300: min(54, -8) = -8, raised to
        // 12.
        canvasX = Math.max(12, Math.min((this.field_22789 - CANVAS_WIDTH) / 2, this.field_22789 - CANVAS_WIDTH - 116));
        canvasY = 42;
        // Normally 12 px under the canvas (42 + 384 + 12 = 438). With height 480 it is 384, so the
        // buttons sit over the canvas.
        int buttonY = Math.min(this.field_22790 - 96, canvasY + CANVAS_HEIGHT + 12);
        int controlX = canvasX + CANVAS_WIDTH + 16;

        this.hexField = new class_342(this.field_22793, controlX, canvasY + 172, 96, 20, class_2561.method_43470("Cor hexadecimal"));
        // 9 is the length of toHex's output, '#' plus eight digits.
        this.hexField.method_1880(9);
        this.hexField.method_1852(toHex(this.selectedColor));
        // Applies each edit as typed, but passes false so a half-typed value sets no error message
        // and setSelectedColor does not rewrite the field being read. The "Aplicar cor" button
        // passes true.
        this.hexField.method_1863(value -> applyHexField(false));
        this.method_37063(this.hexField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Pincel"), button -> this.selectedTool = Tool.BRUSH)
            .method_46434(canvasX, buttonY, 88, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Borracha"), button -> this.selectedTool = Tool.ERASER)
            .method_46434(canvasX + 96, buttonY, 96, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Preencher"), button -> this.selectedTool = Tool.FILL)
            .method_46434(canvasX, buttonY + 24, 96, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Limpar"), button -> {
            // Clearing to 0 gives zero-alpha pixels, which the canvas shows as the checker
            // pattern.
            this.capeTextureManager.data().clear(0);
            this.canvasTextureDirty = true;
            this.capeTextureManager.markEditorDirty(class_310.method_1551());
        }).method_46434(canvasX + 104, buttonY + 24, 88, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Importar Imagem"), button -> {
            // The canvas is marked dirty whatever the outcome, and the returned message is both
            // shown on the status line and passed to method_1758.
            this.statusMessage = this.capeTextureManager.importWithFileDialog(class_310.method_1551());
            this.canvasTextureDirty = true;
            class_310.method_1551().field_1705.method_1758(class_2561.method_43470("AdaptiveCapes: " + this.statusMessage), false);
        })
            .method_46434(canvasX, buttonY + 48, 120, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Aplicar cor"), button -> applyHexField(true))
            .method_46434(controlX, canvasY + 196, 96, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Salvar"), button -> {
            this.capeTextureManager.flush(class_310.method_1551());
            class_310.method_1551().field_1705.method_1758(class_2561.method_43470("AdaptiveCapes: capa salva."), false);
        })
            .method_46434(canvasX, buttonY + 72, 92, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Concluir"), button -> this.method_25419())
            .method_46434(canvasX + 100, buttonY + 72, 92, 20)
            .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Order matters: the background goes first, and the wheel draws its own brightness bar
        // after the wheel texture.
        renderPlainBackground(context);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 18, -1);
        renderPlayerPreview(context, mouseX, mouseY);
        renderCanvas(context);
        renderPalette(context);
        renderColorWheel(context);
        renderStatus(context);

        // Widgets are drawn last so they appear above the editor.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderPlainBackground(class_332 context) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xD0101010);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Widgets come first, since on short screens the buttons sit over the canvas; then the
        // regions are tried in this order and the first hit consumes the click.
        if (super.method_25402(click, doubled)) {
            return true;
        }
        if (paintAt(click.comp_4798(), click.comp_4799())) {
            return true;
        }
        if (selectPaletteColor(click.comp_4798(), click.comp_4799())) {
            return true;
        }
        if (selectColorWheel(click.comp_4798(), click.comp_4799())) {
            return true;
        }
        // The brightness bar is tested last; its rectangle does not overlap the wheel's circle.
        return selectBrightness(click.comp_4798(), click.comp_4799());
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        // Drags skip the palette, so sweeping across it never changes color. Unlike clicks,
        // widgets get the drag only when no editor region was hit.
        return paintAt(click.comp_4798(), click.comp_4799())
            || selectColorWheel(click.comp_4798(), click.comp_4799())
            || selectBrightness(click.comp_4798(), click.comp_4799())
            || super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public void method_25419() {
        // method_25419 also runs from the "Concluir" button, so both ways out flush before the
        // parent is shown.
        this.capeTextureManager.flush(class_310.method_1551());
        class_310.method_1551().method_1507(this.parent);
    }

    @Override
    public void method_25432() {
        destroyPreviewTextures();
    }

    private void renderCanvas(class_332 context) {
        ensureCanvasTexture();
        // The PORTRAIT_WIDTH × PORTRAIT_HEIGHT texture is drawn stretched to CANVAS_WIDTH ×
        // CANVAS_HEIGHT, PIXEL_SIZE screen pixels per cape pixel.
        context.method_25302(class_10799.field_56883,
            this.canvasTextureId,
            canvasX, canvasY,
            0.0f, 0.0f,
            CANVAS_WIDTH, CANVAS_HEIGHT,
            CapeData.PORTRAIT_WIDTH,
            CapeData.PORTRAIT_HEIGHT,
            CapeData.PORTRAIT_WIDTH,
            CapeData.PORTRAIT_HEIGHT);
        drawBorder(context, canvasX - 1, canvasY - 1, CANVAS_WIDTH + 2, CANVAS_HEIGHT + 2, 0xFFFFFFFF);
    }

    private void ensureCanvasTexture() {
        class_310 client = class_310.method_1551();
        // The texture is created lazily on first render, and again after destroyPreviewTextures
        // nulls it. identityHashCode in the id gives each editor instance its own id.
        if (this.canvasTexture == null) {
            this.canvasTextureId = class_2960.method_60655(
                "adaptivecapes",
                "gui/cape_editor_canvas/" + Integer.toHexString(System.identityHashCode(this)));
            this.canvasTexture = new class_1043(() -> "AdaptiveCapes cape editor canvas",
                CapeData.PORTRAIT_WIDTH, CapeData.PORTRAIT_HEIGHT, true);
            client.method_1531().method_4616(this.canvasTextureId, this.canvasTexture);
            // A new texture starts without cape pixels, so the copy below must run even if nothing
            // was edited.
            this.canvasTextureDirty = true;
        }
        if (!this.canvasTextureDirty) {
            return;
        }

        class_1011 image = this.canvasTexture.method_4525();
        CapeData data = this.capeTextureManager.data();
        for (int y = 0; y < CapeData.PORTRAIT_HEIGHT; y++) {
            for (int x = 0; x < CapeData.PORTRAIT_WIDTH; x++) {
                int color = data.getPortraitPixel(x, y);
                // Parity of x + y alternates the two colors: (0,0) takes the first and (1,0) the
                // second. Only zero-alpha pixels show the checker; partly transparent ones are
                // written as they are.
                int checker = (x + y & 1) == 0 ? 0xFF2A2A2A : 0xFF363636;
                image.method_61941(x, y, (color >>> 24) == 0 ? checker : color);
            }
        }
        // Called once, after all pixels are written, rather than per pixel.
        this.canvasTexture.method_4524();
        this.canvasTextureDirty = false;
    }

    private void renderPalette(class_332 context) {
        int paletteX = canvasX + CANVAS_WIDTH + 16;
        int paletteY = canvasY + 222;
        // Five columns 20 px apart, rows 22 px apart: index 7 lands at column 2, row 1, i.e.
        // paletteX + 40, paletteY + 22. selectPaletteColor repeats this arithmetic, so both must
        // change together.
        for (int i = 0; i < COLORS.length; i++) {
            int color = COLORS[i];
            int x = paletteX + i % 5 * 20;
            int y = paletteY + i / 5 * 22;
            context.method_25294(x, y, x + 18, y + 18, 0xFF202020);
            // A zero-alpha swatch gets only an outline, because filling it would draw nothing.
            if ((color >>> 24) == 0) {
                drawBorder(context, x + 2, y + 2, 14, 14, 0xFFFFFFFF);
            } else {
                context.method_25294(x + 2, y + 2, x + 16, y + 16, color);
            }
            if (color == this.selectedColor) {
                drawBorder(context, x - 1, y - 1, 20, 20, 0xFFFFFF00);
            }
        }
    }

    private void renderColorWheel(class_332 context) {
        int centerX = colorWheelCenterX();
        int centerY = colorWheelCenterY();
        ensureColorWheelTexture();
        context.method_25302(class_10799.field_56883,
            this.colorWheelTextureId,
            centerX - COLOR_WHEEL_RADIUS, centerY - COLOR_WHEEL_RADIUS,
            0.0f, 0.0f,
            COLOR_WHEEL_SIZE, COLOR_WHEEL_SIZE,
            COLOR_WHEEL_SIZE, COLOR_WHEEL_SIZE,
            COLOR_WHEEL_SIZE, COLOR_WHEEL_SIZE);

        // Polar to screen: the angle is hue × 2π and the radius saturation × 44. Hue 0.25 at
        // saturation 1 puts the marker at (centerX, centerY + 44), below the center because screen
        // y grows downward.
        int markerX = centerX + Math.round((float) Math.cos(this.wheelHue * Math.PI * 2.0D) * this.wheelSaturation * COLOR_WHEEL_RADIUS);
        int markerY = centerY + Math.round((float) Math.sin(this.wheelHue * Math.PI * 2.0D) * this.wheelSaturation * COLOR_WHEEL_RADIUS);
        drawBorder(context, centerX - COLOR_WHEEL_RADIUS - 1, centerY - COLOR_WHEEL_RADIUS - 1,
            COLOR_WHEEL_SIZE + 1, COLOR_WHEEL_SIZE + 1, 0xFF606060);
        drawBorder(context, markerX - 3, markerY - 3, 7, 7, 0xFFFFFFFF);
        renderBrightnessBar(context);
    }

    private void ensureColorWheelTexture() {
        class_310 client = class_310.method_1551();
        if (this.colorWheelTexture == null) {
            this.colorWheelTextureId = class_2960.method_60655(
                "adaptivecapes",
                "gui/cape_editor_color_wheel/" + Integer.toHexString(System.identityHashCode(this)));
            this.colorWheelTexture = new class_1043(() -> "AdaptiveCapes cape editor color wheel",
                COLOR_WHEEL_SIZE, COLOR_WHEEL_SIZE, true);
            client.method_1531().method_4616(this.colorWheelTextureId, this.colorWheelTexture);
            this.colorWheelTextureDirty = true;
        }
        if (!this.colorWheelTextureDirty) {
            return;
        }

        class_1011 image = this.colorWheelTexture.method_4525();
        int radiusSquared = COLOR_WHEEL_RADIUS * COLOR_WHEEL_RADIUS;
        // Walks all 89 × 89 offsets; corners outside the circle are written fully transparent so
        // only a disc shows.
        for (int y = -COLOR_WHEEL_RADIUS; y <= COLOR_WHEEL_RADIUS; y++) {
            for (int x = -COLOR_WHEEL_RADIUS; x <= COLOR_WHEEL_RADIUS; x++) {
                int distanceSquared = x * x + y * y;
                if (distanceSquared > radiusSquared) {
                    image.method_61941(x + COLOR_WHEEL_RADIUS, y + COLOR_WHEEL_RADIUS, 0x00000000);
                } else {
                    float saturation = class_3532.method_15355(distanceSquared) / COLOR_WHEEL_RADIUS;
                    // atan2 returns -π..π, so this yields 0.5..1.5, which HSBtoRGB reads by its
                    // fractional part. The offset (0, 10) gives π/2 → 0.25 + 1 = 1.25, the same
                    // hue as 0.25. selectColorWheel uses the same formula, so a click matches the
                    // pixel under it.
                    float hue = (float) (Math.atan2(y, x) / (Math.PI * 2.0D) + 1.0D);
                    int color = 0xFF000000 | Color.HSBtoRGB(hue, saturation, this.wheelBrightness) & 0x00FFFFFF;
                    image.method_61941(x + COLOR_WHEEL_RADIUS, y + COLOR_WHEEL_RADIUS, color);
                }
            }
        }
        this.colorWheelTexture.method_4524();
        this.colorWheelTextureDirty = false;
    }

    private void renderBrightnessBar(class_332 context) {
        int x = colorWheelCenterX() + COLOR_WHEEL_RADIUS + 8;
        int y = colorWheelCenterY() - COLOR_WHEEL_RADIUS;
        // Redrawn every frame from the current hue and saturation, so unlike the wheel it needs no
        // dirty flag. Row 0 has brightness 1 and row 87 brightness 0.
        for (int offset = 0; offset < 88; offset++) {
            float brightness = 1.0f - offset / 87.0f;
            int color = 0xFF000000 | Color.HSBtoRGB(this.wheelHue, this.wheelSaturation, brightness) & 0x00FFFFFF;
            context.method_25294(x, y + offset, x + 10, y + offset + 1, color);
        }
        // The inverse of the row mapping: brightness 0.5 gives round(43.5) = 44 rows down.
        int markerY = y + Math.round((1.0f - this.wheelBrightness) * 87.0f);
        drawBorder(context, x - 1, y - 1, 12, 90, 0xFF606060);
        context.method_25294(x - 2, markerY - 1, x + 12, markerY + 2, 0xFFFFFFFF);
    }

    private void renderPlayerPreview(class_332 context, int mouseX, int mouseY) {
        class_310 client = class_310.method_1551();
        // The preview box starts 104 px left of the canvas, so below canvasX 118 it would come
        // within 14 px of the screen edge; it is skipped then, and whenever client.field_1724 is
        // null.
        if (client.field_1724 == null || this.canvasX < 118) {
            return;
        }

        int previewX = canvasX - 104;
        int previewY = canvasY + 22;
        // One cycle every 6000 ms; previewMouseX swings ±36 around the box's middle (previewX +
        // 48). At 1500 ms into a cycle sin is 1, giving previewX + 84.
        float rotation = System.currentTimeMillis() % 6000L / 6000.0f;
        float previewMouseX = previewX + 48.0f + (float) Math.sin(rotation * Math.PI * 2.0D) * 36.0f;

        context.method_27535(this.field_22793, class_2561.method_43470("Previa"),
            previewX + 28, previewY - 18, 0xFFE0E0E0);
        class_490.method_2486(context,
            previewX, previewY, previewX + 96, previewY + 138,
            40, 0.15f, previewMouseX, previewY + 52, client.field_1724);
    }

    private void renderStatus(class_332 context) {
        int textX = canvasX;
        int textY = canvasY + CANVAS_HEIGHT + 40;
        context.method_27535(this.field_22793, class_2561.method_43470("Ferramenta: " + this.selectedTool.displayName),
            textX, textY, 0xFFE0E0E0);
        context.method_27535(this.field_22793, class_2561.method_43470("Cor: " + toHex(this.selectedColor)),
            textX + 150, textY, this.selectedColor == 0 ? 0xFFE0E0E0 : this.selectedColor);
        context.method_27535(this.field_22793, class_2561.method_43470(this.statusMessage.isBlank()
                ? "Edicao em retrato; o mod converte automaticamente para a capa vanilla."
                : this.statusMessage),
            textX, textY + 12, 0xFFB8D7FF);
    }

    private boolean paintAt(double mouseX, double mouseY) {
        // Divides by PIXEL_SIZE to turn screen offsets into cape pixels, valid only in 0..63 ×
        // 0..127. floorDiv keeps offsets left of or above the canvas negative.
        int pixelX = Math.floorDiv((int) mouseX - canvasX, PIXEL_SIZE);
        int pixelY = Math.floorDiv((int) mouseY - canvasY, PIXEL_SIZE);
        if (pixelX < 0 || pixelX >= CapeData.PORTRAIT_WIDTH
                || pixelY < 0 || pixelY >= CapeData.PORTRAIT_HEIGHT) {
            return false;
        }

        // The eraser writes 0; FILL floods with the selected color like the brush.
        int color = this.selectedTool == Tool.ERASER ? 0 : this.selectedColor;
        if (this.selectedTool == Tool.FILL) {
            this.capeTextureManager.data().floodFillPortrait(pixelX, pixelY, color);
        } else {
            this.capeTextureManager.data().setPortraitPixel(pixelX, pixelY, color);
        }
        this.canvasTextureDirty = true;
        // Runs for every painted pixel, including each step of a drag.
        this.capeTextureManager.markEditorDirty(class_310.method_1551());
        return true;
    }

    private boolean selectPaletteColor(double mouseX, double mouseY) {
        int paletteX = canvasX + CANVAS_WIDTH + 16;
        int paletteY = canvasY + 222;
        for (int i = 0; i < COLORS.length; i++) {
            int x = paletteX + i % 5 * 20;
            int y = paletteY + i / 5 * 22;
            // Inclusive bounds make each hit area 19 × 19, one pixel wider than the 18 px swatch
            // drawn.
            if (mouseX >= x && mouseX <= x + 18 && mouseY >= y && mouseY <= y + 18) {
                setSelectedColor(COLORS[i], true);
                // Picking a swatch also leaves FILL: 0 selects ERASER and anything else BRUSH.
                this.selectedTool = this.selectedColor == 0 ? Tool.ERASER : Tool.BRUSH;
                return true;
            }
        }
        return false;
    }

    private boolean selectColorWheel(double mouseX, double mouseY) {
        double x = mouseX - colorWheelCenterX();
        double y = mouseY - colorWheelCenterY();
        double distance = Math.sqrt(x * x + y * y);
        if (distance > COLOR_WHEEL_RADIUS) {
            return false;
        }
        // The clamp only guards float rounding, since distance is already at most the radius.
        this.wheelSaturation = class_3532.method_15363((float) distance / COLOR_WHEEL_RADIUS, 0.0f, 1.0f);
        this.wheelHue = (float) (Math.atan2(y, x) / (Math.PI * 2.0D) + 1.0D);
        // wheelColor() now equals the new color, so setSelectedColor keeps the wheel state as set
        // above; brightness is unchanged, so the texture stays valid.
        setSelectedColor(wheelColor(), true);
        this.selectedTool = Tool.BRUSH;
        return true;
    }

    private boolean selectBrightness(double mouseX, double mouseY) {
        int x = colorWheelCenterX() + COLOR_WHEEL_RADIUS + 8;
        int y = colorWheelCenterY() - COLOR_WHEEL_RADIUS;
        // The hit area spans 89 rows (y..y + 88) while the bar draws 88. At y + 88 the ratio
        // exceeds 1 and is clamped, giving brightness 0.
        if (mouseX < x || mouseX > x + 10 || mouseY < y || mouseY > y + 88) {
            return false;
        }
        // Clicking row 0 gives 1 and row 87 gives 0, the reverse of the row mapping in
        // renderBrightnessBar.
        this.wheelBrightness = 1.0f - class_3532.method_15363((float) (mouseY - y) / 87.0f, 0.0f, 1.0f);
        this.colorWheelTextureDirty = true;
        setSelectedColor(wheelColor(), true);
        this.selectedTool = Tool.BRUSH;
        return true;
    }

    private void applyHexField(boolean showError) {
        Integer parsed = parseHexColor(this.hexField.method_1882());
        if (parsed == null) {
            if (showError) {
                this.statusMessage = "Cor invalida. Use #000, #000000 ou #FF000000.";
            }
            return;
        }
        setSelectedColor(parsed, false);
        // Only a parsed value of exactly 0 selects the eraser.
        this.selectedTool = this.selectedColor == 0 ? Tool.ERASER : Tool.BRUSH;
        this.statusMessage = "";
    }

    private void setSelectedColor(int color, boolean updateField) {
        this.selectedColor = color;
        // A fully transparent color keeps the previous wheel hue, saturation and brightness
        // instead of taking them from its RGB part. So does the wheel's own color, whose hue and
        // saturation a dark RGB value would lose.
        if ((color >>> 24) != 0 && color != wheelColor()) {
            // Example: 0xFFFF0000 gives hue 0, saturation 1, brightness 1. The alpha byte is
            // ignored here.
            float[] hsb = Color.RGBtoHSB(color >> 16 & 255, color >> 8 & 255, color & 255, null);
            this.wheelHue = hsb[0];
            this.wheelSaturation = hsb[1];
            this.wheelBrightness = hsb[2];
            // Wheel pixels are baked with the brightness, so the texture must be rebuilt.
            this.colorWheelTextureDirty = true;
        }
        // The null check covers calls before method_25426 has built the field.
        if (updateField && this.hexField != null) {
            this.hexField.method_1852(toHex(color));
        }
    }

    private void destroyPreviewTextures() {
        class_310 client = class_310.method_1551();
        // Ids are null if the screen never rendered or the textures were already released; nulling
        // the fields lets a later render create fresh ones.
        if (this.canvasTextureId != null) {
            client.method_1531().method_4615(this.canvasTextureId);
            this.canvasTextureId = null;
            this.canvasTexture = null;
        }
        if (this.colorWheelTextureId != null) {
            client.method_1531().method_4615(this.colorWheelTextureId);
            this.colorWheelTextureId = null;
            this.colorWheelTexture = null;
        }
    }

    /**
     * The opaque color at the wheel's current hue, saturation and brightness.
     */
    private int wheelColor() {
        // Alpha is forced to 0xFF, so a wheel color never equals a zero-alpha color.
        return 0xFF000000 | Color.HSBtoRGB(this.wheelHue, this.wheelSaturation, this.wheelBrightness) & 0x00FFFFFF;
    }

    private int colorWheelCenterX() {
        // 60 px right of the canvas edge: 16 px gap plus 44 radius. With the bar 8 px past the
        // rim, the controls end at canvasX + 314.
        return canvasX + CANVAS_WIDTH + 60;
    }

    private int colorWheelCenterY() {
        return canvasY + 60;
    }

    private static Integer parseHexColor(String input) {
        if (input == null) {
            return null;
        }
        String value = input.trim();
        // Empty or blank input, or any length other than 1, 3, 4, 6 or 8 after these steps, yields
        // null.
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        // Shorthand forms repeat each digit.
        if (value.length() == 1) {
            // One digit gives a gray: "a" becomes "aaaaaa" → 0xFFAAAAAA.
            char digit = value.charAt(0);
            if (!isHex(digit)) {
                return null;
            }
            value = "" + digit + digit + digit + digit + digit + digit;
        } else if (value.length() == 3) {
            // "#abc" becomes "aabbcc" → 0xFFAABBCC, made opaque below.
            value = "" + value.charAt(0) + value.charAt(0)
                + value.charAt(1) + value.charAt(1)
                + value.charAt(2) + value.charAt(2);
        } else if (value.length() == 4) {
            // Four digits include alpha first: "8f00" becomes "88ff0000" → alpha 0x88.
            value = "" + value.charAt(0) + value.charAt(0)
                + value.charAt(1) + value.charAt(1)
                + value.charAt(2) + value.charAt(2)
                + value.charAt(3) + value.charAt(3);
        }
        try {
            if (value.length() == 6) {
                // Six digits carry no alpha, so it is forced to 0xFF.
                return 0xFF000000 | Integer.parseUnsignedInt(value, 16);
            }
            if (value.length() == 8) {
                // Parsed as long because values such as FF000000 exceed Integer.MAX_VALUE; the
                // cast keeps the low 32 bits, giving the ARGB int.
                return (int) Long.parseLong(value, 16);
            }
        } catch (NumberFormatException exception) {
            return null;
        }
        return null;
    }

    private static boolean isHex(char character) {
        return character >= '0' && character <= '9'
            || character >= 'a' && character <= 'f'
            || character >= 'A' && character <= 'F';
    }

    private static String toHex(int color) {
        // Always eight upper-case digits after '#', alpha included: 0xFFFF0000 → "#FFFF0000" and 0
        // → "#00000000". parseHexColor reads this format back unchanged.
        return String.format("#%08X", color);
    }

    private static void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
        // Four one-pixel strips on the inside of x..x + width and y..y + height; corners are drawn
        // twice. Width 20 puts the vertical edges at columns x and x + 19.
        context.method_25294(x, y, x + width, y + 1, color);
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        context.method_25294(x, y, x + 1, y + height, color);
        context.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * displayName is shown only on the status line; the button labels are separate strings.
     */
    private enum Tool {
        BRUSH("Pincel"),
        ERASER("Borracha"),
        FILL("Preencher");

        private final String displayName;

        Tool(String displayName) {
            this.displayName = displayName;
        }
    }
}
