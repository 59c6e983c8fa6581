package com.renrelix.native_video_player.logic;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/** How the hybrid HDR layers of the current film are handled. */
public enum HybridHdrScope {

    /**
     * Declaration order sets the ordinals and the order of getEntries.
     */
    NONE,

    WATCH,

    FIX;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
