/*
 * Carries one player's cape record in plain string, boolean and long fields suited to JSON. It is
 * built either empty or from a UUID and a CapeTextureManager.CapeCloudPayload. Each String getter
 * returns an empty string in place of null.
 */
package com.zenvevio.network;

import com.zenvevio.cape.CapeTextureManager;

import java.util.Base64;
import java.util.UUID;

public final class CapeCloudDto {
    private String uuid = "";
    private String username = "";
    private String hash = "";
    private boolean visible;
    private String capePngBase64 = "";
    private long updatedAt;

    public CapeCloudDto() {
    }

    public CapeCloudDto(UUID uuid, CapeTextureManager.CapeCloudPayload payload) {
        this.uuid = uuid == null ? "" : uuid.toString();
        // With a null payload the record is blank and not visible, and updatedAt falls back to the
        // current time in milliseconds.
        this.username = payload == null ? "" : payload.username();
        this.hash = payload == null ? "" : payload.hash();
        this.visible = payload != null && payload.visible();
        // The PNG bytes are stored as a standard Base64 string so they fit in a JSON text field.
        this.capePngBase64 = payload == null ? "" : Base64.getEncoder().encodeToString(payload.capePng());
        this.updatedAt = payload == null ? System.currentTimeMillis() : payload.updatedAt();
    }

    public String uuid() {
        return this.uuid == null ? "" : this.uuid;
    }

    /**
     * Throws IllegalArgumentException when uuid is empty or malformed, because UUID.fromString
     * rejects such input.
     */
    public UUID parsedUuid() {
        return UUID.fromString(this.uuid());
    }

    public String username() {
        return this.username == null ? "" : this.username;
    }

    public String hash() {
        return this.hash == null ? "" : this.hash;
    }

    public boolean visible() {
        return this.visible;
    }

    public String capePngBase64() {
        return this.capePngBase64 == null ? "" : this.capePngBase64;
    }

    public long updatedAt() {
        return this.updatedAt;
    }
}
