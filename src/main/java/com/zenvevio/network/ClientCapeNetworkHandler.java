/*
 * Keeps the local player's cape in step with other players in multiplayer, sending each upload and
 * request either through the server's packet relay or through an HTTP relay service. The join hook
 * resets per-connection state, binds the local player and probes relay support. Unless cloud sync
 * is enabled, it then forces one upload and one request round. After that, tick re-probes support
 * on each call, uploads when the texture manager flags a pending sync, and scans for other
 * players' capes every two seconds. The upload, request and status methods all read the same
 * shared state: the serverRelaySupported flag, the last uploaded hash and visibility, and the
 * requestedCapes timestamps.
 */
package com.zenvevio.network;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_8710;

import org.slf4j.Logger;

public final class ClientCapeNetworkHandler {
    /**
     * Minimum gap between non-forced uploads; forced uploads ignore it.
     */
    private static final long CAPE_UPLOAD_COOLDOWN_MILLIS = 5000;
    /**
     * Minimum gap between two requests for the same player's cape.
     */
    private static final long CAPE_REQUEST_COOLDOWN_MILLIS = 5000;
    private static final long CAPE_SCAN_INTERVAL_MILLIS = 2000;

    private final Logger logger;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final CapeSyncService capeSyncService;
    /**
     * Maps each other player's UUID to the time of its last cape request; cleared on join and
     * disconnect so a new connection requests everyone again.
     */
    private final Map<UUID, Long> requestedCapes = new HashMap<>();

    private long lastUploadAtMillis;
    private long nextCapeScanAtMillis;
    private String lastUploadedHash = "";
    private boolean lastUploadedVisible = true;
    /**
     * Set by refreshServerRelayStatus only when the server accepts both the upload and request
     * packet types.
     */
    private boolean serverRelaySupported;
    /**
     * Set on join so the next upload is sent even when hash and visibility are unchanged; cleared
     * only after a payload is actually sent.
     */
    private boolean joinUploadForced;
    /**
     * Together with warnedFallback, makes each fallback warning appear once per connection; both
     * are reset on join.
     */
    private boolean warnedNoRelay;
    private boolean warnedFallback;
    private String syncStatusMessage = "Aguardando conexao";

    public ClientCapeNetworkHandler(Logger logger, CapeConfig config, CapeTextureManager capeTextureManager, CapeSyncService capeSyncService) {
        this.logger = logger;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        this.capeSyncService = capeSyncService;
    }

