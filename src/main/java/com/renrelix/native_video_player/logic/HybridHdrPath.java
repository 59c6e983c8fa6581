package com.renrelix.native_video_player.logic;

import g5.a_2;

import u3.y_2;

/** Which path cuts a layer. */
public enum HybridHdrPath {
    /**
     * The report describes any path other than DOLBY_DECODER as the HEVC one.
     */
    HEVC_DECODER,
    DOLBY_DECODER;

    private static final a_2 $ENTRIES = y_2.k(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
