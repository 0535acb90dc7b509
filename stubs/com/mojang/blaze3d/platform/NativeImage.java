package com.mojang.blaze3d.platform;

/**
 * Stand-in for Minecraft's {@code NativeImage}. There is no GPU here, so an upload only counts
 * itself in {@link #uploads}: that count is what the mod let through.
 */
public class NativeImage {
    public static int uploads;

    public void upload(int level, int destinationX, int destinationY, int sourceX, int sourceY,
                       int width, int height, boolean blur, boolean clamp, boolean mipmap, boolean close) {
        // The close flag is ignored here, unlike Minecraft's NativeImage, which closes the image
        // after uploading when it is set.
        uploads++;
    }
}