    public void register() {
        // Incoming sync packets go straight to the texture manager together with the client
        // instance.
        ClientPlayNetworking.registerGlobalReceiver(CapePackets.SyncCapePacket.ID, (payload, context) ->
                capeTextureManager.registerSyncedCape(payload.playerUuid(), payload.visible(), payload.compressedPng(), context.client()));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            requestedCapes.clear();
            lastUploadAtMillis = 0L;
            lastUploadedHash = "";
            joinUploadForced = true;
            warnedNoRelay = false;
            warnedFallback = false;
            // The local player can be null here; tick repeats the binding on every call.
            if (client.field_1724 != null) {
                capeTextureManager.bindLocalPlayer(client.field_1724.method_5667(), client);
                capeTextureManager.setLocalVisible(config.capeVisible());
            }
            // The relay status is probed before uploading so that uploadLocalCape picks the right
            // route.
            refreshServerRelayStatus();
            capeTextureManager.requestLocalUpload();
            // With cloud sync enabled, nothing is uploaded or requested here, and tick returns
            // early for the same reason.
            if (!config.cloudSyncEnabled()) {
                uploadLocalCape(true);
                requestVisibleCapes(client);
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            requestedCapes.clear();
            serverRelaySupported = false;
            syncStatusMessage = "Aguardando conexao";
        });
    }

    public void tick(class_310 client) {
        if (client.field_1724 != null) {
            // Rebinding on every call lets a changed player or visibility setting take effect
            // without a reconnect.
            capeTextureManager.bindLocalPlayer(client.field_1724.method_5667(), client);
            capeTextureManager.setLocalVisible(config.capeVisible());
        }
        refreshServerRelayStatus();
        if (config.cloudSyncEnabled()) {
            return;
        }
        // Uploads only after the texture manager flags a change, and the five-second cooldown
        // still applies to these calls.
        if (capeTextureManager.hasNetworkSyncPending()) {
            uploadLocalCape(false);
        }

        long now = System.currentTimeMillis();
        // Example: a scan at 10000 sets the next one to 12000, so calls at 11999 skip and a call
        // at 12000 scans again.
        if (now >= nextCapeScanAtMillis) {
            nextCapeScanAtMillis = now + CAPE_SCAN_INTERVAL_MILLIS;
            requestVisibleCapes(client, now);
        }
    }

    /**
     * Always forced, so the cooldown and the unchanged-payload check are both bypassed.
     */
    public void uploadLocalCape() {
        uploadLocalCape(true);
    }

    /**
     * Checked in order: LOCAL_ONLY mode or disabled sync, then server relay unless HTTP_RELAY is
     * chosen, then the HTTP service. Example: HTTP_RELAY mode with no configured service reports
     * LOCAL_ONLY, even on a supporting server.
     */
    public String syncModeDescription() {
        if (config.syncMode() == CapeConfig.SyncMode.LOCAL_ONLY || !config.syncEnabled()) {
            return "LOCAL_ONLY";
        }
        if (serverRelaySupported && config.syncMode() != CapeConfig.SyncMode.HTTP_RELAY) {
            return "SERVER_RELAY";
        }
        return capeSyncService.configured() ? "HTTP_RELAY" : "LOCAL_ONLY";
    }

    public boolean serverRelaySupported() {
        return serverRelaySupported;
    }

    public boolean httpRelayConfigured() {
        return capeSyncService.configured();
    }

    public String syncStatusMessage() {
        return syncStatusMessage;
    }

    public String lastUploadStatus() {
        // A recorded upload hash is reported as a server success only when uploads take the server
        // relay, with the same routing as uploadLocalCape.
        if (serverRelaySupported && config.syncMode() != CapeConfig.SyncMode.HTTP_RELAY && !lastUploadedHash.isBlank()) {
            return "sucesso via servidor";
        }
        return capeSyncService.lastUploadStatus();
    }

    public String relayInstructions() {
        return capeSyncService.relayInstructions();
    }

    private void uploadLocalCape(boolean force) {
        class_310 client = class_310.method_1551();
        if (config.cloudSyncEnabled()) {
            return;
        }
        // Clearing the pending flag stops tick from retrying on every call while syncing is
        // impossible.
        if (client.field_1724 == null || !config.syncEnabled() || config.syncMode() == CapeConfig.SyncMode.LOCAL_ONLY) {
            capeTextureManager.clearNetworkSyncPending();
            return;
        }

        long now = System.currentTimeMillis();
        // Example: last upload at 1000 and a non-forced call at 4000 gives 3000 < 5000, so it
        // returns with the pending flag still set and retries later.
        if (!force && now - lastUploadAtMillis < CAPE_UPLOAD_COOLDOWN_MILLIS) {
            return;
        }

        CapeTextureManager.CapeSyncPayload payload = capeTextureManager.localSyncPayload(config.capeVisible());
        boolean changed = !payload.hash().equals(lastUploadedHash) || payload.visible() != lastUploadedVisible;
        // An unchanged payload drops the pending flag without sending anything.
        if (!force && !joinUploadForced && !changed) {
            capeTextureManager.clearNetworkSyncPending();
            return;
        }

        boolean sent = false;
        // Same routing rule as syncModeDescription and lastUploadStatus.
        if (serverRelaySupported && config.syncMode() != CapeConfig.SyncMode.HTTP_RELAY) {
            ClientPlayNetworking.send(new CapePackets.UploadCapePacket(payload.visible(), payload.compressedPng()));
            sent = true;
            syncStatusMessage = "Sync via servidor ativo";
            logger.debug("[AdaptiveCapes] Capa local enviada via servidor ({} bytes).", payload.compressedPng().length);
        } else if (capeSyncService.configured()) {
            capeSyncService.upload(client.field_1724.method_5667(), payload);
            sent = true;
            syncStatusMessage = "Servidor sem suporte AdaptiveCapes, usando HTTP_RELAY";
            if (!warnedFallback) {
                warnedFallback = true;
                logger.info("[AdaptiveCapes] Servidor nao suporta AdaptiveCapes, usando modo fallback.");
                logger.info("[AdaptiveCapes] Relay HTTP configurado; usando HTTP_RELAY.");
            }
        } else {
            // Nothing is sent on this route, so the pending flag and the last-upload fields stay
            // as they were.
            syncStatusMessage = "Sem relay externo configurado, capas de outros jogadores podem nao aparecer";
            if (!warnedNoRelay) {
                warnedNoRelay = true;
                logger.info("[AdaptiveCapes] Servidor nao suporta AdaptiveCapes, usando modo fallback.");
                logger.info("[AdaptiveCapes] Sem relay externo configurado, capas de outros jogadores podem nao aparecer.");
                AdaptiveCapesMod.feedback("Servidor sem suporte AdaptiveCapes. Configure um relay HTTP para ver capas de outros jogadores.");
            }
        }

        // Only an actual send records the hash and visibility and restarts the cooldown.
        if (sent) {
            lastUploadAtMillis = now;
            lastUploadedHash = payload.hash();
            lastUploadedVisible = payload.visible();
            joinUploadForced = false;
            capeTextureManager.clearNetworkSyncPending();
        }
    }

    private void requestVisibleCapes(class_310 client) {
        requestVisibleCapes(client, System.currentTimeMillis());
    }

    private void requestVisibleCapes(class_310 client, long now) {
        if (client.field_1687 == null || !config.syncEnabled() || config.syncMode() == CapeConfig.SyncMode.LOCAL_ONLY) {
            return;
        }

        for (class_742 player : client.field_1687.method_18456()) {
            UUID uuid = player.method_5667();
            // The local player is skipped; its cape goes out through uploadLocalCape instead.
            if (client.field_1724 != null && uuid.equals(client.field_1724.method_5667())) {
                continue;
            }
            // Through the server relay, a player whose visible cape is already known is skipped.
            // Through the HTTP relay, known capes keep being re-requested once per cooldown.
            boolean httpRelayActive = config.syncMode() == CapeConfig.SyncMode.HTTP_RELAY
                    || (!serverRelaySupported && capeSyncService.configured());
            if (!httpRelayActive && capeTextureManager.hasVisibleCape(uuid)) {
                continue;
            }

            // Example: a request at 8000 blocks this UUID until 13000. An unseen UUID defaults to
            // 0, so it is requested at once.
            long lastRequest = requestedCapes.getOrDefault(uuid, 0L);
            if (now - lastRequest < CAPE_REQUEST_COOLDOWN_MILLIS) {
                continue;
            }
            // The timestamp is recorded before routing, so the cooldown applies even when neither
            // route is available.
            requestedCapes.put(uuid, now);
            if (serverRelaySupported && config.syncMode() != CapeConfig.SyncMode.HTTP_RELAY) {
                ClientPlayNetworking.send(new CapePackets.RequestCapePacket(uuid));
            } else if (capeSyncService.configured()) {
                capeSyncService.requestCape(uuid, client);
            }
        }
    }

    private void refreshServerRelayStatus() {
        boolean supported = canSend(CapePackets.UploadCapePacket.ID) && canSend(CapePackets.RequestCapePacket.ID);
        // Acts only when support changes, so each transition is logged once.
        if (supported == serverRelaySupported) {
            return;
        }

        serverRelaySupported = supported;
        if (supported) {
            syncStatusMessage = "Sync via servidor ativo";
            logger.info("[AdaptiveCapes] Sync via servidor ativo.");
        } else if (capeSyncService.configured()) {
            syncStatusMessage = "Servidor nao suporta AdaptiveCapes, usando modo fallback";
            logger.info("[AdaptiveCapes] Servidor nao suporta AdaptiveCapes, usando modo fallback.");
        }
    }

    /**
     * An IllegalStateException from canSend is treated as no support.
     */
    private static boolean canSend(class_8710.class_9154<?> id) {
        try {
            return ClientPlayNetworking.canSend(id);
        } catch (IllegalStateException exception) {
            return false;
        }
    }
}
