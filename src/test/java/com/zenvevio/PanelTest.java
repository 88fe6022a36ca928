/*
 * Shares one cape server and one launcher among its tests and, before each, closes any open
 * screens and opens the panel with /capas, so every test starts on a newly opened panel. State
 * carries between tests: the window size, the saved config and the cape's visibility, which is why
 * the layout test resizes back to 1280x720 and the visibility test turns the cape back on.
 */
package com.zenvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.CapeServer;
import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 3 (panel), 8 (visibility) and 13 (links and folders), at the start size of 1280x720. */
class PanelTest {
    private static CapeServer server;
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        // Listening before the mod starts, since cloudBaseUrl in the harness config points at this
        // port.
        server = new CapeServer(ModHarness.PORT);
        launcher = ModHarness.start();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @BeforeEach
    void openPanel() throws Exception {
        // Escape is repeated until no screen remains, so a screen left open by an earlier test
        // cannot stay under the panel.
        while (launcher.client().field_1755 != null) {
            launcher.command("key Escape");
        }
        launcher.command("/capas");
    }

    @Test
    void fourCardsWithBadgesInTwoColumnsOrOneAndScrolling() throws Exception {
        ModHarness.until(launcher, () -> ModHarness.screenText(launcher).contains("API: Online"));
        String text = ModHarness.screenText(launcher);
        for (String expected : List.of("Minha capa", "Cloud Sync", "Cache e rede", "Configuracao", "Capa: VISIVEL",
                "Cloud: ON", "Modo: CLOUD", "Cache: 0 capas", "Status: Cloud API Online")) {
            assertTrue(text.contains(expected), expected);
        }
        assertTrue(ModHarness.widget(launcher, "Enviar Agora").getX() > ModHarness.widget(launcher, "Editar Capa").getX() + 400);

        launcher.command("size 900 720");
        assertEquals(ModHarness.widget(launcher, "Editar Capa").getX(), ModHarness.widget(launcher, "Enviar Agora").getX());
        int cacheButtonY = ModHarness.widget(launcher, "Limpar Cache").getY();
        // Three notches give 72 px, so each notch moves the content 24 px; the scroll happens at
        // wherever the last click or drag left the mouse.
        launcher.command("scroll -3");
        // 72 px down, the config card's first row straddles the content's bottom edge.
        assertFalse(ModHarness.widget(launcher, "Resetar URL").field_22764);
        // Ten more notches would add 240 px, well past the limit, so the offset stops at the
        // maximum.
        launcher.command("scroll -10");
        // One column is 712 px of cards in a 596 px content area, so scrolling stops at 116.
        assertEquals(cacheButtonY - 116, ModHarness.widget(launcher, "Limpar Cache").getY());
        assertFalse(ModHarness.widget(launcher, "Editar Capa").field_22764);

        // Back to the start size so the sponsor click at fixed coordinates in a later test lands
        // where the two-column layout puts it.
        launcher.command("size 1280 720");
        assertTrue(ModHarness.widget(launcher, "Editar Capa").field_22764);
    }

    @Test
    void salvarSavesAndConcluirSavesAndReturns() throws Exception {
        Path configFile = ModHarness.configDir.resolve("adaptivecapes.properties");
        // Deleted first so its existence afterwards can only come from the button.
        Files.delete(configFile);
        launcher.command("click Salvar");
        assertTrue(Files.exists(configFile));

        Files.delete(configFile);
        launcher.command("click Concluir");
        assertNull(launcher.client().field_1755);
        assertTrue(Files.exists(configFile));
    }

    @Test
    void capaVisivelHidesTheCapeSavesAndTheNextUploadSaysSo() throws Exception {
        String capePath = "/api/v1/capes/" + launcher.client().field_1724.method_5667();
        // Waits for the first upload, so the later check sees the stored body change to hidden.
        ModHarness.until(launcher, () -> server.stored(capePath) != null);

        launcher.command("click Capa Visivel");

        assertTrue(ModHarness.screenText(launcher).contains("Capa: OCULTA"));
        assertEquals("false", ModHarness.savedConfig().getProperty("capeVisible"));
        ModHarness.until(launcher, () -> !server.stored(capePath).get("visible").getAsBoolean());
        // Turned back on so later tests in this class see a visible cape.
        launcher.command("click Capa Visivel");
        assertTrue(ModHarness.screenText(launcher).contains("Capa: VISIVEL"));
    }

    @Test
    void theSponsorLineOpensItsLinkAndAbrirPastaOpensTheFolder() throws Exception {
        // Fixed coordinates of the sponsor line in the 1280x720 layout.
        launcher.command("click 300 226");
        assertTrue(ModHarness.output().contains("[link] https://nuvemalfa.example/aff/32"));

        launcher.command("click Abrir Pasta");
        assertTrue(ModHarness.output().contains("[open] " + ModHarness.configDir.resolve("adaptivecapes")));
        assertTrue(ModHarness.screenText(launcher).contains("Pasta de configuracao aberta."));
    }
}
