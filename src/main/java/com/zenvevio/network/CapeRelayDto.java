/*
 * Holds the JSON body exchanged with the HTTP relay for one player's cape: UUID string, hash,
 * visibility and Base64 compressed PNG, built from a CapeTextureManager.CapeSyncPayload. Getters
 * return empty strings in place of null, and sameUuid compares a parsed UUID without throwing.
 */
package com.zenvevio.network;

import com.zenvevio.cape.CapeTextureManager;

import java.util.Base64;
import java.util.UUID;

public final class CapeRelayDto {
    private String uuid = "";
    private String hash = "";
    private boolean visible;
    private String compressedPngBase64 = "";

    public CapeRelayDto() {
    }

    public CapeRelayDto(UUID uuid, CapeTextureManager.CapeSyncPayload payload) {
        this.uuid = uuid == null ? "" : uuid.toString();
        // A null payload yields blank strings and visible false.
        this.hash = payload == null ? "" : payload.hash();
        this.visible = payload != null && payload.visible();
        this.compressedPngBase64 = payload == null ? "" : Base64.getEncoder().encodeToString(payload.compressedPng());
    }

    public String uuid() {
        return this.uuid == null ? "" : this.uuid;
    }

    public UUID parsedUuid() {
        return UUID.fromString(this.uuid());
    }

    public String hash() {
        return this.hash == null ? "" : this.hash;
    }

    public boolean visible() {
        return this.visible;
    }

    public String compressedPngBase64() {
        return this.compressedPngBase64 == null ? "" : this.compressedPngBase64;
    }

    /**
     * Returns false for a null argument or an unparsable uuid, so a malformed relay reply counts
     * as a mismatch instead of raising an exception.
     */
    public boolean sameUuid(UUID expectedUuid) {
        if (expectedUuid == null) {
            return false;
        }

        try {
            return expectedUuid.equals(this.parsedUuid());
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
