/*
 * Runs the HTTP relay sync against a CapeServer at syncBaseUrl, with cloud sync off and
 * syncMode=HTTP_RELAY. The client posts its own cape to /capes/<uuid> as a gzip-compressed PNG in
 * base64, together with the hash of the uncompressed bytes. Other players' capes are stored by
 * postRelayCape and fetched once their player appears. The tests share the launcher, manager and
 * server through static fields.
 */
package com.zenvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenvevio.cape.CapeTextureManager;

import host.CapeServer;
import host.Launcher;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import net.minecraft.class_2960;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 11: the HTTP relay at syncBaseUrl, served by the stand-in cape server. */
class HttpRelayTest {
    private static CapeServer server;
    private static Launcher launcher;
    private static CapeTextureManager manager;

    @BeforeAll
    static void start() throws Exception {
        server = new CapeServer(ModHarness.PORT);
        // The base URL ends in a slash, and the requests checked below still go to /capes/<uuid>.
        launcher = ModHarness.start("cloudSyncEnabled=false", "syncMode=HTTP_RELAY", "syncBaseUrl=http://127.0.0.1:" + ModHarness.PORT + "/");
        manager = AdaptiveCapesMod.capeTextureManager();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void theLocalCapeIsPostedInTheRelayJson() throws Exception {
        String path = "/capes/" + launcher.client().field_1724.method_5667();
        ModHarness.until(launcher, () -> server.stored(path) != null);
        JsonObject stored = server.stored(path);
        assertTrue(stored.get("visible").getAsBoolean());
        byte[] compressed = Base64.getDecoder().decode(stored.get("compressedPngBase64").getAsString());
        // The hash covers the PNG after gunzip, not the compressed bytes.
        byte[] png = new GZIPInputStream(new ByteArrayInputStream(compressed)).readAllBytes();
        assertEquals(CapeTextureManager.sha256Hex(png), stored.get("hash").getAsString());
    }

    @Test
    void anotherPlayersCapeIsFetchedOnceAndThenAnsweredNotModified() throws Exception {
        UUID bob = Launcher.offlineProfile("Bob").id();
        String hash = postRelayCape(bob, bob);
        launcher.command("player Bob");
        ModHarness.until(launcher, () -> manager.hasVisibleCape(bob));
        class_2960 texture = manager.textureFor(bob);

        // Later requests send the known hash as knownHash. The 304 reply leaves the same texture
        // id in place.
        ModHarness.until(launcher, () -> ModHarness.output().contains("GET /capes/" + bob + "?knownHash=" + hash + " -> 304"));
        assertEquals(texture, manager.textureFor(bob));
    }

    @Test
    void aReplyForAnotherUuidIsRefused() throws Exception {
        UUID carol = Launcher.offlineProfile("Carol").id();
        // Stored at Carol's path, but with a body that names a random UUID. The reply is 200 and
        // the cape is still refused, so after ten ticks Carol has no texture.
        postRelayCape(carol, UUID.randomUUID());
        launcher.command("player Carol");
        ModHarness.until(launcher, () -> ModHarness.output().contains("GET /capes/" + carol + " -> 200"));
        launcher.ticks(10);
        assertNull(manager.textureFor(carol));
    }

    /** Stores a relay cape at the player's path as another client would, and returns its hash. */
    private static String postRelayCape(UUID path, UUID bodyUuid) throws Exception {
        byte[] compressed = ServerRelayTest.gzippedPng();
        String hash = CapeTextureManager.sha256Hex(new GZIPInputStream(new ByteArrayInputStream(compressed)).readAllBytes());
        String body = new Gson().toJson(Map.of("uuid", bodyUuid.toString(), "hash", hash, "visible", true,
                "compressedPngBase64", Base64.getEncoder().encodeToString(compressed)));
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ModHarness.PORT + "/capes/" + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
        return hash;
    }
}
