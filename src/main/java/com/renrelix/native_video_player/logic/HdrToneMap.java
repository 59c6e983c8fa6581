package com.renrelix.native_video_player.logic;

/** Decides whether to request SDR output */
public final class HdrToneMap {

    public static final HdrToneMap INSTANCE = new HdrToneMap();

    public static final int MIN_SDK = 31;

    private HdrToneMap() {
    }

    public final boolean requestSdr(boolean hdrVideo, int sdkInt, boolean userWantsSdr) {
        // SDR is requested only when the user asks, the video is HDR, and the API level is 31
        // or later.
        return userWantsSdr && hdrVideo && sdkInt >= MIN_SDK;
    }
}
