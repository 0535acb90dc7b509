/*
 * Calls RegionUploadTracker.planUpload directly with plain objects as region and image, and
 * expects 0 where an upload may be skipped and nonzero where it must go through. Each test starts
 * from a cleared tracker with the image noted for the region.
 */
package com.bridevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules by which RegionUploadTracker lets an upload be skipped.
 */
class RegionUploadTrackerTest {
    private final Object region = new Object();
    private final Object image = new Object();

    @BeforeEach
    void noteImage() {
        RegionUploadTracker.clearForTests();
        RegionUploadTracker.noteRegionImage(region, image);
    }

    private static long plan(Object image, int level, int destination, int source,
                             boolean blur, boolean clamp, boolean mipmap, boolean close) {
        return RegionUploadTracker.planUpload(image, level, destination, destination, source, source,
                16, 16, blur, clamp, mipmap, close);
    }

    @Test
    void uploadsItCannotVouchForAlwaysGoThrough() {
        // Run twice, so whatever the first round records still cannot turn any of these into a
        // skip.
        for (int round = 0; round < 2; round++) {
            assertNotEquals(0L, plan(image, 1, 0, 0, false, false, false, false));
            assertNotEquals(0L, plan(image, 0, 0, 0, false, false, false, true));
            // 8 is not a multiple of 16, so the destination is off the tile grid.
            assertNotEquals(0L, plan(image, 0, 8, 0, false, false, false, false));
            // 240 is one tile past 224 (14 × 16), the last destination the minimap loop in
            // FTBChunksClient produces.
            assertNotEquals(0L, plan(image, 0, 240, 0, false, false, false, false));
            assertNotEquals(0L, plan(image, 0, 0, 512, false, false, false, false));
            assertNotEquals(0L, plan(new Object(), 0, 0, 0, false, false, false, false));
        }
    }

    @Test
    void changedFlagsSourceOrImageUploadAgain() {
        // The first upload is recorded; each later call changes one argument of the call before
        // it.
        plan(image, 0, 0, 0, false, false, false, false);
        assertEquals(0L, plan(image, 0, 0, 0, false, false, false, false));
        assertNotEquals(0L, plan(image, 0, 0, 0, true, false, false, false));
        assertNotEquals(0L, plan(image, 0, 0, 0, true, true, false, false));
        assertNotEquals(0L, plan(image, 0, 0, 0, true, true, true, false));
        assertNotEquals(0L, plan(image, 0, 0, 16, true, true, true, false));
        // Noting another image and then this one again must drop the record, so a repeat of the
        // previous call still uploads.
        RegionUploadTracker.noteRegionImage(region, new Object());
        RegionUploadTracker.noteRegionImage(region, image);
        assertNotEquals(0L, plan(image, 0, 0, 16, true, true, true, false));
    }
}
