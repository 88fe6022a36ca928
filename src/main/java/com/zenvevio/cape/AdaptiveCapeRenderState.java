package com.zenvevio.cape;

import java.util.UUID;

/**
 * Implemented on the player render state by PlayerEntityRenderStateMixin.
 */
public interface AdaptiveCapeRenderState {
    UUID zenvevio$getCapeUuid();

    void zenvevio$setCapeUuid(UUID capeUuid);
}
