// Stand-in for Minecraft's class_3222 (ServerPlayerEntity): a player on the in-process server.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 extends class_1657 {
    private final class_3218 world;

    public class_3222(class_3218 world, GameProfile profile) {
        super(profile);
        this.world = world;
    }

    public class_3218 method_51469() {
        return world;
    }
}
