/*
 * Decides whether a minimap tile upload can be skipped because the destination already holds
 * identical pixels. Regions and their images are held weakly, and each region carries a generation
 * that rises whenever it is re-rendered or gets a different image. planUpload compares each
 * 16-pixel destination tile a request covers against a stamp of what was last uploaded there: a
 * full match returns 0, and anything else rewrites the stamps and returns the packed size.
 * resetMinimap must run whenever the destination texture is replaced, and one lock guards all
 * state.
 */
package com.bridevik;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.WeakHashMap;

/**
 * Thread-safe provenance ledger for FTB Chunks minimap tile uploads.
 */
public final class RegionUploadTracker {
    /**
     * The destination is a 15 by 15 grid of 16-pixel tiles, so DESTINATION_LIMIT of 240 is its
     * width in pixels, while SOURCE_LIMIT bounds source coordinates.
     */
    private static final int TILE_COLUMNS = 15;
    private static final int TILE_COUNT = TILE_COLUMNS * TILE_COLUMNS;
    private static final int TILE_SIZE = 16;
    private static final int DESTINATION_LIMIT = 240;
    private static final int SOURCE_LIMIT = 512;
    private static final Object LOCK = new Object();
    /**
     * Keys are weak, so entries drop out once nothing else uses them; IMAGES maps an image back to
     * the region that produced it.
     */
    private static final WeakHashMap<Object, RegionState> REGIONS = new WeakHashMap<>();
    private static final WeakHashMap<Object, WeakReference<Object>> IMAGES = new WeakHashMap<>();
    /**
     * Holds one stamp per destination tile, indexed by tileIndex; a null entry matches nothing and
     * forces a full upload.
     */
    private static final Stamp[] DESTINATIONS = new Stamp[TILE_COUNT];

    private static final class RegionState {
        /**
         * Starts at 1 and only increases, so a stamp taken before a re-render or an image swap no
         * longer matches.
         */
        long generation = 1L;
        WeakReference<Object> image;
    }

    private record Stamp(WeakReference<Object> image, long generation, int x, int y,
                         boolean blur, boolean clamp, boolean mipmap, boolean close) {
    }

    public static void markRegionRendered(Object region) {
        if (region == null) {
            return;
        }

        synchronized (LOCK) {
            // The renderer has just completed on this exact region object. Keep the region weakly
            // referenced and advance the generation used to validate future texture content.
            REGIONS.computeIfAbsent(region, ignored -> new RegionState()).generation++;
        }
    }

    public static Object noteRegionImage(Object region, Object image) {
        if (region == null || image == null) {
            return image;
        }

        synchronized (LOCK) {
            RegionState state = REGIONS.computeIfAbsent(region, ignored -> new RegionState());
            // A new or replaced image bumps the generation to invalidate earlier stamps, while
            // fetching the same image again changes nothing.
            if (state.image == null || state.image.get() != image) {
                state.image = new WeakReference<>(image);
                state.generation++;
            }
            IMAGES.put(image, new WeakReference<>(region));
        }
        return image;
    }

    public static long planUpload(Object image, int level, int destinationX, int destinationY,
                                  int sourceX, int sourceY, int width, int height,
                                  boolean blur, boolean clamp, boolean mipmap, boolean close) {
        // Width goes in the high 32 bits and height in the low 32; 16 by 32 packs to (16 << 32) |
        // 32, which is nonzero for any positive size.
        long fullUpload = pack(width, height);
        if (!canUseStampCache(image, level, destinationX, destinationY, sourceX, sourceY,
                width, height, close)) {
            return fullUpload;
        }

        synchronized (LOCK) {
            WeakReference<Object> owner = IMAGES.get(image);
            Object region = owner != null ? owner.get() : null;
            RegionState state = REGIONS.get(region);
            if (state == null) {
                // Without rendered-generation provenance this image cannot be trusted as unchanged.
                return fullUpload;
            }

            // For example, a 32 by 16 upload at destination (32, 48) checks tiles 47 and 48
            // against source x offsets of sourceX and sourceX + 16.
            boolean allTilesMatch = true;
            for (int sourceYOffset = 0; sourceYOffset < height; sourceYOffset += TILE_SIZE) {
                for (int sourceXOffset = 0; sourceXOffset < width; sourceXOffset += TILE_SIZE) {
                    int index = tileIndex(destinationX + sourceXOffset, destinationY + sourceYOffset);
                    Stamp stamp = DESTINATIONS[index];
                    allTilesMatch &= stamp != null
                            && stamp.image.get() == image
                            && stamp.generation == state.generation
                            && stamp.x == sourceX + sourceXOffset
                            && stamp.y == sourceY + sourceYOffset
                            && stamp.blur == blur
                            && stamp.clamp == clamp
                            && stamp.mipmap == mipmap
                            && stamp.close == close;
                }
            }

            if (allTilesMatch) {
                return 0L;
            }

            // On any mismatch, every covered tile is restamped with the current generation,
            // including tiles that matched, and the caller performs the full upload.
            for (int sourceYOffset = 0; sourceYOffset < height; sourceYOffset += TILE_SIZE) {
                for (int sourceXOffset = 0; sourceXOffset < width; sourceXOffset += TILE_SIZE) {
                    int index = tileIndex(destinationX + sourceXOffset, destinationY + sourceYOffset);
                    DESTINATIONS[index] = new Stamp(new WeakReference<>(image), state.generation,
                            sourceX + sourceXOffset, sourceY + sourceYOffset, blur, clamp, mipmap, close);
                }
            }
            return fullUpload;
        }
    }

    public static void resetMinimap() {
        synchronized (LOCK) {
            // Called before a new minimap texture ID is generated and on logout. Clearing all 225
            // destination stamps prevents an id reused with different content from being skipped.
            Arrays.fill(DESTINATIONS, null);
        }
    }

    public static void clearForTests() {
        synchronized (LOCK) {
            REGIONS.clear();
            IMAGES.clear();
            Arrays.fill(DESTINATIONS, null);
        }
    }

    private static boolean canUseStampCache(Object image, int level, int destinationX, int destinationY,
                                            int sourceX, int sourceY, int width, int height,
                                            boolean close) {
        // Only level-0 uploads with positive sizes that do not close the image qualify. OR-ing the
        // six values keeps every low bit set by any of them, so the remainder is zero only when
        // all are multiples of 16.
        return image != null
                && level == 0
                && !close
                && width > 0
                && height > 0
                && ((destinationX | destinationY | sourceX | sourceY | width | height) % TILE_SIZE) == 0
                && fits(destinationX, width, DESTINATION_LIMIT)
                && fits(destinationY, height, DESTINATION_LIMIT)
                && fits(sourceX, width, SOURCE_LIMIT)
                && fits(sourceY, height, SOURCE_LIMIT);
    }

    private static boolean fits(int origin, int extent, int limit) {
        // Written as origin <= limit - extent so origin + extent cannot overflow; with limit 240
        // and extent 16, origins up to 224 pass.
        return origin >= 0 && extent > 0 && origin <= limit - extent;
    }

    private static int tileIndex(int destinationX, int destinationY) {
        // Tiles are numbered row by row, so destination (32, 48) maps to 3 * 15 + 2 = 47.
        return (destinationY / TILE_SIZE) * TILE_COLUMNS + (destinationX / TILE_SIZE);
    }

    private static long pack(int width, int height) {
        return ((long) width << 32) | (height & 0xFFFF_FFFFL);
    }
}
