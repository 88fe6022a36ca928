/*
 * Builds a scrollable settings panel with four cards: local cape, cloud sync, cache and network,
 * and configuration. Each card shows status read from CapeConfig, CapeTextureManager,
 * CapeCloudSyncService and ClientCapeNetworkHandler, and carries a grid of action buttons.
 * layout() derives all panel geometry from the current width and height, and both rebuildWidgets
 * (buttons) and renderCardContent (per-frame drawing) stack the cards from it, so their
 * positioning code must stay in step. Scrolling changes scrollOffset and triggers a full widget
 * rebuild, which recomputes maxScroll and hides buttons not fully inside the content area. Button
 * actions write statusMessage for the footer and persist config changes through save();
 * method_25419 and the finish button both save before switching back to the parent.
 */
package com.zenvevio.gui;

import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.network.CapeCloudSyncService;
import com.zenvevio.network.ClientCapeNetworkHandler;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * Keeps no layout state of its own; every geometry value is recomputed through layout() whenever
 * it is needed.
 */
public final class CapeConfigScreen extends class_437 {
    /**
     * Panel width is the screen width minus 24, held between these two bounds; for example, a
     * width of 854 gives 830 and a width of 1200 gives 920.
     */
    private static final int MAX_PANEL_WIDTH = 920;
    private static final int MIN_PANEL_WIDTH = 360;
    /**
     * Header and footer heights are subtracted from the panel height to leave the scrollable
     * content area.
     */
    private static final int HEADER_HEIGHT = 58;
    private static final int FOOTER_HEIGHT = 46;
    /**
     * Vertical gap between stacked cards, and horizontal gap between the two card columns.
     */
    private static final int CARD_GAP = 12;
    private static final int OUTER_PAD = 14;
    /**
     * Inset of card text and button grids from the card edge; the width - 24 used throughout is
     * this pad taken on both sides.
     */
    private static final int INNER_PAD = 12;
    /**
     * layoutButtonGrid places rows 30 px apart, so rows keep an 8 px gap, the same as
     * MIN_BUTTON_GAP between columns.
     */
    private static final int BUTTON_HEIGHT = 22;
    private static final int MIN_BUTTON_GAP = 8;

    private final class_437 parent;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final ClientCapeNetworkHandler networkHandler;
    private final CapeCloudSyncService cloudSyncService;
    /**
     * Filled by layoutButtonGrid during a rebuild, and turned into real buttons only after
     * maxScroll is known, so each button's visibility can be tested against the content area.
     */
    private final List<PanelButton> pendingButtons = new ArrayList<>();
    /**
     * Result of the last action, shown in the footer; a blank value is displayed as the ready
     * text.
     */
    private String statusMessage = "";
    /**
     * Pixels by which the cards are shifted up; kept within 0 to maxScroll.
     */
    private int scrollOffset;
    /**
     * How far the content can scroll, never negative; 0 makes the wheel handler defer to super and
     * hides the scroll bar.
     */
    private int maxScroll;
    /**
     * Total stacked card height from the last rebuild, used to size the scroll bar thumb.
     */
    private int contentHeight;

    public CapeConfigScreen(
        class_437 parent,
        CapeConfig config,
        CapeTextureManager capeTextureManager,
        ClientCapeNetworkHandler networkHandler,
        CapeCloudSyncService cloudSyncService
    ) {
        super(class_2561.method_43470("AdaptiveCapes"));
        this.parent = parent;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        this.networkHandler = networkHandler;
        this.cloudSyncService = cloudSyncService;
    }

    /**
     * Initial widget setup goes through the same rebuild path used after scrolling, resizing and
     * the visibility toggle.
     */
    protected void method_25426() {
        this.rebuildWidgets();
    }

