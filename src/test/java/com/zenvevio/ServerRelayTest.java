/*
 * Runs the mod with cloud sync off and the server relay mode, with no cape server, and plays other
 * players' packets into the in-process server through launcher.deliverFrom. The ordered tests
 * share state: Bob joins in the first, uploads and requests in the second, hides his cape and
 * leaves in the third, where Carol joins and is then used by the fourth. Relay traffic is checked
 * by counting sync_cape lines per recipient in the recorded output, and those counts add up across
 * the tests.
 */
package com.zenvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.network.CapePackets;

import host.Launcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 10: the server relay between the client and the in-process server that runs the mod. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerRelayTest {
    /**
     * Derived the same way the launcher derives ids, so it matches the id Bob gets when he joins.
     */
    private static final UUID BOB = Launcher.offlineProfile("Bob").id();
    private static Launcher launcher;
    private static CapeTextureManager manager;
    private static UUID local;

    @BeforeAll
    static void start() throws Exception {
        launcher = ModHarness.start("cloudSyncEnabled=false", "syncMode=SERVER_RELAY");
        manager = AdaptiveCapesMod.capeTextureManager();
        local = launcher.client().field_1724.method_5667();
    }

    private static long linesTo(String name) {
        return ModHarness.output().lines().filter(line -> line.equals("[net] adaptivecapes:sync_cape -> " + name)).count();
    }

    @Test
    @Order(1)
    void theJoinUploadIsCachedAndReplayedToAJoiningPlayer() throws Exception {
        launcher.command("/capas");
        assertTrue(ModHarness.screenText(launcher).contains("Modo: SERVER RELAY"));
        launcher.command("key Escape");

        launcher.command("player Bob");
        // The local player's cape, uploaded at join, is replayed to Bob as one sync_cape.
        assertEquals(1, linesTo("Bob"));
    }

    @Test
    @Order(2)
    void anotherPlayersUploadIsBroadcastAndRegisteredAndRequestsForCachedCapesAreAnswered() throws Exception {
        // Bob sends the cape this client sends, so his elytra must look like the local player's.
        launcher.deliverFrom("Bob", new CapePackets.UploadCapePacket(true, manager.localSyncPayload(true).compressedPng()));
        ModHarness.until(launcher, () -> manager.elytraTextureFor(BOB) != null);
        // Bob's count rises from 1 to 2, so the broadcast of his own upload also reaches him.
        assertEquals(2, linesTo("Bob"));
        BufferedImage bobs = launcher.client().method_1531().texture(manager.elytraTextureFor(BOB)).method_4525().toBufferedImage();
        BufferedImage own = launcher.client().method_1531().texture(manager.elytraTextureFor(local)).method_4525().toBufferedImage();
        // Seven samples along row 12, at x = 24, 27, ..., 42.
        for (int x = 24; x < 44; x += 3) {
            assertEquals(own.getRGB(x, 12), bobs.getRGB(x, 12), "x " + x);
        }

        launcher.deliverFrom("Bob", new CapePackets.RequestCapePacket(local));
        assertEquals(3, linesTo("Bob"));
        launcher.deliverFrom("Bob", new CapePackets.RequestCapePacket(UUID.randomUUID()));
        // An id with no cached cape gets no answer, so the count stays at 3.
        assertEquals(3, linesTo("Bob"));
    }

    @Test
    @Order(3)
    void hiddenCapesAreBroadcastAsHiddenAndALeavingPlayerIsForgotten() throws Exception {
        launcher.deliverFrom("Bob", new CapePackets.UploadCapePacket(false, new byte[0]));
        ModHarness.until(launcher, () -> manager.textureFor(BOB) == null);

        launcher.command("leave Bob");
        launcher.command("player Carol");
        // Only the local cape is replayed to Carol, not Bob's, so Bob's cached cape went when he
        // left.
        assertEquals(1, linesTo("Carol"));

        launcher.command("/capas");
        launcher.command("click Capa Visivel");
        assertTrue(!manager.hasVisibleCape(local));
        // The hidden cape goes out once the 5 s upload cooldown since the join upload has passed.
        ModHarness.until(launcher, () -> linesTo("Carol") == 2);
    }

    @Test
    @Order(4)
    void anOverLongPayloadIsRefusedByTheCodec() {
        // One byte over the codec's limit.
        byte[] tooLong = new byte[CapePackets.MAX_COMPRESSED_CAPE_BYTES + 1];
        assertThrows(IllegalStateException.class, () -> launcher.deliverFrom("Carol", new CapePackets.UploadCapePacket(true, tooLong)));
        assertNull(manager.textureFor(Launcher.offlineProfile("Carol").id()));
    }

    static byte[] gzippedPng() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all zero, so the PNG is a 64x128 black image.
        ImageIO.write(new BufferedImage(64, 128, BufferedImage.TYPE_INT_RGB), "PNG", png);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer before the bytes are read.
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
            gzip.write(png.toByteArray());
        }
        return compressed.toByteArray();
    }
}
