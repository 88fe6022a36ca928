/*
 * Talks to an HTTP relay configured in CapeConfig. It POSTs the local cape and GETs other players'
 * capes at base/capes/uuid, both asynchronously on one shared HttpClient. Upload outcomes go into
 * two volatile fields that callers read through lastUploadStatus and lastUploadAtMillis. Downloads
 * send the hash CapeTextureManager already holds; handleDownloadResponse then filters status
 * codes, parses a CapeRelayDto, checks its UUID, and gives the texture manager a hidden cape, a
 * cached cape or a decoded payload. Neither request is sent unless configured() is true.
 */
package com.zenvevio.network;

import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import net.minecraft.class_310;

import org.slf4j.Logger;

public final class CapeSyncService {
    /**
     * The connect timeout is set once on the client, while the 4 second request timeout is set on
     * each request and covers waiting for the response.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(2);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(4);
    private static final String USER_AGENT = "AdaptiveCapes/1.0";

    private final Logger logger;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final HttpClient httpClient;
    private final Gson gson = new Gson();
    /**
     * volatile because the async completion handlers write these fields on HttpClient executor
     * threads while callers read them from other threads.
     */
    private volatile String lastUploadStatus = "Nunca enviado";
    /**
     * Stays zero until the first upload that gets a 2xx reply, because only that branch sets it.
     */
    private volatile long lastUploadAtMillis;

    public CapeSyncService(Logger logger, CapeConfig config, CapeTextureManager capeTextureManager) {
        this.logger = logger;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
    }

    public boolean configured() {
        return this.config.hasHttpRelayConfigured();
    }

    public String lastUploadStatus() {
        return this.lastUploadStatus;
    }

    public long lastUploadAtMillis() {
        return this.lastUploadAtMillis;
    }

    /**
     * Fixed help text listing the properties and the two routes the relay must serve; the JSON
     * shape it shows matches CapeRelayDto's fields.
     */
    public String relayInstructions() {
        return """
                AdaptiveCapes HTTP Relay
                Configure adaptivecapes.properties:
                syncEnabled=true
                syncMode=HTTP_RELAY
                syncBaseUrl=<endereco-do-seu-relay>

                Rotas obrigatorias:
                POST /capes/{uuid}
                GET /capes/{uuid}

                JSON:
                {"uuid":"...","hash":"...","visible":true,"compressedPngBase64":"..."}
                """;
    }