    /**
     * Draw order matters. Background, panel and header come first. The cards are drawn between
     * method_44379 and method_44380 on the content rectangle, so scrolled card content stays
     * inside it. Footer and scroll bar follow, then super.method_25394 so the buttons sit above
     * the panel, and the credit tooltip comes last so nothing covers it.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.renderBackground(context);
        Layout layout = this.layout();
        this.drawRoundedRect(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 12, -367584475);
        drawBorder(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 1157627903);
        this.renderHeader(context, layout);
        context.method_44379(layout.contentX(), layout.contentY(), layout.contentX() + layout.contentWidth(), layout.contentBottom());
        this.renderCardContent(context, layout);
        context.method_44380();
        this.renderFooter(context, layout);
        this.renderScrollBar(context, layout);

        super.method_25394(context, mouseX, mouseY, delta);
        // Uses the same hit test as the click handler, so the tooltip shows exactly where a click
        // opens the link.
        if (this.isSponsorCreditHovered(mouseX, mouseY, layout)) {
            context.method_51438(this.field_22793, class_2561.method_43470("Clique para conhecer a StreetHosting"), mouseX, mouseY);
        }
    }

    /**
     * When nothing can scroll, the event goes to the default handling. Otherwise each unit of
     * verticalAmount moves 24 px, with positive values scrolling up: offset 100 and amount 1.0
     * give 76, clamped to 0..maxScroll. A full rebuild follows because button positions and
     * visibility are fixed at build time.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        this.scrollOffset = this.clamp(this.scrollOffset - (int)Math.round(verticalAmount * 24.0), 0, this.maxScroll);
        this.rebuildWidgets();
        return true;
    }

    @Override
    public void method_25410(int width, int height) {
        super.method_25410(width, height);
        // This clamp uses maxScroll from the previous size; rebuildWidgets then recomputes
        // maxScroll for the new size and clamps again.
        this.scrollOffset = Math.min(this.scrollOffset, this.maxScroll);
        this.rebuildWidgets();
    }

    @Override
    public void method_25419() {
        // Saves first, just like the finish button.
        this.saveAndReturn();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        Layout layout = this.layout();
        // Opens the configured link only when method_74245 returns 0 and the click position lies
        // on the credit text, then consumes the event so no widget underneath also reacts.
        // URI.create throws an unchecked exception if sponsorCreditUrl is malformed.
        if (click.method_74245() == 0 && this.isSponsorCreditHovered((int)click.comp_4798(), (int)click.comp_4799(), layout)) {
            class_407.method_61033(this, URI.create(this.config.sponsorCreditUrl()));
            return true;
        }
        return super.method_25402(click, doubled);
    }

    /**
     * Rebuilds every widget from scratch, using the same card positions as renderCardContent. With
     * one column the cards stack mine, cloud, cache, config. With two, mine and cloud share the
     * first row, and cache and config share a second row that starts below the taller of the first
     * two. Buttons are first collected as pending; the content height and maxScroll are derived
     * next, and only then are buttons added with their visibility known.
     */
    private void rebuildWidgets() {
        this.method_37067();
        // Emptied at the start of each build, so buttons collected by an earlier build are not
        // added again.
        this.pendingButtons.clear();
        Layout layout = this.layout();
        int y = layout.contentY() - this.scrollOffset;
        int columns = layout.columns();
        // Two columns split the width minus one gap: a content width of 892 gives cards of (892 -
        // 12) / 2 = 440.
        int cardWidth = columns == 2 ? (layout.contentWidth() - CARD_GAP) / 2 : layout.contentWidth();
        int leftX = layout.contentX();
        int rightX = leftX + cardWidth + CARD_GAP;

        // Single-column example with the fixed card heights: cloud at y + 192, cache at y + 370,
        // config at y + 552.
        int cloudY = columns == 2 ? y : y + this.mineCardHeight(cardWidth) + CARD_GAP;
        int cacheY = columns == 2
            ? y + Math.max(this.mineCardHeight(cardWidth), this.cloudCardHeight(cardWidth)) + CARD_GAP
            : cloudY + this.cloudCardHeight(cardWidth) + CARD_GAP;
        int configY = columns == 2 ? cacheY : cacheY + this.cacheCardHeight(cardWidth) + CARD_GAP;
        int configX = columns == 2 ? rightX : leftX;

        this.addMineButtons(leftX, y, cardWidth, layout);
        this.addCloudButtons(columns == 2 ? rightX : leftX, cloudY, cardWidth, layout);
        this.addCacheButtons(leftX, cacheY, cardWidth, layout);
        this.addConfigWidgets(configX, configY, cardWidth, layout);

        // Single column: bottom is y + 712, so contentHeight is 712. Two columns: bottom is y +
        // 192 + 170 = y + 362, giving 362. Subtracting the scrolled top removes the scroll offset
        // from the measurement.
        int bottom = columns == 2
            ? Math.max(cacheY + this.cacheCardHeight(cardWidth), configY + this.configCardHeight(cardWidth))
            : configY + this.configCardHeight(cardWidth);
        this.contentHeight = Math.max(0, bottom - (layout.contentY() - this.scrollOffset));
        // On a 480-high screen the visible content height is 356, so 712 px of stacked cards gives
        // a maxScroll of 356.
        this.maxScroll = Math.max(0, this.contentHeight - layout.contentHeight());
        this.scrollOffset = Math.min(this.scrollOffset, this.maxScroll);
        for (PanelButton pendingButton : this.pendingButtons) {
            this.addPanelButton(pendingButton, layout);
        }
        // Footer buttons are added outside the scroll logic and are never hidden.
        this.addFooterButtons(layout);
    }

