package com.renrelix.native_video_player.logic;

import g5.a_2;

import u3.y_2;

/** How the hybrid HDR layers of the current film are handled. */
public enum HybridHdrScope {

    /**
     * Declaration order sets the ordinals and the order of getEntries.
     */
    NONE,

    WATCH,

    FIX;

    private static final a_2 $ENTRIES = y_2.k(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
