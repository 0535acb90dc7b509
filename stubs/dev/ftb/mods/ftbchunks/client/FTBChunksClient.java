package dev.ftb.mods.ftbchunks.client;

import dev.ftb.mods.ftbchunks.client.map.MapRegion;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for FTB Chunks' client: fills the 15x15-chunk minimap from the regions around the player.
 */
public class FTBChunksClient {
    private final Map<Long, MapRegion> regions = new HashMap<>();
    private int textureId;

    public void updateMinimapIfNeeded(int chunkX, int chunkZ, boolean blur) {
        for (int mz = 0; mz < 15; mz++) {
            for (int mx = 0; mx < 15; mx++) {
                int ox = chunkX + mx - 7;
                int oz = chunkZ + mz - 7;
                getRegion(ox >> 5, oz >> 5).getRenderedMapImage().upload(0, mx * 16, mz * 16,
                        (ox & 31) * 16, (oz & 31) * 16, 16, 16, blur, false, false, false);
            }
        }
    }

    public MapRegion getRegion(int regionX, int regionZ) {
        return regions.computeIfAbsent(((long) regionX << 32) | (regionZ & 0xFFFF_FFFFL), key -> new MapRegion());
    }

    public void loggedOut() {
        regions.clear();
    }

    public int generateTextureId() {
        return ++textureId;
    }
}
