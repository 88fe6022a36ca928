// Stand-in for Minecraft's class_1657 (PlayerEntity): a UUID and a game profile.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_11890 {
    private final GameProfile profile;

    protected class_1657(GameProfile profile) {
        super(profile.id());
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }
}
