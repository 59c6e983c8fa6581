package com.renrelix.native_video_player.logic;

import g5.a_2;

import u3.y_2;

/**
 * In reports, STRICT counts as a setting, while WATCH and AUTO count as automatic.
 */
public enum HybridHdrMode {
    WATCH,
    AUTO,
    STRICT;

    private static final a_2 $ENTRIES = y_2.k(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
