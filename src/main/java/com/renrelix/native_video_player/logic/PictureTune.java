/*
 * Holds the light picture tune's constants and two decisions. The tune runs only when it is both
 * enabled and supported, and a reason string is returned for DRM or HDR content.
 */
package com.renrelix.native_video_player.logic;

/** Decides whether the light picture tune should run. */
public final class PictureTune {

    public static final PictureTune INSTANCE = new PictureTune();

    public static final float LIGHT_CONTRAST = 0.08F;

    public static final boolean DEFAULT_ENABLED = false;

    private PictureTune() {
    }

    public final boolean resolve(boolean enabled, boolean supported) {
        return enabled && supported;
    }

    public final String directReason(boolean isHdr, boolean isDrm) {
        // DRM is checked first, so content that is both HDR and DRM reports "drm". Null means
        // neither applies.
        if (isDrm) {
            return "drm";
        }
        if (isHdr) {
            return "hdr";
        }
        return null;
    }
}
