/*
 * Keeps the local player's cape in step with a remote JSON HTTP API. It uploads the cape whenever
 * the texture manager flags a pending change, and downloads the capes of players nearby or in the
 * tab list, loading them from the on-disk cache when the API fails. register hooks the join and
 * disconnect events, and tick must be called every client tick to drive the nearby scan, the
 * periodic bulk poll and pending uploads. Every request is sent asynchronously on one HttpClient,
 * and the callbacks write volatile status fields that the getters expose. Two atomic flags keep a
 * new upload or bulk poll from starting while the previous one is running.
 */
package com.zenvevio.network;

import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_742;

import org.slf4j.Logger;

public final class CapeCloudSyncService {
    /**
     * Caps both the number of players collected per poll and the number of UUIDs joined into one
     * bulk query string.
     */
    private static final int MAX_BULK_UUIDS = 40;
    /**
     * Sets how often tick compares the nearby players, so an arriving player is fetched within
     * about two seconds instead of waiting for the periodic poll.
     */
    private static final long NEARBY_SCAN_INTERVAL_MILLIS = 2_000L;
    /**
     * The tab list is added to a periodic poll at most once per minute; nearby-only polls skip it.
     */
    private static final long TAB_LIST_POLL_INTERVAL_MILLIS = 60_000L;
    private static final long MANUAL_UPLOAD_COOLDOWN_MILLIS = 10_000L;
    private static final String USER_AGENT = "AdaptiveCapes/1.0";

    private final Logger logger;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final HttpClient httpClient;
    private final Gson gson = new Gson();
    private final AtomicBoolean uploadInFlight = new AtomicBoolean();
    private final AtomicBoolean downloadInFlight = new AtomicBoolean();

    /**
     * Set when uploadNow finds an upload already running; that upload's completion handler calls
     * uploadNow again so the newer payload is not lost.
     */
    private volatile boolean uploadQueued;
    private long nextPollAtMillis;
    private long nextNearbyScanAtMillis;
    private long nextTabListPollAtMillis;
    private long lastManualUploadAtMillis;
    /**
     * The retry fields are written in HTTP callbacks and read by uploadNow, which returns early
     * until the current time reaches nextUploadRetryAtMillis.
     */
    private volatile long nextUploadRetryAtMillis;
    private volatile long uploadBackoffMillis = 2_000L;
    private volatile int uploadAttempt;
    /**
     * These three fields describe the last payload the server accepted; uploadNow skips the
     * request when a new payload matches all three.
     */
    private volatile UUID lastUploadedUuid;
    private volatile String lastUploadedHash = "";
    private volatile boolean lastUploadedVisible = true;
    /**
     * Holds the nearby UUIDs from the previous scan; tick compares the current scan against it to
     * detect newcomers.
     */
    private Set<UUID> knownNearbyPlayers = Set.of();
    private volatile boolean apiConnected;
    private volatile String lastUploadStatus = "Nunca enviado";
    private volatile String lastDownloadStatus = "Nunca baixado";
    private volatile int detectedCapePlayers;
    private volatile int loadedFromCache;
    private volatile long lastSyncAtMillis;
    /**
     * Stays -1 until any response arrives. Transport failures in upload and bulk polling do not
     * change it, though the health check and bulk-poll completion handlers update it either way.
     */
    private volatile long lastApiResponseMillis = -1L;

    public CapeCloudSyncService(Logger logger, CapeConfig config, CapeTextureManager capeTextureManager) {
        this.logger = logger;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        // The connect timeout is read from config once, here; later config changes only affect the
        // per-request timeout that each builder sets.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(requestTimeout())
                .build();
    }

