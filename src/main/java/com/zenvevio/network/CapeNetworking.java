/*
 * Registers the three cape packet types with Fabric's payload registry: upload and request for
 * client-to-server, and sync for server-to-client.
 */
package com.zenvevio.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public final class CapeNetworking {
    private static boolean registered;

    private CapeNetworking() {
    }

    /**
     * synchronized together with the registered flag makes repeated or concurrent calls return
     * without registering a second time.
     */
    public static synchronized void registerPayloadTypes() {
        if (registered) {
            return;
        }

        PayloadTypeRegistry.playC2S().register(CapePackets.UploadCapePacket.ID, CapePackets.UploadCapePacket.CODEC);
        PayloadTypeRegistry.playC2S().register(CapePackets.RequestCapePacket.ID, CapePackets.RequestCapePacket.CODEC);
        PayloadTypeRegistry.playS2C().register(CapePackets.SyncCapePacket.ID, CapePackets.SyncCapePacket.CODEC);
        registered = true;
    }
}
