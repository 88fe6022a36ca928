/*
 * Holds a list of CapeCloudDto entries; capes() returns an empty list instead of null.
 */
package com.zenvevio.network;

import java.util.List;

public final class CapeCloudBulkResponse {
    private List<CapeCloudDto> capes = List.of();

    public List<CapeCloudDto> capes() {
        return capes == null ? List.of() : capes;
    }
}