    private void renderHeader(class_332 context, Layout layout) {
        // Title and subtitle are centred on half the screen width, which is also the panel centre
        // because layout() centres the panel horizontally.
        context.method_27534(this.field_22793, class_2561.method_43470("AdaptiveCapes"), this.field_22789 / 2, layout.panelY() + 14, -1);
        context.method_27534(this.field_22793, class_2561.method_43470("Capas customizadas com Cloud Sync"), this.field_22789 / 2, layout.panelY() + 30, -7357953);
        // One-pixel separator 10 px above the content top, inside the panel's 1 px border.
        context.method_25294(layout.panelX() + 1, layout.contentY() - 10, layout.panelX() + layout.panelWidth() - 1, layout.contentY() - 9, 587202559);
    }

    private void renderFooter(class_332 context, Layout layout) {
        // The footer band covers the bottom FOOTER_HEIGHT pixels of the panel, inside the border,
        // with a 1 px line across its top.
        int footerY = layout.panelY() + layout.panelHeight() - FOOTER_HEIGHT;
        context.method_25294(layout.panelX() + 1, footerY, layout.panelX() + layout.panelWidth() - 1, layout.panelY() + layout.panelHeight() - 1, -804121056);
        context.method_25294(layout.panelX() + 1, footerY, layout.panelX() + layout.panelWidth() - 1, footerY + 1, 872415231);
        // Limiting the status text to panelWidth - 220 ends it before the two footer buttons,
        // which start 176 px from the panel's right edge.
        this.drawTextClamped(context, this.statusMessage.isBlank() ? "Pronto." : this.statusMessage, layout.panelX() + OUTER_PAD, footerY + 17, layout.panelWidth() - 220, -4663297);
    }

    /**
     * Must mirror the card positions in rebuildWidgets; if one changes without the other, the
     * drawn cards and their buttons drift apart.
     */
    private void renderCardContent(class_332 context, Layout layout) {
        int y = layout.contentY() - this.scrollOffset;
        int columns = layout.columns();
        int cardWidth = columns == 2 ? (layout.contentWidth() - CARD_GAP) / 2 : layout.contentWidth();
        int leftX = layout.contentX();
        int rightX = leftX + cardWidth + CARD_GAP;

        int cloudY = columns == 2 ? y : y + this.mineCardHeight(cardWidth) + CARD_GAP;
        int cacheY = columns == 2
            ? y + Math.max(this.mineCardHeight(cardWidth), this.cloudCardHeight(cardWidth)) + CARD_GAP
            : cloudY + this.cloudCardHeight(cardWidth) + CARD_GAP;
        int configY = columns == 2 ? cacheY : cacheY + this.cacheCardHeight(cardWidth) + CARD_GAP;
        int configX = columns == 2 ? rightX : leftX;

        this.renderMineCard(context, leftX, y, cardWidth);
        this.renderCloudCard(context, columns == 2 ? rightX : leftX, cloudY, cardWidth);
        this.renderCacheCard(context, leftX, cacheY, cardWidth);
        this.renderConfigCard(context, configX, configY, cardWidth);
    }

    private void renderMineCard(class_332 context, int x, int y, int width) {
        this.drawCard(context, x, y, width, this.mineCardHeight(width), "Minha capa", -9379680);
        // Badge text and colour are read from config.capeVisible() on every frame.
        this.drawBadge(context, this.config.capeVisible() ? "Capa: VISIVEL" : "Capa: OCULTA", x + INNER_PAD, y + 34, this.config.capeVisible() ? -13117830 : -1549220);
        this.drawTextClamped(context, "Fonte local em alta resolucao preservada; fallback 128x64 usado para editor.", x + INNER_PAD, y + 60, width - 24, -4208683);
        // Drawn at card offset 152; isSponsorCreditHovered repeats this offset and the left-column
        // x, so the two must change together.
        this.drawSponsorCredit(context, x + INNER_PAD, y + 152, width - 24);
    }

    private void renderCloudCard(class_332 context, int x, int y, int width) {
        this.drawCard(context, x, y, width, this.cloudCardHeight(width), "Cloud Sync", -8539393);
        int cursor = x + INNER_PAD;
        // drawBadge returns the badge width, which is at most 150, so adding it plus 6 places the
        // second badge 6 px after the first.
        cursor += this.drawBadge(context, this.config.cloudSyncEnabled() ? "Cloud: ON" : "Cloud: OFF", cursor, y + 34, this.config.cloudSyncEnabled() ? -13117830 : -1549220) + 6;
        this.drawBadge(context, this.cloudSyncService.apiConnected() ? "API: Online" : "API: Offline", cursor, y + 34, this.cloudSyncService.apiConnected() ? -13117830 : -1549220);
        // The status line's colour comes from statusColor, which follows the API connection state.
        this.drawTextClamped(context, "Status: " + this.cloudSyncService.lastDownloadStatus(), x + INNER_PAD, y + 60, width - 24, this.statusColor());
        this.drawTextClamped(context, "Ultima sync: " + this.lastSyncText() + " | Resposta: " + this.lastApiResponseText(), x + INNER_PAD, y + 74, width - 24, -4208683);
    }

