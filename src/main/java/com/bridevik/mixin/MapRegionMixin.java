package com.bridevik.mixin;

import com.bridevik.RegionUploadTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports that a region has been rendered into its CPU bitmap, while still weakly tracking the
 * region object.
 */
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.map.MapRegion", remap = false)
public abstract class MapRegionMixin {
    /**
     * Advances the region generation after its image is re-rendered, so earlier stamps no longer
     * match and the next upload runs.
     */
    @Inject(method = "afterImageRenderTask()V", at = @At("HEAD"), require = 1, remap = false)
    private void ftbcpf$invalidate(CallbackInfo ci) {
        RegionUploadTracker.markRegionRendered(this);
    }
}
