/*
 * Maps hardware signals to "fire_tv", "android_tv", "android_tablet", "android_phone" or
 * "unknown", checked in a fixed order so the most specific TV signal wins over screen size.
 */
package com.renrelix.tvking_device;

/** Règles pures : TV la plus explicite gagne ; téléphone/tablette doivent être tactiles. */
public final class DeviceHardwareKind {

    private DeviceHardwareKind() {
    }

    public static String classify(
            boolean amazonFireTvFeature,
            boolean uiModeTelevision,
            boolean leanbackFeature,
            boolean touchscreenFeature,
            int smallestScreenWidthDp,
            boolean hasWatchAutoOrDesktopSignal) {

        if (amazonFireTvFeature) return "fire_tv";
        if (uiModeTelevision || leanbackFeature) return "android_tv";
        // A smallest width of zero or less is treated as an unknown size.
        if (hasWatchAutoOrDesktopSignal || !touchscreenFeature || smallestScreenWidthDp <= 0) {
            return "unknown";
        }
        // The threshold is inclusive: 600 dp gives "android_tablet", 411 dp gives "android_phone".
        return smallestScreenWidthDp >= 600 ? "android_tablet" : "android_phone";
    }
}