    public void upload(UUID uuid, CapeTextureManager.CapeSyncPayload payload) {
        // Returns silently when there is nothing to send or no relay, leaving lastUploadStatus
        // unchanged.
        if (uuid == null || payload == null || !this.configured()) {
            return;
        }

        HttpRequest request;
        // URI.create and the request builder throw IllegalArgumentException for a malformed
        // syncBaseUrl; catching it here means a bad config only sets the status and logs.
        try {
            request = HttpRequest.newBuilder(this.capeUri(uuid))
                    .timeout(REQUEST_TIMEOUT)
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(this.gson.toJson(new CapeRelayDto(uuid, payload)), StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException exception) {
            this.lastUploadStatus = "falha: URL invalida";
            this.logger.warn("[AdaptiveCapes] Relay HTTP invalido.", exception);
            return;
        }

        // The response body is discarded and only the status code matters: any 2xx such as 204
        // counts as success, while 199 or 300 are failures.
        this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, throwable) -> {
                    if (throwable != null) {
                        // The status keeps only the innermost cause's message, while the full
                        // throwable goes to the log.
                        this.lastUploadStatus = "falha: " + concise(throwable);
                        this.logger.warn("[AdaptiveCapes] Falha ao enviar capa via HTTP relay.", throwable);
                        return;
                    }

                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        this.lastUploadAtMillis = System.currentTimeMillis();
                        this.lastUploadStatus = "sucesso";
                    } else {
                        this.lastUploadStatus = "falha: HTTP " + response.statusCode();
                        this.logger.warn("[AdaptiveCapes] Relay HTTP recusou upload da capa: status {}.", response.statusCode());
                    }
                });
    }

    public void requestCape(UUID uuid, class_310 client) {
        if (uuid == null || !this.configured()) {
            return;
        }

        // A blank hash requests the plain path; otherwise the URL-encoded hash is appended as
        // knownHash, for example base/capes/uuid?knownHash=abc.
        String knownHash = this.capeTextureManager.remoteHash(uuid);
        HttpRequest request;
        try {
            URI uri = knownHash.isBlank()
                    ? this.capeUri(uuid)
                    : URI.create(this.capeUri(uuid) + "?knownHash=" + URLEncoder.encode(knownHash, StandardCharsets.UTF_8));
            request = HttpRequest.newBuilder(uri)
                    .timeout(REQUEST_TIMEOUT)
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            this.logger.warn("[AdaptiveCapes] Relay HTTP invalido.", exception);
            return;
        }

        // Any failure, including a timeout or an exception thrown inside handleDownloadResponse,
        // reaches exceptionally and is only logged at debug level.
        this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenAccept(response -> this.handleDownloadResponse(uuid, response, client))
                .exceptionally(throwable -> {
                    this.logger.debug("[AdaptiveCapes] Falha ao buscar capa via HTTP relay para {}: {}.", uuid, concise(throwable));
                    return null;
                });
    }

    private void handleDownloadResponse(UUID uuid, HttpResponse<String> response, class_310 client) {
        // 204 and 304 return without logging or touching the texture manager, and 404 just below
        // is handled the same way.
        if (response.statusCode() == 204 || response.statusCode() == 304) {
            return;
        }

        if (response.statusCode() == 404) {
            return;
        }

        // Any other non-2xx code, for example 500 or 301, is logged at debug level and dropped.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            this.logger.debug("[AdaptiveCapes] Relay HTTP retornou status {} para {}.", response.statusCode(), uuid);
            return;
        }

        CapeRelayDto dto;
        try {
            // An empty body makes Gson return null, which the check below catches.
            dto = this.gson.fromJson(response.body(), CapeRelayDto.class);
        } catch (JsonParseException exception) {
            this.logger.warn("[AdaptiveCapes] Relay HTTP retornou JSON invalido para {}.", uuid, exception);
            return;
        }

        // Rejects a record for a different player; an empty or unparsable uuid also fails
        // sameUuid.
        if (dto == null || !dto.sameUuid(uuid)) {
            this.logger.warn("[AdaptiveCapes] Relay HTTP retornou UUID invalido para {}.", uuid);
            return;
        }

        // A hidden cape is registered with an empty byte array and the relay's hash, before the
        // blank-hash check, so hiding still applies when the hash is blank.
        if (!dto.visible()) {
            this.capeTextureManager.registerSyncedCape(uuid, false, dto.hash(), new byte[0], client);
            return;
        }

        // A visible cape needs a hash, because both shortcuts below compare against it.
        if (dto.hash().isBlank()) {
            this.logger.debug("[AdaptiveCapes] Relay HTTP retornou capa sem hash para {}.", uuid);
            return;
        }

        // Skips decoding when this exact hash is already recorded and a remote texture is present.
        if (dto.hash().equals(this.capeTextureManager.remoteHash(uuid)) && this.capeTextureManager.hasRemoteTexture(uuid)) {
            return;
        }

        // A cached copy for this hash avoids decoding; if loadCachedCape returns false, control
        // falls through to decoding the payload.
        if (this.capeTextureManager.hasCachedCape(uuid, dto.hash())
                && this.capeTextureManager.loadCachedCape(uuid, dto.hash(), client)) {
            return;
        }

        // decodeRelayPayload can throw IllegalArgumentException or IOException; either way the
        // failure is logged and registerSyncedCape is not called.
        try {
            this.capeTextureManager.registerSyncedCape(
                    uuid,
                    true,
                    dto.hash(),
                    CapeTextureManager.decodeRelayPayload(dto.compressedPngBase64()),
                    client
            );
        } catch (IllegalArgumentException | IOException exception) {
            this.logger.warn("[AdaptiveCapes] Relay HTTP retornou payload invalido para {}.", uuid, exception);
        }
    }

    /**
     * Trims the configured base and strips every trailing slash, so "base//" becomes "base" and
     * the result is base/capes/ followed by the UUID's toString form.
     */
    private URI capeUri(UUID uuid) {
        String baseUrl = this.config.syncBaseUrl().trim();
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        return URI.create(baseUrl + "/capes/" + uuid);
    }

    /**
     * Walks to the innermost cause, because async failures can arrive wrapped, for example in a
     * CompletionException. Returns that cause's message, or its simple class name when the message
     * is null or blank.
     */
    private static String concise(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }

        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }
}
