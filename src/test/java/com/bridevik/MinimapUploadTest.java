/*
 * Counts the 16x16 tiles that reach NativeImage.upload when the minimap refreshes at chunk (100,
 * 100), after each kind of change: no change, a redrawn region, a new texture id and a logout.
 */
package com.bridevik;

import static net.neoforged.fml.loading.StandInClient.call;
import static net.neoforged.fml.loading.StandInClient.uploads;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import net.neoforged.fml.loading.StandInClient;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mod's jobs on the stand-in client, with both mixins applied by Mixin.
 */
class MinimapUploadTest {
    private Object client;

    /**
     * launch returns the same loader after its first call, and RegionUploadTracker (not under
     * dev.ftb.) comes from the parent loader, so clearing it keeps state from passing between
     * tests.
     */
    @BeforeEach
    void joinAt100() throws Exception {
        RegionUploadTracker.clearForTests();
        client = StandInClient.launch("com.bridevik.BrideVik")
                .loadClass("dev.ftb.mods.ftbchunks.client.FTBChunksClient").getConstructor().newInstance();
        assertEquals(225, uploads(client, 100, 100));
    }

    @Test
    void unchangedViewIsNotUploadedAgain() throws Exception {
        assertEquals(0, uploads(client, 100, 100));
    }

    @Test
    void redrawnRegionUploadsOnlyItsOwnTiles() throws Exception {
        // Region (3, 3) spans chunks 96 to 127 and the view spans 93 to 107, so 12 × 12 = 144
        // tiles are in view.
        call(call(client, "getRegion", 3, 3), "afterImageRenderTask");
        assertEquals(144, uploads(client, 100, 100));
    }

    @Test
    void newTextureAndLogoutUploadEveryTile() throws Exception {
        call(client, "generateTextureId");
        assertEquals(225, uploads(client, 100, 100));
        // Fetched before loggedOut empties the region map; 100 >> 5 = 3, so this image holds the
        // player's chunk.
        Object region = call(client, "getRegion", 3, 3);
        Object image = call(region, "getRenderedMapImage");
        call(client, "loggedOut");
        // The tile at the player's chunk would upload again.
        assertNotEquals(0L, RegionUploadTracker.planUpload(image, 0, 112, 112, 64, 64, 16, 16,
                false, false, false, false));
    }
}