    public void register() {
        // Runs once, before the event hooks, so the status shows the health check result even
        // before any world is joined.
        capeTextureManager.cleanupRemoteCache(config.cloudCacheDays());
        testConnection();
        // On join every timer is zeroed so the next tick scans and polls at once; clearing
        // lastUploadedHash makes the unchanged-payload check fail, forcing a fresh upload for the
        // new session.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            nextPollAtMillis = 0L;
            nextNearbyScanAtMillis = 0L;
            nextTabListPollAtMillis = 0L;
            nextUploadRetryAtMillis = 0L;
            uploadAttempt = 0;
            lastUploadedHash = "";
            if (client.field_1724 != null) {
                uploadNow(client);
                pollNow(client);
            }
        });
        // Clears the in-flight flags and the queue so the next session can start requests;
        // callbacks of requests still running will still complete and write their status later.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            nextPollAtMillis = 0L;
            knownNearbyPlayers = Set.of();
            uploadQueued = false;
            uploadInFlight.set(false);
            downloadInFlight.set(false);
        });
    }

    public void tick(class_310 client) {
        if (!config.cloudSyncEnabled() || client.field_1724 == null) {
            return;
        }
        // Cheap to call on every tick: uploadNow returns early while a retry delay is pending or
        // an upload is in flight, and an unchanged payload clears the pending flag.
        if (config.cloudUploadEnabled() && capeTextureManager.hasNetworkSyncPending()) {
            uploadNow(client);
        }
        long now = System.currentTimeMillis();
        if (config.cloudDownloadEnabled() && now >= nextNearbyScanAtMillis) {
            nextNearbyScanAtMillis = now + NEARBY_SCAN_INTERVAL_MILLIS;
            Set<UUID> nearby = collectNearbyPlayers(client).keySet();
            // A poll fires only when some nearby UUID was not seen before; players leaving only
            // shrink the set. Example: known {A,B}, nearby {A} gives no poll; nearby {A,C} polls.
            if (!knownNearbyPlayers.containsAll(nearby)) {
                // The set is replaced before polling, so if a bulk poll is already in flight this
                // one is dropped and the newcomer waits for the periodic poll.
                knownNearbyPlayers = Set.copyOf(nearby);
                pollNow(client, false);
            } else {
                knownNearbyPlayers = Set.copyOf(nearby);
            }
        }
        if (config.cloudDownloadEnabled() && now >= nextPollAtMillis) {
            // The interval is in seconds; for example 30 gives a next poll 30000 ms later.
            nextPollAtMillis = now + config.cloudPollIntervalSeconds() * 1_000L;
            boolean includeTabList = now >= nextTabListPollAtMillis;
            if (includeTabList) {
                nextTabListPollAtMillis = now + TAB_LIST_POLL_INTERVAL_MILLIS;
            }
            pollNow(client, includeTabList);
        }
    }

    /**
     * Returns a user-facing message. The cooldown is stamped even if uploadNow then returns early
     * because uploading is disabled or a retry delay is pending.
     */
    public String manualUploadNow(class_310 client) {
        long now = System.currentTimeMillis();
        // Example: 3500 ms after the last manual upload, remaining is 6500 and the message says
        // 6s; under one second it still says 1s because of the Math.max.
        long remainingMillis = MANUAL_UPLOAD_COOLDOWN_MILLIS - (now - lastManualUploadAtMillis);
        if (remainingMillis > 0L) {
            return "Aguarde " + Math.max(1L, remainingMillis / 1_000L) + "s para enviar novamente.";
        }
        lastManualUploadAtMillis = now;
        uploadNow(client);
        return "Envio para Cloud Sync solicitado.";
    }

    public void uploadNow(class_310 client) {
        if (!config.hasCloudConfigured() || !config.cloudUploadEnabled() || client.field_1724 == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < nextUploadRetryAtMillis) {
            return;
        }
        // Only the caller that flips the flag from false to true sends a request; others just mark
        // the upload as queued.
        if (!uploadInFlight.compareAndSet(false, true)) {
            uploadQueued = true;
            return;
        }
        // Cleared here because this run reads the current payload, which already covers any queued
        // request.
        uploadQueued = false;

        UUID uuid = client.field_1724.method_5667();
        CapeTextureManager.CapeCloudPayload payload = capeTextureManager.localCloudPayload(
                client.field_1724.method_7334().name(),
                config.capeVisible(),
                config.cloudMaxCapeSizeBytes(),
                config.cloudCompressionEnabled()
        );
        // Nothing changed since the last accepted upload, so the flag is released and the pending
        // marker cleared without a network call.
        if (uuid.equals(lastUploadedUuid)
                && payload.hash().equals(lastUploadedHash)
                && payload.visible() == lastUploadedVisible) {
            uploadInFlight.set(false);
            capeTextureManager.clearNetworkSyncPending();
            return;
        }

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(capeUri(uuid))
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(
                            new CapeCloudDto(uuid, payload)
                    ), StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException exception) {
            uploadInFlight.set(false);
            apiConnected = false;
            lastUploadStatus = "falha: URL invalida";
            logger.warn("[AdaptiveCapes] URL da Cloud API invalida.", exception);
            return;
        }

        long startedAt = System.nanoTime();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, throwable) -> {
                    // Released before the queued re-run below, so that uploadNow call can take the
                    // flag again.
                    uploadInFlight.set(false);
                    if (throwable != null) {
                        markUploadFailure(throwableStatus("Cloud indisponivel", throwable), throwable);
                    } else {
                        lastApiResponseMillis = elapsedMillis(startedAt);
                        // Only a 2xx reply resets the backoff state and records the payload as
                        // uploaded; anything else goes through markUploadFailure.
                        if (response.statusCode() >= 200 && response.statusCode() < 300) {
                            apiConnected = true;
                            uploadAttempt = 0;
                            uploadBackoffMillis = 2_000L;
                            nextUploadRetryAtMillis = 0L;
                            lastUploadedUuid = uuid;
                            lastUploadedHash = payload.hash();
                            lastUploadedVisible = payload.visible();
                            lastUploadStatus = "Capa enviada com sucesso";
                            lastSyncAtMillis = System.currentTimeMillis();
                            capeTextureManager.clearNetworkSyncPending();
                            logger.info("[AdaptiveCapes] Cloud Sync: capa enviada com sucesso.");
                        } else {
                            markUploadFailure(uploadFailureStatus(response.statusCode(), response.body()), null);
                        }
                    }
                    // A queued upload runs straight away, but after a failure it returns early on
                    // the new retry time and stays queued.
                    if (uploadQueued && client.field_1724 != null) {
                        uploadNow(client);
                    }
                });
    }

    /**
     * Public polls always include the tab list; only tick's internal calls may leave it out.
     */
    public void pollNow(class_310 client) {
        pollNow(client, true);
    }

    /**
     * Fetches a single cape. It is not guarded by downloadInFlight, so it can run alongside a bulk
     * poll.
     */
    public void requestCape(UUID uuid, class_310 client) {
        if (uuid == null || !config.hasCloudConfigured() || !config.cloudDownloadEnabled() || client.field_1724 == null) {
            return;
        }
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(capeUri(uuid))
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            apiConnected = false;
            lastDownloadStatus = "falha: URL invalida";
            return;
        }
        long startedAt = System.nanoTime();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenAccept(response -> {
                    lastApiResponseMillis = elapsedMillis(startedAt);
                    // A 404 means the player has no cloud cape: nothing is loaded and the status
                    // is left unchanged.
                    if (response.statusCode() == 404) {
                        return;
                    }
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        handleCapeResponse(uuid, response.body(), client);
                    } else {
                        apiConnected = false;
                        lastDownloadStatus = "Cloud Sync indisponivel. Usando cache local.";
                        capeTextureManager.loadLatestCloudCachedCape(uuid, client);
                    }
                }).exceptionally(throwable -> {
                    apiConnected = false;
                    lastDownloadStatus = "Cloud Sync indisponivel. Usando cache local.";
                    capeTextureManager.loadLatestCloudCachedCape(uuid, client);
                    logger.debug("[AdaptiveCapes] Falha ao buscar capa Cloud individual para {}: {}.",
                            uuid, concise(throwable));
                    return null;
                });
    }

    private void pollNow(class_310 client, boolean includeTabList) {
        if (!config.hasCloudConfigured()
                || !config.cloudDownloadEnabled()
                || client.field_1724 == null
                || !downloadInFlight.compareAndSet(false, true)
        ) {
            return;
        }
        Map<UUID, String> players = collectPlayers(client, includeTabList);
        // The local player is removed because their own cape comes from the upload side.
        players.remove(client.field_1724.method_5667());
        if (players.isEmpty()) {
            downloadInFlight.set(false);
            return;
        }
        // Cached textures are loaded before the request so capes can show while it is pending;
        // players that already have a remote texture are left alone.
        loadCachedFallback(players, client);

        // The limit keeps the query at MAX_BULK_UUIDS even when collectPlayers returned one extra
        // entry. UUID text and commas are legal in a URI query, so nothing is encoded.
        String uuids = players.keySet().stream()
                .limit(MAX_BULK_UUIDS)
                .map(UUID::toString)
                .collect(Collectors.joining(","));
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(baseUrl() + "/capes/bulk?uuids=" + uuids))
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            downloadInFlight.set(false);
            apiConnected = false;
            lastDownloadStatus = "falha: URL invalida";
            logger.warn("[AdaptiveCapes] URL da Cloud API invalida.", exception);
            return;
        }
        long startedAt = System.nanoTime();
        // The handlers run in order, and whenComplete runs last on both paths, so the in-flight
        // flag is always released.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenAccept(response -> handleBulkResponse(players, response, client))
                .exceptionally(throwable -> {
                    apiConnected = false;
                    lastDownloadStatus = throwableStatus("Cloud indisponivel", throwable);
                    loadCachedFallback(players, client);
                    logger.debug("[AdaptiveCapes] Falha ao consultar Cloud Sync: {}.", concise(throwable));
                    return null;
                })
                .whenComplete((ignored, throwable) -> {
                    lastApiResponseMillis = elapsedMillis(startedAt);
                    downloadInFlight.set(false);
                });
    }

    /**
     * Reports health on the download status line; apiConnected becomes true only for a 2xx reply
     * whose JSON body has ok set to true.
     */
    public void testConnection() {
        if (!config.hasCloudConfigured()) {
            apiConnected = false;
            lastDownloadStatus = "falha: Cloud API nao configurada";
            return;
        }
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(healthUri())
                    .timeout(requestTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            apiConnected = false;
            lastDownloadStatus = "falha: URL invalida";
            return;
        }
        long startedAt = System.nanoTime();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, throwable) -> {
                    lastApiResponseMillis = elapsedMillis(startedAt);
                    if (throwable != null) {
                        apiConnected = false;
                        lastDownloadStatus = throwableStatus("Cloud API indisponivel", throwable);
                    } else if (response.statusCode() == 404) {
                        apiConnected = false;
                        lastDownloadStatus = "API online, mas rota /health invalida";
                    } else {
                        apiConnected = response.statusCode() >= 200
                                && response.statusCode() < 300
                                && responseOk(response.body());
                        lastDownloadStatus = apiConnected ? "Cloud API Online" : "Cloud API Offline";
                        if (apiConnected) {
                            lastSyncAtMillis = System.currentTimeMillis();
                            logger.info("[AdaptiveCapes] Cloud Sync: API online.");
                        }
                    }
                });
    }

    public boolean apiConnected() { return apiConnected; }
    public String lastUploadStatus() { return lastUploadStatus; }
    public String lastDownloadStatus() { return lastDownloadStatus; }
    public int detectedCapePlayers() { return detectedCapePlayers; }
    public int loadedFromCache() { return loadedFromCache; }
    /**
     * Returns -1 until the first successful sync; otherwise whole seconds, never negative.
     */
    public long secondsSinceLastSync() {
        return lastSyncAtMillis <= 0L ? -1L : Math.max(0L, (System.currentTimeMillis() - lastSyncAtMillis) / 1_000L);
    }
    public long lastApiResponseMillis() { return lastApiResponseMillis; }

    /**
     * Returns the user-facing help text listing the config keys and the four routes this class
     * calls.
     */
    public String instructions() {
        return """
                AdaptiveCapes Cloud Sync
                Configure adaptivecapes.properties:
                cloudSyncEnabled=true
                cloudUploadEnabled=true
                cloudDownloadEnabled=true
                cloudBaseUrl=<endereco-da-sua-api>/api/v1
                cloudPollIntervalSeconds=30
                cloudRequestTimeoutSeconds=15
                cloudMaxCapeSizeBytes=1048576
                cloudCacheDays=30
                cloudRetryAttempts=3
                cloudCompressionEnabled=true

                Rotas:
                GET /health
                POST /capes/{uuid}
                GET /capes/{uuid}
                GET /capes/bulk?uuids=uuid1,uuid2
                """;
    }

    /**
     * Handles a bulk reply. Every failure path marks the API disconnected and loads cached capes
     * for all requested players.
     */
    private void handleBulkResponse(Map<UUID, String> requestedPlayers,
                                    HttpResponse<byte[]> response,
                                    class_310 client
    ) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            apiConnected = false;
            lastDownloadStatus = downloadFailureStatus(response.statusCode(), response.body());
            loadCachedFallback(requestedPlayers, client);
            return;
        }
        byte[] body = response.body();
        // The limit is one cape per requested player plus 16384 bytes, clamped between one cape
        // and 8388608. Example with 1048576 per cape and 3 players: max(1064960, min(8388608,
        // 3162112)) gives 3162112.
        int maxResponseBytes = Math.max(
                config.cloudMaxCapeSizeBytes() + 16_384,
                Math.min(8_388_608, requestedPlayers.size() * config.cloudMaxCapeSizeBytes() + 16_384)
        );
        if (body == null || body.length > maxResponseBytes) {
            apiConnected = false;
            lastDownloadStatus = "Cloud Sync indisponivel. Usando cache local.";
            logger.warn("[AdaptiveCapes] Cloud API retornou resposta maior que o limite.");
            loadCachedFallback(requestedPlayers, client);
            return;
        }
        try {
            CapeCloudBulkResponse bulkResponse = gson.fromJson(
                    new String(body, StandardCharsets.UTF_8),
                    CapeCloudBulkResponse.class
            );
            int detected = 0;
            int cacheHits = 0;
            // A null parse result counts as an empty list. Entries whose uuid is not valid or was
            // not requested are skipped, because validUuid returns null and no key matches it.
            for (CapeCloudDto cape : bulkResponse == null ? List.<CapeCloudDto>of() : bulkResponse.capes()) {
                if (cape == null || !requestedPlayers.containsKey(validUuid(cape.uuid()))) {
                    continue;
                }
                UUID uuid = cape.parsedUuid();
                CapeHandleResult result = handleCapeDto(uuid, cape, client);
                if (result.detected()) {
                    detected++;
                }
                if (result.cacheHit()) {
                    cacheHits++;
                }
            }
            // A reply with zero matching capes still counts as success and sets
            // detectedCapePlayers to 0.
            apiConnected = true;
            // detectedCapePlayers holds the latest poll's count, while loadedFromCache keeps
            // adding up across polls and fallbacks.
            detectedCapePlayers = detected;
            loadedFromCache += cacheHits;
            lastDownloadStatus = "sucesso";
            lastSyncAtMillis = System.currentTimeMillis();
            logger.debug("[AdaptiveCapes] Cloud Sync concluido: {} capa(s), {} cache hit(s).",
                    detected, cacheHits);
        } catch (IllegalArgumentException | JsonParseException | IOException exception) {
            apiConnected = false;
            lastDownloadStatus = "Cloud Sync indisponivel. Usando cache local.";
            loadCachedFallback(requestedPlayers, client);
            logger.warn("[AdaptiveCapes] Cloud API retornou resposta invalida.", exception);
        }
    }

    private void handleCapeResponse(UUID expectedUuid, byte[] body, class_310 client) {
        // A single reply may hold one cape plus 16384 bytes; with 1048576 per cape that is 1064960
        // bytes.
        int maxResponseBytes = config.cloudMaxCapeSizeBytes() + 16_384;
        if (body == null || body.length > maxResponseBytes) {
            apiConnected = false;
            lastDownloadStatus = "Cloud Sync indisponivel. Usando cache local.";
            capeTextureManager.loadLatestCloudCachedCape(expectedUuid, client);
            return;
        }
        try {
            CapeCloudDto cape = gson.fromJson(
                    new String(body, StandardCharsets.UTF_8),
                    CapeCloudDto.class
            );
            // A reply whose uuid does not match the requested one is silently ignored, without a
            // status change or cache fallback.
            if (cape != null && expectedUuid.equals(validUuid(cape.uuid()))) {
                handleCapeDto(expectedUuid, cape, client);
                apiConnected = true;
                lastDownloadStatus = "sucesso";
                lastSyncAtMillis = System.currentTimeMillis();
            }
        } catch (IllegalArgumentException | JsonParseException | IOException exception) {
            apiConnected = false;
            lastDownloadStatus = "Cloud Sync indisponivel. Usando cache local.";
            capeTextureManager.loadLatestCloudCachedCape(expectedUuid, client);
        }
    }

    /**
     * Checks run in this order: hidden cape, malformed hash, texture already loaded with the same
     * hash, disk cache, and finally decoding the base64 PNG. Only the disk-cache branch counts as
     * a cache hit.
     */
    private CapeHandleResult handleCapeDto(UUID uuid,
                                           CapeCloudDto cape,
                                           class_310 client
    ) throws IOException {
        // Hidden capes are registered with empty bytes before the hash check, so a hidden entry
        // needs no valid hash.
        if (!cape.visible()) {
            capeTextureManager.registerCloudCape(
                    uuid, cape.username(), cape.hash(), cape.updatedAt(), false, new byte[0], client
            );
            return new CapeHandleResult(false, false);
        }
        // An entry with a malformed hash is neither counted nor registered.
        if (!CapeTextureManager.isSha256Hash(cape.hash())) {
            return new CapeHandleResult(false, false);
        }
        if (cape.hash().equals(capeTextureManager.remoteHash(uuid))
                && capeTextureManager.hasRemoteTexture(uuid)) {
            logger.debug("[AdaptiveCapes] Cloud Sync cache de textura: {}.", uuid);
            return new CapeHandleResult(true, false);
        }
        // Both calls must succeed; if the cached file exists but fails to load, the payload is
        // decoded instead.
        if (capeTextureManager.hasCachedCape(uuid, cape.hash())
                && capeTextureManager.loadCloudCachedCape(uuid, cape.hash(), client)) {
            logger.debug("[AdaptiveCapes] Cloud Sync cache em disco: {}.", uuid);
            return new CapeHandleResult(true, true);
        }
        byte[] pngBytes = CapeTextureManager.decodeCloudPayload(
                cape.capePngBase64(), config.cloudMaxCapeSizeBytes()
        );
        capeTextureManager.registerCloudCape(
                uuid, cape.username(), cape.hash(), cape.updatedAt(), true, pngBytes, client
        );
        logger.debug("[AdaptiveCapes] Cloud Sync capa baixada: {}.", uuid);
        return new CapeHandleResult(true, false);
    }

    /**
     * Only players without a loaded remote texture are tried, so a cape already shown is not
     * replaced by an older cached one.
     */
    private void loadCachedFallback(Map<UUID, String> players, class_310 client) {
        int cacheHits = 0;
        for (UUID uuid : players.keySet()) {
            if (!capeTextureManager.hasRemoteTexture(uuid)
                    && capeTextureManager.loadLatestCloudCachedCape(uuid, client)) {
                cacheHits++;
            }
        }
        loadedFromCache += cacheHits;
    }

    /**
     * Nearby players are added first, so they win the capped slots, and putIfAbsent keeps their
     * names over tab-list entries. The size check comes after the put, so the map can reach
     * MAX_BULK_UUIDS + 1.
     */
    private Map<UUID, String> collectPlayers(class_310 client, boolean includeTabList) {
        Map<UUID, String> players = collectNearbyPlayers(client);
        if (includeTabList && client.method_1562() != null) {
            for (class_640 entry : client.method_1562().method_2880()) {
                players.putIfAbsent(entry.method_2966().id(), entry.method_2966().name());
                if (players.size() >= MAX_BULK_UUIDS) {
                    break;
                }
            }
        }
        return players;
    }

    private Map<UUID, String> collectNearbyPlayers(class_310 client) {
        // A LinkedHashMap keeps the iteration order, so the limit in pollNow takes the first
        // players collected.
        Map<UUID, String> players = new LinkedHashMap<>();
        if (client.field_1687 != null) {
            for (class_742 remote : client.field_1687.method_18456()) {
                players.put(remote.method_5667(), remote.method_7334().name());
                if (players.size() >= MAX_BULK_UUIDS) {
                    break;
                }
            }
        }
        return players;
    }

    // Doubles the backoff per failure; after the configured attempts it waits a full minute and starts over.
    private void markUploadFailure(String status, Throwable throwable) {
        apiConnected = false;
        lastUploadStatus = status;
        uploadAttempt++;
        // Example with 3 retry attempts: failures 1 to 3 wait 2000, 4000 and 8000 ms. The fourth
        // waits 60000 ms and resets the counter, while the backoff has reached 32000, so the fifth
        // waits 32000 ms. Only a success restores 2000.
        long retryDelay = uploadAttempt <= config.cloudRetryAttempts()
                ? uploadBackoffMillis
                : 60_000L;
        nextUploadRetryAtMillis = System.currentTimeMillis() + retryDelay;
        uploadBackoffMillis = Math.min(uploadBackoffMillis * 2L, 60_000L);
        if (uploadAttempt > config.cloudRetryAttempts()) {
            uploadAttempt = 0;
        }
        if (throwable == null) {
            logger.warn("[AdaptiveCapes] Cloud Sync upload falhou: {}. Nova tentativa em {} ms.",
                    status, retryDelay);
        } else {
            logger.warn("[AdaptiveCapes] Cloud Sync upload falhou: {}. Nova tentativa em {} ms.",
                    concise(throwable), retryDelay);
        }
    }

    /**
     * Puts the UUID's canonical text form after the trimmed base URL.
     */
    private URI capeUri(UUID uuid) {
        return URI.create(baseUrl() + "/capes/" + uuid);
    }

    private URI cloudBaseUri() {
        return URI.create(baseUrl());
    }

    private URI healthUri() {
        return URI.create(baseUrl() + "/health");
    }

    /**
     * Timeouts below two seconds are raised to two; for example 0 becomes 2 and 15 stays 15.
     */
    private Duration requestTimeout() {
        return Duration.ofSeconds(Math.max(2L, config.cloudRequestTimeoutSeconds()));
    }

    /**
     * Trailing slashes are stripped so that appending "/health" or "/capes/..." never produces a
     * double slash.
     */
    private String baseUrl() {
        String baseUrl = config.cloudBaseUrl().trim();
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    /**
     * Returns null for malformed text, which no map key or expected UUID matches.
     */
    private static UUID validUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Walks to the root cause for a one-line log message, using the class name when there is no
     * message.
     */
    private static String concise(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /**
     * Maps the status code, and for a 400 also the JSON error field, to a user-facing message;
     * unknown codes fall back to a generic text with the number.
     */
    private String uploadFailureStatus(int statusCode, String body) {
        String error = errorCode(body);
        if (statusCode == 400) {
            return switch (error) {
                case "invalid_uuid", "uuid_mismatch" -> "Upload falhou: UUID invalido";
                case "invalid_hash", "hash_mismatch" -> "Upload falhou: hash invalido";
                case "invalid_png_signature", "invalid_png", "missing_capePngBase64",
                     "invalid_base64" -> "Upload falhou: PNG invalido";
                default -> "Upload falhou: requisicao invalida";
            };
        }
        if (statusCode == 404) {
            return "Upload falhou: rota inexistente";
        }
        if (statusCode == 413) {
            return "Upload falhou: capa muito grande";
        }
        if (statusCode == 429) {
            return "Upload falhou: limite de envio";
        }
        return "Upload falhou: HTTP " + statusCode;
    }

    /**
     * Same mapping as uploadFailureStatus for downloads; a null body gives an empty error code,
     * which uses the default branch.
     */
    private String downloadFailureStatus(int statusCode, byte[] body) {
        String error = body == null ? "" : errorCode(new String(body, StandardCharsets.UTF_8));
        if (statusCode == 400) {
            return switch (error) {
                case "invalid_uuid" -> "Download falhou: UUID invalido";
                default -> "Download falhou: requisicao invalida";
            };
        }
        if (statusCode == 404) {
            return "Download falhou: rota inexistente";
        }
        if (statusCode == 413) {
            return "Download falhou: resposta muito grande";
        }
        if (statusCode == 429) {
            return "Cloud indisponivel: limite de requisicoes";
        }
        return "Cloud indisponivel: HTTP " + statusCode;
    }

    /**
     * Returns false for an unparsable body, a missing ok field or ok set to false.
     */
    private boolean responseOk(String body) {
        try {
            JsonObject object = gson.fromJson(body, JsonObject.class);
            return object != null && object.has("ok") && object.get("ok").getAsBoolean();
        } catch (IllegalStateException | JsonParseException exception) {
            return false;
        }
    }

    /**
     * Returns an empty string when there is no error field or the body is not JSON, which sends
     * the callers' switches to their default branch.
     */
    private String errorCode(String body) {
        try {
            JsonObject object = gson.fromJson(body, JsonObject.class);
            if (object == null || !object.has("error")) {
                return "";
            }
            return object.get("error").getAsString();
        } catch (IllegalStateException | JsonParseException exception) {
            return "";
        }
    }

    /**
     * Adds ": timeout" only when the root cause is an HTTP timeout; other failures keep just the
     * prefix.
     */
    private static String throwableStatus(String prefix, Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        if (current instanceof HttpTimeoutException || current instanceof HttpConnectTimeoutException) {
            return prefix + ": timeout";
        }
        return prefix;
    }

    /**
     * Uses nanoTime for the latency so wall-clock changes cannot affect it; the result is clamped
     * at zero.
     */
    private static long elapsedMillis(long startedAtNanos) {
        return Math.max(0L, Duration.ofNanos(System.nanoTime() - startedAtNanos).toMillis());
    }

    /**
     * detected means a visible cape is registered or shown; cacheHit means it came from the disk
     * cache.
     */
    private record CapeHandleResult(boolean detected, boolean cacheHit) {
    }
}
