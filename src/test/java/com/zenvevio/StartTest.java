/*
 * Starts the mod once with a poll interval and a sponsor URL that start rewrites, then checks in
 * order what start saved and logged, that the key and each command open the panel, and that
 * quitting saves and releases everything. Quitting comes last because it stops the launcher for
 * good.
 */
package com.zenvevio;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.gui.CapeConfigScreen;
import com.zenvevio.network.CapeNetworking;
import com.zenvevio.network.CapePackets;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 1 (start), 2 (open the panel) and 14 (shutdown). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {
    private static Launcher launcher;
    private static class_310 client;

    @BeforeAll
    static void start() throws Exception {
        // Both values differ from what start saves, so the first test can see them rewritten.
        launcher = ModHarness.start("cloudPollIntervalSeconds=500", "sponsorCreditUrl=https://x.example");
        client = launcher.client();
    }

    @Test
    @Order(1)
    void startNormalisesTheConfigRegistersPayloadsOnceAndLogs() throws Exception {
        // The 500 given in the config comes back as 180.
        assertEquals("180", ModHarness.savedConfig().getProperty("cloudPollIntervalSeconds"));
        // The sponsor URL given at start is replaced in the saved config.
        assertEquals("https://nuvemalfa.example/aff/32", ModHarness.savedConfig().getProperty("sponsorCreditUrl"));
        assertTrue(ModHarness.output().contains("[AdaptiveCapes] Inicializado."));
        // Both entrypoints asked; the types are registered, and a further ask changes nothing.
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playC2S()
                .register(CapePackets.UploadCapePacket.ID, CapePackets.UploadCapePacket.CODEC));
        assertDoesNotThrow(CapeNetworking::registerPayloadTypes);
    }

    @Test
    @Order(2)
    void theKeyAndEveryCommandOpenThePanelAndAnUnknownSubcommandIsRefused() throws Exception {
        for (String line : List.of("key F9", "/adaptivecapes", "/adaptivecapes painel", "/capas", "/capas painel")) {
            launcher.command(line);
            assertInstanceOf(CapeConfigScreen.class, client.field_1755, line);
            launcher.command("key Escape");
            assertNull(client.field_1755);
        }
        // An unknown word after /capas finds no child node, the dispatcher throws, and the
        // launcher puts the message in chat with no screen opened.
        launcher.command("/capas nada");
        assertNull(client.field_1755);
        assertTrue(ModHarness.output().contains("[chat] Unknown or incomplete command"));
    }

    @Test
    @Order(3)
    void quitSavesTheConfigAndTheCapeFilesThenClosesTheManager() throws Exception {
        UUID uuid = client.field_1724.method_5667();
        CapeTextureManager manager = AdaptiveCapesMod.capeTextureManager();
        // An opaque red pixel at (0, 0) in ARGB, so the saved file shows whether the edit reached
        // disk.
        manager.data().setPixel(0, 0, 0xFFFF0000);
        // The test then expects quit to write this edit to the player's cape file.
        manager.markEditorDirty(client);
        Path configFile = ModHarness.configDir.resolve("adaptivecapes.properties");
        Files.delete(configFile);

        // Fires client stopping; no tick follows, because command skips its tick once stopped.
        launcher.command("quit");

        assertTrue(Files.exists(configFile));
        Path capeFile = ModHarness.configDir.resolve("adaptivecapes/capes/" + uuid + ".png");
        assertEquals(0xFFFF0000, ImageIO.read(capeFile.toFile()).getRGB(0, 0));
        assertNull(manager.textureFor(uuid));
    }
}
