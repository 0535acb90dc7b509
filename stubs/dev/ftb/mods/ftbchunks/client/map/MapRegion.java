package dev.ftb.mods.ftbchunks.client.map;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Stand-in for FTB Chunks' {@code MapRegion}: one 512x512 region bitmap.
 */
public class MapRegion {
    private final NativeImage renderedMapImage = new NativeImage();

    public NativeImage getRenderedMapImage() {
        return renderedMapImage;
    }

    /** Called by FTB Chunks once the region bitmap has been redrawn. */
    public void afterImageRenderTask() {
    }
}