    private void renderCacheCard(class_332 context, int x, int y, int width) {
        this.drawCard(context, x, y, width, this.cacheCardHeight(width), "Cache e rede", -11654);
        int cursor = x + INNER_PAD;
        // Chains two badges the same way as the cloud card.
        cursor += this.drawBadge(context, "Modo: " + this.syncModeLabel(), cursor, y + 34, this.modeColor()) + 6;
        this.drawBadge(context, "Cache: " + this.capeTextureManager.cachedCapeCount() + " capas", cursor, y + 34, -10309377);
        this.drawTextClamped(context, "Jogadores com capa detectados: " + this.cloudSyncService.detectedCapePlayers(), x + INNER_PAD, y + 60, width - 24, -4208683);
        this.drawTextClamped(context, "Upload: " + this.cloudSyncService.lastUploadStatus(), x + INNER_PAD, y + 74, width - 24, -4208683);
    }

    private void renderConfigCard(class_332 context, int x, int y, int width) {
        this.drawCard(context, x, y, width, this.configCardHeight(width), "Configuracao", -5663745);
        this.drawTextClamped(context, "Cloud API", x + INNER_PAD, y + 34, width - 24, -1380097);
        // The label reports configuration and connection state only, never the URL itself; its
        // colour depends on whether a cloud endpoint is configured.
        this.drawTextClamped(context, this.cloudApiConfigLabel(), x + INNER_PAD, y + 50, width - 24, this.config.hasCloudConfigured() ? -9379680 : -14249);
        this.drawTextClamped(context, "A URL do relay fica oculta para reduzir abuso e spam.", x + INNER_PAD, y + 66, width - 24, -4208683);
    }

    private void addMineButtons(int x, int y, int width, Layout layout) {
        // Button rows start 92 px into the card, below the badge and description lines. In a
        // two-column grid the four buttons fill two rows ending at 92 + 30 + 22 = 144, above the
        // credit line at 152.
        int buttonY = y + 92;
        // The x, y and width given to each PanelButton here are placeholders; layoutButtonGrid
        // replaces them with grid positions.
        this.layoutButtonGrid(List.of(
            new PanelButton("Editar Capa", "Abre o editor visual.", x, buttonY, 0, button -> class_310.method_1551().method_1507(new CapeEditorScreen(this, this.capeTextureManager))),
            new PanelButton("Importar Imagem", "Aceita PNG, JPG, JPEG e GIF.", x, buttonY, 0, button -> {
                // Each of the manager actions here stores the returned message for the footer and
                // also passes it, with a name prefix, to field_1705.method_1758.
                this.statusMessage = this.capeTextureManager.importWithFileDialog(class_310.method_1551());
                class_310.method_1551().field_1705.method_1758(class_2561.method_43470("AdaptiveCapes: " + this.statusMessage), false);
            }),
            new PanelButton("Exportar", "Exporta a capa atual.", x, buttonY, 0, button -> {
                this.statusMessage = this.capeTextureManager.exportCurrentCape();
                class_310.method_1551().field_1705.method_1758(class_2561.method_43470("AdaptiveCapes: " + this.statusMessage), false);
            }),
            new PanelButton("Recarregar", "Recarrega a capa local.", x, buttonY, 0, button -> {
                this.statusMessage = this.capeTextureManager.reloadLocalCape(class_310.method_1551());
                class_310.method_1551().field_1705.method_1758(class_2561.method_43470("AdaptiveCapes: " + this.statusMessage), false);
            })
        ), x + INNER_PAD, buttonY, width - 24, this.gridColumns(width));
    }

    private void addCloudButtons(int x, int y, int width, Layout layout) {
        int buttonY = y + 96;
        this.layoutButtonGrid(List.of(
            new PanelButton("Enviar Agora", "Envia sua capa para a Cloud API.", x, buttonY, 0, button -> {
                // Marks the local cape for upload on the texture manager first, then asks the sync
                // service for an immediate upload and shows the service's returned message.
                this.capeTextureManager.requestLocalUpload();
                this.statusMessage = this.cloudSyncService.manualUploadNow(class_310.method_1551());
            }),
            new PanelButton("Buscar Capas", "Busca capas via bulk.", x, buttonY, 0, button -> {
                // The fetch only starts work here; the footer gets fixed text rather than a
                // result.
                this.cloudSyncService.pollNow(class_310.method_1551());
                this.statusMessage = "Atualizacao de capas remotas solicitada.";
            }),
            new PanelButton("Testar API", "Testa a rota de saude da Cloud API.", x, buttonY, 0, button -> {
                this.cloudSyncService.testConnection();
                this.statusMessage = "Teste de conexao iniciado.";
            }),
            new PanelButton("Copiar Setup", "Copia as rotas esperadas.", x, buttonY, 0, button -> {
                class_310.method_1551().field_1774.method_1455(this.cloudSyncService.instructions());
                this.statusMessage = "Instrucao da Cloud API copiada.";
            })
        ), x + INNER_PAD, buttonY, width - 24, this.gridColumns(width));
    }

