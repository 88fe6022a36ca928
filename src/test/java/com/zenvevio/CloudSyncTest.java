/*
 * Runs the cloud sync against a local CapeServer on ModHarness.PORT in five tests. The tests are
 * ordered by @Order and share one launcher, one client and the server through static fields. Each
 * test therefore starts from what the previous one left: the local cape uploaded, the API checked
 * and the config rewritten, then Bob's cape cached and the cache cleared. The server is closed and
 * re-created inside tests to make the API unreachable and then reachable again, and stop closes
 * whichever instance is current. postCape stores capes the way another client would.
 */
package com.zenvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.network.CapeCloudSyncService;

import host.CapeServer;
import host.Launcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 9, against the stand-in cape server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudSyncTest {
    /**
     * Made with the same name that the third test later adds through the "player Bob" command.
     */
    private static final UUID BOB = Launcher.offlineProfile("Bob").id();
    private static CapeServer server;
    private static Launcher launcher;
    private static class_310 client;
    private static String localPath;

    @BeforeAll
    static void start() throws Exception {
        // Started before the launcher, so the upload that the first test waits for can reach it.
        server = new CapeServer(ModHarness.PORT);
        launcher = ModHarness.start();
        client = launcher.client();
        // The path under which the server keeps this client's cape, built from the UUID read
        // through field_1724.method_5667().
        localPath = "/api/v1/capes/" + client.field_1724.method_5667();
        // Opens the screen whose buttons the tests click and whose text text() reads back.
        launcher.command("/capas");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static String text() {
        return ModHarness.screenText(launcher);
    }

    @Test
    @Order(1)
    void joinAndEnviarAgoraUploadTheCapeWithItsHashAndASecondRequestMustWait() throws Exception {
        // No click is needed for the first upload; the test only waits for the body to appear. The
        // stored hash must equal CapeTextureManager.sha256Hex of the decoded PNG bytes.
        ModHarness.until(launcher, () -> server.stored(localPath) != null);
        JsonObject stored = server.stored(localPath);
        assertEquals(client.field_1724.method_5667().toString(), stored.get("uuid").getAsString());
        assertEquals("Player", stored.get("username").getAsString());
        assertTrue(stored.get("visible").getAsBoolean());
        byte[] png = Base64.getDecoder().decode(stored.get("capePngBase64").getAsString());
        assertEquals(CapeTextureManager.sha256Hex(png), stored.get("hash").getAsString());

        // A second click straight after the first hits a wait period, and the message reports the
        // seconds left.
        launcher.command("click Enviar Agora");
        assertTrue(text().contains("Envio para Cloud Sync solicitado."));
        launcher.command("click Enviar Agora");
        assertTrue(text().matches("(?s).*Aguarde \\d+s para enviar novamente\\..*"));
    }

    @Test
    @Order(2)
    void testarApiReportsOnlineAndOfflineAndAFailedUploadIsRetried() throws Exception {
        launcher.command("click Testar API");
        ModHarness.until(launcher, () -> text().contains("API: Online") && text().contains("Cloud API Online"));

        // With the server closed, the API check reports offline. Changing one portrait pixel and
        // marking the editor dirty then starts an upload that can only fail.
        server.close();
        launcher.command("click Testar API");
        ModHarness.until(launcher, () -> text().contains("API: Offline") && text().contains("Cloud API indisponivel"));
        AdaptiveCapesMod.capeTextureManager().data().setPortraitPixel(0, 0, 0xFF00FF00);
        AdaptiveCapesMod.capeTextureManager().markEditorDirty(client);
        ModHarness.until(launcher, () -> text().contains("Upload: Cloud indisponivel"));

        server = new CapeServer(ModHarness.PORT);
        // The failed upload stays pending and goes out again once its back-off has passed.
        ModHarness.until(launcher, () -> server.stored(localPath) != null);
        // Deleting the config file shows that "Testar e Salvar API" writes the file again and does
        // not only test the address.
        Files.delete(ModHarness.configDir.resolve("adaptivecapes.properties"));
        launcher.command("click Testar e Salvar API");
        ModHarness.until(launcher, () -> text().contains("API: Online"));
        assertTrue(Files.exists(ModHarness.configDir.resolve("adaptivecapes.properties")));
    }

    @Test
    @Order(3)
    void anotherPlayersCapeArrivesIsCachedServesAsFallbackAndClearing() throws Exception {
        // Bob's cape is on the server before Bob appears, so the client's first lookup finds it.
        String hash = postCape(BOB, true);
        launcher.command("player Bob");
        ModHarness.until(launcher, () -> AdaptiveCapesMod.capeTextureManager().hasVisibleCape(BOB));
        // Both counters read 1 because Bob's is the only remote cape known at this point.
        ModHarness.until(launcher, () -> text().contains("Jogadores com capa detectados: 1") && text().contains("Cache: 1 capas"));
        Path cache = ModHarness.configDir.resolve("adaptivecapes/remote-cache");
        // Each cached cape is kept as remote-cache/<uuid>/<hash>.png. index.json is written
        // separately, which is why the test waits for it instead of asserting it at once.
        assertTrue(Files.exists(cache.resolve(BOB + "/" + hash + ".png")));
        ModHarness.until(launcher, () -> Files.exists(cache.resolve("index.json")));

        // A new start with the server down falls back to the cached cape.
        server.close();
        // A new CapeTextureManager and CapeCloudSyncService built from the saved config act as a
        // fresh start. pollNow runs with the server closed, so Bob's cape can only come from the
        // cache, and the download status must say the cloud is unavailable.
        CapeConfig config = CapeConfig.load(ModHarness.configDir);
        CapeTextureManager restarted = new CapeTextureManager(AdaptiveCapes.LOGGER, config, ModHarness.configDir);
        restarted.initialize(client);
        CapeCloudSyncService cloud = new CapeCloudSyncService(AdaptiveCapes.LOGGER, config, restarted);
        cloud.pollNow(client);
        ModHarness.until(launcher, () -> restarted.hasVisibleCape(BOB) && cloud.lastDownloadStatus().startsWith("Cloud indisponivel"));
        // Re-created before "Limpar Cache" so the later tests have a server. Clearing removes the
        // whole remote-cache directory.
        server = new CapeServer(ModHarness.PORT);

        launcher.command("click Limpar Cache");
        assertTrue(ModHarness.output().contains("[overlay] AdaptiveCapes: Cache limpo com sucesso."));
        assertFalse(Files.exists(cache));
    }

    @Test
    @Order(4)
    void buscarCapasRefusesACapeWhosePngDoesNotMatchItsHashAndRemovesAHiddenOne() throws Exception {
        UUID dave = Launcher.offlineProfile("Dave").id();
        // Dave's cape carries a hash that is not the SHA-256 of its PNG.
        postCape(dave, true, "0".repeat(64));
        launcher.command("player Dave");
        // One bulk request names Bob and Dave together, in that order. After it has answered 200,
        // five more ticks pass and Dave still has no texture.
        ModHarness.until(launcher, () -> ModHarness.output().contains("GET /api/v1/capes/bulk?uuids=" + BOB + "," + dave + " -> 200"));
        launcher.ticks(5);
        assertNull(AdaptiveCapesMod.capeTextureManager().textureFor(dave));

        // Storing Bob's cape again with visible false and asking for a refresh must drop his
        // texture.
        postCape(BOB, false);
        launcher.command("click Buscar Capas");
        ModHarness.until(launcher, () -> AdaptiveCapesMod.capeTextureManager().textureFor(BOB) == null);
        assertTrue(text().contains("Atualizacao de capas remotas solicitada."));
    }

    @Test
    @Order(5)
    void cloudSwitchCopiarSetupAndResetarUrl() throws Exception {
        // The button shows the current state, so clicking "Cloud ON" turns cloud sync off,
        // switches the mode to SERVER RELAY and saves cloudSyncEnabled=false. Clicking "Cloud OFF"
        // turns it back on.
        launcher.command("click Cloud ON");
        assertTrue(text().contains("Cloud: OFF") && text().contains("Modo: SERVER RELAY"));
        assertEquals("false", ModHarness.savedConfig().getProperty("cloudSyncEnabled"));
        launcher.command("click Cloud OFF");
        assertEquals("true", ModHarness.savedConfig().getProperty("cloudSyncEnabled"));

        launcher.command("click Copiar Setup");
        // The copied setup text describes the bulk endpoint that the mod calls.
        assertTrue(client.field_1774.clipboard().contains("GET /capes/bulk?uuids=uuid1,uuid2"));

        launcher.command("click Resetar URL");
        // Resetting saves DEFAULT_CLOUD_BASE_URL to the file and sends a health check that answers
        // 200.
        assertEquals(CapeConfig.DEFAULT_CLOUD_BASE_URL, ModHarness.savedConfig().getProperty("cloudBaseUrl"));
        // The default address is reached only through the proxy, i.e. the stand-in server.
        ModHarness.until(launcher, () -> ModHarness.output().contains("[cape-server] GET http://203.0.113.10:8787/api/v1/health -> 200"));
        ModHarness.until(launcher, () -> text().contains("API: Online"));
        // A random UUID has nothing stored, so the server holds only what was posted.
        assertNull(server.stored("/api/v1/capes/" + UUID.randomUUID()));
    }

    /** Stores a cape for the player as another client would, and returns its hash. */
    private static String postCape(UUID uuid, boolean visible) throws Exception {
        // null means the correct hash is computed from the PNG.
        return postCape(uuid, visible, null);
    }

    private static String postCape(UUID uuid, boolean visible, String wrongHash) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black 64x128 image, the cape's portrait size, encoded as PNG in memory.
        ImageIO.write(new BufferedImage(64, 128, BufferedImage.TYPE_INT_RGB), "PNG", png);
        // When wrongHash is given, it is sent unchanged, as the fourth test does for Dave.
        String hash = wrongHash != null ? wrongHash : CapeTextureManager.sha256Hex(png.toByteArray());
        // Carries the fields checked on the mod's own upload in the first test, plus updatedAt;
        // username is "Bob" for every caller.
        String body = new Gson().toJson(Map.of("uuid", uuid.toString(), "username", "Bob", "hash", hash, "visible", visible,
                "capePngBase64", Base64.getEncoder().encodeToString(png.toByteArray()), "updatedAt", 1L));
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + ModHarness.PORT + "/api/v1/capes/" + uuid))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // A status other than 200 fails the calling test here rather than later during a wait.
        assertEquals(200, response.statusCode());
        return hash;
    }
}
