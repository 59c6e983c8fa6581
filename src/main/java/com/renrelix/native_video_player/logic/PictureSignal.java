/*
 * Sorts a playback problem into one of five coarse categories. getEntries lists them in
 * declaration order.
 */
package com.renrelix.native_video_player.logic;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/** A rough classification of a playback problem. */
public enum PictureSignal {
    DECODE,
    BLACK_OR_FROZEN,
    NETWORK,
    AUDIO,
    OTHER;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
