/*
 * Adds a UUID slot to each class_10055 instance through the AdaptiveCapeRenderState interface, so
 * code holding such a state can store the value and read it back by casting.
 */
package com.zenvevio.mixin;

import com.zenvevio.cape.AdaptiveCapeRenderState;

import java.util.UUID;

import net.minecraft.class_10055;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_10055.class)
public abstract class PlayerEntityRenderStateMixin implements AdaptiveCapeRenderState {
    @Unique
    private UUID zenvevio$capeUuid;

    @Override
    public UUID zenvevio$getCapeUuid() {
        return this.zenvevio$capeUuid;
    }

    @Override
    public void zenvevio$setCapeUuid(UUID capeUuid) {
        this.zenvevio$capeUuid = capeUuid;
    }
}
