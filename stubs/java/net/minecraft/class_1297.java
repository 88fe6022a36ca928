// Stand-in for Minecraft's class_1297 (Entity): only its UUID.
package net.minecraft;

import java.util.UUID;

public abstract class class_1297 {
    private final UUID uuid;

    protected class_1297(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID method_5667() {
        return uuid;
    }
}
