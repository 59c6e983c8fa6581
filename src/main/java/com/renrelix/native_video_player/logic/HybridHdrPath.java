/*
 * Names the decoder a layer is cut before. HybridHdrReport singles out DOLBY_DECODER and reports
 * any other value as the HEVC path.
 */
package com.renrelix.native_video_player.logic;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/** Which path cuts a layer. */
public enum HybridHdrPath {
    HEVC_DECODER,
    DOLBY_DECODER;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
