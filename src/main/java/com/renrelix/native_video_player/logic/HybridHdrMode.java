/*
 * Sets how the HDR repair behaves. HybridHdrReport labels removals in STRICT as set by a setting
 * and any other mode's as automatic.
 */
package com.renrelix.native_video_player.logic;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum HybridHdrMode {
    WATCH,
    AUTO,
    STRICT;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
