/*
 * Wraps the minimap update loop so that each region image fetched is recorded against its region,
 * and each tile upload first asks RegionUploadTracker whether it can be skipped. Logging out and
 * generating a new texture id both clear the destination stamps, because earlier uploads no longer
 * describe the texture. Every injection declares require = 1, so Mixin fails to apply this class
 * if a target is not found.
 */
package com.bridevik.mixin;

import com.bridevik.RegionUploadTracker;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ftb.mods.ftbchunks.client.map.MapRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds only rendered-region provenance and exact source-to-destination upload stamps to the
 * existing minimap update loop.
 */
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.FTBChunksClient", remap = false)
public abstract class FTBChunksClientMixin {
    @Redirect(method = "updateMinimapIfNeeded",
              at = @At(value = "INVOKE",
                       target = "Ldev/ftb/mods/ftbchunks/client/map/MapRegion;getRenderedMapImage()Lcom/mojang/blaze3d/platform/NativeImage;",
                       remap = false),
              require = 1, remap = false)
    private NativeImage ftbcpf$track(MapRegion region) {
        // Returns the fetched image unchanged; recording it lets planUpload find the owning region
        // and its generation.
        return (NativeImage) RegionUploadTracker.noteRegionImage(region, region.getRenderedMapImage());
    }

    @Redirect(method = "updateMinimapIfNeeded",
              at = @At(value = "INVOKE",
                       target = "Lcom/mojang/blaze3d/platform/NativeImage;upload(IIIIIIIZZZZ)V",
                       remap = false),
              require = 1, remap = false)
    private void ftbcpf$upload(NativeImage image, int level, int destinationX, int destinationY,
                               int sourceX, int sourceY, int width, int height,
                               boolean blur, boolean clamp, boolean mipmap, boolean close) {
        long plannedUpload = RegionUploadTracker.planUpload(image, level, destinationX, destinationY,
                sourceX, sourceY, width, height, blur, clamp, mipmap, close);
        // A zero plan means every destination tile already holds this exact content.
        if (plannedUpload != 0L) {
            // Any nonzero plan forwards the original arguments untouched, including close. A
            // request with zero width and height packs to 0 and is skipped as well.
            image.upload(level, destinationX, destinationY, sourceX, sourceY, width, height,
                    blur, clamp, mipmap, close);
        }
    }

    @Inject(method = "loggedOut", at = @At("HEAD"), require = 1, remap = false)
    private void ftbcpf$logout(CallbackInfo ci) {
        // Runs at the head, before the logout logic.
        RegionUploadTracker.resetMinimap();
    }

    @Inject(method = "generateTextureId", at = @At("HEAD"), require = 1, remap = false)
    private void ftbcpf$newTexture(CallbackInfoReturnable<Integer> cir) {
        // Runs before the new id is generated, so no stamp from the old texture can match uploads
        // to the new one.
        RegionUploadTracker.resetMinimap();
    }
}
