/*
 * Runs at the tail of class_1007.method_62604, after that method has filled a class_10055 from a
 * class_11890, and overwrites cape-related fields with data from CapeTextureManager. It first
 * stamps the player's UUID into the state. With no manager or no visible cape, it only clears
 * field_53532, and only when field_53418 matches class_1802.field_8833. With a visible cape, it
 * puts either the elytraTextureFor texture or the textureFor texture into field_53520.
 */
package com.zenvevio.mixin;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.AdaptiveCapeRenderState;
import com.zenvevio.cape.CapeTextureManager;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_12079;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class PlayerEntityRendererMixin {
    @Inject(
            method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V",
            at = @At("TAIL")
    )
    private void zenvevio$copyCapeIdentity(
            class_11890 player,
            class_10055 state,
            float tickDelta,
            CallbackInfo callbackInfo
    ) {
        // The cast succeeds because PlayerEntityRenderStateMixin makes class_10055 implement
        // AdaptiveCapeRenderState.
        AdaptiveCapeRenderState capeState = (AdaptiveCapeRenderState) state;
        capeState.zenvevio$setCapeUuid(player.method_5667());

        CapeTextureManager textureManager = AdaptiveCapesMod.capeTextureManager();
        // A null manager is handled the same way as a player without a visible cape.
        if (textureManager == null || !textureManager.hasVisibleCape(player.method_5667())) {
            if (state.field_53418.method_31574(class_1802.field_8833)) {
                state.field_53532 = false;
            }

            return;
        }

        if (state.field_53418.method_31574(class_1802.field_8833)) {
            class_2960 elytraTexture = textureManager.elytraTextureFor(player.method_5667());
            if (elytraTexture != null) {
                // The class_8685 is rebuilt with four components copied from the old one,
                // replacing only the third with elytraTexture passed twice; a null texture keeps
                // the old value but still clears field_53532.
                state.field_53520 = new class_8685(
                        state.field_53520.comp_1626(),
                        state.field_53520.comp_1627(),
                        new class_12079.class_10726(elytraTexture, elytraTexture),
                        state.field_53520.comp_1629(),
                        state.field_53520.comp_1630()
                );
            }

            state.field_53532 = false;
            return;
        }

        // A null texture leaves the state exactly as method_62604 filled it, including
        // field_53532.
        class_2960 textureId = textureManager.textureFor(player.method_5667());
        if (textureId == null) {
            return;
        }

        // Here the second component is the one replaced, and field_53532 is then forced true.
        state.field_53520 = new class_8685(
                state.field_53520.comp_1626(),
                new class_12079.class_10726(textureId, textureId),
                state.field_53520.comp_1628(),
                state.field_53520.comp_1629(),
                state.field_53520.comp_1630()
        );
        state.field_53532 = true;
    }
}
