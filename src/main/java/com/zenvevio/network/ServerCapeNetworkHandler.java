/*
 * Acts as the server-side relay: it takes cape uploads from clients, keeps the latest cape per
 * player in memory, and forwards it to every client that can receive sync packets. Each packet
 * receiver moves its work onto the server thread before touching the cache. An upload stores and
 * broadcasts the cape, a request is answered from the cache, a joining player receives the whole
 * cache, and a disconnect drops that player's entry.
 */
package com.zenvevio.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class ServerCapeNetworkHandler {
    private final Logger logger;
    /**
     * Keyed by the uploader's UUID and holding only their latest cape; concurrent because it is
     * written from the join and disconnect hooks as well as from server-thread tasks.
     */
    private final Map<UUID, CapeCacheEntry> capeCache = new ConcurrentHashMap<>();

    public ServerCapeNetworkHandler(Logger logger) {
        this.logger = logger;
    }

    public void register() {
        ServerPlayNetworking.registerGlobalReceiver(CapePackets.UploadCapePacket.ID, (payload, context) ->
                context.server().execute(() -> handleUpload(context.player(), payload)));

        ServerPlayNetworking.registerGlobalReceiver(CapePackets.RequestCapePacket.ID, (payload, context) ->
                context.server().execute(() -> handleRequest(context.player(), payload.playerUuid())));

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sendCachedCapes(handler.field_14140, server));
        // Removing the entry on disconnect means later joiners and requesters only get capes of
        // players who are still connected.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> capeCache.remove(handler.field_14140.method_5667()));
    }

    private void handleUpload(class_3222 player, CapePackets.UploadCapePacket payload) {
        UUID uuid = player.method_5667();
        byte[] data = sanitize(payload.compressedPng());
        // Example: visible=true with data rejected by sanitize is stored and broadcast as hidden.
        boolean visible = payload.visible() && data.length > 0;

        if (!visible) {
            capeCache.put(uuid, new CapeCacheEntry(false, new byte[0]));
        } else {
            capeCache.put(uuid, new CapeCacheEntry(true, data));
        }

        // The broadcast goes to every capable client, the uploader included.
        broadcast(player.method_51469().method_8503(), new CapePackets.SyncCapePacket(uuid, visible, data));
        logger.debug("[AdaptiveCapes] Capa sincronizada para {} ({} bytes).", uuid, data.length);
    }

    private void handleRequest(class_3222 requester, UUID requestedUuid) {
        CapeCacheEntry entry = capeCache.get(requestedUuid);
        // Requests for an uncached player, or from a client without the sync channel, are ignored
        // without a reply.
        if (entry == null || !ServerPlayNetworking.canSend(requester, CapePackets.SyncCapePacket.ID)) {
            return;
        }
        ServerPlayNetworking.send(requester, new CapePackets.SyncCapePacket(requestedUuid, entry.visible(), entry.compressedPng()));
    }

    private void sendCachedCapes(class_3222 joiningPlayer, MinecraftServer server) {
        // Deferred to the server thread, where the channel check and the cache snapshot happen.
        server.execute(() -> {
            if (!ServerPlayNetworking.canSend(joiningPlayer, CapePackets.SyncCapePacket.ID)) {
                return;
            }
            for (Map.Entry<UUID, CapeCacheEntry> entry : capeCache.entrySet()) {
                CapeCacheEntry cachedCape = entry.getValue();
                ServerPlayNetworking.send(joiningPlayer, new CapePackets.SyncCapePacket(entry.getKey(), cachedCape.visible(), cachedCape.compressedPng()));
            }
        });
    }

    private void broadcast(MinecraftServer server, CapePackets.SyncCapePacket payload) {
        // With a null server nothing is sent, although the cache has already been updated.
        if (server == null) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, CapePackets.SyncCapePacket.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    // Missing or oversized (over 1 MiB) cape data is replaced by an empty array.
    private static byte[] sanitize(byte[] data) {
        if (data == null || data.length > CapePackets.MAX_COMPRESSED_CAPE_BYTES) {
            return new byte[0];
        }
        return data;
    }

    /**
     * A hidden entry always holds an empty array.
     */
    private record CapeCacheEntry(boolean visible, byte[] compressedPng) {
    }
}
