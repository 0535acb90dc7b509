package com.bridevik;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

/**
 * Client-side entry point for FTB Chunks Performance Fix.
 *
 * <p>The only behavior is a narrow minimap texture-upload optimization.</p>
 */
@Mod(value = BrideVik.MOD_ID, dist = Dist.CLIENT)
public final class BrideVik {
    /**
     * Must match the mod id declared in the NeoForge mod metadata.
     */
    public static final String MOD_ID = "bridevik";

}
