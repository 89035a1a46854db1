/*
 * Test-only mixin (spa_packs_test.mixins.json, audited by the mod's MixinAudit): one hook finds its
 * spot, the other finds nothing and may (require = 0), as a hook into another mod's changed code.
 */
package com.seldania.spapacks.audit.mixin;

import com.seldania.spapacks.audit.Target;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Target.class, remap = false)
abstract class TargetMixin {
    @Inject(method = "here", at = @At("HEAD"))
    private void spaPacks$here(CallbackInfo ci) {}

    @Inject(method = "gone", at = @At("HEAD"), require = 0)
    private void spaPacks$gone(CallbackInfo ci) {}
}