    private void addCacheButtons(int x, int y, int width, Layout layout) {
        int buttonY = y + 98;
        this.layoutButtonGrid(List.of(
            new PanelButton("Limpar Cache", "Remove capas remotas salvas.", x, buttonY, 0, button -> {
                this.statusMessage = this.capeTextureManager.clearRemoteCache();
                class_310.method_1551().field_1705.method_1758(class_2561.method_43470("AdaptiveCapes: " + this.statusMessage), false);
            }),
            new PanelButton("Abrir Pasta", "Abre config/adaptivecapes.", x, buttonY, 0, button -> this.openAdaptiveConfigFolder()),
            new PanelButton("Capa Visivel", "Alterna visibilidade publica.", x, buttonY, 0, button -> {
                // Flips the stored flag and passes the new value to the texture manager, then
                // saves immediately and rebuilds the widgets.
                this.config.setCapeVisible(!this.config.capeVisible());
                this.capeTextureManager.setLocalVisible(this.config.capeVisible());
                this.statusMessage = this.config.capeVisible() ? "Capa visivel ativada." : "Capa visivel desativada.";
                this.save();
                this.rebuildWidgets();
            }),
            new PanelButton("Redefinir", "Limpa a capa local atual.", x, buttonY, 0, button -> {
                this.capeTextureManager.resetLocalCape(class_310.method_1551());
                this.statusMessage = "Capa redefinida.";
                class_310.method_1551().field_1705.method_1758(class_2561.method_43470("AdaptiveCapes: " + this.statusMessage), false);
            })
        ), x + INNER_PAD, buttonY, width - 24, this.gridColumns(width));
    }

    private void addConfigWidgets(int x, int y, int width, Layout layout) {
        // Config buttons sit 96 px into the card; three buttons in two columns give one full row
        // plus a single button at the start of the second row.
        this.layoutButtonGrid(List.of(
            new PanelButton("Testar e Salvar API", "Salva a configuracao atual e testa a Cloud API.", x, y, 0, button -> {
                this.save();
                this.cloudSyncService.testConnection();
                this.statusMessage = "Teste de conexao iniciado.";
            }),
            new PanelButton("Resetar URL", "Restaura o relay oficial sem exibir o endereco.", x, y, 0, button -> {
                // Restores the default base URL, then saves it and tests it at once.
                this.config.setCloudBaseUrl(CapeConfig.DEFAULT_CLOUD_BASE_URL);
                this.save();
                this.cloudSyncService.testConnection();
                this.statusMessage = "Cloud API padrao restaurada. Teste iniciado.";
            }),
            new PanelButton(this.config.cloudSyncEnabled() ? "Cloud ON" : "Cloud OFF", "Liga ou desliga Cloud Sync.", x, y, 0, button -> {
                this.config.setCloudSyncEnabled(!this.config.cloudSyncEnabled());
                this.capeTextureManager.requestLocalUpload();
                this.save();
                button.method_25355(class_2561.method_43470(this.config.cloudSyncEnabled() ? "Cloud ON" : "Cloud OFF"));
                this.statusMessage = this.config.cloudSyncEnabled() ? "Cloud Sync ligado." : "Cloud Sync desligado.";
            })
        ), x + INNER_PAD, y + 96, width - 24, this.gridColumns(width));
    }

    /**
     * Turns placeholder buttons into grid-positioned pending buttons, filling rows left to right;
     * a column count below 1 is treated as 1. Example with width 416 and 2 columns: buttonWidth is
     * (416 - 8) / 2 = 204, and the fourth button (index 3) lands in column 1, row 1, at x + 212
     * and y + 30.
     */
    private void layoutButtonGrid(List<PanelButton> buttons, int x, int y, int width, int columns) {
        int safeColumns = Math.max(1, columns);
        int buttonWidth = (width - (safeColumns - 1) * MIN_BUTTON_GAP) / safeColumns;
        for (int index = 0; index < buttons.size(); ++index) {
            int column = index % safeColumns;
            int row = index / safeColumns;
            PanelButton button = buttons.get(index);
            int buttonX = x + column * (buttonWidth + MIN_BUTTON_GAP);
            int buttonY = y + row * 30;
            this.pendingButtons.add(new PanelButton(button.label(), button.tooltip(), buttonX, buttonY, buttonWidth, button.action()));
        }
    }

