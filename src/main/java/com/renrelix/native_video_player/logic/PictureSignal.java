package com.renrelix.native_video_player.logic;

import g5.a_2;

import u3.y_2;

/** A rough classification of a playback problem. */
public enum PictureSignal {
    /**
     * Reordering the constants changes their ordinals and the order of getEntries.
     */
    DECODE,
    BLACK_OR_FROZEN,
    NETWORK,
    AUDIO,
    OTHER;

    private static final a_2 $ENTRIES = y_2.k(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
