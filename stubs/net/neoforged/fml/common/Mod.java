package net.neoforged.fml.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.neoforged.api.distmarker.Dist;

/**
 * Stand-in for NeoForge's {@code @Mod}: marks a mod's entry class with its mod id and sides.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Mod {
    String value();

    Dist[] dist();
}