    /**
     * Builds the real button at the pending record's final position, with the fixed 22 px height
     * and the record's tooltip.
     */
    private void addPanelButton(PanelButton panelButton, Layout layout) {
        class_4185 button = class_4185.method_46430(class_2561.method_43470(panelButton.label()), panelButton.action())
            .method_46434(panelButton.x(), panelButton.y(), panelButton.width(), BUTTON_HEIGHT)
            .method_46436(class_7919.method_47407(class_2561.method_43470(panelButton.tooltip())))
            .method_46431();
        // Buttons scrolled out of the content area are hidden
        button.field_22764 = this.isWithinContent(panelButton.y(), BUTTON_HEIGHT, layout);
        this.method_37063(button);
    }

    private void addFooterButtons(Layout layout) {
        // Footer buttons sit 32 px above the panel bottom, 14 px below the footer top. Each is 78
        // px wide: save spans right - 176 to right - 98 and finish spans right - 92 to right - 14,
        // leaving a 6 px gap between them and a right margin equal to OUTER_PAD.
        int footerY = layout.panelY() + layout.panelHeight() - 32;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Salvar"), button -> this.save())
            .method_46434(layout.panelX() + layout.panelWidth() - 176, footerY, 78, 20)
            .method_46436(class_7919.method_47407(class_2561.method_43470("Salva as configuracoes atuais.")))
            .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Concluir"), button -> this.saveAndReturn())
            .method_46434(layout.panelX() + layout.panelWidth() - 92, footerY, 78, 20)
            .method_46436(class_7919.method_47407(class_2561.method_43470("Salva e volta para a tela anterior.")))
            .method_46431());
    }

    /**
     * Example: with content from 68 to 424 and a height of 22, y 402 is visible, but y 403 is not
     * because its bottom would be 425.
     */
    private boolean isWithinContent(int y, int height, Layout layout) {
        // Only a button wholly inside the content area counts as visible, since widgets are drawn
        // unclipped and one straddling an edge would cover the header or footer.
        return y >= layout.contentY() && y + height <= layout.contentBottom();
    }

    /**
     * Cloud sync takes precedence; relay mode is shown only when cloud sync is off and the network
     * handler reports relay support.
     */
    private String syncModeLabel() {
        if (this.config.cloudSyncEnabled()) {
            return "CLOUD";
        }
        return this.networkHandler.serverRelaySupported() ? "SERVER RELAY" : "LOCAL";
    }

    /**
     * Follows the same precedence as syncModeLabel, so badge text and colour agree.
     */
    private int modeColor() {
        if (this.config.cloudSyncEnabled()) {
            return -10309377;
        }
        return this.networkHandler.serverRelaySupported() ? -13117830 : -14249;
    }

    private int statusColor() {
        return this.cloudSyncService.apiConnected() ? -13117830 : -14249;
    }

    /**
     * A negative value means no sync has happened yet; otherwise, for example, 42 renders as "ha
     * 42s".
     */
    private String lastSyncText() {
        long seconds = this.cloudSyncService.secondsSinceLastSync();
        return seconds < 0L ? "nunca" : "ha " + seconds + "s";
    }

    /**
     * A negative value means no response has been measured yet; otherwise, for example, 130
     * renders as "130 ms".
     */
    private String lastApiResponseText() {
        long millis = this.cloudSyncService.lastApiResponseMillis();
        return millis < 0L ? "aguardando" : millis + " ms";
    }

    /**
     * Checks in order: not configured, connected, custom URL (anything that differs from the
     * default), then the default relay. A connected custom URL therefore shows as connected.
     */
    private String cloudApiConfigLabel() {
        if (!this.config.hasCloudConfigured()) {
            return "Cloud API nao configurada";
        }
        if (this.cloudSyncService.apiConnected()) {
            return "Relay conectado";
        }
        if (!CapeConfig.DEFAULT_CLOUD_BASE_URL.equals(this.config.cloudBaseUrl())) {
            return "URL personalizada configurada";
        }
        return "Relay configurado";
    }

    /**
     * Creates the folder if needed, since Files.createDirectories also succeeds when the directory
     * already exists, then hands it to class_156.method_668().method_672. Both IO and runtime
     * exceptions become a footer message instead of propagating.
     */
    private void openAdaptiveConfigFolder() {
        Path folder = FabricLoader.getInstance().getConfigDir().resolve("adaptivecapes");
        try {
            Files.createDirectories(folder);
            class_156.method_668().method_672(folder.toFile());
            this.statusMessage = "Pasta de configuracao aberta.";
        }
        catch (RuntimeException | IOException exception) {
            this.statusMessage = "Nao foi possivel abrir a pasta.";
        }
    }

    private void renderBackground(class_332 context) {
        // Full-screen gradient, then a translucent fill over the same area.
        context.method_25296(0, 0, this.field_22789, this.field_22790, -268105968, -267117004);
        context.method_25294(0, 0, this.field_22789, this.field_22790, 1694498816);
    }

    /**
     * Thumb height is the visible share of the content, at least 24 px: a 356 px track and 712 px
     * of content give 178. Its top moves in proportion to scrollOffset / maxScroll, so at offset
     * 178 of 356 it sits at trackY + 89. The early return guarantees maxScroll is positive before
     * it is used as a divisor.
     */
    private void renderScrollBar(class_332 context, Layout layout) {
        if (this.maxScroll <= 0) {
            return;
        }
        // The bar sits 7 px in from the panel's right edge and is 3 px wide.
        int barX = layout.panelX() + layout.panelWidth() - 7;
        int trackY = layout.contentY();
        int trackHeight = layout.contentHeight();
        int thumbHeight = Math.max(24, (int)(trackHeight * ((float)trackHeight / this.contentHeight)));
        int thumbY = trackY + (int)((trackHeight - thumbHeight) * ((float)this.scrollOffset / this.maxScroll));
        context.method_25294(barX, trackY, barX + 3, trackY + trackHeight, 1143615808);
        context.method_25294(barX, thumbY, barX + 3, thumbY + thumbHeight, -1434602753);
    }

    /**
     * Card background with rounded corners, a 4 px accent strip on the left edge, a 1 px border,
     * and the title clamped to the inner width.
     */
    private void drawCard(class_332 context, int x, int y, int width, int height, String title, int accentColor) {
        this.drawRoundedRect(context, x, y, width, height, 8, -1440602316);
        context.method_25294(x, y, x + 4, y + height, accentColor);
        drawBorder(context, x, y, width, height, 872415231);
        this.drawTextClamped(context, title, x + INNER_PAD, y + 11, width - 24, -1);
    }

    /**
     * Width is the text width plus 7 px of padding on each side, capped at 150, with longer text
     * cut by an ellipsis. A 3 px strip along the bottom carries the status colour, and the width
     * is returned so callers can chain badges.
     */
    private int drawBadge(class_332 context, String text, int x, int y, int color) {
        int width = Math.min(this.field_22793.method_1727(text) + 14, 150);
        this.drawRoundedRect(context, x, y, width, 18, 6, -1441786850);
        context.method_25294(x, y + 15, x + width, y + 18, color);
        this.drawTextClamped(context, text, x + 7, y + 5, width - 14, -1);
        return width;
    }

    /**
     * Every text draw goes through ellipsis, so no line extends past maxWidth.
     */
    private void drawTextClamped(class_332 context, String text, int x, int y, int maxWidth, int color) {
        context.method_27535(this.field_22793, class_2561.method_43470(this.ellipsis(text, maxWidth)), x, y, color);
    }

    /**
     * Draws the credit with the sponsor name in its own colour and an underline under the whole
     * text. If the name is absent or the full text is wider than maxWidth, the text is instead
     * drawn in one colour, clamped, without an underline.
     */
    private void drawSponsorCredit(class_332 context, int x, int y, int maxWidth) {
        if (!this.config.sponsorCreditEnabled()) {
            return;
        }
        String text = this.config.sponsorCreditText();
        String sponsor = "StreetHosting";
        int textWidth = this.field_22793.method_1727(text);
        if (!text.contains(sponsor) || textWidth > maxWidth) {
            this.drawTextClamped(context, text, x, y, maxWidth, -5329234);
            return;
        }

        // Splits around the first occurrence of the name; prefix and suffix may be empty.
        String prefix = text.substring(0, text.indexOf(sponsor));
        String suffix = text.substring(text.indexOf(sponsor) + sponsor.length());
        int cursor = x;
        context.method_27535(this.field_22793, class_2561.method_43470(prefix), cursor, y, -5329234);
        cursor += this.field_22793.method_1727(prefix);
        context.method_27535(this.field_22793, class_2561.method_43470(sponsor), cursor, y, -8333057);
        cursor += this.field_22793.method_1727(sponsor);
        context.method_27535(this.field_22793, class_2561.method_43470(suffix), cursor, y, -5329234);
        // textWidth does not exceed maxWidth on this path, so the underline spans exactly the
        // drawn text, 10 px below its top.
        context.method_25294(x, y + 10, x + Math.min(maxWidth, textWidth), y + 11, 1291900927);
    }

    /**
     * Recomputes the credit position instead of reading it from the drawing code: left card x plus
     * INNER_PAD, and card top plus 152, as in renderMineCard. The hit area is the text width
     * capped at the card's inner width, stretched from 2 px above to 12 px below the line top. It
     * counts only while the line is fully inside the content area, so a credit scrolled out of
     * view cannot be clicked through the header or footer.
     */
    private boolean isSponsorCreditHovered(int mouseX, int mouseY, Layout layout) {
        if (!this.config.sponsorCreditEnabled()) {
            return false;
        }
        int cardWidth = layout.columns() == 2 ? (layout.contentWidth() - CARD_GAP) / 2 : layout.contentWidth();
        int x = layout.contentX() + INNER_PAD;
        int y = layout.contentY() - this.scrollOffset + 152;
        int width = Math.min(cardWidth - 24, this.field_22793.method_1727(this.config.sponsorCreditText()));
        return y >= layout.contentY() && y + 12 <= layout.contentBottom() && mouseX >= x && mouseX <= x + width && mouseY >= y - 2 && mouseY <= y + 12;
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it keeps the longest leading run of
     * characters whose width plus the suffix width fits, then appends the suffix. Null is treated
     * as empty, and if maxWidth is below the suffix width the result is just the suffix.
     */
    private String ellipsis(String text, int maxWidth) {
        String safe = text == null ? "" : text;
        if (this.field_22793.method_1727(safe) <= maxWidth) {
            return safe;
        }
        String suffix = "...";
        int suffixWidth = this.field_22793.method_1727(suffix);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < safe.length(); ++index) {
            char character = safe.charAt(index);
            if (this.field_22793.method_1727(builder.toString() + character) + suffixWidth > maxWidth) {
                break;
            }
            builder.append(character);
        }
        return builder + suffix;
    }

    /**
     * Approximates rounded corners. Two overlapping bands cover the rectangle except its four
     * radius-sized corners, and each corner then gets a square inset 2 px from the outer edges,
     * leaving a small notch at every corner.
     */
    private void drawRoundedRect(class_332 context, int x, int y, int width, int height, int radius, int color) {
        context.method_25294(x + radius, y, x + width - radius, y + height, color);
        context.method_25294(x, y + radius, x + width, y + height - radius, color);
        context.method_25294(x + 2, y + 2, x + radius, y + radius, color);
        context.method_25294(x + width - radius, y + 2, x + width - 2, y + radius, color);
        context.method_25294(x + 2, y + height - radius, x + radius, y + height - 2, color);
        context.method_25294(x + width - radius, y + height - radius, x + width - 2, y + height - 2, color);
    }

    /**
     * Draws 1 px lines along all four edges, inside the given rectangle.
     */
    private static void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
        context.method_25294(x, y, x + width, y + 1, color);
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        context.method_25294(x, y, x + 1, y + height, color);
        context.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Gives two button columns at 330 px and up. Under layout() the smallest card width is 332 in
     * one-column mode (the 360 minimum panel minus padding) and 440 in two-column mode, so every
     * card the panel builds gets 2 columns.
     */
    private int gridColumns(int width) {
        return width >= 330 ? 2 : 1;
    }

    /**
     * Card heights are fixed and ignore width; rebuildWidgets, renderCardContent and the card
     * drawing all rely on them to stack cards and compute scrolling.
     */
    private int mineCardHeight(int width) {
        return 180;
    }

    private int cloudCardHeight(int width) {
        return 166;
    }

    private int cacheCardHeight(int width) {
        return 170;
    }

    private int configCardHeight(int width) {
        return 160;
    }

    /**
     * Recomputed from the current width and height on every call. Example for 854 x 480: an 830 x
     * 460 panel at x 12, y 10, with content at 26, 68, 802 wide and 356 high, in one column, since
     * two columns need a width of at least 1000. panelHeight has a floor of 260, so on very short
     * screens the panel is taller than the screen.
     */
    private Layout layout() {
        int panelWidth = Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, this.field_22789 - 24));
        int panelHeight = Math.max(260, this.field_22790 - 20);
        int panelX = (this.field_22789 - panelWidth) / 2;
        int panelY = 10;
        int contentX = panelX + OUTER_PAD;
        int contentY = panelY + HEADER_HEIGHT;
        int contentWidth = panelWidth - OUTER_PAD * 2;
        int contentHeight = panelHeight - HEADER_HEIGHT - FOOTER_HEIGHT;
        int columns = this.field_22789 >= 1000 ? 2 : 1;
        return new Layout(panelX, panelY, panelWidth, panelHeight, contentX, contentY, contentWidth, contentHeight, columns);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void save() {
        // Writes the config to the loader's config directory; every action here that changes
        // config calls this immediately.
        Path configDir = FabricLoader.getInstance().getConfigDir();
        this.config.save(configDir);
    }

    private void saveAndReturn() {
        // Saves before switching to the parent through method_1507, so changes are written before
        // leaving.
        this.save();
        class_310.method_1551().method_1507(this.parent);
    }

    /**
     * Panel geometry from one layout() call; contentBottom is the lower edge used by the
     * visibility and hit tests.
     */
    private record Layout(int panelX, int panelY, int panelWidth, int panelHeight, int contentX, int contentY, int contentWidth, int contentHeight, int columns) {
        int contentBottom() {
            return this.contentY + this.contentHeight;
        }
    }

    /**
     * Describes a button before the real widget is made; the records created in the add methods
     * carry placeholder positions and width 0 until layoutButtonGrid replaces them.
     */
    private record PanelButton(String label, String tooltip, int x, int y, int width, class_4185.class_4241 action) {
    }
}
