package net.neoforged.api.distmarker;

/**
 * Stand-in for NeoForge's {@code Dist}: the side a mod runs on.
 */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
